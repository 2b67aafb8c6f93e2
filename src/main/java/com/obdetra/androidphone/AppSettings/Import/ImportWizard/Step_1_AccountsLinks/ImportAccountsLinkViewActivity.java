/*
 * A wizard page that shows the table of account links for the shared importer taken from
 * AppDelegate. It sends results from the account picker to the table, which sends them on to the
 * tapped cell. On Next, it needs at least one linked account, copies the links into the importer,
 * and warns when some accounts are still unlinked before it asks its listener for the next step.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Import.FDIAccount;

import java.util.ArrayList;
import java.util.List;

public class ImportAccountsLinkViewActivity extends ImportWizardPageViewController implements View.OnClickListener, DialogInterface.OnClickListener {
	
	private ImportAccountsLinkTableView importAccountsLinkTableView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature has to be requested before super.onCreate and setContentView, so this
		// call comes first.
		requestWindowFeature(1);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_import_accounts_links_activity);
		
        setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);
		
		// Setup UI Controles References ...
		importAccountsLinkTableView = (ImportAccountsLinkTableView) findViewById(R.id.importAccountsLinkTableView);
		
		nextStepButton 	 = (Button) findViewById(R.id.nextStepButton);
		nextStepButton.setOnClickListener(this);
		
		AppDelegate delegate = (AppDelegate) getApplication();
		// The importer is shared with the other wizard steps through the application object.
		setImporter(delegate.getImporter());
		
	}

	@Override
	protected void reloadData() {
		
		// The parent activity has to be set before setupTable, because the cells start the picker
		// through it.
		importAccountsLinkTableView.setImporter(importer);
		importAccountsLinkTableView.setParentActivity(this);
		importAccountsLinkTableView.setupTable();
		
		// When exactly one link exists and it is not null, it is stored in the importer right away
		// instead of waiting for Next.
		if (importAccountsLinkTableView.linkedAccountsArray().size() == 1 && importAccountsLinkTableView.linkedAccountsArray().get(0) != null) {
			
			ArrayList<Account> linkedAccountsArrayToBeSet = new ArrayList<Account>();
			linkedAccountsArrayToBeSet.addAll(linkedAccountsArray());
			
			importer.setLinkedAccountsArray(linkedAccountsArrayToBeSet);
			
		}
		
	}
	
	private List<Account> linkedAccountsArray() {
		
		return importAccountsLinkTableView.getLinkedAccountsArray();
		
	}

	@Override
	public void onClick(View v) {
		tapNext();
	}
	
	@Override
	protected void tapNext() {
		
		boolean validated = false;
		boolean hasAtLeastOneNotLinkedAccount = false;
		
		// idx pairs each linked entry with the import account at the same position, so both lists
		// must be in the same order. For example, with links [A, null, null], where the second
		// account's name is in notATransferAccountsNames and the third's is not, validated and
		// hasAtLeastOneNotLinkedAccount both become true and the warning appears.
		int idx = 0;
		for (Account linkedAccount : linkedAccountsArray()) {
			
			FDIAccount importAccount = importer.accountsArray().get(idx);
			
			if (linkedAccount != null) {
				
				validated = true;
				
			} else if (!importer.notATransferAccountsNames.contains(importAccount.getName())) {
				
				hasAtLeastOneNotLinkedAccount = true;
				
			}
			
			idx++;
			
		}
		
		if (validated) {
			
			// A new list, so later edits to the table's list do not change what the importer
			// holds.
			ArrayList<Account> linkedAccountsArrayToBeSet = new ArrayList<Account>();
			linkedAccountsArrayToBeSet.addAll(linkedAccountsArray());
			
			importer.linkedAccountsArray = linkedAccountsArrayToBeSet;
			importer.checkIfReversalOfTransactionsSignIsNeeded();
			
			// On the warning path, the dialog's Continue button moves on through
			// onClick(DialogInterface, int) without calling delegate.setImporter first.
			if (hasAtLeastOneNotLinkedAccount) {
				
				new AlertDialog.Builder(this)
					.setMessage(R.string.ALERT_SOME_TRANSACTIONS_MAY_NOT_IMPORT)
					.setNegativeButton(R.string.BTN_CANCEL, null)
					.setPositiveButton(R.string.BTN_CONTINUE, this)
					.show();
				
			} else {
				
				AppDelegate delegate = (AppDelegate) getApplication();
				delegate.setImporter(importer);
				
				if (mOnImportWizardPageViewControllerListener != null) {
					mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
				}
				
			}
			
		} else {
			
			new AlertDialog.Builder(this)
				.setMessage(R.string.ALERT_IMPORT_NO_LINK_ACCOUNTS_SELECTED)
				.setNegativeButton(R.string.BTN_DISMISS, null)
				.show();
			
		}
		
	}

	/**
	 * Only the positive button moves on; Cancel has a null listener and just closes the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			if (mOnImportWizardPageViewControllerListener != null) {
				mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
			}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == SelectAccountsActivity.ACTIVITY_RESULT_PICK_ACCOUNTS) {

			if (resultCode == RESULT_OK) {
				
				// The "optionDidSelected" extra is checked before the account extra, and -1 is
				// read if "value" is missing. Any other OK result, or a cancel, only clears the
				// cell's busy state so it can be tapped again.
				if (data.hasExtra("optionDidSelected")) {
					
					importAccountsLinkTableView.didSelectOptionValue(data.getIntExtra("value", -1));
					
				} else if (data.hasExtra("accountDidSelected")) {
					
					Account selectedAccount = (Account) data.getSerializableExtra("account");
					importAccountsLinkTableView.accountDidSelected(selectedAccount);
					
				} else {
					
					importAccountsLinkTableView.setEndPerformingTask();
					
				}
				
			} else {
				
				importAccountsLinkTableView.setEndPerformingTask();
				
			}
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}

}
