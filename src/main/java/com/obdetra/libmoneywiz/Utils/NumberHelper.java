/*
 * Wraps primitives in boxed values and converts doubles to and from text. formatDoubleForSync
 * writes plain decimal strings with '.' as separator. parseDouble decides which of '.' and ',' is
 * the decimal separator from the input itself.
 */
package com.obdetra.libmoneywiz.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

public class NumberHelper {
	
	public static Boolean boolNumber(boolean val) {
		return Boolean.valueOf(val);
	}
	
	/**
	 * Null and 0 both map to false; any other value maps to true.
	 */
	public static Boolean boolNumber(Integer val) {
		if (val == null || val == 0)
			return Boolean.valueOf(false);
		else
			return Boolean.valueOf(true);
	}
	
	public static Integer intNumber(int val) {
		return Integer.valueOf(val);
	}
	
	public static Float floatNumber(float val) {
		return Float.valueOf(val);
	}
	
	public static Double doubleNumber(double val) {
		return Double.valueOf(val);
	}
	
	/**
	 * BigDecimal.toPlainString avoids exponent notation, so 1.0E7 becomes "10000000". Null input
	 * gives "".
	 */
	public static String formatDoubleForSync(Double val) {
		String s = "";

		try {
			s = val == null?"":BigDecimal.valueOf(val.doubleValue()).toPlainString().replace(" ", "").replace(",", ".");
		} catch (Exception e) {
		}
		
		return s;
	}

	public static Double parseDouble(String val) {
		if ((val == null) || val.equals(""))
			return null;
		
		// One can use this method to parse any localize numbers ex. "442.6678" or "442,6678"
		// Simply use: NumberHelper.parseDouble("442.6678") or NumberHelper.parseDouble("442,6678")
		// The function will automatticaly found separators
		
		Double resultDouble = 0.0;
		
		String s = val.replace(" ", "");
		
		// Whichever of '.' and ',' appears last is taken as the decimal separator. "1.234,5" gives
		// 1234.5 and "1,234.5" gives 1234.5. With neither character present, ',' is assumed.
		int pos1 = s.lastIndexOf(".");
		int pos2 = s.lastIndexOf(",");
		
		char decSeparator = ',';
		char groupSeparator = '.';
		
		if (pos1 > pos2)
		{
			decSeparator = '.';
			groupSeparator = ',';
		}
		
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decSeparator);
		symbols.setGroupingSeparator(groupSeparator);
		df.setDecimalFormatSymbols(symbols);
		 
		// Unparseable text gives 0.0, unlike null or empty input, which returns null.
		// DecimalFormat stops at the first character it cannot read, so "12abc" gives 12.0.
		try {
			Number resDouble = df.parse(s);
			resultDouble = resDouble.doubleValue();
		} catch (ParseException e) {
			resultDouble = 0.0;
		}
		
		return resultDouble;
	}
	

}
