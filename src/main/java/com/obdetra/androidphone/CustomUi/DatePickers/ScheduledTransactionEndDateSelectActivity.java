/*
 * Shows a modal list for choosing when a scheduled transaction stops repeating, and returns the
 * choice to the caller. onCreate reads the starting count from the "installments" extra and gives
 * it to a ScheduledTransactionEndDateSelectController list placed in the layout's content area. It
 * also registers itself as that list's listener. A row tap calls didSelectInstallments, which puts
 * the list's current count into the result under the same "installments" key and closes with
 * RESULT_OK.
 */
package com.obdetra.androidphone.CustomUi.DatePickers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;

public class ScheduledTransactionEndDateSelectActivity extends ModalActivity implements ScheduledTransactionEndDateSelectController.ScheduledTransactionEndDateSelectControllerListener {

    private ScheduledTransactionEndDateSelectController scheduledTransactionEndDateSelectController;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Android only accepts window features before content is set, so this request must come
        // before super.onCreate and setContentView.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_select_timeunit_modal);

        TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.LBL_ST_END_REPEATING);

        Bundle bundle = getIntent().getExtras();

        scheduledTransactionEndDateSelectController = new ScheduledTransactionEndDateSelectController(this);
        // getExtras() is used without a null check, so callers must start this activity with
        // extras. A missing "installments" key reads as 0, which the list shows as Never.
        scheduledTransactionEndDateSelectController.setInstallments(bundle.getInt("installments"));
        scheduledTransactionEndDateSelectController.setScheduledTransactionEndDateSelectControllerListener(this);

        RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
        viewContent.addView(scheduledTransactionEndDateSelectController, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT
        ));

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScheduledTransactionEndDateSelectActivity.this.onBackPressed();
            }
        });

    }

    @Override
    public void didSelectInstallments(int installments) {

        Intent returnIntent = new Intent();
        // The result comes from the controller's field, not from the callback argument. Before
        // calling back, the controller has already stored the mapped count: row 0 gives 0 and row
        // n gives n+1.
        returnIntent.putExtra("installments", scheduledTransactionEndDateSelectController.getInstallments());
        setResult(Activity.RESULT_OK, returnIntent);
        super.onBackPressed();
    }


}
