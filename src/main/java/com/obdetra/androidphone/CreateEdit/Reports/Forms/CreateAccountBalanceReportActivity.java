/*
 * Builds an account balance report from a form with an account picker, a period picker and, for
 * the custom period, a from/to date pair. onCreate wires every button to onClick, sets the period
 * to 2 through the inherited setPeriod, and preselects all of the user's accounts. The account
 * button opens a multi-check list, and its result comes back through onActivityResult to replace
 * accountsArray via setAccountsArray. validateBudgetInfo and doneAfterDelay override
 * CreateReportController hooks. The first lists the views with missing or inconsistent input. The
 * second creates the report from the chosen accounts, period and dates and hands it to
 * populateCreatedReport.
 */
package com.obdetra.androidphone.CreateEdit.Reports.Forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Reports.CreateReportController;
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

public class CreateAccountBalanceReportActivity extends CreateReportController implements View.OnClickListener {
	
	/**
	 * Accounts the report will cover. The list object is never replaced, only cleared and refilled
	 * by setAccountsArray, so its contents and the account button label stay in step. It is also
	 * the list sent to the picker as the current selection.
	 */
	protected ArrayList<Account> accountsArray = new ArrayList<Account>();
	private Button accountButton;
	private Button accountButtonWithPlusSign;

	@Override
    public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, so the value is already in place while the superclass's
		// onCreate runs.
		this.screenName = "Account Balance";
		
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.layout_create_report_forecast_activity);
		
		this.lblTitle = (TextView) this.findViewById(R.id.lblTitle);
		this.lblTitle.setText(String.format("%s: %s", this.getResources().getString(R.string.LBL_GENERATE_REPORT), this.getResources().getString(R.string.LBL_REPORT_ACCOUNT_BALANCE)));
		
		this.btnDone = (Button) this.findViewById(R.id.btnDone);
		this.btnDone.setOnClickListener(this);
		
		this.accountButton = (Button) this.findViewById(R.id.accountButton);
		this.accountButton.setOnClickListener(this);
		this.accountButtonWithPlusSign = (Button) this.findViewById(R.id.accountButtonWithPlusSign);
		this.accountButtonWithPlusSign.setOnClickListener(this);
		
		this.periodButton = (Button) this.findViewById(R.id.periodButton);
		this.periodButton.setOnClickListener(this);
		this.periodButtonWithPlusSign = (Button) this.findViewById(R.id.periodButtonWithPlusSign);
		this.periodButtonWithPlusSign.setOnClickListener(this);
		
		this.customPeriodFrameView = (RelativeLayout) this.findViewById(R.id.customPeriodFrameView);
		this.fromDateButton = (Button) this.findViewById(R.id.fromDateButton);
		this.fromDateButton.setOnClickListener(this);
		this.fromDateButtonWithPlusSign = (Button) this.findViewById(R.id.fromDateButtonWithPlusSign);
		this.fromDateButtonWithPlusSign.setOnClickListener(this);
		this.toDateButton = (Button) this.findViewById(R.id.toDateButton);
		this.toDateButton.setOnClickListener(this);
		this.toDateButtonWithPlusSign = (Button) this.findViewById(R.id.toDateButtonWithPlusSign);
		this.toDateButtonWithPlusSign.setOnClickListener(this);
		
		// Starts with period 2 rather than the custom period 7, so validateBudgetInfo does not
		// require dates until the user switches to the custom period.
		setPeriod(2);		
		
		// Copies the user's accounts into a fresh list so every account starts out selected;
		// setAccountsArray then copies them again into the field.
		ArrayList<Account> accounts = new ArrayList<Account>();
		accounts.addAll(ObdeTraManager.sharedManager().getUser().getAccounts());		
		setAccountsArray(accounts);
		
    }

	@Override
	public void onClick(View v) {
		
		// Each field has a label button and a plus-sign button, and both route to the same action.
		// Clicks from any other view fall through and do nothing.
		if( v == this.periodButton ||
			v == this.periodButtonWithPlusSign ) {
			
			this.tapPeriod();
			
		}
		else if( v == this.fromDateButton ||
			     v == this.fromDateButtonWithPlusSign ) {
			
			this.tapFromDate();
			
		}
		else if( v == this.toDateButton ||
			     v == this.toDateButtonWithPlusSign ) {
			
			this.tapToDate();
			
		}		
		else if( v == this.accountButton ||
				 v == this.accountButtonWithPlusSign ) {
		
			this.tapAccount();
			
		}
		else if( v == this.btnDone ) {
			
			this.tapDone();
			
		}
		
	}	
	
	/**
	 * Opens the multi-check account list seeded with the current selection and a select-all
	 * button. The checked accounts return to onActivityResult under ACTIVITY_RESULT_CHECK_ACCOUNT.
	 */
	private void tapAccount() {
		
		Intent accountList = new Intent(this, CheckAccountsActivity.class);
		accountList.putExtra("showSelectAllButton", true);
		accountList.putExtra("checkedAccountsArray", this.accountsArray);
		accountList.putExtra("lblTitle", this.getResources().getString(R.string.LBL_RECONCILE_LBL1));
		this.startActivityForResult(accountList, Constants.ACTIVITY_RESULT_CHECK_ACCOUNT);
		
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any other request code belongs to the superclass's own pickers.
		if( requestCode == Constants.ACTIVITY_RESULT_CHECK_ACCOUNT ) {
			
			// A cancelled pick leaves the current selection unchanged.
			if(resultCode == android.app.Activity.RESULT_OK ) {
				
				// If the result lacks the extra, the selection also stays as it was.
				if( data.hasExtra("checkedAccountsArray") ) {
					
					ArrayList<Account> checkedAccountsArray = (ArrayList<Account>) data.getSerializableExtra("checkedAccountsArray");
					this.setAccountsArray(checkedAccountsArray);
					
				}
				
			} 
			
		}
		else {
		
			super.onActivityResult(requestCode, resultCode, data);
			
		}
		
	}	
	/**
	 * Replaces the selection in place and relabels the button with the title that StringsHelper
	 * builds from the accounts. When that label equals the BTN_NONE string, the text is drawn in
	 * grey130; any other label is drawn in grey85.
	 */
	private void setAccountsArray(ArrayList<Account> _accountsArray) {
		
		this.accountsArray.clear();
		this.accountsArray.addAll(_accountsArray);
		this.accountButton.setText(StringsHelper.buttonExTitleFromAccountsArray(this.accountsArray));
		if( this.accountButton.getText().toString().equals(this.getResources().getString(R.string.BTN_NONE)) ) {
			this.accountButton.setTextColor(this.getResources().getColor(R.color.color_grey130));
		}
		else {
			this.accountButton.setTextColor(this.getResources().getColor(R.color.color_grey85));
		}		
		
	}
	
	/**
	 * Returns every view whose input cannot be used, so an empty list means the form passes. An
	 * empty account selection flags the account button.
	 */
	@Override
	protected List<View> validateBudgetInfo() {
		
		List<View> invalidViews = new ArrayList<View>();
		
		if( this.accountsArray.size() <= 0 ) {
			invalidViews.add(this.accountButton);
		}
		
		// 7 is the custom period
		if( this.period == 7 ) {
			
			if( this.reportFromDate == null ) {
				invalidViews.add(this.fromDateButton);
			}
			
			if( this.reportToDate == null ) {
				invalidViews.add(this.toDateButton);
			}
			
			// When both dates are set but isDateEarlierThanDate(from, to) is false, both date
			// buttons are flagged and an alert is shown. This is the only branch here that opens a
			// dialog.
			if( this.reportFromDate != null && 
				this.reportToDate != null &&
				!DateHelper.isDateEarlierThanDate(this.reportFromDate, this.reportToDate) ) {
				
				if( !invalidViews.contains(this.toDateButton) ) {
					invalidViews.add(this.toDateButton);
				}
				if( !invalidViews.contains(this.fromDateButton) ) {
					invalidViews.add(this.fromDateButton);
				}
				
				new AlertDialog.Builder(this)
					.setMessage(R.string.ALERT_FROM_MUST_BE_EARLIER_THAN_TO)
					.setPositiveButton(R.string.BTN_OK,null)
					.show();
				
			}
			
		}		
		
		return invalidViews;
		
	}	
	
	/**
	 * Reads the shared user and builds the report from the current selection, period and both date
	 * fields.
	 */
	@Override
	protected void doneAfterDelay() {
		
		User user = ObdeTraManager.sharedManager().getUser();
		CustomReport report = ObdeTraManager.sharedManager().createAccountBalanceReportForUser(user, this.accountsArray, this.period, this.reportFromDate, this.reportToDate);
		this.populateCreatedReport(report);
		
	}	
}
