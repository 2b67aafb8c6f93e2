/*
 * Defines the names under which notifications are posted and observed. NSNotificationCenter
 * delivers a post only to registrations whose name matches the posted one, so the sender and the
 * receiver must both use the same constant. Most values repeat their field name exactly. The four
 * SYNC_NOTIFICATION constants hold space-separated phrases instead, and no two values here are
 * equal.
 */
package com.obdetra.libmoneywiz.Core.Notifications;

public class NotificationType {
	/**
	 * Account lifecycle names; BEFORE_DELETED and DELETED are separate strings, so an observer
	 * registered for one is not called for the other.
	 */
	public static final String MWM_EVENT_ACCOUNT_CREATED 						= "MWM_EVENT_ACCOUNT_CREATED";
	public static final String MWM_EVENT_ACCOUNT_BEFORE_DELETED 						= "MWM_EVENT_ACCOUNT_BEFORE_DELETED";
	public static final String MWM_EVENT_ACCOUNT_DELETED 						= "MWM_EVENT_ACCOUNT_DELETED";
	public static final String MWM_EVENT_ACCOUNT_CHANGED 						= "MWM_EVENT_ACCOUNT_CHANGED";
	/**
	 * The value keeps the BALLANCE spelling of the field name, so code that builds this name as
	 * text instead of using the constant must spell it the same way.
	 */
	public static final String MWM_EVENT_ACCOUNT_BALLANCE_CHANGED 				= "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED";
	public static final String MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED			= "MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED";
	public static final String MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED			= "MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED";
	
	/**
	 * Sync names; the value of MWM_EVENT_SYNC_UPDATE_PROGRESS differs from
	 * SYNC_NOTIFICATION_UPDATE_PROGRESS further down, so neither reaches the other's observers.
	 */
	public static final String MWM_EVENT_SYNC_ENABLED 									= "MWM_EVENT_SYNC_ENABLED";
	public static final String MWM_EVENT_SYNC_ACCOUNT_CREATED							= "MWM_EVENT_SYNC_ACCOUNT_CREATED";
	public static final String MWM_EVENT_SYNC_DISABLED 									= "MWM_EVENT_SYNC_DISABLED";
	public static final String MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION 					= "MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION";
	public static final String MWM_EVENT_SYNC_UPDATE_PROGRESS 							= "MWM_EVENT_SYNC_UPDATE_PROGRESS";
	public static final String MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE 					= "MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE";
	public static final String MWM_EVENT_SYNC_UPDATE_STARTED 							= "MWM_EVENT_SYNC_UPDATE_STARTED";
	public static final String MWM_EVENT_SYNC_UPDATE_ENDED 								= "MWM_EVENT_SYNC_UPDATE_ENDED";
	public static final String MWM_EVENT_SYNC_NEED_MIGRATION_1_2 						= "MWM_EVENT_SYNC_NEED_MIGRATION_1_2";
	public static final String MWM_EVENT_SYNC_MIGRATION_STARTED 						= "MWM_EVENT_SYNC_MIGRATION_STARTED";
	public static final String MWM_EVENT_SYNC_MIGRATION_ENDED 							= "MWM_EVENT_SYNC_MIGRATION_ENDED";
	public static final String MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED 					= "MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED";
	/**
	 * These three SYNC_UPDATE display-order and panel names differ from
	 * MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED and MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED, so
	 * observing one does not cover the other.
	 */
	public static final String MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED		= "MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED";
	public static final String MWM_EVENT_SYNC_UPDATE_ACCOUNTS_DISPLAY_ORDER_CHANGED		= "MWM_EVENT_SYNC_UPDATE_ACCOUNTS_DISPLAY_ORDER_CHANGED";
	public static final String MWM_EVENT_SYNC_UPDATE_SCHEDULED_INFO_PANEL_CHANGED		= "MWM_EVENT_SYNC_UPDATE_SCHEDULED_INFO_PANEL_CHANGED";
	
	/**
	 * Names with the BROADCAST prefix are plain strings like the EVENT ones; the center treats
	 * both kinds alike and matches only on the full name.
	 */
	public static final String MWM_BROADCAST_ACCOUNTS_HAS_DATA 					= "MWM_BROADCAST_ACCOUNTS_HAS_DATA";
	public static final String MWM_BROADCAST_ACCOUNTS_CHANGED 					= "MWM_BROADCAST_ACCOUNTS_CHANGED";
	public static final String MWM_BROADCAST_NETWORTH_CHANGED 					= "MWM_BROADCAST_NETWORTH_CHANGED";
	public static final String MWM_BROADCAST_SCHEDULED_HAS_DATA 				= "MWM_BROADCAST_SCHEDULED_HAS_DATA";
	public static final String MWM_BROADCAST_SCHEDULED_CHANGED 					= "MWM_BROADCAST_SCHEDULED_CHANGED";
	/**
	 * Scheduled-transaction names; WAITING_EXEC_COUNT_CHANGED and WAITING_EXEC_TOTAL_COUNT_CHANGED
	 * differ only by TOTAL, so each needs its own registration.
	 */
	public static final String MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED 			= "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED";
	public static final String MWM_EVENT_SCHEDULED_TRANSACTION_CREATED 			= "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED";
	public static final String MWM_EVENT_SCHEDULED_TRANSACTION_DELETED 			= "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED";
	public static final String MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED 		= "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED";
	public static final String MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED = "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED";
	public static final String MWM_EVENT_BUDGET_CHANGED 						= "MWM_EVENT_BUDGET_CHANGED";
	public static final String MWM_EVENT_BUDGET_CREATED 						= "MWM_EVENT_BUDGET_CREATED";
	public static final String MWM_EVENT_BUDGET_DELETED 						= "MWM_EVENT_BUDGET_DELETED";
	/**
	 * Budget display order has its own name here, separate from the account and category
	 * display-order names elsewhere in this class.
	 */
	public static final String MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED			= "MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED";
	
	public static final String MWM_EVENT_BUDGETS_WARNING 						= "MWM_EVENT_BUDGETS_WARNING";
	
	public static final String MWM_EVENT_USER_SWITCHED 							= "MWM_EVENT_USER_SWITCHED";
	public static final String MWM_EVENT_USER_DELETED 							= "MWM_EVENT_USER_DELETED";
	public static final String MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED 		= "MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED";
	public static final String MWM_EVENT_USER_SETTINGS_CHANGED 					= "MWM_EVENT_USER_SETTINGS_CHANGED";
	/**
	 * Despite the USER_INFO wording, these are defined the same way as the event names: string
	 * constants whose values equal their field names.
	 */
	public static final String MWM_EVENT_USER_INFO_PREV_LANGUAGE 				= "MWM_EVENT_USER_INFO_PREV_LANGUAGE";
	public static final String MWM_EVENT_USER_INFO_SCHEDULED_TRANSACTION 		= "MWM_EVENT_USER_INFO_SCHEDULED_TRANSACTION";
	
	public static final String MWM_EVENT_CURRENT_LANGUAGE_CHANGED 				= "MWM_EVENT_CURRENT_LANGUAGE_CHANGED";
	public static final String MWM_EVENT_ALL_DATA_DELETED 						= "MWM_EVENT_ALL_DATA_DELETED";
	public static final String MWM_EVENT_CATEGORY_CREATED 						= "MWM_EVENT_CATEGORY_CREATED";
	public static final String MWM_EVENT_CATEGORY_UPDATED 						= "MWM_EVENT_CATEGORY_UPDATED";
	public static final String MWM_EVENT_PAYEE_CREATED 							= "MWM_EVENT_PAYEE_CREATED";
	public static final String MWM_EVENT_PAYEE_CHANGED 							= "MWM_EVENT_PAYEE_CHANGED";
	public static final String MWM_EVENT_PAYEE_DELETED 							= "MWM_EVENT_PAYEE_DELETED";
	
	/**
	 * MWM_EVENT_IMPORT_ENDED and MWM_EVENT_IMPORT_FINISHED are two different strings, so an
	 * observer registered under one is not called when the other is posted.
	 */
	public static final String MWM_EVENT_IMPORT_ENDED 							= "MWM_EVENT_IMPORT_ENDED";
	public static final String MWM_EVENT_IMPORT_STARTED							= "MWM_EVENT_IMPORT_STARTED";
	public static final String MWM_EVENT_IMPORT_FINISHED						= "MWM_EVENT_IMPORT_FINISHED";
	public static final String MWM_EVENT_REPORT_CREATED							= "MWM_EVENT_REPORT_CREATED";
	public static final String MWM_EVENT_REPORT_SAVED							= "MWM_EVENT_REPORT_SAVED";
	public static final String MWM_EVENT_REPORT_DELETED							= "MWM_EVENT_REPORT_DELETED";
	/**
	 * Each currency setting gets its own name, so an observer that follows several must register
	 * once per name; addObserver stores each one as a separate entry.
	 */
	public static final String MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED			= "MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED";
	public static final String MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED			= "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED";
	public static final String MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED		= "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED";
	public static final String MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED			= "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED";
	
	/**
	 * Transaction names; bulk deletion further down uses MWM_EVENT_TRANSACTION_BULK_DELETED, a
	 * separate string from MWM_EVENT_TRANSACTION_DELETED.
	 */
	public static final String MWM_EVENT_TRANSACTION_CHANGED					= "MWM_EVENT_TRANSACTION_CHANGED";
	public static final String MWM_EVENT_TRANSACTION_CREATED					= "MWM_EVENT_TRANSACTION_CREATED";
	public static final String MWM_EVENT_TRANSACTION_DELETED					= "MWM_EVENT_TRANSACTION_DELETED";
	public static final String MWM_EVENT_TRANSACTION_RECONCILE_CHANGED		= "MWM_EVENT_TRANSACTION_RECONCILE_CHANGED";
	public static final String MWM_EVENT_BUDGET_NEW_PERIOD_STARTED				= "MWM_EVENT_BUDGET_NEW_PERIOD_STARTED";
	public static final String MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED			= "MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED";
	public static final String MWM_EVENT_ACCOUNT_ENTERED_RECONCILE				= "MWM_EVENT_ACCOUNT_ENTERED_RECONCILE";
	public static final String MWM_EVENT_ACCOUNT_EXITED_RECONCILE				= "MWM_EVENT_ACCOUNT_EXITED_RECONCILE";
	/**
	 * BALLANCE spelling again, matching MWM_EVENT_ACCOUNT_BALLANCE_CHANGED above; both strings
	 * must be used exactly as written.
	 */
	public static final String MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE		= "MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE";	
	public static final String MWM_EVENT_TRANSACTION_SORTING_CHANGED			= "MWM_EVENT_TRANSACTION_SORTING_CHANGED";
	
	/**
	 * Budget broadcast names, paired as HAS_DATA and CHANGED like the account and scheduled
	 * broadcasts, each a separate string.
	 */
	public static final String MWM_BROADCAST_BUDGETS_HAS_DATA					= "MWM_BROADCAST_BUDGETS_HAS_DATA";
	public static final String MWM_BROADCAST_BUDGETS_CHANGED					= "MWM_BROADCAST_BUDGETS_CHANGED";
	
	public static final String MWM_EVENT_TRANSACTION_BULK_DELETED				= "MWM_EVENT_TRANSACTION_BULK_DELETED";
	
	/**
	 * Unlike the rest, these values are space-separated phrases rather than copies of the field
	 * name, so a name typed from the field name would not match; refer to the constant.
	 */
	public static final String SYNC_NOTIFICATION_UPDATED_DATA_PARSE_PROGRESS	= "Sync notification updated data parse progress";
	public static final String SYNC_NOTIFICATION_COMMIT_PROGRESS				= "Sync notification commit progress";
	/**
	 * The value carries the same prepear spelling as the field name.
	 */
	public static final String SYNC_NOTIFICATION_COMMIT_PREPEAR_PROGRESS		= "Sync notification commit prepear progress";
	public static final String SYNC_NOTIFICATION_UPDATE_PROGRESS				= "Sync notification update progress";
	
	/**
	 * The only name here without an MWM_ or SYNC_ prefix; its value still equals the field name.
	 */
	public static final String NOTIF_APP_DID_RESUME								= "NOTIF_APP_DID_RESUME";
}
