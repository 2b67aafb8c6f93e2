/*
 * Shows the user's accounts as a drag-sortable side-bar list and keeps it in step with
 * data-manager notifications. updateAccountsArray builds one flat list in a fixed shape: visible
 * accounts, then the hidden-accounts marker, then the hidden accounts when they are shown, then a
 * trailing null for the add-account and net-worth row. The inner adapter reads that list directly,
 * and its row count depends on edit state and on whether hidden accounts exist. Drops, long-press
 * actions and delete confirmations map a row position back into this same list, so every path
 * rebuilds it and refreshes the adapter after changing data.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountsTable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CreateEdit.Transactions.AdjustBalance.ReconcileTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.DepositTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.TransferTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * List view that is its own adapter host, notification observer, drop handler, click and
 * long-click listener, and listener for its add, marker and action-sheet cells. Callers register a
 * SideBarAccountsTableViewControllerListener to hear about selection, deletion and the add-account
 * button.
 */
public class SideBarAccountsTableViewController extends DragSortListView implements NotificationObserver,
        SideBarAddAccountsTableViewCell.OnSideBarAddAccountsTableViewCellListener, SideBarAccountsHiddenButtonTableViewCell.OnSideBarAccountsHiddenButtonTableViewCellListener, OnEditActionListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {

    /**
     * Single add-account and net-worth row, created lazily by the adapter on first use and reused
     * on every refresh after that; updateNetWorthLabel writes to it only once it exists.
     */
    private SideBarAddAccountsTableViewCell addAccountCell;
    /**
     * Marker row between visible and hidden accounts. The adapter sets a new instance here each
     * time it builds that row, so the object placed in the list by updateAccountsArray is the
     * instance that was current at rebuild time, or null before the first build.
     */
    private SideBarAccountsHiddenButtonTableViewCell hiddenAccountsButtonCell;

    /**
     * Backing rows, ordered as visible accounts, marker, optional hidden accounts and a trailing
     * null. Positions in this list are adapter positions.
     */
    private List<Object> accountsArrayWithObjects = new ArrayList<Object>();

    private DialogListener dialogListener;
    private AlertDialog deleteAccountAlertView;
    /**
     * Row index of the account awaiting delete confirmation. Both the alert text and the confirm
     * handler read the account at this index.
     */
    private int alertViewIndexPath = -1;
    /**
     * Starts from the setting stored in the manager; the show and hide actions update both this
     * field and that stored setting.
     */
    private boolean showHiddenAccounts = true;
    /**
     * Set by updateAccountsArray. Together with isEditing it decides whether the trailing
     * add-account row is counted.
     */
    private boolean hiddenAccountsExist = false;
    /**
     * Read by the adapter for row count, item ids and each cell's edit look. The edit action on
     * the long-press sheet also flips it for the length of one listener call.
     */
    private boolean isEditing = false;
    /**
     * True only while the drop handler runs, so a display-order notification handled in that
     * window does not rebuild the list under it; the handler rebuilds the list itself at the end.
     */
    private boolean internalDisplayOrderChange;

    private SideBarAccountsTableViewControllerListener mSideBarAccountsTableViewControllerListener;
    private InnerAdapter adapter;

    public SideBarAccountsTableViewController(Context context) {
        super(context);

        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        // The adapter is given the shared list object, so rebuilding that list in place and
        // calling notifyDataSetChanged is enough to refresh the rows.
        adapter = new InnerAdapter(getContext(), 0, 0, accountsArrayWithObjects);
        setAdapter(adapter);

        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        dialogListener = new DialogListener();

        // Read before the first build so the first list already includes or leaves out the hidden
        // accounts.
        showHiddenAccounts = ObdeTraManager.sharedManager().showHiddenAccounts();

        // The first build is posted to the view's message queue, so it runs after construction
        // finishes rather than inside the constructor.
        post(new Runnable() {
            @Override
            public void run() {
                updateAccountsArray();
                reloadTableData();
                updateNetWorthLabel();
            }
        });

        // Each event registered here has a branch in notifDetected; an event without a branch
        // there is received and ignored.
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ACCOUNTS_DISPLAY_ORDER_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
        
        // Drops reorder accounts and, when the move crosses the marker, hide or show the moved
        // account.
        setDropListener(onDrop);
    }


    /**
     * Inflation constructor: it only calls super, so no adapter, listeners, observers, drop
     * handler or initial load are set up on this path.
     */
    public SideBarAccountsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reloadTableData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs at least two rows. updateAccountsArray always leaves at least two (marker and null),
     * while onAllDataDeleted leaves one, so after a full wipe the label is left as it was.
     */
    private void updateNetWorthLabel() {
        if (accountsArrayWithObjects.size() >= 1) {
            User user = ObdeTraManager.sharedManager().getUser();
            String localCurrency = user.getAppSettings().getDefaultCurrency();

            Double total = ObdeTraManager.sharedManager().calculateNetWorthNew();
            String formatedTotalStr = NumberFormatHelper.formatForecastBalance(total, localCurrency);

            // Index of the last row; the check below is true only when the list holds two or more
            // entries.
            int indexPath = accountsArrayWithObjects.size() - 1;
            if (indexPath > 0) {
                if (addAccountCell != null) {
                    addAccountCell.setLblNetWorthValue(formatedTotalStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency));
                }
            }
        }
    }

    /**
     * Example with visible A and B and hidden H, shown: [A, B, marker, H, null]. With hidden
     * accounts collapsed: [A, B, marker, null]. With no hidden accounts the marker slot is still
     * added, so the trailing null is always the last entry and the marker is always right after
     * the visible accounts.
     */
    private void updateAccountsArray() {
        User user = ObdeTraManager.sharedManager().getUser();
        List<Account> visibleAccount = user.visibleAccountsArray();
        List<Account> hiddenAccount = user.hiddenAccountsArray();

        accountsArrayWithObjects.clear();
        accountsArrayWithObjects.addAll(visibleAccount);
        if (hiddenAccount.size() > 0) {
            accountsArrayWithObjects.add(hiddenAccountsButtonCell);
            if (showHiddenAccounts)
                accountsArrayWithObjects.addAll(hiddenAccount);

            hiddenAccountsExist = true;
        } else {
            accountsArrayWithObjects.add(hiddenAccountsButtonCell);
            hiddenAccountsExist = false;
        }
        // Placeholder for the add-account row. Code that looks for the marker with indexOf can
        // match this null when the marker field is itself null.
        accountsArrayWithObjects.add(null);
    }

    /**
     * The marker cell may not exist yet before the adapter's first getView, hence the null check.
     */
    private void updateHiddenAccountsButton() {
        if (hiddenAccountsButtonCell == null) return;
        hiddenAccountsButtonCell.setIsShowHiddenAccounts(showHiddenAccounts);
    }

    private void onUserSwitched() {
        updateAccountsArray();
        reloadTableData();
    }

    /**
     * Leaves only the trailing placeholder. The adapter then counts zero rows, because the list is
     * size 1 and hiddenAccountsExist keeps its old value only if it was true.
     */
    private void onAllDataDeleted() {
        accountsArrayWithObjects.clear();
        accountsArrayWithObjects.add(null);
        reloadTableData();
    }

    /**
     * The list is rebuilt first so the new account has a position, and the view then scrolls to
     * it. If the account is not in the list (for example a hidden account while hidden accounts
     * are collapsed), indexOf gives -1.
     */
    private void onNewAccountCreated(Object notifObject) {
        updateAccountsArray();
        reloadTableData();
        Account account = (Account) notifObject;
        int idx = accountsArrayWithObjects.indexOf(account);
        smoothScrollToPosition(idx);
    }

    /**
     * Accepts either an Account or a Transaction, whose account is used. A null account skips both
     * the cell update and the rebuild.
     */
    private void onAccountInfoChanged(Object notification) {
        Account account;
        if (notification instanceof Transaction) {
            account = ((Transaction) notification).getAccount();
        } else {
            account = (Account) notification;
        }

        if (account != null) {
            int accountIndex = -1;
            // Matches by id value rather than by object, so a different instance of the same
            // stored account still finds its row.
            for (int i = 0; i < accountsArrayWithObjects.size(); i++) {
                if (accountsArrayWithObjects.get(i) instanceof Account) {
                    Account _account = (Account) accountsArrayWithObjects.get(i);
                    if (account.getId().longValue() == _account.getId().longValue()) {
                        accountIndex = i;
                        break;
                    }
                }
            }

            // getChildAt counts on-screen children from the first visible row and gives null for
            // -1 or any index past the last child, in which case only the full rebuild below
            // applies.
            if (getChildAt(accountIndex) instanceof SideBarAccountsTableViewCell) {
                SideBarAccountsTableViewCell cell = (SideBarAccountsTableViewCell) getChildAt(accountIndex);
                cell.setAccount(account, accountIndex);
                cell.setInEditState(isEditing);
                cell.setTag(null);
                cell.setOnEditActionListener(this);
            }
            // The full rebuild and refresh runs even when a visible cell was patched above, so
            // off-screen rows and balances also pick up the change.
            updateAccountsArray();
            reloadTableData();
        }
    }

    private void onAccountDeleted(Object notification) {
        updateAccountsArray();
        reloadTableData();
        // The list is rebuilt and the adapter told at once; it is reloaded again after 300 ms, and
        // the listener is told after that reload.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadAfterDelayWhenDeleted();
            }
        }, 300);
    }

    /**
     * Runs from the 300 ms delayed post in onAccountDeleted. It refreshes again and then reports
     * the deletion, so the listener is told after the list shows the change.
     */
    private void reloadAfterDelayWhenDeleted() {
        reloadTableData();
        if (mSideBarAccountsTableViewControllerListener != null) {
            mSideBarAccountsTableViewControllerListener.accountGotDeletedFromSidebar();
        }
    }

    /**
     * Skipped while a drag drop is in progress in this view, since the drop handler rebuilds the
     * list once it has finished its own updates.
     */
    private void onAccountDisplayOrderChanged() {
        if (!internalDisplayOrderChange) {
            updateAccountsArray();
            reloadTableData();
        }
    }

    private void onSyncUpdateAccountDisplayOrderChanged() {
        updateAccountsArray();
        reloadTableData();
    }

    private void onAccountVisibilityChanged() {
        updateAccountsArray();
        reloadTableData();
        updateHiddenAccountsButton();
    }

    /**
     * Notifications may arrive on any thread, so handling is moved to the UI thread of the hosting
     * Activity. This assumes the view's context is an Activity. Most data events rebuild the list
     * and then refresh the net-worth label.
     */
    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object userInfo) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
                    onUserSwitched();
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
                    onAllDataDeleted();
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_CREATED")) {
                    onNewAccountCreated(notifObject);
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED")) {
                    onAccountInfoChanged(notifObject);
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_DELETED")) {
                    onAccountDeleted(notifObject);
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED")) {
                    onAccountDisplayOrderChanged();
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ACCOUNTS_DISPLAY_ORDER_CHANGED")) {
                    onSyncUpdateAccountDisplayOrderChanged();
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED")) {
                    onAccountVisibilityChanged();
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
                    onAccountInfoChanged(notifObject);
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
                    onAccountInfoChanged(notifObject);
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                    onAccountInfoChanged(notifObject);
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED")) {
                    updateAccountsArray();
                    reloadTableData();
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED")) {
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
                    // nothing to do until the sync update ends
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
                    updateNetWorthLabel();
                } else if (notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")) {
                    reloadTableData();
                    updateNetWorthLabel();
                }
            }
        });
    }

    public void setOnSideBarAccountsTableViewControllerListener(SideBarAccountsTableViewControllerListener listener) {
        this.mSideBarAccountsTableViewControllerListener = listener;
    }


    @Override
    public void sideBarAddAccountsTableViewCellDidPressed(SideBarAddAccountsTableViewCell cell) {
        if (mSideBarAccountsTableViewControllerListener != null) {
            mSideBarAccountsTableViewControllerListener.newAccountButtonPressedFromSideBar();
        }
    }

    /**
     * The last list entry is the add-account row, whose own cell handles presses. Marker rows and
     * anything else that is not an Account are ignored too, as are all taps when no listener is
     * registered.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only matches when hiddenAccountsExist puts the trailing row inside the adapter count.
        // Otherwise the add-account cell sits at size - 2 and falls through to the instanceof
        // check.
        if (position == accountsArrayWithObjects.size() - 1) {
            return;
        }
        if (mSideBarAccountsTableViewControllerListener != null) {
            if (accountsArrayWithObjects.get(position) instanceof Account) {
                Account account = (Account) accountsArrayWithObjects.get(position);
                mSideBarAccountsTableViewControllerListener.accountDidSelectedFromSideBar(account);
            }
        }
    }

    /**
     * Persists the choice, rebuilds with hidden accounts included, then calls maximizeCell on the
     * on-screen account cells after the marker.
     */
    @Override
    public void showHiddenAccounts() {
        showHiddenAccounts = true;
        ObdeTraManager.sharedManager().setShowHiddenAccounts(showHiddenAccounts);
        updateAccountsArray();
        reloadTableData();
        // Finds the marker row by building each row through the adapter and checking for the
        // "HIDDEN" tag. Building the marker row this way also replaces hiddenAccountsButtonCell
        // with a fresh instance.
        int startIdx = -1;
        if (startIdx == -1) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, this);
                if (v.getTag() != null && v.getTag().equals("HIDDEN")) {
                    startIdx = i;
                    break;
                }
            }
        }
        // Moves from the marker to the first hidden account. If no marker was found, -1 becomes 0
        // and the loop starts from the top row.
        startIdx++;

        if (startIdx != -1) {
            // Stops before the trailing add-account entry. Rows are fetched with getChildAt, so
            // only cells that are on screen are touched.
            for (int i = startIdx; i < accountsArrayWithObjects.size() - 1; i++) {
                    View v = getChildAt(i);
                    if (v instanceof SideBarAccountsTableViewCell) {
                        SideBarAccountsTableViewCell cell = (SideBarAccountsTableViewCell) v;
                        cell.maximizeCell();
                    }
            }
        }
        updateHiddenAccountsButton();
    }

    /**
     * Persists the choice, rebuilds the list without the hidden accounts, and updates the marker
     * cell's state.
     */
    @Override
    public void hideHiddenAccounts() {
        showHiddenAccounts = false;
        ObdeTraManager.sharedManager().setShowHiddenAccounts(showHiddenAccounts);
        int accountsArrayCountBeforeUpdate = accountsArrayWithObjects.size() - 1;
        updateAccountsArray();
        reloadTableData();

        int startIdx = -1;
        if (startIdx != -1) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, this);
                if (v.getTag() != null && v.getTag().equals("HIDDEN")) {
                    startIdx = i;
                    break;
                }
            }
        }
        startIdx++;

        if (startIdx != -1) {
            for (int i = startIdx; i < accountsArrayCountBeforeUpdate; i++) {
                    View v = getChildAt(i);
                    if (v instanceof SideBarAccountsTableViewCell) {
                        SideBarAccountsTableViewCell cell = (SideBarAccountsTableViewCell) v;
                    }
            }

        }
        updateHiddenAccountsButton();
    }

    /**
     * Only the delete style is acted on. The row index is kept so the confirmation alert and its
     * handler can find the account.
     */
    @Override
    public void commitEdit(TableViewCellEditStyle editStyle, int rowIndex) {
        if (editStyle == TableViewCellEditStyle.TableViewCellEditingStyleDelete) {
            alertViewIndexPath = rowIndex;
            tapDeleteAccount();
        }
    }

    /**
     * Casts the row at alertViewIndexPath to Account, so the index must point at an account row.
     * The same dialogListener serves both buttons, and it acts only on the positive button of this
     * dialog.
     */
    private void tapDeleteAccount() {
        Account accountToEdit = (Account) accountsArrayWithObjects.get(alertViewIndexPath);
        String accountName = accountToEdit.getName();
        String formatStr = String.format(getResources().getString(R.string.ALERT_SURE_YOU_WANT_TO_DELETE_ACCOUNTNAME_ACCOUNT), accountName);

        deleteAccountAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setMessage(formatStr)
                .setNegativeButton(R.string.BTN_CANCEL, dialogListener)
                .setPositiveButton(R.string.BTN_DELETE, dialogListener)
                .show();
    }

    public boolean isInEditState() {
        return isEditing;
    }

    /**
     * Toggles dragging and the flag read by the adapter. It does not refresh the adapter, so the
     * row count and cell edit looks change on the next reload.
     */
    public void setInEditState(boolean inEdit) {
        setDragEnabled(inEdit);
        isEditing = inEdit;
    }

    /**
     * Counts all of the user's accounts, hidden ones included, rather than the rows in this list.
     */
    public int getNumberOfAccounts() {
        return ObdeTraManager.sharedManager().getUser().getAccounts().size();
    }

    /**
     * Works out the moved account's new display order from its neighbours at the drop target, then
     * saves it through the manager. When the move crosses the marker, the account is also hidden
     * or shown.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The flag is cleared at the end of the method even when the from index is out of
            // range.
            internalDisplayOrderChange = true;
            if (from >= 0 && accountsArrayWithObjects.size() > from) {
                Account movedAccount = (Account) accountsArrayWithObjects.get(from);

                // Looks the marker up by object first. The scan below uses the "HIDDEN" tag when
                // the field no longer matches the instance stored in the list.
                Integer hiddenAccountsButtonIdx = accountsArrayWithObjects.indexOf(hiddenAccountsButtonCell);

                if (hiddenAccountsButtonIdx.intValue() == -1) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        View v = adapter.getView(i, null, SideBarAccountsTableViewController.this);
                        if (v.getTag() != null && v.getTag().equals("HIDDEN")) {
                            hiddenAccountsButtonIdx = i;
                            break;
                        }
                    }
                }

                // When the marker can't be found at all, the target row index itself is saved as
                // the display order (see the else branch).
                if (hiddenAccountsButtonIdx != -1) {
                    int order = movedAccount.getDisplayOrder();

                    // Neighbours are read from the list before the move is applied. Moving down,
                    // the row now at to ends up before the account and to + 1 after it. Moving up,
                    // to - 1 ends up before it and to after it.
                    Object prevObject;
                    if (to < from) {
                        if (to > 0) {
                            prevObject = accountsArrayWithObjects.get(to - 1);
                        } else {
                            prevObject = null;
                        }
                    } else {
                        prevObject = accountsArrayWithObjects.get(to);
                    }

                    Object nextObject;
                    if (to < from) {
                        nextObject = accountsArrayWithObjects.get(to);
                    } else {
                        if (to < accountsArrayWithObjects.size() - 1) {
                            nextObject = accountsArrayWithObjects.get(to + 1);
                        } else {
                            nextObject = null;
                        }
                    }

                    // The next account's order takes priority. Example with A=1, B=2, C=3 in rows
                    // 0..2 and the marker at 3: dragging C from 2 to 0 gives next A, so order 1.
                    // Dragging A from 0 to 2 gives next = marker, so prev C is used and the order
                    // is 3.
                    if (nextObject instanceof Account) {
                        Account nextAccount = (Account)nextObject;
                        if (to > from) {
                            order = nextAccount.getDisplayOrder() - 1;
                        } else {
                            order = nextAccount.getDisplayOrder();
                        }
                    } else if (prevObject instanceof Account) {
                        Account prevAccount = (Account)prevObject;
                        if (to > from) {
                            order = prevAccount.getDisplayOrder();
                        } else {
                            order = prevAccount.getDisplayOrder() + 1;
                        }
                    }

                    // Dragged from above the marker to at or below it: the order is saved only if
                    // it changed, and the account is then hidden.
                    if (to > from && to >= hiddenAccountsButtonIdx && from < hiddenAccountsButtonIdx) {
                        if (order != movedAccount.getDisplayOrder()) {
                            ObdeTraManager.sharedManager().updateAccount(movedAccount, order);
                        }
                        ObdeTraManager.sharedManager().hideAccount(movedAccount);
                    } else if (to < from && to <=  hiddenAccountsButtonIdx && from > hiddenAccountsButtonIdx) {
                        if (order != movedAccount.getDisplayOrder()) {
                            ObdeTraManager.sharedManager().updateAccount(movedAccount, order);
                        }
                        ObdeTraManager.sharedManager().showAccount(movedAccount);
                    } else {
                        ObdeTraManager.sharedManager().updateAccount(movedAccount, order);
                    }
                } else {
                    // With no marker position known, the raw target position is used as the
                    // display order.
                    ObdeTraManager.sharedManager().updateAccount(movedAccount, to);
                }

                // Rebuilds from the manager's data so rows reflect the saved order and visibility,
                // instead of the local row move.
                updateAccountsArray();
                reloadTableData();
            }
            internalDisplayOrderChange = false;
        }
    };

    /**
     * Set while the long-press options dialog is open, so further long presses are swallowed until
     * it is dismissed or a choice is made.
     */
    private boolean isPerformingTask = false;
    private long idItemLongClicked = -1;
    private int indexItemLongClicked = -1;
    private AlertDialog dialog;

    /**
     * Remembers the pressed row's account id and position for the action-sheet callbacks. Always
     * returns true, so the press never also counts as a click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        if (isPerformingTask) return true;

        idItemLongClicked = adapter.getItemId(position);
        indexItemLongClicked = position;
        // Rows that are not accounts, and the add-account row outside edit mode, have id -1 and
        // open no options.
        if(idItemLongClicked == -1) return true;
        isPerformingTask = true;

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());
        actionSheet.setButtonTitles(new int[] { R.string.LBL_EXPENSE_TITLE2, R.string.LBL_ACTIONSHEET_TRANS2,
                R.string.LBL_ACTIONSHEET_TRANS3, R.string.LBL_ACTIONSHEET_TRANS4, R.string.BTN_EDIT, R.string.BTN_DELETE });
        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag("CUSTOM");

        // The action sheet is hosted inside this dialog. Both the sheet callbacks and the dismiss
        // listener close it and clear isPerformingTask.
        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(R.string.BTN_OPTIONS)
                 .setView(actionSheet)
                .show();
        // Covers closing the dialog without using the sheet, such as back or an outside tap. The
        // flag is cleared on every dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
        return true;
    }

    /**
     * The account is fetched again by the remembered id. Button index follows the title array: 0
     * withdraw, 1 deposit, 2 transfer, 3 reconcile, 4 edit, 5 delete.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {

        Account selectedAccount = ObdeTraManager.sharedManager().getAccountById(idItemLongClicked);

        if (buttonIndex == 0) {
            Intent intent = new Intent(getContext(), WithdrawTransactionViewActivity.class);
            intent.putExtra("transactionAccount", selectedAccount);
            getContext().startActivity(intent);
        } else if (buttonIndex == 1) {
            Intent intent = new Intent(getContext(), DepositTransactionViewActivity.class);
            intent.putExtra("transactionAccount", selectedAccount);
            getContext().startActivity(intent);
        } else if (buttonIndex == 2) {
            // A transfer needs a second account. With one account or none, an alert is shown
            // instead of opening the transfer screen.
            if (ObdeTraManager.sharedManager().getUser().getAccounts().size() <= 1) {
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(R.string.ALERT_NEED_TWO_ACCONTS_FOR_TRANSFER)
                        .setPositiveButton(R.string.BTN_CANCEL, null)
                        .show();
            } else {
                Intent intent = new Intent(getContext(), TransferTransactionViewActivity.class);
                intent.putExtra("transactionFromAccount", selectedAccount);
                getContext().startActivity(intent);
            }
        } else if (buttonIndex == 3) {
            Intent intent = new Intent(getContext(), ReconcileTransactionViewActivity.class);
            intent.putExtra("transactionAccount", selectedAccount);
            getContext().startActivity(intent);
        } else if (buttonIndex == 4) {
            // isEditing is true only during the listener call, so the listener sees edit state
            // through isInEditState, and the previous value is then restored.
            boolean previousEditingState = isEditing;
            isEditing = true;
            if (mSideBarAccountsTableViewControllerListener != null) {
                mSideBarAccountsTableViewControllerListener.accountDidSelectedFromSideBar(selectedAccount);
            }
            isEditing = previousEditingState;
        } else if (buttonIndex == 5) {
            alertViewIndexPath = indexItemLongClicked;
            tapDeleteAccount();
        }
        // Runs after every button index, including ones with no branch, so the sheet always closes
        // after a choice.
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Adapter over the controller's shared list. Count, ids and views are all worked out from
     * accountsArrayWithObjects and the edit and hidden flags.
     */
    private class InnerAdapter extends ArrayAdapter<Object> {
        private List<Object> items;

        public InnerAdapter(Context context, int resource, int textViewResourceId, List<Object> items) {
            // ArrayAdapter gets no list of its own, which is why getCount, getItemId and getView
            // are overridden to read the shared list.
            super(context, resource, textViewResourceId);
            this.items = items;
        }

        @Override
        public int getCount() {
            // Example: [A, B, marker, H, null] outside edit mode gives 5 rows, the last being
            // add-account. With no hidden accounts, [A, B, marker, null] gives 3 rows, and row 2
            // (the marker slot) is drawn as add-account. In edit mode the trailing entry is always
            // left out.
            return (!isInEditState() && hiddenAccountsExist) ? accountsArrayWithObjects.size() : accountsArrayWithObjects.size() - 1;
        }

        @Override
        public long getItemId(int position) {
            // -1 marks rows that have no account: the add-account row outside edit mode, the
            // marker, and the null slot.
            long l = -1;
            if (position == getCount() - 1 && !isInEditState()) {
                return l;
            }
            if (accountsArrayWithObjects.get(position) instanceof Account) {
                Account account = (Account) accountsArrayWithObjects.get(position);
                l = account.getId();
            }

            return l;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RelativeLayout layout = null;
            // Outside edit mode the last counted row is always the add-account cell, whatever the
            // list holds at that position. The net worth is recomputed every time the row is
            // drawn.
            if (position == getCount() - 1 && !isInEditState()) {
                if (addAccountCell == null) {
                    addAccountCell = new SideBarAddAccountsTableViewCell(getContext());
                    addAccountCell.setSideBarAddAccountsTableViewCellListener(SideBarAccountsTableViewController.this);
                }
                User user = ObdeTraManager.sharedManager().getUser();
                String localCurrency = user.getAppSettings().getDefaultCurrency();

                Double total = ObdeTraManager.sharedManager().calculateNetWorthNew();
                String formatedTotalStr = NumberFormatHelper.formatForecastBalance(total, localCurrency);
                addAccountCell.setLblNetWorthValue(formatedTotalStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency));

                // The argument is true only when the list is just the marker and null and no
                // hidden accounts exist, that is when the user has no accounts.
                addAccountCell.showNetWorthView(accountsArrayWithObjects.size() <= 2 && !hiddenAccountsExist);
                addAccountCell.setTag(null);
                layout = addAccountCell;
            } else if (accountsArrayWithObjects.get(position) instanceof Account) {
                SideBarAccountsTableViewCell cell = null;
                 // Only account cells are recycled. The add-account row reuses its single field
                 // instance, and the marker is rebuilt on each call.
                 if (convertView instanceof SideBarAccountsTableViewCell) {
                    cell = (SideBarAccountsTableViewCell) convertView;
                    layout = cell;
                }
                if (layout == null) {
                    cell = new SideBarAccountsTableViewCell(getContext());
                    layout = cell;
                }
                Account account = (Account) accountsArrayWithObjects.get(position);
                cell.setAccount(account, position);
                cell.setInEditState(isInEditState());
                cell.setTag(null);
                cell.setOnEditActionListener(SideBarAccountsTableViewController.this);
            } else {
                // Any row that is neither the trailing row nor an Account lands here, including
                // the marker slot while it is null. The new cell replaces the field and is tagged
                // "HIDDEN" so it can be found by scanning.
                hiddenAccountsButtonCell = new SideBarAccountsHiddenButtonTableViewCell(getContext());
                hiddenAccountsButtonCell.setOnSideBarAccountsHiddenButtonTableViewCellListener(SideBarAccountsTableViewController.this);
                hiddenAccountsButtonCell.setIsShowHiddenAccounts(showHiddenAccounts);
                hiddenAccountsButtonCell.setOnSideBarAccountsHiddenButtonTableViewCellListener(SideBarAccountsTableViewController.this);
                hiddenAccountsButtonCell.setTag("HIDDEN");

                layout = hiddenAccountsButtonCell;
            }

            return layout;
        }

    }

    /**
     * Handles both buttons of the delete alert. Clicks from any other dialog are ignored by the
     * identity check.
     */
    private class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int buttonIndex) {
            if (dialog == deleteAccountAlertView) {
                if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                    // The account is looked up by index again when the user confirms, so it is
                    // whatever row holds alertViewIndexPath at that time.
                    Account accountToEdit = (Account) accountsArrayWithObjects.get(alertViewIndexPath);
                    ObdeTraManager.sharedManager().deleteAccount(accountToEdit);
                }
            }
        }
    }

    /**
     * Callbacks to the host: the add-account button was pressed, an account was deleted (after the
     * delayed reload), or an account was picked by tap or by the Edit action.
     */
    public interface SideBarAccountsTableViewControllerListener {
        public void newAccountButtonPressedFromSideBar();
        public void accountGotDeletedFromSidebar();
        public void accountDidSelectedFromSideBar(Account account);
    }

}
