/*
 * Reports screen with two segments: a list of report types that open creation forms, and a table
 * of saved reports. Opening a saved report resets its state to 0 and saves it, then starts an
 * async calculation. A one-thread executor checks the report state every second. State 3 opens
 * ReportViewActivity with the report passed through AppDelegate; state 4 shows a missing-data
 * alert. The report field, the progress dialog and the executor are shared between the table
 * callbacks, showReport and the polling runnable. onDestroy stops the polling and detaches the
 * table and its children as manager observers.
 */
package com.obdetra.androidphone.MainContentViewController.Reports;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateAccountBalanceReportActivity;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateBudgetBalanceReportActivity;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateBudgetsMoneyReportActivity;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateCategoriesMoneyReportActivity;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateForecastReportActivity;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateNetworthReportActivity;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreatePayeesMoneyReportActivity;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateStatisticsReportActivity;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateTrendsReportActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.SavedReports.ReportsTableViewController;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReportsContentViewActivity extends ProtectedActivity implements View.OnClickListener, ReportsTableViewController.OnReportsTableViewControllerDelegateListener {
	
	/*
	 * INTERFACE OBJECTS
	 */
	
	private Button btnGenerate;
    private Button btnSaved;
    
    /**
     * Nine report type buttons; onClick maps each one to a creation form activity.
     */
    private TextView btnType1;
    private TextView btnType2;
    private TextView btnType3;
    private TextView btnType4;
    private TextView btnType5;
    private TextView btnType6;
    private TextView btnType7;
    private TextView btnType8;
    private TextView btnType9;
    
    private ScrollView selectReportViewController;
    private ReportsTableViewController reportsTableViewController;
    
    /**
     * Modal loading dialog shown during the report calculation; onCreate makes it non-cancelable,
     * so only showReport, the state-4 alert path or onDestroy close it.
     */
    private ProgressDialog activityIndicator;

	/*
	 * INTERNAL VARIABLES
	 */
	
	private CustomReport report;
    
    /**
     * Created anew by each showReport call for a report in state 0, and shut down by the runnable
     * once a final state is seen.
     */
    private ScheduledThreadPoolExecutor reportPopulateCheckTimer;
    
    // polls the report state until its data is calculated (3) or missing (4)
    private Runnable onReportPopulationTimer = new Runnable() {
	    @Override
	    public void run() {
	        // Runs on the executor thread; any state other than 3 or 4 leaves the executor
	        // running, so the check repeats one second later.
	        if(report.state.intValue() == 3) {
	        	showReport(report);
	            
	            // shutdown stops further periodic runs after this one.
	            reportPopulateCheckTimer.shutdown();
	        }
	        else if(report.state.intValue() == 4) {
	        	// The dialog work is posted to the UI thread because this runnable runs on the
	        	// executor thread.
	        	runOnUiThread(new Runnable() {
	        		public void run() {
	        			if(activityIndicator != null) {
							activityIndicator.dismiss();
						}
	        			
	        			new AlertDialog.Builder(ReportsContentViewActivity.this)
		        			.setMessage(R.string.ALERT_CREATE_LIVING_REPORT_MISSING_DATA)
		        			.setPositiveButton(R.string.BTN_DISMISS, null)
		        			.show();
	        		}
	        	});
	            
	            reportPopulateCheckTimer.shutdown();
	        }
	    }
	};
	
	/*
	 * APPLICATION LIFECYCLE
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_reports_content_view_activity);
        
        // Built once here and reused by every showReport call.
        activityIndicator = new ProgressDialog(ReportsContentViewActivity.this);
		activityIndicator.setCancelable(false);
		activityIndicator.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
        
        btnGenerate = (Button) findViewById(R.id.btnGenerate);
        btnGenerate.setOnClickListener(this);
        btnSaved = (Button) findViewById(R.id.btnSaved);
        btnSaved.setOnClickListener(this);
        
        reportsTableViewController = (ReportsTableViewController) findViewById(R.id.reportsTableViewController);
        reportsTableViewController.setOnReportsTableViewControllerDelegateListener(this);
        
        selectReportViewController = (ScrollView) findViewById(R.id.selectReportViewController);
        OnSwipeTouchListener.setSwipeToGoBackGesture(selectReportViewController, this);
        
        btnType1 = (TextView) findViewById(R.id.btnType1);
        btnType1.setOnClickListener(this);
        btnType2 = (TextView) findViewById(R.id.btnType2);
        btnType2.setOnClickListener(this);
        btnType3 = (TextView) findViewById(R.id.btnType3);
        btnType3.setOnClickListener(this);
        btnType4 = (TextView) findViewById(R.id.btnType4);
        btnType4.setOnClickListener(this);
        btnType5 = (TextView) findViewById(R.id.btnType5);
        btnType5.setOnClickListener(this);
        btnType6 = (TextView) findViewById(R.id.btnType6);
        btnType6.setOnClickListener(this);
        btnType7 = (TextView) findViewById(R.id.btnType7);
        btnType7.setOnClickListener(this);
        btnType8 = (TextView) findViewById(R.id.btnType8);
        btnType8.setOnClickListener(this);
        btnType9 = (TextView) findViewById(R.id.btnType9);
        btnType9.setOnClickListener(this);
        
        // The screen starts on the "generate" segment with the type list visible.
        changeViewShowSelect(true);
	}
	
	/*
	 * EVENTS
	 */
	
	@Override
	public void onClick(View v) {
		if(v == btnGenerate) {
			changeViewShowSelect(true);
		} else if(v == btnSaved) {
			changeViewShowSelect(false);
		}
		else {
			Class<?> classToBeLoaded = null;
			
			if(v == btnType1) {
				classToBeLoaded = CreateNetworthReportActivity.class;
			} else if(v == btnType2) {
				classToBeLoaded = CreateTrendsReportActivity.class;
			} else if(v == btnType3) {
				classToBeLoaded = CreateCategoriesMoneyReportActivity.class;
			} else if(v == btnType4) {
				classToBeLoaded = CreateForecastReportActivity.class;
			} else if(v == btnType5) {
				classToBeLoaded = CreateAccountBalanceReportActivity.class;
			} else if(v == btnType6) {
				// Each check below shows an alert and returns before any activity starts. A budget
				// balance report needs at least one budget; for example, a count of 0 blocks it.
				if (ObdeTraManager.sharedManager().getUser().getBudgetsCount() <= 0) {
					new AlertDialog.Builder(this)
							.setMessage(R.string.ALERT_NO_BUDGETS_FOR_BUDGET_REPORT)
							.setPositiveButton(R.string.BTN_CANCEL, null)
							.show();
					return;
				}

				classToBeLoaded = CreateBudgetBalanceReportActivity.class;

			} else if(v == btnType7) {
				// The budgets money report needs at least two budgets, so a user with exactly one
				// gets the alert.
				if (ObdeTraManager.sharedManager().getUser().getBudgetsCount() < 2) {
					new AlertDialog.Builder(this)
							.setMessage(R.string.ALERT_NO_BUDGETS_FOR_BUDGETS_MONEY_REPORT)
							.setPositiveButton(R.string.BTN_CANCEL, null)
							.show();
					return;
				}

				classToBeLoaded = CreateBudgetsMoneyReportActivity.class;
			}
			else if(v == btnType8) {
				// The payees money report needs at least one payee.
				if (ObdeTraManager.sharedManager().getUser().getPayees().size() < 1) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.ALERT_NO_PAYEES_FOR_PAYEES_MONEY_REPORT)
						.setPositiveButton(R.string.BTN_CANCEL, null)
						.show();
				return;
				}

				classToBeLoaded = CreatePayeesMoneyReportActivity.class;
			}
			else if(v==btnType9){
			classToBeLoaded = CreateStatisticsReportActivity.class;
			}
			
			// Null means the clicked view matched none of the buttons, so nothing is launched.
			if(classToBeLoaded != null) {
				Intent intent = new Intent(this, classToBeLoaded);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Resets both segment buttons to inactive and hides both panels, then activates one, so
	 * exactly one panel is visible after each call.
	 */
	private void changeViewShowSelect(boolean showIt) {
		btnGenerate.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
		btnGenerate.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
		btnSaved.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);
		btnSaved.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
		
		selectReportViewController.setVisibility(View.GONE);
		reportsTableViewController.setVisibility(View.GONE);
		
		if(showIt) {
			selectReportViewController.setVisibility(View.VISIBLE);
			btnGenerate.setBackgroundResource(R.drawable.bgd_sgm_wide_left_active);
			btnGenerate.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
		} else {
			reportsTableViewController.setVisibility(View.VISIBLE);
			btnSaved.setBackgroundResource(R.drawable.bgd_sgm_wide_right_active);
			btnSaved.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
		}
	}
	
	/*
	 * REPORTS TABLE VIEW CONTROLLER DELEGATE
	 */
	
	@Override
	public void reportDidSelected(ReportsTableViewController ctrl, CustomReport report) {
	}
	
	@Override
	public void wantDeleteReport(ReportsTableViewController ctrl, final CustomReport report) {		
		// The report is stored before confirmation, but deletion runs only when the delete button
		// is pressed.
		this.report = report;
		new AlertDialog.Builder(this)
			.setMessage(R.string.WRN_DELETE_REPORT)
			.setNegativeButton(R.string.BTN_CANCEL, null)
			.setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ObdeTraManager.sharedManager().deleteCustomReport(report);
				}
			})
			.show();
	}
	
	@Override
	public void wantOpenReport(ReportsTableViewController ctrl, CustomReport report) {
		this.report = report;
		// Resetting the state to 0 and saving it sends showReport down the recalculation path
		// every time a saved report is opened.
		report.state = 0;
		DatabaseLayer.getSharedLayer().updateEntity(report);
		
		showReport(report);
	}
	
	@Override
	public void reportsTableViewControllerDidStartSearch(ReportsTableViewController ctrl) {
		// do nothing
	}
	
	@Override
	public void reportsTableViewControllerSearchResultChanged(ReportsTableViewController ctrl, List<CustomReport> searchTransactionArray, boolean isNoTransactionsToSearch) {
		// do nothing
	}
	
	/*
	 * SHOW REPORT
	 */
	
	private void showReport(CustomReport report) {
		// State 0 starts a calculation and polling; any other state opens the report view at once.
		// The runnable re-enters here with state 3.
		if(report.state.intValue() == 0) {
			activityIndicator.show();
			
			this.report = report;
			ObdeTraManager.sharedManager().calculateDataForReportAsync(report);
			
			reportPopulateCheckTimer = new ScheduledThreadPoolExecutor(1);
			// The first check runs one second after scheduling, then once per second.
			reportPopulateCheckTimer.scheduleAtFixedRate(onReportPopulationTimer, 1, 1, TimeUnit.SECONDS);
		} else {
			activityIndicator.dismiss();
			
			Intent intent = new Intent(this, ReportViewActivity.class);
			AppDelegate appDelegate = (AppDelegate) getApplication();
			appDelegate.setReport(report);
			// ReportViewActivity reads the report from AppDelegate only when this flag is true;
			// the title becomes "<name> (<saved label>)".
			intent.putExtra("reportAddedInAppDelegate", true);
			intent.putExtra("reportTitle", String.format("%s (%s)", report.getName(), getResources().getString(R.string.LBL_REPORT_SAVED2)));
			startActivity(intent);
		}
	}
	
	/*
	 * ON DESTROY
	 */
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    if(reportPopulateCheckTimer != null) {
	    	// shutdownNow stops polling, so the runnable cannot touch this activity after it is
	    	// destroyed.
	    	reportPopulateCheckTimer.shutdownNow();
	    }
	    
	    // A dialog still showing is closed so it does not outlive the activity window.
	    if(activityIndicator != null && activityIndicator.isShowing()) {
	    	activityIndicator.dismiss();
	    }
	    
	    // Each child row of the table and the table itself are removed as ObdeTraManager
	    // observers.
	    for(int i = 0; i < reportsTableViewController.getChildCount(); i++) {
	    	ObdeTraManager.removeObserver(reportsTableViewController.getChildAt(i));
	    }
	    ObdeTraManager.removeObserver(reportsTableViewController);
    }
	
	/*
	 * BACK PRESSED
	 */
	
	@Override
	public void onBackPressed() {
			// Back is ignored while the password screen is visible.
			if(!passwordScreenVisible) {
				super.onBackPressed();
			}
    }
}
