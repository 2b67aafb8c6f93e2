/*
 * Collects the settings for a report that compares money per payee and asks the shared manager to
 * build it. It has the same period and date buttons as the other report forms. It also keeps an
 * income/expense flag and a list of selected payees, edited by launching CheckPayeeActivity and
 * reading its result back in onActivityResult. validateBudgetInfo requires at least one payee,
 * plus a complete and ordered range when the custom period is chosen. doneAfterDelay passes the
 * flag, payees, period and dates to createComparePayeesReportForUser and gives the result to
 * populateCreatedReport.
 */
package com.obdetra.androidphone.CreateEdit.Reports.Forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Reports.CreateReportController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.Payees.CheckTable.CheckPayeeActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

public class CreatePayeesMoneyReportActivity extends CreateReportController implements View.OnClickListener {
    
	/**
	 * Tapping this label selects income and the expense label below selects expense; both only
	 * change isExpense through setIsExpense.
	 */
	private Button categoriesTypesIncomeLabel;
	private Button categoriesTypesExpenseLabel;
	/**
	 * imgType1 marks the expense choice and imgType2 the income choice; setIsExpense keeps exactly
	 * one of them visible.
	 */
	private ImageView imgType1;
	private ImageView imgType2;
	private Button payeesButton;
	private Button payeesButtonWithPlusSign;
	
	/**
	 * Owned by this activity: setPayeesArray replaces its contents rather than the reference, so
	 * the list passed in is not kept.
	 */
	private List<Payee> payeesArray = new ArrayList<Payee>();

	// true = expense, false = income
	private boolean isExpense = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	    screenName = "Payees Money Report";

        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_create_report_payees_money_activity);
        
        contentScrollView = (ScrollView)findViewById(R.id.contentScrollView);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this.contentScrollView, this);        
        
        lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(String.format("%s: %s", 
				getResources().getString(R.string.LBL_GENERATE_REPORT), 
				getResources().getString(R.string.SETTINGS_TITLE_PAYEES)));
		
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
		
		payeesButton = (Button)findViewById(R.id.payeesButton);
		payeesButton.setOnClickListener(this);
		payeesButtonWithPlusSign = (Button)findViewById(R.id.payeesButtonWithPlusSign);
		payeesButtonWithPlusSign.setOnClickListener(this);
		
		categoriesTypesExpenseLabel = (Button) findViewById(R.id.categoriesTypesExpenseLabel);
		categoriesTypesExpenseLabel.setOnClickListener(this);
		categoriesTypesIncomeLabel = (Button) findViewById(R.id.categoriesTypesIncomeLabel);
		categoriesTypesIncomeLabel.setOnClickListener(this);

		imgType1 = (ImageView) findViewById(R.id.imgType1);
		imgType2 = (ImageView) findViewById(R.id.imgType2);

		periodButton = (Button)findViewById(R.id.periodButton);
		periodButton.setOnClickListener(this);
		periodButtonWithPlusSign = (Button)findViewById(R.id.periodButtonWithPlusSign);
		periodButtonWithPlusSign.setOnClickListener(this);
		
	    customPeriodFrameView = (RelativeLayout)findViewById(R.id.customPeriodFrameView);
		
		fromDateButton = (Button)findViewById(R.id.fromDateButton);
		fromDateButton.setOnClickListener(this);
		fromDateButtonWithPlusSign = (Button)findViewById(R.id.fromDateButtonWithPlusSign);
		fromDateButtonWithPlusSign.setOnClickListener(this);
		toDateButton = (Button)findViewById(R.id.toDateButton);
		toDateButton.setOnClickListener(this);
		toDateButtonWithPlusSign = (Button)findViewById(R.id.toDateButtonWithPlusSign);
		toDateButtonWithPlusSign.setOnClickListener(this);
		
		// Defaults are expense selected, period 0, and a greyed payee button, because no payee is
		// chosen yet.
		setIsExpense(true);
		setPeriod(0);
		payeesButton.setTextColor(getResources().getColor(R.color.color_grey130));

		// A user with exactly one payee gets it preselected; with none or several, the selection
		// starts empty and must be made through the payee picker.
		List<Payee> payees = ObdeTraManager.sharedManager().getUser().payeesSortedArray();
		if(payees.size() == 1)
		{
		    setPayeesArray(payees);
		}
    }
    
    private void setIsExpense(boolean isExpense)
    {
		this.isExpense = isExpense;
		
		// Both indicators are hidden first so that exactly one is visible afterwards, whatever the
		// previous value was.
		imgType1.setVisibility(View.INVISIBLE);
		imgType2.setVisibility(View.INVISIBLE);
		
		if(this.isExpense)
		{
			imgType1.setVisibility(View.VISIBLE);
		}
		else
		{
			imgType2.setVisibility(View.VISIBLE);
		}
    }
    
    private void setPayeesArray(List<Payee> _payeesArray)
    {
		// Copying into the existing list keeps payeesArray independent of the caller's list,
		// whether that came from the picker result or from the user's sorted payees.
		payeesArray.clear();
		payeesArray.addAll(_payeesArray);
		
		payeesButton.setText(StringsHelper.buttonExTitleFromPayeesArray(payeesArray));
		// The button's colour follows its text: a title equal to the None string means an empty
		// selection and uses color_grey130, any other title uses color_grey85.
		if(payeesButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE)))
		{
			payeesButton.setTextColor(getResources().getColor(R.color.color_grey130));
		}
		else
		{
			payeesButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}
    }

    @Override
	public void onClick(View v) {
		// Identity checks send both variants of each button to one handler, and the two category
		// labels switch the income/expense flag.
		if (v == this.periodButton || v == this.periodButtonWithPlusSign)
		{
			tapPeriod();
		}
		else if (v == this.fromDateButton || v == this.fromDateButtonWithPlusSign)
		{
			tapFromDate();
		}
		else if (v == this.toDateButton || v == this.toDateButtonWithPlusSign)
		{
			tapToDate();
		}
		else if (v == this.payeesButton || v == this.payeesButtonWithPlusSign)
		{
			tapPayees();
		}
		else if (v == this.btnDone)
		{
			tapDone();
		}
		else if (v == this.categoriesTypesIncomeLabel)
		{
			tapIncomes();
		}
		else if (v == this.categoriesTypesExpenseLabel)
		{
			tapExpenses();
		}
    }
	private void tapIncomes()
	{
		setIsExpense(false);
	}

	private void tapExpenses()
	{
		setIsExpense(true);
	}
	
	private void tapPayees()
	{
		// The picker receives a title, a select-all option and the current selection under the
		// checkPayees key.
		Intent intent = new Intent(this, CheckPayeeActivity.class);

		intent.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_PAYEES));
		intent.putExtra("showSelectAllButton", true);

		// Copied into an ArrayList because putExtra needs a Serializable type, and the field is
		// declared only as List.
		ArrayList<Payee> arrayToBeChecked = new ArrayList<Payee>();
		arrayToBeChecked.addAll(payeesArray);
		intent.putExtra("checkPayees", arrayToBeChecked);

		// The request code ties the answer to the ACTIVITY_RESULT_CHECK_PAYEES case in
		// onActivityResult.
		startActivityForResult(intent, Constants.ACTIVITY_RESULT_CHECK_PAYEES);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    switch (requestCode)
	    {
		    case Constants.ACTIVITY_RESULT_CHECK_PAYEES:
		    {
			    // A cancelled picker, or a result without checkedPayeesArray, leaves the current
			    // selection unchanged.
			    if (resultCode == RESULT_OK)
			    {
				    if (data.hasExtra("checkedPayeesArray"))
				    {
                        List<Payee> newPayees = (List<Payee>)data.getSerializableExtra("checkedPayeesArray");
                        setPayeesArray(newPayees);
				    }
			    }
			    break;
		    }
		    default:
		    {
			    // Request codes other than the payee picker are left to the base class.
			    super.onActivityResult(requestCode, resultCode, data);
		    }
	    }
    }

    @Override
    protected List<View> validateBudgetInfo()
    {
    	List<View> invalidViews = new ArrayList<View>();

		// At least one payee must be chosen; an empty selection flags the payee button.
		if(payeesArray.size() <= 0)
		{
			invalidViews.add(this.payeesButton);
		}
		else if(this.payeesArray.size() < 1)
		{
			invalidViews.add(this.payeesButton);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.dummy).setPositiveButton(R.string.BTN_CANCEL, null).show();
		}

		// 7 = custom date range
		if (this.period == 7)
		{
			if(this.reportFromDate == null)
				invalidViews.add(this.fromDateButton);
			
			if(this.reportToDate == null)
				invalidViews.add(this.toDateButton);

			// Both dates are set but not in order, so both buttons are flagged and the ordering
			// alert is shown, on top of any payee error already collected.
			if(this.reportFromDate != null && this.reportToDate != null && !DateHelper.isDateEarlierThanDate(this.reportFromDate, this.reportToDate))
			{
				if(!invalidViews.contains(this.toDateButton))
					invalidViews.add(this.toDateButton);
				
				if(!invalidViews.contains(this.fromDateButton))
					invalidViews.add(this.fromDateButton);
				
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(R.string.ALERT_FROM_MUST_BE_EARLIER_THAN_TO).setPositiveButton(R.string.BTN_OK, null).show();
			}
		}

        return invalidViews;
    }

    @Override
    protected void doneAfterDelay()
    {
    	User user = ObdeTraManager.sharedManager().getUser();
    	
    	// Passes the income/expense flag and this activity's selected payees along with the
    	// inherited period and dates.
    	CustomReport report = ObdeTraManager.sharedManager().createComparePayeesReportForUser(user, this.isExpense, this.payeesArray, this.period, this.reportFromDate, this.reportToDate);

        populateCreatedReport(report);
    }
}
