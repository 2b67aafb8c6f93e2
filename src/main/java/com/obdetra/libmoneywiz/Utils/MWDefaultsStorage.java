/*
 * Saves and loads a few UI and sync settings through static helpers over one preferences file.
 * Each load returns a fixed default when the key was never saved: sort field "date", descending
 * order, input style 0, and false for both flags.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores UI settings in the private preferences file "obdetra" (mode 0 is MODE_PRIVATE). Every
 * save uses commit(), so the write is finished before the method returns.
 */
public class MWDefaultsStorage {

	private static final String ROOT_PREFERENCES_NAME = "obdetra";
	
	/**
	 * Field and direction go into one commit, so the two keys are updated together.
	 */
	public static void saveTransactionSortField(Context context, String fieldName, boolean isAscending){
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tr_tbl_sort_field", fieldName);
		editor.putBoolean("tr_tbl_sort_asc", isAscending);
		editor.commit();
	}
	
	public static void saveAmountTextFieldInputStyle(Context context, int inputStyle){
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("TAG_POS_STYLE_TEXT", inputStyle);
		editor.commit();
	}
	
	public static String loadTransactionSortField(Context context){
		String fieldName;
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		fieldName = settings.getString("tr_tbl_sort_field", "date");
		return fieldName;
	}
	
	public static boolean loadTransactionSortIsAscending(Context context){
		boolean isAscending;
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		// The default of false means descending order when nothing was saved.
		isAscending = settings.getBoolean("tr_tbl_sort_asc", false);
		return isAscending;
	}
	
	public static int loadAmountTextFieldInputStyle(Context context)
	{
		int style;
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		style = settings.getInt("TAG_POS_STYLE_TEXT", 0);
		return style;
	}
	
	/**
	 * Records whether the locale has already been reported to the sync service;
	 * loadLocaleSendedToSyncService reads it back with false as the default.
	 */
	public static void saveLocaleSendedToSyncService(Context context, boolean isSend){
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("TAG_LOCALE_SENDED_TO_SYNC", isSend);
		editor.commit();
	}
	
	public static boolean loadLocaleSendedToSyncService(Context context){
		boolean isSend;
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		isSend = settings.getBoolean("TAG_LOCALE_SENDED_TO_SYNC", false);
		return isSend;
	}
	
	/**
	 * The key includes the login, so each user has a separate flag. A null login is concatenated
	 * as "null", so all such calls share one key.
	 */
	public static void saveNeedCommitsDump(Context context, boolean needDump, String userLogin)
	{
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("COMMIT_QUEUE_DUMP_" + userLogin, needDump);
		editor.commit();
		
	}
	
	/**
	 * Needs the same login string the save used, since the key is built by concatenation; a user
	 * with no saved flag reads false.
	 */
	public static boolean loadNeedCommitsDumpForUser(Context context, String userLogin)
	{
		SharedPreferences settings = context.getSharedPreferences(ROOT_PREFERENCES_NAME, 0);
		boolean isSend = settings.getBoolean("COMMIT_QUEUE_DUMP_" + userLogin, false);
		
		return isSend;

	}
	
}
