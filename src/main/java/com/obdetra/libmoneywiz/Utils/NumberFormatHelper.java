/*
 * Converts numbers to and from display or sync strings. Sync values use a fixed US-locale
 * formatter with no grouping. Display values use default-locale formatters, with fraction digits
 * set per currency from CurrenciesHelper, and amounts within half a unit of the last digit are
 * shown as zero. Each formatter factory returns a new DecimalFormat, so a caller changes digits
 * only on its own copy. The transaction, balance and chart helpers pick sign and zero handling and
 * then call a stringFromCurrencyNumber overload, while the string helpers split on the locale's
 * decimal separator to cut fractions or insert grouping.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberFormatHelper {
	
	/**
	 * Fixing Locale.US and turning grouping off keeps sync strings the same on every device. For
	 * example, 1234.56789 formats as "1234.5679": '.' as separator, at most 4 fraction digits and
	 * no trailing separator.
	 */
	public static DecimalFormat syncNumberFormatter() {
		DecimalFormat  numberFormatter = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
		
		numberFormatter.setMaximumFractionDigits(4);
		numberFormatter.setDecimalSeparatorAlwaysShown(false);
		numberFormatter.setGroupingUsed(false); 
		
		return numberFormatter;
	}
	
	public static String syncNumberToString(Number number) {
		DecimalFormat f = syncNumberFormatter();
		return f.format(number);
	}
	
	/**
	 * Returns null when the text cannot be parsed; the stack trace is printed and no exception
	 * reaches the caller.
	 */
	public static Number syncNumberFromString(String numberStr) {
		DecimalFormat f = syncNumberFormatter();
		
		Number number = null;

		try {
			number = f.parse(numberStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return number;
	}
	
	/**
	 * Default-locale formatter with at most 4 fraction digits; it is fetched fresh on each call,
	 * so changes made to it by callers don't persist.
	 */
	public static DecimalFormat currencyNumberFormatter() {
		DecimalFormat  f = (DecimalFormat)NumberFormat.getNumberInstance(Locale.getDefault());

		f.setMaximumFractionDigits(4);
		f.setDecimalSeparatorAlwaysShown(false);
		
		return f;
	}
	
	public static DecimalFormat sharedNumberFormater() {
		DecimalFormat f = (DecimalFormat)NumberFormat.getNumberInstance(Locale.getDefault());
		
		f.setMaximumFractionDigits(4);
		f.setDecimalSeparatorAlwaysShown(false);

		return f;
	}
	
	public static DecimalFormat currencyNumberFormatterAbs() {
		DecimalFormat  f = (DecimalFormat)NumberFormat.getNumberInstance(Locale.getDefault());

		f.setMaximumFractionDigits(4);
		f.setDecimalSeparatorAlwaysShown(false);
		
		return f;
	}
	
	public static DecimalFormat currencyNumberFormatter2() {
		DecimalFormat  f = (DecimalFormat)NumberFormat.getNumberInstance(Locale.getDefault());
		f.setMaximumFractionDigits(4);
		f.setDecimalSeparatorAlwaysShown(false);
		
		return f;
	}
	
	/**
	 * A string counts as a currency number when currencyNumberFromString gives a non-null result
	 * after grouping separators are stripped.
	 */
	public static boolean isCurrencyNumber(String numberString) {
		return (currencyNumberFromString(numberString) != null);
	}
		
	public static Number currencyNumberFromString(String numberString) {
		
		DecimalFormat f = currencyNumberFormatter();
		
		// Grouping separators are removed first, so "1,234.5" in a US locale parses whole instead
		// of stopping at the comma.
		String stripedNumberString = stripNumberFormatFromString(numberString);
		
		Number number = null;
		
		try {
			number = f.parse(stripedNumberString);
		}
		catch(Exception e) {
			
		}
		
		// A failed parse leaves number null. If the text starts with "-", the rest is parsed and
		// the sign applied by hand, which gives a Double such as -12.5 for "-12.5".
		if(number == null) {	
			// maybe it is negative and different formatter
			if(stripedNumberString.length() >= 2)
			{
				String firstSign = stripedNumberString.substring(0, 1);
				
				if (firstSign.equals("-"))
				{
					try {
						number = f.parse(stripedNumberString.substring(1));
					}
					catch(Exception e) {
						
					}
					
					if (number != null)
						number = number.doubleValue()*-1;
				}
			}
		}
		
		return number;
	}
	
	/**
	 * Values below -1 are negative at once. For values between -1 and 0, only those past half a
	 * unit of the currency's last digit count; with 2 digits the limit is -0.005, so -0.004 is not
	 * negative.
	 */
	public static boolean isCurrencyNumberNegative(Number number, String currencyName) {
		boolean isNegative = false;
		if (number.doubleValue() < -1.0)
			isNegative = true;
		else if (number.doubleValue() > 0.0)
			isNegative = false;
		else {
			Integer fractionDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyName);
			double maxError = (0.5 / Math.pow(10.0, fractionDigits));

			if (number.doubleValue() < -maxError)
				isNegative = true;
			else
				isNegative = false;
		}
		return isNegative;
	}
	
	/**
	 * Zero means within 0.1 of a unit of the last digit; with 2 fraction digits, |x| < 0.001.
	 * Values beyond ±1 skip the currency lookup.
	 */
	public static boolean isCurrencyNumberZero(Number number, String currencyName) {
		boolean isZeroValue = false;
		if (number.doubleValue() < -1.0)
			isZeroValue = false;
		else if (number.doubleValue() > 1.0)
			isZeroValue = false;
		else {
			Integer fractionDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyName);
			double maxError = (0.1 / Math.pow(10.0, fractionDigits));

			if (Math.abs(number.doubleValue()) < maxError)
				isZeroValue = true;
			else
				isZeroValue = false;

		}
		return isZeroValue;
	}
	
	public static String formatTextFieldNumber(Number number, String currencyName) {
		return stringFromCurrencyNumber(number, currencyName);
	}
	
	public static String stringFromCurrencyNumber(Number number) {
		DecimalFormat f = NumberFormatHelper.currencyNumberFormatter();
		
		return f.format(number);
	}
	
	/**
	 * Values within half a last-digit unit are snapped to 0, so with 2 digits -0.004 prints as "0"
	 * and not "-0". When trimEmptyFractions is false, the minimum digits equal the currency's, so
	 * 5 prints "5.00"; when it is true, 5 prints "5".
	 */
	public static String stringFromCurrencyNumber(Number number, String currencyName, boolean trimEmptyFractions) {
		String str = "";
		
		if (number == null)
			str = "";
		else {
			Integer fractionDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyName);
			double maxError = (0.5 / Math.pow(10.0, fractionDigits));
			if (Math.abs(number.doubleValue()) < maxError)
				number = 0;
			
			DecimalFormat f = currencyNumberFormatter2();
			
			int tmpMinFractions = f.getMinimumFractionDigits();
			f.setMinimumFractionDigits(trimEmptyFractions ? 0 : fractionDigits);
			
			f.setMaximumFractionDigits(fractionDigits);

			str = f.format(number);
			
			f.setMinimumFractionDigits(tmpMinFractions);
		}
		
		return str;
	}

	/**
	 * Minimum and maximum fraction digits both equal the currency's. Negative values are formatted
	 * from their absolute value and get an en dash "–" only if negativeSign is set. Positives get
	 * "+" only if positiveSign is set, and zero never gets a sign. With 2 digits, -3 and
	 * negativeSign false give "3.00".
	 */
	public static String stringFromCurrencyNumber(Number number, String currencyName, boolean positiveSign, boolean negativeSign) {
		String str = "";
		
		if (number == null)
			str = "";
		else {
			Integer fractionDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyName);
			
			DecimalFormat f = currencyNumberFormatter2();
			f.setMinimumFractionDigits(fractionDigits);
			f.setMaximumFractionDigits(fractionDigits);
			
			
			if (number.doubleValue() < 0.0 && !negativeSign) {
				Number numberNotSign = NumberHelper.doubleNumber( Math.abs( number.doubleValue()) );
				
				str = f.format(numberNotSign);
			}
			else if (number.doubleValue() < 0.0 && negativeSign) {
				Number numberNotSign = NumberHelper.doubleNumber( Math.abs( number.doubleValue()) );
				
				str = f.format(numberNotSign);
				
				str = "–" + str;
			}
			else if (number.doubleValue() > 0.0 && positiveSign) {
				str = f.format(number);
				
				str = "+" + str;
			}
			else {
				str = f.format(number);
			}
		}
		
		return str;
	}
	
	/**
	 * Formats the magnitude, so -12.3 with 2 digits gives "12.30"; tiny magnitudes are snapped to
	 * 0 first.
	 */
	public static String stringFromCurrencyNumberAbs(Number number, String currencyName) {
		String str = "";
		
		if (number == null)
			str = "";
		else {
			Number absNumber = NumberHelper.doubleNumber( Math.abs( number.doubleValue()) );
			
			Integer fractionDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyName);
			double maxError = (0.5 / Math.pow(10.0, fractionDigits));
			if (Math.abs(absNumber.doubleValue()) < maxError)
				absNumber = 0;
			
			DecimalFormat f = currencyNumberFormatter2();
			
			f.setMinimumFractionDigits(fractionDigits);
			f.setMaximumFractionDigits(fractionDigits);

			str = f.format(absNumber);
		}
		
		return str;
	}
	
	/**
	 * Only trType 1 adds "+" to positives and only trType 2 adds the dash to negatives; any other
	 * type shows the plain magnitude for negatives.
	 */
	public static String formatScheduledTransactionCellAmount(Number number, String currencyName, int trType) {
		return stringFromCurrencyNumber(number, currencyName, (trType == 1), (trType == 2));
	}
	
	/**
	 * Negatives always get the dash here; the setting decides only whether positives get "+".
	 */
	public static String formatTransactionRuningBalance(Number number, String currencyName) {	
		boolean showPlusMinus = ObdeTraManager.sharedManager().getUser().getAppSettings().getShowMinusSignForNegative();
		
		return stringFromCurrencyNumber(number, currencyName, showPlusMinus, true);
	}

	public static String formatTransactionCellAmount(Number number, String currencyName) {	
		return formatTransactionCellAmount(ObdeTraManager.sharedManager().getUser().getAppSettings(), number, currencyName);
	}
	
	/**
	 * One setting controls both signs: off shows negatives as bare magnitudes and positives
	 * without "+".
	 */
	public static String formatTransactionCellAmount(AppSettings appSettings, Number number, String currencyName) {	
		boolean showPlusMinus = appSettings.getShowMinusSignForNegative();
		
		return stringFromCurrencyNumber(number, currencyName, showPlusMinus, showPlusMinus);
	}
	
	/**
	 * Uses a fresh default-locale formatter, so the old maximum that is restored afterwards
	 * affects no other caller.
	 */
	public static String formatNumber(Number number, int maxFractionLength) {
		DecimalFormat f = currencyNumberFormatter();
		int oldFractionLen = f.getMaximumFractionDigits();
		f.setMaximumFractionDigits(maxFractionLength);
		
		String resStr = f.format(number);
		
		f.setMaximumFractionDigits(oldFractionLen);

		
		return resStr;
	}
	
	public static String formatDoubleNumber(double number, int maxFractionLength) {
		return formatNumber(number, maxFractionLength);
	}
	
	/**
	 * Only the maximum is set and the minimum stays at the formatter's default, so trailing zeros
	 * are dropped: 2.5 with 3 digits gives "2.5".
	 */
	public static String stringFromCurrencyNumber(Number number, int fractionDigits) {
		DecimalFormat f = currencyNumberFormatter2();
		
		f.setMaximumFractionDigits(fractionDigits);
		
		return f.format(number);
	}
	
	public static String stringFromCurrencyNumber(Number number, String currencyName) {
		String str = "";
		
		if (number == null)
			str = "";
		else {
			Integer fractionDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyName);
			DecimalFormat f = currencyNumberFormatter2();
			
			f.setMinimumFractionDigits(fractionDigits);
			f.setMaximumFractionDigits(fractionDigits);
			
			double maxError = (0.5 / Math.pow(10.0, fractionDigits));
			if (Math.abs(number.doubleValue()) < maxError)
				number = 0;
			
			str = f.format(number);
		}
		
		return str;
	}
	
	
	/**
	 * In locales whose grouping separator is a no-break space, ordinary spaces are removed too, so
	 * either kind of typed space is accepted.
	 */
	public static String stripNumberFormatFromString(String numberString) {
		DecimalFormat f = currencyNumberFormatter();
		
		DecimalFormatSymbols decSymbols = f.getDecimalFormatSymbols();
		String groupingSeparator = ""+decSymbols.getGroupingSeparator();

		String str = numberString.replace(groupingSeparator, "");
		if (groupingSeparator.equals("\u00A0"))
			str = str.replace(" ", "");

		return str;
	}
	
	/**
	 * The tighter zero test (0.1 of a unit) runs before stringFromCurrencyNumber, which also snaps
	 * values within half a unit.
	 */
	public static String formatBottomPanelBalance(Number number, String currencyName) {
		Number realNumber = number;
		if (isCurrencyNumberZero(realNumber, currencyName))
			realNumber = Integer.valueOf(0);

		return stringFromCurrencyNumber(realNumber, currencyName);
	}

	public static String formatSideBarBalance(Number ballanceNumber, String currencyName) {
		return stringFromCurrencyNumber(ballanceNumber, currencyName);
	}
	
	public static String formatForecastBalance(Number number, String currencyName) {
		Number number2 = number;
		if (isCurrencyNumberZero(number2, currencyName))
			number2 = Integer.valueOf(0);
		
		return stringFromCurrencyNumber(number2, currencyName);
	}
	
	
	/**
	 * Chart labels show the magnitude only, so -250 and 250 give the same text.
	 */
	public static String formatReportChartNumber(Number number, String currencyName) {
		double doubleNum = number.doubleValue();
		doubleNum = Math.abs(doubleNum);
		
		return stringFromCurrencyNumber(NumberHelper.doubleNumber(doubleNum), currencyName);
	}
	
	public static String formatReportChartAxisNumber(Number number, String currencyName) {
		Number number2 = number;

		if (isCurrencyNumberZero(number2, currencyName))
			number2 = NumberHelper.intNumber(0);

		return stringFromCurrencyNumber(number2, currencyName);
	}
		
	public static String formatStringNumber(String numberStr, int maxFractionLength) {
		return formatStringNumber(numberStr, maxFractionLength, true);
	}
	
	public static String NUMBER_FORMATER_DECIMAL_SEPARATOR() {
		DecimalFormat f = currencyNumberFormatter();

		DecimalFormatSymbols decSymbols = f.getDecimalFormatSymbols();
		String res = ""+decSymbols.getDecimalSeparator();
		
		return res;		
	}
	
	public static String NUMBER_FORMATER_GROUPING_SEPARATOR() {
		DecimalFormat f = currencyNumberFormatter();

		DecimalFormatSymbols decSymbols = f.getDecimalFormatSymbols();
		
		return ""+decSymbols.getGroupingSeparator();
	}
	
	/**
	 * Cuts a typed number string to maxFractionLength fraction digits without rounding.
	 * components[0] is the integer part and components[1] the fraction. A trailing decimal
	 * separator with no digits after it is kept only when trimLastDot is false. In a '.' locale,
	 * "12.3456" with 2 gives "12.34", and "12." gives "12" or "12." depending on trimLastDot.
	 */
	public static String formatStringNumber(String _numberStr, int maxFractionLength, boolean trimLastDot) {
		if (_numberStr == null)
			return "";

		String numberStr = _numberStr;
		
		String resStr = "";
		
		boolean lastCharIsDot = false;
		
		if (numberStr.length() > 0)
		{
			String lastChar = numberStr.substring(numberStr.length()-1);
			if (lastChar.equals(NUMBER_FORMATER_DECIMAL_SEPARATOR()))
				lastCharIsDot = true;
		}
	
		String[] components = StringsHelper.customSplitFromString(numberStr, NUMBER_FORMATER_DECIMAL_SEPARATOR());
		
		String firstPart = _numberStr;
		
		if (components.length > 0)
			firstPart = components[0];
		
		String secondPart = "";
		
		if (components.length > 1)
			secondPart = components[1];
	
		if ((secondPart.length() > 0 ) && (secondPart.length() > maxFractionLength))
		{
			try {
				secondPart = secondPart.substring(0, maxFractionLength);
			}
			catch (Exception e) {
				
			}
		}
		
		if (secondPart.length() > 0)
		{
			resStr = firstPart + NUMBER_FORMATER_DECIMAL_SEPARATOR() + secondPart;
		}
		else if ((secondPart.length() <= 0) && lastCharIsDot)
		{
			if (trimLastDot)
				resStr = firstPart;
			else
				resStr = firstPart + NUMBER_FORMATER_DECIMAL_SEPARATOR();
		}
		else
			resStr = firstPart;
		
		return resStr;
	}
	
	/**
	 * Trimming removes the fraction only if the character before the last minFrDigits characters
	 * is '.', and all of those characters are '0'. For example, 5 with 2 formats as "5.00" and is
	 * trimmed to "5". With minFrDigits 0 the index lands on the last character itself.
	 */
	public static String formatNumber(Number number, int minFrDigits, boolean trimEmptyFraction) {
		DecimalFormat f = NumberFormatHelper.sharedNumberFormater();
		
		f.setMinimumFractionDigits(minFrDigits);
		String res =  f.format(number);
		
		if (trimEmptyFraction) {
			if (res.length() > minFrDigits) {
				if (res.charAt(res.length() - minFrDigits - 1) == '.') {
					boolean emptyFr = true;
					
					String frStr = res.substring(res.length() - minFrDigits);
					for (int i=0; i<frStr.length(); i++) {
						if (frStr.charAt(i) != '0') {
							emptyFr = false;
							break;
						}
					}
					
					if (emptyFr) {
						res = res.substring(0, res.length() - minFrDigits - 1);
					}
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Grouping is rebuilt from the right: a separator goes before every third digit while digits
	 * remain to its left. The minus sign is taken off first and put back at the end. In a US
	 * locale, "-1234567.500" gives "-1,234,567.5" when trimEmptyFraction is true.
	 */
	public static String insertThousendsToNumberStr(String numberStr, boolean trimEmptyFraction) {
		if (numberStr == null)
			return "";
		
		String decSeparator = NUMBER_FORMATER_DECIMAL_SEPARATOR();
		
		String[] numberComponentsArray = StringsHelper.customSplitFromString(numberStr, decSeparator);
		
		String mainPartStr = numberStr;
		
		if (numberComponentsArray.length > 0)
			mainPartStr = numberComponentsArray[0];
		
		String mainPartSeparatedStr = "";
		
		boolean negativePrefix = false;
		
		if ((mainPartStr.length() > 0) && (mainPartStr.charAt(0) == '-'))
		{
			mainPartStr = mainPartStr.substring(1);
			negativePrefix = true;
		}
		
		// count starts at 1 so the first separator comes after three digits; the i >= 1 test stops
		// a separator from leading the result, as "123" would otherwise give ",123".
		int count = 1;
		for (int i=mainPartStr.length()-1; i >= 0; i--)
		{
			char ch = mainPartStr.charAt(i);

			mainPartSeparatedStr = ch + mainPartSeparatedStr;
			
			if (((count % 3) == 0) && (i >= 1))
				mainPartSeparatedStr = NUMBER_FORMATER_GROUPING_SEPARATOR() +  mainPartSeparatedStr;
			
			count++;
		}
		
		if (numberComponentsArray.length > 1)
		{
			String secondPartStr = numberComponentsArray[1];
			secondPartStr = decSeparator + secondPartStr;
			
			if (trimEmptyFraction)
			{
				try {
					boolean conditionToEnd = false;
					do {
						if (secondPartStr.charAt(0) == '0')
							secondPartStr = secondPartStr.substring(1);
						else
							conditionToEnd = true;
					} while(conditionToEnd == false);
					
					// Trailing zeros are stripped from the fraction; if only the separator is
					// left, as in ".000", the fraction is dropped. The separator at index 0 always
					// stops this loop before the string empties.
					conditionToEnd = false;
					do {
						if (secondPartStr.charAt(secondPartStr.length() - 1) == '0')
							secondPartStr = secondPartStr.substring(0, secondPartStr.length() - 1);
						else
							conditionToEnd = true;
					} while(conditionToEnd == false);
					
					if (secondPartStr.equals(decSeparator))
						secondPartStr = "";
					
				} catch(Exception e) 
				{
					
				}
			}
			
			mainPartSeparatedStr = mainPartSeparatedStr + secondPartStr;
		}
		
		if (negativePrefix)
			mainPartSeparatedStr = "-" + mainPartSeparatedStr;		
		
		return mainPartSeparatedStr;
	}
	
	/**
	 * Values of 1000 and above are divided by 1000 ("k") or by 1000000 ("m") and then formatted
	 * with the currency's fraction digits. With 2 digits, 2500 gives "2.50k" and 3000000 gives
	 * "3.00m". Values below 1000, negatives included, keep no suffix.
	 */
	public static String formatNumberUsingAcronyms 	(Number number, String currencyName) 
	{
		double acronedValue = 0.0;
		String acronym = "";
		
		if (number.doubleValue() < 1000.0) { // hundreds
			acronedValue = number.doubleValue();
		}
		else if (number.doubleValue() >= 1000.0 && number.doubleValue() < 1000000.0) { // thousands
			acronedValue = number.doubleValue() / 1000.0;
			acronym = "k";
		}
		else if (number.doubleValue() >= 1000000.0) { // millions
			acronedValue = number.doubleValue() / 1000000.0;
			acronym = "m";
		}
		
		String acronedNumber = formatTextFieldNumber(NumberHelper.doubleNumber(acronedValue), currencyName);
		if (acronym.equals("") == false)
			acronedNumber = acronedNumber + acronym;
		
		return acronedNumber;
	}

		
}
