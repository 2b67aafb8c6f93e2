/*
 * Exports report data for the chosen accounts and period as a file and hands that file to the
 * email path. It reuses the account-balance report form it extends. onCreate binds the inherited
 * period and date buttons to this layout, hides the inherited done button and preselects every
 * account of the current user. Each export button records a format code and calls the inherited
 * tapDone. onReportPopulated then posts prepareTableAndExportDataTask to the UI thread, which
 * attaches a hidden, expanded report table and schedules exportDataTask two seconds later. That
 * task builds the file bytes with an exporter for the chosen format, writes them under the app
 * data directory and passes the file to ReportViewActivity.emailReport.
 */
package com.obdetra.androidphone.AppSettings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateAccountBalanceReportActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.ReportViewActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.TableView.CustomReportTableViewController;
import com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck.CheckAccountsActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Export.ReportExporter;
import com.obdetra.libmoneywiz.Export.ReportExporterFactory;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ExportAccountsActivity extends CreateAccountBalanceReportActivity
		implements View.OnClickListener {

	private Button btnExportCSV;
	private Button btnExportPDF;
	private Button accountButton;
	private Button accountButtonWithPlusSign;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "Export";
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_export_accounts_activity);

		accountButton = (Button) findViewById(R.id.accountButton);
		accountButton.setOnClickListener(this);
		accountButtonWithPlusSign = (Button) findViewById(R.id.accountButtonWithPlusSign);
		accountButtonWithPlusSign.setOnClickListener(this);

		btnExportCSV = (Button) findViewById(R.id.btnExportCSV);
		btnExportCSV.setOnClickListener(this);
		btnExportPDF = (Button) findViewById(R.id.btnExportPDF);
		btnExportPDF.setOnClickListener(this);

		// These fields are inherited from the report form and are bound here because this activity
		// supplies its own layout.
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

		btnDone = (Button) findViewById(R.id.btnDone);
		// The export buttons take the place of the form's done button and call tapDone themselves.
		btnDone.setVisibility(View.INVISIBLE);

		setPeriod(2);
		// A separate list keeps the argument distinct from accountsArray, which setAccountsArray
		// clears before adding the argument's entries.
		ArrayList<Account> accountsTmp = new ArrayList<Account>();
		accountsTmp.addAll(ObdeTraManager.sharedManager().getUser()
				.getAccounts());
		setAccountsArray(accountsTmp);
	}

	private void setAccountsArray(ArrayList<Account> newAccounts) {
		// Clearing and then adding replaces the selection in place, so the list object held by the
		// inherited code stays the same one.
		accountsArray.clear();
		accountsArray.addAll(newAccounts);
		accountButton.setText(StringsHelper
				.buttonExTitleFromAccountsArray(accountsArray));
		// When the label equals the none string, the grey130 colour is used, and any other label
		// gets grey85.
		if (accountButton.getText().toString()
				.equals(getResources().getString(R.string.BTN_NONE))) {
			accountButton.setTextColor(getResources().getColor(
					R.color.color_grey130));
		} else {
			accountButton.setTextColor(getResources().getColor(
					R.color.color_grey85));
		}
	}

	@Override
	public void onClick(View v) {
		if ((v == periodButton) || (v == periodButtonWithPlusSign)) {
			tapPeriod();
		} else if ((v == fromDateButton) || (v == fromDateButtonWithPlusSign)) {
			tapFromDate();
		} else if ((v == toDateButton) || (v == toDateButtonWithPlusSign)) {
			tapToDate();
		} else if ((v == accountButton) || (v == accountButtonWithPlusSign)) {
			tapAccount();
		} else if (v == btnExportCSV) {
			tapExportCSV();
		} else if (v == btnExportPDF) {
			tapExportPDF();
		}
	}

	private void tapAccount() {
		Intent intent = new Intent(ExportAccountsActivity.this,
				CheckAccountsActivity.class);
		// The current selection is sent under checkedAccountsArray, and onActivityResult reads the
		// result back under the same key.
		intent.putExtra("showSelectAllButton", true);
		intent.putExtra("checkedAccountsArray", accountsArray);
		intent.putExtra("lblTitle", getResources()
				.getString(R.string.LBL_RECONCILE_LBL1));
		startActivityForResult(intent, Constants.ACTIVITY_RESULT_CHECK_ACCOUNT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the account-check request is handled here, and results for any other request code
		// go to the inherited handler.
		if (requestCode == Constants.ACTIVITY_RESULT_CHECK_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				// A cancelled picker or a result without the extra leaves the current selection
				// unchanged.
				if (data.hasExtra("checkedAccountsArray")) {
					setAccountsArray((ArrayList<Account>) data
							.getSerializableExtra("checkedAccountsArray"));
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Export format code read later by exportDataTask. The PDF button sets 0 and the CSV button
	 * sets 1, and the code must be assigned before tapDone runs.
	 */
	private int format;
	private void tapExportPDF() {
		format = 0;
		tapDone();
	}

	private void tapExportCSV() {
		format = 1;
		tapDone();
	}

	@Override
	protected void onReportPopulated(CustomReport report) {
		reportToEdit = report;
		// The task creates and attaches views, which Android allows only on the UI thread, so it
		// is posted there instead of running on the caller's thread.
		runOnUiThread(prepareTableAndExportDataTask);
	}

	private CustomReportTableViewController reportDataTableView;
	private Runnable prepareTableAndExportDataTask = new Runnable() {

		@Override
		public void run() {
			// The table is built invisible and fully expanded, then attached so it can lay out
			// before the export reads it. A table left from an earlier export is detached first.
			if (reportDataTableView != null) {
				((RelativeLayout) findViewById(R.id.viewForExportedTable))
						.removeView(reportDataTableView);
			}
			reportDataTableView = new CustomReportTableViewController(
					ExportAccountsActivity.this);
			reportDataTableView.setVisibility(View.INVISIBLE);
			reportDataTableView.setReport(reportToEdit);
			reportDataTableView.expandAll();

			RelativeLayout viewForExportedTable = (RelativeLayout) findViewById(R.id.viewForExportedTable);
			viewForExportedTable.addView(reportDataTableView,
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));

			// A Handler created here binds to the UI thread's looper, so exportDataTask also runs
			// on the UI thread, 2000 ms after the table is attached.
			Handler handler = new Handler();
			handler.postDelayed(exportDataTask, 2000);
		}
	};

	private Runnable exportDataTask = new Runnable() {

		@Override
		public void run() {
			ReportExporter exporter = ReportExporterFactory
					.reportExporterForFormat(format,
							AppDelegate.categoriesMapResources);
			// If reading the table's sort settings throws, the export falls back to ascending
			// order on the "date" attribute.
			try {
				exporter.setSortAttr(reportDataTableView.sortByFieldName());
				exporter.setSortIsAsc(reportDataTableView.isAscending());
			} catch (Exception ex) {
				exporter.setSortAttr("date");
				exporter.setSortIsAsc(true);
			}
			// Statistics reports skip the chart screenshot, and every other predefined type saves
			// one before the exporter reads the chart cell.
			if (reportToEdit.getPredefinedReportType().intValue() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics) {
				reportDataTableView.saveChartScreenShot();
			}
			byte[] data = exporter.exportCustomReport(reportToEdit,
					reportDataTableView.getChartDataGraphCell(),
					reportDataTableView.exportUserData());

			try {
				// The name is always "report" plus the exporter's extension. FileOutputStream
				// truncates an existing file, so a later export of the same format replaces the
				// earlier one.
				File f = new File(String.format("%s/report.%s",
						FSHelper.applicationDataDirectory(),
						exporter.exportFileExt()));
				f.createNewFile();
				OutputStream out = new FileOutputStream(f);
				out.write(data);
				out.close();
				ReportViewActivity.emailReport(f, exporter,
						ExportAccountsActivity.this);

			} catch (Exception e) {
				// Any failure while writing or emailing is only logged, and this path shows the
				// user no message.
				Log.e("ReportViewActivity", "error exporting file", e);
			}

		}
	};

}
