/*
 * Shows one report handed over through the application object, and lets the user save it under a
 * name or export it as PDF or CSV and send it by email. onCreate reads the intent extras and calls
 * setReport, which picks the table view controller for the report type and attaches it to the
 * layout. The save button opens an action sheet whose buttons depend on whether the report is
 * already saved. Export writes the bytes to a fixed file and passes it to emailReport. The table
 * controller asks this activity to move its chart in and out of a full-screen overlay with a fade.
 */
package com.obdetra.androidphone.MainContentViewController.Reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.TableView.ChartDataGraphCell;
import com.obdetra.androidphone.MainContentViewController.Reports.TableView.CustomReportTableViewController;
import com.obdetra.androidphone.MainContentViewController.Reports.TableView.ReportTableViewController;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Export.ReportExporter;
import com.obdetra.libmoneywiz.Export.ReportExporterFactory;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportViewActivity extends ProtectedActivity implements View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener, ReportTableViewController.OnReportTableViewControllerListener {
	
	/*
	 * INTERFACE OBJECTS
	 */
	
	protected TextView reportTitle;
    protected Button saveButton;
    protected ReportTableViewController reportDataTableView;
    
    /**
     * Full-screen overlay container; while full screen is on, its child 0 is the black background
     * and the chart is added above it.
     */
    private RelativeLayout viewFullscreen;

    /*
	 * REPORT
	 */
	
	private CustomReport report;
	
	/*
	 * ACTION SHEETS
	 */
	
	private ActionSheetLikeViewButtons actionSheetSaveExport;
	/**
	 * Only one of the two sheet fields is assigned per tap; the callback compares against them to
	 * tell which button layout it is handling.
	 */
	private ActionSheetLikeViewButtons actionSheetExportOnly;
	/**
	 * Dialog that hosts the current action sheet; the sheet and cancel callbacks close it through
	 * this field.
	 */
	private AlertDialog dialogActionSheet;
	
	/*
	 * APPLICATION LIFECYCLE
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_report_view_controller);
        
        reportTitle = (TextView) findViewById(R.id.reportTitle);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        
        viewFullscreen = (RelativeLayout) findViewById(R.id.viewFullscreen);
        
        Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			// The report object is not put in the intent; the caller stores it on AppDelegate and
			// sets this flag, and only then is a table controller built.
			if(bundle.getBoolean("reportAddedInAppDelegate", false)) {
				AppDelegate appDelegate = (AppDelegate) getApplication();
				setReport(appDelegate.getReport());
			}
			
			if(bundle.containsKey("reportTitle")) {
				reportTitle.setText(bundle.getString("reportTitle"));
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    reportDataTableView.redraw();
	}
	
	/*
	 * EVENTS
	 */
	
	@Override
	public void onClick(View v) {	
		if(v == saveButton) {
			tapSaveReport();
		}
	}
	
	/**
	 * Builds a fresh sheet on each tap: an already saved report gets only the two export buttons,
	 * an unsaved one gets "save locally" first and then the same two export buttons.
	 */
	private void tapSaveReport() {
		ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(this);
		
		int[] buttonTitles;
		if(this.report.isReportSaved()) {
			actionSheetExportOnly = actionSheet;
			buttonTitles = new int[]{R.string.LBL_EXPORT_TO_PDF, R.string.LBL_EXPORT_TO_CSV};
		} else {
			actionSheetSaveExport = actionSheet;
			buttonTitles = new int[]{R.string.BTN_SAVE_REPORT_LOCALY, R.string.LBL_EXPORT_TO_PDF, R.string.LBL_EXPORT_TO_CSV};
		}
		actionSheet.setButtonTitles(buttonTitles);
		actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
		actionSheet.setOnActionSheetListener(this);
		actionSheet.setTag("CUSTOM");
		
		dialogActionSheet = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
			.setTitle(R.string.LBL_REPORT_SAVE_OPTIONS)
			.setView(actionSheet)
			.show();
		
		dialogActionSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Whatever closes the dialog, the inherited isPerformingTask flag is cleared here.
				isPerformingTask = false;
				dialogActionSheet.dismiss();
			}
		});
	}
	
	@Override
	public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
		if(actionSheet == actionSheetExportOnly) {
			// do nothing
		} else if (actionSheet == actionSheetSaveExport) {
			// Saving locally closes this sheet first, then opens the name prompt, and skips the
			// export path.
			if(buttonIndex == 0) {
				isPerformingTask = false;
				dialogActionSheet.dismiss();
				
				tapSaveReportLocally();
				return;
			}
			
			// first button is "save locally", the rest are export formats
			buttonIndex -= 1;
		}
		
		// After the shift above, both sheets pass the same index for a format: 0 for the PDF
		// button and 1 for CSV. For example, CSV is index 2 on the save sheet and becomes 1.
		ReportExporter exporter = ReportExporterFactory.reportExporterForFormat(buttonIndex, AppDelegate.categoriesMapResources);
		
		try {
			exporter.setSortAttr(reportDataTableView.sortByFieldName());
			exporter.setSortIsAsc(reportDataTableView.isAscending());
		}
		catch(Exception e) {
			// If the table cannot report its sort field or direction, export sorts by "date"
			// ascending.
			exporter.setSortAttr("date");
			exporter.setSortIsAsc(true);
		}
		
		// The cast matches setReport, which builds a CustomReportTableViewController for every
		// type except statistics.
		if (report.getPredefinedReportType().intValue() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics)
			((CustomReportTableViewController)reportDataTableView).saveChartScreenShot();
		
		byte[] exportedData = exporter.exportCustomReport(report, reportDataTableView.getChartDataGraphCell(), reportDataTableView.exportUserData());
		
		try {
			// The path is fixed per extension, so each export replaces the previous file of that
			// format; FileOutputStream truncates it.
			File reportFile = new File(String.format("%s/report.%s", FSHelper.applicationDataDirectory(), exporter.exportFileExt()));
			reportFile.createNewFile();
			
			OutputStream fileWriter = new FileOutputStream(reportFile);
			try {
				fileWriter.write(exportedData);
			} finally {
				fileWriter.close();
			}
			
			// The file is mailed only if writing succeeded; any exception is logged and the dialog
			// is still closed below.
			ReportViewActivity.emailReport(reportFile, exporter, this);
		}
		catch(Exception e) {
			Log.e("ReportViewActivity", "error exporting file", e);
		}
		
		isPerformingTask = false;
		dialogActionSheet.dismiss();
	}
	
	@Override
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
		isPerformingTask = false;
		dialogActionSheet.dismiss();
	}
	
	/**
	 * Prompts for a name with a new text field in a new dialog each time.
	 */
	private void tapSaveReportLocally() {
		final EditText reportNameTextField = new EditText(this);
		reportNameTextField.setTag("CUSTOM");
		reportNameTextField.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
			.setTitle(R.string.LBL_SAVE_REPORT_TITLE)
			.setView(reportNameTextField)
			.setPositiveButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					List<View> invalidFields = new ArrayList<View>();
					// An empty name is the only rejected case: the field is highlighted, the
					// keyboard is requested, and the prompt is opened again by recursion.
					if(reportNameTextField.getText().toString().length() == 0) {
						invalidFields.add(reportNameTextField);
					}
					
					if(invalidFields.size() > 0) {
						DataValidatorHelper.highlightInvalidDataViewArray(invalidFields);
						
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(reportNameTextField, 0);
						
						tapSaveReportLocally();
					} else {
						// save to layer
						ObdeTraManager.sharedManager().saveCustomReport(report, reportNameTextField.getText().toString());
						
						// show report saved alert
						new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(ReportViewActivity.this)
							.setTitle(R.string.LBL_REPORT_SAVED)
							.setNegativeButton(R.string.BTN_OK, null)
							.show();
					}
				}
			})
			.setNegativeButton(R.string.BTN_CANCEL, null)
			.show();
	}
	
	@Override
	public void reportTableViewControllerRequestedFullScreenStateChange(ReportTableViewController tableViewController, final boolean requestedStateIsFullScreen, final ChartDataGraphCell chartView, int chartScrollPosition) {
		// Entering full screen: a black view is added first, then the chart is added when the fade
		// starts, so the chart is drawn above the background.
		if(requestedStateIsFullScreen) {
			final View background = new View(this);
			background.setBackgroundColor(getResources().getColor(R.color.color_black));
			viewFullscreen.addView(background, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			
			AlphaAnimation animation = new AlphaAnimation(0.f, 1.f);
			animation.setFillAfter(true);
			animation.setDuration(250);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					viewFullscreen.addView(chartView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The table is told about the new state only after the 250 ms fade has
					// finished.
					reportDataTableView.fullScreenStateChanged(requestedStateIsFullScreen);
				}
			});
			background.startAnimation(animation);
		} else {
			// Child 0 is the background added on entry, since it is always added before the chart.
			final View background = viewFullscreen.getChildAt(0);
			
			AlphaAnimation animation = new AlphaAnimation(1.f, 0.f);
			animation.setFillAfter(true);
			animation.setDuration(250);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Both views are removed only after the fade-out, so the chart stays visible
					// while the overlay fades.
					viewFullscreen.removeView(background);
					viewFullscreen.removeView(chartView);
					reportDataTableView.fullScreenStateChanged(requestedStateIsFullScreen);
				}
			});
			background.startAnimation(animation);
		}
	}
	
	/*
	 * SET REPORT
	 */
	
	private void setReport(CustomReport report) {
		// The field must be set first, because createApropriateTableViewControllerForCustomReport
		// reads this.report to choose the controller class.
		this.report = report;
		
		this.reportDataTableView = createApropriateTableViewControllerForCustomReport();
		this.reportDataTableView.setReport(report);
		this.reportDataTableView.setupTable();
		this.reportDataTableView.setOnReportTableViewControllerListener(this);
		
		RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
		viewContent.addView(reportDataTableView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * A statistics report gets CustomReportStatisticsTableViewController; every other predefined
	 * type gets CustomReportTableViewController.
	 */
	private ReportTableViewController createApropriateTableViewControllerForCustomReport() {
		if(report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics)
			return new CustomReportStatisticsTableViewController(this);
		
		return new CustomReportTableViewController(this);
	}
	
	/*
	 * EMAIL
	 */
	
	public static void emailReport(File file, ReportExporter exporter, Activity ctrl) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		String subject = file.getName();
		// Capitalizes the first character of the file name for the subject, for example
		// "report.pdf" becomes "Report.pdf".
		subject = subject.substring(0, 1).toUpperCase(Locale.getDefault()) + subject.substring(1);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
		emailIntent.setType("message/rfc822");
		
		// A chooser is shown only if some activity handles a message/rfc822 send; otherwise the
		// user gets a "no email client" alert.
		List<ResolveInfo> mailClients = ctrl.getPackageManager().queryIntentActivities(emailIntent, 0);
		if(mailClients != null && mailClients.size() > 0) {
			ctrl.startActivity(Intent.createChooser(emailIntent, ctrl.getResources().getString(R.string.LBL_SELECT_EMAIL_CLIENT)));
		} else {
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(ctrl)
				.setMessage(R.string.MSG_NO_EMAIL_CLIENT_FOUND)
				.setNegativeButton(R.string.BTN_DISMISS, null)
				.show();
		}
	}
	
	/*
	 * BACK PRESSED
	 */
	
	@Override
	public void onBackPressed() {
			// Back is ignored while the password screen is visible; otherwise the report held by
			// AppDelegate is cleared before leaving.
			if(!passwordScreenVisible) {
				AppDelegate appDelegate = (AppDelegate) getApplication();
				appDelegate.setReport(null);
				super.onBackPressed();
			}
    }
}
