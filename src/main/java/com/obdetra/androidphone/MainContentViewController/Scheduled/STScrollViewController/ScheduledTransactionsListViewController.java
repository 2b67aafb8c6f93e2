/*
 * A list view of scheduled transactions split into two sections: those due on or before a chosen
 * date, and all the others. Above them sit header rows for a search field, filter and sort
 * buttons, and a calendar. Changing the search text, date or type filter calls
 * updateTransactionsArray, which asks the shared manager for a search with this view as delegate.
 * The result callback fills the two lists that the inner adapter draws between two ribbon rows.
 * Filter masks persist in shared preferences and sort settings in the user's app settings; cell
 * actions and data-change notifications are passed on to an outside listener or turned into a
 * reload.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled.STScrollViewController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.MainContentViewController.Scheduled.Calendar.CalendarContainerView;
import com.obdetra.androidphone.MainContentViewController.Scheduled.Filters.ScheduledTransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadHandler;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.ScheduledTransactionSearchHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own search delegate, search-cell listener, button click listener and notification
 * observer, so every outside event comes back into this one object.
 */
public class ScheduledTransactionsListViewController extends ListView implements SearchThreadDelegate, TransactionsSearchViewCell.OnTransactionsSearchViewCellListener,
        View.OnClickListener, NotificationObserver {

    /**
     * Used when the app settings hold an empty sort attribute or setSortByFieldName gets an empty
     * string; sortTapped also maps a stored "executeDate" to this field.
     */
    public static final String DEFAULT_SORT_FIELD_NAME = "firstWaitingExecuteDate";

    private InnerAdapter adapter;

    /**
     * While true, the result callback puts every result in the others list, the calendar and
     * ribbon labels are hidden, and setIsSearchMode clears the date to show.
     */
    private boolean isSearchMode = false;

    /**
     * Always stored trimmed; a non-empty value makes updateTransactionsArray reset the masks to
     * their defaults for that one search.
     */
    private String searchString = "";
    /**
     * Stored under "tr_st_tbl_filter_type". Only this mask is passed to the search thread; the
     * status mask is used only by the local search helper that builds the others list.
     */
    private int transactionFilterTypeMask = 15;

    private int transactionFilterStatusMask = 3;
    /**
     * Only reset, loaded and saved here; no search reads it.
     */
    private int transactionFilterPeriodMask = 3;


    /**
     * The value "amount" selects an absolute-amount sort for the others list; any other name goes
     * to the generic field sort.
     */
    private String sortByFieldName = "";
    private boolean isAscending = false;

    /**
     * Adapter positions are derived from the sizes of these two lists, so they must only change
     * together with a notifyDataSetChanged, as the result callback does.
     */
    private List<ScheduledTransactionHandler> dateTransactionsArray = new ArrayList<>();
    private List<ScheduledTransactionHandler> othersTransactionsArray = new ArrayList<>();
    /**
     * Null in search mode, in which case no result goes into the date list.
     */
    private Date transactionsDateToShow;

    /**
     * While set, updateTransactionsArray skips the search but still refreshes the ribbons.
     */
    private boolean transactionArrayUpdateDisabled;

    private OnScheduledTransactionsListViewControllerListener mOnScheduledTransactionsListViewControllerListener;
    /**
     * One instance shared by every row cell; each bind in getView attaches it again.
     */
    private ScheduledTransactionsScrollViewCellListener scheduledTransactionsScrollViewCellListener;

    /**
     * The ribbons are not list header views: the adapter returns them as rows 0 and
     * dateTransactionsArray.size() + 1.
     */
    private View layoutDateRibbon;
    private TextView dateRibbonLabel;
    private View layoutOtherRibbon;
    private TextView otherRibbonLabel;
    private CalendarContainerView calendarContainer;
    private TransactionsSearchViewCell searchCell;
    private TextView typeButton;
    private TextView sortButton;

    /**
     * The cell listener and date are set before commonInit, because commonInit installs the
     * adapter and starts the first search.
     */
    public ScheduledTransactionsListViewController(Context context) {
        super(context);
        scheduledTransactionsScrollViewCellListener = new ScheduledTransactionsScrollViewCellListener();
        transactionsDateToShow = new Date();
        commonInit();
    }

    public ScheduledTransactionsListViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        scheduledTransactionsScrollViewCellListener = new ScheduledTransactionsScrollViewCellListener();
        transactionsDateToShow = new Date();
        commonInit();
    }

    public ScheduledTransactionsListViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scheduledTransactionsScrollViewCellListener = new ScheduledTransactionsScrollViewCellListener();
        transactionsDateToShow = new Date();
        commonInit();
    }


    /**
     * Header views are added before setAdapter, as ListView has long required, and filters are
     * loaded before the first search so it uses the stored masks.
     */
    private void commonInit() {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        setItemsCanFocus(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // The list swipe gesture is wired up here rather than by the caller.
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

        // Registered once per instance, at construction.
        addNotifications();

        Typeface font = Typeface.SANS_SERIF;

        // adding search cell
        searchCell = new TransactionsSearchViewCell(getContext(), this);
        searchCell.setOnTransactionsSearchViewCellListener(this);
        // Three header views come before adapter rows, in this order: search cell, filter and sort
        // buttons, then the calendar wrapped in a LinearLayout.
        this.addHeaderView(searchCell);

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // adding 2 filters buttons (Filter By button and Sort button)
        View cell_filters_2_buttons = vi.inflate(R.layout.cell_filters_2_buttons, null);
        typeButton = (TextView) cell_filters_2_buttons.findViewById(R.id.btnFilter1);
        typeButton.setOnClickListener(this);
        typeButton.setText(R.string.LBL_FILTER1);
        typeButton.setTypeface(font);
        sortButton = (TextView) cell_filters_2_buttons.findViewById(R.id.btnFilter2);
        sortButton.setOnClickListener(this);
        sortButton.setTypeface(font);
        this.addHeaderView(cell_filters_2_buttons);

        // adding calendar
        calendarContainer = new CalendarContainerView(getContext());
        // The date navigator row is inflated here and handed to the calendar container, which
        // places it.
        calendarContainer.addDateSelectionView(vi.inflate(R.layout.component_calendar_date_navigator, null));
        LinearLayout ll = new LinearLayout(getContext());
        ll.addView(calendarContainer);
        this.addHeaderView(ll);

        // adding first title
        layoutDateRibbon = vi.inflate(R.layout.header_scheduled_transaction_scrollview, null);
        dateRibbonLabel = (TextView) layoutDateRibbon.findViewById(R.id.dateLabel);
        dateRibbonLabel.setText(R.string.BTN_TODAY);
        dateRibbonLabel.setTypeface(font);

        // adding second title
        layoutOtherRibbon = vi.inflate(R.layout.header_scheduled_transaction_scrollview, null);
        otherRibbonLabel = (TextView) layoutOtherRibbon.findViewById(R.id.dateLabel);
        otherRibbonLabel.setText(R.string.LBL_ALL_OTHERS);
        otherRibbonLabel.setTypeface(font);

        // custom fonts
        GraphicsHelper.applyCustomFont(getContext(), calendarContainer);

        // With no search running yet, loadFiltersSettings only fills in fields; the search comes
        // from the setTransactionsDateToShow call below.
        loadFiltersSettings();

        // Resource ids are 0 because getView builds every row itself; the adapter's own item
        // storage is never filled.
        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);


        // The update flag is enabled again by now, so this starts the first real search.
        setTransactionsDateToShow(new Date());
    }


    /**
     * Updates are disabled for the whole load, so setSearchString("") can't start a search with
     * half-loaded settings. It doesn't start one after enabling either; the caller must call
     * updateTransactionsArray or a setter that does.
     */
    public void loadFiltersSettings() {
        disableTransactionArrayUpdate();

        AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

        //Sort
        if (appSettings.getScheduledTransactionsHistorySortAttr().equals(""))
            appSettings.setScheduledTransactionsHistorySortAttr(DEFAULT_SORT_FIELD_NAME);

        // An empty stored attribute was replaced with the default just above and written back into
        // the app settings, so the settings and this field agree.
        setSortByFieldName(appSettings.getScheduledTransactionsHistorySortAttr());
        setIsAscending(appSettings.getScheduledTransactionsHistorySortAsc());

        setSearchString("");

        // The period mask is reset first so that a missing preference key leaves the default in
        // place instead of the last value.
        transactionFilterPeriodMask = 3;

        loadFilters();

        enableTransactionArrayUpdate();
    }

    /**
     * Each key is read only if present, so a missing key keeps the field's current value rather
     * than the getInt fallback. The result tells whether a type mask was ever stored.
     */
    private boolean loadFilters() {
        SharedPreferences appPrefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

        if (appPrefs.contains("tr_st_tbl_filter_type"))
            transactionFilterTypeMask = appPrefs.getInt("tr_st_tbl_filter_type", 15);

        if (appPrefs.contains("tr_st_tbl_filter_status"))
            transactionFilterStatusMask = appPrefs.getInt("tr_st_tbl_filter_status", 3);

        if (appPrefs.contains("tr_st_tbl_filter_period"))
            transactionFilterPeriodMask = appPrefs.getInt("tr_st_tbl_filter_period", 3);

        return appPrefs.contains("tr_st_tbl_filter_type");
    }


    private boolean isTransactionsArrayUpdateEnabled() {
        return !transactionArrayUpdateDisabled;
    }

    /**
     * A plain boolean, not a counter, so nested disable/enable pairs would turn updates back on at
     * the first enable.
     */
    private void disableTransactionArrayUpdate() {
        transactionArrayUpdateDisabled = true;
    }

    private void enableTransactionArrayUpdate() {
        transactionArrayUpdateDisabled = false;
    }


    /**
     * Saves all three masks, not just the type mask, and then searches again.
     */
    public void setTransactionFilterTypeMask(int typeMask) {
        transactionFilterTypeMask = typeMask;
        saveFilters();
        updateTransactionsArray();
    }

    /**
     * Only stores the name, with no new search; fieldName must not be null, since length() is
     * called on it.
     */
    public void setSortByFieldName(String fieldName) {
        this.sortByFieldName = fieldName;
        if (this.sortByFieldName.length() <= 0)
            this.sortByFieldName = DEFAULT_SORT_FIELD_NAME;
    }

    /**
     * Only stores the order; a new search happens on the next updateTransactionsArray.
     */
    public void setIsAscending(boolean isAscending) {
        if (this.isAscending != isAscending)
            this.isAscending = isAscending;
    }

    /**
     * commit writes synchronously, so the three keys are on disk before the following search.
     */
    private void saveFilters() {

        SharedPreferences appPrefs = this.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPrefs.edit();

        prefsEditor.putInt("tr_st_tbl_filter_type", transactionFilterTypeMask);
        prefsEditor.putInt("tr_st_tbl_filter_status", transactionFilterStatusMask);
        prefsEditor.putInt("tr_st_tbl_filter_period", transactionFilterPeriodMask);

        prefsEditor.commit();
    }

    public int getTransactionFilterTypeMask() {
        return transactionFilterTypeMask;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String str) {
        // Compares trimmed strings, so going from "rent" to "rent " starts no search; a null str
        // would throw on trim().
        if (!searchString.trim().equals(str.trim())) {
            searchString = str.trim();
            updateTransactionsArray();
        }
    }

    public CalendarContainerView getCalendarContainer() {
        return calendarContainer;
    }

    /**
     * Starts no search itself. On leaving search mode the date comes from the listener; with no
     * listener the date stays null, as entering search mode left it.
     */
    public void setIsSearchMode(boolean isSearchMode) {
        this.isSearchMode = isSearchMode;

        if (isSearchMode) {
            transactionsDateToShow = null;
        } else if (mOnScheduledTransactionsListViewControllerListener != null) {
            transactionsDateToShow = mOnScheduledTransactionsListViewControllerListener.getCalendarViewControllerDateToShow();
        }
    }


    public boolean isAscending() {
        return isAscending;
    }

    public boolean isSearchMode() {
        return isSearchMode;
    }


    /**
     * Applies search-mode visibility and the date ribbon text. Visibility only changes once the
     * list has at least three child views, so calls made before layout only set text.
     */
    public void reloadScrollViewData() {
        if (dateRibbonLabel != null) {
            if (this.getChildAt(2) != null) {
                if (isSearchMode) {
                    calendarContainer.setVisibility(GONE);
                    dateRibbonLabel.setVisibility(GONE);
                    otherRibbonLabel.setVisibility(GONE);
                } else {
                    calendarContainer.setVisibility(VISIBLE);
                    dateRibbonLabel.setVisibility(VISIBLE);
                    otherRibbonLabel.setVisibility(VISIBLE);
                }
            }

            // Ribbon text is "today", "yesterday" or a formatted date; the formatted form is used
            // only for a non-null date.
            if (DateHelper.isTodayDate(transactionsDateToShow)) {
                dateRibbonLabel.setText(R.string.BTN_TODAY);
            } else if (DateHelper.isYesterdayDate(transactionsDateToShow)) {
                dateRibbonLabel.setText(R.string.LBL_YESTERDAY);
            } else if (transactionsDateToShow != null)
                dateRibbonLabel.setText(DateHelper.stringDateValue(transactionsDateToShow));

            // In search mode the others ribbon text is left as it was.
            if (!isSearchMode)
                otherRibbonLabel.setText(R.string.LBL_ALL_OTHERS);
        }

    }

    /**
     * Flip states are stored by adapter position, and those positions point at other transactions
     * once the lists change, so they are dropped before the redraw.
     */
    private void updateCellsInVisibleRange() {
        adapter.clearFlippedTransactionsCells();

        adapter.notifyDataSetChanged();
    }

    /* Calendar View Controller Delegate Methods ---------------------------------------------*/
    public void didSelectDate(Date date) {
        setTransactionsDateToShow(date);
    }


    public void setTransactionsDateToShow(Date date) {
        // Also called once at the end of commonInit.
        transactionsDateToShow = date;
        updateTransactionsArray();
    }

    /* Get transactions array ------------------------------------------------------------*/
    public void updateTransactionsArray() {

        // The masks are changed only for the call below and put back right after. The result
        // callback therefore reads the saved masks, not the defaults, when it builds the others
        // list.
        if (isTransactionsArrayUpdateEnabled()) {
            int prevTransactionFilterTypeMask = transactionFilterTypeMask;
            int prevTransactionFilterStatusMask = transactionFilterStatusMask;
            int prevTransactionFilterPeriodMask = transactionFilterPeriodMask;

            // a text search ignores the filters for this run only
            if (searchString.length() > 0) {
                transactionFilterTypeMask = 15;

                transactionFilterStatusMask = 3;
                transactionFilterPeriodMask = 3;
            }

            // The listener hears that a search started before the request goes out, so it can show
            // progress ahead of any results.
            if (mOnScheduledTransactionsListViewControllerListener != null)
                mOnScheduledTransactionsListViewControllerListener.scheduledScrollViewControllerDidStartSearch(this);

            // Results come back through searchThreadDidFinishSearchWithResultScheduled on this
            // object.
            ObdeTraManager.sharedManager().startSearchThreadForScheduledTransactionsType(transactionFilterTypeMask, transactionsDateToShow, sortByFieldName,
                    searchString, isAscending, this);


            transactionFilterTypeMask = prevTransactionFilterTypeMask;
            transactionFilterStatusMask = prevTransactionFilterStatusMask;
            transactionFilterPeriodMask = prevTransactionFilterPeriodMask;
        }
        // Runs even while updates are disabled, so the ribbon labels follow date and mode changes.
        reloadScrollViewData();
    }

    /**
     * Only scheduled-transaction results are used by this list.
     */
    @Override
    public void searchThreadDidFinishSearchWithResult(SearchThreadHandler searchThread, List<Transaction> resultsArray, boolean emptyTransactionsSource) {
    }

    @Override
    public void searchThreadDidFinishSearchWithResultScheduled(SearchThreadHandler searchThread, List<ScheduledTransactionHandler> resultsArray,
                                                               boolean emptyTransactionsSource) {
        // Both lists are rebuilt from scratch on every result; nothing carries over from the
        // previous search.
        dateTransactionsArray.clear();
        othersTransactionsArray.clear();

        // Search all others
        if (!isSearchMode) {
            // keep only transactions due on or before the shown date
            for (int i = 0; i < resultsArray.size(); i++) {
                ScheduledTransactionHandler scheduledTransaction = resultsArray.get(i);

                // A transaction joins the date list only if both dates are non-null and it is due
                // earlier than, or on, the shown date. Example: shown date the 10th, due the 8th
                // goes to the date list; due the 12th does not.
                if (scheduledTransaction.firstWaitingExecuteDate() != null && transactionsDateToShow != null)
                    if (DateHelper.isDateEarlierThanDate(scheduledTransaction.firstWaitingExecuteDate(), transactionsDateToShow)
                            || DateHelper.isDateSameAsDate(scheduledTransaction.firstWaitingExecuteDate(), transactionsDateToShow, true)) {
                        dateTransactionsArray.add(resultsArray.get(i));
                    }
            }

            // others array
            List<ScheduledTransactionHandler> allScheduledTransactions = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();
            // The others list does not come from resultsArray: it starts from the manager's full
            // scheduled list, filtered here by the current search string and the type and status
            // masks.
            ScheduledTransactionSearchHelper searchHelper = new ScheduledTransactionSearchHelper();
            searchHelper.searchString = searchString;
            searchHelper.transactionTypeMask = transactionFilterTypeMask;
            searchHelper.transactionStatusMask = transactionFilterStatusMask;
            allScheduledTransactions = searchHelper.searchTransactions(allScheduledTransactions);

            // removeAll matches by equals, so anything already in the date list is left out of the
            // others list.
            allScheduledTransactions.removeAll(dateTransactionsArray);

            // Copied into a fresh list before sorting, so the sort helpers get a list owned here.
            List<ScheduledTransactionHandler> allOthers = new ArrayList<>(allScheduledTransactions);

            // Example: sorting by "amount" ascending puts -50 after 20, because absolute values
            // are compared.
            if (sortByFieldName.equals("amount"))
                allOthers = ArrayHelper.sortScheduledTransactionHandlerArrayByAbsAmount(allOthers, isAscending);
            else
                allOthers = ArrayHelper.sortScheduledTransactionArray(allOthers, sortByFieldName, isAscending);

            othersTransactionsArray.addAll(allOthers);
        } else {
            // In search mode the date list stays empty, so the others ribbon follows row 0
            // directly at position 1.
            othersTransactionsArray.addAll(resultsArray);
        }

        // Flip states are cleared and the adapter notified only after both lists are complete, so
        // positions and data match on redraw.
        updateCellsInVisibleRange();
        reloadScrollViewData();

        if (mOnScheduledTransactionsListViewControllerListener != null) {
            // The listener gets the raw search results, not the split lists, with the
            // loading-from-context flag always false.
            mOnScheduledTransactionsListViewControllerListener.searchResultChanged(this, resultsArray, emptyTransactionsSource, false);
        }
    }


    /* Delegate Methods ---------------------------------------------*/
    public void setOnScheduledTransactionsListViewControllerListener(OnScheduledTransactionsListViewControllerListener listener) {
        mOnScheduledTransactionsListViewControllerListener = listener;
    }

    /**
     * Host callbacks: row actions, search start and results, the calendar's current date for
     * leaving search mode, and search-field editing start and end.
     */
    public interface OnScheduledTransactionsListViewControllerListener {
        void wantEditTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler scheduledTransactionHandler);

        void wantDuplicateTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler scheduledTransactionHandler);

        void wantDeleteTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler scheduledTransactionHandler);

        void wantExecuteTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler scheduledTransactionHandler);

        void wantSkipTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler scheduledTransactionHandler);

        void wantViewOptions(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler scheduledTransactionHandler, int index);

        void scheduledScrollViewControllerDidStartSearch(ScheduledTransactionsListViewController sender);

        void searchResultChanged(ScheduledTransactionsListViewController sender, List<ScheduledTransactionHandler> resultsArray, boolean emptyTransactionsSource, boolean isLoadingFromContextProgress);

        void didSelectTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler scheduledTransactionHandler);

        Date getCalendarViewControllerDateToShow();

        void startEditinSearchTextField(ScheduledTransactionsListViewController scheduledTransactionsListViewController);

        void endEditinSearchTextField(ScheduledTransactionsListViewController scheduledTransactionsListViewController);
    }


    /**
     * Rows are laid out as the date ribbon, the date list, the others ribbon, then the others
     * list. Example: 2 date and 3 other items give 7 rows: 0 ribbon, 1 to 2 date items, 3 ribbon,
     * 4 to 6 other items.
     */
    private class InnerAdapter extends ArrayAdapter<ScheduledTransactionHandler> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_TRANSACTION = 1;

        /**
         * Adapter positions whose cells show their back side.
         */
        private List<Integer> arrayFlippedTransactionsCells = new ArrayList<>();

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            // The 2 adds the two ribbon rows, so the count is at least 2 even with no
            // transactions.
            return dateTransactionsArray.size() + othersTransactionsArray.size() + 2;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Ribbons and transaction cells use separate view types, so a ribbon view is never
            // passed back as convertView for a cell.
            return position == 0 || position == dateTransactionsArray.size() + 1 ? VIEW_TYPE_HEADER : VIEW_TYPE_TRANSACTION;
        }

        public void clearFlippedTransactionsCells() {
            arrayFlippedTransactionsCells.clear();
        }

        /**
         * Integer.valueOf makes remove drop the position by value, not the entry at that index.
         */
        public void toggleFlippedCell(int indexPath) {
            if (arrayFlippedTransactionsCells.contains(indexPath))
                arrayFlippedTransactionsCells.remove(Integer.valueOf(indexPath));
            else
                arrayFlippedTransactionsCells.add(indexPath);
        }

        /**
         * Ribbon rows return their one shared view each time. Transaction rows reuse convertView
         * only when it is a row cell, and otherwise build a new cell.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (position == 0) {
                view = layoutDateRibbon;
            } else if (position == dateTransactionsArray.size() + 1) {
                view = layoutOtherRibbon;
            } else {
                ScheduledTransactionsScrollViewCell cell = null;
                if (convertView instanceof ScheduledTransactionsScrollViewCell) {
                    cell = (ScheduledTransactionsScrollViewCell) convertView;
                    view = cell;
                }
                if (view == null) {
                    cell = new ScheduledTransactionsScrollViewCell(getContext());
                    view = cell;
                }

                ScheduledTransactionHandler transaction;
                // Date items start at position 1. Example: with 2 date items, position 5 maps to
                // others index 5 - (2 + 2) = 1.
                if (position < dateTransactionsArray.size() + 1) {
                    transaction = dateTransactionsArray.get(position - 1);
                } else {
                    transaction = othersTransactionsArray.get(position - (dateTransactionsArray.size() + 2));
                }
                // The position is passed to the cell so later flip and options callbacks report it
                // back.
                cell.setScheduledTransaction(transaction, position);
                cell.setOnScheduledTransactionsScrollViewCellListener(scheduledTransactionsScrollViewCellListener);

                // Flip state is set on every bind without animation, so a reused cell never keeps
                // the side of its previous row.
                if (arrayFlippedTransactionsCells.contains(position))
                    cell.showBackSideWithoutAnimation();
                else if (!arrayFlippedTransactionsCells.contains(position))
                    cell.showFrontSideWithoutAnimation();
            }
            return view;
        }
    }

    /**
     * Passes each cell action to the outer listener when one is set; with no listener the action
     * is dropped, and hide-details requests are ignored.
     */
    private class ScheduledTransactionsScrollViewCellListener implements ScheduledTransactionsScrollViewCell.OnScheduledTransactionsScrollViewCellListener {
        @Override
        public void wantDuplicateTransaction(ScheduledTransactionsScrollViewCell cell, ScheduledTransactionHandler scheduledTransactionHandler) {
            if (mOnScheduledTransactionsListViewControllerListener != null) {
                mOnScheduledTransactionsListViewControllerListener.wantDuplicateTransaction(ScheduledTransactionsListViewController.this,
                        scheduledTransactionHandler);
            }
        }

        @Override
        public void wantExecuteTransaction(ScheduledTransactionsScrollViewCell cell, ScheduledTransactionHandler scheduledTransactionHandler) {
            if (mOnScheduledTransactionsListViewControllerListener != null) {
                mOnScheduledTransactionsListViewControllerListener.wantExecuteTransaction(ScheduledTransactionsListViewController.this,
                        scheduledTransactionHandler);
            }
        }

        @Override
        public void wantEditTransaction(ScheduledTransactionsScrollViewCell cell, ScheduledTransactionHandler scheduledTransactionHandler) {
            if (mOnScheduledTransactionsListViewControllerListener != null) {
                mOnScheduledTransactionsListViewControllerListener.wantEditTransaction(ScheduledTransactionsListViewController.this,
                        scheduledTransactionHandler);
            }
        }

        @Override
        public void wantDeleteTransaction(ScheduledTransactionsScrollViewCell cell, ScheduledTransactionHandler scheduledTransactionHandler) {
            if (mOnScheduledTransactionsListViewControllerListener != null) {
                mOnScheduledTransactionsListViewControllerListener.wantDeleteTransaction(ScheduledTransactionsListViewController.this,
                        scheduledTransactionHandler);
            }
        }

        @Override
        public void wantSkipTransaction(ScheduledTransactionsScrollViewCell cell, ScheduledTransactionHandler scheduledTransactionHandler) {
            if (mOnScheduledTransactionsListViewControllerListener != null)
                mOnScheduledTransactionsListViewControllerListener.wantSkipTransaction(ScheduledTransactionsListViewController.this,
                        scheduledTransactionHandler);
        }

        @Override
        public void wantHideTransactionDetails(ScheduledTransactionsScrollViewCell cell, ScheduledTransactionHandler scheduledTransactionHandler) {
        }

        @Override
        public void cellFlipped(ScheduledTransactionsScrollViewCell cell, int indexPath, boolean isFlipped) {
            // The flip is recorded by toggling the position; isFlipped is not read.
            adapter.toggleFlippedCell(indexPath);
        }

        @Override
        public void wantViewOptions(ScheduledTransactionsScrollViewCell cell, int indexPath, ScheduledTransactionHandler scheduledTransactionHandler) {
            if (mOnScheduledTransactionsListViewControllerListener != null)
                mOnScheduledTransactionsListViewControllerListener.wantViewOptions(ScheduledTransactionsListViewController.this,
                        scheduledTransactionHandler, indexPath);
        }
    }

    /**
     * Both buttons share this view as click listener, so the source view decides which screen
     * opens.
     */
    @Override
    public void onClick(View v) {
        if (v == typeButton) {
            filtersTapped();
        } else if (v == sortButton) {
            sortTapped();
        }
    }

    /**
     * Opens the filter screen with period and status filters hidden, starting from the current
     * type mask. getContext must be an Activity, which gets the result under the filters request
     * code.
     */
    private void filtersTapped() {
        Intent intent = new Intent(getContext(), TransactionsFilterSelectViewActivity.class);
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_FILTERS));
        intent.putExtra("toggleRefundsButtonVisibility", "true");
        intent.putExtra("hideSegmentedBarButtons", true);
        intent.putExtra("hidePeriodFilter", true);
        intent.putExtra("hideStatusFilter", true);
        intent.putExtra("transactionType", transactionFilterTypeMask);
        ((Activity) getContext()).startActivityForResult(intent, Constants.ACTIVITY_RESULT_OBJECT_TABLES_FILTERS);
    }

    /**
     * The sort screen starts from the stored sort attribute, with "executeDate" replaced by the
     * default field. Its result also goes back to the hosting Activity.
     */
    private void sortTapped() {
        Intent intent = new Intent(getContext(), ScheduledTransactionsSortSelectorViewActivity.class);

        AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

        if (appSettings.getScheduledTransactionsHistorySortAttr().equals("executeDate")) {
            intent.putExtra("sortField", "firstWaitingExecuteDate");
        } else {
            intent.putExtra("sortField", appSettings.getScheduledTransactionsHistorySortAttr());
        }
        intent.putExtra("sortAsc", isAscending);
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_SORT));

        ((Activity) getContext()).startActivityForResult(intent, Constants.ACTIVITY_RESULT_OBJECT_TABLES_SORT);
    }


    /**
     * Each text change goes through setSearchString, so only a change in trimmed text starts a
     * search.
     */
    @Override
    public void txtSearch_TextChanged(TransactionsSearchViewCell cell, String string) {
        setSearchString(string);
    }

    @Override
    public void needsReloadBarBelowIt(TransactionsSearchViewCell cell) {
    }

    /**
     * Keyboard show and hide are passed to the host as search-field editing start and end.
     */
    @Override
    public void keyboardWillAppear(TransactionsSearchViewCell cell) {
        if (mOnScheduledTransactionsListViewControllerListener != null)
            mOnScheduledTransactionsListViewControllerListener.startEditinSearchTextField(this);
    }

    @Override
    public void keyboardDidDisappear(TransactionsSearchViewCell cell) {
        if (mOnScheduledTransactionsListViewControllerListener != null)
            mOnScheduledTransactionsListViewControllerListener.endEditinSearchTextField(this);
    }

    /**
     * Passes the resize through to the search header cell.
     */
    public void recomputeSearchCellSize() {
        searchCell.recomputeSearchCellSize();
    }

    // ---------- Notifications ---------------------------------
    private void addNotifications() {
        // Each of these six events leads to a full reload in notifDetected.
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
    }

    // ---------- NotificationObserver ---------------------------------

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Work is posted to the UI thread, since the adapter and views are touched;
                // getContext must be an Activity for the cast. Every listed event name leads to
                // the same reload, and any other name does nothing.
                if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
                    onDataReload(notifObject);
                }
            }
        });
    }

    /**
     * When exactly one transaction is shown in total, the search is cleared, the keyboard hidden
     * and the host told that editing ended. searchString is cleared before the field, so if
     * clearing the text reports a change, setSearchString sees no difference and starts no extra
     * search; the one new search comes from updateTransactionsArray.
     */
    private void onDataReload(Object notification) {
        if (dateTransactionsArray.size() + othersTransactionsArray.size() == 1) {
            searchString = "";
            searchCell.getTxtSearch().setText("");
            searchCell.txtSearchCloseKeyboard();
            searchCell.setIsKeyboardVisible(false);
            if (mOnScheduledTransactionsListViewControllerListener != null)
                mOnScheduledTransactionsListViewControllerListener.endEditinSearchTextField(this);
        }
        updateTransactionsArray();
    }
}
