/*
 * Shared static int codes grouped in ranges: 120 to 171, and 200 to 211. Every value is distinct,
 * so two codes compared against each other can never match by accident.
 */
package com.obdetra.androidphone;

public class Constants
{
	public final static int ACTIVITY_RESULT_ACCOUNT_TRANSACTIONS_CONTENT = 130;
	public final static int ACTIVITY_RESULT_REPORT_PERIOD_SELECT = 120;
	
	public final static int ACTIVITY_RESULT_OBJECT_TABLES_FILTERS = 160;
	public final static int ACTIVITY_RESULT_OBJECT_TABLES_SORT = 161;
	public final static int ACTIVITY_RESULT_BUTTONS_GROUP = 162;
	public final static int ACTIVITY_RESULT_SELECT_ACCOUNT = 164;
	public final static int ACTIVITY_RESULT_CHECK_ACCOUNT = 165;
	public final static int ACTIVITY_RESULT_SELECT_CATEGORIES_FLAT = 166;
	public final static int ACTIVITY_RESULT_CHECK_BUDGETS = 167;
	public final static int ACTIVITY_RESULT_SELECT_BUDGET = 168;
	public final static int ACTIVITY_RESULT_SELECT_PAYEES = 170;
	public final static int ACTIVITY_RESULT_CHECK_PAYEES = 171;
	
	public final static int ACTIVITY_RESULT_FINANCE_IMPORTER_CSV_MATCH = 200;
	public final static int ACTIVITY_RESULT_FINANCE_IMPORTER_DATE_FORMAT_SELECT = 201;
	public final static int ACTIVITY_RESULT_FINANCE_IMPORTER_ACCOUNTS_LINK = 210;
	public final static int ACTIVITY_RESULT_IMPORTER_BACK = 211;

	/**
	 * Public, static and not final, so any code can replace the array or change its elements (5,
	 * 2, 1).
	 */
	public static int[] timeUnits = { 5, 2, 1 };
}
