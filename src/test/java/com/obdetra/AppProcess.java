/*
 * Resets the app's process-wide static state by reflection so that one JVM can run many tests as
 * if each were a new process. restart walks a table of class and field names and sets each static
 * field to null, then puts a few static flags back to fixed values and gives ObdeTraManager a new
 * notification center.
 */
package com.obdetra;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application but keeps the JVM's static fields: clear the app's process-wide
 * singletons so that each test starts like a new process on its own fresh database.
 */
public final class AppProcess {
	/**
	 * Each row is a fully qualified class name, with a nested class written after "$" as
	 * Class.forName needs, and a static field name. restart nulls every listed field;
	 * SyncService's two lazy getters shown above build a new instance when theirs is null.
	 */
	private static final String[][] SINGLETONS = {
		{ "com.obdetra.libmoneywiz.Core.DatabaseLayer", "instance" },
		{ "com.obdetra.libmoneywiz.Core.ObdeTraManager", "instance" },
		{ "com.obdetra.libmoneywiz.Core.DataAccessor", "sCommonSettings" },
		{ "com.obdetra.libmoneywiz.APN.APNLocal", "instance" },
		{ "com.obdetra.libmoneywiz.libSyncEverything.SyncService", "instance" },
		{ "com.obdetra.libmoneywiz.libSyncEverything.SyncService$SyncServiceGlobalConfig", "instance" },
		{ "com.obdetra.libmoneywiz.Utils.CurrencyConverter", "cc" },
		{ "com.obdetra.libmoneywiz.Utils.CurrenciesHelper", "sharedCurrenciesHelper" },
		{ "com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager", "lsm" },
		{ "com.obdetra.libmoneywiz.AppDelegate", "currentContext" },
		{ "com.obdetra.androidphone.CustomObjects.ProtectedActivity", "topMostActivity" },
		{ "com.obdetra.androidphone.CustomObjects.ProtectedActivity", "deactivationDate" },
		{ "com.obdetra.androidphone.CustomObjects.ProtectedActivity", "listHolders" },
	};

	private AppProcess() {
	}

	/**
	 * Nulls come first, then the fixed flags and the new notification center. A renamed or removed
	 * class or field throws ReflectiveOperationException, which is rethrown unchecked so the test
	 * fails in setup instead of running on stale state.
	 */
	public static void restart() {
		try {
			for (String[] singleton : SINGLETONS) {
				set(singleton[0], singleton[1], null);
			}
			set("com.obdetra.androidphone.CustomObjects.ProtectedActivity", "comesFromBackground", true);
			set("com.obdetra.androidphone.CustomObjects.ProtectedActivity", "passwordScreenVisible", false);
			set("com.obdetra.androidphone.MainContentViewController.Scheduled.ScheduledTransactionsContentViewActivity", "isScheduledTransactionsContentActivityDisplayed", false);
			set("com.obdetra.libmoneywiz.Core.ObdeTraManager", "notificationCenter",
					new com.obdetra.libmoneywiz.Core.Notifications.NSNotificationCenter());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * setAccessible is needed because the targets are private. Passing null as the target object
	 * only works for static fields, and Field.set unboxes the Boolean arguments into boolean
	 * fields.
	 */
	private static void set(String className, String fieldName, Object value) throws ReflectiveOperationException {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, value);
	}
}
