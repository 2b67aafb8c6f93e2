/*
 * Builds a budget balance report for one budget over a chosen period, and requires from/to dates
 * only for the custom period. onCreate wires the buttons to onClick, sets period 2, and preselects
 * a budget only when the user has exactly one. The budget button opens a single-select list, and
 * its result returns through onActivityResult into setBudget. validateBudgetInfo and
 * doneAfterDelay override CreateReportController hooks. The first lists views with missing or
 * inconsistent input. The second creates the report for the chosen budget and passes it to
 * populateCreatedReport.
 */
package com.obdetra.androidphone.CreateEdit.Reports.Forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Reports.CreateReportController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.ObjectTables.Budgets.SelectTable.SelectBudgetActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class CreateBudgetBalanceReportActivity extends CreateReportController implements View.OnClickListener {
	
	/**
	 * The one budget the report is for. It stays null until a budget is picked, and
	 * validateBudgetInfo rejects it while it is null.
	 */
	private Budget budget;
	private Button budgetButton;
	private Button budgetButtonWithPlusSign;

	@Override
    public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, so the value is in place while the superclass's onCreate
		// runs.
		this.screenName = "Budget Balance";
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.layout_create_report_budget_balance_activity);
		
		this.lblTitle = (TextView) this.findViewById(R.id.lblTitle);
		this.lblTitle.setText(String.format("%s: %s", this.getResources().getString(R.string.LBL_GENERATE_REPORT), this.getResources().getString(R.string.LBL_REPORT_BUDGET_BALANCE)));
		
		this.btnDone = (Button) this.findViewById(R.id.btnDone);
		this.btnDone.setOnClickListener(this);
		
		this.budgetButton = (Button) this.findViewById(R.id.budgetButton);
		this.budgetButton.setOnClickListener(this);
		this.budgetButtonWithPlusSign = (Button) this.findViewById(R.id.budgetButtonWithPlusSign);
		this.budgetButtonWithPlusSign.setOnClickListener(this);
		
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
		
		// Period 2 is not the custom period 7, so dates are not demanded at first.
		setPeriod(2);		
		
		// Greyed up front because setBudget only runs when exactly one budget exists. With zero
		// budgets or several, the button keeps the text from the layout and stays grey.
		this.budgetButton.setTextColor(this.getResources().getColor(R.color.color_grey130));
		List<Budget> budgets = ObdeTraManager.sharedManager().getUser().getBudgets();
		// For example, with one budget it is chosen at once; with three, the user must pick one
		// before validation passes.
		if( budgets.size() == 1 ) {
			this.setBudget(budgets.get(0));
		}
		
    }

	@Override
	public void onClick(View v) {
		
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
		else if( v == this.budgetButton ||
				 v == this.budgetButtonWithPlusSign ) {
		
			this.tapBudget();
			
		}
		else if( v == this.btnDone ) {
			
			this.tapDone();
			
		}
		
	}	
	
	/**
	 * Passes the button's current label text as selectedBudget, not the Budget object itself. The
	 * chosen budget comes back under ACTIVITY_RESULT_SELECT_BUDGET.
	 */
	private void tapBudget() {
		
		Intent intent = new Intent(this, SelectBudgetActivity.class);
		intent.putExtra("selectedBudget", this.budgetButton.getText().toString());
		intent.putExtra("lblTitle", this.getResources().getString(R.string.LBL_BUDGETS));
		this.startActivityForResult(intent, Constants.ACTIVITY_RESULT_SELECT_BUDGET);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Other request codes go to the superclass.
		if( requestCode == Constants.ACTIVITY_RESULT_SELECT_BUDGET ) {
			
			// Any other result code keeps the current budget.
			if( resultCode == Activity.RESULT_OK) {
				
				// If the result lacks the extra, the current budget is kept as well.
				if( data.hasExtra("budgetSelected") ) {
					
					Budget budget = (Budget) data.getSerializableExtra("budgetSelected");
					this.setBudget(budget);
					
				}
				
			} 
			
		}
		else {
		
			super.onActivityResult(requestCode, resultCode, data);
			
		}
		
	}	
	
	@Override
	protected List<View> validateBudgetInfo() {
		
		List<View> invalidViews = new ArrayList<View>();
		
		// The only budget rule is that one budget must be set.
		if( this.budget == null ) {
			invalidViews.add(this.budgetButton);
		}
		
		// 7 is the custom period
		if( this.period == 7 ) {
			
			if( this.reportFromDate == null ) {
				invalidViews.add(this.fromDateButton);
			}
			
			if( this.reportToDate == null ) {
				invalidViews.add(this.toDateButton);
			}
			
			// When both dates are set but from is not earlier than to, both date buttons are
			// flagged and an alert explains the rule.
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
	 * Builds the report from the single budget, the period and the dates, then hands it to
	 * populateCreatedReport.
	 */
	@Override
	protected void doneAfterDelay() {

		User user = ObdeTraManager.sharedManager().getUser();
		CustomReport report = ObdeTraManager.sharedManager().createBudgetBalanceReportForUser(user, this.budget, this.period, this.reportFromDate, this.reportToDate);
		this.populateCreatedReport(report);
		
	}	
	
	/**
	 * Stores the budget and labels the button with its name, or with BTN_NONE for null. The colour
	 * then follows the label: grey130 for the BTN_NONE text and grey85 for anything else.
	 */
	private void setBudget(Budget _budget) {
		
		this.budget = _budget;
		this.budgetButton.setText(this.budget != null ? this.budget.getName() : this.getResources().getString(R.string.BTN_NONE));
		if( this.budgetButton.getText().toString().equals(this.getResources().getString(R.string.BTN_NONE)) ) {
			this.budgetButton.setTextColor(this.getResources().getColor(R.color.color_grey130));
		}
		else {
			this.budgetButton.setTextColor(this.getResources().getColor(R.color.color_grey85));
		}		
		
	}

	
}
