/*
 * Shows scheduled transactions in a scroll view with two sections, each under a header ribbon:
 * transactions whose first waiting execution falls on or before a chosen date, and all others.
 * updateTransactionsArray hands the type mask, date, sort field, search text and sort direction to
 * the shared manager's search thread. The result callback splits and sorts the entries and fills
 * cell views that are reused between runs. A search box found among the descendants widens or
 * narrows with animation and shows a cancel button while editing, and its text drives new
 * searches. Manager notifications trigger a fresh search on the UI thread, and cell actions are
 * relayed to the outer listener.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled.STScrollViewController;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.MainContentViewController.Scheduled.Calendar.CalendarViewController;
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

public class ScheduledTransactionsScrollViewController extends ScrollView implements NotificationObserver, SearchThreadDelegate,
		CalendarViewController.OnCalendarViewControllerListener, View.OnClickListener {
	/**
	 * Used whenever the stored sort setting or a passed field name is empty.
	 */
	private static final String DEFAULT_SORT_FIELD_NAME = "firstWaitingExecuteDate";

	/**
	 * The ScrollView's single direct child; every other view goes into this vertical column.
	 */
	private LinearLayout linearWithContent;
	/**
	 * Holds the date ribbon at index 0, the date cells, the "all others" ribbon, the other cells,
	 * and then any unused hidden cells.
	 */
	private LinearLayout linearTransactions;
	/**
	 * Passed to the search thread and to ArrayHelper; the value "amount" selects sorting by
	 * absolute amount.
	 */
	private String sortByFieldName = "";
	private boolean isAscending = false;
	/**
	 * Filled only outside search mode, with results due on or before transactionsDateToShow.
	 */
	private List<ScheduledTransactionHandler> dateTransactionsArray = new ArrayList<ScheduledTransactionHandler>();
	private List<ScheduledTransactionHandler> othersTransactionsArray = new ArrayList<ScheduledTransactionHandler>();
	private TextView dateRibbonLabel;
	private RelativeLayout layoutDateRibbon;
	private TextView otherRibbonLabel;
	private RelativeLayout layoutOtherRibbon;
	private EditText searchTextField;
	/**
	 * True while the search box is in editing state; it also sets cursor visibility and gates the
	 * cancel, back and enter handling.
	 */
	private boolean isKeyboardVisible = false;
	private View imgBackgroundTxtSearch;
	private Button btnCancel;
	// used for block animation when it is running
	private boolean isAnimating = false;

	/**
	 * In search mode the date cutoff is null, the date section is not built, and every search
	 * result goes to the others list.
	 */
	private boolean isSearchMode = false;
	private String searchString = "";
	/**
	 * Cutoff date for the first section; it is null in search mode.
	 */
	private Date transactionsDateToShow = new Date();
	/**
	 * These defaults match the ones used by loadFilters and by the search override in
	 * updateTransactionsArray; only the type and status masks affect which rows are listed.
	 */
	private int transactionFilterTypeMask = 15;
	private int transactionFilterStatusMask = 3;
	private int transactionFilterPeriodMask = 3;
	private ScheduledTransactionsScrollViewCellListener scheduledTransactionsScrollViewCellListener = new ScheduledTransactionsScrollViewCellListener();
	/**
	 * While true, updateTransactionsArray skips starting a search but still refreshes the ribbons.
	 */
	private boolean transactionArrayUpdateDisabled;

	/**
	 * Host callbacks: the relayed cell actions, search start and result notices, search-box
	 * editing start and end, and a source for the calendar date.
	 */
	public interface OnScheduledTransactionsScrollViewControllerListener {
		void wantExecuteTransaction(ScheduledTransactionsScrollViewController fromCell, ScheduledTransactionHandler transaction);

		void wantDeleteTransaction(ScheduledTransactionsScrollViewController fromCell, ScheduledTransactionHandler transaction);

		void wantSkipTransaction(ScheduledTransactionsScrollViewController fromCell, ScheduledTransactionHandler transaction);

		void wantDuplicateTransaction(ScheduledTransactionsScrollViewController fromCell, ScheduledTransactionHandler transaction);

		void wantEditTransaction(ScheduledTransactionsScrollViewController fromCell, ScheduledTransactionHandler transaction);

		void didSelectTransaction(ScheduledTransactionsScrollViewController fromCell, ScheduledTransactionHandler transaction);

		void scheduledScrollViewControllerDidStartSearch(ScheduledTransactionsScrollViewController ssc);

		void searchResultChanged(ScheduledTransactionsScrollViewController ssc, List<ScheduledTransactionHandler> transactions, boolean isFull,
				boolean saveSearch);

		/**
		 * Queried when leaving search mode, to restore the date cutoff.
		 */
		Date getCalendarViewControllerDateToShow();

		void startEditinSearchTextField(ScheduledTransactionsScrollViewController ctrl);

		void endEditinSearchTextField(ScheduledTransactionsScrollViewController ctrl);
	}

	private OnScheduledTransactionsScrollViewControllerListener mOnScheduledTransactionsScrollViewControllerListener;

	public ScheduledTransactionsScrollViewController(Context context) {
		super(context);

		commonInit();
	}

	public ScheduledTransactionsScrollViewController(Context context, AttributeSet attrs) {
		super(context, attrs);

		commonInit();
	}

	public ScheduledTransactionsScrollViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		commonInit();
	}

	/**
	 * Removes the fading edge and adds the content column with full width and wrapping height.
	 */
	private void commonInit() {
		setFadingEdgeLength(0);

		linearWithContent = new LinearLayout(getContext());
		linearWithContent.setOrientation(LinearLayout.VERTICAL);
		linearWithContent.setTag("linearWithContent");
		addView(linearWithContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Builds the section container and both ribbons; this must run before results can show, since
	 * updateCellsInVisibleRange and reloadScrollViewData do nothing while these views are null.
	 */
	public void loadScheduledCells() {
		LayoutInflater viewInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		linearTransactions = new LinearLayout(getContext());
		linearTransactions.setOrientation(LinearLayout.VERTICAL);

		// Appended after any views already added to the column, which decides which child
		// reloadScrollViewData later hides in search mode.
		addViewToLinear(linearTransactions, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		layoutDateRibbon = (RelativeLayout) viewInflater.inflate(R.layout.header_scheduled_transaction_scrollview, null);
		linearTransactions.addView(layoutDateRibbon);

		dateRibbonLabel = (TextView) layoutDateRibbon.findViewById(R.id.dateLabel);
		dateRibbonLabel.setText(R.string.BTN_TODAY);

		layoutOtherRibbon = (RelativeLayout) viewInflater.inflate(R.layout.header_scheduled_transaction_scrollview, null);
		linearTransactions.addView(layoutOtherRibbon);

		otherRibbonLabel = (TextView) layoutOtherRibbon.findViewById(R.id.dateLabel);
		otherRibbonLabel.setText(R.string.LBL_ALL_OTHERS);
	}

	/**
	 * Updates are disabled so that setSearchString("") cannot start a search halfway through
	 * loading; re-enabling does not search by itself, so the caller must call
	 * updateTransactionsArray afterwards.
	 */
	public void loadFiltersSettings() {
		disableTransactionArrayUpdate();
		AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

		// An empty stored attribute is replaced and written back, so later reads of the settings
		// see the default.
		if (appSettings.getScheduledTransactionsHistorySortAttr().equals("")) {
			appSettings.setScheduledTransactionsHistorySortAttr(DEFAULT_SORT_FIELD_NAME);
		}

		setSortByFieldName(appSettings.getScheduledTransactionsHistorySortAttr());
		setIsAscending(appSettings.getScheduledTransactionsHistorySortAsc());

		setSearchString("");

		// Reset to the default here; loadFilters overrides it only if a saved value exists.
		transactionFilterPeriodMask = 3;

		loadFilters();

		enableTransactionArrayUpdate();
	}

	/**
	 * Persists all three masks, then searches again with the new type mask.
	 */
	public void setTransactionFilterTypeMask(int typeMask) {
		transactionFilterTypeMask = typeMask;
		saveFilters();
		updateTransactionsArray();
	}

	private void saveFilters() {
		// Stored in the private "MW_PREFFS" preferences file, the same file loadFilters reads.
		SharedPreferences appPrefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPrefs.edit();

		prefsEditor.putInt("tr_st_tbl_filter_type", transactionFilterTypeMask);
		prefsEditor.putInt("tr_st_tbl_filter_status", transactionFilterStatusMask);
		prefsEditor.putInt("tr_st_tbl_filter_period", transactionFilterPeriodMask);

		// commit writes synchronously, so a following loadFilters sees these values.
		prefsEditor.commit();
	}

	/**
	 * Must run once the views with ids txtSearch, imgSearchIcon, imgBackgroundTxtSearch and
	 * btnCancel are descendants of this view, since they are looked up here.
	 */
	public void setupSearchBoxEditingMethods() {
		// The cursor stays hidden until editing starts, because isKeyboardVisible begins as false.
		searchTextField = (EditText) findViewById(R.id.txtSearch);
		setKeyboardIsVisible(isKeyboardVisible);

		searchTextField.setEnabled(true);

		// Touching the icon or the field starts editing; returning false lets the field still take
		// focus and place the cursor as usual.
		findViewById(R.id.imgSearchIcon).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (!isKeyboardVisible)
					txtSearchStartedEditing();

				return false;
			}
		});

		searchTextField.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isKeyboardVisible)
					txtSearchStartedEditing();

				return false;
			}
		});

		searchTextField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int arg1, KeyEvent event) {
				// Enter only collapses the search box and keeps the text, unlike cancel and back,
				// which clear it first.
				if (isKeyboardVisible && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					txtSearchCloseKeyboard();
				}
				return false;
			}
		});

		searchTextField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			// Each edit goes through setSearchString, which ignores changes in leading or trailing
			// whitespace, so typing "rent " after "rent" starts no new search.
			@Override
			public void afterTextChanged(Editable ed) {
				String text = ed.toString();
				setSearchString(text);
			}
		});

		imgBackgroundTxtSearch = findViewById(R.id.imgBackgroundTxtSearch);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		// Hidden until the fade-in in txtSearchStartedEditing; the fade's fill-after keeps its end
		// state.
		btnCancel.setVisibility(View.INVISIBLE);
		btnCancel.setOnClickListener(this);
	}

	/**
	 * Runs before the input method consumes Back, so Back while editing clears the text (which
	 * starts a new search through the text watcher), collapses the box and consumes the event.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean retVal;

		if (getContext() != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && isKeyboardVisible) {
			searchTextField.setText("");
			txtSearchCloseKeyboard();
			retVal = true;
		} else {
			retVal = super.dispatchKeyEventPreIme(event);
		}

		return retVal;
	}

	/**
	 * Keeps the editing flag and cursor visibility in step.
	 */
	private void setKeyboardIsVisible(boolean isVisible) {
		isKeyboardVisible = isVisible;
		searchTextField.setCursorVisible(isKeyboardVisible);
	}

	/**
	 * The context must be an Activity, since it is cast to set ADJUST_RESIZE on the window so the
	 * layout resizes around the keyboard.
	 */
	private void txtSearchStartedEditing() {
		// Ignored while an animation runs or while already editing; setting the flag at once stops
		// repeated touches from restarting the expand.
		if (!isKeyboardVisible && !isAnimating) {
			setKeyboardIsVisible(true);

			Animation fadeAnim = new AlphaAnimation(0f, 1f);
			fadeAnim.setDuration(250);
			fadeAnim.setFillAfter(true);
			btnCancel.startAnimation(fadeAnim);

			GraphicsHelper graphicsHelper = new GraphicsHelper();
			// The background shrinks by 6dp plus the cancel button width over 250 ms: with a 300
			// px background, a 60 px button and a density of 2, it goes to 300 - 12 - 60 = 228 px.
			Animation anim = graphicsHelper.new ExpandWidthAnimation(imgBackgroundTxtSearch, imgBackgroundTxtSearch.getMeasuredWidth(),
					imgBackgroundTxtSearch.getMeasuredWidth() - (int) GraphicsHelper.pxFromDp(getContext(), 6.0f) - btnCancel.getMeasuredWidth(), 250);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The listener hears that editing started only after the shrink finishes.
					isAnimating = false;
					setKeyboardIsVisible(true);

					if (mOnScheduledTransactionsScrollViewControllerListener != null)
						mOnScheduledTransactionsScrollViewControllerListener.startEditinSearchTextField(ScheduledTransactionsScrollViewController.this);
				}
			});
			imgBackgroundTxtSearch.startAnimation(anim);

			((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Requests the soft keyboard for the search field.
			imm.showSoftInput(searchTextField, 0);
		}
	}

	/**
	 * Responds only to the cancel button while editing; it clears the text before collapsing, so
	 * the list returns to unfiltered results.
	 */
	public void onClick(View v) {
		if (v == btnCancel && isKeyboardVisible) {
			searchTextField.setText("");
			txtSearchCloseKeyboard();
		}
	}

	/**
	 * Reverses txtSearchStartedEditing: the button fades out, and the background grows back by the
	 * same 6dp plus button width.
	 */
	@TargetApi(11)
	private void txtSearchCloseKeyboard() {
		if (!isAnimating) {
			Animation fadeAnim = new AlphaAnimation(1f, 0f);
			fadeAnim.setDuration(250);
			fadeAnim.setFillAfter(true);
			btnCancel.startAnimation(fadeAnim);

			GraphicsHelper graphicsHelper = new GraphicsHelper();
			Animation anim = graphicsHelper.new ExpandWidthAnimation(imgBackgroundTxtSearch, imgBackgroundTxtSearch.getMeasuredWidth(),
					imgBackgroundTxtSearch.getMeasuredWidth() + (int) GraphicsHelper.pxFromDp(getContext(), 6.0f) + btnCancel.getMeasuredWidth(), 250);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The editing flag drops only at the end of the animation, so Back and cancel
					// still act during the collapse, but isAnimating blocks a second run.
					isAnimating = false;
					setKeyboardIsVisible(false);
				}
			});
			imgBackgroundTxtSearch.startAnimation(anim);

			// The end-of-editing callback is posted after a fixed 500 ms and does not depend on
			// when the animation ends.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mOnScheduledTransactionsScrollViewControllerListener != null)
						mOnScheduledTransactionsScrollViewControllerListener.endEditinSearchTextField(ScheduledTransactionsScrollViewController.this);
				}
			}, 500);

			// ADJUST_NOTHING exists only from API 11, so older systems get STATE_UNSPECIFIED
			// instead; the TargetApi annotation covers this branch.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			else
				((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard using the search field's window token.
			imm.hideSoftInputFromWindow(searchTextField.getWindowToken(), 0);
		}
	}

	/**
	 * Sizes the search background as this view's width minus 24dp, less another 6dp and the cancel
	 * width while editing: with 720 px, a density of 2 and a 120 px button, that is 672 px, or 540
	 * px while editing.
	 */
	public void recomputeSearchCellSize() {
		if (imgBackgroundTxtSearch != null) {
			int widthForSearchCell = getMeasuredWidth() - (int) GraphicsHelper.pxFromDp(getContext(), 24.0f);

			if (isKeyboardVisible)
				widthForSearchCell = widthForSearchCell - (int) GraphicsHelper.pxFromDp(getContext(), 6.0f) - btnCancel.getMeasuredWidth();

			imgBackgroundTxtSearch.getLayoutParams().width = widthForSearchCell;
			imgBackgroundTxtSearch.requestLayout();
			// The display metrics are read now, but the delayed pass uses the screen's full pixel
			// width instead of this view's measured width, and it reapplies the same deductions
			// after 500 ms.
			final DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			postDelayed(new Runnable() {
				@Override
				public void run() {
					int widthForSearchCell = displaymetrics.widthPixels - (int) GraphicsHelper.pxFromDp(getContext(), 24.0f);

					if (isKeyboardVisible)
						widthForSearchCell = widthForSearchCell - (int) GraphicsHelper.pxFromDp(getContext(), 6.0f) - btnCancel.getMeasuredWidth();

					imgBackgroundTxtSearch.getLayoutParams().width = widthForSearchCell;
					imgBackgroundTxtSearch.requestLayout();
				}
			}, 500);
		}
	}

	public void addNotifications() {
		// Every name registered here is handled in notifDetected by running a new search.
		ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");

		ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");

		ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
	}

	public String getSortByFieldName() {
		return sortByFieldName;
	}

	/**
	 * An empty name falls back to the default sort field; a null name would throw on length().
	 */
	public void setSortByFieldName(String fieldName) {
		sortByFieldName = fieldName;

		if (sortByFieldName.length() <= 0)
			sortByFieldName = DEFAULT_SORT_FIELD_NAME;
	}

	public void setIsAscending(boolean asc) {
		if (isAscending != asc) {
			isAscending = asc;
		}
	}

	public boolean isAscending() {
		return isAscending;
	}

	public boolean isSearchMode() {
		return isSearchMode;
	}

	/**
	 * Does not search again by itself; when leaving search mode without a listener, the date
	 * cutoff keeps its current value.
	 */
	public void setIsSearchMode(boolean isSearchMode) {
		this.isSearchMode = isSearchMode;

		if (isSearchMode)
			transactionsDateToShow = null;
		else if (mOnScheduledTransactionsScrollViewControllerListener != null)
			transactionsDateToShow = mOnScheduledTransactionsScrollViewControllerListener.getCalendarViewControllerDateToShow();
	}

	public void setSearchString(String str) {
		// The trimmed old and new strings are compared, and the trimmed value is stored; a search
		// runs only when they differ. A null argument would throw.
		if (!searchString.trim().equals(str.trim())) {
			searchString = str.trim();

			updateTransactionsArray();
		}
	}

	/**
	 * Always searches again, even when the date is unchanged.
	 */
	public void setTransactionsDateToShow(Date date) {
		transactionsDateToShow = date;
		updateTransactionsArray();
	}

	public Date getTransactionsDateToShow() {
		return transactionsDateToShow;
	}

	public String getSearchString() {
		return searchString;
	}

	public int getTransactionFilterTypeMask() {
		return transactionFilterTypeMask;
	}

	/**
	 * Each mask is read only if its key exists, so missing keys keep the current values; the
	 * return value tells whether a type mask has been saved.
	 */
	private boolean loadFilters() {
		SharedPreferences appPrefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPrefs.edit();

		if (appPrefs.contains("tr_st_tbl_filter_type"))
			transactionFilterTypeMask = appPrefs.getInt("tr_st_tbl_filter_type", 15);
		if (appPrefs.contains("tr_st_tbl_filter_status"))
			transactionFilterStatusMask = appPrefs.getInt("tr_st_tbl_filter_status", 3);
		if (appPrefs.contains("tr_st_tbl_filter_period"))
			transactionFilterPeriodMask = appPrefs.getInt("tr_st_tbl_filter_period", 3);

		prefsEditor.commit();

		return appPrefs.contains("tr_st_tbl_filter_type");
	}

	/**
	 * The search runs asynchronously, and its results arrive in
	 * searchThreadDidFinishSearchWithResultScheduled.
	 */
	public void updateTransactionsArray() {
		if (isTransactionsArrayUpdateEnabled()) {
			int prevType = transactionFilterTypeMask;
			int prevStatus = transactionFilterStatusMask;
			int prevPeriod = transactionFilterPeriodMask;

			// in case if we search we want to search in all categories
			if (searchString.length() > 0) {
				// Any non-empty search widens the type mask to its default for the search thread
				// call, and then all three masks are restored, so the user's saved filters stay as
				// they were.
				transactionFilterTypeMask = 15;
				transactionFilterStatusMask = 3;
				transactionFilterPeriodMask = 3;
			}

			// The listener is told before the thread starts, so it can show a pending state.
			if (mOnScheduledTransactionsScrollViewControllerListener != null)
				mOnScheduledTransactionsScrollViewControllerListener.scheduledScrollViewControllerDidStartSearch(this);

			ObdeTraManager.sharedManager().startSearchThreadForScheduledTransactionsType(transactionFilterTypeMask, transactionsDateToShow,
					sortByFieldName, searchString, isAscending, this);

			transactionFilterTypeMask = prevType;
			transactionFilterStatusMask = prevStatus;
			transactionFilterPeriodMask = prevPeriod;
		}

		// Runs even when updates are disabled, so the ribbon text still follows the current date
		// and mode.
		reloadScrollViewData();
	}

	/**
	 * Only the scheduled-transaction callback below is used by this view.
	 */
	@Override
	public void searchThreadDidFinishSearchWithResult(SearchThreadHandler sth, List<Transaction> resultsArray, boolean isEmptySource) {
		// NOT USED
	}

	@Override
	public void searchThreadDidFinishSearchWithResultScheduled(SearchThreadHandler sth, List<ScheduledTransactionHandler> resultsArray, boolean isEmptySource) {
		dateTransactionsArray.clear();
		othersTransactionsArray.clear();

		if (!isSearchMode) {
			for (int i = 0; i < resultsArray.size(); i++) {
				ScheduledTransactionHandler scheduledTransaction = resultsArray.get(i);

				// Results with no first waiting date, or any result when the cutoff is null, do
				// not go into the date list; the same-day check counts as on-or-before, so with a
				// cutoff of day 10, entries due on day 9 or day 10 are included.
				if (scheduledTransaction.firstWaitingExecuteDate() != null && transactionsDateToShow != null) {
					if (DateHelper.isDateEarlierThanDate(scheduledTransaction.firstWaitingExecuteDate(), transactionsDateToShow)
							|| DateHelper.isDateSameAsDate(scheduledTransaction.firstWaitingExecuteDate(), transactionsDateToShow, true)) {
						dateTransactionsArray.add(resultsArray.get(i));
					}
				}
			}

			// The others list is built from every scheduled transaction the manager holds,
			// filtered by search text, type mask and status mask, not from the search results.
			List<ScheduledTransactionHandler> allScheduledTransactions = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();
			ScheduledTransactionSearchHelper searchHelper = new ScheduledTransactionSearchHelper();

			searchHelper.searchString = searchString;
			searchHelper.transactionTypeMask = transactionFilterTypeMask;
			searchHelper.transactionStatusMask = transactionFilterStatusMask;

			List<ScheduledTransactionHandler> filteredAllOthers = searchHelper.searchTransactions(allScheduledTransactions);
			List<ScheduledTransactionHandler> allOthers = new ArrayList<ScheduledTransactionHandler>(filteredAllOthers);

			// removeAll drops entries already shown in the date section, by the handlers' equals.
			filteredAllOthers.removeAll(dateTransactionsArray);
			allOthers.clear();
			allOthers.addAll(filteredAllOthers);

			// "amount" sorts by absolute amount; any other field name goes to the generic sort, in
			// the chosen direction.
			if (sortByFieldName.equals("amount")) {
				allOthers = ArrayHelper.sortScheduledTransactionHandlerArrayByAbsAmount(allOthers, isAscending);
			} else {
				allOthers = ArrayHelper.sortScheduledTransactionArray(allOthers, sortByFieldName, isAscending);
			}

			othersTransactionsArray.addAll(allOthers);
		} else {
			// In search mode the results keep the order the search thread returned.
			othersTransactionsArray.addAll(resultsArray);
		}

		updateCellsInVisibleRange();
		reloadScrollViewData();

		if (mOnScheduledTransactionsScrollViewControllerListener != null)
			mOnScheduledTransactionsScrollViewControllerListener.searchResultChanged(this, resultsArray, isEmptySource, false);
	}

	public void reloadScrollViewData() {
		if (dateRibbonLabel != null) {
			// Acts on the column's second child: hidden in search mode and shown otherwise.
			if (isSearchMode)
				linearWithContent.getChildAt(1).setVisibility(View.GONE);
			else
				linearWithContent.getChildAt(1).setVisibility(View.VISIBLE);

			// The label reads today, yesterday or the formatted date, in that order of checks.
			if (DateHelper.isTodayDate(transactionsDateToShow))
				dateRibbonLabel.setText(R.string.BTN_TODAY);
			else if (DateHelper.isYesterdayDate(transactionsDateToShow))
				dateRibbonLabel.setText(R.string.LBL_YESTERDAY);
			else if (transactionsDateToShow != null)
				dateRibbonLabel.setText(DateHelper.stringDateValue(transactionsDateToShow));

			if (!isSearchMode)
				otherRibbonLabel.setText(R.string.LBL_ALL_OTHERS);
		}
	}

	/**
	 * Processes every entry of both lists, reusing hidden cells before creating new ones, so the
	 * number of cell views only grows.
	 */
	private void updateCellsInVisibleRange() {
		if (linearTransactions != null) {
			// The other ribbon is taken out first, so the date cells occupy indexes 1 to n in a
			// row before the ribbon is put back.
			linearTransactions.removeView(layoutOtherRibbon);

			int count = linearTransactions.getChildCount();

			// mark all cells as unused
			for (int i = 1; i < count; i++) {
				View v = linearTransactions.getChildAt(i);

				if (v.getTag() != null) {
					v.setTag(false);
					v.setVisibility(View.GONE);
				}
			}

			if (dateTransactionsArray != null && dateTransactionsArray.size() > 0) {
				for (int i = 0; i < dateTransactionsArray.size(); i++) {
					ScheduledTransactionsScrollViewCell cell = dequeueUnusedSTCell();
					boolean cellCreated = false;

					if (cell == null) {
						cell = new ScheduledTransactionsScrollViewCell(getContext());
						cellCreated = true;
					}

					// cell is used
					cell.setTag(true);
					cell.setVisibility(View.VISIBLE);

					// Every cell receives 0 as its index value.
					cell.setScheduledTransaction(dateTransactionsArray.get(i), 0);
					cell.setOnScheduledTransactionsScrollViewCellListener(scheduledTransactionsScrollViewCellListener);

					// A reused cell may have been left showing its back side, so it is reset to
					// the front without animation.
					if (!cell.isFrontSideDisplayed()) {
						cell.showFrontSideWithoutAnimation();
					}

					// New cells are appended at the end, while reused cells stay in place.
					if (cellCreated)
						linearTransactions.addView(cell);
				}
			}

			// With 3 date cells at indexes 1 to 3, the ribbon goes back at index 4, directly after
			// them.
			linearTransactions.addView(layoutOtherRibbon, dateTransactionsArray.size() + 1);

			if (othersTransactionsArray != null && othersTransactionsArray.size() > 0) {
				for (int i = 0; i < othersTransactionsArray.size(); i++) {
					ScheduledTransactionsScrollViewCell cell = dequeueUnusedSTCell();
					boolean cellCreated = false;

					if (cell == null) {
						cell = new ScheduledTransactionsScrollViewCell(getContext());
						cellCreated = true;
					}

					// cell is used
					cell.setTag(true);
					cell.setVisibility(View.VISIBLE);

					cell.setScheduledTransaction(othersTransactionsArray.get(i), 0);
					cell.setOnScheduledTransactionsScrollViewCellListener(scheduledTransactionsScrollViewCellListener);

					if (!cell.isFrontSideDisplayed()) {
						cell.showFrontSideWithoutAnimation();
					}

					if (cellCreated)
						linearTransactions.addView(cell);
				}
			}
		}
	}

	/**
	 * Returns the lowest-indexed view after index 0 whose Boolean tag is false, or null if there
	 * is none; any tagged view is treated as a cell.
	 */
	private ScheduledTransactionsScrollViewCell dequeueUnusedSTCell() {
		ScheduledTransactionsScrollViewCell stCell = null;
		int count = linearTransactions.getChildCount();

		for (int i = 1; i < count; i++) {
			View v = linearTransactions.getChildAt(i);

			if (v.getTag() != null) {
				stCell = (ScheduledTransactionsScrollViewCell) v;

				boolean cellIsUsed = (Boolean) stCell.getTag();

				if (!cellIsUsed) {
					return stCell;
				}
			}
		}

		return null;
	}

	/**
	 * External views are added to the content column in call order, which sets the child indexes
	 * that reloadScrollViewData depends on.
	 */
	public void addViewToLinear(View v) {
		linearWithContent.addView(v);
	}

	public void addViewToLinear(View v, int position) {
		linearWithContent.addView(v, position);
	}

	public void addViewToLinear(View v, LinearLayout.LayoutParams lp) {
		linearWithContent.addView(v, lp);
	}

	/**
	 * Set by loadFiltersSettings while it changes several fields in a row.
	 */
	private boolean isTransactionsArrayUpdateEnabled() {
		return !transactionArrayUpdateDisabled;
	}

	private void disableTransactionArrayUpdate() {
		transactionArrayUpdateDisabled = true;
	}

	private void enableTransactionArrayUpdate() {
		transactionArrayUpdateDisabled = false;
	}

	/**
	 * Hops to the UI thread through the Activity context; every handled name leads to a full new
	 * search, and unknown names are ignored.
	 */
	@Override
	public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {
		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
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
	 * The notification object is not used.
	 */
	private void onDataReload(Object notification) {
		updateTransactionsArray();
	}

	public void setOnScheduledTransactionsScrollViewControllerListener(OnScheduledTransactionsScrollViewControllerListener listener) {
		mOnScheduledTransactionsScrollViewControllerListener = listener;
	}

	/**
	 * A date picked in the calendar becomes the new cutoff and starts a new search.
	 */
	@Override
	public void didSelectDate(CalendarViewController ctrl, Date date) {
		setTransactionsDateToShow(date);
	}

	/**
	 * Relays the five action callbacks to the outer listener with this controller as the source,
	 * dropping them when no listener is set; flip, hide-details and options events are ignored.
	 */
	private class ScheduledTransactionsScrollViewCellListener implements ScheduledTransactionsScrollViewCell.OnScheduledTransactionsScrollViewCellListener {
		@Override
		public void cellFlipped(ScheduledTransactionsScrollViewCell cellView, int cellIndexPath, boolean isFlipped) {
		}

		@Override
		public void wantDuplicateTransaction(ScheduledTransactionsScrollViewCell cellView, ScheduledTransactionHandler sth) {
			if (mOnScheduledTransactionsScrollViewControllerListener != null)
				mOnScheduledTransactionsScrollViewControllerListener.wantDuplicateTransaction(ScheduledTransactionsScrollViewController.this, sth);
		}

		@Override
		public void wantExecuteTransaction(ScheduledTransactionsScrollViewCell cellView, ScheduledTransactionHandler sth) {
			if (mOnScheduledTransactionsScrollViewControllerListener != null)
				mOnScheduledTransactionsScrollViewControllerListener.wantExecuteTransaction(ScheduledTransactionsScrollViewController.this, sth);
		}

		@Override
		public void wantEditTransaction(ScheduledTransactionsScrollViewCell cellView, ScheduledTransactionHandler sth) {
			if (mOnScheduledTransactionsScrollViewControllerListener != null)
				mOnScheduledTransactionsScrollViewControllerListener.wantEditTransaction(ScheduledTransactionsScrollViewController.this, sth);
		}

		@Override
		public void wantDeleteTransaction(ScheduledTransactionsScrollViewCell cellView, ScheduledTransactionHandler sth) {
			if (mOnScheduledTransactionsScrollViewControllerListener != null)
				mOnScheduledTransactionsScrollViewControllerListener.wantDeleteTransaction(ScheduledTransactionsScrollViewController.this, sth);
		}

		@Override
		public void wantSkipTransaction(ScheduledTransactionsScrollViewCell cellView, ScheduledTransactionHandler sth) {
			if (mOnScheduledTransactionsScrollViewControllerListener != null)
				mOnScheduledTransactionsScrollViewControllerListener.wantSkipTransaction(ScheduledTransactionsScrollViewController.this, sth);
		}

		@Override
		public void wantHideTransactionDetails(ScheduledTransactionsScrollViewCell cellView, ScheduledTransactionHandler sth) {
		}

		@Override
		public void wantViewOptions(ScheduledTransactionsScrollViewCell cell, int indexPath, ScheduledTransactionHandler theScheduledTransaction) {
		}
	}
}
