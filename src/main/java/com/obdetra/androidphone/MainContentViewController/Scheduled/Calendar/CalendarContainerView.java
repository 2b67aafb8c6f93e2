package com.obdetra.androidphone.MainContentViewController.Scheduled.Calendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarContainerView extends LinearLayout implements CalendarViewController.OnCalendarViewControllerListener, View.OnClickListener, NotificationObserver {
	
	private static final int DP_MIN_WIDTH_FOR_CALENDAR = 260;
	private static final int DP_MIN_WIDTH_FOR_CALENDAR_ON_TABLET = 350;
	private static final int DP_SPACE_BETWEEN_CALENDARS = 30;
	
	private List<CalendarViewController> listCalendars = new ArrayList<CalendarViewController>();
	/**
	 * Index in listCalendars of the calendar showing calendarSelectedMonth; the others show months
	 * offset by their distance from it.
	 */
	private int selectedCalendarIndex = 0;
	private int currentCalendarVisibleCount = 1;
	private Calendar calendarSelectedMonth;
	
	private OnCalendarContainerViewControllerListener mOnCalendarContainerViewControllerListener;
	
	private LinearLayout linearWithCalendars;
	
	private View btnPreviousMonth;
	private View btnNextMonth;
	private Button btnGoToDate;
	
	private boolean isTapGotoDateDialogDisplayed = false;
	
	public CalendarContainerView(Context context) {
		super(context);
		commonInit();
	}
	
	public CalendarContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public void commonInit() {
		setOrientation(LinearLayout.VERTICAL);
		
		// commonInit is public. This guard keeps a repeated call from adding a second inner layout
		// or resetting the selected month.
		if (linearWithCalendars == null) {
			linearWithCalendars = new LinearLayout(getContext());
			linearWithCalendars.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(linearWithCalendars);
			
			calendarSelectedMonth = Calendar.getInstance();
		}
		
		initCalendars();
		
		// initCalendars must run first: setMonth and selectDate index into listCalendars.
		setMonth(calendarSelectedMonth, true);
	    listCalendars.get(selectedCalendarIndex).selectDate(calendarSelectedMonth);
	    
	    // register for notifications
	    ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED");
	    
	    // check if tap-goto-date dialog is displayed and re-open dialog
	    SharedPreferences appPrefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		isTapGotoDateDialogDisplayed = appPrefs.getBoolean("calendarContainer_isTapGotoDateDialogDisplayed", false);
		
	    // The flag is only true if the app closed or the view was rebuilt while the dialog was
	    // open; the dismiss listener clears it.
	    if (isTapGotoDateDialogDisplayed) {
	    	tapGoToDate();
	    }
	}
	
	@SuppressWarnings("deprecation")
	private void initCalendars() {
		linearWithCalendars.removeAllViews();
		listCalendars.clear();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int calendarCount = 1;
		int calendarWidth = displayMetrics.widthPixels;
		int spaceBetweenCalendars = (int) GraphicsHelper.pxFromDp(getContext(), DP_SPACE_BETWEEN_CALENDARS);
		int minPxForCalendar = (int) GraphicsHelper.pxFromDp(getContext(), DP_MIN_WIDTH_FOR_CALENDAR);
		
		// Masked size values increase from small to xlarge, so >= covers large and xlarge screens.
		if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			minPxForCalendar = (int) GraphicsHelper.pxFromDp(getContext(), DP_MIN_WIDTH_FOR_CALENDAR_ON_TABLET);
		}
		
		// conditions for showing multiple calendar views: screen has at least minPxForCalendar, as many as you need
		if (displayMetrics.widthPixels / minPxForCalendar >= 2) {
			calendarCount = displayMetrics.widthPixels / minPxForCalendar;
			// Example at density 3: minPxForCalendar is 780 px and the space is 90 px. A 1080 px
			// width gives 1080 / 780 = 1 calendar at full width. A 1920 px width gives 2 calendars
			// of (1920 - 2 * 90) / 2 = 870 px; the margins 45 + 90 + 45 make up the remaining 180
			// px.
			calendarWidth = (displayMetrics.widthPixels - (calendarCount * spaceBetweenCalendars)) / calendarCount;
		}
		
		for(int i = 0; i < calendarCount; i++) {
			CalendarViewController calendarView = new CalendarViewController(getContext(), calendarWidth);
			// The tag is the view's index in listCalendars; didSelectDate reads it back as
			// selectedCalendarIndex, so the two must stay equal.
			calendarView.setTag(Integer.valueOf(i));
			calendarView.setOnCalendarViewControllerListener(this);
			calendarView.setCalendarCountInContainer(calendarCount);
			
			listCalendars.add(calendarView);
			linearWithCalendars.addView(calendarView);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(calendarWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (calendarCount > 1) {
				// add space between calendar views
				lp.topMargin = spaceBetweenCalendars / 4;
				lp.bottomMargin = spaceBetweenCalendars / 2;
				if (i == 0) {
					lp.leftMargin = spaceBetweenCalendars / 2;
				}
				if (i == calendarCount - 1) {
					lp.rightMargin = spaceBetweenCalendars / 2;
				}
				// Any calendar but the last gets a full gap on its right. The conditions at 135
				// and 138 never both hold, so their order does not matter.
				if (i < calendarCount - 1) {
					lp.rightMargin = spaceBetweenCalendars;
				}
			}
			calendarView.setLayoutParams(lp);
		}
		
		currentCalendarVisibleCount = calendarCount;
		
		// With one calendar the month shows only on the go-to-date button, so that calendar's own
		// label is hidden.
		if (calendarCount == 1) {
			listCalendars.get(0).showMainDateLabel(false);
		} 
	}
	
	/**
	 * Adjust calendar views layout to current configuration (portrait or landscape)
	 */
	@SuppressWarnings("deprecation")
	public void adjustToNewOrientation() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int calendarCount = 1;
		int calendarWidth = displayMetrics.widthPixels;
		int spaceBetweenCalendars = (int) GraphicsHelper.pxFromDp(getContext(), DP_SPACE_BETWEEN_CALENDARS);
		int minPxForCalendar = (int) GraphicsHelper.pxFromDp(getContext(), DP_MIN_WIDTH_FOR_CALENDAR);
		
		if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			minPxForCalendar = (int) GraphicsHelper.pxFromDp(getContext(), DP_MIN_WIDTH_FOR_CALENDAR_ON_TABLET);
		}
		
		// conditions for showing multiple calendar views: screen has at least minPxForCalendar, as many as you need
		if (displayMetrics.widthPixels / minPxForCalendar >= 2) {
			calendarCount = displayMetrics.widthPixels / minPxForCalendar;
			calendarWidth = (displayMetrics.widthPixels - (calendarCount * spaceBetweenCalendars)) / calendarCount;
		}
		
		// create new calendar views?
		// no calendar views are removed on landscape/portrait orientation change
		int calendarCountNeededToAdd = calendarCount - listCalendars.size();
		for (int i = listCalendars.size(); i < listCalendars.size() + calendarCountNeededToAdd && i < calendarCount; i++) {
			CalendarViewController calendarView = new CalendarViewController(getContext(), calendarWidth);
			calendarView.setTag(Integer.valueOf(i));
			calendarView.setOnCalendarViewControllerListener(this);
			
			listCalendars.add(calendarView);
			linearWithCalendars.addView(calendarView);
		}
		
		// change size of calendar views
		for(int i = 0; i < calendarCount; i++) {
			CalendarViewController calendarView = listCalendars.get(i);
			
			calendarView.setSize(calendarWidth);
			calendarView.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(calendarWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (calendarCount > 1) {
				// add space between calendar views
				lp.topMargin = spaceBetweenCalendars / 4;
				lp.bottomMargin = spaceBetweenCalendars / 2;
				if (i == 0) {
					lp.leftMargin = spaceBetweenCalendars / 2;
				}
				if (i == calendarCount - 1) {
					lp.rightMargin = spaceBetweenCalendars / 2;
				}
				if (i < calendarCount - 1) {
					lp.rightMargin = spaceBetweenCalendars;
				}
			}
			calendarView.setLayoutParams(lp);
		}
		
		// calendars beyond the needed count are kept but hidden
		for (int i = calendarCount; i < listCalendars.size(); i++) {
			listCalendars.get(i).setVisibility(View.GONE);
		}
		
		// the selected calendar must be one of the visible calendars
		if (selectedCalendarIndex >= calendarCount) {
			listCalendars.get(selectedCalendarIndex).deselectDate();
			selectedCalendarIndex = 0;
			setMonth(calendarSelectedMonth, true);
			listCalendars.get(0).selectDate(calendarSelectedMonth);
		}
		
		// change visibility of label showing date above calendar
		if (calendarCount == 1) {
			// hide single label
			listCalendars.get(0).showMainDateLabel(false);
		} else {
			// show all labels
			for(int i = 0; i < calendarCount; i++) {
				listCalendars.get(i).showMainDateLabel(true);
			}
		}
	}
	
	/**
	 * Add view containing month / year mark text, buttons (prev, next, go to date) and individual day labels
	 * @param viewWithDates view with the date selection controls
	 */
	public void addDateSelectionView(View viewWithDates) {
		// move the view out before showing it inside this container view
		ViewGroup parent = (ViewGroup) viewWithDates.getParent();
		// A view can have only one parent; addView throws IllegalStateException if it still has
		// one.
		if (parent != null) {
			parent.removeView(viewWithDates);
		}
		
		// add the view with dates at index 0
		// parameters make the view match LinearLayout width and wrap height
		this.addView(viewWithDates, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// viewWithDates must contain these three ids, otherwise setOnClickListener is called on
		// null.
		btnPreviousMonth = viewWithDates.findViewById(R.id.btnPreviousMonth);
		btnPreviousMonth.setOnClickListener(this);
		
		btnNextMonth = viewWithDates.findViewById(R.id.btnNextMonth);
		btnNextMonth.setOnClickListener(this);
		
		btnGoToDate = (Button) viewWithDates.findViewById(R.id.btnGoToDate);
		btnGoToDate.setOnClickListener(this);
		
		setupMainDateButton();
	}
	
	/**
	 * Change text displayed on button showing month and year
	 */
	private void setupMainDateButton() {
		if (btnGoToDate != null) {
			
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
	        String[] monthNames = symbols.getMonths();
			// Calendar.MONTH is zero-based, matching the month order of getMonths().
			String monthName = monthNames[calendarSelectedMonth.get(Calendar.MONTH)];
			// Upper-cases the first letter and lower-cases the rest, e.g. "MAY" and "may" both
			// become "May".
			monthName = monthName.substring(0, 1).toUpperCase(Locale.getDefault()) + monthName.substring(1).toLowerCase(Locale.getDefault());
			
			// The button reads the month name followed by the year number.
			btnGoToDate.setText(String.format("%s %d", monthName, calendarSelectedMonth.get(Calendar.YEAR)));
		}
	}

	/**
	 * CalendarViewController listener implementation
	 */
	@Override
	public void didSelectDate(CalendarViewController ctrl, Date date) {
		if (ctrl.getTag() instanceof Integer && date != null) {
			// de-select old calendar cell
			if (selectedCalendarIndex != (Integer)ctrl.getTag()) {
				listCalendars.get(selectedCalendarIndex).deselectDate();
			}
			
			selectedCalendarIndex = (Integer)ctrl.getTag();
			Calendar calendarForHelp = Calendar.getInstance();
			calendarForHelp.setTime(date);
			// A new Calendar replaces the old reference instead of changing the object a caller
			// may still hold.
			calendarSelectedMonth = calendarForHelp;
			
			setupMainDateButton();
			
			if (mOnCalendarContainerViewControllerListener != null) {
				mOnCalendarContainerViewControllerListener.didSelectDate(this, date);
			}
		}
	}
	
	public interface OnCalendarContainerViewControllerListener {
		public void didSelectDate(CalendarContainerView calendarContainerView, Date date);
	}
	
	public void setOnCalendarContainerViewControllerListener(OnCalendarContainerViewControllerListener onCalendarContainerViewControllerListener) {
		mOnCalendarContainerViewControllerListener = onCalendarContainerViewControllerListener;
	}
	
	/**
	 * OnClickListener implementation: handle button taps (prev, next, go to date)
	 */
	@Override
	public void onClick(View v) {
		
		// tap previous month
		if (v == btnPreviousMonth) {
			// Calendar.add clamps the day to the new month's length, e.g. March 31 minus one month
			// gives the last day of February.
			calendarSelectedMonth.add(Calendar.MONTH, -1);
			setMonth(calendarSelectedMonth, true);
			// every time you switch month you should try to select first non empty calendar cell
			listCalendars.get(selectedCalendarIndex).selectFirstNonEmptyCell();
		}
		// tap next month
		else if (v == btnNextMonth) {
			calendarSelectedMonth.add(Calendar.MONTH, 1);
			setMonth(calendarSelectedMonth, true);
			// every time you switch month you should try to select first non empty calendar cell
			listCalendars.get(selectedCalendarIndex).selectFirstNonEmptyCell();
		}
		// tap go to date
		else if (v == btnGoToDate) {
			tapGoToDate();
		}
	}
	
	/**
	 * Set month for each calendar in container.
	 * @param calendarToSet Calendar to set on the main calendar view
	 * @param refreshAllCalendars if true - show previous months to main calendar on previous calendar views, and next months to main calendar on next calendar views
	 */
	public void setMonth(Calendar calendarToSet, boolean refreshAllCalendars) {
		// The caller's Calendar is kept as is, not copied; the month buttons and the go-to-date
		// dialog later change this same object in place.
		calendarSelectedMonth = calendarToSet;
		
		// change text on main button
		if (btnGoToDate != null) {
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
	        String[] monthNames = symbols.getMonths();
			String monthName = monthNames[calendarToSet.get(Calendar.MONTH)];
			monthName = monthName.substring(0, 1).toUpperCase(Locale.getDefault()) + monthName.substring(1).toLowerCase(Locale.getDefault());
			
			btnGoToDate.setText(String.format("%s %d", monthName, calendarToSet.get(Calendar.YEAR)));
		}
		
		if (refreshAllCalendars) {
			// set previous month calendars and refresh them (to make calendar background colors changes visible)
			for (int i = 0; i < selectedCalendarIndex; i++) {
				// A fresh Calendar per view, so adding months never changes calendarToSet.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(calendarToSet.getTime());
				// Calendars before the selected one show earlier months by their distance from it.
				// Example: three calendars, selected index 1, month May: calendar 0 shows April,
				// calendar 2 shows June.
				calendar.add(Calendar.MONTH, i - selectedCalendarIndex);
				
				CalendarViewController calendarView = listCalendars.get(i);
				calendarView.setMonth(calendar);
				calendarView.redrawCalendar();
			}
		}
		
		// set main calendar
		CalendarViewController calendarView = listCalendars.get(selectedCalendarIndex);
		// The selected calendar is set and redrawn even when refreshAllCalendars is false.
		calendarView.setMonth(calendarSelectedMonth);
		calendarView.redrawCalendar();
		
		if (refreshAllCalendars) {
			// set next month calendars and refresh them (to make calendar background colors changes visible)
			for (int i = selectedCalendarIndex + 1; i < listCalendars.size(); i++) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(calendarToSet.getTime());
				calendar.add(Calendar.MONTH, i - selectedCalendarIndex);
				
				CalendarViewController calendarView1 = listCalendars.get(i);
				calendarView1.setMonth(calendar);
				calendarView1.redrawCalendar();
			}
		}
	}
	
	public void selectDate(Calendar calendar) {
		boolean differentMonth = ( (calendarSelectedMonth.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) || (calendarSelectedMonth.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) );
		
		calendarSelectedMonth.setTime(calendar.getTime());
		// Within the same month no redraw is needed; only the selected cell moves.
		if ( differentMonth ) {
			setMonth(calendarSelectedMonth, differentMonth);
		}
		
		listCalendars.get(selectedCalendarIndex).selectDate(calendar);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void tapGoToDate() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		
		final DatePicker datePicker = new DatePicker(getContext());
		// DatePicker months are zero-based like Calendar.MONTH, so the value is passed unchanged.
		datePicker.updateDate(calendarSelectedMonth.get(Calendar.YEAR), calendarSelectedMonth.get(Calendar.MONTH), calendarSelectedMonth.get(Calendar.DAY_OF_MONTH));
		// setCalendarViewShown exists only from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			datePicker.setCalendarViewShown(false);
		}
		datePicker.setTag("CUSTOM"); //set tag value to determine it's custom view
		datePicker.setLayoutParams(lp);
			
		DialogInterface.OnClickListener datePickerButtonsListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				boolean monthChanged = false;
				
				if (which == DialogInterface.BUTTON_POSITIVE) {
					int year = datePicker.getYear();
					int monthOfYear = datePicker.getMonth();
					int dayOfMonth = datePicker.getDayOfMonth();
					
					// Checked before the set calls below, which would otherwise make both sides
					// equal.
					if ( (calendarSelectedMonth.get(Calendar.YEAR) != year) || (calendarSelectedMonth.get(Calendar.MONTH) != monthOfYear)) {
						monthChanged = true;
					}
					calendarSelectedMonth.set(Calendar.YEAR, year);
					calendarSelectedMonth.set(Calendar.MONTH, monthOfYear);
					calendarSelectedMonth.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					if (monthChanged) {
						setMonth(calendarSelectedMonth, monthChanged);
					}
					
					// show selection cell on specific date (if month changed - calendar cells has been redrawn with selection cell disappeared)
				    listCalendars.get(selectedCalendarIndex).selectDate(calendarSelectedMonth.getTime());
				    
				    
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					Calendar todayCalendar = Calendar.getInstance();
					
					// Today's month is compared before calendarSelectedMonth is overwritten.
					if ( (calendarSelectedMonth.get(Calendar.YEAR) != todayCalendar.get(Calendar.YEAR)) || (calendarSelectedMonth.get(Calendar.MONTH) != todayCalendar.get(Calendar.MONTH))) {
						monthChanged = true;
					}
					
					calendarSelectedMonth.setTime(todayCalendar.getTime());
					
					if (monthChanged) {
						setMonth(calendarSelectedMonth, monthChanged);
					}
					
					// show selection cell on specific date (if month changed - calendar cells has been redrawn with selection cell disappeared)
				    listCalendars.get(selectedCalendarIndex).selectDate(calendarSelectedMonth.getTime());
				}
			}
		};
		
		// display dialog; save preffs of displayed dialog in case of orientation change while dialog is visible
		isTapGotoDateDialogDisplayed = true;
		saveTapGotoDatePreffs();
		
		final AlertDialog dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
			.setTitle(R.string.LBL_BUDGETS_LBL6)
			.setView(datePicker)
			.setNegativeButton(R.string.BTN_CANCEL, datePickerButtonsListener)
			.setNeutralButton(R.string.BTN_TODAY, datePickerButtonsListener)
			.setPositiveButton(R.string.BTN_GO, datePickerButtonsListener)
			.setCancelable(true)
			.show();
		
		// Every way of closing the dialog, Cancel and back included, ends here and clears the
		// stored flag.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				isTapGotoDateDialogDisplayed = false;
				saveTapGotoDatePreffs();
				dialog.dismiss();
			}
		});
	}
	
	private void saveTapGotoDatePreffs() {
		SharedPreferences appPrefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPrefs.edit();
		prefsEditor.putBoolean("calendarContainer_isTapGotoDateDialogDisplayed", isTapGotoDateDialogDisplayed);
		// commit writes synchronously, so the flag is stored before this method returns.
		prefsEditor.commit();
	}
	
	public Date getSelectedDate() {
		return calendarSelectedMonth.getTime();
	}
	
	/**
	 * get selected cell index from selected calendar
	 */
	public int getSelectedCellIndex() {
		return listCalendars.get(selectedCalendarIndex).getSelectedCellIndex();
	}
	
	public CalendarViewController getSelectedCalendarController() {
		return listCalendars.get(selectedCalendarIndex);
	}
	
	
	/**
	 * NotificationObserver implementation
	 * update scheduled data if it has been invalidated
	 */
	@Override
	public void notifDetected(final String notificationName, Object notifObject, Object userInfo) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
					onScheduledTransactionChanged();
				} else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
					onScheduledTransactionChanged();
				} else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED")) {
					onScheduledTransactionChanged();
				} else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED")) {
					onScheduledTransactionChanged();
				}
			}
		});
	}
	
	private void onScheduledTransactionChanged() {
		// Redraws every visible month so changed scheduled data shows.
		setMonth(calendarSelectedMonth, true);
		
		// restore selection in calendar
		
		if (getSelectedCalendarController().getSelectedCellIndex() == -1){
			getSelectedCalendarController().selectInitialDate();
		} else {
			CalendarCellView cell = getSelectedCalendarController().getCalendarCellAtIndex(getSelectedCalendarController().getSelectedCellIndex());
			getSelectedCalendarController().selectDateCell(cell);
		}
		
	}
}
