/*
 * Holds one currency's country, description, code, locale IDs, display sign and fraction-digit
 * count as public fields set by the constructor.
 */
package com.obdetra.libmoneywiz.Utils;

public class Currency {
	public String	code;
	public String	desc;
	public String	country;
	public String	localesID;
	public String   sign;
	public int		fractionDigitsCount;
	
	public Currency(String cnt, String des, String cd, String local, String sng, int fc) {
		code    			= cd;
		desc    			= des;
		country 			= cnt;
		localesID      		= local;
		sign                = sng;
		fractionDigitsCount = fc;
	}
}
