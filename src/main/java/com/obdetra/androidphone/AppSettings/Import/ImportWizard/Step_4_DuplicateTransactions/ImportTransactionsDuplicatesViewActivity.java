/*
 * Wizard page that hosts the duplicates table. onCreate hides the title bar, inflates the layout,
 * wires the next button and takes the shared importer from the application object. The overridden
 * reloadData hands the importer to the table. Next stores the importer back on the application and
 * asks the wizard listener to move on.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_4_DuplicateTransactions;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.R;

public class ImportTransactionsDuplicatesViewActivity extends ImportWizardPageViewController implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_import_transactions_duplicates);
		
		setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);
		
		importTransactionsDuplicatesTableView = (ImportTransactionsDuplicatesTableView)findViewById(
				R.id.importTransactionsDuplicatesTableView);
		
		nextStepButton = (Button)findViewById(R.id.nextStepButton);
		nextStepButton.setOnClickListener(this);
		
		AppDelegate app = (AppDelegate)getApplication();
	    // The importer travels between wizard pages through the application object.
	    setImporter(app.getImporter());
	}
	
	@Override
	protected void reloadData() {
		// Passes the importer to the table, which refreshes its rows from it.
		importTransactionsDuplicatesTableView.setImporter(importer);
	}

	@Override
	public void onClick(View v) {
		tapNext();
	}
	
	@Override
	protected void tapNext() {
		// The base class step runs first, before the importer is saved.
		super.tapNext();
		
		boolean validated = true;
		if (validated) {
			AppDelegate app = (AppDelegate)getApplication();
		    // Stores the importer back, options included, so the next page reads the user's
		    // choices for each duplicate.
		    app.setImporter(importer);
			
			if (mOnImportWizardPageViewControllerListener != null) {
				mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
			}
		}
	}
	
	private ImportTransactionsDuplicatesTableView importTransactionsDuplicatesTableView;
}
