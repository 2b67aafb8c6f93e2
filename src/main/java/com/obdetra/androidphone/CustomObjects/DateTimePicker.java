/*
 * Holds one Calendar that the setters write and showDialog reads, so setters must be called before
 * showDialog to affect the pickers. showDialog builds a date picker, a time picker and two tab
 * buttons in code and shows them in an AlertDialog. Done writes the picked values back into the
 * Calendar, and reportSet passes its fields to the listener.
 */
package com.obdetra.androidphone.CustomObjects;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * A dialog with a date page and a time page, switched by two buttons at its top. Done reports the
 * chosen date and time (seconds 0) to the listener; Cancel, back or a tap outside calls onCancel.
 */
public class DateTimePicker {

	public interface ICustomDateTimeListener {
		public void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName,
				String monthShortName, int monthNumber, int date, String weekDayFullName,
				String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM);

		public void onCancel();
	}

	private final Activity activity;
	private final ICustomDateTimeListener listener;
	/**
	 * Starts at the current date and time, which the pickers show unless a setter changes it.
	 */
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * False by default, so the time page uses 12-hour mode unless set24HourFormat(true) is called.
	 */
	private boolean is24HourView;
	private String btnSetDateText = "Date";
	private String btnSetTimeText = "Time";
	private String btnSetText = "Set";
	private String btnCancelText = "Cancel";

	public DateTimePicker(Activity activity, ICustomDateTimeListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setBtnSetDateText(String text) {
		btnSetDateText = text;
	}

	public void setBtnSetTimeText(String text) {
		btnSetTimeText = text;
	}

	public void setBtnSetText(String text) {
		btnSetText = text;
	}

	public void setBtnCancelText(String text) {
		btnCancelText = text;
	}

	public void set24HourFormat(boolean is24HourView) {
		this.is24HourView = is24HourView;
	}

	public void setTimeIn24HourFormat(int hourOfDay, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		// Seconds and milliseconds stay as they were; Done sets both to 0 anyway.
		calendar.set(Calendar.MINUTE, minute);
	}

	/**
	 * month counts from 0, as in Calendar.
	 */
	public void setDate(int year, int month, int day) {
		// The time of day is kept, and the default lenient Calendar rolls an overflowing day
		// forward, e.g. month 1, day 30 becomes a day in March.
		calendar.set(year, month, day);
	}

	/**
	 * Takes both the date and the time of day of date.
	 */
	public void setDate(Date date) {
		calendar.setTime(date);
	}

	public void showDialog() {
		final DatePicker datePicker = new DatePicker(activity);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		final TimePicker timePicker = new TimePicker(activity);
		timePicker.setIs24HourView(is24HourView);
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
		// Only the date page shows at first; the two buttons switch which picker is visible.
		timePicker.setVisibility(View.GONE);

		Button btnDate = new Button(activity);
		btnDate.setText(btnSetDateText);
		btnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.setVisibility(View.VISIBLE);
				timePicker.setVisibility(View.GONE);
			}
		});
		Button btnTime = new Button(activity);
		btnTime.setText(btnSetTimeText);
		btnTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.setVisibility(View.GONE);
				timePicker.setVisibility(View.VISIBLE);
			}
		});

		LinearLayout tabs = new LinearLayout(activity);
		tabs.addView(btnDate, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tabs.addView(btnTime, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(tabs);
		content.addView(datePicker);
		content.addView(timePicker);

		new AlertDialog.Builder(activity)
			.setView(content)
			.setPositiveButton(btnSetText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing focus first makes a value still being typed into a picker field
					// count before the values are read.
					datePicker.clearFocus();
					timePicker.clearFocus();
					calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
							timePicker.getHour(), timePicker.getMinute(), 0);
					// The six-field set leaves milliseconds untouched, so they are cleared
					// separately to make the reported time exact to the minute.
					calendar.set(Calendar.MILLISECOND, 0);
					reportSet();
				}
			})
			.setNegativeButton(btnCancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The negative button dismisses rather than cancels, so the cancel listener
					// below does not also fire; each way out calls onCancel once.
					listener.onCancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onCancel();
				}
			})
			.show();
	}

	private void reportSet() {
		Locale locale = Locale.getDefault();
		// HOUR runs from 0 to 11, so 0 is shown as 12: 00:30 gives hour12 12 with AM, and 13:05
		// gives 1 with PM.
		int hour12 = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
		// A clone is passed so the listener cannot change this picker's Calendar; the month number
		// counts from 0, and month and weekday names follow the default locale while the AM/PM
		// text is always English.
		listener.onSet((Calendar) calendar.clone(), calendar.getTime(), calendar.get(Calendar.YEAR),
				calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale),
				calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale),
				calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale),
				calendar.get(Calendar.HOUR_OF_DAY), hour12, calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND), calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
	}
}
