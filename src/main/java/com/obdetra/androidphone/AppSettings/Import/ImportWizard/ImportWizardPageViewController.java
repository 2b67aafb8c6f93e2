/*
 * Base for the import wizard's page activities: it holds the shared importer and sends each
 * forward request to the right next page. A page asks for the next step through the listener, and
 * the default listener calls controllerClassNextTo. That method picks the next page from the
 * current page's type and from the importer's date formats, categories, payees and duplicate
 * search, and the listener starts that page for result. When no page follows, ImportAndExitTask
 * waits for the sync lock, imports, deletes the source file and posts MWM_EVENT_IMPORT_FINISHED.
 * Each page registers for that event in onCreate and finishes when it arrives, so the whole chain
 * of pages closes together.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match.MatchCSVViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat.ImportDateFormatSelectViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks.ImportAccountsLinkViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_2_CategoriesLinks.ImportCategoriesLinkViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3_PayeesLink.ImportPayeesLinkViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink.ImportCategoriesPayeeLinkViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_4_DuplicateTransactions.ImportTransactionsDuplicatesViewActivity;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;

public abstract class ImportWizardPageViewController extends ProtectedActivity implements NotificationObserver {

    protected FinanceDataImporter importer;
    protected Button nextStepButton, backButton, cancelButton, prevStepButton;
    /**
     * Read by the default listener before it routes forward; controllerClassNextTo resets it to
     * false on every call.
     */
    private boolean needTransactionsDuplicatesSearch=false;
    /**
     * Both flags hold a value only while searchTransactionsDuplicatesDelayed calls the listener,
     * and are reset to false right after.
     */
    private boolean transactionsDuplicatesSearchDone;
    private boolean transactionsDuplicatesFinded;
    /**
     * When a page sets this, the default listener clears it on that page and runs the next-step
     * routing once more for the same page.
     */
    protected boolean needsToBeSkipped;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as the page's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registers for the event that ImportAndExitTask posts; onDestroy removes the registration
        // so a destroyed page gets no further notifications.
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");
    }

    public void onDestroy(){
        ObdeTraManager.removeObserver(this);

        super.onDestroy();
    }

    public void notifDetected(String notificationName, Object notifObject, Object userInfo) {
        if(notificationName.equals("MWM_EVENT_IMPORT_FINISHED")) {
            // Each page that keeps this handler finishes on this event, which closes the whole
            // stack of wizard pages at once.
            finish();
        } else {
            super.notifDetected(notificationName, notifObject, userInfo);
        }
    };

    /**
     * Default routing, used unless a page replaces it with
     * setOnImportWizardPageViewControllerListener; previous-step and cancel requests are only
     * logged.
     */
    protected OnImportWizardPageViewControllerListener mOnImportWizardPageViewControllerListener=new OnImportWizardPageViewControllerListener(){
        @Override
        public void importWizardPageViewControllerWantPrevStep(ImportWizardPageViewController ctrl) {
            Log.e("qwe","want prev");
        }

        @Override
        public void importWizardPageViewControllerWantNextStep(ImportWizardPageViewController ctrl) {
            // This call also resets needTransactionsDuplicatesSearch, and for some pages it runs
            // the importer's duplicate search while deciding.
            Class<?> ctrlClass=controllerClassNextTo(ctrl);


            // A null class means no page follows, so the last branch runs the import and closes
            // the wizard.
            if(ctrlClass!=null && needTransactionsDuplicatesSearch){
                // search for duplicate transactions first
                nextStepButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchTransactionsDuplicatesDelayed();
                    }
                }, 10);

            }
            else if(ctrlClass!=null){

                // show it
                Intent intent=new Intent(ImportWizardPageViewController.this,ctrlClass);

                // Trace: the flag is cleared and the same page is routed again;
                // controllerClassNextTo returns the same class, and since the flag is now false,
                // that page is started.
                if(ctrl.needsToBeSkipped) {
                    ctrl.needsToBeSkipped=false;
                    mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(ctrl);
                }

                else
                    startActivityForResult(intent,Constants.ACTIVITY_RESULT_IMPORTER_BACK);
            }
            else{
                // import and exit
                new ImportAndExitTask().execute();
            }
        }

        @Override
        public void importWizardPageViewControllerWantCancel(ImportWizardPageViewController ctrl) {
            Log.e("qwe","want cancel");
        }
    };

    /**
     * Replaces the routing for this instance only, because each page is its own activity with its
     * own listener field.
     */
    public void setOnImportWizardPageViewControllerListener(OnImportWizardPageViewControllerListener listener){
        mOnImportWizardPageViewControllerListener=listener;
    }
    protected void tapNext(){

    }
    /**
     * tapPrev and tapBack both send a previous-step request to the current listener.
     */
    protected void tapPrev(){
        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantPrevStep(ImportWizardPageViewController.this);
    }
    protected void tapBack(){
        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantPrevStep(ImportWizardPageViewController.this);
    }
    protected void tapCancel(){
        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantCancel(ImportWizardPageViewController.this);
    }

    /**
     * reloadData is the hook for refreshing from the new importer, and it runs right after the
     * field is set.
     */
    protected void setImporter(FinanceDataImporter importer){
        this.importer=importer;
        reloadData();
    }
    protected void reloadData() {

    }

    /**
     * Picks the page that follows curStepCtrl, where a null result means the import should run.
     * Any page type not listed here, including the duplicates page, and a null argument all get
     * null.
     */
    private Class<?> controllerClassNextTo(ImportWizardPageViewController curStepCtrl){
        needTransactionsDuplicatesSearch=false;

        Class<?> nextClass=null;


        if(curStepCtrl instanceof MatchCSVViewActivity){
            // Example: if there is exactly one acceptable format and the importer accepts it, it
            // is applied at once and the date step is skipped. Two or more formats, or no known
            // format, lead to the date selection page.
            if(importer.transactionsAcceptableDatesFormats != null
                    && importer.transactionsAcceptableDatesFormats.size()==1
                    && importer.isDateFormatAcceptable(importer.transactionsAcceptableDatesFormats.get(importer.transactionsAcceptableDatesFormats.size()-1))){

                // Set format
                importer.recalculateDatesUsingFormat(importer.transactionsAcceptableDatesFormats.get(importer.transactionsAcceptableDatesFormats.size()-1));
                nextClass= ImportAccountsLinkViewActivity.class;
            }
            else if(importer.transactionsDatesFormat==null
                    || importer.transactionsAcceptableDatesFormats != null
                    && importer.transactionsAcceptableDatesFormats.size()>1){

                nextClass= ImportDateFormatSelectViewActivity.class;

            }
            else{
                // the dates format is already known, so go to the next step
                nextClass= ImportAccountsLinkViewActivity.class;
            }

        }
        else if(curStepCtrl instanceof ImportDateFormatSelectViewActivity){
            nextClass= ImportAccountsLinkViewActivity.class;
        }
        else if(curStepCtrl instanceof ImportAccountsLinkViewActivity){
            // Order after the accounts page: categories if there are any, then payees if there are
            // any, then duplicates only when findTransactionsDuplicates reports some. With none of
            // these, the import runs.
            if(importer.categoriesArray!=null && importer.categoriesArray.size()>0){
                nextClass= ImportCategoriesLinkViewActivity.class;
            }
            else if(importer.payeesArray!=null && importer.payeesArray.size()>0){
                nextClass= ImportPayeesLinkViewActivity.class;
            }
            else if(importer.findTransactionsDuplicates()){
                nextClass= ImportTransactionsDuplicatesViewActivity.class;
            }
        }
        else if(curStepCtrl instanceof ImportCategoriesLinkViewActivity){
            if(importer.payeesArray!=null && importer.payeesArray.size()>0){
                nextClass= ImportPayeesLinkViewActivity.class;
            }
            else if(importer.findTransactionsDuplicates()){
                nextClass= ImportTransactionsDuplicatesViewActivity.class;
            }
        }
        else if(curStepCtrl instanceof ImportPayeesLinkViewActivity){
            // A non-empty categories list leads to the duplicates page or straight to the import;
            // a null or empty list leads to the category-per-payee page.
            if(importer.categoriesArray!=null && (importer.categoriesArray==null || importer.categoriesArray.size()!=0)){
                if(importer.findTransactionsDuplicates()){
                    nextClass= ImportTransactionsDuplicatesViewActivity.class;
                }
            } else {
                nextClass= ImportCategoriesPayeeLinkViewActivity.class;
            }
        }
        else if(curStepCtrl instanceof ImportCategoriesPayeeLinkViewActivity){
            if(importer.findTransactionsDuplicates()){
                nextClass= ImportTransactionsDuplicatesViewActivity.class;
            }
        }

        return nextClass;
    }

    /**
     * Stores the search result and marks the search done only while the listener is called with a
     * null page. With the default listener a null page maps to no next class, so the import runs.
     */
    private void searchTransactionsDuplicatesDelayed() {
        transactionsDuplicatesFinded=importer.findTransactionsDuplicates();
        transactionsDuplicatesSearchDone=true;
        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(null);
        transactionsDuplicatesSearchDone=false;
        transactionsDuplicatesFinded=false;
    }

    public interface OnImportWizardPageViewControllerListener{
        public void importWizardPageViewControllerWantPrevStep(ImportWizardPageViewController ctrl);
        public void importWizardPageViewControllerWantNextStep(ImportWizardPageViewController ctrl);
        public void importWizardPageViewControllerWantCancel(ImportWizardPageViewController ctrl);
    }

    private ProgressDialog dialog;
    /**
     * Runs the final import off the UI thread behind a progress dialog that cannot be cancelled,
     * then tells every page to finish.
     */
    private class ImportAndExitTask extends AsyncTask<String, Void, Boolean> {
        private boolean canContinue = true;

        @Override
        protected void onPreExecute(){
            dialog = new ProgressDialog(ImportWizardPageViewController.this);
            dialog.setMessage(getResources().getString(R.string.LBL_IMPORT_PLEASE_WAIT));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Waits for the shared sync lock before importing, polling once a second; an interrupt
            // is printed and polling goes on.
            while (!ObdeTraManager.sharedManager().tryLockSyncThread()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            boolean res = ObdeTraManager.sharedManager().importDataFromImporter(importer);

            // The lock is released right after the import and before the source file is removed.
            ObdeTraManager.sharedManager().unlockSyncThread();
            AppDelegate delegate = (AppDelegate)getApplication();
            // The file removed is the one named by the importer kept in AppDelegate, not by this
            // page's importer field.
            File file = new File(delegate.getImporter().importSourceURL);
            file.delete();
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (canContinue) {
                dialog.dismiss();
                // Posting this finishes every observing wizard page through notifDetected, this
                // one included.
                ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_IMPORT_FINISHED", null);
                super.onPostExecute(result);
            }
        }
    }


    @Override
    public void onBackPressed(){

        // Back is ignored while passwordScreenVisible is set.
        if(passwordScreenVisible){
            return;
        }
        super.onBackPressed();
    }


}
