/*
 * Collects the settings for a statistics report and asks the shared manager to build it. It reuses
 * the net worth form's layout, so the same view ids are looked up and bound to the inherited
 * title, Done, period and date fields. This activity is the click listener for all of them.
 * onClick forwards taps to the inherited handlers, and validateBudgetInfo checks a custom date
 * range. doneAfterDelay passes the user, period and dates to createStatisticsReportForUser and
 * gives the result to populateCreatedReport.
 */
package com.obdetra.androidphone.CreateEdit.Reports.Forms;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Reports.CreateReportController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class CreateStatisticsReportActivity extends CreateReportController implements View.OnClickListener {
    
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
	    // Set ahead of super.onCreate so the field is assigned before the base class initialises.
	    screenName = "Statistics Report";

		// Must precede setContentView, because Android refuses window feature requests after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
		super.onCreate(savedInstanceState);
        
        // Shares the net worth layout; the title text set below and the default period distinguish
        // the two screens.
        setContentView(R.layout.layout_create_report_net_worth_activity);
        
        lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(String.format("%s: %s", 
				getResources().getString(R.string.LBL_GENERATE_REPORT), 
				getResources().getString(R.string.LBL_REPORT_STATISTICS)));
		
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
		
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
		
		// default values
		setPeriod(6);
    }

	@Override
	public void onClick(View v) {
		// Identity checks route both variants of each button to one handler; unmatched views do
		// nothing.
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
		else if (v == this.btnDone)
		{
			tapDone();
		}
    }

    @Override
    protected List<View> validateBudgetInfo()
    {
    	// Only the custom range (period 7) has conditions here, so any other period always passes
    	// with an empty list.
    	List<View> invalidViews = new ArrayList<View>();
    	
		// 7 = custom date range
		if (this.period == 7)
		{
			// A missing date flags its own button; the ordering test below runs only once both
			// dates are present.
			if(this.reportFromDate == null)
				invalidViews.add(this.fromDateButton);
			
			if(this.reportToDate == null)
				invalidViews.add(this.toDateButton);

			// If the from date is not earlier than the to date, both buttons are flagged and an
			// alert states the rule.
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
    	// The custom dates are sent whatever the period, alongside the period value, to the shared
    	// manager.
    	User user = ObdeTraManager.sharedManager().getUser();
    	
    	CustomReport report = ObdeTraManager.sharedManager().createStatisticsReportForUser(user, this.period, this.reportFromDate, this.reportToDate);

        populateCreatedReport(report);
    }
}
