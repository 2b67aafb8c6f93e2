/*
 * Builds a report that compares several budgets over a chosen period, and needs from/to dates only
 * for the custom period. onCreate wires the buttons to onClick, sets period 2, and preselects all
 * of the user's budgets through setBudgetsArray. The budget button opens a multi-check list, and
 * the checked budgets come back through onActivityResult to replace budgetsArray.
 * validateBudgetInfo requires at least two budgets and, for the custom period, usable dates.
 * doneAfterDelay passes the selection, period and dates to createCompareBudgetsReportForUser and
 * hands the result to populateCreatedReport.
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
import com.obdetra.androidphone.ObjectTables.Budgets.MultipleCheckTable.CheckBudgetsActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

public class CreateBudgetsMoneyReportActivity extends CreateReportController implements View.OnClickListener {
	
	/**
	 * Selected budgets. This single list is refilled in place by setBudgetsArray, so the button
	 * label always matches it.
	 */
	private List<Budget> budgetsArray = new ArrayList<Budget>();
	private Button budgetButton;
	private Button budgetButtonWithPlusSign;

	@Override
    public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, so the value is in place while the superclass's onCreate
		// runs.
		this.screenName = "Compare Budgets";
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.layout_create_report_budgets_money_activity);
		
		this.lblTitle = (TextView) this.findViewById(R.id.lblTitle);
		this.lblTitle.setText(String.format("%s: %s", this.getResources().getString(R.string.LBL_GENERATE_REPORT), this.getResources().getString(R.string.LBL_REPORT_COMPARE_BUDGETS)));
		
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
		
		// Period 2 is not the custom period 7, so the date buttons are not checked until the user
		// picks the custom period.
		setPeriod(2);		
		
		// All budgets start selected. If the user has fewer than two, the form still opens, but
		// validation will flag the budget button.
		List<Budget> budgets = ObdeTraManager.sharedManager().getUser().getBudgets();
		setBudgetsArray(budgets);
		
    }

	/**
	 * The label button and the plus-sign button of each field trigger the same action; clicks from
	 * other views are ignored.
	 */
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
	 * Copies the selection into an ArrayList because the field is declared as a List. The
	 * Serializable extra needs a concrete ArrayList. The checked budgets return under
	 * ACTIVITY_RESULT_CHECK_BUDGETS.
	 */
	private void tapBudget() {
		
		Intent budgetList = new Intent(this, CheckBudgetsActivity.class);
		budgetList.putExtra("showSelectAllButton", true);
		ArrayList<Budget> budgetsToBeChecked = new ArrayList<Budget>();
		budgetsToBeChecked.addAll(this.budgetsArray);
		budgetList.putExtra("checkedBudgetsArray", budgetsToBeChecked);
		budgetList.putExtra("lblTitle", this.getResources().getString(R.string.LBL_BUDGETS));
		this.startActivityForResult(budgetList, Constants.ACTIVITY_RESULT_CHECK_BUDGETS);
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Other request codes go to the superclass.
		if( requestCode == Constants.ACTIVITY_RESULT_CHECK_BUDGETS ) {
			
			// A cancelled pick keeps the current selection.
			if(resultCode == android.app.Activity.RESULT_OK ) {
				
				// Without the extra, the selection is left unchanged.
				if( data.hasExtra("checkedBudgetsArray") ) {
					
					ArrayList<Budget> checkedBudgetsArray = (ArrayList<Budget>) data.getSerializableExtra("checkedBudgetsArray");
					this.setBudgetsArray(checkedBudgetsArray);
					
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
		
		// Zero budgets only flag the button, with no dialog. Exactly one budget also flags the
		// button and shows ALERT_SELECT_2_BUDGETS. For example, a size of 1 shows the alert, while
		// a size of 2 passes this check.
		if( this.budgetsArray.size() <= 0 ) {
			invalidViews.add(this.budgetButton);
		}
		else if( this.budgetsArray.size() < 2 ) {
			invalidViews.add(this.budgetButton);
			new AlertDialog.Builder(this)
				   		   .setMessage(R.string.ALERT_SELECT_2_BUDGETS)
				   		   .setPositiveButton(R.string.BTN_CANCEL,null)
				   		   .show();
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
			// flagged and a second alert may appear after the budget alert.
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
	 * Reads the shared user and creates the comparison from the current selection, period and date
	 * fields.
	 */
	@Override
	protected void doneAfterDelay() {
		
		User user = ObdeTraManager.sharedManager().getUser();
		CustomReport report = ObdeTraManager.sharedManager().createCompareBudgetsReportForUser(user, this.budgetsArray, this.period, this.reportFromDate, this.reportToDate);
		this.populateCreatedReport(report);
		
	}	
	
	/**
	 * Accepts any List, including the user's own list from getBudgets, and copies its contents
	 * into the field. Later clear calls therefore only empty the field, not the caller's list. The
	 * label comes from StringsHelper; the BTN_NONE label is drawn grey130, and any other label
	 * grey85.
	 */
	private void setBudgetsArray(List<Budget> _budgetsArray) {
		
		this.budgetsArray.clear();
		this.budgetsArray.addAll(_budgetsArray);
		this.budgetButton.setText(StringsHelper.buttonExTitleFromBudgetsArray(this.budgetsArray));
		if( this.budgetButton.getText().toString().equals(this.getResources().getString(R.string.BTN_NONE)) ) {
			this.budgetButton.setTextColor(this.getResources().getColor(R.color.color_grey130));
		}
		else {
			this.budgetButton.setTextColor(this.getResources().getColor(R.color.color_grey85));
		}		
		
	}

	
}
