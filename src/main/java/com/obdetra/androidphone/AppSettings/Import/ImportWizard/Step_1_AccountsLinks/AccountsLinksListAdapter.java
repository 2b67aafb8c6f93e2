/*
 * Supplies the row views for one section of the import accounts linking list, one row per import
 * account in the list it is given. getCount is the size of that list, or zero when the list is
 * null. getView reuses or creates an ImportAccountsLinkTableViewCell, finds the account's position
 * in the importer's full accounts list and uses it to read the shared linked-accounts list. That
 * list is indexed by the full list, not by this section's list.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Import.FDIAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountsLinksListAdapter extends ArrayAdapter<String> {
    private List<FDIAccount> accountsList = new ArrayList<FDIAccount>();
    private List<Account> linkedAccountsArray = new ArrayList<Account>();
    private Activity parentActivity;
    private boolean transfersRelated;
    private int section = 0;

    public AccountsLinksListAdapter(Context context, Activity _parentActivity, List<FDIAccount> _accountsList, List<Account> _linkedAccountsArray, boolean _transfersRelated, int _section) {
        // No layout resource and no string items are given. The row count comes only from the
        // getCount override.
        super(context, 0, 0);

        parentActivity = _parentActivity;
        accountsList = _accountsList;
        linkedAccountsArray = _linkedAccountsArray;
        transfersRelated = _transfersRelated;
        section = _section;
    }

    @Override
    public int getCount() {
        return (accountsList != null) ? accountsList.size() : 0;
    }

    @Override
    public View getView(int indexPath, View convertView, ViewGroup parent) {
        ImportAccountsLinkTableViewCell cell = null;
        if (convertView instanceof ImportAccountsLinkTableViewCell) {
            cell = (ImportAccountsLinkTableViewCell) convertView;
        }
        if (cell == null) {
            cell = new ImportAccountsLinkTableViewCell(getContext());
        }

        AppDelegate appDelegate = (AppDelegate)parentActivity.getApplication();
        FDIAccount account = accountsList.get(indexPath);
        // The linked list runs parallel to the importer's full accounts list, so the section's row
        // index can't be used. For example, row 1 of the transfer section may be index 4 of the
        // full list.
        int linkedAccountIndex = appDelegate.getImporter().accountsArray().indexOf(account);
        // When the linked list is shorter than the found index, the row is shown with no linked
        // account.
        Account linkedAccount = (linkedAccountsArray.size() > linkedAccountIndex) ? linkedAccountsArray.get(linkedAccountIndex) : null;
        cell.setImportAccount(accountsList.get(indexPath), linkedAccount, section, indexPath);
        cell.setTransfersRelated(transfersRelated);
        cell.setParentActivity(parentActivity);

        return cell;
    }
}
