/*
 * Collects the settings for a trends report (accounts, breakdown period, date period and an
 * optional custom date range) and builds the report when Done is tapped. onCreate wires every
 * button to onClick, which routes each tap to a handler. The period, date and done handlers come
 * from CreateReportController. The chosen accounts come back from a separate picker screen through
 * onActivityResult, and the breakdown value is picked in an action-sheet dialog. On Done,
 * validateBudgetInfo is called to find the views that need fixing, and doneAfterDelay creates the
 * report from accountsArray, breakDownPeriod and the inherited period and dates.
 */
package com.obdetra.androidphone.CreateEdit.Reports.Forms;

import android.app.AlertDialog;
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

public class CreateTrendsReportActivity extends CreateReportController implements View.OnClickListener {
	/**
	 * Selected accounts. The list instance is never replaced; setAccountsArray refills it in
	 * place, so the reference passed to the picker and the report is always this one.
	 */
	private ArrayList<Account> accountsArray 		= new ArrayList<Account>();
	private Button accountButton;
	private Button accountButtonWithPlusSign;
	private Button breakDownPeriodButton;
	private Button breakDownPeriodButtonWithPlusSign;
    private AlertDialog dialog;
	/**
	 * Breakdown value passed to the report; setBreakDownPeriod stores 3, 2 or 1 here.
	 */
	private int breakDownPeriod = 2;
	
	public void onCreate(Bundle savedInstanceState) {
		screenName = "Trends";
		// Window features must be requested before any content view is set, so this call comes
		// ahead of super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_report_trends_activity);

		lblTitle 			= (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(String.format("%s: %s", getResources().getString(R.string.LBL_GENERATE_REPORT), getResources().getString(R.string.LBL_REPORT_TRENDS)));
		
		btnDone 					= (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
	
		accountButton	 		= (Button) findViewById(R.id.accountButton);
		accountButton.setOnClickListener(this);
		accountButtonWithPlusSign 	= (Button) findViewById(R.id.accountButtonWithPlusSign);
		accountButtonWithPlusSign.setOnClickListener(this);
		breakDownPeriodButton = (Button) findViewById(R.id.breakDownPeriodButton);
		breakDownPeriodButton.setOnClickListener(this);
		breakDownPeriodButtonWithPlusSign = (Button) findViewById(R.id.breakDownPeriodButtonWithPlusSign);
		breakDownPeriodButtonWithPlusSign.setOnClickListener(this);
		periodButton 			= (Button) findViewById(R.id.periodButton);
		periodButton.setOnClickListener(this);
		periodButtonWithPlusSign 	= (Button) findViewById(R.id.periodButtonWithPlusSign);
		periodButtonWithPlusSign.setOnClickListener(this);
		
		customPeriodFrameView 	= (RelativeLayout) findViewById(R.id.customPeriodFrameView);
		
		fromDateButton = (Button) findViewById(R.id.fromDateButton);
		fromDateButton.setOnClickListener(this);
		fromDateButtonWithPlusSign 	= (Button) findViewById(R.id.fromDateButtonWithPlusSign);
		fromDateButtonWithPlusSign.setOnClickListener(this);
		toDateButton = (Button) findViewById(R.id.toDateButton);
		toDateButton.setOnClickListener(this);
		toDateButtonWithPlusSign = (Button) findViewById(R.id.toDateButtonWithPlusSign);
		toDateButtonWithPlusSign.setOnClickListener(this);
		// Defaults: period 2, all of the user's accounts, and breakdown index 1, which
		// setBreakDownPeriod turns into 2 (months).
		setPeriod(2);
        // A fresh list is built because setAccountsArray clears accountsArray before copying from
        // its argument.
        ArrayList<Account> accounts = new ArrayList<Account>();
        accounts.addAll(ObdeTraManager.sharedManager().getUser().getAccounts());
		setAccountsArray(accounts);
		setBreakDownPeriod(1);
	}
	
	// Maps the selected sheet index (weeks, months, years) to the breakdown value
	private void setBreakDownPeriod(int _breakDownPeriod){
				
		// Index 0 gives 3 (weeks), 1 gives 2 (months), 2 gives 1 (years); any other index throws
		// ArrayIndexOutOfBoundsException.
		breakDownPeriod = new int[]{3, 2, 1}[_breakDownPeriod];
		int periodStrRes = 0;

		switch (breakDownPeriod) {
			case 3:
				periodStrRes = R.string.LBL_WEEKS;
				break;
			case 2:
				periodStrRes = R.string.LBL_MONTHS;
				break;
			case 1:
				periodStrRes = R.string.LBL_YEARS;
				break;
			default:
				break;
		}
		
		breakDownPeriodButton.setText(periodStrRes);
	
	}
	
	public void onClick(View v) {
		// Each setting has a main button and a plus-sign button, and both members of a pair
		// trigger the same action.
		if (v == periodButton || v == periodButtonWithPlusSign)
			tapPeriod();
		else if (v == accountButton || v == accountButtonWithPlusSign) 
			tapAccount();
		else if (v == breakDownPeriodButton || v == breakDownPeriodButtonWithPlusSign) 
			tapBreakdownBy();
		else if (v == fromDateButton || v == fromDateButtonWithPlusSign) 
			tapFromDate();
		else if (v == toDateButton || v == toDateButtonWithPlusSign) 
			tapToDate();
		else if (v == btnDone) 
			tapDone();

	}
	
	private void tapAccount() {
		Intent intent = new Intent(this, CheckAccountsActivity.class);
		// The current selection is sent so the picker opens with these accounts already checked;
		// the result is handled in onActivityResult.
		intent.putExtra("showSelectAllButton", true);
		intent.putExtra("checkedAccountsArray", accountsArray);
		intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));	
		startActivityForResult(intent, Constants.ACTIVITY_RESULT_CHECK_ACCOUNT);
	}
	
	private void tapBreakdownBy() {
		// isPerformingTask stops a second tap from opening another sheet while one is shown; it is
		// cleared again on cancel, on selection and on dismiss.
		if (!isPerformingTask) {
			isPerformingTask = true;
			ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(this);
            int[] buttonTitles = new int[] { R.string.LBL_WEEKS, R.string.LBL_MONTHS, R.string.LBL_YEARS };
            int[] values = { 4, 2, 1 };
            int index = 0;
            // Marks the entry whose value equals the current breakdown; if none matches, index
            // stays 0. For example, breakDownPeriod 2 matches values[1], so "months" is
            // highlighted.
            for (int i = 0; i < values.length; i++)
            	if (values[i] == breakDownPeriod)
            		index = i;
            actionSheet.setButtonTitles(buttonTitles);
            actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
            actionSheet.setSelectedIndex(index);
            
            actionSheet.setOnActionSheetListener(new ActionSheetLikeViewButtons.OnActionSheetListener() {
				
				public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
					isPerformingTask = false;
					dialog.dismiss();
				}
				
				public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
					// buttonIndex follows buttonTitles order, which is the index order
					// setBreakDownPeriod expects.
					setBreakDownPeriod(buttonIndex);
					isPerformingTask = false;
					dialog.dismiss();
				}
			});
            actionSheet.setTag("CUSTOM");
            dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
            		.setTitle(R.string.LBL_BREAKDOWN_BY)
            		.setView(actionSheet)
            		.show();
            
            // Covers closing the dialog without using the sheet's buttons, so the tap guard is
            // still released.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialogInterface) {
					isPerformingTask = false;
					dialog.dismiss();
				}
			});
        }
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (requestCode == Constants.ACTIVITY_RESULT_CHECK_ACCOUNT) {
			// A cancelled picker, or one without the extra, leaves the current selection
			// unchanged.
			if (resultCode == RESULT_OK && data.hasExtra("checkedAccountsArray")) {
				setAccountsArray((ArrayList<Account>) data.getSerializableExtra("checkedAccountsArray"));
			}
		} else {
			// Other request codes, such as the date pickers of the base controller, are passed on
			// to the parent.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	private void setAccountsArray(ArrayList<Account> _accountsArray){
		accountsArray.clear();
		accountsArray.addAll(_accountsArray);

		accountButton.setText(StringsHelper.buttonExTitleFromAccountsArray(accountsArray));
		// The account button is greyed out when its title equals the "none" label.
		if (accountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE)))
			accountButton.setTextColor(getResources().getColor(R.color.color_grey130));
		else
			accountButton.setTextColor(getResources().getColor(R.color.color_grey85));

	}
	
	@Override
	protected void doneAfterDelay() {
		User user = ObdeTraManager.sharedManager().getUser();

		// The inherited period and the from and to dates go in as they are; the dates only matter
		// when the custom period was chosen and validated.
		CustomReport report = ObdeTraManager.sharedManager().createTrendsReportForUser(user, accountsArray, breakDownPeriod, period, reportFromDate, reportToDate);
			
		populateCreatedReport(report);
	}
	
	@Override
	protected List<View> validateBudgetInfo() {
		List<View> invalidViews = new ArrayList<View>();
				 
		// At least one account must be selected.
		if (accountsArray.size() <= 0) 
			invalidViews.add(accountButton); 

		// 7 is the custom date range period
		if (period == 7) {
			 
			if (reportFromDate == null) 
				invalidViews.add(fromDateButton); 
		 
		 
			if (reportToDate == null) 
				invalidViews.add(toDateButton); 
		 

		 
			if (reportFromDate != null && reportToDate != null) 
				if (!DateHelper.isDateEarlierThanDate(reportFromDate, reportToDate)) { 

					// The contains checks keep each button in the list only once if it was already
					// added for a missing date.
					if (!invalidViews.contains(toDateButton)) 
						invalidViews.add(toDateButton); 
		 
					if (!invalidViews.contains(fromDateButton)) 
						invalidViews.add(fromDateButton);
					
					new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
						.setMessage(R.string.ALERT_FROM_MUST_BE_EARLIER_THAN_TO)
						.setPositiveButton(R.string.BTN_OK, null)
						.show();
				 
				} 
		 
		} 
		 
		return invalidViews;
	}

}
