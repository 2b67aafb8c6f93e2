/*
 * Base activity for building a custom report: the user picks a preset period or custom from/to
 * dates, and the class keeps reportFromDate, reportToDate and their buttons in step. Tapping Done
 * validates the form, then runs the subclass hook doneAfterDelay behind a progress dialog. A
 * subclass that passes its report to populateCreatedReport starts an asynchronous calculation, and
 * a one-thread scheduler polls the report's state every second. When the calculation ends, the
 * dialog is closed on the UI thread and ReportViewActivity opens. Subclasses must assign
 * periodButton and fromDateButton before setPeriod or setReportFromDate run, because those two are
 * used without null checks.
 */
package com.obdetra.androidphone.CreateEdit.Reports;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.ReportViewActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class CreateReportController extends ProtectedActivity implements ActionSheetLikeViewButtons.OnActionSheetListener{
    protected CustomReport report;
    protected CustomReport reportToEdit;
	protected Date reportFromDate;
	protected Date reportToDate;
	protected int period;
	protected int currentSelectedPeriod;
	protected boolean isEditMode;

	protected Button btnDone;
	protected TextView lblButton1;
	protected TextView lblTitle;
    protected ScrollView contentScrollView;
	
	protected ProgressDialog activityIndicator;
	
	protected OnCreateReportControllerListener mOnCreateReportControllerListener;
	
	protected TextView lblExtraInfo;
	protected Button periodButton;
    protected Button periodButtonWithPlusSign;
	protected Button fromDateButton;
    protected Button fromDateButtonWithPlusSign;
	protected Button toDateButton;
    protected Button toDateButtonWithPlusSign;
    protected RelativeLayout customPeriodFrameView;

    protected AlertDialog dialog;

	protected ScheduledThreadPoolExecutor reportPopulateCheckTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and not cancelable, so the user can't dismiss it while a report is built;
        // tapDone shows it and closeLoadingIndicators dismisses it.
        activityIndicator = new ProgressDialog(this);
        activityIndicator.setCancelable(false);
        activityIndicator.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
    }

    protected void tapPeriod(){
        // The flag stops a double tap from opening a second sheet; a button click, cancel, or any
        // dismissal clears it.
        if(isPerformingTask) return;
        else isPerformingTask = true;

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(this);
        int[] buttonTitles = {R.string.THIS_MONTH, R.string.LAST_MONTH, R.string.LAST_3_MONTHS, R.string.LAST_6_MONTHS, R.string.LAST_12_MONTHS,
                R.string.THIS_YEAR, R.string.ALL_TIME, R.string.CUSTOM_PERIOD};

        // The values match the title indices, so a period from 0 to 7 selects its own row (period
        // 3 highlights LAST_6_MONTHS); any other value leaves row 0 selected.
        int[] values = new int[]{0, 1, 2, 3, 4, 5, 6, 7};

        int index = 0;
        for(int i = 0; i < values.length; i++){
            if(values[i] == period){
                index = i;
            }
        }

        actionSheet.setButtonTitles(buttonTitles);
        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheet.setSelectedIndex(index);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag("CUSTOM");

        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setTitle(R.string.LBL_REPORTS_FOR_PERIOD).setView(actionSheet).show();

        // Clearing the flag here covers dismissal by back or an outside tap, where neither sheet
        // callback fires, so the period button keeps working.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isPerformingTask = false;
                CreateReportController.this.dialog.dismiss();
            }
        });
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        // The titles are ordered by period code, so the clicked index is used directly as the
        // period.
        setPeriod(buttonIndex);
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialog.dismiss();
    }

	protected void tapFromDate(){
    	// The single shared dateSetListener reads this field to know which date the chosen day
    	// belongs to.
    	datePickerControllerSelected = PICKER_FROM_DATE;
    	
    	Calendar calendar = Calendar.getInstance();
    	// This needs reportFromDate to be non-null; setReportFromDate substitutes today for null,
    	// which keeps that true after it has run once.
    	calendar.setTime(reportFromDate);
    	
    	DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    	datePickerDialog.setTitle(R.string.BTN_DATE);
        datePickerDialog.show();
    }
    
    protected void tapToDate(){
    	datePickerControllerSelected = PICKER_TO_DATE;
    	
    	Calendar calendar = Calendar.getInstance();
    	// A null to-date means no end date, and the picker then opens on today.
    	if(reportToDate != null)
    		calendar.setTime(reportToDate);
    	
    	DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    	datePickerDialog.setTitle(R.string.BTN_DATE);
        datePickerDialog.show();
    }

	/**
	 * These values only tell the two pickers apart inside DateSetListener.
	 */
	private final int PICKER_FROM_DATE = 41;
	private final int PICKER_TO_DATE = 42;
	
	private int datePickerControllerSelected;

	private DateSetListener dateSetListener = new DateSetListener();
	
	private class DateSetListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			
	    	// Calendar.getInstance carries the current time of day, which the from branch strips
	    	// with timelessDateFromDate.
	    	Calendar date = Calendar.getInstance();
	    	date.set(year, monthOfYear, dayOfMonth);
	    	
	    	if(datePickerControllerSelected == PICKER_FROM_DATE){
	    		setReportFromDate(DateHelper.timelessDateFromDate(date.getTime()));
	    	} else if(datePickerControllerSelected == PICKER_TO_DATE){
	    		// These steps set the end of the chosen day: picking the 10th gives midnight on
	    		// the 10th, minus one second gives 23:59:59 on the 9th, and the day +1 gives
	    		// 23:59:59 on the 10th, so the end day is included.
	    		date.set(Calendar.HOUR_OF_DAY, 0);
	    		date.set(Calendar.MINUTE, 0);
	    		date.set(Calendar.SECOND, 0);
	    		date.set(Calendar.SECOND, date.get(Calendar.SECOND) - 1);
	    		date.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH) + 1);
	    		setReportToDate(date.getTime());
	    	}

            // The from button is grey130 while it shows the BTN_NONE text and grey85 otherwise,
            // the same rule setReportFromDate uses.
            if(fromDateButton.getText().equals(getResources().getString(R.string.BTN_NONE))){
                fromDateButton.setTextColor(getResources().getColor(R.color.color_grey130));
            }else{
                fromDateButton.setTextColor(getResources().getColor(R.color.color_grey85));
            }
		}
	}
    
    /**
     * period indexes periodsStr, so only 0 to 7 are valid; any other value throws before the dates
     * change.
     */
    protected void setPeriod(int period){
    	this.period = period;
    	String[] periodsStr = {
    			getResources().getString(R.string.THIS_MONTH), 
    			getResources().getString(R.string.LAST_MONTH), 
    			getResources().getString(R.string.LAST_3_MONTHS), 
    			getResources().getString(R.string.LAST_6_MONTHS), 
    			getResources().getString(R.string.LAST_12_MONTHS), 
    			getResources().getString(R.string.THIS_YEAR), 
    			getResources().getString(R.string.ALL_TIME), 
    			getResources().getString(R.string.CUSTOM_PERIOD)
    	};
    	this.currentSelectedPeriod = period;
		periodButton.setText(periodsStr[period]);
		Date startDateForPeriod = startDateForPeriod(period);
		// Both bounds come from DateHelper for the chosen code, and each setter updates its button
		// text and colour.
		setReportFromDate(startDateForPeriod);
		setReportToDate(endDateForPeriod(period));
		// 7 is the custom period entry
		if(period == 7){
			showCustomPeriodUI();
		}else{
			hideCustomPeriodUI();
		}
    }
    
    protected void setReportFromDate(Date date){
    	// A null input, or one the helper turns into null, falls back to today through a recursive
    	// call with new Date(), and that call overwrites the button text set just below.
    	Date timelessDate = DateHelper.timelessDateFromDate(date);
        reportFromDate = null;
        if(timelessDate != null){
            // A new Date is stored, so later changes to the helper's returned object don't change
            // the field.
            reportFromDate = new Date(timelessDate.getTime());
        }
    	if(timelessDate == null){ 
    		fromDateButton.setText(DateHelper.stringDateValue(new Date()));
    		setReportFromDate(new Date());
    	} else {
    		fromDateButton.setText(DateHelper.stringDateValue(timelessDate));
    	}

        if(fromDateButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))){
            fromDateButton.setTextColor(getResources().getColor(R.color.color_grey130));
        }else{
            fromDateButton.setTextColor(getResources().getColor(R.color.color_grey85));
        }
    }
    
    protected void setReportToDate(Date date) {
    	// Null clears the end date and shows the BTN_NONE text in grey130; toDateButton is
    	// null-checked here because a subclass may not have one.
    	if(date == null){
            reportToDate = null;
    		if(toDateButton != null) {
    			toDateButton.setText(getResources().getString(R.string.BTN_NONE));
                toDateButton.setTextColor(getResources().getColor(R.color.color_grey130));
            }
    	}
    	// A copy is stored, so later changes to the caller's Date don't move the end date.
    	if(date != null)
    		reportToDate = new Date(date.getTime());

    	if(toDateButton != null) {
    		if(date != null)
    			toDateButton.setText(DateHelper.stringDateValue(date));

            // The colour follows the displayed text, so after a null date the button stays
            // grey130.
            if(toDateButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))){
                toDateButton.setTextColor(getResources().getColor(R.color.color_grey130));
            }else{
                toDateButton.setTextColor(getResources().getColor(R.color.color_grey85));
            }
    	}
    }
    
    protected void showCustomPeriodUI() {
    	// The custom-date frame is optional; without it, switching periods changes only the dates.
    	if(customPeriodFrameView != null)
            customPeriodFrameView.setVisibility(View.VISIBLE);
    }
    
    protected void hideCustomPeriodUI() {
    	if(customPeriodFrameView != null)
    		customPeriodFrameView.setVisibility(View.GONE);
    }

    /**
     * These static wrappers let other code compute a period's bounds without an instance.
     */
    public static Date startDateForPeriod(int period){
    	return DateHelper.startDateForPeriod(period);
    }
    
    public static Date endDateForPeriod(int period){
    	return DateHelper.endDateForPeriod(period);
    }
    
    protected void tapDone() {
    	
    	// Returning to the top first puts the start of the form in view before any fields are
    	// highlighted.
    	if(contentScrollView != null)
    		contentScrollView.scrollTo(0, 0);
    	
		// Subclasses return the views that fail validation; the base version returns an empty
		// list, so it always takes the Done path.
		List<View> invalidFields = validateBudgetInfo();
		if(invalidFields.size() > 0){
			DataValidatorHelper.highlightInvalidDataViewArray(invalidFields);
            // Done is enabled again so the user can correct the fields and retry.
            btnDone.setEnabled(true);
		} else {
            activityIndicator.show();

            // postDelayed runs doneAfterDelay on the UI thread 100 ms later, which lets the
            // progress dialog appear before that work starts.
            btnDone.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doneAfterDelay();
                }
            }, 100);
		}
	}
    
    /**
     * Subclass hook for saving the report; this version does nothing and leaves the progress
     * dialog showing.
     */
    protected void doneAfterDelay(){
    	//Override me
    }
    
    protected List<View> validateBudgetInfo(){
    	return new ArrayList<>();
    }
    
	public void setOnCreateReportControllerListener(
			OnCreateReportControllerListener mOnCreateReportControllerListener) {
		this.mOnCreateReportControllerListener = mOnCreateReportControllerListener;
	}
	
	/**
	 * Callbacks a host can register through setOnCreateReportControllerListener.
	 */
	public interface OnCreateReportControllerListener{
		void createReportController(CreateReportController reportController);
		void didCreateReport(CreateReportController reportController, CustomReport report);
	}

	protected void populateCreatedReport(CustomReport createdReport) {
		// Done stays disabled until the polling sees a finished state.
		btnDone.setEnabled(false);
		// Stored so the polling task can read the report's state.
		this.report = createdReport;
		
		ObdeTraManager.sharedManager().calculateDataForReportAsync(createdReport);
		reportPopulateCheckTimer = new ScheduledThreadPoolExecutor(1);
		// Each call creates a new executor; the first check comes after one second, then one each
		// second on a background thread.
		reportPopulateCheckTimer.scheduleAtFixedRate(onReportPopulationTimer, 1, 1, TimeUnit.SECONDS);
	}
	
	private Runnable onReportPopulationTimer = new Runnable() {
        public void run() {
            // states 3 and 4 mean the report calculation has finished
            if (report.state.intValue() == 3 || report.state.intValue() == 4) {
                runOnUiThread(closeLoadingIndicators);
                // shutdown stops the periodic runs once the finished state has been seen.
                reportPopulateCheckTimer.shutdown();
            }
        }
    };
    
    /**
     * Posted with runOnUiThread because it changes views and starts an activity.
     */
    private Runnable closeLoadingIndicators = new Runnable() {
        public void run() {
            btnDone.setEnabled(true);
            activityIndicator.dismiss();
            onReportPopulated(report);
        }
    };

    protected void onReportPopulated(CustomReport createdReport) {
        // The report object goes through the AppDelegate instead of the intent, and the boolean
        // extra tells the viewer to take it from there.
        Intent intent = new Intent(this, ReportViewActivity.class);
        AppDelegate appDelegate = (AppDelegate)getApplication();
        appDelegate.setReport(createdReport);

        intent.putExtra("reportAddedInAppDelegate", true);
        intent.putExtra("reportTitle", createdReport.titleName());
        this.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the password screen is visible.
        if(passwordScreenVisible) return;//Discard back pressed when password screen is visible.
        else super.onBackPressed();
    }
}
