package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Seconds;
import org.joda.time.Years;

public class DateHelper {
	/**
	 * Values are single bit flags (4, 8, 16, … 0x200000) kept in the iOS calendar-unit layout,
	 * separate from the java.util.Calendar field numbers.
	 */
	public static final int NSYearCalendarUnit = 0x0000004; // 4
	public static final int NSMonthCalendarUnit = 0x0000008; // 8
	public static final int NSDayCalendarUnit = 0x0000010; // 16
	public static final int NSHourCalendarUnit = 0x0000020; // 32
	public static final int NSMinuteCalendarUnit = 0x0000040; // 64
	public static final int NSSecondCalendarUnit = 0x0000080; // 128
	public static final int NSWeekCalendarUnit = 0x0000100; // 256
	public static final int NSCalendarUnitTimeZone = 0x0200000;

	/**
	 * 12-hour clock; the "a" marker is what tells morning from afternoon.
	 */
	public static final String APN_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";
	/**
	 * 24-hour clock with an RFC 822 zone offset from "Z", e.g. "+0100". The same constant selects
	 * the US-locale and fallback handling in dateFromString and dateToString.
	 */
	public static final String SYNC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * Convert Android calendar units to iOS calendar units.
	 *
	 * @param unitType Android calendar units.
	 * @return iOS calendar units.
	 */
	public static int convertAndroidUnitToIOSUnit(int unitType) {
		// Only exact single-unit values map. Any other Calendar field gives 0, meaning no flag.
		// Calendar.DATE equals DAY_OF_MONTH, so either one maps to the day flag.
		int res = 0;
		if (unitType == Calendar.YEAR) {
			res = NSYearCalendarUnit;
		} else if (unitType == Calendar.MONTH) {
			res = NSMonthCalendarUnit;
		} else if (unitType == Calendar.DAY_OF_MONTH) {
			res = NSDayCalendarUnit;
		} else if (unitType == Calendar.HOUR_OF_DAY) {
			res = NSHourCalendarUnit;
		} else if (unitType == Calendar.MINUTE) {
			res = NSMinuteCalendarUnit;
		} else if (unitType == Calendar.SECOND) {
			res = NSSecondCalendarUnit;
		} else if (unitType == Calendar.WEEK_OF_YEAR) {
			res = NSWeekCalendarUnit;
		} else if (unitType == Calendar.ZONE_OFFSET) {
			res = NSCalendarUnitTimeZone;
		}
		return res;
	}
	/**
	 * Convert iOS calendar units to Android calendar units.
	 *
	 * @param unitType iOS calendar units.
	 * @return Android calendar units.
	 */
	public static int convertIOSUnitToAndroidUnit(int unitType) {
		// Only a single flag maps; a combined mask such as year|month matches nothing. The
		// fallback 0 is numerically Calendar.ERA.
		int res = 0;
		if (unitType == NSYearCalendarUnit) {
			res = Calendar.YEAR;
		} else if (unitType == NSMonthCalendarUnit) {
			res = Calendar.MONTH;
		} else if (unitType == NSDayCalendarUnit) {
			res = Calendar.DAY_OF_MONTH;
		} else if (unitType == NSHourCalendarUnit) {
			res = Calendar.HOUR_OF_DAY;
		} else if (unitType == NSMinuteCalendarUnit) {
			res = Calendar.MINUTE;
		} else if (unitType == NSSecondCalendarUnit) {
			res = Calendar.SECOND;
		} else if (unitType == NSWeekCalendarUnit) {
			res = Calendar.WEEK_OF_YEAR;
		} else if (unitType == NSCalendarUnitTimeZone) {
			res = Calendar.ZONE_OFFSET;
		}
		return res;
	}

	// MARK: - Date utility functions
	/**
	 * Removes all hours, minutes and seconds from the Date, and returns the result
	 *
	 * @param date - The date to timeless
	 * @return The timeless date
	 */
	public static Date timelessDateFromDate(Date date) {
		// A null date returns null. Midnight is taken in the default time zone.
		Date date1 = null;
		if (date == null) {
			return date1;
		}

		Calendar dc1 = Calendar.getInstance();
		dc1.setTime(date);
		date1 = DateHelper.dateWithYear(dc1.get(Calendar.YEAR),dc1.get(Calendar.MONTH),dc1.get(Calendar.DATE));
		return date1;
	}

	/**
	 * Returns true if date1 is chronologically earlier than date2
	 *
	 * @param date1 - The date to compare to. When comparing two dates to see which is first, pass the earlier date here.
	 * @param date2 - The date to compare with. When comparing two dates to see which is first, pass the later date here.
	 * @return true if date1 is chronologically earlier than date2
	 */
	public static boolean isDateEarlierThanDate(Date date1,Date date2) {
		// Strict comparison. Equal instants give false, and a null argument throws
		// NullPointerException.
		if (date2.getTime() == date1.getTime()) {
			return false;
		}
		if (date2.getTime() - date1.getTime() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if date1 is chronologically earlier than date2 or if they are the same date
	 *
	 * @param date1 - The date to compare to. When comparing two dates to see which is first, pass the earlier date here.
	 * @param date2 - The date to compare with. When comparing two dates to see which is first, pass the later date here.
	 * @return YES if date1 is chronologically earlier than date2 or if they are the same date
	 */
	public static boolean isDateEarlierOrSameAsDate(Date date1,Date date2) {
		// Equal instants give true.
		if (date2.getTime() - date1.getTime() >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if date1 is chronologically later than date2
	 *
	 * @param date1 - The date to compare to.
	 * @param date2 - The date to compare with.
	 * @return YES if date1 is chronologically later than date2
	 */
	public static boolean isDateLaterThanDate(Date date1,Date date2) {
		if (date2.getTime() == date1.getTime()) {
			return false;
		}
		if (date2.getTime() - date1.getTime() < 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if date1 is chronologically later than date2 or if they are the same date
	 *
	 * @param date1 - The date to compare to.
	 * @param date2 - The date to compare with.
	 * @return YES if date1 is chronologically later than date2 or if they are the same date
	 */
	public static boolean isDateLaterOrSameAsDate(Date date1,Date date2) {
		if (date2.getTime() - date1.getTime() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the date is in the past.
	 *
	 * @param date1 - The date to check
	 * @return YES if the date is in the past.
	 */
	public static boolean isPastDate(Date date1) {
		// Compared with the clock at the moment of the call; the current instant itself does not
		// count as past.
		return date1.getTime() - new Date().getTime() < 0;
	}

	/**
	 * Returns the number of whole 24-hour periods from date1Start to date2, or 0 if either date is null.
	 *
	 * @param date1Start The start date.
	 * @param date2 The end date.
	 * @return The number of whole days from date1Start to date2
	 */
	public static int daysBetweenFromDate(Date date1Start,Date date2) {
		int iDateDiff2 = 0;
		if (date1Start == null || date2 == null) return iDateDiff2;
		long diff = date2.getTime() - date1Start.getTime();
		// Truncates toward zero. 36 hours gives 1, minus 36 hours gives -1, and a 23-hour day
		// across a clock change gives 0.
		float dayCount = (float) diff / (24 * 60 * 60 * 1000);
		iDateDiff2 = (int) dayCount;
		return iDateDiff2;
	}

	/**
	 * Selects the unit by java.util.Calendar field number and counts whole units with Joda,
	 * truncated. The result is negative when endDate is before startDate. Any other unit, such as
	 * WEEK_OF_YEAR, returns 0.
	 */
	public static int getDifferenceUnitCountsBetweenDates(Date startDate,Date endDate,int calendarUnitType) {
		DateTime dt1 = new DateTime(startDate);
		DateTime dt2 = new DateTime(endDate);

		int unitsCount = 0;
		if (calendarUnitType == Calendar.SECOND) {
			unitsCount = Seconds.secondsBetween(dt1,dt2).getSeconds();
		} else if (calendarUnitType == Calendar.MINUTE) {
			unitsCount = Minutes.minutesBetween(dt1,dt2).getMinutes();
		} else if (calendarUnitType == Calendar.HOUR_OF_DAY) {
			unitsCount = Hours.hoursBetween(dt1,dt2).getHours();
		} else if (calendarUnitType == Calendar.DATE) {
			unitsCount = Days.daysBetween(dt1,dt2).getDays();
		} else if (calendarUnitType == Calendar.MONTH) {
			unitsCount = Months.monthsBetween(dt1,dt2).getMonths();
		} else if (calendarUnitType == Calendar.YEAR) {
			unitsCount = Years.yearsBetween(dt1,dt2).getYears();
		}
		return unitsCount;
	}

	/**
	 * Counts how many whole periods of timePeriodUnitCount units have passed from the start day to
	 * date. Returns 0 for a null date, for date before startDate, for a zero count, or for a unit
	 * other than DATE, MONTH or YEAR.
	 */
	public static int numberOfPeriodsFromStartDate(Date startDate,Date date,int timePeriodUnit,int timePeriodUnitCount) {
		assert timePeriodUnitCount >= 0;

		int Count = 0;
		if (startDate == null || date == null) {
			return Count;
		}
		else if ((date.getTime() - startDate.getTime()) < 0) {
			return Count;
		}
		else if (timePeriodUnitCount == 0) {
			return Count;
		}

		// The start is cut to midnight so the time of day of the first run does not shorten the
		// first period.
		Date firstExecuteDate = DateHelper.timelessDateFromDate(startDate);

		if (timePeriodUnit == Calendar.DATE) {
			// Example: with the start at midnight, date 10 days and 5 hours later, and a count of
			// 3, 10.2 whole days gives 10, and 10 / 3 is 3.
			Count = DateHelper.daysBetweenFromDate(firstExecuteDate,date) / timePeriodUnitCount;

		} else if (timePeriodUnit == Calendar.MONTH) {
			PeriodType pt = PeriodType.yearMonthDay();
			LocalDate date1 = new LocalDate(firstExecuteDate);
			LocalDate date2 = new LocalDate(date);
			// Month and year counts come from calendar fields, not elapsed time. A start on the
			// 15th and a date on the 14th three months later give 2 months and some days. With a
			// count of 3 that is 0; on the 15th it becomes 1.
			Period difference = new Period(date1, date2, pt);

			int month = difference.getMonths();
			int year = difference.getYears();
			Count = (year * 12 + month) / timePeriodUnitCount;

		} else if (timePeriodUnit == Calendar.YEAR) {
			PeriodType pt = PeriodType.yearMonthDay();
			LocalDate date1 = new LocalDate(firstExecuteDate);
			LocalDate date2 = new LocalDate(date);
			Period difference = new Period(date1, date2, pt);

			int year = difference.getYears();
			Count = year / timePeriodUnitCount;
		}

		return Count;
	}

	/**
	 * Returns true if the following date is today.
	 *
	 * @param date - The date to check
	 * @return YES if the date is Today.
	 */
	public static boolean isTodayDate(Date date) {
		// nowDate here is always stored as a date at the timeless day
		Date nowDate = DateHelper.timelessDateFromDate(new Date());
		// Today is a fixed 86400000 ms (24 h) window starting at local midnight.
		long timeInterval = 0;
		if (date != null) {
			timeInterval = date.getTime() - nowDate.getTime();
		}
		return date != null && !(timeInterval < 0) && !(timeInterval >= 86400000L);
	}

	/**
	 * Returns true if the following date is yesterday.
	 *
	 * @param date - The date to check
	 * @return YES if the date is Yesterday.
	 */
	public static boolean isYesterdayDate(Date date) {
		// nowDate here is always stored as a date at the timeless day
		Date nowDate = DateHelper.timelessDateFromDate(new Date());
		long timeInterval = 0;
		if (date != null) {
			timeInterval = date.getTime() - nowDate.getTime();
		}
		// Yesterday is the 24 h window just before today's local midnight.
		return !(timeInterval >= 0) && !(timeInterval < -86400000L);
	}

	/**
	 * Returns true if the two dates are the same
	 *
	 * @param date1                        - The first date to compare
	 * @param date2                        - The second date to compare
	 * @param compareExactMonthAndYearFlag - If true, compare only the year, month and day. If false, also compare hours and minutes.
	 * @return YES if the dates are identical.
	 */
	public static boolean isDateSameAsDate(Date date1,Date date2,boolean compareExactMonthAndYearFlag) {
		boolean result = false;
		if (date1 == null || date2 == null) {
			return result;
		}
		Calendar dc1 = Calendar.getInstance();
		dc1.setTime(date1);
		Calendar dc2 = Calendar.getInstance();
		dc2.setTime(date2);

		// Seconds and milliseconds are never compared; a null on either side gives false.
		if (compareExactMonthAndYearFlag) {
			if (dc1.get(Calendar.YEAR) == dc2.get(Calendar.YEAR) && dc1.get(Calendar.MONTH) == dc2.get(Calendar.MONTH) && dc1.get(Calendar.DATE) == dc2.get(Calendar.DATE)) {
				result = true;
			}

		} else {
			if (dc1.get(Calendar.YEAR) == dc2.get(Calendar.YEAR) && dc1.get(Calendar.MONTH) == dc2.get(Calendar.MONTH) && dc1.get(Calendar.DATE) == dc2.get(Calendar.DATE) && dc1.get(Calendar.HOUR_OF_DAY) == dc2.get(Calendar.HOUR_OF_DAY) && dc1.get(Calendar.MINUTE) == dc2.get(Calendar.MINUTE)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns the year for the Date
	 *
	 * @param date - The Date
	 * @return The year for the date
	 */
	public static int yearFromDate(Date date) {
		// Uses the default time zone, and a null date throws NullPointerException. The same
		// applies to monthFromDate and dayFromDate.
		Calendar dc1 = Calendar.getInstance();
		dc1.setTime(date);
		return dc1.get(Calendar.YEAR);
	}

	/**
	 * Returns the month (0-11) for the Date
	 *
	 * @param date - The Date
	 * @return The month (0-11) for the date
	 */
	public static int monthFromDate(Date date) {
		Calendar dc1 = Calendar.getInstance();
		dc1.setTime(date);
		return dc1.get(Calendar.MONTH);
	}

	/**
	 * Returns the day (1-31) for the Date
	 *
	 * @param date - The Date
	 * @return The day (1-31) for the Date
	 */
	public static int dayFromDate(Date date){
		Calendar dc1 = Calendar.getInstance();
		dc1.setTime(date);
		return dc1.get(Calendar.DATE);
	}

	// MARK: - Convenience methods

	/**
	 * Returns a date with the specified hour and minute
	 *
	 * @param date - The date to modify
	 * @param hours - The new hour
	 * @param minutes - The new minute
	 * @return A date with the specified hour and minute
	 */
	public static Date dateWithDate(Date date,int hours,int minutes) {
		Calendar dc = Calendar.getInstance();
		dc.set(yearFromDate(date),monthFromDate(date),dayFromDate(date),hours,minutes);
		return dc.getTime();
	}

	/**
	 * Returns a date with the specified year, month, day. Creates a date at exactly 00:00:00 (12:00AM) on the day specifed.
	 *
	 * @param year
	 * @param month
	 * @param date
	 * @return A date with the specified year, month, day.
	 */
	public static Date dateWithYear(int year, int month, int date) {
		Calendar dc = Calendar.getInstance();
		dc.set(year, month, date, 0, 0, 0);
		// Milliseconds are cleared so two results for the same day are equal under getTime() and
		// equals().
		dc.set(Calendar.MILLISECOND, 0); // Remove milliseconds
		return dc.getTime();
	}

	public static Date dateRemoveSeconds(long time) {
		return dateRemoveSeconds(new Date(time));
	}

	public static Date dateRemoveSeconds(Date oldDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(oldDate);

		Date newDate = dateWithYear(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);

		return newDate;
	}

	/**
	 * Returns a date with the specified year, month, day, hour, minute and second. Creates a date at exactly the time and day specified.
	 *
	 * @param year
	 * @param month
	 * @param date
	 * @param hours
	 * @param min
	 * @param sec
	 * @return A new date with the specified year, month, day, hours, minutes.
	 */
	public static Date dateWithYear(int year, int month, int date, int hours, int min, int sec) {
		Calendar dc = Calendar.getInstance();
		dc.set(year, month, date, hours, min, sec);
		dc.set(Calendar.MILLISECOND, 0); // Remove milliseconds
		return dc.getTime();
	}
	/**
	 * Returns the localized name of the month number
	 *
	 * @param monthNum - The month number (1-12)
	 * @return The name of the month number
	 */
	public static String monthName(int monthNum) {
		// The index is 1-based. Outside 1..12 the list lookup throws IndexOutOfBoundsException
		// when assertions are off.
		assert monthNum > 0 && monthNum <= 12;
		ArrayList<String> monthNames = new ArrayList<String>();
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_JANUARY));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_FEBRUARY));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_MARCH));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_APRIL));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_MAY));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_JUNE));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_JULY));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_AUGUST));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_SEPTEMBER));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_OCTOBER));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_NOVEMBER));
		monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_DECEMBER));
		return monthNames.get(monthNum - 1);
	}

	/**
	 * Returns the localized name of the day of week
	 * @param weekDayNum - The day of week number (sunday=0, ....., saturday=6)
	 * @return The name of day of week from weekDayNum
	 */
	public static String weekDayName(int weekDayNum) {
		// Sunday is 0 here, while Calendar.SUNDAY is 1, so a Calendar DAY_OF_WEEK value needs 1
		// subtracted first.
		assert weekDayNum >= 0 && weekDayNum <= 6;
		ArrayList<String> weekDayNames = new ArrayList<String>();
		weekDayNames.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_SUNDAY));
		weekDayNames.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_MONDAY));
		weekDayNames.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_TUESDAY));
		weekDayNames.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_WEDNESDAY));
		weekDayNames.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_THURSDAY));
		weekDayNames.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_FRIDAY));
		weekDayNames.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_SATURDAY));
		return weekDayNames.get(weekDayNum);
	}

	/**
	 * Returns the endDate by adding timePeriodUnitCount of timePeriodUnit to startDate.
	 *
	 * @param startDate
	 * @param timePeriodUnit
	 * @param timePeriodUnitCount
	 * @return The endDate normalized to midnight the correct number of timePeriodUnit away from startDate
	 */
	public static Date timePeriodEndDateWithStartDate(Date startDate,int timePeriodUnit,int timePeriodUnitCount) {
		// Calendar.add clamps the day, so day 31 plus one month lands on the last day of the
		// shorter month. A unit other than YEAR, MONTH or DATE returns the start's midnight
		// unchanged.
		Date date = DateHelper.timelessDateFromDate(startDate);

		Calendar dc = Calendar.getInstance();
		dc.setTime(date);
		if (timePeriodUnit == Calendar.YEAR)
			dc.add(Calendar.YEAR,timePeriodUnitCount);
		else if (timePeriodUnit == Calendar.MONTH)
			dc.add(Calendar.MONTH, timePeriodUnitCount);
		else if (timePeriodUnit == Calendar.DATE)
			dc.add(Calendar.DATE, timePeriodUnitCount);

		date = dc.getTime();
		return date;
	}

	/**
	 * Returns the date by adding timePeriodUnitCount of timePeriodUnit to startDate.
	 *
	 * @param startDate
	 * @param timePeriodUnit
	 * @param timePeriodUnitCount
	 * @return The date the correct number of timePeriodUnit away from startDate, keeping the time of day
	 */
	public static Date dateWithStartDate(Date startDate,int timePeriodUnit,int timePeriodUnitCount) {
		// The same clamping as above, but the time of day of startDate is kept.
		Calendar dc = Calendar.getInstance();
		dc.setTime(startDate);
		if (timePeriodUnit == Calendar.YEAR)
			dc.add(Calendar.YEAR,timePeriodUnitCount);
		else if (timePeriodUnit == Calendar.MONTH)
			dc.add(Calendar.MONTH, timePeriodUnitCount);
		else if (timePeriodUnit == Calendar.DATE)
			dc.add(Calendar.DATE, timePeriodUnitCount);

		return dc.getTime();
	}


	public static Date dateFromString(String dateInfoStr) {
		Date myDate = null;
		SimpleDateFormat dateFormatter = null;
		dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// Non-lenient parsing in the default locale. A ParseException is printed and null is
		// returned.
		dateFormatter.setLenient(false);
		try {
			myDate = dateFormatter.parse(dateInfoStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return myDate;
	}

	public static Date dateFromString(String dateInfoStr,String dateFormat) {
		Date myDate = null;
		if (dateInfoStr == null || dateInfoStr.length() <= 0) {
			return myDate;
		}

		Locale myLocale = Locale.getDefault();
		try {
			// sync-format strings starting with a digit are parsed with the US locale
			if (dateInfoStr != null && dateInfoStr.length() > 0) {
				// A one-character substring that parses as an int is always 0..9, so this reduces
				// to "starts with a digit and uses the sync format". A non-digit start throws, the
				// exception is swallowed, and the default locale stays.
				if (Integer.parseInt(dateInfoStr.substring(0,1)) >= 0 && (Integer.parseInt(dateInfoStr.substring(0,1)) <= 9) &&
						dateFormat.equals(SYNC_DATE_FORMAT) ) {
					// The US locale makes the AM/PM markers and digits parse the same way
					// regardless of the device language.
					myLocale = Locale.US;
				}
			}
		} catch (Exception ex) {
		}
		myDate = null;

		SimpleDateFormat dateFormatter = null;
		try {
			dateFormatter = new SimpleDateFormat(dateFormat, myLocale);
			dateFormatter.setLenient(false);
			// Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
			// rolling them over. Every failure leaves myDate null.
			myDate = dateFormatter.parse(dateInfoStr);
		} catch (Exception ex) {
		}
		// Only the sync format gets fallbacks. The patterns are tried in order: 24-hour with
		// marker, 12-hour with marker, then plain 24-hour. The first one that parses wins.
		if (myDate == null && dateFormat.equals(SYNC_DATE_FORMAT) ) {
			if (myDate == null) {
				dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a Z", myLocale);
				dateFormatter.setLenient(false);
				try {
					myDate = dateFormatter.parse(dateInfoStr);
				} catch (Exception ex) {
				}
			}
			if (myDate == null) {
				dateFormatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a Z", myLocale);
				dateFormatter.setLenient(false);
				try {
					myDate = dateFormatter.parse(dateInfoStr);
				} catch (Exception ex) {
				}
			}
			if (myDate == null) {
				dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", myLocale);
				dateFormatter.setLenient(false);
				try {
					myDate = dateFormatter.parse(dateInfoStr);
				} catch (Exception ex) {
				}
			}

			// none above yield a valid date with current locale
			if (myDate == null) {
				// This last attempt uses the device locale even when the US locale was chosen
				// above. It covers sync strings written with localized digits or markers.
				dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
				dateFormatter.setLenient(false);
				try {
					myDate = dateFormatter.parse(dateInfoStr);
				} catch (Exception ex) {
				}
			}
		}
		// Returns null for null or empty input and for any string that no attempted pattern
		// accepts. It never throws for an unparsable string.
		return myDate;
	}

	public static String stringDateValue(Date date) {
		// setLenient affects only parsing, so it has no effect on the formatted output.
		java.text.DateFormat formaterOther1 = SimpleDateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
		formaterOther1.setLenient(false);
		return formaterOther1.format(date);
	}

	public static String stringTimeValue(Date date) {
		// The Android time format follows the device's 12/24-hour setting.
		java.text.DateFormat formaterOther1 = DateFormat.getTimeFormat(AppDelegate.getContext());
		formaterOther1.setLenient(false);
		return formaterOther1.format(date);
	}

	public static String stringDateTimeValue(Date date) {
		java.text.DateFormat formaterOther1 = SimpleDateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
		formaterOther1.setLenient(false);
		String date1 = formaterOther1.format(date);

		java.text.DateFormat formaterOther2 = DateFormat.getTimeFormat(AppDelegate.getContext());
		formaterOther2.setLenient(false);
		String date2 = formaterOther2.format(date);

		return date1 + " " + date2;
	}

	public static String dateToString(Date date) {
		String dateStr = "";
		if (date == null) {
			return dateStr;
		}
		// A null date gives an empty string; otherwise MEDIUM date and SHORT time in the default
		// locale.
		java.text.DateFormat formaterOther1 = SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, Locale.getDefault());
		formaterOther1.setLenient(false);
		dateStr = formaterOther1.format(date);
		return dateStr;
	}

	public static String dateToString(Date date,String dateFormat) {
		String dateStr = "";
		if (date == null) {
			return dateStr;
		}

		Locale myLocale = Locale.getDefault();
		SimpleDateFormat formater = new SimpleDateFormat(dateFormat, myLocale);
		formater.setLenient(false);
		// Sync strings are always written with the US locale, so they carry ASCII digits that
		// dateFromString reads back through its US-locale path.
		if (dateFormat.equals(SYNC_DATE_FORMAT) ) {
			myLocale = Locale.US;
			formater = new SimpleDateFormat(dateFormat, myLocale);
			formater.setLenient(false);
		}
		dateStr = formater.format(date);
		return dateStr;
	}

	/**
	 * Same output as stringDateTimeValue, which combines the medium date with the device-setting
	 * time.
	 */
	public static String stringValue(Date date) {
		return DateHelper.stringDateTimeValue(date);
	}

	/**
	 * This method returns the start-date for a particular reporting period that is dependent on the current-date
	 *
	 * @return Date - The start date of the period specified by ReportTimePeriodEnum, or null if it has none
	 */
	public static Date startDateForPeriod(int reportTimePeriod) {
		Date resultDate = null;
		Date nowDate = new Date();
		Calendar dateComponents = Calendar.getInstance();
		dateComponents.setTime(DateHelper.timelessDateFromDate(new Date()));
		dateComponents.set(Calendar.DATE, 1);
		Date firstDayOfMonthDate = dateComponents.getTime();
		switch (reportTimePeriod) {
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodAllTime:
				resultDate = firstDayOfMonthDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodThisMonth:
				resultDate = firstDayOfMonthDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodLastMonth:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, -1);
				resultDate = dateComponents.getTime();
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodLast3Month:
				dateComponents.setTime(firstDayOfMonthDate);
				// Going back 2 months makes the current month the third of the three. The 6- and
				// 12-month cases use -5 and -11 the same way.
				dateComponents.add(Calendar.MONTH, -2);
				resultDate = dateComponents.getTime();
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodLast6Month:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, -5);
				resultDate = dateComponents.getTime();
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodLast12Month:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, -11);
				resultDate = dateComponents.getTime();
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodThisYear:
				// Start of year
				resultDate = DateHelper.timePeriodStartDate(DateHelper.TimePeriodEnum.TimePeriodThisYear);
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodNextMonth:
				resultDate = nowDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodNext3Months:
				resultDate = nowDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodNext6Months:
				resultDate = nowDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodNext12Months:
				resultDate = nowDate;
				break;

			// ReportTimePeriodCustom and any unlisted value return null.
			default:
				break;
		}
		return resultDate;
	}

	/**
	 * This method returns the first day shown in a calendar view of the given month
	 *
	 * @return Date - The start date of the calendar view for the month
	 */
	public static Date startDateForCalendarMonth(int month,int year) {
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DATE, 1);

		int startWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
		int day = startWeekDay - calendar.getFirstDayOfWeek();
		calendar.set(Calendar.DATE, (calendar.get(Calendar.DATE) - ((day + 7) % 7))); //7 is how many days in a week

		Date calendarStartDate = calendar.getTime();

		return calendarStartDate;
	}

	/**
	 * This method returns the end-date for a particular reporting period that is dependent on the current-date
	 *
	 * @return Date - The end date of the period specified by ReportTimePeriodEnum, or null if it has none
	 */
	public static Date endDateForPeriod(int reportTimePeriod) {
		Date resultDate = null;
		Date nowDate = new Date();
		Calendar dateComponents = Calendar.getInstance();
		dateComponents.setTime(DateHelper.timelessDateFromDate(new Date()));
		dateComponents.set(Calendar.DATE, 1);
		Date firstDayOfMonthDate = dateComponents.getTime();
		switch (reportTimePeriod) {
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodAllTime:
				resultDate = nowDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodThisMonth:
				dateComponents.setTime(firstDayOfMonthDate);
				// Subtracting one second leaves the end inside the period, just before the next
				// one begins.
				dateComponents.add(Calendar.MONTH, +1);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;

			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodLastMonth:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodLast3Month:
				resultDate = nowDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodLast6Month:
				resultDate = nowDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodLast12Month:
				resultDate = nowDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodThisYear:
				resultDate = nowDate;
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodNextMonth:
				dateComponents.setTime(firstDayOfMonthDate);
				// The next-N-months ranges skip the rest of the current month. +2, +4, +7 and +13
				// end just before the first of the month N+1 months ahead.
				dateComponents.add(Calendar.MONTH, +2);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodNext3Months:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, +4);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodNext6Months:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, +7);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case DateHelper.ReportTimePeriodEnum.ReportTimePeriodNext12Months:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, +13);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;

			default:
				break;
		}
		return resultDate;
	}

	/**
	 * Returns the start-date for a particular time period that is dependent on the current-date
	 *
	 * @return Date - The start date of the period specified by TimePeriodEnum, or null if it has none
	 */
	public static Date timePeriodStartDate(int timePeriod) {
		Calendar dateComponents = Calendar.getInstance();
		// The base is today at local midnight, so month and year starts fall at 00:00.
		Date date = DateHelper.timelessDateFromDate(new Date());
		dateComponents.setTime(date);
		Date resultDate = null;
		switch (timePeriod) {
			case TimePeriodEnum.TimePeriodAfterNow:
				resultDate = new Date();
				break;
			// The two open-ended periods use "now" on one side and a date 1000 years away on the
			// other.
			case TimePeriodEnum.TimePeriodBeforeNow:
				resultDate = DateHelper.distantPast();
				break;
			case TimePeriodEnum.TimePeriodThisMonth:
				dateComponents.set(Calendar.DATE, 1);
				resultDate = dateComponents.getTime();
				break;
			case TimePeriodEnum.TimePeriodThisYear:
				dateComponents.set(Calendar.DATE, 1);
				dateComponents.set(Calendar.MONTH, 0);
				resultDate = dateComponents.getTime();
				break;
			case TimePeriodEnum.TimePeriodThisWeek:
				Date today = new Date();
				Calendar first = Calendar.getInstance();
				first.setTime(today);
				// Moves back to the locale's first day of the week. Example with Sunday as first
				// day, on a Wednesday: 1 - 4 = -3 days. The result is then cut to midnight.
				first.add(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek() - first.get(Calendar.DAY_OF_WEEK));
				resultDate = DateHelper.dateWithYear(first.get(Calendar.YEAR),first.get(Calendar.MONTH),first.get(Calendar.DATE));
				break;
			case TimePeriodEnum.TimePeriodNext3Months: // fall-through
			case TimePeriodEnum.TimePeriodNextMonth:
				// The day is reset to 1 before the month moves, so a run on day 29..31 cannot
				// overflow into the month after. December is handled by hand to move into January
				// of the next year.
				dateComponents.set(Calendar.DATE, 1);
				if (dateComponents.get(Calendar.MONTH) == 11) {
					dateComponents.set(Calendar.MONTH, 0);
					dateComponents.set(Calendar.YEAR, dateComponents.get(Calendar.YEAR) + 1);
				}
				else {
					dateComponents.set(Calendar.MONTH, dateComponents.get(Calendar.MONTH) + 1);
				}
				resultDate = dateComponents.getTime();
				break;
			case TimePeriodEnum.TimePeriodNextWeek:
				today = new Date();
				first = Calendar.getInstance();
				first.setTime(today);
				// The same as this week's start, plus 7 days.
				first.add(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek() - first.get(Calendar.DAY_OF_WEEK)+7);
				resultDate = DateHelper.dateWithYear(first.get(Calendar.YEAR),first.get(Calendar.MONTH),first.get(Calendar.DATE));
				break;
			case TimePeriodEnum.TimePeriodNextYear:
				dateComponents.set(Calendar.DATE, 1);
				dateComponents.set(Calendar.MONTH, 0);
				dateComponents.set(Calendar.YEAR, dateComponents.get(Calendar.YEAR) + 1);
				resultDate = dateComponents.getTime();
				break;

			default:
				break;
		}
		return resultDate;
	}

	/**
	 * This method returns the end-date for a particular time period that is dependent on the current-date
	 *
	 * @return Date - The end date of the period specified by TimePeriodEnum, or null if it has none
	 */
	public static Date timePeriodEndDate(int timePeriod) {
		Calendar dateComponents = Calendar.getInstance();
		Date date = DateHelper.timelessDateFromDate(new Date());
		dateComponents.setTime(date);

		Date resultDate = null;
		switch (timePeriod) {
			case TimePeriodEnum.TimePeriodAfterNow:
				resultDate = DateHelper.distantFuture();
				break;
			case TimePeriodEnum.TimePeriodBeforeNow:
				resultDate = new Date();
				break;
			case TimePeriodEnum.TimePeriodThisMonth:

				// Each end here is midnight at the start of the following period, so it works as
				// an exclusive upper bound. endDateForPeriod instead subtracts one second.
				if (dateComponents.get(Calendar.MONTH) < 11) {
					dateComponents.set(Calendar.MONTH, dateComponents.get(Calendar.MONTH) + 1);
				}
				else {
					dateComponents.set(Calendar.MONTH, 0);
					dateComponents.set(Calendar.YEAR, dateComponents.get(Calendar.YEAR) + 1);
				}
				dateComponents.set(Calendar.DATE, 1);
				resultDate = dateComponents.getTime();
				break;

			case TimePeriodEnum.TimePeriodThisYear:
				dateComponents.set(Calendar.DATE, 1);
				dateComponents.set(Calendar.MONTH, 0);
				dateComponents.set(Calendar.YEAR, dateComponents.get(Calendar.YEAR) + 1);
				resultDate = dateComponents.getTime();
				break;
			case TimePeriodEnum.TimePeriodThisWeek: {
				Date today = new Date();
				Calendar first = Calendar.getInstance();
				first.setTime(today);
				// This week ends where next week starts, at midnight on the next first day of
				// week.
				first.add(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek() - first.get(Calendar.DAY_OF_WEEK) + 7);
				resultDate = DateHelper.dateWithYear(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DATE));
			}
				break;
			case TimePeriodEnum.TimePeriodNextMonth:

				if (dateComponents.get(Calendar.MONTH) == 10) {
					dateComponents.set(Calendar.MONTH, 0);
					dateComponents.set(Calendar.YEAR, dateComponents.get(Calendar.YEAR) + 1);
				}
				else if (dateComponents.get(Calendar.MONTH) == 11) {
					dateComponents.set(Calendar.MONTH, 1);
					dateComponents.set(Calendar.YEAR, dateComponents.get(Calendar.YEAR) + 1);
				}
				else {
					// A month value above 11 is accepted by the lenient Calendar and rolls into
					// the next year.
					dateComponents.set(Calendar.MONTH, dateComponents.get(Calendar.MONTH) + 2);
				}
				dateComponents.set(Calendar.DATE, 1);
				resultDate = dateComponents.getTime();
				break;
			case TimePeriodEnum.TimePeriodNextWeek: {
				Date today = new Date();
				Calendar first = Calendar.getInstance();
				first.setTime(today);
				first.add(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek() - first.get(Calendar.DAY_OF_WEEK) + 7 + 7);
				resultDate = DateHelper.dateWithYear(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DATE));
			}
				break;
			case TimePeriodEnum.TimePeriodNext3Months:

				if (dateComponents.get(Calendar.MONTH) == 11) {
					dateComponents.set(Calendar.MONTH, 3);
					dateComponents.set(Calendar.YEAR, dateComponents.get(Calendar.YEAR) + 1);
				}
				else {
					dateComponents.set(Calendar.MONTH, dateComponents.get(Calendar.MONTH) + 4);
				}
				dateComponents.set(Calendar.DATE, 1);
				resultDate = dateComponents.getTime();
				break;
			case TimePeriodEnum.TimePeriodNextYear:
				dateComponents.set(Calendar.DATE, 1);
				dateComponents.set(Calendar.MONTH, 0);
				dateComponents.set(Calendar.YEAR, dateComponents.get(Calendar.YEAR) + 2);
				resultDate = dateComponents.getTime();
				break;

			default:
				break;
		}
		return resultDate;
	}

	/**
	 * Returns the forecast start-date for a particular reporting period that is dependent on the current-date
	 *
	 * @return Date - The start date of the period specified by ReportTimePeriodEnum, or null if it has none
	 */
	public static Date timePeriodForecastStartDate(int timePeriod) {
		Calendar dateComponents = Calendar.getInstance();
		Date nowDate = new Date();
		dateComponents.setTime(nowDate);

		Date resultDate = null;

		dateComponents.set(Calendar.DATE, 1);
		Date firstDayOfMonthDate = dateComponents.getTime();

		switch (timePeriod) {
			// Only the listed report periods have a forecast start; the others return null.
			case ReportTimePeriodEnum.ReportTimePeriodThisMonth:
				resultDate = firstDayOfMonthDate;
				break;
			case ReportTimePeriodEnum.ReportTimePeriodThisYear:
				resultDate = nowDate;
				break;
			case ReportTimePeriodEnum.ReportTimePeriodNextMonth:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, +1);
				resultDate = dateComponents.getTime();
				break;
			case ReportTimePeriodEnum.ReportTimePeriodNext3Months:
			case ReportTimePeriodEnum.ReportTimePeriodNext6Months:
			case ReportTimePeriodEnum.ReportTimePeriodNext12Months:
				resultDate = nowDate;
				break;

			default:
				break;
		}
		return resultDate;
	}

	/**
	 * This method returns the forecast end-date for a particular reporting period that is dependent on the current-date
	 *
	 * @return Date - The end date of the period specified by ReportTimePeriodEnum, or null if it has none
	 */
	public static Date timePeriodForecastEndDate(int timePeriod) {
		Calendar dateComponents = Calendar.getInstance();
		Date nowDate = new Date();
		Date date = DateHelper.timelessDateFromDate(nowDate);

		Date resultDate = null;
		// dateComponents already holds now, so only the day changes and the time of day is kept.
		dateComponents.set(Calendar.DATE, 1);
		Date firstDayOfMonthDate = dateComponents.getTime();
		dateComponents.setTime(firstDayOfMonthDate);

		switch (timePeriod) {
			case ReportTimePeriodEnum.ReportTimePeriodThisYear:
				dateComponents.setTime(date);
				dateComponents.set(Calendar.MONTH, 0);
				dateComponents.set(Calendar.DATE, 1);
				resultDate = dateComponents.getTime();
				dateComponents.setTime(resultDate);
				dateComponents.add(Calendar.YEAR, +1);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case ReportTimePeriodEnum.ReportTimePeriodThisMonth:
				dateComponents.add(Calendar.MONTH, +1);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case ReportTimePeriodEnum.ReportTimePeriodNextMonth:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, +2);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case ReportTimePeriodEnum.ReportTimePeriodNext3Months:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, +4);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case ReportTimePeriodEnum.ReportTimePeriodNext6Months:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, +7);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;
			case ReportTimePeriodEnum.ReportTimePeriodNext12Months:
				dateComponents.setTime(firstDayOfMonthDate);
				dateComponents.add(Calendar.MONTH, +13);
				dateComponents.add(Calendar.SECOND, -1);
				resultDate = dateComponents.getTime();
				break;

			default:
				break;
		}
		return resultDate;
	}

	/**
	 * Returns the time period string by its enumerated type
	 *
	 * @param timePeriod
	 * @return The string name of the time period
	 */
	public static String timePeriodString(Context context,int timePeriod) {
		String[] titles = new String[] {
				context.getResources().getString(R.string.THIS_WEEK) // TimePeriodThisWeek = 0,
				,context.getResources().getString(R.string.THIS_MONTH) // TimePeriodThisMonth,
				,context.getResources().getString(R.string.THIS_YEAR) // TimePeriodThisYear,
				,context.getResources().getString(R.string.NEXT_WEEK) // TimePeriodNextWeek,
				,context.getResources().getString(R.string.NEXT_MONTH) // TimePeriodNextMonth,
				,context.getResources().getString(R.string.NEXT_3_MONTHS) // TimePeriodNext3Months,
				,context.getResources().getString(R.string.NEXT_YEAR) // TimePeriodNextYear,
				,context.getResources().getString(R.string.LBL_OVERDUE) // TimePeriodOverdue,
		};

		// The array is indexed directly by the TimePeriodEnum value, so its order must match those
		// constants. Only 0..7 exist here, and any other value throws
		// ArrayIndexOutOfBoundsException.
		return titles[timePeriod];
	}

	/**
	 * Returns a date 1000 years before now
	 *
	 * @return A date in the distant past
	 */
	public static Date distantPast() {
		// The result is relative to the call time, so two calls return different instants. The
		// same holds for distantFuture.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.YEAR,-1000);
		return c.getTime();
	}

	/**
	 * Returns a date 1000 years after now
	 *
	 * @return A date in the distant future
	 */
	public static Date distantFuture() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.YEAR,1000);
		return c.getTime();
	}


	/**
	 * If the year is only 2 digits, i.e. 11 instead of 2011, automatically corrects it to the true date.
	 *
	 * @param inputDate - The input date
	 * @return The output date with the corrected year
	 */
	public static Date addDoubleDigitsYearIfNeeded(Date inputDate) {
		Calendar dc = Calendar.getInstance();
		dc.setTime(inputDate);
		// Only years 0..99 are treated as two-digit. Example: year 11 becomes 2011. Year 99
		// becomes 2099, and if that is after now it drops to 1999. The month, day and time are
		// kept.
		if (dc.get(Calendar.YEAR) < 100) {
			Calendar outputCalendarDate = Calendar.getInstance();
			outputCalendarDate.setTime(inputDate);
			outputCalendarDate.add(Calendar.YEAR,2000);
			if (outputCalendarDate.getTime().getTime() > new Date().getTime()) {
				// the date is in the future, subtract 100 years
				outputCalendarDate.add(Calendar.YEAR, -100);
			}
			return outputCalendarDate.getTime();
		}
		return inputDate;
	}

	/**
	 * Calculate period dates between firstDate and toDate, stepping by periodTimeUnit. Adapted for charts.
	 *
	 * @param firstDate The start date
	 * @param toDate The end date
	 * @param periodTimeUnit The Calendar unit to step by
	 * @param periodDateFormat Receives the date format for the chosen unit
	 * @return The list of dates
	 */
	public static List<Date> calculateApropriateDatesFromDate(Date firstDate,Date toDate,int periodTimeUnit,StringBuilder periodDateFormat) {
		// create dates array for budget report period
		List<Date> datesPeriodsArray = new ArrayList<Date>();
		// calculate dates for array
		Calendar fromDateDC = Calendar.getInstance();
		fromDateDC.setTime(firstDate);
		int incDC = 0;
		String dateFormat = "";
		Date secondDate = null;
		Calendar dcAux = null;

		switch (periodTimeUnit) {
			case Calendar.YEAR:
				incDC = Calendar.YEAR;
				dateFormat = "yyyy";
				secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR) + 1, 0 , 1);
				break;
			case Calendar.MONTH:
				incDC = Calendar.MONTH;
				dateFormat = "MMM"; // e.g. //M = month in year [7], //LLL = standalone month in year [þú. maí]
				secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH) + 1, 1);
				break;
			case Calendar.WEEK_OF_YEAR:
				incDC = Calendar.WEEK_OF_YEAR;
				dateFormat = "w";
				dcAux = Calendar.getInstance();
				dcAux.setTime(firstDate);
				dcAux.add(Calendar.WEEK_OF_YEAR,1);
				// After moving one week ahead, the day is set to Sunday within that week as the
				// locale's calendar defines the week. The time of day of firstDate is kept.
				dcAux.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				secondDate = dcAux.getTime();
				break;
			case Calendar.HOUR_OF_DAY:
				incDC = Calendar.HOUR_OF_DAY;
				dateFormat = "HH";
				// HOUR_OF_DAY + 1 can be 24, and the lenient Calendar rolls that to midnight of
				// the next day. Minute 60 and a DATE past the month's end roll over the same way.
				secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH), fromDateDC.get(Calendar.DATE), fromDateDC.get(Calendar.HOUR_OF_DAY) + 1, 0, 0);
				break;
			case Calendar.MINUTE:
				incDC = Calendar.MINUTE;
				dateFormat = "mm";
				secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH), fromDateDC.get(Calendar.DATE), fromDateDC.get(Calendar.HOUR_OF_DAY), fromDateDC.get(Calendar.MINUTE) + 1, 0);
				break;
			case Calendar.DATE:
				incDC = Calendar.DATE;
				dateFormat = "dd"; // e.g. //d = day in month
				secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH), fromDateDC.get(Calendar.DATE) + 1);
				break;
			default:
				incDC = Calendar.MONTH;
				dateFormat = "MM";
				secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH) + 1, 1);
				break;
		}
		datesPeriodsArray.add(firstDate);
		// the second date aligns the following dates to the start of each period
		Date periodDate = firstDate;
		// The aligned second date is kept only when it differs from firstDate and falls before
		// toDate. Each later step adds one unit to the last date added, so the middle dates sit on
		// period boundaries. Example for MONTH with firstDate on the 17th: firstDate, the 1st of
		// next month, the 1st of each later month before toDate, then toDate.
		if (!periodDate.equals(secondDate) && secondDate.getTime() - toDate.getTime() < 0) {
			datesPeriodsArray.add(secondDate);
			periodDate = secondDate;
		}

		dcAux = Calendar.getInstance();
		boolean res = true;
		int failSafeIndex = 0;
		// Steps until a date reaches or passes toDate. The walk is capped at 1000 iterations, so
		// at most about 1000 middle dates can be produced.
		while (res && failSafeIndex < 1000) {
			failSafeIndex++;
			dcAux.setTime(periodDate);
			dcAux.add(incDC,1);
			periodDate = dcAux.getTime();
			res = periodDate.getTime() - toDate.getTime() < 0;
			if (res) {
				datesPeriodsArray.add(periodDate);
			}
		}

		// guard against a runaway loop
		if (failSafeIndex >= 1000) {
			throw new RuntimeException("budget date OutOfMemoryError for user: " + ObdeTraManager.sharedManager().getUser().getSyncLogin());
		}

		// toDate is always the last element, even when it falls mid-period. With a secondDate past
		// toDate, the list is just firstDate, toDate.
		datesPeriodsArray.add(toDate);
		if (periodDateFormat != null) {
			// Any previous contents of the builder are cleared before the format is written. A
			// null builder means the caller does not want the format.
			periodDateFormat.delete(0,periodDateFormat.length());
			periodDateFormat.append(dateFormat);
		}

		return datesPeriodsArray;
	}

	/**
	 * Calculate period dates between firstDate and toDate, choosing the step unit from the range length. Adapted for charts.
	 *
	 * @param firstDate The start date
	 * @param toDate The end date
	 * @param periodCalendarUnit Receives the chosen Calendar unit
	 * @param periodDateFormat Receives the date format for the chosen unit
	 * @return The list of dates
	 */
	public static List<Date> calculateApropriateDatesPeriodsFromDate(Date firstDate,Date toDate,StringBuilder periodCalendarUnit,StringBuilder periodDateFormat) {
		// create dates array for budget report period
		List<Date> datesPeriodsArray = new ArrayList<Date>();
		// calculate dates for array
		Calendar fromDateDC = Calendar.getInstance();
		fromDateDC.setTime(firstDate);

		Calendar dcAux = null;
		int periodTimeUnit = 0;
		String dateFormat = "";
		Date secondDate = null;

		// Each Joda count is the number of whole units between the two instants, truncated. A
		// negative range gives negative counts and ends in the monthly fallback branch.
		int dc_years = org.joda.time.Years.yearsBetween(new DateTime(firstDate),new DateTime(toDate)).getYears();
		int dc_months = org.joda.time.Months.monthsBetween(new DateTime(firstDate),new DateTime(toDate)).getMonths();
		int dc_days = org.joda.time.Days.daysBetween(new DateTime(firstDate),new DateTime(toDate)).getDays();
		int dc_weeks = org.joda.time.Weeks.weeksBetween(new DateTime(firstDate),new DateTime(toDate)).getWeeks();
		int dc_hours = org.joda.time.Hours.hoursBetween(new DateTime(firstDate),new DateTime(toDate)).getHours();
		int dc_minutes = org.joda.time.Minutes.minutesBetween(new DateTime(firstDate),new DateTime(toDate)).getMinutes();

		// get dates range counts
		if (dc_years > 1) {
			periodTimeUnit = Calendar.YEAR;
			dateFormat = "yyyy";
			secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR) + 1, 0 , 1);
		}
		else {
			if (dc_months > 1 || dc_years == 1) {
				periodTimeUnit = Calendar.MONTH;
				dateFormat = "MMM"; // e.g. //M = month in year [7], //LLL = standalone month in year [þú. maí]
				secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH) + 1, 1);
			}
			else {
				if (dc_weeks > 1 || dc_months == 1) {
					periodTimeUnit = Calendar.WEEK_OF_YEAR;
					dateFormat = "w";
					dcAux = Calendar.getInstance();
					dcAux.setTime(firstDate);
					dcAux.add(Calendar.WEEK_OF_YEAR,1);
					secondDate = dcAux.getTime();
				}
				else {
					if (dc_days > 1 || dc_months == 1 || dc_weeks == 1) {
						periodTimeUnit = Calendar.DATE;
						dateFormat = "dd"; // e.g. //d = day in month
						secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH), fromDateDC.get(Calendar.DATE) + 1);
					}
					else {
						if (dc_hours > 1 || dc_days == 1) {
							periodTimeUnit = Calendar.HOUR_OF_DAY;
							dateFormat = "HH";
							secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH), fromDateDC.get(Calendar.DATE), fromDateDC.get(Calendar.HOUR_OF_DAY) + 1, 0, 0);
						}
						else {
							if (dc_minutes > 1 || dc_hours == 1) {
								periodTimeUnit = Calendar.MINUTE;
								dateFormat = "mm";
								secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH), fromDateDC.get(Calendar.DATE), fromDateDC.get(Calendar.HOUR_OF_DAY), fromDateDC.get(Calendar.MINUTE) + 1, 0);
							}
							else {
								// A range of at most one minute falls back to monthly steps with
								// the numeric "MM" format.
								periodTimeUnit = Calendar.MONTH;
								dateFormat = "MM";
								secondDate = DateHelper.dateWithYear(fromDateDC.get(Calendar.YEAR),fromDateDC.get(Calendar.MONTH) + 1, 1);
							}
						}
					}
				}
			}
		}
		datesPeriodsArray.add(firstDate);
		// the second date aligns the following dates to the start of each period
		Date periodDate = firstDate;
		// Unlike the fixed-unit variant, this check does not compare secondDate with toDate.
		if (!periodDate.equals(secondDate)) {
			datesPeriodsArray.add(secondDate);
			periodDate = secondDate;
		}

		dcAux = Calendar.getInstance();
		boolean res = true;
		int failSafeIndex = 0;
		while (res && failSafeIndex < 1000) {
			failSafeIndex++;
			dcAux.setTime(periodDate);
			dcAux.add(periodTimeUnit,1);
			periodDate = dcAux.getTime();
			res = periodDate.getTime() - toDate.getTime() < 0;
			if (res) {
				datesPeriodsArray.add(periodDate);
			}
		}

		// guard against a runaway loop
		if (failSafeIndex >= 1000) {
			throw new RuntimeException("budget date OutOfMemoryError for user: " + ObdeTraManager.sharedManager().getUser().getSyncLogin());
		}

		datesPeriodsArray.add(toDate);
		if (periodDateFormat != null) {
			periodDateFormat.delete(0,periodDateFormat.length());
			periodDateFormat.append(dateFormat);
		}

		if (periodCalendarUnit != null) {
			periodCalendarUnit.delete(0,periodCalendarUnit.length());
			// The unit is written as the decimal text of the Calendar constant, e.g. "2" for
			// Calendar.MONTH or "3" for WEEK_OF_YEAR. Callers must parse it back to an int.
			periodCalendarUnit.append("" + periodTimeUnit);
		}

		return datesPeriodsArray;
	}

	public static String reportTimePeriodString(int timePeriod) {
		// Uses the shared current context rather than a passed-in one, so it needs that field set
		// before the call.
		Context context = AppDelegate.currentContext;
		String[] periodsStr = new String[] {context.getResources().getString(R.string.THIS_MONTH) // TimePeriod..ThisMonth
										,context.getResources().getString(R.string.LAST_MONTH) // ReportTimePeriodLastMonth
										,context.getResources().getString(R.string.LAST_3_MONTHS) // ReportTimePeriodLast3Month
										,context.getResources().getString(R.string.LAST_6_MONTHS) // ReportTimePeriodLast6Month
										,context.getResources().getString(R.string.LAST_12_MONTHS) // ReportTimePeriodLast12Month
										,context.getResources().getString(R.string.THIS_YEAR) // TimePeriod..ThisYear
										,context.getResources().getString(R.string.ALL_TIME) // ReportTimePeriodAllTime
										,context.getResources().getString(R.string.CUSTOM_PERIOD) // ReportTimePeriodCustom
										,context.getResources().getString(R.string.NEXT_MONTH) // NEXT month
										,context.getResources().getString(R.string.NEXT_3_MONTHS) // NEXT m3
										,context.getResources().getString(R.string.NEXT_6_MONTHS) // NEXT m6
										,context.getResources().getString(R.string.NEXT_12_MONTHS) // NEXT m12
								};
		// Indexed directly by the ReportTimePeriodEnum value. The array order must match those
		// constants, and only 0..11 are valid.
		return  periodsStr[timePeriod];
	}

	// ==================================================================================================================================
	// MARK: - Enumerators

	/**
	 * The TimePeriod enumerator and its meaning relative to the current date
	 */
	public class TimePeriodEnum {
		/**
		 * These values are used as array indexes in timePeriodString, so renumbering them changes
		 * which title is shown.
		 */
		public static final int TimePeriodAfterNow = 8; /* This indicates any time in the future */
		public static final int TimePeriodBeforeNow = 7; /* This indicates any time in the past */
		public static final int TimePeriodCount = 9;
		public static final int TimePeriodNext3Months = 5; /* This indicates the coming months, starting next month */
		public static final int TimePeriodNextMonth = 4; /* This indicates the coming month, starting next month */
		public static final int TimePeriodNextWeek = 3; /* This indicates next week */
		public static final int TimePeriodNextYear = 6; /* This indicates next year */
		public static final int TimePeriodThisMonth = 1; /* This indicates anytime this month */
		public static final int TimePeriodThisWeek = 0; /* This indicates anytime this week */
		public static final int TimePeriodThisYear = 2; /* This indicates anytime this year */

	}

	/**
	 * The ReportTimePeriod enumerator and its meaning relative to the current date
	 */
	public class ReportTimePeriodEnum {

		/**
		 * These values index reportTimePeriodString and are shared by the start, end and forecast
		 * methods. ReportTimePeriodCount equals the number of titles.
		 */
		public static final int ReportTimePeriodAllTime = 6; /* This indicates all-time */
		public static final int ReportTimePeriodCount = 12; /* This is a special value indicating the number of time periods */
		public static final int ReportTimePeriodCustom = 7; /* This indicates a custom time period range */
		public static final int ReportTimePeriodLast12Month = 4; /* This indicates any time in the past up to 11 months from now, or any time this month */
		public static final int ReportTimePeriodLast3Month = 2; /* This indicates any time in the past up to 2 months from now, or any time this month */
		public static final int ReportTimePeriodLast6Month = 3; /* This indicates any time in the past up to 5 months from now, or any time this month */
		public static final int ReportTimePeriodLastMonth = 1; /* This indicates last month */
		public static final int ReportTimePeriodNext12Months = 11; /* This indicates any time in the future up to 12 months from now */
		public static final int ReportTimePeriodNext3Months = 9; /* This indicates any time in the future up to 3 months from now */
		public static final int ReportTimePeriodNext6Months = 10; /* This indicates any time in the future up to 6 months from now */
		public static final int ReportTimePeriodNextMonth = 8; /* This indicates any time in the future up to 1 month from now */
		public static final int ReportTimePeriodThisMonth = 0; /* This indicates any time this month */
		public static final int ReportTimePeriodThisYear = 5; /* This indicates any time this year */

	}

}
