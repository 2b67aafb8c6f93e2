/*
 * Shows one month as a 5-by-7 grid of CalendarCellView cells under a month-and-year title and a
 * row of weekday labels in locale order, and marks days with counts of green, red and gray dots
 * built from the scheduled transactions held by ObdeTraManager. setMonth stores the displayed
 * month and calls computeCellDots, which fills three dot arrays indexed by cell position. The grid
 * is built once by initCalendarWithoutGridview and refreshed in place by
 * redrawCalendarWithoutGridview; both copy the offsets and counts into each cell. Taps and
 * programmatic selection go through performItemClick to selectDateCell, which records
 * selectedCellIndex, redraws and notifies the listener.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled.Calendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.MainContentViewController.Scheduled.UIForecastViewActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpTextActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click, long-click and notification listener for every cell it creates; only the
 * (Context, int) constructor inflates the layout and builds the grid.
 */
public class CalendarViewController extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, NotificationObserver
{
	/**
	 * Receives the date of the cell that has just become selected; it is called from
	 * selectDateCell and from selectInitialDate.
	 */
	public static interface OnCalendarViewControllerListener {
		public void didSelectDate(CalendarViewController sender, Date selectedDate);
	}

	/**
	 * 35 cells hold a month; a day that would need a sixth row wraps to the top through the modulo
	 * 35 used when indexing dot arrays, e.g. offset 5 and day 31 give (5 + 30) % 35 = 0.
	 */
	private static final int CALENDAR_ROWS = 5;
	private static final int CALENDAR_COLS = 7;
	/**
	 * Static, so it is shared by every instance. It is written only by
	 * initCalendarWithoutGridview. setSize computes the remainder from its own width instead.
	 */
	private static int widthExtra = 0;
	
	/**
	 * Set by the owner; on each redraw every cell is told whether this is the only calendar in its
	 * container, which is the case when the count is 1.
	 */
	private int calendarCountInContainer;
	
	/**
	 * Held by reference: setMonth stores the caller's Calendar object and the date picker writes
	 * into it directly.
	 */
	private Calendar calendarSelectedMonth;

	private TextView txtCalendarMonthYear;

	private List<TextView> weekDayLabelsArray = new ArrayList<TextView>();

	/**
	 * Column indexes 0..6 of Saturday and Sunday in the locale's week order, set by
	 * loadWeekDaysNames and handed to each cell.
	 */
	private int indexWeekendDay1;
	private int indexWeekendDay2;

	/**
	 * Cell position 0..34 of the highlighted day, or -1 when nothing is selected.
	 */
	private int selectedCellIndex = -1;

	/**
	 * Per-cell counts indexed by position (row * 7 + column), zeroed and rebuilt on every
	 * computeCellDots call.
	 */
	private int[] redDots = new int[CALENDAR_ROWS * CALENDAR_COLS];
	private int[] greenDots = new int[CALENDAR_ROWS * CALENDAR_COLS];
	private int[] grayDots = new int[CALENDAR_ROWS * CALENDAR_COLS];
	
	/**
	 * Column of the 1st of the month within the first row, always 0..6 after computeCellDots.
	 */
	private int offsetCalendarDayTo1stDayOfMonth = 0;
	/**
	 * Sunday (the US first weekday) minus the locale's first weekday, set by loadWeekDaysNames: 0
	 * for Sunday-first locales, -1 for Monday-first.
	 */
	private int offsetCalendarStandardDay1stOfMonthToNonStandard = 0;
	private int numberOfDaysInMonth = 0;

	private int calendarDisplayWidth = 0;
	
	private RelativeLayout componentsView;
	
	private LinearLayout calendarContainer;

	private OnCalendarViewControllerListener mOnCalendarViewControllerListener;
	
	public CalendarViewController(Context context, int displayWidth) {
		super(context);

		// Order matters: the title view must exist before setMonth writes to it, loadWeekDaysNames
		// sets the weekend columns before any cell is built, and setMonth computes offsets and
		// dots before loadCalendarCells copies them into cells.
		calendarDisplayWidth = displayWidth;
		
		// We are inflating Component view for this
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached to this layout later, in loadCalendarCells.
        componentsView = (RelativeLayout) inflater.inflate(R.layout.component_calendar_view, null);
        
        txtCalendarMonthYear = (TextView)componentsView.findViewById(R.id.txtCalendarMonthYear);

        loadWeekDaysNames(); // load weekday names
        
        calendarContainer = (LinearLayout) componentsView.findViewById(R.id.calendarContainer);

		Calendar calendar = Calendar.getInstance();
		setMonth(calendar);

		loadCalendarCells();
		
		// Registers for the app-resume notification so notifDetected can jump back to the current
		// month.
		ObdeTraManager.addObserver(this, "NOTIF_APP_DID_RESUME");
	}
	
	/**
	 * Neither XML constructor inflates the layout or builds cells, so methods that touch the grid
	 * or the title need the (Context, int) constructor.
	 */
	public CalendarViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Resizes the cells already in the grid without rebuilding them, so it needs
	 * initCalendarWithoutGridview to have run first.
	 */
	public void setSize(int displayWidth) {
		calendarDisplayWidth = displayWidth;
		
		int cellSize = calendarDisplayWidth / CALENDAR_COLS;

        // Loop through all grid cells
    	LinearLayout rowCalendar;
    	CalendarCellView calendarCell;
        for ( int i = 0; i < CALENDAR_ROWS; i++ ) {
            
        	// Get row layout
        	rowCalendar = (LinearLayout) calendarContainer.getChildAt(i);

            for ( int j = 0; j < CALENDAR_COLS; j++ ) {
            	
            	calendarCell = (CalendarCellView) rowCalendar.getChildAt(j);

            	// If we are in the Last column then we will add the extra width calculated before
        		if (j == CALENDAR_COLS-1)
        		{
        			// The last column absorbs the width that does not divide by 7: width 1082
        			// gives cellSize 154, 7 * 154 = 1078, so the last cell is 4 + 154 = 158 wide.
        			calendarCell.setSize(calendarDisplayWidth - (cellSize * CALENDAR_COLS) + cellSize, cellSize);
        		}
        		else
        		{
        			calendarCell.setSize(cellSize, cellSize);
        		}
            }
        }
	}
	
	public void setCalendarCountInContainer(int count) {
		calendarCountInContainer = count;
	}
	
	// Select the cell whose day matches today's day of month.
	public void selectInitialDate(){ 
    	// Both start as now; aCalendar then has only its day of month overwritten for each cell.
    	Calendar   calendar = Calendar.getInstance();
    	Calendar   aCalendar = Calendar.getInstance();

    	CalendarCellView cellToBeFirstSelected = null;
    	LinearLayout rowCalendar;
		for(int i = 0; i < CALENDAR_ROWS; i++){    			
			// Get row Layout
			rowCalendar = (LinearLayout) calendarContainer.getChildAt(i);
			
			for(int j = 0; j < CALENDAR_COLS; j++){
				int position = i * 7 + j;
				// Get calendar cell
				CalendarCellView cell = null;
				
				cell = (CalendarCellView) rowCalendar.getChildAt(j);
    			
    			if(!cell.isEmptyCell()){
    				//get current day from calendar
    				TextView dateLabel = (TextView)cell.findViewById(R.id.dateLabel);

    				// Compares only the day number with today's, never month or year, so whatever
    				// month is shown, the cell labelled with today's day number is selected and
    				// the listener fires.
    				aCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateLabel.getText().toString()));
    				if(aCalendar.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)){
    					cellToBeFirstSelected = cell;
    					cellToBeFirstSelected.setSelectedCell(true);
    					selectedCellIndex = position;
    					if (mOnCalendarViewControllerListener != null)
    			    		mOnCalendarViewControllerListener.didSelectDate(this, cellToBeFirstSelected.getDate());
    					break;
    				}
    			}
			}
		}
	}
	
	/**
	 * Needs a current selection: with selectedCellIndex at -1 the lookup does not map to a real
	 * cell, so check getSelectedCellIndex first.
	 */
	public Date getSelectedDate() {
		CalendarCellView cell = getCalendarCellAtIndex(selectedCellIndex);
		
		return cell.getDate();
	}
	
	public int getSelectedCellIndex() {
		return selectedCellIndex;
	}

	// Save the Month
	public void setMonth(Calendar calendar) {
		// Stores the Calendar by reference and recomputes dot counts, but does not redraw; callers
		// such as selectDate and refreshCalendar call redrawCalendar afterwards.
		calendarSelectedMonth = calendar;

		// Load all month names
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String[] monthNames = symbols.getMonths();

		// First Char Capital rest Lowercase
		String monthName = monthNames[calendar.get(Calendar.MONTH)];

		// Capitalises only the first letter using default-locale case rules, so "MARCH" and
		// "march" both become "March".
		monthName = monthName.substring(0, 1).toUpperCase(Locale.getDefault()) + monthName.substring(1).toLowerCase(Locale.getDefault());

		// Set Month and Year Label Text
		txtCalendarMonthYear.setText(String.format("%s %d", monthName, calendar.get(Calendar.YEAR)));
		
		// Compute these because data has changed and the cells will use them
		computeCellDots();
	}
	
	public void showMainDateLabel(boolean show) {
		if(show){
			txtCalendarMonthYear.setVisibility(View.VISIBLE);
       	}else{
       		txtCalendarMonthYear.setVisibility(View.GONE);
       	}
	}

	//
	//	Get Days that need Green, Red or Gray dots
	//
	private void computeCellDots() {
		// Builds the timeless 1st of the selected month from today's Calendar; setting the day to
		// 1 before the month keeps a 31st from rolling into the following month when the target
		// month is shorter.
		Calendar calendarFirstDayOfMonth = Calendar.getInstance();
		calendarFirstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);
		calendarFirstDayOfMonth.set(Calendar.MONTH, calendarSelectedMonth.get(Calendar.MONTH));
		calendarFirstDayOfMonth.set(Calendar.YEAR, calendarSelectedMonth.get(Calendar.YEAR));
		calendarFirstDayOfMonth.setTime(DateHelper.timelessDateFromDate(calendarFirstDayOfMonth.getTime()));
		
		Calendar calendarFirstDayOfWeek = Calendar.getInstance();
		// Moves to the locale's first weekday so its DAY_OF_WEEK value can be compared with that
		// of the 1st.
		calendarFirstDayOfWeek.set(Calendar.DAY_OF_WEEK, calendarFirstDayOfWeek.getFirstDayOfWeek());
		
		// Get first day of week as per locale
        int firstDayOfMonthWeekday = calendarFirstDayOfMonth.get(Calendar.DAY_OF_WEEK);
        int firstDayOfWeekIndex = calendarFirstDayOfWeek.get(Calendar.DAY_OF_WEEK);

        // How many cells the 1st day of month is shifted from the first day of the week
        offsetCalendarDayTo1stDayOfMonth = (firstDayOfMonthWeekday - firstDayOfWeekIndex) % CALENDAR_COLS;
        // Java's % keeps the sign of the dividend, so a negative difference is lifted by 7 into
        // 0..6 (both branches add 7); e.g. a Monday-first locale with the 1st on Sunday gives (1 -
        // 2) % 7 = -1, plus 7 is 6, the last column.
        if(offsetCalendarDayTo1stDayOfMonth<0){
        	if(offsetCalendarStandardDay1stOfMonthToNonStandard<0){
        		offsetCalendarDayTo1stDayOfMonth += CALENDAR_COLS;
        	}else{
        		offsetCalendarDayTo1stDayOfMonth += CALENDAR_COLS;
        	}
        }
        // Number of days in month
	    numberOfDaysInMonth = calendarSelectedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
	    
		// Day before the 1st of the selected month
        Calendar cellDateCalendar = Calendar.getInstance();
        cellDateCalendar.setTime(calendarSelectedMonth.getTime());
        cellDateCalendar.set(Calendar.DAY_OF_MONTH, 1);
	    // Day 1 minus 1 is day 0, which a lenient Calendar turns into the last day of the previous
	    // month.
	    cellDateCalendar.set(Calendar.DAY_OF_MONTH, cellDateCalendar.get(Calendar.DAY_OF_MONTH) - 1);
	    Date calendarCellDate = cellDateCalendar.getTime();

		Date monthStartDate = calendarFirstDayOfMonth.getTime();
		
		Calendar calendarLastDayOfMonth = Calendar.getInstance();
		calendarLastDayOfMonth.setTime(monthStartDate);
		// One month after the 1st, i.e. the 1st of the next month; used as the end bound in every
		// comparison below.
		calendarLastDayOfMonth.set(Calendar.MONTH, calendarLastDayOfMonth.get(Calendar.MONTH) + 1);
		
		Calendar calendarMonthStartDate = Calendar.getInstance();
		calendarMonthStartDate.setTime(monthStartDate);
		calendarMonthStartDate.set(Calendar.DAY_OF_MONTH, 1);
		monthStartDate = calendarMonthStartDate.getTime();
		Date monthEndDate = calendarLastDayOfMonth.getTime();
		
		Date nextScheduledDate;
		
		// Every scheduled transaction is scanned on each month change, so the cost grows with the
		// number of handlers.
		List<ScheduledTransactionHandler> transactionsArray = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();
		
		// Initialize for sure, no junk :D
		for(int i = 0; i < CALENDAR_ROWS * CALENDAR_COLS; i++)
		{
			// Counts are added with ++, so leftovers from the previous month must be cleared
			// first.
			greenDots[i] = 0;
			grayDots[i] = 0;
			redDots[i] = 0;
		}
		
		Calendar calendarScheduledDate;

		// Loop through all scheduled transactions
		for(ScheduledTransactionHandler transactionHandler : transactionsArray)
		{
			// Not repeatable
			if(!transactionHandler.getIsRepeatable()) 
			{	
				// Make sure it is transaction that can be executed
				if(transactionHandler.getExecutesCount().intValue() <= 0)
				{
					// Reached only for one-off transactions with no executions yet; already
					// executed ones get gray dots from the executed-dates pass below instead.
					Calendar calendarTransactionHandlerExecuteDate = Calendar.getInstance();
					calendarTransactionHandlerExecuteDate.setTime(DateHelper.timelessDateFromDate(transactionHandler.getExecuteDate()));
					
					// Add appropriate dot 
					if(calendarSelectedMonth.get(Calendar.MONTH) == calendarTransactionHandlerExecuteDate.get(Calendar.MONTH) && calendarSelectedMonth.get(Calendar.YEAR) == calendarTransactionHandlerExecuteDate.get(Calendar.YEAR)){
						// Zero-based day: the 1st maps to cell offset + 0, e.g. offset 3 and the
						// 10th give cell 12.
						int dayNum = calendarTransactionHandlerExecuteDate.get(Calendar.DAY_OF_MONTH) - 1;
						// A one-off date that is not in the past is green; a past one, still
						// unexecuted, is red.
						if(!DateHelper.isPastDate(transactionHandler.getExecuteDate()))
							greenDots[(offsetCalendarDayTo1stDayOfMonth + dayNum) % (CALENDAR_ROWS * CALENDAR_COLS)]++;
						else
							redDots[(offsetCalendarDayTo1stDayOfMonth +dayNum) % (CALENDAR_ROWS * CALENDAR_COLS)]++;
					}
				}
			}
			else
			{
				// A repeating transaction whose first occurrence is later than the month's end
				// bound contributes nothing this month.
				if(DateHelper.isDateEarlierThanDate(monthEndDate, transactionHandler.getFirstExecuteDate())) // If scheduled transaction first occurence is later then month end than continue
				{
					//first execute date is later then month end, go to next item in array
				}
				else // We can handle scheduled transaction
				{
					// Get first execution date number
					int firstExecuteDateNum = transactionHandler.firstExecuteDateNumFromDate(monthStartDate, monthEndDate);
					
					// -1 means the handler reports no occurrence inside the month, so it is
					// skipped.
					if(firstExecuteDateNum == -1)
						continue;
					
					int executesCount = transactionHandler.getExecutesCount();
					Date lastUserExecuteDate = null;
					// With n executions, the occurrence at index n - 1 is taken as the most recent
					// one done; occurrences earlier than it are left undrawn below.
					if(executesCount>0){
						lastUserExecuteDate = transactionHandler.nextExecuteDateAfterFirstExecuteDate(executesCount - 1);
					}
					
					// Now we now first scheduled date, lets check next dates returned by library
					int nextScheduledDateNum = firstExecuteDateNum;
					// Occurrences are addressed by index from the first execute date, so stepping
					// the index walks forward through the schedule.
					nextScheduledDate = transactionHandler.nextExecuteDateAfterFirstExecuteDate(nextScheduledDateNum);
					
					// First scheduled date is already past the last execute date
					if ((transactionHandler.getLastExecuteDate() != null) && DateHelper.isDateLaterThanDate(nextScheduledDate, transactionHandler.getLastExecuteDate()))
						continue;
					
					// Iterate through scheduler library dates and draw correct labels
					do
					{
						// Get date on current scheduler cell is representing
						calendarScheduledDate = Calendar.getInstance();
						calendarScheduledDate.setTime(nextScheduledDate);//Date value
						int dayNum = calendarScheduledDate.get(Calendar.DAY_OF_MONTH);
						
						calendarCellDate = DateHelper.timelessDateFromDate(nextScheduledDate);
						// Occurrences earlier than the last executed one get no green or red dot;
						// their gray dot, if any, comes from the executed-dates pass.
						if(lastUserExecuteDate != null && DateHelper.isDateEarlierThanDate(calendarCellDate, lastUserExecuteDate)){
							// Hide future dates that are before last executed
						}else{
							// Green when the handler's pending execute date is less than one day
							// (86400000 ms) after this occurrence; red when it lies a full day or
							// more after it.
							Date nextExecDate = transactionHandler.getExecuteDate();
							// In case we had an error and transaction execute earlier than scheduled
							if(nextExecDate.getTime()-nextScheduledDate.getTime()<86400000)
								greenDots[(offsetCalendarDayTo1stDayOfMonth + dayNum - 1) % (CALENDAR_ROWS*CALENDAR_COLS)]++;
							else
								redDots[(offsetCalendarDayTo1stDayOfMonth + dayNum - 1) % (CALENDAR_ROWS*CALENDAR_COLS)]++;
						}

						// Only handlers whose duration units equal 5 draw more than one occurrence
						// per month; every other unit stops after the first.
						if(transactionHandler.getDurationUnits().intValue() != 5)
							break;

						nextScheduledDateNum++;
						// The loop continues while the next occurrence is not after the last
						// execute date (if there is one) and falls before the month's end bound.
						nextScheduledDate = transactionHandler.nextExecuteDateAfterFirstExecuteDate(nextScheduledDateNum);
						
					} while((transactionHandler.getLastExecuteDate()==null || !DateHelper.isDateLaterThanDate(nextScheduledDate, transactionHandler.getLastExecuteDate()))
							&& DateHelper.isDateEarlierThanDate(nextScheduledDate, monthEndDate));
				} // We can handle scheduled transaction
			} // Repeatable
			// Runs for one-off and repeating handlers alike, adding one gray dot per executed date
			// in the selected month.
			int executedIdx = transactionHandler.firstExecutedDateNumFromDate(monthStartDate, monthEndDate);
			if(executedIdx==-1){
				//no executed dates
	    	}else{
	    		// The executed dates are stored as a byte array and decoded into a list on every
	    		// access here.
	    		Date executedDate = ScheduledTransactionHandler.convertByteArrayToArrayList(transactionHandler.getExecutedTransactionsDatesArray()).get(executedIdx);
	    		
	    		while(DateHelper.isDateEarlierThanDate(executedDate, monthEndDate))
	    		{
	    			Calendar executedDateCalendar = Calendar.getInstance();
	    			executedDateCalendar.setTime(executedDate);
	    			// Executed dates are walked in order from executedIdx; the first one outside
	    			// the selected month ends the walk.
	    			if(executedDateCalendar.get(Calendar.MONTH) == calendarSelectedMonth.get(Calendar.MONTH) &&
	    			   executedDateCalendar.get(Calendar.YEAR) == calendarSelectedMonth.get(Calendar.YEAR))
	    			{
	    				grayDots[(offsetCalendarDayTo1stDayOfMonth + executedDateCalendar.get(Calendar.DAY_OF_MONTH) - 1) % (CALENDAR_ROWS*CALENDAR_COLS)]++;
	    				executedIdx++;
	    				// Stops at the end of the executed list so get() is never called past its
	    				// size.
	    				if(executedIdx>=ScheduledTransactionHandler.convertByteArrayToArrayList(transactionHandler.getExecutedTransactionsDatesArray()).size()){
	    					break;
	    				}
	    				executedDate = ScheduledTransactionHandler.convertByteArrayToArrayList(transactionHandler.getExecutedTransactionsDatesArray()).get(executedIdx);
	    			}
	    			else
	    			{
	    				//no more executed dates in this month
	    				break;
	    			}
	    		}
	    	}
		} // For Each
		
		logCalendarDots();
		
	}
	
	private void logCalendarDots()
	{
		int grayDotsSum = 0;
		int greenDotsSum = 0;
		int redDotsSum = 0;
		
		for(int i = 0; i < grayDots.length; i++)
		{
			grayDotsSum += grayDots[i];
			greenDotsSum += greenDots[i];
			redDotsSum += redDots[i];
		}
	}
	
	// Load Weekday names
	private void loadWeekDaysNames() {
		// Labels are collected left to right; index i in the list is grid column i.
		weekDayLabelsArray.add((TextView)componentsView.findViewById(R.id.weekDay1Label));
		weekDayLabelsArray.add((TextView)componentsView.findViewById(R.id.weekDay2Label));
		weekDayLabelsArray.add((TextView)componentsView.findViewById(R.id.weekDay3Label));
		weekDayLabelsArray.add((TextView)componentsView.findViewById(R.id.weekDay4Label));
		weekDayLabelsArray.add((TextView)componentsView.findViewById(R.id.weekDay5Label));
		weekDayLabelsArray.add((TextView)componentsView.findViewById(R.id.weekDay6Label));
		weekDayLabelsArray.add((TextView)componentsView.findViewById(R.id.weekDay7Label));

		// Load current locale
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());

		// Load All day names
		String dayNames[] = symbols.getShortWeekdays();

		// Loop throug rights index and set text for labels
		Calendar aCalendar = Calendar.getInstance();

		// The first label shows the locale's first weekday; each step of the loop below advances
		// one day.
		aCalendar.set(
				Calendar.DAY_OF_WEEK,
				aCalendar.getFirstDayOfWeek()
				);

		Calendar calendarStandard;
		Calendar calendarLocale;
        // After each label the calendar moves one day; if the next day is Saturday or Sunday, its
        // column (i + 1) % 7 is recorded, e.g. Sunday-first: Friday at 5 leads to Saturday at 6,
        // and Saturday at 6 wraps Sunday to 0.
        for (int i=0; i<CALENDAR_COLS; i++) {
        	if(i==0){
	        	// Get locale and fix offset
	        	calendarStandard = Calendar.getInstance(Locale.US);
	    		calendarStandard.set(
	    				Calendar.DAY_OF_WEEK,
	    				calendarStandard.getFirstDayOfWeek()
	    				);
	    		
	    		calendarLocale = Calendar.getInstance();
	    		calendarLocale.set(
	    				Calendar.DAY_OF_WEEK,
	    				calendarLocale.getFirstDayOfWeek()
	    				);
	        	// Computed once, from a US calendar (Sunday first) and a default-locale one;
	        	// Monday-first gives 1 - 2 = -1.
	        	offsetCalendarStandardDay1stOfMonthToNonStandard = calendarStandard.get(Calendar.DAY_OF_WEEK)-calendarLocale.get(Calendar.DAY_OF_WEEK);
        	}
        	
        	// Short weekday names are indexed by the Calendar DAY_OF_WEEK constants 1..7.
        	weekDayLabelsArray.get(i).setText(dayNames[aCalendar.get(Calendar.DAY_OF_WEEK)]);
        	
        	//here we fix start date that is 1st to next day, e.g. if it is monday than next cell is tuesday
        	aCalendar.set(
        			Calendar.DAY_OF_MONTH,
        			aCalendar.get(Calendar.DAY_OF_MONTH) + 1
        			);
        	
        	// Saturday
        	if(aCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
        		indexWeekendDay1 = (i+1) % CALENDAR_COLS;
        	
        	// Sunday
        	if(aCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
        		indexWeekendDay2 = (i+1) % CALENDAR_COLS;
        }
        
        // Pad the weekday row with the width left over after dividing it into columns
        int componentsViewWidth = componentsView.getMeasuredWidth();
        // Remainder of the measured width after dividing into 7 equal columns, applied as padding
        // on both sides of the weekday row.
        int widthExtraSpace = componentsViewWidth - (componentsViewWidth / CALENDAR_COLS) * CALENDAR_COLS;
        
        LinearLayout viewDaysOfWeek = (LinearLayout) componentsView.findViewById(R.id.viewDaysOfWeek);
        viewDaysOfWeek.setPadding(widthExtraSpace, 0, widthExtraSpace, 0);
    }
	
	// Load Calendar Cells
	private void loadCalendarCells() {
        addView(componentsView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        initCalendarWithoutGridview();
	}

	/**
	 * Builds the 35 cells from scratch; later month changes reuse them through
	 * redrawCalendarWithoutGridview instead.
	 */
	private void initCalendarWithoutGridview()
	{
		// Remove all subviews
		calendarContainer.removeAllViews();
		
		// Same sizing as setSize: the leftover width goes to the last column.
		int cellSize = calendarDisplayWidth / CALENDAR_COLS;

    	// Calculate width extra, which happens when width of component can not be divided directly by number of columns
    	widthExtra = calendarDisplayWidth - (cellSize * CALENDAR_COLS);

        // Loop through calendar rows and columns
		int position;
		LinearLayout rowCalendar;
		CalendarCellView calendarCell;
        for ( int i = 0; i < CALENDAR_ROWS; i++ ) {
        	// Add row
        	rowCalendar = new LinearLayout(getContext());
        	calendarContainer.addView(rowCalendar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            for ( int j = 0; j < CALENDAR_COLS; j++ ) {
            	
            	// Position
            	position = i * CALENDAR_COLS + j;
            	
            	// Every field the cell reads must be set before setupCalendarCell, which lays out
            	// the cell from them.
            	calendarCell = new CalendarCellView(getContext());
        		calendarCell.position = position;
        		calendarCell.setDate(calendarSelectedMonth);
        		calendarCell.indexWeekendDay1 = indexWeekendDay1;
        		calendarCell.indexWeekendDay2 = indexWeekendDay2;
            	calendarCell.offsetCalendarDayTo1stDayOfMonth = offsetCalendarDayTo1stDayOfMonth;
            	calendarCell.numberOfDaysInMonth = numberOfDaysInMonth;
            	
            	// If we are in the Last column then we will add the extra width calculated before
        		if (j == CALENDAR_COLS-1)
        		{
        			calendarCell.setSize(widthExtra + cellSize, cellSize);
        		}
        		else
        		{
        			calendarCell.setSize(cellSize, cellSize);
        		}
        		
        		calendarCell.setupCalendarCell();

        		// Empty cells always show zero dots, whatever the dot arrays hold at that
        		// position.
        		if(!calendarCell.isEmptyCell())
        		{
        			calendarCell.setGreenDotsCount(greenDots[position], redDots[position], grayDots[position]);
        		}
        		else
        		{
        			calendarCell.setGreenDotsCount(0, 0, 0);
        		}
 		
        		// The tag holds the position that onClick and selectDateCell read back as the cell
        		// index.
        		calendarCell.setTag(Integer.valueOf(position));
            	calendarCell.setSelectedCell(position == selectedCellIndex);
        		
        		// Listeners are attached only here; redraws keep the same cell objects, so they
        		// stay attached.
        		calendarCell.setOnClickListener(this);
        		calendarCell.setOnLongClickListener(this);
        		
            	rowCalendar.addView(calendarCell);
            }
        }
	}
	
    /**
     * Updates the existing rows and cells in place, so the grid from initCalendarWithoutGridview
     * must already exist.
     */
    private void redrawCalendarWithoutGridview()
    {
    	logCalendarDots();
    	
        // Loop through calendar rows and columns
    	LinearLayout rowCalendar;
    	CalendarCellView calendarCell;
		int position;
        for ( int i = 0; i < CALENDAR_ROWS; i++ ) {
            
        	// get row layout
        	rowCalendar = (LinearLayout) calendarContainer.getChildAt(i);

            for ( int j = 0; j < CALENDAR_COLS; j++ ) {
            	position = i * CALENDAR_COLS + j;
            	
            	calendarCell = (CalendarCellView) rowCalendar.getChildAt(j);
        		calendarCell.position = position;
        		calendarCell.setDate(calendarSelectedMonth);
        		calendarCell.indexWeekendDay1 = indexWeekendDay1;
        		calendarCell.indexWeekendDay2 = indexWeekendDay2;
            	calendarCell.offsetCalendarDayTo1stDayOfMonth = offsetCalendarDayTo1stDayOfMonth;
            	calendarCell.numberOfDaysInMonth = numberOfDaysInMonth;
                // The single-calendar flag is set only on redraw, not when cells are first built.
                calendarCell.setIsSingleCalendarInContainer(calendarCountInContainer == 1);
        		calendarCell.setupCalendarCell();

        		if(!calendarCell.isEmptyCell()){
        			calendarCell.setGreenDotsCount(greenDots[position], redDots[position], grayDots[position]);
        		}else{
        			calendarCell.setGreenDotsCount(0, 0, 0);
        		}
        		
        		calendarCell.setTag(Integer.valueOf(position));
            	// Clears every other cell's highlight; with selectedCellIndex at -1 no cell is
            	// highlighted.
            	calendarCell.setSelectedCell(position == selectedCellIndex);
            }
        }
    }
    
    public CalendarCellView getCalendarCellAtIndex(int index)
    {
    	// Get row and column of cell
    	int rowIndex = index / CALENDAR_COLS;
    	// Position to row and column, e.g. 17 gives row 2, column 3.
    	int colIndex = index - (rowIndex * CALENDAR_COLS);
    	
		// get row layout
		LinearLayout row = (LinearLayout) calendarContainer.getChildAt(rowIndex);

		// get calendar cell
    	CalendarCellView calendarCell = (CalendarCellView) row.getChildAt(colIndex);
    	
    	return calendarCell;
    }
    
	@Override
	public void onClick(View v)
	{
		// This is a cell click
		if(v.getTag() instanceof Integer)
		{
			// Only cells carry an Integer tag, so other views are ignored.
			performItemClick(v, ((Integer)v.getTag()).intValue(), 0);
		}
	}

	public void redrawCalendar()
	{
   		redrawCalendarWithoutGridview();
	}

	public void selectFirstNonEmptyCell()
	{
		// Does nothing without a selection; otherwise walks forward, wrapping from 34 to 0, to the
		// first non-empty cell and selects it.
		if(this.selectedCellIndex != -1)
		{
			CalendarCellView cell = null;
			
			cell = getCalendarCellAtIndex(this.selectedCellIndex);
			
			while(cell.isEmptyCell())
			{
				
				this.selectedCellIndex = (this.selectedCellIndex + 1) % (CALENDAR_ROWS * CALENDAR_COLS);
				cell = getCalendarCellAtIndex(this.selectedCellIndex);

			}
			this.performItemClick(cell,this.selectedCellIndex, 1);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void tapGoToDate()
	{
		DatePickerDialog.OnDateSetListener datesetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePickerController, int year, int monthOfYear, int dayOfMonth)
			{
				// Writes the picked date into the shared month Calendar, then selectDate switches
				// the month and selects the day.
				calendarSelectedMonth.set(Calendar.YEAR, year);
				calendarSelectedMonth.set(Calendar.MONTH, monthOfYear);
				calendarSelectedMonth.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				selectDate(calendarSelectedMonth);
			}
		};

		DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), datesetListener, calendarSelectedMonth.get(Calendar.YEAR),calendarSelectedMonth.get(Calendar.MONTH), calendarSelectedMonth.get(Calendar.DAY_OF_MONTH));

		DialogInterface.OnClickListener datePickerButtonsListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) 
				{
					case DialogInterface.BUTTON_NEUTRAL:
					{
						Calendar todayCalendar = Calendar.getInstance();
						// "Today" swaps in a fresh Calendar rather than editing the shared one.
						calendarSelectedMonth = todayCalendar;

						selectDate(calendarSelectedMonth);
						break;
				    }
				}
			}
		};

		datePickerDialog.setTitle(R.string.LBL_BUDGETS_LBL6);

		datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.BTN_TODAY), datePickerButtonsListener);
		// A null listener only dismisses the dialog.
		datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.BTN_CANCEL), (DialogInterface.OnClickListener) null);
		
		// getDatePicker exists only from Honeycomb on; blocking descendant focus keeps the
		// picker's fields from taking keyboard focus.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); 
		}
		
		datePickerDialog.show();
	}
	
	public void selectDate(Date selectedDate)
	{
		Calendar calendar = Calendar.getInstance();
		// Strips the time before delegating so cell comparison is by day only.
		calendar.setTime(DateHelper.timelessDateFromDate(selectedDate));
		
		selectDate(calendar);
	}
	
	public void selectDate(Calendar calendarSelectedDate)
	{
		// Timeless date to be used for date calendar cell comparison
		Calendar selectedDateTimeless = Calendar.getInstance();
		selectedDateTimeless.setTime(DateHelper.timelessDateFromDate(calendarSelectedDate.getTime()));
		
		// Redraws for the target month first, then selects the cell whose timeless date equals the
		// target; through performItemClick this redraws again and notifies the listener, and with
		// no match the selection stays unchanged.
		this.setMonth(calendarSelectedDate);
		
		this.redrawCalendar();
		
        for (int i=0; i < CALENDAR_COLS * CALENDAR_ROWS; i++)
        {
        	CalendarCellView cell = null;
        	
        	cell = getCalendarCellAtIndex(i);
        	
        	if (!cell.isEmptyCell() && DateHelper.timelessDateFromDate(cell.getDate()).equals(DateHelper.timelessDateFromDate(selectedDateTimeless.getTime())))
        	{
     			this.selectedCellIndex = i;
     			this.performItemClick(cell, this.selectedCellIndex, 1);
				break;
        	}
        }
	}
	
	public void deselectDate()
	{
		// -1 clears the highlight on the following redraw; the listener is not called.
		this.selectedCellIndex = -1;
		this.redrawCalendar();
	}
	
    public void selectDateCell(CalendarCellView cell)
    {
    	// The cell's tag is its grid position, set when cells are built or redrawn.
    	this.selectedCellIndex = (Integer) cell.getTag();
		
     	this.redrawCalendar();
     	
     	if(mOnCalendarViewControllerListener != null)
     		mOnCalendarViewControllerListener.didSelectDate(this, cell.getDate());
    }

	public void setOnCalendarViewControllerListener(OnCalendarViewControllerListener onCalendarViewControllerListener)
	{
		mOnCalendarViewControllerListener = onCalendarViewControllerListener;
	}

	/**
	 * The position and id arguments are not read; empty cells are ignored, so only real days
	 * become selected.
	 */
	private void performItemClick(View view, int position, long id) {
		final CalendarCellView calendarCell;

		if(view instanceof CalendarCellView) {
			calendarCell = (CalendarCellView) view;

			if(!calendarCell.isEmptyCell())
			{
				selectDateCell(calendarCell);
			}
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		performItemClick(view, position, id);
	}
	
	
	@Override
	public boolean onLongClick(View v) {
		if(v instanceof CalendarCellView) {
			CalendarCellView calendarCellView = (CalendarCellView) v;
			
			if(!calendarCellView.isEmptyCell()){
				// Past dates show a help tip, other dates open the forecast
				if(DateHelper.isPastDate(((CalendarCellView)v).getDate())){
		           	// Past days open a help tip; today and later open the forecast with the cell's
		           	// date as an extra.
		           	Intent aintent = new Intent(getContext(), PopoverHelpTextActivity.class);
		           	aintent.putExtra("helpText", getResources().getString(R.string.FINANCIAL_FORECAST_TIP));
		           	getContext().startActivity(aintent);
				}else{
					Intent aIntent = new Intent(getContext(), UIForecastViewActivity.class);
					aIntent.putExtra("date", ((CalendarCellView)v).getDate());
					getContext().startActivity(aIntent);
				}
			}
		}
			
		// Returning false leaves the long press unconsumed, so the view's normal click handling
		// can still run.
		return false;
	}

	@Override
	public void notifDetected(final String notificationName, Object notificationObject, Object userInfo)
	{
		((Activity) this.getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The posted runnable reacts only to the resume notification; the cast requires
				// the view's context to be an Activity.
				if (notificationName.equals("NOTIF_APP_DID_RESUME"))
					refreshCalendar();
			}
		});
	}
	
	private void refreshCalendar()
	{
		Calendar calendarRefresh = Calendar.getInstance();
		
		// Jumps to the current month and recomputes dots; selectedCellIndex is kept as a position,
		// not as a date.
		setMonth(calendarRefresh);
		redrawCalendar();
	}
}
