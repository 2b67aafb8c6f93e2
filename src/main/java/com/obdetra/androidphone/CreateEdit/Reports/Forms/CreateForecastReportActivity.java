/*
 * Collects accounts and a forecast period and asks the shared manager to build a forecast report
 * from them. onCreate binds the views and selects period 10 and all of the user's accounts as
 * defaults. The period picker is overridden to offer forward-looking choices in an action sheet,
 * whose button positions map to period codes in a parallel values array. The chosen code flows
 * through setPeriod, which also sets the date range and shows or hides the custom-range views. The
 * account picker returns through onActivityResult, and validateBudgetInfo and doneAfterDelay check
 * the inputs and create the report.
 */
package com.obdetra.androidphone.CreateEdit.Reports.Forms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Reports.CreateReportController;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck.CheckAccountsActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

public class CreateForecastReportActivity extends CreateReportController implements View.OnClickListener {
    private Button accountButton;
    private Button accountButtonWithPlusSign;
    /**
     * Current account selection, sent to the picker and to the report; it changes only through
     * setAccountsArray.
     */
    private ArrayList<Account> accountsArray = new ArrayList<Account>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "Forecast";

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_create_report_forecast_activity);

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText(String.format("%s: %s", getResources().getString(R.string.LBL_GENERATE_REPORT), getResources().getString(R.string.LBL_REPORT_FORECAST)));
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);


        accountButton = (Button) findViewById(R.id.accountButton);
        accountButton.setOnClickListener(this);

        accountButtonWithPlusSign = (Button) findViewById(R.id.accountButtonWithPlusSign);
        accountButtonWithPlusSign.setOnClickListener(this);

        periodButton = (Button) findViewById(R.id.periodButton);
        periodButton.setOnClickListener(this);

        periodButtonWithPlusSign = (Button) findViewById(R.id.periodButtonWithPlusSign);
        periodButtonWithPlusSign.setOnClickListener(this);

        customPeriodFrameView = (RelativeLayout) findViewById(R.id.customPeriodFrameView);

        fromDateButton = (Button) findViewById(R.id.fromDateButton);
        fromDateButton.setOnClickListener(this);

        fromDateButtonWithPlusSign = (Button) findViewById(R.id.fromDateButtonWithPlusSign);
        fromDateButtonWithPlusSign.setOnClickListener(this);

        toDateButton = (Button) findViewById(R.id.toDateButton);
        toDateButton.setOnClickListener(this);

        toDateButtonWithPlusSign = (Button) findViewById(R.id.toDateButtonWithPlusSign);
        toDateButtonWithPlusSign.setOnClickListener(this);


        // 10 is the next-six-months entry in the values array of tapPeriod. This call comes after
        // periodButton and customPeriodFrameView are bound, since setPeriod updates them.
        setPeriod(10);

        ArrayList<Account> accounts = new ArrayList<Account>();
        accounts.addAll(ObdeTraManager.sharedManager().getUser().getAccounts());
        setAccountsArray(accounts);
    }

    /**
     * Copies the given accounts and relabels the button: grey130 when the helper's label equals
     * the None string, grey85 otherwise.
     */
    private void setAccountsArray(ArrayList<Account> _accountsArray) {
        accountsArray.clear();
        accountsArray.addAll(_accountsArray);
        accountButton.setText(StringsHelper.buttonExTitleFromAccountsArray(accountsArray));

        if (accountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
            accountButton.setTextColor(getResources().getColor(R.color.color_grey130));
        } else {
            accountButton.setTextColor(getResources().getColor(R.color.color_grey85));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == periodButton || view == periodButtonWithPlusSign) {
            tapPeriod();
        } else if (view == fromDateButton || view == fromDateButtonWithPlusSign) {
            tapFromDate();
        } else if (view == toDateButton || view == toDateButtonWithPlusSign) {
            tapToDate();
        } else if (view == accountButton || view == accountButtonWithPlusSign) {
            tapAccount();
        } else if (view == btnDone) {
            tapDone();
        }
    }

    @Override
    protected void tapPeriod() {
        // Blocks a second dialog while one is open; the choice, cancel and dismiss paths each
        // clear the flag again.
        if (isPerformingTask)
            return;
        isPerformingTask = true;

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(this);
        int[] buttonTitles = new int[]{R.string.THIS_MONTH, R.string.NEXT_MONTH, R.string.NEXT_3_MONTHS, R.string.NEXT_6_MONTHS, R.string.NEXT_12_MONTHS, R.string.THIS_YEAR, R.string.CUSTOM_PERIOD};
        // Parallel to buttonTitles: values[i] is the period code for the i-th title, with 7 for
        // CUSTOM_PERIOD. onActionSheetClickedButtonAtIndex keeps its own copy, so both arrays must
        // change together.
        int[] values = new int[]{0, 8, 9, 10, 11, 5, 7};

        // Finds the option whose code equals the current period, so period 10 gives index 3. If
        // none matches, index stays 0 and the first option, this month, is highlighted.
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == period) {
                index = i;
            }
        }

        actionSheet.setButtonTitles(buttonTitles);
        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheet.setSelectedIndex(index);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag("CUSTOM");

        dialog = new AlertDialog.Builder(this).setTitle(R.string.LBL_REPORTS_FOR_PERIOD).setView(actionSheet).show();

        // Also clears the flag when the dialog closes without using the sheet's buttons.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        // buttonIndex follows the title order, so this array must match the one in tapPeriod entry
        // for entry.
        int[] values = new int[]{0, 8, 9, 10, 11, 5, 7};
        setPeriod(values[buttonIndex]);
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    protected void setPeriod(int period) {
        this.period = period;
        currentSelectedPeriod = period;
        periodButton.setText(DateHelper.reportTimePeriodString(period));
        setReportFromDate(CreateReportController.startDateForPeriod(period));
        setReportToDate(CreateReportController.endDateForPeriod(period));

        if (period == 7) {
            showCustomPeriodUI();
        } else {
            hideCustomPeriodUI();
        }
    }

    private void tapAccount() {
        Intent intent = new Intent(CreateForecastReportActivity.this, CheckAccountsActivity.class);
        intent.putExtra("showSelectAllButton", true);
        // The current selection is sent for pre-checking, and the picker returns its result under
        // the same key, read in onActivityResult.
        intent.putExtra("checkedAccountsArray", accountsArray);
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
        startActivityForResult(intent, Constants.ACTIVITY_RESULT_CHECK_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with the extra present replaces the selection; other request codes go to
        // the base class.
        if (requestCode == Constants.ACTIVITY_RESULT_CHECK_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("checkedAccountsArray")) {
                    ArrayList<Account> accounts = (ArrayList<Account>) data.getSerializableExtra("checkedAccountsArray");
                    setAccountsArray(accounts);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected List<View> validateBudgetInfo() {
        List<View> invalidViews = new ArrayList<View>();

        if (accountsArray.size() <= 0) {
            invalidViews.add(accountButton);
        }

        if (period == 7) {
            if (reportFromDate == null) {
                invalidViews.add(fromDateButton);
            }
            if (reportToDate == null) {
                invalidViews.add(toDateButton);
            }

            if (reportFromDate != null && reportToDate != null) {
                if (!DateHelper.isDateEarlierThanDate(reportFromDate, reportToDate)) {
                    if (!invalidViews.contains(toDateButton))
                        invalidViews.add(toDateButton);
                    if (!invalidViews.contains(fromDateButton))
                        invalidViews.add(fromDateButton);

                    new AlertDialog.Builder(this).setMessage(R.string.ALERT_FROM_MUST_BE_EARLIER_THAN_TO).setPositiveButton(R.string.BTN_OK, null).show();
                }
            }
        }

        return invalidViews;
    }

    @Override
    protected void doneAfterDelay() {
        User user = ObdeTraManager.sharedManager().getUser();
        // No category or type is passed; the forecast uses only the accounts, the period code and
        // its date range.
        CustomReport report = ObdeTraManager.sharedManager().createForecastReportForUser(user, accountsArray, period, reportFromDate, reportToDate);
        populateCreatedReport(report);
    }
}
