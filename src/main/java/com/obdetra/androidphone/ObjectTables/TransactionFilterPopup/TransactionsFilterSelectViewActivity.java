/*
 * Shows a modal with up to three filter panels for transactions (type, period and status) and
 * closes as soon as any one panel reports a choice. Extras decide which panels and which
 * three-segment selector bar are created, and supply each panel's starting mask under the same key
 * the result later uses. Every panel is added at the same spot below the bar, so
 * displaySelectedFilter makes only one of them visible at a time and marks the matching segment as
 * active. A selector tap changes the panel shown; a panel callback sets RESULT_OK with one int
 * extra and finishes.
 */
package com.obdetra.androidphone.ObjectTables.TransactionFilterPopup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionPeriodSelectViewController;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionPeriodSelectViewController.OnTransactionPeriodSelectViewControllerListener;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionStatusSelectViewController;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionStatusSelectViewController.OnTransactionStatusSelectViewListener;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionTypeSelectViewController;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionTypeSelectViewController.OnTransactionTypeSelectViewControllerListener;
import com.obdetra.androidphone.R;

public class TransactionsFilterSelectViewActivity extends ModalActivity implements OnClickListener, OnTransactionTypeSelectViewControllerListener, OnTransactionPeriodSelectViewControllerListener, OnTransactionStatusSelectViewListener {

    /**
     * The three page buttons exist only when the bar is not hidden, and each of the three
     * controllers only when its own hide flag is false; every later use checks the matching flag
     * first.
     */
    private Button btnBack, page1Button, page2Button, page3Button;
    private RelativeLayout viewContent;
    private TransactionTypeSelectViewController typeCtrl;
    private TransactionPeriodSelectViewController periodCtrl;
    private TransactionStatusSelectViewController statusCtrl;

    private boolean hideSegmentedBarButtons = false;
    /**
     * Index of the visible panel: 0 type, 1 period, 2 status; it matches the tags set on the page
     * buttons.
     */
    private int selectedFilterIndex = 0;
    private boolean hideTypeFilter = false;
    private boolean hidePeriodFilter = false;
    private boolean hideStatusFilter = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_modal_template);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        viewContent = (RelativeLayout) findViewById(R.id.viewContent);

        // There is no Done action here, because choosing a value in a panel closes the screen at
        // once.
        findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);

        Bundle extra = getIntent().getExtras();

        hideSegmentedBarButtons = extra.getBoolean("hideSegmentedBarButtons", false);
        if (!hideSegmentedBarButtons) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cell_filters = inflater.inflate(R.layout.cell_filters_3_buttons, null);
            // The bar's height is fixed at 44dp, converted to pixels for this device.
            viewContent.addView(cell_filters, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) GraphicsHelper.pxFromDp(this, 44)));

            page1Button = (Button) cell_filters.findViewById(R.id.btnFilter1);
            page1Button.setText(R.string.LBL_FILTER1);
            // The tag carries the panel index that onClick passes to displaySelectedFilter.
            page1Button.setTag(0);
            page1Button.setOnClickListener(this);

            page2Button = (Button) cell_filters.findViewById(R.id.btnFilter2);
            page2Button.setText(R.string.LBL_FILTER2);
            page2Button.setTag(1);
            page2Button.setOnClickListener(this);

            page3Button = (Button) cell_filters.findViewById(R.id.btnFilter3);
            page3Button.setText(R.string.LBL_FILTER3);
            page3Button.setTag(2);
            page3Button.setOnClickListener(this);
        }

        if (extra.containsKey("lblTitle")) {
            TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
            lblTitle.setText(extra.getString("lblTitle"));
        }

        hideTypeFilter = extra.getBoolean("hideTypeFilter", false);
        if (!hideTypeFilter) {
            typeCtrl = new TransactionTypeSelectViewController(this);
            typeCtrl.setOnTransactionTypeSelectViewControllerListener(this);
            // The incoming mask uses the same key as the result extra, so a caller can pass back
            // the value it last received.
            if (extra.containsKey("transactionType")) {
                typeCtrl.setTransactionFilterTypeMask(extra.getInt("transactionType"));
            }

            // Only the presence of this key matters; its value is never read.
            if (extra.containsKey("toggleRefundsButtonVisibility")) {
                typeCtrl.toggleRefundsButtonVisibility();
            }

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // All three panels share this anchor and match the parent's size, so they overlap, and
            // only the visibility set in displaySelectedFilter tells them apart.
            lp2.addRule(RelativeLayout.BELOW, R.id.cell_filter);
            viewContent.addView(typeCtrl, lp2);
        }

        hidePeriodFilter = extra.getBoolean("hidePeriodFilter", false);
        if (!hidePeriodFilter) {
            periodCtrl = new TransactionPeriodSelectViewController(this);
            periodCtrl.setOnTransactionPeriodSelectViewControllerListener(this);
            if (extra.containsKey("transactionPeriod")) {
                periodCtrl.setTransactionFilterPeriodMask(extra.getInt("transactionPeriod"));
            }

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp1.addRule(RelativeLayout.BELOW, R.id.cell_filter);
            viewContent.addView(periodCtrl, lp1);
        }

        hideStatusFilter = extra.getBoolean("hideStatusFilter", false);
        if (!hideStatusFilter) {
            statusCtrl = new TransactionStatusSelectViewController(this);
            statusCtrl.setOnTransactionStatusSelectViewListener(this);
            if (extra.containsKey("transactionStatus")) {
                statusCtrl.setTransactionFilterStatusMask(extra.getInt("transactionStatus"));
            }

            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp3.addRule(RelativeLayout.BELOW, R.id.cell_filter);
            viewContent.addView(statusCtrl, lp3);
        }

        // Posting defers the first panel switch until after onCreate has returned; until that
        // runs, every panel that was created is still visible.
        viewContent.post(new Runnable() {

            @Override
            public void run() {
                displaySelectedFilter(selectedFilterIndex);
            }
        });
    }

    /**
     * Resets all three segments to their inactive look and hides every panel, then turns on only
     * the segment and panel for the index. For example, index 1 gives the middle segment its
     * active background with the white/grey85 colors and makes periodCtrl visible. Any index
     * outside 0 to 2 leaves every panel hidden and no segment active.
     */
    private void displaySelectedFilter(int index) {
        selectedFilterIndex = index;

        if (!hideSegmentedBarButtons) {
            // Each segment has its own left, middle or right drawable, so the inactive and active
            // looks are set one button at a time.
            page1Button.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
            page2Button.setBackgroundResource(R.drawable.bgd_sgm_wide_middle_inactive);
            page3Button.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);

            page1Button.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
            page2Button.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
            page3Button.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
        }

        // Every panel is hidden first, so exactly one shows, or none if the panel for the chosen
        // index was never created.
        if (!hideTypeFilter) {
            typeCtrl.setVisibility(View.INVISIBLE);
        }

        if (!hidePeriodFilter) {
            periodCtrl.setVisibility(View.INVISIBLE);
        }

        if (!hideStatusFilter) {
            statusCtrl.setVisibility(View.INVISIBLE);
        }

        if (selectedFilterIndex == 0) {
            if (!hideSegmentedBarButtons) {
                page1Button.setBackgroundResource(R.drawable.bgd_sgm_wide_left_active);
                page1Button.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
            }

            if (!hideTypeFilter) {
                typeCtrl.setVisibility(View.VISIBLE);
            }
        } else if (selectedFilterIndex == 1) {
            if (!hideSegmentedBarButtons) {
                page2Button.setBackgroundResource(R.drawable.bgd_sgm_wide_middle_active);
                page2Button.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
            }

            if (!hidePeriodFilter) {
                periodCtrl.setVisibility(View.VISIBLE);
            }
        } else if (selectedFilterIndex == 2) {
            if (!hideSegmentedBarButtons) {
                page3Button.setBackgroundResource(R.drawable.bgd_sgm_wide_right_active);
                page3Button.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
            }

            if (!hideStatusFilter) {
                statusCtrl.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            super.onBackPressed();
        } else if (v.getTag() instanceof Integer) {
            displaySelectedFilter((Integer) v.getTag());
        }
    }

    /**
     * Each of the three callbacks returns only its own key, so the result holds one changed mask
     * per close, and the caller tells which filter changed by the key that is present.
     */
    @Override
    public void transactionTypeDidSelected(int transactionType) {

        Intent intent = new Intent();
        intent.putExtra("transactionType", transactionType);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void transactionPeriodDidSelected(int transactionPeriod) {

        // Returns the period mask under "transactionPeriod", the same key read from the extras in
        // onCreate.
        Intent intent = new Intent();
        intent.putExtra("transactionPeriod", transactionPeriod);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void transactionStatusDidSelected(int transactionStatus) {
        Intent intent = new Intent();
        // Returns the status mask under "transactionStatus", matching the key read in onCreate.
        intent.putExtra("transactionStatus", transactionStatus);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
