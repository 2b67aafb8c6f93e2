/*
 * Hosts the payee-link step of the import wizard: it takes the shared importer from the
 * application object, fills the table view from it, and passes picker results from the cells back
 * to that view. For large inputs the table's matching work runs in an AsyncTask behind a progress
 * dialog. When Next is tapped, the table's mappings are copied onto the importer, the importer is
 * stored back on the application object, and the wizard listener is asked to advance.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3_PayeesLink;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class ImportPayeesLinkViewActivity extends ImportWizardPageViewController implements View.OnClickListener{

	private ImportPayeesLinkTableView importPayeesLinkTableView;
	private ProgressDialog dialog;
	
	/**
	 * Request code the cells use to start the payee picker; onActivityResult handles this code
	 * itself and passes every other code to the base class.
	 */
	public static final int REQUEST_SELECT_CATEGORY = 543;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is set, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_import_payees_link_activity);
		
		setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);
		
		importPayeesLinkTableView = (ImportPayeesLinkTableView) findViewById(R.id.importPayeesLinkTableView);
		importPayeesLinkTableView.setParentActivity(this);
		
		nextStepButton = (Button)findViewById(R.id.nextStepButton);
		nextStepButton.setOnClickListener(this);
		
		AppDelegate delegate = (AppDelegate) getApplication();
		setImporter(delegate.getImporter());
	}
	
	@Override
	protected void reloadData() {
		List<Payee> payeesArray = ObdeTraManager.sharedManager().getUser().getPayees();
		// Matching compares each user payee with each import name, so the product bounds the work:
		// e.g. 40 payees × 30 names = 1200 goes to the background task, while 20 × 30 = 600 runs
		// inline.
		if (payeesArray.size() * importer.payeesArray.size() > 1000){
			
			ReloadDataTask task = new ReloadDataTask();
			task.execute();
			
		}else{
			importPayeesLinkTableView.setImporter(importer);
			importPayeesLinkTableView.reloadTableData();
		}
	}
	
	@Override
	public void onClick(View arg0) {
		tapNext();
	}
	
	@Override
	protected void tapNext() {
		super.tapNext();
		
		//-- Validate payees
		boolean validated = false;
		// Next proceeds when at least one mapping is non-null; with an empty import list nothing
		// happens.
		List<Object> linkedPayeesArray = linkedPayeesArray();
		for (int i = 0; i < linkedPayeesArray.size(); i++) {
			if (linkedPayeesArray.get(i) != null) {
				validated = true;
			}
		}
		
		//-------------------------------------------------
		// Go to next step
		//-------------------------------------------------
		if (validated){
			// The importer gets a new list, so later changes to the table's own list do not alter
			// it; the Payee and option objects inside are shared between the two.
			ArrayList<Object> arrayPayeesToBeSet = new ArrayList<Object>();
			arrayPayeesToBeSet.addAll(linkedPayeesArray);
			importer.linkedPayeesArray = arrayPayeesToBeSet;
			AppDelegate delegate = (AppDelegate) getApplication();
			delegate.setImporter(importer);
			
			
			if (mOnImportWizardPageViewControllerListener != null){
				mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
			}
			
		}
	}
	
	private List<Object> linkedPayeesArray(){
		return importPayeesLinkTableView.getLinkedPayeesArray();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each path under this request code ends the cell's pending state: a payee or option
		// result does it inside the cell, and a cancelled or empty result calls
		// setEndPerformingTask.
		if (requestCode == REQUEST_SELECT_CATEGORY){
			if (resultCode == RESULT_OK) {
				
				if (data.hasExtra("payee")){
					Payee payee = (Payee)data.getSerializableExtra("payee");
					importPayeesLinkTableView.didSelectPayee(payee);
					
				}else if (data.hasExtra("optionValue")){
					int optionValue = data.getIntExtra("optionValue", -1);
					importPayeesLinkTableView.didSelectOptionValue(optionValue);
				} else {
					importPayeesLinkTableView.setEndPerformingTask();
				}
				
			}else{
				importPayeesLinkTableView.setEndPerformingTask();
			}
			
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	
    /**
     * onPreExecute and onPostExecute run on the UI thread, and only the matching in setImporter
     * runs in doInBackground. The list is hidden and the dialog cannot be cancelled while the data
     * is built, and reloadTableData then shows the finished mappings.
     */
    private class ReloadDataTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        	
        	dialog = new ProgressDialog(ImportPayeesLinkViewActivity.this);
        	dialog.setMessage(getResources().getString(R.string.LBL_IMPORT_STEP2_TITLE));
            dialog.setCancelable(false);
            dialog.show();
            importPayeesLinkTableView.setVisibility(View.GONE);
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            
        	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        	importPayeesLinkTableView.setImporter(importer);
        	
        	return true;
        }
         
        @Override
        protected void onPostExecute(Boolean result) {
        	dialog.dismiss();
        	importPayeesLinkTableView.setVisibility(View.VISIBLE);
        	importPayeesLinkTableView.reloadTableData();
            super.onPostExecute(result);
        }

    }
}
