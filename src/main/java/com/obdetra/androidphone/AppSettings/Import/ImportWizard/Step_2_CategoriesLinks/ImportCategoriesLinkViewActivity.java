/*
 * A wizard page where the user maps imported categories onto existing ones. onCreate wires up the
 * table view and next button and takes the shared importer from AppDelegate. reloadData fills the
 * table, moving the work to an AsyncTask behind a progress dialog when the work is large. Picker
 * results arrive in onActivityResult and are forwarded to the table view. tapNext stores the links
 * in the importer, puts it back in AppDelegate and asks the listener for the next step.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_2_CategoriesLinks;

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
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class ImportCategoriesLinkViewActivity extends ImportWizardPageViewController implements View.OnClickListener 
{
	private ImportCategoriesLinkTableView importCategoriesLinkTableView;
	private List<Category> categoriesArray = new ArrayList<Category>();
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Android requires window features to be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_import_categories_links_activity);
		
		setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);
		
		importCategoriesLinkTableView = (ImportCategoriesLinkTableView) findViewById(R.id.importCategoriesLinkTableView);
		importCategoriesLinkTableView.setParentActivity(this);
		
		nextStepButton = (Button) findViewById(R.id.nextStepButton);
		nextStepButton.setOnClickListener(this);
		
		AppDelegate delegate = (AppDelegate)this.getApplication();
		this.setImporter(delegate.getImporter());
	}

	@Override
	protected void reloadData() 
	{
		categoriesArray = ObdeTraManager.sharedManager().getUser().getCategories();
		List<Category> myCategories = categoriesArray;
		// The work is judged by existing × imported category counts. For example, 50 × 25 = 1250
		// runs in the background task, while 20 × 40 = 800 loads directly on the UI thread.
		if ((myCategories.size() * importer.categoriesArray.size()) > 1000)
		{
			ReloadDataTask task = new ReloadDataTask();
			task.execute();
		} else {
			importCategoriesLinkTableView.setImporter(importer);
		}
	}
	
	private class ReloadDataTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute()
		{
			// The dialog cannot be dismissed by the user, and the table stays hidden until loading
			// ends.
			dialog = new ProgressDialog(ImportCategoriesLinkViewActivity.this);
			dialog.setMessage(getResources().getString(R.string.LBL_IMPORT_STEP2_TITLE));
			dialog.setCancelable(false);
			dialog.show();
			importCategoriesLinkTableView.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			// Here the importer is handed to the table on the worker thread.
			importCategoriesLinkTableView.setImporter(importer);
			
			return Boolean.valueOf(true);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			dialog.dismiss();
			importCategoriesLinkTableView.setVisibility(View.VISIBLE);
			// Back on the UI thread, the table is shown again and redrawn.
			importCategoriesLinkTableView.reloadTableData();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v) {
		tapNext();
	}
	
	@Override
	protected void tapNext(){
		super.tapNext();
		
		// The page passes if at least one entry is non-null. If all are null, or the list is
		// empty, the tap does nothing further.
		boolean validated = false;
		List<Object> linkedCategoriesArray = linkedCategoriesArray();
		for(Integer i=0; i<linkedCategoriesArray.size(); i++){
			if(linkedCategoriesArray.get(i) != null){
				validated = true;
			}
		}
		
		if(validated){
			// A fresh list is fetched from the table and copied into a new ArrayList before it is
			// stored on the importer.
			ArrayList<Object> linkedCategoriesArrayToSet = new ArrayList<Object>();
			linkedCategoriesArrayToSet.addAll(linkedCategoriesArray());	
			importer.linkedCategoriesArray = linkedCategoriesArrayToSet;
	
			AppDelegate delegate = (AppDelegate)this.getApplication();
			delegate.setImporter(importer);
	
			if (mOnImportWizardPageViewControllerListener != null)
				mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
		}
	}
	
	private List<Object> linkedCategoriesArray(){
		return importCategoriesLinkTableView.getLinkedCategoriesArray();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The cell that opened the picker used this request code.
		if(requestCode == SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES){
			if(resultCode == RESULT_OK){
				// Routing depends on the "action" extra. A non-null category is passed on as a
				// link, and an optional value is passed on with -1 if its extra is absent. Any
				// other action, a missing category, or a result other than OK only ends the cell's
				// waiting state.
				if(data.hasExtra("action")) {
					if(data.getStringExtra("action").equals("categoryDidSelected")) {
						Category cat = (Category)data.getSerializableExtra("category");
						if(cat != null){
							importCategoriesLinkTableView.categoryDidSelected(cat);
						} else {
							importCategoriesLinkTableView.setEndPerformingTask();
						}
					} else if(data.getStringExtra("action").equals("optionalValueDidSelected")) {
						int valueObject = data.getIntExtra("valueObject", -1);
						importCategoriesLinkTableView.optionalValueDidSelected(valueObject);
					} else {
						importCategoriesLinkTableView.setEndPerformingTask();
					}
				} else {
					importCategoriesLinkTableView.setEndPerformingTask();
				}
			} else {
				importCategoriesLinkTableView.setEndPerformingTask();
			}
		} else {
			// Results for other request codes go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
}
