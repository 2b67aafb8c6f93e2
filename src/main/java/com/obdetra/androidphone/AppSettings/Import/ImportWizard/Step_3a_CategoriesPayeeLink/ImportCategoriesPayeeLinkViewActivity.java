/*
 * Provides the import-wizard page where each imported payee is linked to one of the user's
 * categories or left unlinked. On creation it wires up the payee list and the Next button, and
 * takes the importer built by earlier steps from the application object. reloadData fills the list
 * from that importer. The fill runs on the calling thread for small data and behind a progress
 * dialog for large data. When the category picker returns, its result goes through the list to the
 * row whose button was tapped. On Next, the chosen links are stored back into the importer, which
 * is handed to the application object before the listener is asked for the next step.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class ImportCategoriesPayeeLinkViewActivity extends ImportWizardPageViewController implements View.OnClickListener {

    /**
     * List of the valid imported payees, one row each, which also holds the link chosen for every
     * row.
     */
    private ImportCategoriesPayeesLinkTableView importCategoriesLinkTableView;

    /**
     * Created in ReloadDataTask.onPreExecute and dismissed in onPostExecute, so it exists only
     * during a background reload.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_import_categories_payess_link_activity);
        
        setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);

        importCategoriesLinkTableView = (ImportCategoriesPayeesLinkTableView)findViewById(R.id.importCategoriesLinkTableView);
        // Rows start the category picker through this activity with startActivityForResult, so the
        // picker's answer comes back to onActivityResult below.
        importCategoriesLinkTableView.setParentActivity(this);

        nextStepButton = (Button)findViewById(R.id.nextStepButton);
        nextStepButton.setOnClickListener(this);

        AppDelegate delegate = (AppDelegate)getApplication();
        // The shared importer supplies payeesArray and linkedPayeesArray, which the list reads to
        // build its rows.
        this.setImporter(delegate.getImporter());
    }

    @Override
    protected void reloadData() {
        List<Payee> payeesArray = ObdeTraManager.sharedManager().getUser().getPayees();
        // The cost of linking grows with existing payees times imported payees. For example, 40 ×
        // 30 = 1200 exceeds 1000 and takes the background path, while 20 × 30 = 600 is linked at
        // once. A product of exactly 1000 stays on the synchronous path.
        if (payeesArray.size() * importer.payeesArray.size() > 1000) { // large data: link in background behind a progress dialog
            new ReloadDataTask().execute();
        } else {
            importCategoriesLinkTableView.setImporter(importer);
        }
    }

    @Override
    public void onClick(View v) {
        tapNext();
    }

    @Override
    protected void tapNext() {
        super.tapNext();

        boolean validated = true;

        if (validated) {
            // Entries follow row order: each is either a Category or an Integer option, where 0 is
            // the default "not linked" choice.
            importer.linkedPayeesCategoriesArray = linkedCategoriesArray();
            AppDelegate delegate = (AppDelegate)getApplication();
            // Writing the importer back lets the next wizard step read the links from the
            // application object.
            delegate.setImporter(importer);

            if (mOnImportWizardPageViewControllerListener != null) {
                mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
            }
        }
    }

    private ArrayList<Object> linkedCategoriesArray () {
        return importCategoriesLinkTableView.linkedCategoriesArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The row cell opens the category picker with this request code. An action of
        // "categoryDidSelected" carries a Category. An empty action carries an option index, which
        // defaults to -1 when absent.
        if (requestCode == SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES && resultCode == Activity.RESULT_OK) {
            // A result with no "action" extra is ignored.
            if (data.hasExtra("action")) {
                if (data.getStringExtra("action").equals("categoryDidSelected")) {
                    Category cat = (Category)data.getSerializableExtra("category");
                    importCategoriesLinkTableView.categoryDidSelected(cat);
                } else if(data.getStringExtra("action").equals("")) {
                    int valueObject = data.getIntExtra("valueObject", -1);
                    importCategoriesLinkTableView.optionalValueDidSelected(valueObject);
                }
            }
        } else {
            // Results for other request codes, or cancelled picks, go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The String parameters are unused, and the Boolean result is always true.
     */
    private class ReloadDataTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ImportCategoriesPayeeLinkViewActivity.this);
            dialog.setMessage(getResources().getString(R.string.LBL_IMPORT_STEP2_TITLE));
            dialog.setCancelable(false);
            dialog.show();
            // The list stays hidden while its links are being computed and is shown again in
            // onPostExecute.
            importCategoriesLinkTableView.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            importCategoriesLinkTableView.setImporter(importer);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            importCategoriesLinkTableView.setVisibility(View.VISIBLE);
            // After the background fill, the adapter is notified so the rows are built with the
            // computed links.
            importCategoriesLinkTableView.reloadTableData();

            super.onPostExecute(result);
        }
    }
}
