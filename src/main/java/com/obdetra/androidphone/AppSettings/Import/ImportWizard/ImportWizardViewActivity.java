/*
 * Entry activity of the import wizard: it loads the file named in the fileURLWithPath extra into
 * an importer on a background task, then opens the first page. The importer's delegate callback
 * either shows a failure alert with an option to send an email, or stores the importer in
 * AppDelegate and starts the CSV matching, date format or accounts page. Every page is started for
 * result, and when the chain returns here the activity backs out. MWM_EVENT_IMPORT_FINISHED
 * finishes it directly.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match.MatchCSVViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat.ImportDateFormatSelectViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks.ImportAccountsLinkViewActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterDelegate;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;

public class ImportWizardViewActivity extends ImportWizardPageViewController implements DialogInterface.OnClickListener, FinanceDataImporterDelegate, ImportWizardPageViewController.OnImportWizardPageViewControllerListener, NotificationObserver {

    private ProgressDialog dialog;

    public void onCreate(Bundle savedInstanceState) {
        this.screenName = "Import";

        // Window features must be requested before setContentView, so this call comes before the
        // layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_import_wizard_view_activity);

        // Makes this activity its own listener in place of the inherited routing; its listener
        // methods are empty, so page requests on this instance do nothing.
        setOnImportWizardPageViewControllerListener(this);

        // ImportAndGoForwardTask replaces this dialog in onPreExecute, before any dismiss call.
        dialog = new ProgressDialog(this);
        // The base onCreate has already registered this observer for the same event.
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");

        new ImportAndGoForwardTask().execute();
    }

    @Override
    public void onDestroy(){
        ObdeTraManager.removeObserver(this);

        super.onDestroy();
    }

    @Override
    public void notifDetected(String notificationName, Object notifObject, Object userInfo) {
        if(notificationName.equals("MWM_EVENT_IMPORT_FINISHED")) {
            finish();
        } else {
            super.notifDetected(notificationName, notifObject, userInfo);
        }
    };

    @Override
    public void financeDataImporterDidFinishDataLoadingWithResult(FinanceDataImporter importer, boolean result) {

        // Failure comes either from the task's onPostExecute with a null importer or from the
        // importer reporting false.
        if(!result) {
            dialog.dismiss();

            // The alert is built on the UI thread, and its message includes importFileUrl.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ImportWizardViewActivity.this);
                    dialog.setTitle(R.string.ALERT_TITLE_IMPORT_FAILED);
                    dialog.setMessage(String.format(getResources().getString(R.string.ALERT_MSG_IMPORT_FAILED_A), importFileUrl));
                    dialog.setNegativeButton(R.string.BTN_CANCEL, ImportWizardViewActivity.this);
                    dialog.setPositiveButton(getResources().getString(R.string.BTN_CONTACT_US), ImportWizardViewActivity.this);
                    dialog.show();
                }
            });

        } else {

            AppDelegate delegate = (AppDelegate)getApplication();
            // Stored here so the later pages and ImportAndExitTask read the same importer from
            // AppDelegate.
            delegate.setImporter(importer);


            // CSV files always go to column matching first; the base class decides on the date
            // step after that page.
            if(importer instanceof CSVImporter){

                dialog.dismiss();
                Intent intent=new Intent(this, MatchCSVViewActivity.class);
                startActivityForResult(intent,Constants.ACTIVITY_RESULT_IMPORTER_BACK);
            } else {
                boolean needDateStep=true;

                // Example: a single acceptable format that passes isDateFormatAcceptable is
                // applied and the date page is skipped. A known format with at most one candidate
                // also skips it. Two or more candidates, or no known format, open the date page.
                if(importer!=null
                        && importer.transactionsAcceptableDatesFormats!=null
                        && importer.transactionsAcceptableDatesFormats.size()==1
                        && importer.isDateFormatAcceptable(importer.transactionsAcceptableDatesFormats.get(0))){

                    importer.recalculateDatesUsingFormat(importer.transactionsAcceptableDatesFormats.get(importer.transactionsAcceptableDatesFormats.size()-1));
                    needDateStep=false;
                }
                else if(importer==null
                        || importer.transactionsDatesFormat!=null
                        && (importer.transactionsAcceptableDatesFormats==null
                        || importer.transactionsAcceptableDatesFormats.size()<=1)){
                    needDateStep=false;
                }

                if(needDateStep){
                    dialog.dismiss();
                    Intent intent=new Intent(this, ImportDateFormatSelectViewActivity.class);
                    startActivityForResult(intent, Constants.ACTIVITY_RESULT_IMPORTER_BACK);
                }
                else{
                    dialog.dismiss();
                    Intent intent=new Intent(this, ImportAccountsLinkViewActivity.class);
                    startActivityForResult(intent, Constants.ACTIVITY_RESULT_IMPORTER_BACK);
                }
            }
        }
    }

    @Override
    public void financeDataImporterDidFinishImportingWithResult(FinanceDataImporter importer, boolean result) {

    }

    @Override
    public void onClick(DialogInterface dialog, int buttonIndex) {

        // Cancel leaves the wizard, and super.onBackPressed still applies the base class's
        // password-screen check.
        if(buttonIndex == DialogInterface.BUTTON_NEGATIVE) {
            super.onBackPressed();
        } else if(buttonIndex == DialogInterface.BUTTON_POSITIVE) {
            // send email
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.MAIL_SUBJECT_IMPORT_PROBLEMS));
            // The message/rfc822 type limits the chooser to email clients.
            emailIntent.setType("message/rfc822");

            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.LBL_SELECT_EMAIL_CLIENT)));

            // The wizard is left right after the chooser opens.
            super.onBackPressed();
        }
    }

    /**
     * Set on the background thread when loading starts, and read by the failure alert.
     */
    private File importFileUrl;

    @Override
    public void importWizardPageViewControllerWantNextStep(ImportWizardPageViewController ctrl) {

    }

    @Override
    public void importWizardPageViewControllerWantPrevStep(ImportWizardPageViewController ctrl) {

    }

    @Override
    public void importWizardPageViewControllerWantCancel(ImportWizardPageViewController ctrl) {

    }

    /**
     * Builds and loads the importer off the UI thread; the importer's delegate callback then
     * drives the next step.
     */
    private class ImportAndGoForwardTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute(){
            dialog = new ProgressDialog(ImportWizardViewActivity.this);
            dialog.setMessage(getResources().getString(R.string.LBL_IMPORT_LOADING_DATA));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs at normal priority, unlike the maximum priority used by the final import.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            Bundle extras=getIntent().getExtras();
            boolean result = true;
            // Without extras nothing is loaded and the task reports success.
            if(extras!=null){

                // read
                String fileURLWithPath=extras.getString("fileURLWithPath");
                try {
                    importFileUrl = new File(fileURLWithPath);
                    importer= FinanceDataImporterFactory.importerForURL(fileURLWithPath);
                    importer.delegate=ImportWizardViewActivity.this;
                    // Success is left to the importer's delegate callback; this task only reports
                    // failures.
                    importer.loadFromSourceDataInBackgroundThread();
                } catch (Exception e) {
                    Log.e("ImportWizardViewActivity", "Exception", e);
                    result = false;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(!result) {
                // A thrown exception goes to the same failure alert, with no importer.
                financeDataImporterDidFinishDataLoadingWithResult(null, false);
            }
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // Every page is started with ACTIVITY_RESULT_IMPORTER_BACK, so when the page chain
        // unwinds back here the wizard closes.
        if(requestCode==Constants.ACTIVITY_RESULT_IMPORTER_BACK){
            // onBackPressed is the inherited override, so nothing happens here while
            // passwordScreenVisible is set.
            onBackPressed();
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
