/*
 * Defines an unchecked error that carries a domain string, an integer code and an optional map of
 * details. The domain is also the error message. The boolean constructors store 1 for success and
 * 0 for failure as the code.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.HashMap;

public class NSError extends Error {

	public String domain = "";
	public Integer code = 0;
	public HashMap<String, Object> dict = null;
	
	private static final long serialVersionUID = 9131276739306641829L;
	
	public NSError(String theDomain, Integer theCode) {
		super (theDomain);
		domain = theDomain;
		code = theCode;
		dict = null;
	}

	public NSError(String theDomain, Integer theCode, HashMap<String, Object> theDict) {
		super (theDomain);
		domain = theDomain;
		code = theCode;
		dict = theDict;
	}

	/**
	 * The success flag becomes the code: true gives 1 and false gives 0, so callers can compare
	 * the code either way.
	 */
	public NSError(String theDomain, boolean isSuccess) {
		super (theDomain);
		
		domain = theDomain;
		code = (isSuccess == true)?1:0;
		dict = null;
	}

	public NSError(String theDomain, boolean isSuccess, HashMap<String, Object> theDict) {
		super (theDomain);
		
		domain = theDomain;
		code = (isSuccess == true)?1:0;
		dict = theDict;
	}

	
}
