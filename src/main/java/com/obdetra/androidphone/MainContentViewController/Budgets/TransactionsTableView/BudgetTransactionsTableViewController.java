/*
 * Shows one budget's transactions in a scrolling list, with a search box header and a sort button
 * header above the rows. Loading goes through ObdeTraManager's budget search thread: its result
 * callback applies the period filter, fills transactionsArray and transactionsAllTimeArray,
 * refreshes InnerAdapter and reports to the registered listener. Data-change notifications are
 * handled on the UI thread and either patch the arrays or start a new search, unless updates are
 * suspended during an initial sync or an import. Row taps expand or collapse cells, tracked by
 * selectedCellDataID, and the expanded row's id is stored in AppDelegate so setBudget can restore
 * it later. Filter and sort settings are kept in shared preferences.
 */
package com.obdetra.androidphone.MainContentViewController.Budgets.TransactionsTableView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.CellFilterSingleButton;
import com.obdetra.androidphone.ObjectTables.CelllTransactionsSearchFiltered;
import com.obdetra.androidphone.ObjectTables.OnCellFiltersListener;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadHandler;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List view that also acts as its own item click handler, search-cell listener, sort-cell
 * listener, search-thread delegate and notification observer, so every callback reads and writes
 * the same fields below.
 */
public class BudgetTransactionsTableViewController extends ListView implements NotificationObserver,
                                                                        TransactionsSearchViewCell.OnTransactionsSearchViewCellListener,
                                                                    OnCellFiltersListener,
                                                                    SearchThreadDelegate,
                                                                    AdapterView.OnItemClickListener,
                                                                    AdapterView.OnItemLongClickListener {

    private AppSettings appSettings;
    private TransactionsSearchViewCell searchCell;
    private Budget budget;
    private String searchString;
    /**
     * Filter masks are stored and passed on as plain ints; only the period mask is applied in this
     * class, when search results arrive.
     */
    private int transactionFilterTypeMask;
    private int transactionFilterStatusMask;
    private int transactionFilterPeriodMask;
    private String sortByFieldName;
    private boolean isAscending;
    private CellFilterSingleButton sortCell;

    private OnBudgetTransactionsTableViewControllerListener mOnBudgetTransactionsTableViewControllerListener;
    /**
     * Id of the selected transaction; zero is used as "nothing selected" by setBudget,
     * updateTransactionsArray and the delete handlers.
     */
    private long selectedCellDataID;
    /**
     * Together with selectedCellDataID, decides in getView whether a recycled cell is maximized
     * and marked selected.
     */
    private boolean selectedCellIsMaximized = false;

    private RelativeLayout viewHolderSearch = null;
    /**
     * True while searchCell is attached to viewHolderSearch, so the scroll listener adds it only
     * once and removes it only when it is attached.
     */
    private boolean txtSearchAdded = false;

    /**
     * Rows the adapter shows, after the period filter; it may end with one null entry that getView
     * renders as the "results filtered" label cell.
     */
    private List<Transaction> transactionsArray = new ArrayList<Transaction>();
    /**
     * Full search result before the period filter, compared against transactionsArray to decide
     * whether the filtered label is shown.
     */
    private List<Transaction> transactionsAllTimeArray = new ArrayList<Transaction>();
    private boolean isFirstTimeLoad = true;
    /**
     * Id of the row to expand and scroll to on the first load; it comes from AppDelegate in
     * setBudget and is written back there on every row tap.
     */
    private Long lastExpandedTransactionBeforeExitId = null;

    /**
     * When true, updateTransactionsArray and the transaction notification handlers do nothing; set
     * during an initial sync or an import.
     */
    private boolean transactionArrayUpdateDisabled ;
    private BudgetTransactionsTableViewCell previousSelectedCell;
    private TransactionsTableViewCellListener transactionsTableViewCellListener;
    private InnerAdapter adapter;

    public BudgetTransactionsTableViewController(Context context){
        super(context);
        commonInit();
    }

    public BudgetTransactionsTableViewController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    public BudgetTransactionsTableViewController(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void commonInit()
    {
        setDivider(null);
        // Cache color hint lets the list draw its background with the app's color while scrolling.
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Installs the shared swipe gesture helper on this list so a swipe can navigate back.
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

        appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

        // The setters inside this block each call saveFilters, which writes all five values at
        // once. The loaded type, status and period masks are replaced right away by the setter
        // calls, so of the stored values only the sort field and direction survive to the first
        // search.
        disableTransactionArrayUpdate();
        {{
            enableTransactionArrayUpdate();
            setSearchString("");
            loadFilters();

            setTransactionFilterTypeMask(15);
            setTransactionFilterStatusMask(3);
            setTransactionFilterPeriodMask(3);
        }}

        // One shared listener instance is handed to every transaction cell in getView, and it
        // forwards cell actions to the outer listener.
        transactionsTableViewCellListener = new TransactionsTableViewCellListener();

        // Fixed-height container for the search cell; the container stays in the list as a header
        // while the cell itself is attached and detached by the scroll listener.
        viewHolderSearch = new RelativeLayout(getContext());
        // Height is 44 dp converted to pixels for the current screen density.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)GraphicsHelper.pxFromDp(getContext(), 44f));
        viewHolderSearch.setLayoutParams(params);
        addHeaderView(viewHolderSearch);

        setOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The search cell is attached only while the first adapter position, the search
                // header, is the top visible item. It is created lazily the first time, so
                // getSearchCell returns null until then.
                if(firstVisibleItem == 0)
                {
                    if (!txtSearchAdded)
                    {
                        if(searchCell == null)
                        {
                            searchCell = new TransactionsSearchViewCell(getContext(), BudgetTransactionsTableViewController.this);
                            searchCell.setOnTransactionsSearchViewCellListener(BudgetTransactionsTableViewController.this);
                        }

                        viewHolderSearch.addView(searchCell);
                        txtSearchAdded = true;
                    }
                } else
                {
                    viewHolderSearch.removeView(searchCell);
                    txtSearchAdded = false;
                }
            }
        });

        // Second header: a single button whose tap goes through onFilterClicked to the listener's
        // sortTapped.
        sortCell = new CellFilterSingleButton(getContext());
        sortCell.setBtnActionText(getResources().getString(R.string.LBL_SORT), false);
        sortCell.setOnCellFiltersListener(this);
        addHeaderView(sortCell);

        // Resource ids of zero are passed because InnerAdapter builds every row view itself and
        // reads its rows from transactionsArray, not from the ArrayAdapter's own list.
        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);


        // Observers are registered once per instance for transaction, budget, sync, import,
        // settings, payee and category events; all are routed through notifDetected.
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CATEGORY_UPDATED");
    }

    private void disableTransactionArrayUpdate()
    {
        transactionArrayUpdateDisabled = true;
    }

    private void enableTransactionArrayUpdate()
    {
        transactionArrayUpdateDisabled = false;
    }

    /**
     * Restores the row that was expanded when this budget was last shown, then starts a search. A
     * stored id of zero means nothing was expanded, so the selection stays as it was; budget must
     * be non-null here because its id is read.
     */
    public void setBudget(Budget _budget)
    {
        budget = _budget;

        AppDelegate delegate = ((AppDelegate) getContext().getApplicationContext());
        lastExpandedTransactionBeforeExitId = delegate.getExpandedObject(AppDelegate.ExpandedObjectType.Budget, budget.getId());
        if (lastExpandedTransactionBeforeExitId.longValue() != 0L)
        {
            selectedCellDataID = lastExpandedTransactionBeforeExitId;
            selectedCellIsMaximized = true;
        }

        // Runs the search right away; the result arrives through
        // searchThreadDidFinishSearchWithResult.
        updateTransactionsArray();
    }

    public Budget getBudget()
    {
        return budget;
    }


	public String getSearchString() {
		return searchString;
	}

	/**
	 * Stores the text only and starts no search, so callers must call updateTransactionsArray for
	 * it to take effect.
	 */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	/**
	 * Each filter and sort setter saves to preferences at once but does not search again.
	 */
	public void setTransactionFilterTypeMask(int transactionFilterTypeMask) {
		this.transactionFilterTypeMask = transactionFilterTypeMask;

        saveFilters();
	}

	public void setTransactionFilterStatusMask(int transactionFilterStatusMask) {
		this.transactionFilterStatusMask = transactionFilterStatusMask;

        saveFilters();
	}

    public void setTransactionFilterPeriodMask(int transactionFilterPeriodMask) {
        this.transactionFilterPeriodMask = transactionFilterPeriodMask;

        saveFilters();
    }

	public void setSortByFieldName(String sortByFieldName) {
		this.sortByFieldName = sortByFieldName;

        saveFilters();
	}

    public void setAscending(boolean isAscending) {
        this.isAscending = isAscending;

        saveFilters();
    }

    public boolean isAscending() {
        return isAscending;
    }

    public String getSortByFieldName() {
        return sortByFieldName;
    }

    /**
     * Without a budget it clears the rows and selection and redraws. Otherwise it starts an
     * asynchronous search on ObdeTraManager with this view as delegate. The listener's
     * didStartSearch runs first, and any exception it throws is swallowed.
     */
    public void updateTransactionsArray() {
        if (budget == null) {
            transactionsArray.clear();
            selectedCellDataID = 0;

            reloadTableData();
        } else if(isTransactionsArrayUpdateEnabled()) {
            // The masks are saved here so the widened search values below can be put back before
            // this method returns.
            int prevType = this.transactionFilterTypeMask;
            int prevStatus = this.transactionFilterStatusMask;
            int prevPeriod = this.transactionFilterPeriodMask;

            // while searching, look through all types, statuses and periods
            if (this.searchString != null && this.searchString.length() > 0) {
                this.transactionFilterTypeMask = 15;
                this.transactionFilterStatusMask = 3;
                this.transactionFilterPeriodMask = 3;
            }

            if (mOnBudgetTransactionsTableViewControllerListener != null) {
                try {
                    mOnBudgetTransactionsTableViewControllerListener.didStartSearch();
                } catch (Exception e) {
                }
            }

            // The period mask is not passed to the search thread; it is applied later, in the
            // result callback, from the field as it is when the result arrives.
            ObdeTraManager.sharedManager().startSearchThreadForBudgetTransactions(budget,
                    this.transactionFilterTypeMask, this.transactionFilterStatusMask,
                    this.sortByFieldName, this.searchString, this.isAscending, this);

            // Restoring right after the thread is started means the masks the user chose are kept,
            // and a result that arrives after this method returns is period-filtered with the
            // restored mask, not the widened one.
            this.transactionFilterTypeMask = prevType;
            this.transactionFilterStatusMask = prevStatus;
            this.transactionFilterPeriodMask = prevPeriod;
        }
    }

    private boolean isTransactionsArrayUpdateEnabled()
    {
        return !transactionArrayUpdateDisabled;
    }

    /**
     * Writes all five filter and sort values under one preferences file; commit writes
     * synchronously, so every setter call costs one blocking write.
     */
    private void saveFilters()
    {
        SharedPreferences appPrefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putInt("tr_bt_tbl_filter_type", transactionFilterTypeMask);
        prefsEditor.putInt("tr_bt_tbl_filter_status", transactionFilterStatusMask);
        prefsEditor.putInt("tr_bt_tbl_filter_period", transactionFilterPeriodMask);
        prefsEditor.putString("tr_tbl_sort_field", sortByFieldName);
        prefsEditor.putBoolean("tr_tbl_sort_asc", isAscending());
        prefsEditor.commit();
    }

    /**
     * Defaults when nothing is stored: type 15, status 3, period 2, sort by "date", descending.
     */
    private void loadFilters()
    {
        SharedPreferences appPrefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

        transactionFilterTypeMask = appPrefs.getInt("tr_bt_tbl_filter_type", 15);
        transactionFilterStatusMask = appPrefs.getInt("tr_bt_tbl_filter_status", 3);
        transactionFilterPeriodMask = appPrefs.getInt("tr_bt_tbl_filter_period", 2);
        sortByFieldName = appPrefs.getString("tr_tbl_sort_field", "date");
        isAscending = appPrefs.getBoolean("tr_tbl_sort_asc", false);
    }

    /**
     * Removes the transaction from both arrays and clears the listener's selection. The row redraw
     * is delayed 200 ms, while the label check and listener report run at once. An absent
     * transaction leaves everything unchanged.
     */
    private void removeTransaction(Transaction transaction)
    {
        int index = Transaction.arrayContainsObject(transactionsArray, transaction);
        if(index != -1){
            // Converts the data index into a child index among the visible views. For example,
            // with 2 headers, data index 5 and first visible position 3, the child index is 5 + 2
            // - 3 = 4.
            deselectCellAtIndex(index + getHeaderViewsCount() - getFirstVisiblePosition());
            // Collapses the expanded visible cell, if any, so a recycled view does not keep the
            // removed row's expanded state.
            minimizeAllCells();

            transactionsArray.remove(index);
            // The position is looked up again in the full array because it may differ from the
            // filtered index.
            transactionsAllTimeArray.remove( Transaction.arrayContainsObject(transactionsAllTimeArray, transaction));

            if(mOnBudgetTransactionsTableViewControllerListener != null)
                mOnBudgetTransactionsTableViewControllerListener.didSelectTransaction(null);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadVisibleCells();
                }
            }, 200);

            notifyDelegateAboutSearchThreadChange();
        }
    }

    public void setOnBudgetTransactionsTableViewControllerListener(
            OnBudgetTransactionsTableViewControllerListener listener) {
        this.mOnBudgetTransactionsTableViewControllerListener = listener;
    }

    /**
     * The appended rows are shown only until the search started here returns, since the result
     * callback clears and refills both arrays.
     */
    private void addTransaction(Transaction transaction)
    {
        transactionsArray.add(transaction);
        transactionsAllTimeArray.add(transaction);

        updateTransactionsArray();
    }

    /**
     * Decides whether the "results filtered" label row is shown, then reports the rows to the
     * listener. The count leaves out a trailing null placeholder.
     */
    private void notifyDelegateAboutSearchThreadChange()
    {
        Transaction lastTransaction = null;
        if(transactionsArray.size() > 0)
            lastTransaction = transactionsArray.get(transactionsArray.size()-1);

        // For example, rows [a, b, null] give a count of 2, and an empty array gives -1, which
        // keeps the label hidden and makes the isAllTimesEmpty argument true when the full result
        // is non-empty.
        int transactionsArrayCount = transactionsArray.size() - (lastTransaction == null ? 1 : 0);

        // The label is shown only when some transactions exist, at least one survives the filter,
        // and the two counts differ. For example, 5 in the full result and 2 shown turns the label
        // on.
        if(transactionsAllTimeArray.size() > 0 && transactionsArrayCount > 0 && transactionsAllTimeArray.size() != transactionsArrayCount)
        {

            showIncompleteTransactionsListLabel();
        } else
        {
            hideIncompleteTransactionsListLabel();
        }

        if(mOnBudgetTransactionsTableViewControllerListener != null)
            mOnBudgetTransactionsTableViewControllerListener.searchResultChanged(transactionsArray, budget.transactionsLinks().size() == 0, (transactionsAllTimeArray.size() > 0 && transactionsArrayCount <= 0));
    }

    /**
     * Appends the null placeholder only when the last row is a real transaction, so calling this
     * twice in a row adds only one label.
     */
    private void showIncompleteTransactionsListLabel()
    {
        Transaction lastTransaction = null;
        if(transactionsArray.size() > 0)
            lastTransaction = transactionsArray.get(transactionsArray.size()-1);

        if( lastTransaction != null ){
            transactionsArray.add(null);//placeholder for the filtered label cell
            reloadTableData();
        }
    }

    /**
     * Runs only when the last row is null. Because an empty list also has a null last row, it can
     * run on an empty array; remove(null) then changes nothing and only the redraw happens.
     */
    private void hideIncompleteTransactionsListLabel()
    {
        Transaction lastTransaction = null;
        if(transactionsArray.size() > 0)
            lastTransaction = transactionsArray.get(transactionsArray.size()-1);

        if(lastTransaction == null){
            transactionsArray.remove(null);//placeholder for the filtered label cell
            reloadTableData();
        }
    }

    public void reloadTableData()
    {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as a full adapter refresh; every visible row is rebuilt through getView.
     */
    private void reloadVisibleCells()
    {
        reloadTableData();
    }

    /**
     * The index is a child position among the views on screen, not a data index; headers and the
     * label cell fail the type check and are left alone.
     */
    private void deselectCellAtIndex(int index)
    {
        View v = getChildAt(index);
        if( v instanceof BudgetTransactionsTableViewCell) {
            BudgetTransactionsTableViewCell ctvc = (BudgetTransactionsTableViewCell) v;
            ctvc.setSelectedCell(false);
        }
    }

    /**
     * Stops at the first maximized visible cell, so at most one cell is collapsed per call.
     */
    private void minimizeAllCells()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            if( v instanceof BudgetTransactionsTableViewCell)
            {
                BudgetTransactionsTableViewCell budgetsCell = (BudgetTransactionsTableViewCell) v;
                if(budgetsCell.isMaximized())
                {
                    budgetsCell.minimizeCellWithoutAnimation();
                    break;
                }
            }
        }
    }

    /**
     * Notifications can arrive on any thread, so handling is moved to the UI thread through the
     * hosting Activity; the context must therefore be an Activity. Payee changes and deletions
     * share the settings handler, which only redraws rows.
     */
    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object userInfo)
    {
        ((Activity)getContext()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED"))
                {
                    onTransactionCreated(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED"))
                {
                    onTransactionChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED"))
                {
                    onTransactionDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_BUDGET_CHANGED"))
                {
                    onBudgetChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_BUDGET_DELETED"))
                {
                    onBudgetDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED"))
                {
                    onSyncUpdateStarted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED"))
                {
                    onSyncUpdateEnded(notifObject);
                } else if (notificationName.equals("MWM_EVENT_IMPORT_STARTED"))
                {
                    onImportStarted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_IMPORT_ENDED"))
                {
                    onImportEnded(notifObject);
                } else if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED"))
                {
                    onUsersSettingsChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_PAYEE_CHANGED"))
                {
                    onUsersSettingsChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_PAYEE_DELETED"))
                {
                    onUsersSettingsChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_CATEGORY_UPDATED"))
                {
                    onCategoryUpdated(notifObject);
                }
            }
        });
    }

    /**
     * Adds a new budget transaction unless its date is before the start of the current period. An
     * older one is not added and triggers an alert, except while a sync is running. In both cases
     * a fresh search follows, which replaces the arrays.
     */
    private void onTransactionCreated(Object notification)
    {
        if(isTransactionsArrayUpdateEnabled())
        {
            Transaction transaction = (Transaction) notification;
            if(ObdeTraManager.sharedManager().isBudgetAcceptTransaction(budget,transaction))
            {
                Date fromDate = Transaction.fromDateForPeriod(transactionFilterPeriodMask);

                if (DateHelper.isDateEarlierThanDate(transaction.getDate(), fromDate))
                {
                    if(!AppDelegate.isSyncInProgress())
                    {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.ALERT_PAST_TRANSACTION_CREATED)
                                .setNegativeButton(R.string.BTN_DISMISS, null)
                                .show();
                    }
                } else
                {
                    transactionsArray.add(transaction);
                    transactionsAllTimeArray.add(transaction);
                }

                updateTransactionsArray();
            }
        }
    }

    /**
     * Adds the transaction when it now belongs to this budget and is not listed yet, or removes it
     * when it no longer belongs but is listed. A listed transaction that still belongs is left as
     * it is.
     */
    private void onTransactionChanged(Object notification)
    {
        if(isTransactionsArrayUpdateEnabled())
        {
            Transaction transaction = (Transaction) notification;

            if(ObdeTraManager.sharedManager().isBudgetAcceptTransaction(budget, transaction))
            {
                int index = Transaction.arrayContainsObject(transactionsArray, transaction);
                if (index == -1)
                    addTransaction(transaction);
            } else if( Transaction.arrayContainsObject(transactionsArray, transaction) != -1)
            {
                removeTransaction(transaction);
            }
        }
    }

    /**
     * Clears the selection first when the deleted transaction was selected, so getView stops
     * expanding a row with that id. When the last row goes, the search text is reset and the
     * keyboard closed. The search cell and listener are used without null checks in that branch.
     */
    private void onTransactionDeleted(Object notification)
    {
        if(isTransactionsArrayUpdateEnabled())
        {
            Transaction transaction = (Transaction) notification;
            if (selectedCellDataID == transaction.getId().longValue())
            {
                selectedCellDataID = 0;
                previousSelectedCell = null;
            }

            int index = Transaction.arrayContainsObject(transactionsArray, transaction);
            if (index != -1)
            {
                removeTransaction(transaction);

                if(transactionsArray.size() == 0) {
                    this.searchString = "";
                    searchCell.getTxtSearch().setText("");
                    searchCell.txtSearchCloseKeyboard();
                    searchCell.setIsKeyboardVisible(false);
                    this.mOnBudgetTransactionsTableViewControllerListener.keyboardDidDisappear();
                }

            }
        }
    }

    /**
     * Only a change to the budget shown here starts a new search; other budgets' changes are
     * ignored.
     */
    private void onBudgetChanged(Object notification)
    {
        Budget _budget = (Budget)notification;
        if(budget != null && _budget != null && _budget.getId().longValue() == budget.getId().longValue())
        {
            updateTransactionsArray();
        }
    }

    /**
     * Drops the budget and both arrays; later searches then go through the null-budget branch of
     * updateTransactionsArray.
     */
    private void onBudgetDeleted(Object notification)
    {
        Budget _budget = (Budget)notification;
        if(budget != null && _budget != null && _budget.getId().longValue() == budget.getId().longValue())
        {
            budget = null;
            transactionsArray.clear();
            transactionsAllTimeArray.clear();
            reloadTableData();
        }
    }

    /**
     * Only an initial sync, signalled by an Integer value of 1, suspends updates; other syncs
     * leave the list live. The notification object must be an Integer here.
     */
    private void onSyncUpdateStarted(Object notification)
    {
        Boolean isInitial = ((Integer)notification).intValue() == 1;
        if(isInitial)
        {
            disableTransactionArrayUpdate();
        }
    }

    /**
     * Accepts the initial-sync flag as either a Boolean or an Integer of 1; any other object
     * counts as not initial, and then updates stay as they are.
     */
    private void onSyncUpdateEnded(Object notification)
    {
        boolean isInitial = false;
        if (notification instanceof Boolean)
            isInitial = ((Boolean) notification).booleanValue();
        else if (notification instanceof Integer)
        {
            if (((Integer) notification).intValue() == 1)
                isInitial = true;
            else
                isInitial = false;
        }

        if(isInitial)
        {
            enableTransactionArrayUpdate();
            updateTransactionsArray();
        }
    }

    private void onImportStarted(Object notification)
    {
        // The refresh runs before updates are suspended. When the import ends, updates are
        // re-enabled and the list is refreshed again.
        updateTransactionsArray();
        disableTransactionArrayUpdate();
    }

    /**
     * Re-enables updates and searches again so the imported transactions appear.
     */
    private void onImportEnded(Object notification)
    {
        enableTransactionArrayUpdate();
        updateTransactionsArray();
    }

    private void onUsersSettingsChanged(Object notification)
    {
        reloadVisibleCells();
    }

    private void onCategoryUpdated(Object notification)
    {
        reloadVisibleCells();
    }


    /**
     * The text is only forwarded; the listener decides whether to call setSearchString and
     * updateTransactionsArray.
     */
    @Override
    public void txtSearch_TextChanged(TransactionsSearchViewCell searchCell, String searchString) {
        if(this.mOnBudgetTransactionsTableViewControllerListener != null)
            this.mOnBudgetTransactionsTableViewControllerListener.tableTxtSearch_TextChanged(searchString);
    }

    @Override
    public void needsReloadBarBelowIt(TransactionsSearchViewCell searchCell) {
    }

    /**
     * The sort header has one button, so the index is not checked.
     */
    @Override
    public void onFilterClicked(int index) {
        if( mOnBudgetTransactionsTableViewControllerListener != null)
            mOnBudgetTransactionsTableViewControllerListener.sortTapped();
    }
    @Override
    public void keyboardWillAppear(TransactionsSearchViewCell searchCell) {
        if(this.mOnBudgetTransactionsTableViewControllerListener != null)
            this.mOnBudgetTransactionsTableViewControllerListener.keyboardWillAppear();
    }

    @Override
    public void keyboardDidDisappear(TransactionsSearchViewCell searchCell) {
        if(this.mOnBudgetTransactionsTableViewControllerListener != null)
            this.mOnBudgetTransactionsTableViewControllerListener.keyboardDidDisappear();
    }

    @Override
    public void onFilterValueChanged(int fromIndex, int toIndex) {
    }


    /**
     * Replaces both arrays with the new result. transactionsArray keeps only transactions dated
     * after the start of the current period unless the period mask is 3, while
     * transactionsAllTimeArray gets the full result. Then it redraws, schedules the first-load
     * scroll, enables the fast-scroll thumb for 100 rows or more, collapses any expanded cell and
     * updates the filtered label.
     */
    @Override
    public void searchThreadDidFinishSearchWithResult(
            SearchThreadHandler thread,
            List<Transaction> resultsArray, boolean isEmptySource) {
        transactionsArray.clear();

        if (transactionFilterPeriodMask != 3)
        {
            List<Transaction> periodFilteredArray = new ArrayList<Transaction>();

            Date fromDate = Transaction.fromDateForPeriod(transactionFilterPeriodMask);

            for (Transaction tr : resultsArray)
            {
                if (DateHelper.isDateLaterThanDate(tr.getDate(), fromDate))
                    periodFilteredArray.add(tr);
            }

            transactionsArray.addAll(periodFilteredArray);
        } else//not filtered array, just assigns incoming array
        {
            transactionsArray.addAll(resultsArray);
        }

        transactionsAllTimeArray.clear();
        transactionsAllTimeArray.addAll(resultsArray);


        reloadTableData();

        // Posted so the scroll in firstTimeLoadCheck runs after the list has laid out the new
        // rows.
        post(new Runnable()
        {
            @Override
            public void run() {
                firstTimeLoadCheck();
            }
        });

        setFastScrollEnabled(transactionsArray.size() >= 100);


        minimizeAllCells();
        notifyDelegateAboutSearchThreadChange();
    }

    /**
     * On the first load, scrolls to the row expanded before exit, found by id among the filtered
     * rows and shifted by the header count. For example, with 2 headers and the match at data
     * index 7, the selection is position 9.
     */
    private void firstTimeLoadCheck()
    {
        if(isFirstTimeLoad && lastExpandedTransactionBeforeExitId.longValue() != 0L)
        {
            int childCount = transactionsArray.size();
            for(int i=0;i<childCount; i++)
            {
                Transaction tr = transactionsArray.get(i);
                if(tr != null && tr.getId().longValue() == lastExpandedTransactionBeforeExitId.longValue())
                {
                    setSelection(getHeaderViewsCount() + i);
                    break;
                }
            }
        }

        // The flag is cleared on a later pass of the message loop, so a row tap handled before
        // then does not reset lastExpandedTransactionBeforeExitId.
        post(new Runnable()
        {
            @Override
            public void run() {
                isFirstTimeLoad = false;
            }
        });
    }

    @Override
    public void searchThreadDidFinishSearchWithResultScheduled(final SearchThreadHandler thread, List<ScheduledTransactionHandler> resultsArray, boolean isEmptySource) {

    }

    /**
     * Header taps are ignored and the placeholder row does nothing. For a real row, the previously
     * selected visible cell is found by id and collapsed, then the tapped cell is toggled,
     * scrolled into view if needed, and its id and state are stored in AppDelegate.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View cell, int indexPath, long id) {
        int i = indexPath - getHeaderViewsCount();
        if(i < 0)//if headerView, prevent from click
            return;
        Transaction transaction = transactionsArray.get(i);

        if(transaction != null)
        {
            if(selectedCellDataID != -1)
            {
                for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                    if (getChildAt(childIndex) instanceof BudgetTransactionsTableViewCell) {
                        BudgetTransactionsTableViewCell transactionCell = (BudgetTransactionsTableViewCell) getChildAt(childIndex);
                        if (transactionCell.getTransaction().getId().longValue() == selectedCellDataID) {
                            previousSelectedCell = transactionCell;
                            break;
                        }
                    }
                }
                //cancel previous cell's explode animation, minimize it and refresh
                if (previousSelectedCell != null) {
                    previousSelectedCell.setSelectedCell(false);
                    previousSelectedCell.refreshCell();
                    previousSelectedCell.cancelExpandAnimation();
                    if(previousSelectedCell.isMaximized()){
                        previousSelectedCell.toggleCellSize();
                    }
                }
            }

            if (cell instanceof BudgetTransactionsTableViewCell)
            {
                if (mOnBudgetTransactionsTableViewControllerListener != null) {
                    mOnBudgetTransactionsTableViewControllerListener.didSelectTransaction(transaction);
                }
                BudgetTransactionsTableViewCell transactionsCell = (BudgetTransactionsTableViewCell) cell;
                transactionsCell.toggleCellSize();
                // After toggleCellSize this code reads isMaximized() as false when the tapped cell
                // is the expanded one, as the later branch labelled "transaction minimized" shows;
                // the selected mark and selectedCellIsMaximized follow that reading.
                transactionsCell.setSelectedCell(!transactionsCell.isMaximized());
                selectedCellIsMaximized = !transactionsCell.isMaximized();

                if (!transactionsCell.isMaximized())
                {
                    //right after click, smoothscroll not works, so we wait little bit of time for correct work
                    //if the expanded cell would go out of screen, try to scroll
                    int pxMax = (int)GraphicsHelper.pxFromDp(getContext(), ((getHeaderViewsCount() + i) * 44 + 108));//44 dp - row height, 108 dp - extra height of the expanded cell
                    int pxMin = (int)GraphicsHelper.pxFromDp(getContext(), ((getHeaderViewsCount() + i) * 44));//top of the cell

                    // If the expanded bottom would pass the list's height, it scrolls to the row
                    // after the tapped one; otherwise, when the scroll offset is above the row's
                    // top, it scrolls to the row before it.
                    if(pxMax > getMeasuredHeight())
                    {
                        final int scrollPosition = getHeaderViewsCount() + i + 1;
                        postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                smoothScrollToPosition(scrollPosition);
                            }
                        }, 280);
                    }else if (getScrollY() < pxMin)
                    {
                        final int scrollPosition = getHeaderViewsCount() + i - 1;
                        postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                smoothScrollToPosition(scrollPosition);
                            }
                        }, 280);
                    }
                }

                previousSelectedCell = (BudgetTransactionsTableViewCell) cell;
                // Stores the tapped id even when the cell was just collapsed, so the same id stays
                // the selection until another row is tapped or a delete clears it.
                selectedCellDataID = transactionsCell.getTransaction().getId();

                if (transactionsCell.isMaximized())
                {//transaction minimized
                    // During the first load, collapsing does not clear the remembered id, so
                    // firstTimeLoadCheck can still find the row.
                    if (!isFirstTimeLoad)
                        lastExpandedTransactionBeforeExitId = 0L;
                } else
                    lastExpandedTransactionBeforeExitId = transactionsCell.getTransaction().getId();

                AppDelegate delegate = ((AppDelegate) getContext().getApplicationContext());
                {{
                    // Stores which row is expanded for this budget, so a later setBudget call can
                    // restore it.
                    delegate.putExpandedObject(AppDelegate.ExpandedObjectType.Budget,
                            budget.getId(),
                            lastExpandedTransactionBeforeExitId,
                            transactionsCell.isMaximized());
                }}
            }
        }
    }

    /**
     * Callbacks to the screen that hosts this list. The want* methods carry cell actions, and the
     * rest report selection, search progress and results, keyboard changes, search text and header
     * button taps. Every call here checks for a registered listener first, except the keyboard
     * call in onTransactionDeleted.
     */
    public interface OnBudgetTransactionsTableViewControllerListener
    {
        public void wantEditTransaction(Transaction transaction);
        public void wantDeleteTransaction(Transaction transaction);
        public void wantMakeRefundTransaction(Transaction transaction);
        public void wantDuplicateTransaction(Transaction transaction);
        public void wantMakeScheduledTransaction(Transaction transaction);
        public void wantViewTransactionImage(Transaction transaction, int imageNum);
        public void wantClearTransaction(Transaction transaction);

        public void didSelectTransaction(Transaction transaction);
        public void didStartSearch();
        /**
         * isEmptySource is true when the budget has no transaction links at all; isAllTimesEmpty
         * is true when transactions exist but none passes the current filters.
         */
        public void searchResultChanged(List<Transaction> transactionsArray, boolean isEmptySource, boolean isAllTimesEmpty/*all transactions empty with selected filters*/);

        public void keyboardWillAppear();
        public void keyboardDidDisappear();
        public void tableTxtSearch_TextChanged(String searchString);
        public void sortTapped();
        public void filtersTapped();
    }

    /**
     * Forwards each cell action to the outer listener unchanged, and skips it when none is set.
     * Hiding details is the only action handled here, and the settings object is served to cells
     * from this view.
     */
    private class TransactionsTableViewCellListener implements BudgetTransactionsTableViewCell.OnBudgetTransactionsTableViewCellListener
    {

        @Override
        public void wantClearTransaction(BudgetTransactionsTableViewCell cell,
                                           final Transaction transaction)
        {
            if (mOnBudgetTransactionsTableViewControllerListener != null)
                mOnBudgetTransactionsTableViewControllerListener.wantClearTransaction(transaction);
        }

        @Override
        public void wantDuplicateTransaction(BudgetTransactionsTableViewCell cell,
                                             final Transaction transaction) {

            if (mOnBudgetTransactionsTableViewControllerListener != null)
                mOnBudgetTransactionsTableViewControllerListener.wantDuplicateTransaction(transaction);
        }

        @Override
        public void wantEditTransaction(BudgetTransactionsTableViewCell cell,
                                        final Transaction transaction)
        {
            if (mOnBudgetTransactionsTableViewControllerListener != null)
                mOnBudgetTransactionsTableViewControllerListener.wantEditTransaction(transaction);
        }

        @Override
        public void wantDeleteTransaction(BudgetTransactionsTableViewCell cell,
                                          final Transaction transaction)
        {
            if (mOnBudgetTransactionsTableViewControllerListener != null)
                mOnBudgetTransactionsTableViewControllerListener.wantDeleteTransaction(transaction);
        }

        @Override
        public void wantMakeScheduledTransaction(
                BudgetTransactionsTableViewCell cell,
                final Transaction transaction) {

            if (mOnBudgetTransactionsTableViewControllerListener != null)
                mOnBudgetTransactionsTableViewControllerListener.wantMakeScheduledTransaction(transaction);
        }

        @Override
        public void wantMakeRefundTransaction(BudgetTransactionsTableViewCell cell,
                                              final Transaction transaction) {

            if (mOnBudgetTransactionsTableViewControllerListener != null)
                mOnBudgetTransactionsTableViewControllerListener.wantMakeRefundTransaction(transaction);
        }

        /**
         * Clears the selection id so the next getView call no longer draws this transaction as
         * selected, then removes the selected mark from its visible cell.
         */
        @Override
        public void wantHideTransactionDetails(BudgetTransactionsTableViewCell cell,
                                               Transaction transaction) {
            selectedCellDataID = 0;
            int index = Transaction.arrayContainsObject(transactionsArray, transaction);
            // Java assertions are normally off at runtime, so a -1 index reaches
            // deselectCellAtIndex, where it points at a header or no child and nothing changes.
            assert index != -1;
            deselectCellAtIndex(index + getHeaderViewsCount() - getFirstVisiblePosition());
        }

        @Override
        public void wantViewTransactionImage(final BudgetTransactionsTableViewCell cell,
                                             final Transaction transaction, int imageNum) {
            if (mOnBudgetTransactionsTableViewControllerListener != null)
                mOnBudgetTransactionsTableViewControllerListener.wantViewTransactionImage(transaction, imageNum);
        }

        @Override
        public AppSettings getAppSettings() {
            return appSettings;
        }
    }

    /**
     * Returns the Cell that contains the search text field/bar.
     *
     * @return The cell.
     */
    public TransactionsSearchViewCell getSearchCell()
    {
        return searchCell;
    }

    /**
     * Adapter backed directly by transactionsArray, so notifyDataSetChanged is enough to show
     * changes. It builds either a transaction cell or, for a null entry, the filtered label cell.
     */
    private class InnerAdapter extends ArrayAdapter<Transaction> {

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            return transactionsArray.size();
        }

        @Override
        public Transaction getItem(int position)
        {
            return transactionsArray.get(position);
        }

        @Override
        public View getView(int indexPath, View convertView, ViewGroup parent) {
            // Only one view type is reported, so a recycled view may be of the other kind; the
            // instanceof checks below create a new view in that case.
            Transaction transaction = transactionsArray.get(indexPath);

            RelativeLayout layout = null;
            if(transaction != null){
                BudgetTransactionsTableViewCell cell = null;

                if ((convertView instanceof BudgetTransactionsTableViewCell)){
                    cell = (BudgetTransactionsTableViewCell) convertView;
                    layout = cell;
                }
                if(layout == null){//convertView can't be reused
                    layout = cell = new BudgetTransactionsTableViewCell(getContext());
                }

                // A recycled cell may still be expanded from another row, so it is collapsed
                // unless it now shows the selected transaction while the selection is maximized.
                if (cell.isMaximized())
                {
                    if(selectedCellDataID != transaction.getId().longValue() || !selectedCellIsMaximized)
                        cell.minimizeCellWithoutAnimation();
                }

                cell.setOnBudgetTransactionsTableViewCellListener(transactionsTableViewCellListener);
                // The row index is passed on with the transaction and budget.
                cell.setTransaction(transaction, budget, indexPath);
                if (selectedCellDataID == transaction.getId().longValue() && selectedCellIsMaximized)
                {
                    cell.maximizeCellWithoutAnimation();
                }
                cell.setSelectedCell((selectedCellDataID == transaction.getId().longValue() && selectedCellIsMaximized));
            }else{//for filtered label cell
                CelllTransactionsSearchFiltered filtered = null;
                if(convertView instanceof CelllTransactionsSearchFiltered){
                    filtered = (CelllTransactionsSearchFiltered) convertView;
                    layout = filtered;
                }
                if(layout == null){//convertView can't be reused
                    layout = filtered = new CelllTransactionsSearchFiltered(getContext());
                }
                // The label cell always shows the same filtered-results message and only receives
                // its row index.
                filtered.setupCell(R.string.ALERT_SEARCH_TRANSACTIOS_FILTERED, indexPath);
            }
            return layout;
        }
    }

    /**
     * Header long presses return false so the list handles them itself. Every other position
     * returns true, consuming the press, but only a real transaction row opens its options button;
     * the placeholder row does nothing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        int indexPath = position - getHeaderViewsCount();
        if(indexPath < 0)//if headerView, prevent from long click
            return false;
        Transaction transaction = adapter.getItem(indexPath);
        if(transaction != null){
            // The cast assumes that any view holding a real transaction is a
            // BudgetTransactionsTableViewCell, which holds for views built by InnerAdapter.
            BudgetTransactionsTableViewCell cell = (BudgetTransactionsTableViewCell)v;
            cell.tapOptionsButton(true);
        }
        return true;
    }
}
