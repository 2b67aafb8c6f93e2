/*
 * A ListView where the user links each import account to one of the user's existing accounts. The
 * caller calls setParentActivity, then setImporter, then setupTable, because setupTable reads both
 * the activity and the importer. The shared state is linkedAccountsArray, whose slots run parallel
 * to the importer's accountsArray() and hold null when unlinked. The same list object goes to
 * every row adapter, so a change shows on the next reload. The inner listener takes cell events
 * and updates that list, and for the transfer section it checks for links that would make an
 * account transfer to itself.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;

import java.util.ArrayList;
import java.util.List;

public class ImportAccountsLinkTableView extends ListView {
    private GroupedListAdapter adapterGrouped;
    /**
     * Holds whichever adapter setupTable chose, grouped or simple, so reloadTableData can notify
     * it without knowing which one.
     */
    private BaseAdapter adapter;
    private AccountsLinksListAdapter adapterSimple;

    private View sectionHeaderView;
    private Activity activity;
    private FinanceDataImporter importer;
    private List<FDIAccount> importAccountsArray = new ArrayList<FDIAccount>();
    /**
     * Slot i holds the account linked to importer.accountsArray().get(i), or null. setImporter
     * sizes it to match.
     */
    private List<Account> linkedAccountsArray = new ArrayList<Account>();
    private ImportAccountsLinkTableViewCellListener importAccountsLinkTableViewCellListener;

    public ImportAccountsLinkTableView(Context context) {
        super(context);
        // One listener instance is shared by all rows and is attached to the cells in setupTable.
        importAccountsLinkTableViewCellListener = new ImportAccountsLinkTableViewCellListener();
        commonInit();
    }

    public ImportAccountsLinkTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        importAccountsLinkTableViewCellListener = new ImportAccountsLinkTableViewCellListener();
        commonInit();
    }

    public ImportAccountsLinkTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        importAccountsLinkTableViewCellListener = new ImportAccountsLinkTableViewCellListener();
        commonInit();
    }

    /**
     * Removes dividers and selection highlight and adds the swipe to go back gesture.
     */
    private void commonInit() {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
    }

    /**
     * Builds one of two layouts. With transfer accounts, a grouped list has a file accounts
     * section (0) and a transfer accounts section (1). Otherwise there is one plain list with a
     * grey header. Both layouts get the same linkedAccountsArray.
     */
    public void setupTable() {
        // defining section header for table
        // two sections when transfer accounts exist
        if (importer.hasTransferAccounts()) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sectionHeaderView = vi.inflate(R.layout.header_import_two_labels, null);
            // The header is added before setAdapter, which older ListView versions require.
            addHeaderView(sectionHeaderView);

            if (!isInEditMode())
                GraphicsHelper.applyCustomFont(getContext(), sectionHeaderView);

            adapterGrouped = new GroupedListAdapter(getContext());
            // The section number passed here reaches the cells. The listener later reads it
            // through getIndexPathSection, where 1 marks the transfer (bottom) part.
            AccountsLinksListAdapter adapterFileAccounts = new AccountsLinksListAdapter(getContext(), activity, importer.accountsFromFile(), linkedAccountsArray, false, 0);
            adapterGrouped.addSection(getResources().getString(R.string.LBL_ACCOUNTS_FROM_THE_FILE), adapterFileAccounts);
            AccountsLinksListAdapter adapterTransferAccounts = new AccountsLinksListAdapter(getContext(), activity, importer.transferAccounts(), linkedAccountsArray, true, 1);
            adapterGrouped.addSection(getResources().getString(R.string.LBL_ACCOUNTS_RELEVANT_TO_TRANSFERS), adapterTransferAccounts);
            adapter = adapterGrouped;
        } else {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sectionHeaderView = vi.inflate(R.layout.header_import_two_labels, null);

            if (!isInEditMode())
                GraphicsHelper.applyCustomFont(getContext(), sectionHeaderView);

            // overriding default header colors with grey ones
            View viewBackground = sectionHeaderView.findViewById(R.id.viewBackground);
            viewBackground.setBackgroundColor(getResources().getColor(R.color.color_grey170));

            TextView leftLabel = (TextView) sectionHeaderView.findViewById(R.id.leftLabel);
            leftLabel.setTextColor(getResources().getColor(R.color.color_grey85));

            TextView rightLabel = (TextView) sectionHeaderView.findViewById(R.id.rightLabel);
            rightLabel.setTextColor(getResources().getColor(R.color.color_grey85));
            addHeaderView(sectionHeaderView);

            // The single list uses the full accounts array, so a row's position equals its slot in
            // linkedAccountsArray.
            adapterSimple = new AccountsLinksListAdapter(getContext(), activity, importer.accountsArray(), linkedAccountsArray, false, 0);
            adapter = adapterSimple;
        }

        setAdapter(adapter);

        // Deferred with post so the rows exist as child views after layout. Each cell found at
        // that moment gets the shared listener.
        post(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i) instanceof ImportAccountsLinkTableViewCell) {
                        ImportAccountsLinkTableViewCell cell = (ImportAccountsLinkTableViewCell) getChildAt(i);
                        cell.setOnImportAccountsLinkTableViewCellListener(importAccountsLinkTableViewCellListener);
                    }
                }
            }
        });
    }

    public void setImporter(FinanceDataImporter _importer) {
        importer = _importer;

        // Adds one null slot per import account so the set(index, …) calls in setupAccountsLinks
        // and in the listener have a slot to write.
        if (importer.accountsArray() != null) {
            for (int i = 0; i < importer.accountsArray().size(); i++) {
                linkedAccountsArray.add(null);
            }
        }
        setupAccountsLinks();

        reloadTableData();
    }

    public void setParentActivity(Activity _activity) {
        activity = _activity;
    }

    public List<Account> linkedAccountsArray() {
        return linkedAccountsArray;
    }

    /**
     * Acts on the cell whose link button was last pressed, as recorded statically on the cell
     * class.
     */
    public void setEndPerformingTask() {
        ImportAccountsLinkTableViewCell cell = ImportAccountsLinkTableViewCell.getButtonLinkedPressedAtCell();

        cell.setEndPerformingTask();
    }

    /**
     * Looks for that pressed cell among the visible children. If none matches, indexCell stays -1,
     * getChildAt returns null, the instanceof test fails and nothing happens.
     */
    public void didSelectOptionValue(int value) {
        int indexCell = -1;
        for (int i = 0; i < getChildCount(); i++) {
            if ((getChildAt(i) instanceof ImportAccountsLinkTableViewCell && getChildAt(i).equals(ImportAccountsLinkTableViewCell.getButtonLinkedPressedAtCell()))) {
                indexCell = i;
                break;
            }
        }
        if (getChildAt(indexCell) instanceof ImportAccountsLinkTableViewCell) {
            ImportAccountsLinkTableViewCell cell = (ImportAccountsLinkTableViewCell) getChildAt(indexCell);
            cell.optionDidSelected(value);
        }
    }

    /**
     * Uses the same lookup as didSelectOptionValue but passes the chosen account to the pressed
     * cell.
     */
    public void accountDidSelected(Account account) {
        int indexCell = -1;
        for (int i = 0; i < getChildCount(); i++) {
            if ((getChildAt(i) instanceof ImportAccountsLinkTableViewCell && getChildAt(i).equals(ImportAccountsLinkTableViewCell.getButtonLinkedPressedAtCell()))) {
                indexCell = i;
                break;
            }
        }
        if (getChildAt(indexCell) instanceof ImportAccountsLinkTableViewCell) {
            ImportAccountsLinkTableViewCell cell = (ImportAccountsLinkTableViewCell) getChildAt(indexCell);
            cell.accountDidSelected(account);
        }
    }

    private void reloadTableData() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Pre-links accounts automatically. With exactly one user account and one import account, the
     * two are linked. Otherwise each user account takes the first remaining import account that is
     * already linked to it or has the same name. For example, with user accounts Cash and Bank and
     * import accounts Bank and Card, Bank is linked and Card stays null.
     */
    private void setupAccountsLinks() {
        List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
        List<FDIAccount> _importAccountsArray = new ArrayList<FDIAccount>();
        // Works on a copy, so removing matched accounts doesn't touch the importer's list.
        _importAccountsArray.addAll(importer.accountsArray());

        if (accountsArray.size() == 1 && _importAccountsArray.size() == 1) {
            linkedAccountsArray.set(0, accountsArray.get(0));
        } else {
            for (Account account : accountsArray) {
                FDIAccount linkedImportAccount = null;
                for (FDIAccount importAccount : _importAccountsArray) {
                    if (account.isLinkedWithImportAccount(importAccount) || account.getName().equals(importAccount.getName())) {

                        int idx = FDIAccount.arrayContainsObject(importer.accountsArray(), importAccount);
                        // The result of arrayContainsObject is used as the slot index in the
                        // importer's full list.
                        linkedAccountsArray.set(idx, account);
                        linkedImportAccount = importAccount;
                        break;
                    }
                }
                // Removing the matched import account stops a later user account from claiming it
                // too.
                if (linkedImportAccount != null)
                    _importAccountsArray.remove(linkedImportAccount);
            }
        }
    }

    private int numberOfSectionsInTableView() {
        // The listener only compares this value with 1, to tell the single list from the grouped
        // one.
        return importer.hasTransferAccounts() ? 3 : 1;
    }

    public List<FDIAccount> getImportAccountsArray() {
        return importAccountsArray;
    }

    public List<Account> getLinkedAccountsArray() {
        return linkedAccountsArray;
    }

    /**
     * Turns cell events into changes to linkedAccountsArray, using the importer's full list to map
     * an import account to its slot.
     */
    private class ImportAccountsLinkTableViewCellListener implements ImportAccountsLinkTableViewCell.OnImportAccountsLinkTableViewCellListener {
        public void didSelectLinkedAccount(ImportAccountsLinkTableViewCell cell, Account linkedAccount, FDIAccount importAccount) {
            int idx = FDIAccount.arrayContainsObject(importer.accountsArray(), importAccount);

            // Collects every slot that is already linked to the chosen account, comparing by id.
            List<Integer> unlinkIdxs = new ArrayList<Integer>();
            for (int i = 0; i < linkedAccountsArray.size(); i++) {
                if (linkedAccountsArray.get(i) != null && linkedAccount != null && linkedAccountsArray.get(i).getId().longValue() == linkedAccount.getId().longValue()) {
                    unlinkIdxs.add(i);
                }
            }
            // If this import account is already linked to the chosen account, nothing changes.
            if (!unlinkIdxs.contains(idx)) {
                boolean isBottomPart = ImportAccountsLinkTableViewCell.getIndexPathSection() == 1;

                // In the top section one account can back only one import account. Other slots
                // linked to it are cleared. For example, if slot 0 holds account 7 and the user
                // links slot 2 to 7, slot 0 becomes null.
                if (!isBottomPart) {
                    // cell is in the first section
                    for (int i = 0; i < unlinkIdxs.size(); i++) {
                        int unlinkIdx = unlinkIdxs.get(i);
                        FDIAccount unlinkAccount = importer.accountsArray().get(unlinkIdx);

                        int unlinkSection = (importer.transferAccounts().indexOf(unlinkAccount) == -1) ? 1 : 2;
                        if (numberOfSectionsInTableView() == 1)
                            unlinkSection = 0;

                        if (unlinkSection < 2) {
                            importer.accountsFromFile().indexOf(unlinkAccount);
                        }
                        linkedAccountsArray.set(unlinkIdx, null);
                    }
                    // Reloads so the rows whose link was just cleared are redrawn.
                    reloadTableData();
                }

                // The previous value is kept so it can be restored if the transfer check fails.
                Account replacedAccount = linkedAccountsArray.get(idx);
                linkedAccountsArray.set(idx, linkedAccount);

                // check for transfers account if the user select one already linked account from bottom list
                if (isBottomPart && !checkLinkedAccountsForAccount(linkedAccount)) {
                    new AlertDialog.Builder(getContext()).setMessage(R.string.WRN_CANT_LINK_TRANSFER_TO_SAME_ACCOUNT).setPositiveButton(R.string.BTN_DISMISS, null).show();
                    linkedAccountsArray.set(idx, replacedAccount);
                } else {
                    cell.setLinkedAccountButtonTitle(linkedAccount.getName());
                }
            }
        }

        public void didSelectOption(ImportAccountsLinkTableViewCell cell, int option, FDIAccount importAccount) {
            int idx = FDIAccount.arrayContainsObject(importer.accountsArray(), importAccount);
            // Option 0 clears the link. Option 1 records the account's name in the importer's
            // notATransferAccountsNames. Any other value is ignored.
            if (option == 0) {
                linkedAccountsArray.set(idx, null);
            } else if (option == 1) {
                importer.notATransferAccountsNames.add(importAccount.getName());
            }
        }
    }

    // Checking for already linked accounts in the bottom list
    // to avoid the double linking
    private boolean checkLinkedAccountsForAccount(Account mwAccount) {
        // Gathers the import accounts now linked to mwAccount, including the slot the listener has
        // just set. It returns false when two or more share it and a transaction of one names
        // another as its transfer account. For example, Savings and Checking are both linked to
        // account 5, and a Checking transaction has transferAccountName Savings.
        List<FDIAccount> fdiAccounts = new ArrayList<FDIAccount>();

        List<FDIAccount> importerAccountsArray = importer.accountsArray();
        // Loops over the importer's list size, and relies on linkedAccountsArray having been sized
        // to match in setImporter.
        for (int idx = 0; idx < importerAccountsArray.size(); idx++) {
            if (linkedAccountsArray.get(idx) != null && linkedAccountsArray.get(idx).getId().longValue() == mwAccount.getId().longValue()) {
                fdiAccounts.add(importerAccountsArray.get(idx));
            }
        }

        List<String> fdiAccountsNames = new ArrayList<String>();
        for (int i = 0; i < fdiAccounts.size(); i++) {
            fdiAccountsNames.add(fdiAccounts.get(i).getName());
        }

        // With one or no linked import accounts there is nothing to transfer between, so the
        // result is true.
        if (fdiAccounts.size() > 1) {
            // check for existent links between the accounts
            // if there are links
            for (FDIAccount account : fdiAccounts) {
                if (account.getTransactionsArray() != null) {
                    for (FDITransaction transaction : account.getTransactionsArray()) {
                        if (fdiAccountsNames.contains(transaction.transferAccountName)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
