/*
 * Shows a scrollable list of transactions for one account or across all accounts, with a reconcile
 * row, a search row and a filters row added as list headers. Filter masks, sort field and sort
 * direction are read from and written to shared preferences; changing a mask starts a background
 * search through ObdeTraManager. The results come back in searchThreadDidFinishSearchWithResult,
 * are cut to the chosen period into transactionsArray, and are drawn by InnerAdapter. Running
 * balances come from a TransactionsBalanceResults object, which calls balancesUpdated to redraw.
 * Application events reach notifDetected, which either patches the arrays in place or re-runs the
 * search, while transactionArrayUpdateDisabled suppresses searches during imports and initial
 * syncs.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.TransactionsTableView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.CelllTransactionsSearchFiltered;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadHandler;
import com.obdetra.libmoneywiz.Core.SearchHandlers.TransactionsBalanceResults;
import com.obdetra.libmoneywiz.Core.SearchHandlers.TransactionsBalanceResultsDelegate;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List of one account's transactions, or of all accounts' transactions when
 * transactionSearchInAllAccounts is set. Three header rows (reconcile, search, filters) sit above
 * the rows. A trailing null entry in transactionsArray is drawn as the "results filtered" footer.
 * The list refreshes itself from ObdeTraManager events, delivered on the UI thread.
 */
public class AccountTransactionsTableViewController extends ListView implements NotificationObserver, TransactionsFiltersViewCell.OnTransactionsFiltersViewCellListener,
		TransactionsSearchViewCell.OnTransactionsSearchViewCellListener, AccountTransactionReconcileCell.OnReconcileCelOptionsListener,
		AdapterView.OnItemClickListener, SearchThreadDelegate, TransactionsBalanceResultsDelegate, AdapterView.OnItemLongClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {

    /**
     * Used by loadFilters when no sort field has been stored yet;
     * searchThreadDidFinishSearchWithResult reloads balances only while the sort field equals
     * "date".
     */
    private static final String DEFAULT_SORT_FIELD_NAME = "date";

    /**
     * Single shared footer view that InnerAdapter returns for the trailing null entry; it is built
     * once in commonInit and never recycled into a transaction row.
     */
    private CelllTransactionsSearchFiltered cellBottomInfo;

    /**
     * While transactionArrayUpdateDisabled is true, updateTransactionsArray returns at once and
     * the create/change/delete handlers ignore their events.
     */
    private boolean                     transactionArrayUpdateDisabled = false, isAscending, transactionSearchInAllAccounts;
    /**
     * The two alert-view accounts are stored when the transfer action sheet is built, so that
     * onActionSheetClickedButtonAtIndex can return the chosen one.
     */
    private Account                     account, transferFromAccountAlertView, transferToAccountAlertView;
    private TransactionsTableViewCellListener    transactionsTableViewCellListener;
    private boolean                     isReadOnly;
    private String                      sortByFieldName, searchString;
    /**
     * transactionsArray holds the rows actually shown, after the period filter, plus an optional
     * trailing null footer; transactionsAllTimeArray holds the unfiltered search result and is
     * compared against it to decide whether the footer appears.
     */
    private List<Transaction>                  transactionsArray = new ArrayList<Transaction>(), transactionsAllTimeArray = new ArrayList<Transaction>();
    private AppSettings                 appSettings;
    /**
     * Defaults 15, 3 and 2 are the same values loadFilters falls back to; a period mask of 3 is
     * the one value for which search results are not cut by date.
     */
    private int                         transactionFilterTypeMask = 15, transactionFilterStatusMask = 3, currentFilterReconcile, transactionFilterPeriodMask = 2;
    /**
     * Zero means no row is selected; the value is a transaction id and is compared against getId()
     * of rows in getView and onItemClick.
     */
    private long                        selectedCellDataID = 0;
    private AlertDialog dialog;
    private InnerAdapter adapter;
    /**
     * Together with selectedCellDataID this decides in getView whether a recycled cell is drawn
     * expanded, so the expanded state survives scrolling and reloads.
     */
    private boolean selectedCellIsMaximized = false;
    public TransactionsBalanceResults balances;
    private TransactionsTableViewCell previousSelectedCell = null;
    /**
     * Id of the transaction left expanded, persisted in AppDelegate per account; null or 0 means
     * nothing to restore.
     */
    private Long lastExpandedTransactionBeforeExitId = null;
    /**
     * Stays true until a post queued by firstTimeLoadCheck runs, so the restore pass and
     * onItemClick can tell the initial load apart from later taps.
     */
    private boolean isFirstTimeLoad = true;
    AccountTransactionReconcileCell sectionHeaderView;
    private TransactionsSearchViewCell searchCell;
    private TransactionsFiltersViewCell filtersCell;
    private OnTransactionsTableViewControllerListener mOnTransactionsTableViewControllerListener;
    /**
     * Starts at construction time, so a past-dated-transaction alert raised within the first
     * second after construction is suppressed too.
     */
    private Date lastAlertShownTime = new Date();

    public AccountTransactionsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    public AccountTransactionsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public AccountTransactionsTableViewController(Context context) {
        super(context);
        commonInit();
    }

    /**
     * Shared by all three constructors; it builds the headers, footer and adapter, loads the
     * stored filters and registers for 13 ObdeTraManager events.
     */
    private void commonInit(){

        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        setItemsCanFocus(true);
        setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

        
        // Installs a swipe gesture that navigates back from this list.
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

        setOnItemClickListener(this);
        setOnItemLongClickListener(this);

        // Cached once here; TransactionsTableViewCellListener hands this same object to every
        // cell.
        appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

        //init header (reconcile cell, search cell, filters cell)
        sectionHeaderView = new AccountTransactionReconcileCell(getContext());
        sectionHeaderView.setOnReconcileCelOptionsListener(this);
                
        // Header order matters: onItemClick subtracts getHeaderViewsCount() to turn a list
        // position into a transactionsArray index, so the three headers occupy positions 0 to 2.
        addHeaderView(sectionHeaderView);

        searchCell = new TransactionsSearchViewCell(getContext(), this);
        searchCell.setOnTransactionsSearchViewCellListener(this);       
        addHeaderView(searchCell);

        filtersCell=new TransactionsFiltersViewCell(getContext());
        filtersCell.setOnTransactionsFiltersViewCellListener(this);
        addHeaderView(filtersCell);

        cellBottomInfo = new CelllTransactionsSearchFiltered(getContext());
        // The footer cell gets its text once; getView returns this same instance whenever it meets
        // the null entry.
        cellBottomInfo.setupCell(R.string.ALERT_SEARCH_TRANSACTIOS_FILTERED, 0);

        LayoutInflater layoutInflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        adapter=new InnerAdapter(getContext(), 0, 0, layoutInflater);

        setAdapter(adapter);

        currentFilterReconcile = 1;
        // Updates are disabled around the initial filter setup so that any search request made in
        // between returns at once; the account is not set yet at this point.
        disableTransactionArrayUpdate();
        setSearchString("");
        transactionFilterTypeMask = 15;
        transactionFilterStatusMask = 3;
        transactionFilterPeriodMask = 2;
        loadFilters();
        enableTransactionArrayUpdate();

        // Created after setAdapter; getView attaches it to every cell, so it has to exist before
        // the first layout pass runs.
        transactionsTableViewCellListener=new TransactionsTableViewCellListener();

        loadFilters();

        setSearchString("");

        // notifDetected compares notification names against exactly these strings; a name added
        // here also needs a branch there.
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_ENTERED_RECONCILE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_EXITED_RECONCILE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CATEGORY_UPDATED");
    }
    
	/**
	 * Removes the filters row from the header list, which lowers getHeaderViewsCount() by one; the
	 * scroll back to the top is delayed 10 ms so it runs after the list has laid out again.
	 */
	public void hideFilters()
	{
		removeHeaderView(filtersCell);
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateContentOffset();
				
			}
		}, 10);
	}
	
	/**
	 * Only stores the text; the caller has to call updateTransactionsArray for the new search to
	 * run.
	 */
	public void setSearchString(String searchString)
	{
		this.searchString = searchString;
	}

	/**
	 * Only stores the flag; updateTransactionsArray, reloadShowBalanceArrayDelayed and
	 * onTransactionCreated read it to choose between one account and all accounts.
	 */
	public void setTransactionSearchInAllAccounts(boolean transactionSearchInAllAccounts)
	{
		this.transactionSearchInAllAccounts = transactionSearchInAllAccounts;
	}

	/**
	 * Has to be called with a non-null account before events arrive, because most handlers compare
	 * against account.getId(). It replaces the balance source, restores a previously expanded row
	 * unless read-only, and starts both the balance load (after 100 ms) and the search.
	 */
	public void setAccount(Account account) {
		this.account = account;
		balances=TransactionsBalanceResults.createWithAccount(account);
		balances.delegate = this;
		AppDelegate delegate = (AppDelegate) getContext().getApplicationContext();
		
		lastExpandedTransactionBeforeExitId = delegate.getExpandedObject(AppDelegate.ExpandedObjectType.Account, this.account.getId());
		
		// Restoring the row only sets selection state; firstTimeLoadCheck later scrolls to it once
		// search results exist.
		if (lastExpandedTransactionBeforeExitId != null && lastExpandedTransactionBeforeExitId != 0 && !this.isReadOnly())
		{
			selectedCellDataID = lastExpandedTransactionBeforeExitId;
			selectedCellIsMaximized = true;
		}
		reloadShowBalanceArray();
		updateTransactionsArray();
	}

	/**
	 * The mask is persisted first and then the search re-runs, so the stored preferences always
	 * match the list that is about to be shown.
	 */
	public void setTransactionFilterTypeMask(int transactionFilterTypeMask)
	{
		this.transactionFilterTypeMask = transactionFilterTypeMask;
		saveFilters();
		updateTransactionsArray();
	}

	public void setTransactionFilterPeriodMask(int transactionFilterPeriodMask)
	{
		this.transactionFilterPeriodMask = transactionFilterPeriodMask;
		saveFilters();
		updateTransactionsArray();
	}

	public void setTransactionFilterStatusMask(int transactionFilterStatusMask)
	{
		this.transactionFilterStatusMask = transactionFilterStatusMask;
		saveFilters();
		updateTransactionsArray();
	}

	/**
	 * Unlike the mask setters, this persists without searching again; the caller must call
	 * updateTransactionsArray to re-sort.
	 */
	public void setSortByFieldName(String sortByFieldName)
	{
		this.sortByFieldName = sortByFieldName;
		saveFilters();	
	}
	
	/**
	 * Like setSortByFieldName, it persists without searching again.
	 */
	public void setAscending(boolean isAscending)
	{
		this.isAscending = isAscending;
		saveFilters();
	}
	
	/**
	 * Not persisted; the value is passed to the search thread as its reconcile argument and is
	 * reset to 1 on entering or leaving reconcile mode.
	 */
	public void setCurrentFilterReconcile(int currentFilterReconcile)
	{
		this.currentFilterReconcile = currentFilterReconcile;
	}
	
	/**
	 * Clears any selection and expansion; calling it after setAccount discards a row that
	 * setAccount restored, and while true saveFilters writes nothing.
	 */
	public void setIsReadOnly(boolean isReadOnly)
	{
		this.isReadOnly = isReadOnly;
		this.selectedCellDataID = 0; 
		this.selectedCellIsMaximized = false;
	}
	
	public int getTransactionFilterTypeMask()
	{
		return this.transactionFilterTypeMask;
	}
	
	public int getTransactionFilterStatusMask()
	{
		return this.transactionFilterStatusMask;
	}
	
	public int getTransactionFilterPeriodMask()
	{
		return this.transactionFilterPeriodMask;
	}
	
	public String getSortByFieldName()
	{
		return this.sortByFieldName;
	}
	
	public TransactionsSearchViewCell getSearchCell()
	{
		return this.searchCell;
	}
	
	public List<Transaction> getTransactionsArray()
	{		
		return this.transactionsArray;
	}
	
	/**
	 * Looks the transaction up again by id on each call instead of keeping an object reference, so
	 * it reflects the current database row; zero or negative ids give null.
	 */
	public Transaction getSelectedTransaction()
	{
		if (selectedCellDataID != 0 && selectedCellDataID > 0)
		{
			return DatabaseLayer.getSharedLayer().getTransactionById(selectedCellDataID);
		}
		return null;
	}
	
	public boolean isAscending()
	{
		return isAscending;
	}

	public boolean isReadOnly()
	{
		return isReadOnly;
	}

	/**
	 * The 100 ms delay batches the several triggers that can fire in one pass, such as setAccount
	 * and onTransactionCreated, onto the message queue.
	 */
	private void reloadShowBalanceArray()
	{
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				reloadShowBalanceArrayDelayed();
				
			}
		}, 100);
		
	}
	
	/**
	 * Requires balances to be non-null, which holds only after setAccount; loads either the
	 * all-accounts or the single-account balances to match the current mode.
	 */
	private void reloadShowBalanceArrayDelayed()
	{
		if(transactionSearchInAllAccounts) {
			balances.loadAllAccounts();
		} else {
			balances.load();
		}
	}

	/**
	 * Starts an asynchronous search; nothing in transactionsArray changes until
	 * searchThreadDidFinishSearchWithResult is called back.
	 */
	public void updateTransactionsArray()
	{
		if (transactionArrayUpdateDisabled)
		{
			return;
		}

		// The masks are saved and restored around the call so the widened search does not
		// overwrite what the user chose or what saveFilters stores.
		int prevType=transactionFilterTypeMask;
		int prevStatus=transactionFilterStatusMask;
		int prevPeriod=transactionFilterPeriodMask;

		// while searching, the filters are ignored for this search only
		if(searchString!=null&&searchString.length()>0&&isReadOnly!=true){
			// The overrides apply only to the arguments of this one call. The period mask is
			// restored before the results return, and the result handler skips the date cut on its
			// own whenever searchString is non-empty.
			transactionFilterTypeMask=15;
			transactionFilterStatusMask=3;
			transactionFilterPeriodMask=3;
		}

		// The listener is told before the thread starts, so it can show a busy state until
		// searchResultChanged arrives.
		if(mOnTransactionsTableViewControllerListener!=null) {
			mOnTransactionsTableViewControllerListener.didStartSearchForData();
		}
		if (this.transactionSearchInAllAccounts != true)
		{
			ObdeTraManager.sharedManager().startSearchThreadForAccountTransactionsV2(this.account, this.transactionFilterTypeMask,
					this.transactionFilterStatusMask, this.sortByFieldName, this.searchString, this.isAscending, this, this.currentFilterReconcile);
		}
		else
		{
			// In all-accounts mode every account of the current user is passed; this.account is
			// still used elsewhere for id comparisons and the expanded-row key.
			List<Account> allAccount = ObdeTraManager.sharedManager().getUser().getAccounts();
			ObdeTraManager.sharedManager().startSearchThreadForAllAccountsTransactionsV2(allAccount, this.transactionFilterTypeMask,
					this.transactionFilterStatusMask, this.sortByFieldName, this.searchString, this.isAscending, this, this.currentFilterReconcile);
		}

		transactionFilterTypeMask=prevType;
		transactionFilterStatusMask=prevStatus;
		transactionFilterPeriodMask=prevPeriod;
	}

	private void loadFilters() {
		
		// Each instance reads the same preferences file, so all non-read-only tables share one
		// stored set of filters and sort settings.
		SharedPreferences settings = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		transactionFilterTypeMask = settings.getInt("tr_tbl_filter_type", 15);
		transactionFilterStatusMask = settings.getInt("tr_tbl_filter_status", 3);
		transactionFilterPeriodMask = settings.getInt("tr_tbl_filter_period", 2);
		sortByFieldName = settings.getString("tr_tbl_sort_field", DEFAULT_SORT_FIELD_NAME); 
		isAscending =  settings.getBoolean("tr_tbl_sort_asc", false);
	}

	/**
	 * Skipped in read-only mode, so a read-only table can change its filters without touching the
	 * stored defaults; commit writes synchronously.
	 */
	private void saveFilters() {

		if (!isReadOnly)
		{
			SharedPreferences settings = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();

			prefsEditor.putInt("tr_tbl_filter_type", transactionFilterTypeMask);
			prefsEditor.putInt("tr_tbl_filter_status", transactionFilterStatusMask);
			prefsEditor.putInt("tr_tbl_filter_period", transactionFilterPeriodMask);
			prefsEditor.putString("tr_tbl_sort_field", sortByFieldName);
			prefsEditor.putBoolean("tr_tbl_sort_asc", isAscending());
			prefsEditor.commit();
		}
	}

	// a trailing null entry in transactionsArray is shown as the "results filtered" footer cell
	private void showIncompleteTransactionsListLabel()
	{
		// The null test on the last entry keeps the footer from being added twice; on an empty
		// list nothing is appended, so the footer never appears without rows.
		Transaction lastTransaction = null;
		if (transactionsArray.size() > 0)
			lastTransaction = transactionsArray.get(transactionsArray.size() - 1);
		if (lastTransaction != null)
		{
			transactionsArray.add(null);
			reloadTableData();
		}
	}

	/**
	 * Removes a trailing null footer if present; on an empty list lastTransaction is null, the
	 * remove finds nothing, and the table is reloaded anyway.
	 */
	private void hideIncompleteTransactionsListLabel()
	{
		Transaction lastTransaction = null;
		if (transactionsArray.size() > 0)
			lastTransaction = transactionsArray.get(transactionsArray.size() - 1);
		if (lastTransaction == null)
		{
			transactionsArray.remove(lastTransaction);
			reloadTableData();
		}	
	}

	public void enableTransactionArrayUpdate()
	{
		transactionArrayUpdateDisabled = false;
	}

	public void disableTransactionArrayUpdate()
	{
		transactionArrayUpdateDisabled = true;
	}
	
	/**
	 * The adapter reads transactionsArray directly, so any direct change to that list must be
	 * followed by this call before the list is drawn again.
	 */
	public void reloadTableData()
	{			
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called after every change of the result set; it decides about fast scroll and the footer,
	 * then reports the visible rows to the listener.
	 */
	private void notifyDelegateAboutSearchThreadChange()
	{
		// Fast scroll is on from 100 entries; the count includes a trailing footer, so 99
		// transactions plus the footer already turn it on.
		setFastScrollEnabled((transactionsArray.size() < 100) ? false : true);

		Transaction lastTransaction = null;
		if (transactionsArray.size() > 0)
			lastTransaction = transactionsArray.get(transactionsArray.size() - 1);
		// Counts real rows only. Example: 20 transactions plus a footer gives 20; with 35 all-time
		// results the counts differ, so the footer stays or is added.
		int transactionsArrayCount = transactionsArray.size() - ((lastTransaction == null) ? 1 : 0);
		if (transactionsAllTimeArray.size() > 0 && transactionsArrayCount > 0 && transactionsAllTimeArray.size() != transactionsArrayCount)
			showIncompleteTransactionsListLabel();
		else  
			hideIncompleteTransactionsListLabel();

		if(mOnTransactionsTableViewControllerListener != null)
		{
			// historyEmpty reflects the account's whole history, while searchResultsEmpty means
			// the search found something but the period filter left nothing visible.
			mOnTransactionsTableViewControllerListener.searchResultChanged(transactionsArray,
							account.transactionsHistoryCount() == 0, transactionsAllTimeArray.size() > 0 &&
					transactionsArrayCount <= 0);
		}
	}
	
	/**
	 * Runs on the UI thread from notifDetected; the reload is delayed 300 ms, likely so it lands
	 * after the header's size toggle and the scroll to the top.
	 */
	private void onEnterReconcile(Object notification){
		this.currentFilterReconcile = 1;
		sectionHeaderView.toggleCellSize();
		this.selectedCellDataID = 0;
		this.scrollTo(0, 0);
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				reloadTableData();			
			}
		}, 300);
	}
	
	/**
	 * Unlike entering, leaving reconcile keeps the selection and re-runs the full search 300 ms
	 * later, since reconcile taps may have changed row states.
	 */
	private void onExitReconcile(Object notification){
		this.currentFilterReconcile = 1;
		this.sectionHeaderView.toggleCellSize();
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateTransactionsArray();									
			}
		}, 300);
		
	}
	
	/**
	 * Only this table's account counts, even in all-accounts mode; the balance reload runs at
	 * once, without the 100 ms delay.
	 */
	private void onAccountChanged(Object notification){

		Account changedAccount = (Account)notification;
		if (changedAccount.getId().longValue() == this.account.getId().longValue()){
			this.reloadTableData();
			this.reloadShowBalanceArrayDelayed();
		}
		
		
	}
	
	/**
	 * Drops every row and the selection locally instead of searching, because the deleted account
	 * can no longer be searched.
	 */
	private void onAccountDeleted(Object notification){
		
		Account deletedAccount = (Account)notification;
		if (deletedAccount.getId().longValue() == this.account.getId().longValue()){
			this.selectedCellDataID = 0;
			this.transactionsArray.clear();
			this.transactionsAllTimeArray.clear();
			this.reloadTableData();
			this.reloadShowBalanceArrayDelayed();
		}
		
	}

	/**
	 * In single-account mode only transactions of this account matter; in all-accounts mode every
	 * creation does.
	 */
	private void onTransactionCreated(Object notification){

        if(transactionArrayUpdateDisabled){
            return;
        }

		Transaction transaction = (Transaction)notification;
		if (transaction.getAccount().getId().longValue() == this.account.getId().longValue()  || this.transactionSearchInAllAccounts == true)
		{
			Date fromDate = Transaction.fromDateForPeriod(transactionFilterPeriodMask);
			// A transaction dated before the start of the current period would not show, so an
			// alert explains this instead of adding a row; no alert appears while a sync is
			// running.
			if (DateHelper.isDateEarlierThanDate(transaction.getDate(), fromDate))
			{
				if (!AppDelegate.isSyncInProgress())
				{
                    // Shows at most one alert per second. lastAlertShownTime is updated even when
                    // the alert is suppressed, so creations 600 ms apart keep pushing the next
                    // alert back until there is a gap longer than 1000 ms.
                    if(new Date().getTime()-lastAlertShownTime.getTime()>1000) {
                        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                                .setMessage(R.string.ALERT_PAST_TRANSACTION_CREATED)
                                .setPositiveButton(R.string.BTN_DISMISS, null)
                                .show();
                    }
                    lastAlertShownTime=new Date();
				}
			}
			else
			{
				// Appending gives immediate feedback; the search that follows then replaces both
				// arrays with properly sorted results.
				transactionsArray.add(transaction);
				transactionsAllTimeArray.add(transaction);
				reloadTableData();
			}
			reloadShowBalanceArray();
			updateTransactionsArray();
		}
	}
	
	private void onTransactionDeleted(Object notification){

        // The event object is checked with instanceof, so a notification carrying anything but a
        // Transaction is ignored.
        if(transactionArrayUpdateDisabled!=true) {
			if (notification instanceof Transaction) {
				Transaction transaction = (Transaction) notification;
				// The loop clears the selection as soon as the selected id appears in any shown
				// row, not just the deleted one.
				for (Transaction t : transactionsArray) {
					if (t != null && selectedCellDataID == t.getId())
					{
						selectedCellDataID = 0;
						break;
					}
				}

				if (transaction != null) {
					// arrayContainsObject returns an index or -1; both arrays are searched
					// separately because the shown list can hold fewer rows than the all-time
					// list.
					int idxDelete = Transaction.arrayContainsObject(transactionsAllTimeArray, transaction);
					if (idxDelete != -1)
						transactionsAllTimeArray.remove(idxDelete);
				}
				int indexPath = Transaction.arrayContainsObject(transactionsArray, transaction);
				if (indexPath != -1) {
					transactionsArray.remove(indexPath);
					// True when only the footer or nothing is left: the search text is cleared and
					// the keyboard closed, so the user is not left with an empty search.
					if (((transactionsArray.contains(null) && transactionsArray.size() == 1) || (!transactionsArray.contains(null) && transactionsArray.size() == 0))) {
						searchString = "";
						this.searchCell.getTxtSearch().setText(searchString);
						this.searchCell.txtSearchCloseKeyboard();
						this.searchCell.setIsKeyboardVisible(false);
						this.mOnTransactionsTableViewControllerListener.keyboardDidDisappear();
					}
					reloadTableData();
					if (this.mOnTransactionsTableViewControllerListener != null) {
						// Passing null tells the listener that no transaction is selected any
						// more.
						this.mOnTransactionsTableViewControllerListener.transactionDidSelected(null);
					}

					notifyDelegateAboutSearchThreadChange();
				}
				// Balances reload even when the transaction was not shown, since a deletion
				// elsewhere can still change the running balances.
				reloadShowBalanceArray();
			}
		}
	}
	
	private void onTransactionChanged(Object notification){
		
		if (!transactionArrayUpdateDisabled)
		{
			Transaction transaction = (Transaction)notification;
			int index = Transaction.arrayContainsObject(transactionsArray, transaction);
			// A change to this account's transaction, or any change in all-accounts mode, re-runs
			// the search so that order, filters and running balance all follow the new values.
			if (transaction.getAccountId()!=null&&transaction.getAccountId().longValue() == this.account.getId().longValue() || this.transactionSearchInAllAccounts == true)
			{
				this.selectedCellDataID = 0;
				updateTransactionsArray();
			}
			else if (index != -1)
			{
				// Here the transaction was shown but now belongs to another account, so it is
				// removed from both lists locally without searching again.
				transactionsArray.remove(index);
				transactionsAllTimeArray.remove(Transaction.arrayContainsObject(transactionsAllTimeArray, transaction));
				notifyDelegateAboutSearchThreadChange();
				this.selectedCellDataID = 0;
				reloadTableData();
			}
			
			// The balance reload waits 2000 ms and then the usual 100 ms, leaving time for the
			// re-run search and for related changes to settle first.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					reloadShowBalanceArray();
					
				}
			}, 2000);
			
			
		}
	}
	
	private void onUsersSettingsChanged(Object notification){		
		this.reloadTableData();
	}
	
	private void onCategoryUpdated(Object notification){		
		this.reloadTableData();
	}
	
	/**
	 * The payload may be an Integer, where 1 marks an initial sync, or a Boolean; any other type
	 * counts as not initial and changes nothing.
	 */
	private void onSyncUpdateEnded(Object notification){		
		boolean isInitial = false;
		if (notification instanceof Integer){
			// Only the end of an initial sync turns updates back on and refreshes, matching
			// onSyncUpdateStarted, which disables them only for an initial sync.
			isInitial = (Integer)notification == 1;			
			
		}else if (notification instanceof Boolean){
			isInitial = (Boolean)notification;
		}
							
		if (isInitial){
			this.enableTransactionArrayUpdate();
			this.updateTransactionsArray();
			this.reloadShowBalanceArray();
		}
	}

	
	/**
	 * Pairs with onImportEnded, which always turns updates on again and refreshes once, instead of
	 * per imported transaction.
	 */
	private void onImportStarted(Object notification){		
		this.disableTransactionArrayUpdate();
	}
	
	private void onImportEnded(Object notification){			
		
			this.enableTransactionArrayUpdate();
			this.updateTransactionsArray();
			this.reloadShowBalanceArray();
	}
	
	private void onSyncUpdateStarted(Object notification){		
		// Unlike onSyncUpdateEnded, the payload here is cast to Integer without a type check.
		boolean isInitial = ((Integer)notification) == 1;
							
		if (isInitial){
			this.disableTransactionArrayUpdate();
		}
	}

	@Override
	public void txtSearch_TextChanged(TransactionsSearchViewCell searchCell, String text) {

		if(mOnTransactionsTableViewControllerListener != null)
		{
			mOnTransactionsTableViewControllerListener.tableTxtSearch_TextChanged(text);
		}
	}


	/**
	 * Runs when the search field's state changes. With the filters row shown and search focused, a
	 * status state of 1 searches this account only and any other state searches all accounts;
	 * without focus it returns to this account.
	 */
	@Override
	public void needsReloadBarBelowIt(TransactionsSearchViewCell searchCell) {

		filtersCell.regainStateIfNeeded();
		boolean currentSearchAllAccountsFlag=transactionSearchInAllAccounts;
		
		if(filtersCell.getVisibility()==View.VISIBLE) {
			if (searchCell.searchHasFocus()) {
				if (this.filtersCell.getStatusState()==1) {
					setTransactionSearchInAllAccounts(false);
				} else {
					setTransactionSearchInAllAccounts(true);
				}

			} else {
				setTransactionSearchInAllAccounts(false);
			}
		}

		// Searches again only when the scope flag actually changed, so focus changes that keep the
		// scope do not cause extra searches.
		if(currentSearchAllAccountsFlag!=transactionSearchInAllAccounts){
			updateTransactionsArray();
		}

	}

	@Override
	public void keyboardWillAppear(TransactionsSearchViewCell searchCell) {
		if (this.mOnTransactionsTableViewControllerListener != null)
		{
			this.mOnTransactionsTableViewControllerListener.keyboardWillAppear();
		}
	}

	@Override
	public void keyboardDidDisappear(TransactionsSearchViewCell searchCell) {
		if (this.mOnTransactionsTableViewControllerListener != null)
		{
			this.mOnTransactionsTableViewControllerListener.keyboardDidDisappear();
		}
	}

	@Override
	public void filtersGotLaunched(TransactionsFiltersViewCell cell) {
		if(this.mOnTransactionsTableViewControllerListener != null)
		{
			this.mOnTransactionsTableViewControllerListener.filtersTapped();
		}
	}
	
	@Override
	public void sortGotLaunched(TransactionsFiltersViewCell cell) {
		if(this.mOnTransactionsTableViewControllerListener != null)
		{
			this.mOnTransactionsTableViewControllerListener.sortTapped();
		}
	}

	@Override
	public boolean searchHasFocus(TransactionsFiltersViewCell cell) {

		return searchCell.searchHasFocus();
	}

	@Override
	public void tapButtonSearchInAccount(TransactionsFiltersViewCell cell) {
		if(this.mOnTransactionsTableViewControllerListener != null){
			this.mOnTransactionsTableViewControllerListener.tableTapButtonSearchInAccount();
		}
	}

	@Override
	public void tapButtonSearchAll(TransactionsFiltersViewCell cell) {
		if(this.mOnTransactionsTableViewControllerListener != null){
			this.mOnTransactionsTableViewControllerListener.tableTapButtonSearchAll();
		}
	}

	public void setOnTransactionsTableViewControllerListener(OnTransactionsTableViewControllerListener listener)
	{
		mOnTransactionsTableViewControllerListener = listener;
	}
	
	/**
	 * Handles taps in three modes. Read-only selects one row without expanding it, reconcile mode
	 * toggles the reconciled state, and the normal mode expands or collapses a row, scrolls it
	 * into view and persists the expanded row per account.
	 */
	@Override
	public void onItemClick (AdapterView<?> adapterSender, View cell, int indexPath, long id){
		
		if (cell instanceof AccountTransactionReconcileCell){
			return;
		}

		// List positions count the headers; after this step a tap on any header gives a negative
		// index and is ignored.
		indexPath -= this.getHeaderViewsCount();
		
		if (indexPath < 0)
		{
			return;
		}
		
		final Transaction transaction = transactionsArray.get(indexPath);

		if (isReadOnly)
		{	

			// A tap on the footer or on the row already selected does nothing in read-only mode.
			if (transaction == null || (selectedCellDataID == transaction.getId() && selectedCellDataID != 0))
			{
				return;
			}
			
			if (previousSelectedCell != null)
			{
				previousSelectedCell.setSelectedCell(false, isReadOnly);
				previousSelectedCell.refreshCell();
			}

			TransactionsTableViewCell transactionsCell = (TransactionsTableViewCell)cell;
			// The old cell is drawn unselected first, so at most one row shows as selected.
			transactionsCell.setSelectedCell(!transactionsCell.isSelectedCell(), isReadOnly);
			previousSelectedCell = transactionsCell;
			selectedCellDataID = transactionsCell.getTransaction().getId();

			if (mOnTransactionsTableViewControllerListener != null)
				mOnTransactionsTableViewControllerListener.transactionDidSelected(transaction);
			return;
		}

		if (transaction != null)
		{
			AppDelegate del = (AppDelegate)((Activity)getContext()).getApplication();

			// In reconcile mode a tap toggles the reconciled state through ObdeTraManager and
			// does not select or expand the row.
			if (del.isInReconcileMode())
			{
                ObdeTraManager.sharedManager().setTransactionReconciled(transaction);
                reloadTableData();

                return;
			}
			
			// The stored previousSelectedCell may be out of date after recycling, so the visible
			// children are scanned to find the view that now shows the selected id.
			if (selectedCellDataID != 0)
			{
				for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
				{
					View view = getChildAt(childIndex);
					if (view instanceof TransactionsTableViewCell)
					{
						TransactionsTableViewCell transactionCell = (TransactionsTableViewCell) view;
						if (transactionCell.getTransaction().getId() == selectedCellDataID)
						{
							previousSelectedCell = transactionCell;
							break;
						}
					}
				}
				if (previousSelectedCell != null)
				{
					previousSelectedCell.setSelectedCell(false, isReadOnly);
					previousSelectedCell.refreshCell();
					previousSelectedCell.cancelExpandAnimation();
					// A maximized previous cell is collapsed so that only one row stays expanded
					// at a time.
					if (previousSelectedCell.isMaximized())
					{
						previousSelectedCell.toggleCellSize();
					}
				}
			}

			if (cell instanceof TransactionsTableViewCell)
			{
				if (mOnTransactionsTableViewControllerListener != null)
					mOnTransactionsTableViewControllerListener.transactionDidSelected(transaction);
				
				final TransactionsTableViewCell transactionsCell = (TransactionsTableViewCell)cell;
				// selectedCellIsMaximized is set before the toggle, from the pre-toggle state, so
				// getView draws the same state when views are rebuilt.
				selectedCellIsMaximized = !transactionsCell.isMaximized();
				transactionsCell.toggleCellSize();
				transactionsCell.setSelectedCell(!transactionsCell.isMaximized(), isReadOnly);
				
				previousSelectedCell = (TransactionsTableViewCell)cell;
				
				if (!transactionsCell.isMaximized())
				{
					lastExpandedTransactionBeforeExitId = transactionsCell.getTransaction().getId();
					// Row positions are estimated as 44 dp per list position plus 108 dp for the
					// expansion. Example: indexPath 5 with 3 headers gives 8*44+108 = 460 dp for
					// pxMax and 352 dp for pxMin, converted to pixels.
					final int pxMax = (int)GraphicsHelper.pxFromDp(getContext(), ((indexPath + this.getHeaderViewsCount()) * 44 + 108));
					final int pxMin = (int)GraphicsHelper.pxFromDp(getContext(), (indexPath + this.getHeaderViewsCount()) * 44);

					// If the expanded row would extend past the list's height, the list scrolls to
					// the next position; otherwise, when scrolled above the row's top, it scrolls
					// to the previous one. Both wait 280 ms, likely for the expand animation.
					if (pxMax > this.getMeasuredHeight()){

						final int scrollPosition = indexPath + this.getHeaderViewsCount() + 1;						
						
						postDelayed(new Runnable() {
							
							@Override
							public void run() {
								smoothScrollToPosition(scrollPosition);
								
							}
						}, 280);
						
						
                    }else if (getScrollY() < pxMin) {
                    		final int scrollPosition = indexPath + this.getHeaderViewsCount() - 1;
                		
                	postDelayed(new Runnable() {
						
						@Override
						public void run() {
							smoothScrollToPosition(scrollPosition);
							
						}
					}, 280);
                }
				}
				selectedCellDataID = transactionsCell.getTransaction().getId();
				
				// Collapsing clears the stored id, except during the first load, so a restore in
				// progress is not wiped by the first pass.
				if (transactionsCell.isMaximized())
				{
					if (!isFirstTimeLoad)			
						lastExpandedTransactionBeforeExitId = 0l;
				}
				else
				{
					lastExpandedTransactionBeforeExitId = transactionsCell.getTransaction().getId();	
				}
				
				AppDelegate delegate = (AppDelegate) getContext().getApplicationContext();
				// Saved per account in AppDelegate and read back by setAccount, so the expanded
				// row comes back the next time the account is opened.
				delegate.putExpandedObject(AppDelegate.ExpandedObjectType.Account, account.getId(), lastExpandedTransactionBeforeExitId, transactionsCell.isMaximized());
				
			}
		}
	}
	
	/**
	 * Used by hideFilters after the filters header is removed.
	 */
	private void updateContentOffset(){
		this.scrollTo(0, 0);
	}
	
	@Override
	public void tapShowReconcileOptions() {
		if (this.mOnTransactionsTableViewControllerListener != null)
		{
			this.mOnTransactionsTableViewControllerListener.reconcileTapped();
		}
	}

	/**
	 * Observers may be called off the main thread, so every handler is run through runOnUiThread;
	 * this needs the view's context to be an Activity.
	 */
	@Override
	public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {

		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
					onTransactionCreated(notifObject);
					// Runs after onTransactionCreated, so the transfer action sheet appears after
					// any past-date alert.
					checkIfTransferBetweenAccountsOtherThanThisOne(notifObject, userInfo);
				} else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
					onTransactionChanged(notifObject);
				} else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
					onTransactionDeleted(notifObject);
				} else if (notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED")) {
					onAccountChanged(notifObject);
				} else if (notificationName.equals("MWM_EVENT_ACCOUNT_DELETED")) {
					onAccountDeleted(notifObject);
				} else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
					onSyncUpdateStarted(notifObject);
				} else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
					onSyncUpdateEnded(notifObject);
				} else if (notificationName.equals("MWM_EVENT_IMPORT_STARTED")) {
					onImportStarted(notifObject);
				} else if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
					onImportEnded(notifObject);
				} else if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
					onUsersSettingsChanged(notifObject);
				} else if (notificationName.equals("MWM_EVENT_ACCOUNT_ENTERED_RECONCILE")) {
					onEnterReconcile(notifObject);
				} else if (notificationName.equals("MWM_EVENT_ACCOUNT_EXITED_RECONCILE")) {
					onExitReconcile(notifObject);
				} else if (notificationName.equals("MWM_EVENT_CATEGORY_UPDATED")) {
					onCategoryUpdated(notifObject);
				}

			}

		});

	}

	/**
	 * Replaces the whole shown list with the new results; any footer is dropped here and re-added
	 * by notifyDelegateAboutSearchThreadChange if still needed.
	 */
	@Override
	public void searchThreadDidFinishSearchWithResult(
			SearchThreadHandler thread, List<Transaction> resultsArray,
			boolean isEmptySource){

		transactionsArray.clear();

		if (isReadOnly()){

			// Read-only tables keep only withdraw transactions; the narrowed list also becomes the
			// all-time list, so the footer compares like with like.
			List<Transaction> array=new ArrayList<Transaction>();
			for(Transaction tr:resultsArray){
				if(tr.getTransactionType().equals("WithdrawTransaction")){
					array.add(tr);
				}
			}
			resultsArray=array;
		}
		
		// Period mask 3 and an active search both skip the date cut. Otherwise a row is kept when
		// its date is on or after fromDateForPeriod, so a row dated exactly on the start date
		// stays.
		if (transactionFilterPeriodMask == 3)
		{
			transactionsArray.addAll(resultsArray);
		}
		else
		{
			if (searchString != null && searchString.length() > 0)
			{
				transactionsArray.addAll(resultsArray);
			}
			else
			{
				List<Transaction> periodFilteredArray = new ArrayList<Transaction>();
				Date fromDate = Transaction.fromDateForPeriod(transactionFilterPeriodMask);
				for (Transaction transaction : resultsArray)
				{
					if (DateHelper.isDateLaterOrSameAsDate(transaction.getDate(), fromDate))
					{
						periodFilteredArray.add(transaction);
					}
				}
				transactionsArray.addAll(periodFilteredArray);
			}
		}
		
		transactionsAllTimeArray.clear();
		transactionsAllTimeArray.addAll(resultsArray);
		reloadTableData();	
		
		// Posted so that the restore scroll runs after the adapter change has been laid out.
		post(new Runnable() {
			
			@Override
			public void run() {
				firstTimeLoadCheck();
				
			}
		});
		
		// Balances are reloaded only for date sorting, as the running balance follows that order.
		if (sortByFieldName.equals("date"))
		{
			reloadShowBalanceArray();
		}
		
		notifyDelegateAboutSearchThreadChange();
	}
	
	/**
	 * On the first load, scrolls to the row that setAccount restored, matched by id and offset by
	 * the header count; read-only tables skip the restore.
	 */
	private void firstTimeLoadCheck(){
		if (isFirstTimeLoad && lastExpandedTransactionBeforeExitId != null && lastExpandedTransactionBeforeExitId != 0l && isReadOnly()!=true)
		{
			int childCount = transactionsArray.size();
			for (int i = 0; i <childCount; i++){
				
				if (transactionsArray.get(i) != null && transactionsArray.get(i).getId().longValue() == lastExpandedTransactionBeforeExitId.longValue())
				{
					setSelection(i + getHeaderViewsCount());
					break;
				}
			}
		}
		
		
		// Clearing the flag in a later post keeps it true through the taps and layout passes
		// already queued for this load.
		post(new Runnable() {
			
			@Override
			public void run() {
				isFirstTimeLoad = false;
				
			}
		});
	}

	@Override
	public void searchThreadDidFinishSearchWithResultScheduled(
			SearchThreadHandler thread, List<ScheduledTransactionHandler> resultsArray,
			boolean isEmptySource) {
		
	}

	/**
	 * Called by TransactionsBalanceResults once balances are ready; a full redraw lets each cell
	 * fetch its balance through balanceForTransaction.
	 */
	@Override
	public void balancesUpdated(TransactionsBalanceResults transactionsBalanceResults) {
            this.reloadTableData();
	}

	/**
	 * Long-press on a transaction row opens its options, except in reconcile mode, in read-only
	 * mode or on headers and the footer. It always returns true, which consumes the press so no
	 * click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
	   
			AppDelegate del = (AppDelegate)((Activity)getContext()).getApplication();
			if (!del.isInReconcileMode())
			{
				if (!this.isReadOnly() && position >= this.getHeaderViewsCount())
				{
					Transaction transaction = adapter.getItem(position - this.getHeaderViewsCount());							
					if (transaction != null)
					{
						TransactionsTableViewCell cell = (TransactionsTableViewCell)v;				
						cell.tapOptionsButton(true);
					}
				}
			}
		
		return true;
	}
	
	/**
	 * Offers navigation when a transfer was created between two other accounts: only manual
	 * transfers, not scheduled ones (no userInfo) and not during a sync update, where neither side
	 * is this table's account.
	 */
	private void checkIfTransferBetweenAccountsOtherThanThisOne(Object objNotif,Object objNotifInfo){
		
		Transaction transaction = (Transaction)objNotif;	
		ScheduledTransactionHandler scheduledTransaction=(ScheduledTransactionHandler)objNotifInfo;
		if (scheduledTransaction == null && transaction.getTransactionType().equals("TransferWithdrawTransaction") && ObdeTraActivity.isSyncUpdate != true)
		{
			if (transaction.getAccountId().longValue() != this.account.getId().longValue() && transaction.getRecipientAccountId().longValue() != this.account.getId().longValue()){
				
				this.transferFromAccountAlertView = transaction.getAccount();
				this.transferToAccountAlertView = transaction.getRecipientAccount();                               

				String message = this.getResources().getString(R.string.ALERT_SUCCESSFUL_TRANSFER_A_B, transaction.getAccount().getName(), transaction.getRecipientAccount().getName());
				String button1Str=String.format("%s %s",getResources().getString(R.string.BTN_OPEN), transaction.getAccount().getName());
				String button2Str=String.format("%s %s",getResources().getString(R.string.BTN_OPEN), transaction.getRecipientAccount().getName());
				ActionSheetLikeViewButtons actionSheet=new ActionSheetLikeViewButtons(getContext());
				// Button order sets the index handled in onActionSheetClickedButtonAtIndex: 0
				// opens the source account, 1 the recipient.
				actionSheet.setButtonTitles(new String[]{button1Str,button2Str});
				actionSheet.setCancelButtonTitle(R.string.BTN_OK);
				actionSheet.setOnActionSheetListener(this);
				actionSheet.setTag("CUSTOM");
				dialog=new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
						.setTitle(message)
						.setView(actionSheet)
						.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						dialog.dismiss();
					}
				});

			}			
		}
	}



	/**
	 * Forwards cell actions to the table's listener and supplies the shared AppSettings; hiding
	 * details is handled here by clearing the selection.
	 */
	private class TransactionsTableViewCellListener implements TransactionsTableViewCell.OnTransactionsTableViewCell
	{

		@Override
		public void wantClearTransaction(TransactionsTableViewCell cell, Transaction transaction) {
			if (mOnTransactionsTableViewControllerListener != null)
			{
				mOnTransactionsTableViewControllerListener.wantClearTransaction(transaction);
			}
		}

		@Override
		public void wantDuplicateTransaction(TransactionsTableViewCell cell,
				Transaction transaction) {
			if (mOnTransactionsTableViewControllerListener != null)
			{
				mOnTransactionsTableViewControllerListener.wantDuplicateTransaction(transaction);
			}
		}

		@Override
		public void wantEditTransaction(TransactionsTableViewCell cell,
                                        Transaction transaction) {
			if (mOnTransactionsTableViewControllerListener != null)
			{
				mOnTransactionsTableViewControllerListener.wantEditTransaction(transaction);
			}
		}

		@Override
		public void wantDeleteTransaction(TransactionsTableViewCell cell,
				Transaction transaction) {
			if (mOnTransactionsTableViewControllerListener != null)
			{
				mOnTransactionsTableViewControllerListener.wantDeleteTransaction(transaction);
			}
		}

		@Override
		public void wantMakeScheduledTransaction(TransactionsTableViewCell cell,
				Transaction transaction) {
			if (mOnTransactionsTableViewControllerListener != null)
			{
				mOnTransactionsTableViewControllerListener.wantMakeScheduledTransaction(transaction);
			}
		}

		@Override
		public void wantMakeRefundTransaction(TransactionsTableViewCell cell,
				Transaction transaction) {
			if (mOnTransactionsTableViewControllerListener != null)
			{
				mOnTransactionsTableViewControllerListener.wantMakeRefundTransaction(transaction);
			}			
		}
		@Override
		public void wantHideTransactionDetails(TransactionsTableViewCell cell,
				Transaction transaction) {
			// Clearing the id means the next getView draws no row as selected or expanded.
			selectedCellDataID = 0;
						
			int index = Transaction.arrayContainsObject(transactionsArray, transaction);
			
			// Only checked when Java assertions are on; otherwise the lookup has no effect.
			assert(index != -1);
		}

		@Override
		public void wantMakeRefundFromIncome(TransactionsTableViewCell cell,
				Transaction transaction) {
			if (mOnTransactionsTableViewControllerListener != null)
			{
				mOnTransactionsTableViewControllerListener.wantMakeRefundFromIncome(transaction);
			}
		}
	
		@Override
		public AppSettings getAppSettings() {
			return appSettings;
		}

		@Override
		public void wantViewTransactionImage(TransactionsTableViewCell cell,
				Transaction transaction, int imageNum) {
			if (mOnTransactionsTableViewControllerListener != null)
			{
				mOnTransactionsTableViewControllerListener.wantViewTransactionImage(transaction, imageNum);
			}
		}
	}

    /**
     * The backing list handed to ArrayAdapter stays empty; getCount, getItem and getView read
     * transactionsArray instead, so the resource ids passed in are never used.
     */
    private class InnerAdapter extends ArrayAdapter<Transaction> {

        private LayoutInflater layoutInflater;

        public InnerAdapter(Context context, int resource, int textViewResourceId,LayoutInflater layoutInflater) {
            super(context, resource, textViewResourceId);
            this.layoutInflater=layoutInflater;
        }

        @Override
        public int getCount() {
            return transactionsArray.size();
        }

        @Override
        public Transaction getItem(int position) {
            return transactionsArray.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Transaction transaction=transactionsArray.get(position);
            RelativeLayout layout=null;

            // A null entry gets the shared footer; a recycled view is reused only if it is a
            // TransactionsTableViewCell, so the footer is never rebound as a row.
            if(transaction!=null) {

                TransactionsTableViewCell cell=null;

                if(convertView instanceof TransactionsTableViewCell){
                    cell=(TransactionsTableViewCell)convertView;
                    layout=cell;
                }
                if(layout==null){
                    cell=new TransactionsTableViewCell(getContext(),layoutInflater);
                    layout=cell;
                }

                // Recycled cells may still be expanded from another transaction; they are
                // collapsed without animation unless they show the selected, maximized
                // transaction.
                if (cell.isMaximized() && (selectedCellDataID != transaction.getId() || selectedCellIsMaximized == false))
                {
                    cell.minimizeCellWithoutAnimation();
                }
                cell.setOnTransactionsTableViewCell(transactionsTableViewCellListener);
                // Without a balance source, as before setAccount, the row shows a balance of 0.0.
                Double bal=0.0;
                if(balances!=null){
                    bal=balances.balanceForTransaction(transaction);
                }
                cell.setTransactionWithBalance(transaction, position, bal);
                // Maximizing comes after setTransactionWithBalance, so the cell already has its
                // transaction when it expands.
                if (selectedCellDataID == transaction.getId() && selectedCellIsMaximized == true)
                {
                    cell.maximizeCellWithoutAnimation();
                }
                cell.setSelectedCell((selectedCellDataID == transaction.getId() && selectedCellIsMaximized == true), false);
            }else{
                layout=cellBottomInfo;
            }

            return layout;
        }

    }

	/**
	 * Callbacks from the table to its host: selection, row actions, search and filter taps,
	 * keyboard visibility and search progress.
	 */
	public static interface OnTransactionsTableViewControllerListener
	{
		void transactionDidSelected(Transaction transaction);
		void wantDeleteTransaction(Transaction transaction);
		void wantDuplicateTransaction(Transaction transaction);
		void wantMakeScheduledTransaction(Transaction transaction);
		void wantClearTransaction(Transaction transaction);
		void wantEditTransaction(Transaction transaction);
		void wantMakeRefundTransaction(Transaction transaction);
		void wantMakeRefundFromIncome(Transaction transaction);
		void reconcileTapped();
		void wantViewTransactionImage(Transaction transaction, int imgNum);
		/**
		 * historyEmpty and searchResultsEmpty are computed in
		 * notifyDelegateAboutSearchThreadChange; the list passed in may end with a null footer
		 * entry.
		 */
		void searchResultChanged(List<Transaction> transactionsList, boolean historyEmpty, boolean searchResultsEmpty);
		void tableTxtSearch_TextChanged(String text);
		void tableTapButtonSearchInAccount();
		void tableTapButtonSearchAll();
		void filtersTapped();
		void sortTapped();
		void keyboardWillAppear();
		void keyboardDidDisappear();
		void didStartSearchForData();
		UIThemedTextFieldMultisize getTxtWorkaround();
	}

    /**
     * Returns the chosen account to the calling activity under the key
     * "accountDidSelectedFromSideBar" and goes back; an index other than 0 or 1 returns an intent
     * without that extra.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        Intent intent = new Intent();
        if (buttonIndex == 0) {
            intent.putExtra("accountDidSelectedFromSideBar", transferFromAccountAlertView);
        } else if (buttonIndex == 1) {
            intent.putExtra("accountDidSelectedFromSideBar", transferToAccountAlertView);
        }

        ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
        ((Activity) getContext()).onBackPressed();
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        dialog.dismiss();
    }

}
