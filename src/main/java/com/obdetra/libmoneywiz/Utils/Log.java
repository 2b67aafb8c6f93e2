/*
 * Thin wrappers around android.util.Log that pass each call on only while logEnabled is true. The
 * two-argument e() also drops messages whose tag contains an entry of the ignore list.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.Locale;

public class Log {


	private static boolean logEnabled = true;
	
	/**
	 * Tag fragments matched case-insensitively as substrings, e.g. a tag "[ObdeTra] Sync thread 2"
	 * is suppressed.
	 */
	private static String [] arrayIgnoreItemsFromLog = new String[]
	{
		"SYNCbits",
		"APN",
		"[ObdeTra] Sync thread", 	
	};

	public static void e(String TAG, String msg)
	{
		if(logEnabled && isWordAllowedToBeDisplayed(TAG))
		{
			android.util.Log.e(TAG, msg);
		}
	}

	public static void e(String TAG, String msg, Throwable t)
	{
		if(logEnabled)
		{
			android.util.Log.e(TAG, msg, t);
		}
	}

	public static void d(String TAG, String msg)
	{
		if(logEnabled)
		{
			android.util.Log.d(TAG, msg);
		}
	}

	public static void v(String TAG, String msg)
	{
		if(logEnabled)
		{
			android.util.Log.v(TAG, msg);
		}
	}

	public static void w(String TAG, String msg)
	{
		if(logEnabled)
		{
			android.util.Log.w(TAG, msg);
		}
	}

	public static void w(String TAG, String msg, Throwable t)
	{
		if(logEnabled)
		{
			android.util.Log.w(TAG, msg, t);
		}
	}
	
	public static void i(String TAG, String msg)
	{
		if(logEnabled)
		{
			android.util.Log.i(TAG, msg);
		}
	}
	
	public static void logAPN(int level, String msg)
	{
		if(logEnabled)
		{
			// APN messages go out at error level, with the level number in the tag.
			android.util.Log.e("APN level " + level, msg);
		}
	}
	
	/**
	 * True unless some ignore entry occurs in word once both are lower-cased; a null tag would
	 * throw.
	 */
	private static boolean isWordAllowedToBeDisplayed(String word)
	{
		boolean allowed = true;

		for(int i=0; i < arrayIgnoreItemsFromLog.length; i++)
		{
			if(word.toLowerCase(Locale.getDefault()).contains(arrayIgnoreItemsFromLog[i].toLowerCase(Locale.getDefault())))
			{
				allowed = false;
				break;
			}
		}

		return allowed;
	}
}
