/*
 * Process-wide singleton used by the UI. Each public operation changes objects through
 * DataAccessor, stores them, then posts named events through a shared NSNotificationCenter and
 * sends widget refresh broadcasts. Transaction operations follow a fixed order: balancesOf
 * snapshots balances, rows are changed and stored, budgets are relinked, and transactionsDone then
 * reports balance and budget changes and calls saveData. saveData also turns the changes recorded
 * by syncObjectChanged into SyncCommands and starts sync. A thread flagged through silentThread
 * posts no events, refreshes no widgets and records no sync changes. Report calculation removes
 * its temporary objects in cleanUpReportGeneration.
 */
package com.obdetra.libmoneywiz.Core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import com.obdetra.libmoneywiz.APN.APNLocal;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotificationCenter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadsManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currency;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.MWDefaultsStorage;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.libSyncEverything.Sync;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide facade of the library: user, settings, accounts, transactions, categories, payees,
 * budgets, scheduled transactions, reports and notifications.
 */
public class ObdeTraManager {

	/**
	 * Created lazily by the synchronized sharedManager; the constructor is private, so this is the
	 * only instance.
	 */
	private static ObdeTraManager instance;
	/**
	 * Static so that the static addObserver and removeObserver can register observers without
	 * reaching the instance.
	 */
	private static NSNotificationCenter notificationCenter = new NSNotificationCenter();

	/**
	 * Every read and write of stored objects in this class goes through this accessor.
	 */
	private DataAccessor dataAccessor = new DataAccessor();
	private SearchThreadsManager searchThreadsManager = new SearchThreadsManager();
	/**
	 * Taken without waiting by tryLockSyncThread and released only by its owning thread;
	 * importDataFromImporter expects the caller to hold it.
	 */
	private final ReentrantLock syncLock = new ReentrantLock();
	/**
	 * GIDs of temporary objects made during a report calculation. The report thread holds this
	 * set's monitor for the whole calculation, so a call to addAuxiliaryGIDToReportGeneration from
	 * another thread waits until that calculation ends.
	 */
	final Set<String> reportAuxiliaryGIDs = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Makes complexInit register the scheduled-transaction alarms at most once per process.
	 */
	private boolean alarmsRegistered = false;
	// Set on a thread (report generation) whose temporary changes must not reach the UI.
	final ThreadLocal<Boolean> silentThread = new ThreadLocal<Boolean>();
	// Objects stored while sync is on, by GID with the command kind; saveData queues them.
	private final Map<String, Object[]> syncChanges = new LinkedHashMap<String, Object[]>();

	/**
	 * These keys live in SharedPreferences, outside the database, so deleteData does not remove
	 * them; only the attempts counter is reset there explicitly.
	 */
	private static final String PREF_WRONG_PASSWORD_ATTEMPTS = "WRONG_PASSWORD_ATTEMPTS_LEFT";
	private static final String PREF_SHOW_HIDDEN_ACCOUNTS = "SHOW_HIDDEN_ACCOUNTS";
	private static final String PREF_QUICK_EXPENSE_ACCOUNTS = "QUICK_EXPENSE_ACCOUNTS_IDS";
	private static final String PREF_PLATFORMS_ALERT_DISMISSED = "PLATFORMS_ALERT_DISMISSED";
	private static final String PREF_PLATFORMS_ALERT_LIMIT = "PLATFORMS_ALERT_TRANSACTIONS_LIMIT";
	/**
	 * The count returned when none has been stored yet, and the value restored by
	 * resetWrongPasswordAttemptCountLeft.
	 */
	private static final int WRONG_PASSWORD_ATTEMPTS = 10;

	private ObdeTraManager() {
	}

	// =============================================================================
	// ------- Static members ------------------------------------------------------

	public static synchronized ObdeTraManager sharedManager() {
		// Check and create run under the class lock, so threads calling for the first time at the
		// same moment all get one object.
		if (instance == null) {
			instance = new ObdeTraManager();
		}
		return instance;
	}

	public static boolean safeEquals(Object a, Object b) {
		// Null-tolerant equality: two nulls are equal, and null never equals a value. Otherwise
		// a.equals(b) decides, so safeEquals(5L, 5L) is true, but Long 5 against Integer 5 is
		// false because Long.equals requires a Long.
		return a == b || (a != null && a.equals(b));
	}

	// =============================================================================
	// ------- Notifications -------------------------------------------------------

	public static void addObserver(Object observer, String notificationName) {
		notificationCenter.addObserver(observer, notificationName);
	}

	public static void removeObserver(Object observer) {
		notificationCenter.removeObserver(observer);
	}

	public void postNotificationName(String notificationName, Object object) {
		// Same as the three-argument form with no userInfo.
		postNotificationName(notificationName, object, null);
	}

	public void postNotificationName(String notificationName, Object object, Object userInfo) {
		// On a silent thread the event is dropped, not deferred, so no observer ever hears of it.
		if (!Boolean.TRUE.equals(silentThread.get())) {
			notificationCenter.postNotificationName(notificationName, object, userInfo);
		}
	}

	// Explicit broadcasts reach the manifest widget providers on every API level.
	void refreshWidgets(String... actions) {
		Context context = AppDelegate.getContext();
		// Nothing is sent without a context or on a silent thread.
		if (context == null || Boolean.TRUE.equals(silentThread.get())) return;
		for (String action : actions) {
			// The provider is picked by substring, tested in this order. For example,
			// "MWM_BROADCAST_BUDGETS_CHANGED" goes to budgets.BudgetsWidgetProvider. An action
			// containing none of ACCOUNTS, BUDGETS or SCHEDULED, such as the NETWORTH one, goes to
			// NetWorthWidgetProvider.
			String provider = action.contains("ACCOUNTS") ? "accounts.AccountsWidgetProvider"
					: action.contains("BUDGETS") ? "budgets.BudgetsWidgetProvider"
					: action.contains("SCHEDULED") ? "scheduled.ScheduledWidgetProvider" : "NetWorthWidgetProvider";
			// setClassName makes the intent explicit, addressed to a component in this app's own
			// package.
			context.sendBroadcast(new Intent(action).setClassName(context.getPackageName(), "com.obdetra.androidphone.widgets." + provider));
		}
	}

	private void refreshAllWidgets() {
		// One broadcast per widget kind, so every widget provider redraws.
		refreshWidgets("MWM_BROADCAST_ACCOUNTS_CHANGED", "MWM_BROADCAST_NETWORTH_CHANGED", "MWM_BROADCAST_BUDGETS_CHANGED", "MWM_BROADCAST_SCHEDULED_CHANGED");
	}

	// =============================================================================
	// ------- Lifecycle, persistence ----------------------------------------------

	public synchronized void complexInit() {
		// Start-up order: the database layer is created first and the current user is ensured.
		// Then alarms are registered, ended budget periods are closed and waiting counts are
		// recounted. Sync starts last, so it sees the data after this maintenance.
		DatabaseLayer.getSharedLayer();
		getUser();
		// Only when an APN class is configured; the flag is set before the loop, so a second
		// complexInit never registers the alarms again.
		if (!alarmsRegistered && AppDelegate.currentAPNClass != null) {
			alarmsRegistered = true;
			for (Account account : getUser().getAccounts()) {
				for (ScheduledTransactionHandler handler : dataAccessor.scheduledTransactionsForAccount(account)) {
					APNLocal.getSharedAPN().addTransactionToAPN(handler);
				}
			}
		}
		// Both maintenance steps may save and post events, so they run before sync starts.
		checkBudgetsNewPeriods();
		updateScheduledTransactionsWaitingCounts();
		SyncService.sharedSyncService().startSync();
	}

	public DataAccessor getCurrentDataAccessor() {
		return dataAccessor;
	}

	public void saveData() {
		// Stores first, then converts the recorded changes into commands; sync is started only
		// when at least one change was queued.
		dataAccessor.saveData();
		if (queueSyncChanges()) {
			SyncService.sharedSyncService().startSync();
		}
	}

	public void updateEntity(Object entity) {
		dataAccessor.updateEntity(entity);
	}

	public void deleteData() {
		// Alarms are removed before the data they belong to is deleted.
		if (AppDelegate.currentAPNClass != null) {
			APNLocal.getSharedAPN().removeAllAlarms();
		}
		dataAccessor.deleteData();
		// The settings row went with the data: store it again, pointing at a fresh user.
		CommonSettings settings = dataAccessor.getCommonSettings();
		settings.setCurrentUser(dataAccessor.createUser());
		DatabaseLayer.getSharedLayer().insertCommonSettings(settings);
		// The attempts counter lives in SharedPreferences, outside the deleted data, so it is
		// reset here.
		resetWrongPasswordAttemptCountLeft();
		postNotificationName("MWM_EVENT_ALL_DATA_DELETED", null);
		// Every widget is refreshed because any of them could still show deleted data.
		refreshAllWidgets();
	}

	// =============================================================================
	// ------- User, settings, preferences -----------------------------------------

	public User getUser() {
		// The fast path reads without a lock. The second read under the lock lets only one thread
		// pick or create the user, which is the first stored user or else a new one, and writes it
		// back to the settings row.
		CommonSettings settings = dataAccessor.getCommonSettings();
		User user = settings.getCurrentUser();
		if (user == null) {
			synchronized (this) {
				user = settings.getCurrentUser();
				if (user == null) {
					List<User> users = dataAccessor.getAllUsers();
					user = (users != null) ? users.get(0) : dataAccessor.createUser();
					settings.setCurrentUser(user);
					dataAccessor.updateEntity(settings);
				}
			}
		}
		return user;
	}

	/**
	 * Goes through getUser on every call, so the settings always belong to the current user.
	 */
	private AppSettings appSettings() {
		return getUser().getAppSettings();
	}

	private void settingsChanged(AppSettings settings, String notificationName) {
		// Stores before notifying, so observers that read the settings see the new value; the
		// settings object is the event's object.
		updateEntity(settings);
		postNotificationName(notificationName, settings);
	}

	private SharedPreferences preferences() {
		// Per-app preferences, not per user; needs the AppDelegate context to exist.
		return AppDelegate.getContext().getSharedPreferences(AppDelegate.PREFFS_NAME, Context.MODE_PRIVATE);
	}

	public void changeLanguageTo(String languageCode) {
		AppSettings settings = appSettings();
		// The switcher already holds the new code here, so the previous one comes from the settings.
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("MWM_EVENT_USER_INFO_PREV_LANGUAGE", settings.getCurrentSelectedLanguage());
		settings.setCurrentSelectedLanguage(languageCode);
		updateEntity(settings);
		// The event object is the new code; userInfo carries the previous code under
		// MWM_EVENT_USER_INFO_PREV_LANGUAGE.
		postNotificationName("MWM_EVENT_CURRENT_LANGUAGE_CHANGED", languageCode, userInfo);
	}

	public void enableShowAccountBalanceRunning(boolean enable) {
		AppSettings settings = appSettings();
		settings.setShowRunningBalance(enable);
		settingsChanged(settings, "MWM_EVENT_USER_SETTINGS_CHANGED");
	}

	public void enableShowCurrencySymbol(boolean enable) {
		AppSettings settings = appSettings();
		settings.setShowCurrencySymbol(enable);
		settingsChanged(settings, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
		// The symbol also appears in widget text, so every widget is refreshed; the other display
		// flags here do not refresh widgets.
		refreshAllWidgets();
	}

	public void enableShowMinusSignForNegative(boolean enable) {
		AppSettings settings = appSettings();
		settings.setShowMinusSignForNegative(enable);
		settingsChanged(settings, "MWM_EVENT_USER_SETTINGS_CHANGED");
	}

	public int protectionTimeout() {
		Integer timeout = appSettings().getProtectionTimeout();
		// A setting that was never stored reads as 0.
		return timeout == null ? 0 : timeout;
	}

	public void setProtectionTimeout(int seconds) {
		AppSettings settings = appSettings();
		settings.setProtectionTimeout(seconds);
		settingsChanged(settings, "MWM_EVENT_USER_SETTINGS_CHANGED");
	}

	public void setTransactionDescriptionDisplayMode(int mode) {
		AppSettings settings = appSettings();
		settings.setTransactionDescriptionDisplayMode(mode);
		settingsChanged(settings, "MWM_EVENT_USER_SETTINGS_CHANGED");
	}

	public void setBudgetTransactionPanel1Mode(int mode) {
		AppSettings settings = appSettings();
		settings.setBudgetTransactionsPanel1Mode(mode);
		settingsChanged(settings, "MWM_EVENT_USER_SETTINGS_CHANGED");
	}

	public void setUserProtectionDeleteOnWrongReties(boolean enable) {
		AppSettings settings = appSettings();
		settings.setIsDeleteDataOn10PasswordRetries(enable);
		settingsChanged(settings, "MWM_EVENT_USER_SETTINGS_CHANGED");
	}

	public void setUserProtectionPassword(String password) {
		User user = getUser();
		user.setProtectionPassword(password);
		updateEntity(user);
		postNotificationName("MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED", user);
	}

	public void disableUserProtectionPassword() {
		// Stores an empty password, then restores the full attempts count.
		setUserProtectionPassword("");
		resetWrongPasswordAttemptCountLeft();
	}

	public int wrongPasswordAttemptCountLeft() {
		// Returns 10 until a count has been stored.
		return preferences().getInt(PREF_WRONG_PASSWORD_ATTEMPTS, WRONG_PASSWORD_ATTEMPTS);
	}

	public void setWrongPasswordAttemptCountLeft(int count) {
		// commit writes synchronously, so the new count is on disk before the call returns.
		preferences().edit().putInt(PREF_WRONG_PASSWORD_ATTEMPTS, count).commit();
	}

	public void resetWrongPasswordAttemptCountLeft() {
		setWrongPasswordAttemptCountLeft(WRONG_PASSWORD_ATTEMPTS);
	}

	public int amountTextFieldInputStyle() {
		return MWDefaultsStorage.loadAmountTextFieldInputStyle(AppDelegate.getContext());
	}

	public void setLocalCurrency(String currencyCode) {
		AppSettings settings = appSettings();
		// A null code or the current default does nothing: nothing is stored, no event is posted
		// and no widget is refreshed.
		if (currencyCode == null || currencyCode.equals(settings.getDefaultCurrency())) return;
		// Added while it is not yet the default, so the code stays in the stored list.
		settings.addCurrencyToDisplayList(currencyCode);
		settings.setDefaultCurrency(currencyCode);
		updateEntity(settings);
		postNotificationName("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED", settings);
		refreshAllWidgets();
	}

	public ArrayList<String> currenciesToDisplayArray() {
		return appSettings().currenciesToDisplayArray();
	}

	public boolean isCurrencyInDisplayList(String currencyCode) {
		return appSettings().isCurrencyInDisplayList(currencyCode);
	}

	public void addCurrencyToDisplayList(String currencyCode) {
		AppSettings settings = appSettings();
		settings.addCurrencyToDisplayList(currencyCode);
		settingsChanged(settings, "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED");
	}

	public void removeCurrencyFromDisplayList(String currencyCode) {
		AppSettings settings = appSettings();
		settings.removeCurrencyFromDisplayList(currencyCode);
		settingsChanged(settings, "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED");
	}

	public String getSignFromCurrencyCode(String currencyCode) {
		// The symbol is used only when the setting is TRUE; when it is null or FALSE the code is
		// shown, so "EUR" stays "EUR", and a null code gives "".
		if (!Boolean.TRUE.equals(appSettings().getShowCurrencySymbol())) {
			return currencyCode == null ? "" : currencyCode;
		}
		return getSignFromCurrencyCodeIgnoreSettings(currencyCode);
	}

	public String getSignFromCurrencyCodeIgnoreSettings(String currencyCode) {
		// An unknown currency or an empty sign falls back to the code itself, and a null code
		// gives "".
		Currency currency = currencyCode == null ? null : CurrenciesHelper.sharedCurrenciesHelper().getObjectForKeyFromCurrencyArray(currencyCode);
		if (currency == null || currency.sign == null || currency.sign.length() == 0) {
			return currencyCode == null ? "" : currencyCode;
		}
		return currency.sign;
	}

	public boolean showHiddenAccounts() {
		// Defaults to true, so hidden accounts are shown until the user turns this off.
		return preferences().getBoolean(PREF_SHOW_HIDDEN_ACCOUNTS, true);
	}

	public void setShowHiddenAccounts(boolean show) {
		preferences().edit().putBoolean(PREF_SHOW_HIDDEN_ACCOUNTS, show).commit();
	}

	public List<Account> quickExpenseTransactionAccounts() {
		List<Account> accounts = new ArrayList<Account>();
		// Stored as comma-joined ids such as "3,7". An empty value splits into one empty string,
		// which the length check skips. An id whose account no longer exists yields null and is
		// dropped, and the order is kept.
		for (String id : preferences().getString(PREF_QUICK_EXPENSE_ACCOUNTS, "").split(",")) {
			Account account = id.length() > 0 ? getAccountById(Long.valueOf(id)) : null;
			if (account != null) accounts.add(account);
		}
		return accounts;
	}

	public void setQuickExpenseTransactionAccounts(List<Account> accounts) {
		// Builds the string in list order, e.g. ids 3 and 7 give "3,7"; an empty list stores "".
		StringBuilder ids = new StringBuilder();
		for (Account account : accounts) {
			if (ids.length() > 0) ids.append(",");
			ids.append(account.getId());
		}
		preferences().edit().putString(PREF_QUICK_EXPENSE_ACCOUNTS, ids.toString()).commit();
	}

	public void setTransactionSortField(String fieldName, boolean ascending) {
		// The choice is saved first, then posted as a map with keys fieldName and isAsc.
		MWDefaultsStorage.saveTransactionSortField(AppDelegate.getContext(), fieldName, ascending);
		HashMap<String, Object> sorting = new HashMap<String, Object>();
		sorting.put("fieldName", fieldName);
		sorting.put("isAsc", Boolean.valueOf(ascending));
		postNotificationName("MWM_EVENT_TRANSACTION_SORTING_CHANGED", sorting);
	}

	public boolean currentUserHasAtLeast50TransactionsAndAtLeastOneOfThemIs14DaysOldAndUserIsNotLoggedWithSyncAccount() {
		User user = getUser();
		// False for users with sync on, or while the stored transaction count is below the stored
		// limit (50 until the limit is raised). Only then are all accounts scanned for one
		// transaction older than 14 days.
		if (Boolean.TRUE.equals(user.getSyncEnabled())
				|| DatabaseLayer.getSharedLayer().getTransactionsCount() < preferences().getInt(PREF_PLATFORMS_ALERT_LIMIT, 50)) {
			return false;
		}
		// 14 days is 1,209,600,000 ms before now; a transaction dated strictly before that cutoff
		// counts.
		Date cutoff = new Date(System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000);
		for (Account account : user.getAccounts()) {
			for (Transaction transaction : account.transactionsHistory()) {
				if (transaction.getDate() != null && transaction.getDate().before(cutoff)) return true;
			}
		}
		return false;
	}

	public boolean isDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert() {
		return preferences().getBoolean(PREF_PLATFORMS_ALERT_DISMISSED, false);
	}

	public void setDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert(boolean pressed) {
		preferences().edit().putBoolean(PREF_PLATFORMS_ALERT_DISMISSED, pressed).commit();
	}

	public void increaseTransactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlertByNextCountOfTransactions(int count) {
		// The limit is relative to the current count: with 120 transactions and count 50, the
		// alert may come back at 170.
		preferences().edit().putInt(PREF_PLATFORMS_ALERT_LIMIT, DatabaseLayer.getSharedLayer().getTransactionsCount() + count).commit();
	}

	// =============================================================================
	// ------- Accounts ------------------------------------------------------------

	public Account getAccountById(Long id) {
		return dataAccessor.getAccountById(id);
	}

	public Account createCashAccountWithName(String name, String desc, Double openingBalance, String currencyName, boolean autoClear,
			List<Budget> budgets, boolean hidden, boolean includeInNetworth) {
		Account account = dataAccessor.createCashAccountForUser(getUser(), name);
		// A new cash account always has the checkbook register off.
		return accountCreated(account, desc, openingBalance, currencyName, autoClear, false, budgets, hidden, includeInNetworth);
	}

	public Account editCashAccount(Account account, String name, String desc, Double openingBalance, String currencyName, boolean autoClear,
			List<Budget> budgets, boolean includeInNetworth) {
		// Keeps the stored checkbook flag because this form has none; visibility is not changed
		// here.
		return accountEdited(account, name, desc, openingBalance, currencyName, autoClear, Boolean.TRUE.equals(account.getEnableCheckbookRegister()), budgets, includeInNetworth);
	}

	public Account createBankSavingAccountWithName(String name, String desc, Double openingBalance, String currencyName, boolean autoClear,
			boolean checkbookRegister, List<Budget> budgets, boolean hidden, boolean includeInNetworth) {
		Account account = dataAccessor.createBankSavingAccountForUser(getUser(), name);
		return accountCreated(account, desc, openingBalance, currencyName, autoClear, checkbookRegister, budgets, hidden, includeInNetworth);
	}

	public Account editBankSavingAccount(Account account, String name, String desc, Double openingBalance, String currencyName, boolean autoClear,
			boolean checkbookRegister, List<Budget> budgets, boolean includeInNetworth) {
		return accountEdited(account, name, desc, openingBalance, currencyName, autoClear, checkbookRegister, budgets, includeInNetworth);
	}

	public Account createBankChequeAccountWithName(String name, String desc, Double openingBalance, double creditLimit, String currencyName,
			boolean autoClear, boolean checkbookRegister, int cardType, String cardNumber, String cardOwnerName, String cardCCV, String cardPIN,
			Date cardExpirationDate, List<Budget> budgets, boolean hidden, boolean includeInNetworth) {
		Account account = dataAccessor.createBankChequeAccountForUser(getUser(), name);
		// The limit and card fields are set before accountCreated, so its single updateEntity
		// stores them.
		account.setCreditLimit(creditLimit);
		setCard(account, cardType, cardNumber, cardOwnerName, cardCCV, cardPIN, cardExpirationDate);
		return accountCreated(account, desc, openingBalance, currencyName, autoClear, checkbookRegister, budgets, hidden, includeInNetworth);
	}

	public Account editBankChequeAccount(Account account, String name, String desc, Double openingBalance, double creditLimit, String currencyName,
			boolean autoClear, boolean checkbookRegister, int cardType, String cardNumber, String cardOwnerName, String cardCCV, String cardPIN,
			Date cardExpirationDate, List<Budget> budgets, boolean hidden, boolean includeInNetworth) {
		account.setCreditLimit(creditLimit);
		setCard(account, cardType, cardNumber, cardOwnerName, cardCCV, cardPIN, cardExpirationDate);
		accountEdited(account, name, desc, openingBalance, currencyName, autoClear, checkbookRegister, budgets, includeInNetworth);
		// Of the edit paths, only this one changes visibility. It calls hideAccount or showAccount
		// only when the wanted flag differs from the stored one, so VISIBILITY_CHANGED follows the
		// ACCOUNT_CHANGED already posted.
		if (hidden != Boolean.TRUE.equals(account.getHidden())) {
			if (hidden) hideAccount(account); else showAccount(account);
		}
		return account;
	}

	public Account createCreditCardAccountWithName(String name, String desc, Double creditLimit, Double openingBalance, String currencyName,
			int infoDisplayMode, int cardType, String cardNumber, String cardOwnerName, String cardCCV, String cardPIN, Date cardExpirationDate,
			int paymentDayNumber, boolean autoClear, boolean checkbookRegister, List<Budget> budgets, boolean hidden, boolean includeInNetworth) {
		Account account = dataAccessor.createCreditCardAccountForUser(getUser(), name);
		setCreditCard(account, creditLimit, infoDisplayMode, paymentDayNumber);
		setCard(account, cardType, cardNumber, cardOwnerName, cardCCV, cardPIN, cardExpirationDate);
		return accountCreated(account, desc, openingBalance, currencyName, autoClear, checkbookRegister, budgets, hidden, includeInNetworth);
	}

	public Account editCreditCardAccount(Account account, String name, String desc, Double creditLimit, String currencyName, int infoDisplayMode,
			Double openingBalance, int cardType, String cardNumber, String cardOwnerName, String cardCCV, String cardPIN, Date cardExpirationDate,
			int paymentDayNumber, boolean autoClear, boolean checkbookRegister, List<Budget> budgets, boolean includeInNetworth) {
		setCreditCard(account, creditLimit, infoDisplayMode, paymentDayNumber);
		setCard(account, cardType, cardNumber, cardOwnerName, cardCCV, cardPIN, cardExpirationDate);
		return accountEdited(account, name, desc, openingBalance, currencyName, autoClear, checkbookRegister, budgets, includeInNetworth);
	}

	private void setCreditCard(Account account, Double creditLimit, int infoDisplayMode, int paymentDayNumber) {
		// A null limit is stored as 0.
		account.setCreditLimit(creditLimit == null ? 0.0 : creditLimit);
		account.setInfoDisplayMode(infoDisplayMode);
		account.setCreditPaymentDayNumber(paymentDayNumber);
	}

	private void setCard(Account account, int cardType, String number, String owner, String ccv, String pin, Date expiration) {
		// Every card field is overwritten, nulls included.
		account.setCardType(cardType);
		account.setCardNumber(number);
		account.setCardOwnerName(owner);
		account.setCardCCV(ccv);
		account.setCardPIN(pin);
		account.setCardExpirationDate(expiration);
	}

	private Account accountCreated(Account account, String desc, Double openingBalance, String currencyName, boolean autoClear,
			boolean checkbookRegister, List<Budget> budgets, boolean hidden, boolean includeInNetworth) {
		// The order is one past the highest among the other accounts: orders 0, 1 and 4 give 5,
		// and the first account gets 0. The new account, already in the list, is skipped by the
		// equals test.
		int displayOrder = 0;
		for (Account other : getUser().getAccounts()) {
			if (!other.equals(account) && other.getDisplayOrder() != null) displayOrder = Math.max(displayOrder, other.getDisplayOrder() + 1);
		}
		account.setDisplayOrder(displayOrder);
		account.setInfo(desc);
		// A null opening balance is stored as 0.
		account.setOpeningBalance(openingBalance == null ? 0.0 : openingBalance);
		account.setCurrencyName(currencyName);
		account.setClearTransactionOnCreation(autoClear);
		account.setEnableCheckbookRegister(checkbookRegister);
		account.setHidden(hidden);
		account.setIncludeInNetworth(includeInNetworth);
		updateEntity(account);
		// The cache is cleared after the store, so the next balance read includes the opening
		// balance.
		account.invalidateBalanceCache();
		if (budgets != null) {
			for (Budget budget : budgets) {
				// Links are created without relinking transactions or posting BUDGET_CHANGED; a
				// new account has no transactions yet.
				dataAccessor.createAccountBudgetLinkWithAccount(account, budget);
			}
		}
		postNotificationName("MWM_EVENT_ACCOUNT_CREATED", account);
		refreshAllWidgets();
		return account;
	}

	private Account accountEdited(Account account, String name, String desc, Double openingBalance, String currencyName, boolean autoClear,
			boolean checkbookRegister, List<Budget> budgets, boolean includeInNetworth) {
		// Cleared first, so getBallance below reflects the stored transactions.
		account.invalidateBalanceCache();
		// The form shows the current balance in the opening balance field; the difference moves the opening balance.
		if (openingBalance != null) {
			// Example: opening 100, current balance 250, form value 300 gives a new opening of 100
			// + 300 - 250 = 150, so the balance becomes 300.
			account.setOpeningBalance((account.getOpeningBalance() == null ? 0.0 : account.getOpeningBalance()) + openingBalance - account.getBallance());
		}
		account.setName(name);
		account.setInfo(desc);
		account.setCurrencyName(currencyName);
		account.setClearTransactionOnCreation(autoClear);
		account.setEnableCheckbookRegister(checkbookRegister);
		account.setIncludeInNetworth(includeInNetworth);
		updateEntity(account);
		// Cleared again because the opening balance has just changed.
		account.invalidateBalanceCache();

		// wanted is a copy. Each existing link whose budget is still wanted is kept and removed
		// from wanted, and the budgets left afterwards get new links.
		List<Budget> wanted = budgets == null ? new ArrayList<Budget>() : new ArrayList<Budget>(budgets);
		Set<Budget> changedBudgets = new HashSet<Budget>();
		for (AccountBudgetLink link : dataAccessor.budgetsLinksMonitorydBy(account)) {
			Budget budget = link.getBudget();
			if (budget != null && wanted.remove(budget)) continue;
			dataAccessor.deleteAccountBudgetLink(link);
			// A budget left with no account is deleted, as the account wizards warn.
			if (budget != null && budget.accountsToMonitor().isEmpty()) deleteBudget(budget);
			else addIfNotNull(changedBudgets, budget);
		}
		for (Budget budget : wanted) {
			dataAccessor.createAccountBudgetLinkWithAccount(account, budget);
			changedBudgets.add(budget);
		}
		postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
		// Only budgets that gained or lost a link are announced, and no low or exceeded warning is
		// raised.
		budgetsChanged(changedBudgets, false);
		refreshAllWidgets();
		return account;
	}

	public void deleteAccount(Account account) {
		// Posted while the account and its transactions still exist, so observers can still read
		// them.
		postNotificationName("MWM_EVENT_ACCOUNT_BEFORE_DELETED", account);
		Map<Account, Double> balances = new LinkedHashMap<Account, Double>();
		Set<Budget> budgets = new HashSet<Budget>();
		Set<Long> removedIds = new HashSet<Long>();
		// removeTransaction also deletes a transfer's twin. When both legs are in this account's
		// history, the id set keeps the second leg from being deleted twice. balances picks up the
		// other accounts those transfers touched.
		for (Transaction transaction : dataAccessor.getTransactionsHistoryForAccount(account)) {
			if (!removedIds.contains(transaction.getId())) {
				for (Transaction removed : removeTransaction(transaction, balances, budgets)) removedIds.add(removed.getId());
			}
		}
		for (ScheduledTransactionHandler handler : dataAccessor.scheduledTransactionsForAccount(account)) {
			// Each handler is deleted with its own save, events and alarm removal.
			deleteScheduledTransactionHandler(handler);
		}
		for (AccountBudgetLink link : dataAccessor.budgetsLinksMonitorydBy(account)) {
			addIfNotNull(budgets, link.getBudget());
			dataAccessor.deleteAccountBudgetLink(link);
		}
		AppSettings settings = appSettings();
		// Clears the selected-account setting if it pointed at this account.
		if (safeEquals(settings.getAccountId(), account.getId())) {
			settings.setSelectAccount(null);
			updateEntity(settings);
		}
		getUser().removeAccountsObject(account);
		dataAccessor.deleteManagedObject(account);
		// Dropped from the map, so only the transfer counterparts get balance events.
		balances.remove(account);
		balancesChanged(balances);
		postNotificationName("MWM_EVENT_ACCOUNT_DELETED", account);
		// One bulk event with the account stands in for per-transaction events, since
		// removeTransaction posts none.
		postNotificationName("MWM_EVENT_TRANSACTION_BULK_DELETED", account);
		budgetsChanged(budgets, false);
		refreshAllWidgets();
	}

	public void hideAccount(Account account) {
		setAccountHidden(account, true);
	}

	public void showAccount(Account account) {
		setAccountHidden(account, false);
	}

	private void setAccountHidden(Account account, boolean hidden) {
		// Only the accounts widget is refreshed for a visibility change.
		account.setHidden(hidden);
		updateEntity(account);
		postNotificationName("MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED", account);
		refreshWidgets("MWM_BROADCAST_ACCOUNTS_CHANGED");
	}

	/**
	 * Renumbers all accounts 0..n-1 around the moved one. Example: A0, B1, C2, D3 with A moved to
	 * 2 leaves others B, C, D. orderIndex counts B (1 < 2) and C (2 == 2, moving down), so A lands
	 * at index 2, giving B0, C1, A2, D3.
	 */
	public void updateAccount(Account account, int displayOrder) {
		List<Account> others = new ArrayList<Account>();
		List<Integer> orders = new ArrayList<Integer>();
		for (Account other : sortedByOrder(getUser().getAccounts())) {
			if (!other.equals(account)) {
				others.add(other);
				orders.add(other.getDisplayOrder());
			}
		}
		others.add(orderIndex(orders, account.getDisplayOrder(), displayOrder), account);
		for (int i = 0; i < others.size(); i++) {
			Account other = others.get(i);
			// Only rows whose order changes, plus the moved account, are written.
			if (other.getDisplayOrder() == null || other.getDisplayOrder() != i || other == account) {
				other.setDisplayOrder(i);
				updateEntity(other);
			}
		}
		postNotificationName("MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED", account);
		refreshWidgets("MWM_BROADCAST_ACCOUNTS_CHANGED");
	}

	private static List<Account> sortedByOrder(List<Account> accounts) {
		List<Account> sorted = new ArrayList<Account>(accounts);
		// Collections.sort is stable, so accounts with equal orders keep their list order; a null
		// order sorts as 0.
		Collections.sort(sorted, (a1, a2) -> Integer.compare(intValue(a1.getDisplayOrder()), intValue(a2.getDisplayOrder())));
		return sorted;
	}

	private static int intValue(Integer value) {
		return value == null ? 0 : value;
	}

	// Slot among the others (sorted): moving down lands after an equal order, moving up before it.
	private static int orderIndex(List<Integer> otherOrders, Integer oldOrder, int newOrder) {
		int index = 0;
		for (Integer order : otherOrders) {
			// Moving up: from 3 to 1 with others at 0, 1 and 2, only 0 counts, so the index is 1
			// and the account lands before the one holding order 1.
			if (intValue(order) < newOrder || (newOrder > intValue(oldOrder) && intValue(order) == newOrder)) index++;
		}
		return index;
	}

	public void setBalanceDisplayMode(int mode, Account account) {
		// Posts ACCOUNT_CHANGED but refreshes no widget.
		account.setBalanceDisplayMode(mode);
		updateEntity(account);
		postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
	}

	public double displayBalanceForAccount(Account account) {
		Double balance = account.balanceDisplayNumber();
		// A null display balance reads as 0.
		return balance == null ? 0.0 : balance;
	}

	public boolean isAccountActiveForTheLast10Days(Account account) {
		return DatabaseLayer.getSharedLayer().fetchIsAccountActive(account);
	}

	// =============================================================================
	// ------- Transactions --------------------------------------------------------

	public Transaction createWithdrawTransactionForAccount(Account account, String desc, String payeeName, Double amount, Double fee, Date date,
			List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		// The public overloads differ only in the type string and optional schedule or refund
		// link; createTransaction normalizes the sign.
		return createTransaction("WithdrawTransaction", account, null, null, desc, payeeName, amount, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public Transaction createWithdrawTransactionForAccount(Account account, ScheduledTransactionHandler scheduledToExecute, String desc, String payeeName,
			Double amount, Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		return createTransaction("WithdrawTransaction", account, scheduledToExecute, null, desc, payeeName, amount, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public Transaction createDepositTransactionForAccount(Account account, String desc, String payeeName, Double amount, Double fee, Date date,
			List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		return createTransaction("DepositTransaction", account, null, null, desc, payeeName, amount, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public Transaction createDepositTransactionForAccount(Account account, ScheduledTransactionHandler scheduledToExecute, String desc, String payeeName,
			Double amount, Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		return createTransaction("DepositTransaction", account, scheduledToExecute, null, desc, payeeName, amount, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public Transaction createRefundTransactionForAccount(Account account, Transaction withdrawToRefund, String desc, String payeeName, Double amount,
			Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		return createTransaction("RefundTransaction", account, null, withdrawToRefund, desc, payeeName, amount, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	// Expenses are stored negative, incomes and refunds positive, whatever sign the caller passes.
	private Transaction createTransaction(String type, Account account, ScheduledTransactionHandler handler, Transaction withdrawToRefund,
			String desc, String payeeName, Double amount, Double fee, Date date, List<Category> categories, List<Double> categoriesMoney,
			Long checkbookNumber, List<Bitmap> images) {
		// The balance is taken before any change, so balancesChanged can tell whether it went from
		// non-negative to negative.
		Map<Account, Double> balances = balancesOf(account);
		double sign = type.equals("WithdrawTransaction") ? -1.0 : 1.0;
		// The caller's sign is ignored: a withdraw of 25 or -25 stores -25, and a deposit of -25
		// stores 25.
		double value = sign * Math.abs(amount == null ? 0.0 : amount);
		List<Double> money = signedMoney(categories, categoriesMoney, value, sign);
		String description = desc == null ? "" : desc;
		Double transactionFee = fee == null ? 0.0 : fee;
		Date transactionDate = date == null ? new Date() : date;
		Transaction transaction;
		if (type.equals("WithdrawTransaction")) {
			transaction = dataAccessor.createWithdrawTransactionForAccount(account, description, "", value, transactionFee, transactionDate, categories, money, images);
		} else if (type.equals("DepositTransaction")) {
			transaction = dataAccessor.createDepositTransactionForAccount(account, description, "", value, transactionFee, transactionDate, categories, money, images);
		} else {
			transaction = dataAccessor.createRefundTransactionForAccount(account, description, "", value, transactionFee, transactionDate, categories, money, images);
		}
		// The payee object is found by name or created, then set on the row.
		Payee payee = payeeWithName(payeeName);
		transaction.setPayee(payee);
		if (checkbookNumber != null) transaction.setCheckbookNumber(checkbookNumber);
		// Cleared on creation when either the account flag or the app-wide flag is set.
		if (isAutoClear(account)) transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusCleared);
		if (handler != null) transaction.setFlags(Transaction.TransactionFlags.TransactionFlagScheduledExecuted);
		// Stored before the refund link, history and budget links refer to it.
		updateEntity(transaction);
		if (withdrawToRefund != null) {
			dataAccessor.createWithdrawRefundTransactionLinkWithWithdrawTransaction(withdrawToRefund, transaction);
		}
		addHistory(account, type, description, payee, categories, transactionDate);
		if (handler != null) scheduledTransactionExecuted(handler);
		// relinkBudgets runs as an argument, before transactionsDone; budget warnings are raised
		// only for withdraws (sign < 0).
		transactionsDone("MWM_EVENT_TRANSACTION_CREATED", handler, Collections.singletonList(transaction), balances, relinkBudgets(transaction), sign < 0);
		return transaction;
	}

	public List<Transaction> createSplitedWithdrawTransactionForAccounts(List<Account> accounts, List<Double> accountsMoney, String desc, String payeeName,
			Double amount, String amountCurrency, Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber,
			List<Bitmap> images) {
		return createSplited("WithdrawTransaction", null, accounts, accountsMoney, desc, payeeName, amount, amountCurrency, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public List<Transaction> createSplitedDepositTransactionForAccounts(List<Account> accounts, List<Double> accountsMoney, String desc, String payeeName,
			Double amount, String amountCurrency, Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber,
			List<Bitmap> images) {
		return createSplited("DepositTransaction", null, accounts, accountsMoney, desc, payeeName, amount, amountCurrency, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public void editSplitedWithdrawTransaction(Transaction t, List<Account> accounts, List<Double> accountsMoney, String desc, String payeeName,
			Double amount, String amountCurrency, Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber,
			List<Bitmap> images) {
		createSplited("WithdrawTransaction", t, accounts, accountsMoney, desc, payeeName, amount, amountCurrency, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public void editSplitedDepositTransaction(Transaction t, List<Account> accounts, List<Double> accountsMoney, String desc, String payeeName,
			Double amount, String amountCurrency, Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber,
			List<Bitmap> images) {
		createSplited("DepositTransaction", t, accounts, accountsMoney, desc, payeeName, amount, amountCurrency, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	// One transaction per account with its share, converted from amountCurrency; an edited transaction takes the first share.
	private List<Transaction> createSplited(String type, Transaction edited, List<Account> accounts, List<Double> accountsMoney, String desc,
			String payeeName, Double amount, String amountCurrency, Double fee, Date date, List<Category> categories, List<Double> categoriesMoney,
			Long checkbookNumber, List<Bitmap> images) {
		List<Transaction> result = new ArrayList<Transaction>();
		// Example: amount 100 in USD split as 60 to a EUR account and 40 to a USD account. The
		// first gets ratio 0.6, so category parts of 100 become 60 converted to EUR, plus the fee
		// converted; the second gets 40 in USD with no fee.
		double total = Math.abs(amount == null ? 0.0 : amount);
		for (int i = 0; i < accounts.size(); i++) {
			Account account = accounts.get(i);
			String currency = account.getCurrencyName();
			// The whole amount applies when there is one account or this account's share is
			// missing.
			boolean whole = accounts.size() == 1 || accountsMoney == null || i >= accountsMoney.size() || accountsMoney.get(i) == null;
			double share = whole ? total : Math.abs(accountsMoney.get(i));
			// A total of 0 uses ratio 1, avoiding a division by zero.
			double ratio = total > 0 ? share / total : 1.0;
			List<Double> money = null;
			if (categoriesMoney != null) {
				money = new ArrayList<Double>();
				for (Double part : categoriesMoney) money.add(convert(Math.abs(part == null ? 0.0 : part) * ratio, amountCurrency, currency));
			}
			Double accountFee = (i == 0 && fee != null) ? convert(fee, amountCurrency, currency) : null;
			// A checkbook number is kept only when there is a single account; images go only to
			// the first transaction.
			Long checkbook = accounts.size() == 1 ? checkbookNumber : null;
			double converted = convert(share, amountCurrency, currency);
			if (i == 0 && edited != null) {
				// When editing, the first account's share rewrites the edited transaction; each
				// further account gets a newly created transaction.
				editTransaction(type, edited, account, desc, payeeName, converted, accountFee, date, categories, money, checkbook, images);
				result.add(edited);
			} else {
				result.add(createTransaction(type, account, null, null, desc, payeeName, converted, accountFee, date, categories, money, checkbook, i == 0 ? images : null));
			}
		}
		return result;
	}

	public Transaction createTransferTransactionFromAccount(Account from, Account to, String desc, String notes, Double amount, Double exchangeRate,
			Double fee, Date date, List<Category> categories, List<Bitmap> images) {
		return createTransferTransactionFromAccount(from, null, to, desc, notes, amount, exchangeRate, fee, date, categories, images);
	}

	public Transaction createTransferTransactionFromAccount(Account from, ScheduledTransactionHandler scheduledToExecute, Account to, String desc,
			String notes, Double amount, Double exchangeRate, Double fee, Date date, List<Category> categories, List<Bitmap> images) {
		Map<Account, Double> balances = balancesOf(from, to);
		// An explicit positive rate wins; otherwise the rate is the converted value of 1 unit from
		// the sender's currency to the recipient's.
		double rate = transferRate(from, to, exchangeRate);
		double value = Math.abs(amount == null ? 0.0 : amount);
		Date transactionDate = date == null ? new Date() : date;
		String description = desc == null ? "" : desc;
		// The withdraw leg is negative in the sender's currency and carries the fee. The deposit
		// leg gets value times rate with no fee: 100 at rate 0.9 gives -100 and +90.
		Transaction withdraw = dataAccessor.createTransferWithdrawTransactionForAccount(from, to, description, notes, -value, rate,
				fee == null ? 0.0 : fee, transactionDate, null, null);
		// Categories and images need the stored id, so they are added after the insert.
		dataAccessor.addCategories(categories, withdraw);
		dataAccessor.addImages(images, withdraw);
		Transaction deposit = dataAccessor.createTransferDepositTransactionForAccount(to, from, description, notes, value * rate, 0.0, transactionDate, null, null);
		// The legs point at each other by id, which exists only after both inserts; the
		// updateEntity calls below store the links.
		deposit.setExchangeRate(rate);
		deposit.setSenderTransactionId(withdraw.getId());
		withdraw.setRecipientTransactionId(deposit.getId());
		if (isAutoClear(from)) withdraw.setStatus(Transaction.TransactionStatusEnum.TransactionStatusCleared);
		if (isAutoClear(to)) deposit.setStatus(Transaction.TransactionStatusEnum.TransactionStatusCleared);
		if (scheduledToExecute != null) {
			withdraw.setFlags(Transaction.TransactionFlags.TransactionFlagScheduledExecuted);
			deposit.setFlags(Transaction.TransactionFlags.TransactionFlagScheduledExecuted);
		}
		updateEntity(withdraw);
		updateEntity(deposit);
		// History is recorded only for the sending account.
		addHistory(from, "TransferWithdrawTransaction", description, null, categories, transactionDate);
		if (scheduledToExecute != null) scheduledTransactionExecuted(scheduledToExecute);
		// Transfers are never linked to budgets, so the budget set is empty.
		transactionsDone("MWM_EVENT_TRANSACTION_CREATED", scheduledToExecute, Arrays.asList(withdraw, deposit), balances, new HashSet<Budget>(), false);
		return withdraw;
	}

	private static double transferRate(Account from, Account to, Double exchangeRate) {
		// A null, zero or negative rate falls back to conversion.
		if (exchangeRate != null && exchangeRate > 0) return exchangeRate;
		return convert(1.0, from.getCurrencyName(), to.getCurrencyName());
	}

	public Transaction createReconcileTransactionForAccountWithBallance(Account account, String desc, String notes, Double balance, Date date) {
		Map<Account, Double> balances = balancesOf(account);
		String description = desc == null ? "" : desc;
		Transaction transaction = dataAccessor.createReconcileTransactionForAccount(account, description, notes, balance == null ? 0.0 : balance,
				date == null ? new Date() : date);
		// The history item takes the stored transaction's date, which is now when none was given.
		addHistory(account, "ReconcileTransaction", description, null, null, transaction.getDate());
		transactionsDone("MWM_EVENT_TRANSACTION_CREATED", null, Collections.singletonList(transaction), balances, new HashSet<Budget>(), false);
		return transaction;
	}

	// Credit cards: the balance is the credit limit minus the used amount.
	public Transaction createReconcileTransactionForAccountWithUsed(Account account, String desc, String notes, Double used, Date date) {
		// Example: limit 1000 and used 300 reconcile to a balance of 700.
		double limit = account.getCreditLimit() == null ? 0.0 : account.getCreditLimit();
		return createReconcileTransactionForAccountWithBallance(account, desc, notes, limit - (used == null ? 0.0 : used), date);
	}

	public void editWithdrawTransaction(Transaction t, Account account, String desc, String payeeName, Double amount, Double fee, Date date,
			List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		editTransaction("WithdrawTransaction", t, account, desc, payeeName, amount, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public void editDepositTransaction(Transaction t, Account account, String desc, String payeeName, Double amount, Double fee, Date date,
			List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		editTransaction("DepositTransaction", t, account, desc, payeeName, amount, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	public void editRefundTransaction(Transaction t, Transaction withdrawToRefund, Account account, String desc, String payeeName, Double amount,
			Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		// All old refund links are dropped and at most one new link is made, before
		// editTransaction stores the row.
		for (WithdrawRefundTransactionLink link : t.withdrawTransactionsLinks()) {
			dataAccessor.deleteWithdrawRefundTransactionLink(link);
		}
		if (withdrawToRefund != null) {
			dataAccessor.createWithdrawRefundTransactionLinkWithWithdrawTransaction(withdrawToRefund, t);
		}
		editTransaction("RefundTransaction", t, account, desc, payeeName, amount, fee, date, categories, categoriesMoney, checkbookNumber, images);
	}

	private void editTransaction(String type, Transaction t, Account account, String desc, String payeeName, Double amount,
			Double fee, Date date, List<Category> categories, List<Double> categoriesMoney, Long checkbookNumber, List<Bitmap> images) {
		// Both the old and the new account are snapshotted, so each gets a balance event when the
		// transaction moves.
		Map<Account, Double> balances = balancesOf(t.getAccount(), account);
		double sign = type.equals("WithdrawTransaction") ? -1.0 : 1.0;
		double value = sign * Math.abs(amount == null ? 0.0 : amount);
		t.setAccount(account);
		t.setDesc(desc == null ? "" : desc);
		t.setPayee(payeeWithName(payeeName));
		t.setAmount(value);
		// A null fee or date keeps the stored value; a null checkbook number is stored as -1.
		if (fee != null) t.setFee(fee);
		if (date != null) t.setDate(date);
		t.setCheckbookNumber(checkbookNumber != null ? checkbookNumber : Long.valueOf(-1));
		// Categories are replaced wholesale with amounts signed like the transaction.
		dataAccessor.removeAllCategoriesFromTransaction(t);
		dataAccessor.addCategories(categories, signedMoney(categories, categoriesMoney, value, sign), t);
		dataAccessor.setImagesObjects(images, t);
		updateEntity(t);
		// Edits never raise budget warnings.
		transactionsDone("MWM_EVENT_TRANSACTION_CHANGED", null, Collections.singletonList(t), balances, relinkBudgets(t), false);
	}

	public void editTransferWithdrawTransaction(Transaction t, Account from, Account to, String desc, String notes, Double amount, Double exchangeRate,
			Double fee, Date date, List<Category> categories, List<Bitmap> images) {
		// The other leg is reached through the stored id; if it is missing, only this leg is
		// updated.
		editTransfer(t, t.getRecipientTransaction(), from, to, desc, notes, amount, exchangeRate, fee, date, categories, images);
	}

	public void editTransferDepositTransaction(Transaction t, Account from, Account to, String desc, String notes, Double amount, Double exchangeRate,
			Double fee, Date date, List<Category> categories, List<Bitmap> images) {
		editTransfer(t.getSenderTransaction(), t, from, to, desc, notes, amount, exchangeRate, fee, date, categories, images);
	}

	private void editTransfer(Transaction withdraw, Transaction deposit, Account from, Account to, String desc, String notes, Double amount,
			Double exchangeRate, Double fee, Date date, List<Category> categories, List<Bitmap> images) {
		// Up to four accounts, old and new for each leg; balancesOf skips nulls and duplicates.
		Map<Account, Double> balances = balancesOf(withdraw == null ? null : withdraw.getAccount(), deposit == null ? null : deposit.getAccount(), from, to);
		double rate = transferRate(from, to, exchangeRate);
		double value = Math.abs(amount == null ? 0.0 : amount);
		List<Transaction> changed = new ArrayList<Transaction>();
		if (withdraw != null) {
			setTransferLeg(withdraw, from, desc, notes, -value, rate, date);
			// The withdraw leg stores the recipient account id, the deposit leg the sender's.
			withdraw.setRecipientAccountId(to.getId());
			if (fee != null) withdraw.setFee(fee);
			dataAccessor.removeAllCategoriesFromTransaction(withdraw);
			dataAccessor.addCategories(categories, withdraw);
			dataAccessor.setImagesObjects(images, withdraw);
			updateEntity(withdraw);
			changed.add(withdraw);
		}
		if (deposit != null) {
			// The deposit gets value times rate. Its fee, categories and images are left
			// untouched; those belong to the withdraw leg.
			setTransferLeg(deposit, to, desc, notes, value * rate, rate, date);
			deposit.setSenderAccountId(from.getId());
			updateEntity(deposit);
			changed.add(deposit);
		}
		transactionsDone("MWM_EVENT_TRANSACTION_CHANGED", null, changed, balances, new HashSet<Budget>(), false);
	}

	private static void setTransferLeg(Transaction leg, Account account, String desc, String notes, double amount, double rate, Date date) {
		leg.setAccount(account);
		leg.setDesc(desc == null ? "" : desc);
		leg.setNotes(notes == null ? "" : notes);
		leg.setAmount(amount);
		leg.setExchangeRate(rate);
		if (date != null) leg.setDate(date);
	}

	public void editReconcileTransaction(Transaction t, Account account, String desc, String notes, Double balance, Date date) {
		Map<Account, Double> balances = balancesOf(t.getAccount(), account);
		// The starting balance excludes this transaction when it is cleared in this same account.
		// Example: balance 500 including this cleared +20 gives 480, and a target of 600 stores an
		// amount of 120.
		double current = account.getBallance();
		if (safeEquals(t.getAccountId(), account.getId()) && isCleared(t)) {
			current -= t.getAmount();
		}
		double target = balance == null ? 0.0 : balance;
		t.setAccount(account);
		t.setDesc(desc == null ? "" : desc);
		t.setNotes(notes == null ? "" : notes);
		t.setReconcileAmount(target);
		t.setAmount(target - current);
		if (date != null) t.setDate(date);
		updateEntity(t);
		transactionsDone("MWM_EVENT_TRANSACTION_CHANGED", null, Collections.singletonList(t), balances, new HashSet<Budget>(), false);
	}

	public Transaction convertDepositTransactionToRefund(Transaction deposit, Transaction expenseToRefund) {
		// Missing input returns null with nothing changed.
		if (deposit == null || expenseToRefund == null || deposit.getAccount() == null) return null;
		double amount = Math.abs(deposit.getAmount() == null ? 0.0 : deposit.getAmount());
		List<Category> categories = expenseToRefund.categoriesArray();
		List<Double> expenseMoney = expenseToRefund.categoriesMoneyArray();
		double expenseTotal = 0.0;
		// The refund is spread in the expense's proportions: parts -30 and -70 with a refund of 50
		// give 15 and 35. All-zero parts split evenly (25 and 25). With no parts the loop does not
		// run.
		for (Double part : expenseMoney) expenseTotal += Math.abs(part == null ? 0.0 : part);
		// The refund spreads over the expense's categories in the expense's proportions.
		List<Double> money = new ArrayList<Double>();
		for (Double part : expenseMoney) {
			money.add(expenseTotal > 0 ? amount * Math.abs(part == null ? 0.0 : part) / expenseTotal : amount / expenseMoney.size());
		}
		Payee payee = deposit.getPayee();
		Transaction refund = createRefundTransactionForAccount(deposit.getAccount(), expenseToRefund, deposit.getDesc(),
				payee == null ? null : payee.getName(), amount, deposit.getFee(), deposit.getDate(), categories, money, null, null);
		if (refund == null) return null;
		// Status and reconciled flag are copied only when they differ; setTransactionStatus then
		// stores the refund and posts events.
		if (!safeEquals(refund.getStatus(), deposit.getStatus()) || !safeEquals(refund.getReconciled(), deposit.getReconciled())) {
			refund.setReconciled(deposit.getReconciled());
			setTransactionStatus(refund, deposit.getStatus());
		}
		// The deposit is deleted only after the refund is stored.
		deleteTransaction(deposit);
		return refund;
	}

	public void deleteTransaction(Transaction t) {
		Map<Account, Double> balances = new LinkedHashMap<Account, Double>();
		Set<Budget> budgets = new HashSet<Budget>();
		// Balances and budgets are collected during deletion, then announced in one pass.
		List<Transaction> removed = removeTransaction(t, balances, budgets);
		transactionsDone("MWM_EVENT_TRANSACTION_DELETED", null, removed, balances, budgets, false);
	}

	// The balance is the opening balance plus the stored cleared amounts, so removing the row recalculates it.
	public void deleteTransactionWithBalanceRecalculation(Transaction t) {
		deleteTransaction(t);
	}

	// Deletes t and its transfer twin with their links, categories and images; the accounts keep their ids for the observers.
	private List<Transaction> removeTransaction(Transaction t, Map<Account, Double> balances, Set<Budget> budgets) {
		Transaction twin = null;
		if ("TransferWithdrawTransaction".equals(t.getTransactionType())) twin = t.getRecipientTransaction();
		else if ("TransferDepositTransaction".equals(t.getTransactionType())) twin = t.getSenderTransaction();
		List<Transaction> removed = twin == null ? Collections.singletonList(t) : Arrays.asList(t, twin);
		for (Transaction transaction : removed) {
			Account account = transaction.getAccount();
			// Each leg's account is snapshotted before its row goes.
			if (account != null && !balances.containsKey(account)) balances.putAll(balancesOf(account));
			List<TransactionBudgetLink> links = transaction.budgetsLinks();
			for (TransactionBudgetLink link : links) {
				addIfNotNull(budgets, link.getBudget());
				addIfNotNull(budgets, link.getPastPeriodsBudget());
			}
			// Budget links, category assignments and images are deleted before the transaction row
			// itself.
			dataAccessor.deleteTransactionBudgetLinkInSet(links);
			dataAccessor.removeAllCategoriesFromTransaction(transaction);
			for (Image image : transaction.images()) {
				dataAccessor.deleteManagedObject(image);
			}
			dataAccessor.deleteTransaction(transaction);
		}
		return removed;
	}

	public void clearTransaction(Transaction t) {
		setTransactionStatus(t, Transaction.TransactionStatusEnum.TransactionStatusCleared);
	}

	public void unclearTransaction(Transaction t) {
		setTransactionStatus(t, Transaction.TransactionStatusEnum.TransactionStatusPending);
	}

	/**
	 * A status change does not relink budgets; the budget set passed on is empty.
	 */
	private void setTransactionStatus(Transaction t, Integer status) {
		Map<Account, Double> balances = balancesOf(t.getAccount());
		t.setStatus(status);
		updateEntity(t);
		transactionsDone("MWM_EVENT_TRANSACTION_CHANGED", null, Collections.singletonList(t), balances, new HashSet<Budget>(), false);
	}

	public void setTransactionReconciled(Transaction t) {
		// Toggles the flag; null counts as false, so it becomes true.
		t.setReconciled(!Boolean.TRUE.equals(t.getReconciled()));
		updateEntity(t);
		postNotificationName("MWM_EVENT_TRANSACTION_RECONCILE_CHANGED", t);
	}

	public void setAllTransactionsReconciled(List<Transaction> transactions) {
		for (Transaction t : transactions) {
			// Only transactions not yet reconciled are written and announced.
			if (t != null && !Boolean.TRUE.equals(t.getReconciled())) {
				t.setReconciled(true);
				updateEntity(t);
				postNotificationName("MWM_EVENT_TRANSACTION_RECONCILE_CHANGED", t);
			}
		}
	}

	public Transaction getTransferTransactionFromAccount(Account to, Account from, Date date, boolean incoming) {
		return dataAccessor.fetchTransferTransactionFromAccount(to, from, date, incoming);
	}

	public boolean checkCheckbookNumberFromAccount(Account account, int transactionType, Long number) {
		return dataAccessor.fetchCheckbookNumberFromAccount(account, transactionType, number);
	}

	public Long getNextCheckbookNumberFromAccount(Account account, int transactionType) {
		// The next number is last + 1, e.g. 105 gives 106. Otherwise it is the account's start
		// number when positive, else 1.
		Long last = dataAccessor.fetchNextCheckbookNumberFromAccount(account, transactionType);
		if (last != null && last > 0) return last + 1;
		Integer start = account.getStartChequeNumber();
		return Long.valueOf(start != null && start > 0 ? start : 1);
	}

	private boolean isAutoClear(Account account) {
		// The account flag or the app-wide flag, either one.
		return Boolean.TRUE.equals(account.getClearTransactionOnCreation()) || Boolean.TRUE.equals(appSettings().getClearTransactionOnCreation());
	}

	private static boolean isCleared(Transaction t) {
		// Compares the status by value after unboxing.
		return t.getStatus() != null && t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared;
	}

	// One amount per category with the transaction's sign; a missing amount is the whole amount for a single category, else 0.
	private static List<Double> signedMoney(List<Category> categories, List<Double> money, double amount, double sign) {
		List<Double> result = new ArrayList<Double>();
		if (categories == null) return result;
		for (int i = 0; i < categories.size(); i++) {
			Double part = (money != null && i < money.size()) ? money.get(i) : null;
			// Example: categories Food and Rent, money [10, null], amount -50, sign -1 give [-10,
			// 0]; a single category with no money gives [-50].
			if (part == null) part = categories.size() == 1 ? amount : 0.0;
			result.add(sign * Math.abs(part));
		}
		return result;
	}

	private static double convert(double value, String from, String to) {
		if (from == null || to == null || from.equals(to)) return value;
		// The target currency is passed first: convert(10, "USD", "EUR") calls
		// convertCurrency("EUR", "USD", 10).
		Double converted = CurrencyConverter.convertCurrency(to, from, value);
		// Without a known rate the amount stays as entered.
		return (converted == null || converted == 0.0) ? value : converted;
	}

	private Payee payeeWithName(String payeeName) {
		// A blank name gives no payee. Otherwise the trimmed name finds an existing payee or
		// creates one, which stores it and posts PAYEE_CREATED.
		if (payeeName == null || payeeName.trim().length() == 0) return null;
		User user = getUser();
		Payee payee = user.findPayeeWithName(payeeName.trim());
		return payee != null ? payee : createPayeeForUser(user, payeeName.trim());
	}

	private void addHistory(Account account, String type, String desc, Payee payee, List<Category> categories, Date date) {
		// An empty description adds no history item.
		if (desc == null || desc.length() == 0) return;
		StringHistoryItem item;
		// The type picks one of four history lists; "TransferWithdrawTransaction" matches by its
		// "Transfer" prefix.
		if (type.equals("DepositTransaction")) item = account.findDuplicateHistoryStringForDeposit(desc, payee, account);
		else if (type.startsWith("Transfer")) item = account.findDuplicateHistoryStringForTransfer(desc, payee, account);
		else if (type.equals("ReconcileTransaction")) item = account.findDuplicateHistoryStringForReconciled(desc, payee, account);
		else item = account.findDuplicateHistoryStringForWithdraw(desc, payee, account);
		if (item == null) {
			item = dataAccessor.createStringHistoryItem(desc, date);
			item.setPayee(payee);
			if (type.equals("DepositTransaction")) account.addLastUsedDepositDescsHistoryObject(item);
			else if (type.startsWith("Transfer")) account.addLastUsedTransferDescsHistoryObject(item);
			else if (type.equals("ReconcileTransaction")) account.addLastUsedReconcileDescsHistoryObject(item);
			else account.addLastUsedWithdrawDescsHistoryObject(item);
		} else {
			// A reused item gets the new date and loses its old category assignments before the
			// new ones are added.
			item.setDate(date);
			item.removeCategoriesAssigments(item.categoriesAssigments());
			updateEntity(item);
		}
		if (categories != null) {
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i) != null) {
					// Each assignment stores its position i, so the category order is kept; a null
					// category is skipped but still uses up its position.
					item.addCategoriesAssigmentsObject(dataAccessor.createCategoryAssigmentForCategory(categories.get(i), i));
				}
			}
		}
	}

	// Links t to every budget that watches its account and one of its categories; returns the old and the new budgets.
	private Set<Budget> relinkBudgets(Transaction t) {
		// Old budgets are collected before their links are deleted, so they are announced even if
		// they no longer match.
		Set<Budget> budgets = new HashSet<Budget>();
		List<TransactionBudgetLink> links = t.budgetsLinks();
		for (TransactionBudgetLink link : links) {
			addIfNotNull(budgets, link.getBudget());
			addIfNotNull(budgets, link.getPastPeriodsBudget());
		}
		dataAccessor.deleteTransactionBudgetLinkInSet(links);
		Account account = t.getAccount();
		if (account == null || t.getDate() == null) {
			return budgets;
		}
		for (Budget budget : getUser().getBudgets()) {
			// Skips budgets without a start, without a repeat flag, or one-off budgets without an
			// end.
			if (budget.getStartDate() == null || budget.getIsRepeatable() == null || (!budget.getIsRepeatable() && budget.getEndDate() == null)) {
				continue;
			}
			// In the active period the transaction gets a current link; in a past range it gets a
			// past-period link. The rate converts the account currency into the budget currency.
			boolean active = budget.isDateInBudgetActiveRange(t.getDate());
			if (!active && !budget.isDateInBudgetPastRange(t.getDate())) continue;
			Double expenses = budgetExpensesOfTransaction(budget, t);
			if (expenses == null) continue;
			double rate = convert(1.0, account.getCurrencyName(), budget.getCurrencyName());
			if (active) dataAccessor.createTransactionBudgetLink(budget, t, expenses, rate);
			else dataAccessor.createTransactionBudgetPastLink(budget, t, expenses, rate);
			budgets.add(budget);
		}
		return budgets;
	}

	private static <T> void addIfNotNull(Collection<T> collection, T object) {
		if (object != null) collection.add(object);
	}

	// Fresh balances of the accounts, taken before a change.
	private Map<Account, Double> balancesOf(Account... accounts) {
		// A LinkedHashMap keeps the given order and holds each account once; accounts without an
		// id are skipped.
		Map<Account, Double> balances = new LinkedHashMap<Account, Double>();
		for (Account account : accounts) {
			if (account != null && account.getId() != null) {
				// The cache is cleared first, so the snapshot is not a stale value.
				account.invalidateBalanceCache();
				if (!balances.containsKey(account)) balances.put(account, account.getBallance());
			}
		}
		return balances;
	}

	private void transactionsDone(String notificationName, ScheduledTransactionHandler handler, List<Transaction> transactions,
			Map<Account, Double> balances, Set<Budget> budgets, boolean warnBudgets) {
		// Order: balance events, one event per transaction with the handler as userInfo, budget
		// events, then saveData, which also queues sync.
		balancesChanged(balances);
		for (Transaction t : transactions) {
			postNotificationName(notificationName, t, handler);
		}
		budgetsChanged(budgets, warnBudgets);
		saveData();
	}

	private void balancesChanged(Map<Account, Double> balances) {
		// The warning is on unless explicitly FALSE.
		boolean warn = !Boolean.FALSE.equals(appSettings().getIsAccountExcideWarningEnabled());
		for (Map.Entry<Account, Double> entry : balances.entrySet()) {
			entry.getKey().invalidateBalanceCache();
			// Re-read by id; a deleted account reads back null and is skipped.
			Account account = getAccountById(entry.getKey().getId());
			if (account == null) continue;
			account.invalidateBalanceCache();
			postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);
			// Warns only on crossing below zero: 20 to -5 warns, -5 to -10 does not.
			if (warn && entry.getValue() >= 0 && account.getBallance() < 0) {
				postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", account);
			}
		}
		// One widget refresh covers all accounts.
		if (!balances.isEmpty()) refreshWidgets("MWM_BROADCAST_ACCOUNTS_CHANGED", "MWM_BROADCAST_NETWORTH_CHANGED");
	}

	// Posts BUDGET_CHANGED per budget and, after an expense, the low/exceeded warning ([low, exceeded]).
	private void budgetsChanged(Collection<Budget> budgets, boolean warn) {
		// An empty set posts nothing, not even the exceeded count, and refreshes no widget.
		if (budgets.isEmpty()) return;
		AppSettings settings = appSettings();
		List<Budget> low = new ArrayList<Budget>();
		List<Budget> exceeded = new ArrayList<Budget>();
		for (Budget budget : budgets) {
			postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
			if (!warn) continue;
			// Example: limit 200 with the low level at 90%. Spent 185 (at least 180) is low, spent
			// 210 is exceeded, and spent 100 is neither. A limit of 0 can never be low.
			double spent = budget.activePeriodExpenses();
			double limit = budget.getBalance() == null ? 0.0 : budget.getBalance();
			double lowPercent = settings.getBudgetLowWarningPercent() == null ? 90.0 : settings.getBudgetLowWarningPercent();
			if (spent > limit) {
				if (!Boolean.FALSE.equals(settings.getIsBudgetExcideWarningEnabled())) exceeded.add(budget);
			} else if (limit > 0 && spent >= limit * lowPercent / 100.0 && !Boolean.FALSE.equals(settings.getIsBudgetLowWarningEnabled())) {
				low.add(budget);
			}
		}
		if (!low.isEmpty() || !exceeded.isEmpty()) {
			// The payload is two lists, low first, then exceeded.
			List<List<Budget>> warning = new ArrayList<List<Budget>>();
			warning.add(low);
			warning.add(exceeded);
			postNotificationName("MWM_EVENT_BUDGETS_WARNING", warning);
		}
		// The exceeded count is recomputed over all of the user's budgets.
		postNotificationName("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED", Integer.valueOf(exceededBudgets().size()));
		refreshWidgets("MWM_BROADCAST_BUDGETS_CHANGED");
	}

	// A handler executed by the user: one waiting date less, the next date becomes due.
	private void scheduledTransactionExecuted(ScheduledTransactionHandler handler) {
		// The first waiting date is recorded as executed before the counts change.
		handler.addExecutedTransactionDate(handler.firstWaitingExecuteDate());
		handler.setExecutesCount(intValue(handler.getExecutesCount()) + 1);
		handler.setWaitingExecutesCount(Math.max(0, intValue(handler.getWaitingExecutesCount()) - 1));
		if (Boolean.TRUE.equals(handler.getIsRepeatable())) {
			// For a repeatable handler, the first waiting date is read again after the previous
			// one was recorded and becomes the new execute date.
			handler.setExecuteDate(handler.firstWaitingExecuteDate());
		}
		updateEntity(handler);
		if (AppDelegate.currentAPNClass != null) {
			// The alarm is registered again for the new date.
			APNLocal.getSharedAPN().addTransactionToAPN(handler);
		}
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", handler);
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED", handler);
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", Integer.valueOf(scheduledTransactionsWaitingToExecuteTotalCount()));
		refreshWidgets("MWM_BROADCAST_SCHEDULED_CHANGED");
	}

	// =============================================================================
	// ------- Categories and payees -----------------------------------------------

	public Category createCategoryForUser(User user, String name, String iconFileName, Category parent, int type) {
		// Giving a category its first subcategory moves the parent's transactions to its Others
		// child.
		Category category = insertCategory(user, name, iconFileName, parent, type);
		moveTransactionsToOthers(parent);
		return category;
	}

	private Category insertCategory(User user, String name, String iconFileName, Category parent, int type) {
		// The order is one past the highest among siblings of the same type: expense siblings at 0
		// and 2 plus an income sibling at 5 give 3.
		List<Category> siblings = parent != null ? parent.getChildCategories() : user.getTopCategories();
		int displayOrder = 0;
		for (Category sibling : siblings) {
			if (safeEquals(sibling.getType(), type)) displayOrder = Math.max(displayOrder, intValue(sibling.getDisplayOrder()) + 1);
		}
		Category category = dataAccessor.createCategoryWithName(name, iconFileName, parent, displayOrder, type);
		category.setUser(user);
		updateEntity(category);
		// Posts CATEGORY_CREATED but does not call saveData.
		postNotificationName("MWM_EVENT_CATEGORY_CREATED", category);
		return category;
	}

	// A category that gets subcategories hands its transactions over to its "Others" subcategory (a stored
	// assignment without a transaction reads back with transaction id 0).
	private void moveTransactionsToOthers(Category parent) {
		if (parent == null) return;
		List<CategoryAssigment> assigments = new ArrayList<CategoryAssigment>();
		for (CategoryAssigment assigment : parent.categoryAssigments()) {
			if (assigment.getTransactionId() != null && assigment.getTransactionId() != 0) assigments.add(assigment);
		}
		if (assigments.isEmpty()) return;
		// An existing Others child is reused; one is created only when missing.
		Category others = getOthersCategoryInCategory(parent);
		if (others == null) others = createOthersCategoryInCategory(parent);
		for (CategoryAssigment assigment : assigments) {
			assigment.setCategory(others);
			updateEntity(assigment);
		}
	}

	public Category updateDontChangeOrderCategory(Category category, String name, String iconFileName, Category parent) {
		// Computed before setParentCategory, while the old parent id is still stored.
		boolean newParent = !safeEquals(category.getParentId(), parent == null ? null : parent.getId());
		category.setName(name);
		category.setImageFileName(iconFileName);
		category.setParentCategory(parent);
		updateEntity(category);
		// Under a new parent, that parent's own transactions move to its Others child.
		if (newParent) moveTransactionsToOthers(parent);
		postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);
		return category;
	}

	public void updateCategory(Category category, Integer displayOrder) {
		Category parent = category.getParentCategory();
		List<Category> others = new ArrayList<Category>();
		List<Integer> orders = new ArrayList<Integer>();
		// Only siblings of the same type are reordered, and all of them are renumbered from 0 and
		// written.
		for (Category sibling : Category.sortCategoriesByDisplayOrder(parent != null ? parent.getChildCategories() : getUser().getTopCategories())) {
			if (!sibling.equals(category) && safeEquals(sibling.getType(), category.getType())) {
				others.add(sibling);
				orders.add(sibling.getDisplayOrder());
			}
		}
		others.add(orderIndex(orders, category.getDisplayOrder(), intValue(displayOrder)), category);
		for (int i = 0; i < others.size(); i++) {
			others.get(i).setDisplayOrder(i);
			updateEntity(others.get(i));
		}
		postNotificationName("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED", category);
	}

	// Categories are only marked deleted: transactions, budgets and the importer still refer to them.
	public void deleteCategory(Category category) {
		// The category and every descendant are marked; their assignments stay as they are.
		category.setDeleted(true);
		updateEntity(category);
		for (Category child : category.allChildCategories()) {
			child.setDeleted(true);
			updateEntity(child);
		}
		postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);
	}

	/**
	 * Budgets that watch only this category are deleted before the category is marked.
	 */
	public void deleteCategoryAndMonitoredBudgets(Category category) {
		for (Budget budget : budgetsMonitoredOnlyCategory(category)) {
			deleteBudget(budget);
		}
		deleteCategory(category);
	}

	public void undeleteCategory(Category category) {
		// Walks up to the root, so the ancestors of an undeleted category become visible again;
		// its children stay deleted.
		for (Category c = category; c != null; c = c.getParentCategory()) {
			if (Boolean.TRUE.equals(c.getDeleted())) {
				c.setDeleted(false);
				updateEntity(c);
			}
		}
		postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);
	}

	// onlyThisCategory=false counts the whole subtree; each transaction counts once.
	public int numberOfTransactionsUsedInCategoryTree(Category category, boolean onlyThisCategory) {
		List<Category> tree = new ArrayList<Category>();
		tree.add(category);
		if (!onlyThisCategory) tree.addAll(category.allChildCategories());
		// The id set counts a transaction split over several categories of the tree once; ids null
		// or 0 are skipped as in moveTransactionsToOthers.
		Set<Long> transactionIds = new HashSet<Long>();
		for (Category c : tree) {
			for (CategoryAssigment assigment : c.categoryAssigments()) {
				if (assigment.getTransactionId() != null && assigment.getTransactionId() != 0) transactionIds.add(assigment.getTransactionId());
			}
		}
		return transactionIds.size();
	}

	public List<Category> getTopCategories() {
		return getUser().getTopCategories();
	}

	public List<Category> getTopCategoriesWithDeletedCategories(boolean withDeleted) {
		return dataAccessor.getTopCategoriesWithDeletedCategories(withDeleted);
	}

	public List<Category> getAllCategoriesWithType(int type) {
		return getAllCategoriesWithType(type, false, true);
	}

	public List<Category> getAllCategoriesWithType(int type, boolean withDeleted) {
		return getAllCategoriesWithType(type, false, withDeleted);
	}

	// Flat tree order; a leaf is a category without undeleted subcategories.
	public List<Category> getAllCategoriesWithType(int type, boolean onlyLeafs, boolean withDeleted) {
		List<Category> result = new ArrayList<Category>();
		for (Category category : getUser().categoriesFlatArray()) {
			if (!safeEquals(category.getType(), type)) continue;
			if (!withDeleted && Boolean.TRUE.equals(category.getDeleted())) continue;
			if (onlyLeafs && !category.undeletedSubcategries().isEmpty()) continue;
			result.add(category);
		}
		return result;
	}

	public List<Category> getCategories(User user) {
		return dataAccessor.getCategories(user);
	}

	public Category getExpenseOthersCategory() {
		return topOthersCategory(Category.CategoryTypeEnum.CategoryTypeExpenses);
	}

	public Category getIncomeOthersCategory() {
		return topOthersCategory(Category.CategoryTypeEnum.CategoryTypeIncomes);
	}

	private Category topOthersCategory(int type) {
		// Others is matched by its name in the current language, ignoring case; if none exists at
		// top level it is created there.
		String name = othersName();
		User user = getUser();
		for (Category category : user.getTopCategories()) {
			if (safeEquals(category.getType(), type) && name.equalsIgnoreCase(category.getName())) return category;
		}
		return insertCategory(user, name, "category_icon_077.png", null, type);
	}

	private static String othersName() {
		return AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other);
	}

	public Category getOthersCategoryInCategory(Category parent) {
		return parent.childCategoryWithName(othersName(), false);
	}

	public Category createOthersCategoryInCategory(Category parent) {
		return insertCategory(getUser(), othersName(), "category_icon_077.png", parent, intValue(parent.getType()));
	}

	public Payee createPayeeForUser(User user, String name) {
		Payee payee = dataAccessor.createPayeeWithName(name);
		payee.setUser(user);
		updateEntity(payee);
		// The payee is passed both as the object and as userInfo.
		postNotificationName("MWM_EVENT_PAYEE_CREATED", payee, payee);
		return payee;
	}

	public void updatePayee(Payee payee, String name) {
		payee.setName(name);
		updateEntity(payee);
		postNotificationName("MWM_EVENT_PAYEE_CHANGED", payee);
	}

	public void deletePayee(Payee payee) {
		// References from transactions, scheduled handlers and history items are cleared before
		// the payee row is deleted.
		for (Transaction t : payee.transactions()) {
			t.setPayee(null);
			updateEntity(t);
		}
		for (ScheduledTransactionHandler handler : payee.scheduledTransactions()) {
			handler.setPayeeId(null);
			updateEntity(handler);
		}
		for (StringHistoryItem item : payee.stringHistoryItems()) {
			item.setPayee(null);
			updateEntity(item);
		}
		dataAccessor.deleteManagedObject(payee);
		postNotificationName("MWM_EVENT_PAYEE_DELETED", payee);
	}

	public Payee getPayeeById(Long id) {
		// A null id returns null without a query.
		return id == null ? null : dataAccessor.getPayeeById(id);
	}


	/**
	 * Handler id to {live handler, copy taken before its first temporary execution}.
	 */
	private final Map<Long, ScheduledTransactionHandler[]> scheduledHandlersBackup = new HashMap<Long, ScheduledTransactionHandler[]>();

	// ------- Budgets -------------------------------------------------------------

	public Budget getBudgetById(Long id) {
		return dataAccessor.getBudgetById(id);
	}

	public Budget createBudgetWithName(String name, String notes, String desc, double balance, String currencyName, List<Account> accounts, List<Category> categories, Date startDate, Date endDate) {
		User user = getUser();
		// The new budget's order equals the current count, placing it last.
		Budget budget = dataAccessor.createBudgetForUser(user, name, notes, desc, balance, currencyName, accounts, categories, startDate, endDate, user.getBudgetsCount());
		// Relinked before budgetSaved, which stores everything.
		relinkBudgetTransactions(budget, false);
		budgetSaved("MWM_EVENT_BUDGET_CREATED", budget);
		return budget;
	}

	public Budget createRepeatableBudgetWithName(String name, String notes, String desc, double balance, String currencyName, List<Account> accounts, List<Category> categories, Date startDate, int duration, int durationUnits, boolean periodMoneyTransfer, boolean transferPrevPeriodsMoney) {
		User user = getUser();
		Budget budget = dataAccessor.createRepeatableBudgetForUser(user, name, notes, desc, balance, currencyName, accounts, categories, startDate, duration, durationUnits, user.getBudgetsCount());
		budget.setIsPeriodMoneyTransferEnabled(periodMoneyTransfer);
		// Money from previous periods is carried over only when both flags are set.
		relinkBudgetTransactions(budget, periodMoneyTransfer && transferPrevPeriodsMoney);
		budgetSaved("MWM_EVENT_BUDGET_CREATED", budget);
		return budget;
	}

	public Budget updateBudget(Budget budget, String name, String notes, String desc, double balance, String currencyName, List<Account> accounts, List<Category> categories, Date startDate, Date endDate) {
		dataAccessor.updateBudget(budget, name, notes, desc, balance, currencyName, accounts, categories, startDate, endDate, budget.getDisplayOrder());
		relinkBudgetTransactions(budget, false);
		budgetSaved("MWM_EVENT_BUDGET_CHANGED", budget);
		return budget;
	}

	/**
	 * Adds the categories the budget does not monitor yet.
	 */
	public void updateBudget(Budget budget, List<Category> categoriesToAdd) {
		List<Category> monitoredCategories = budget.categoriesToMonitor();
		// Numbers continue after the monitored ones: with 2 monitored, two new categories get 2
		// and 3; categories already monitored are skipped.
		int assigmentNumber = monitoredCategories.size();
		for (Category category : categoriesToAdd) {
			if (!monitoredCategories.contains(category)) {
				dataAccessor.addCategoriesAssigmentsToMonitorObject(budget, dataAccessor.createCategoryAssigmentForCategory(category, assigmentNumber++));
			}
		}
		// Relinked using the budget's stored money-transfer flag.
		relinkBudgetTransactions(budget, Boolean.TRUE.equals(budget.getIsPeriodMoneyTransferEnabled()));
		budgetSaved("MWM_EVENT_BUDGET_CHANGED", budget);
	}

	/**
	 * Moves the budget to the given position of the list sorted by display order and renumbers the
	 * list from 0.
	 */
	public void updateBudget(Budget budget, int displayOrder) {
		List<Budget> budgets = ArrayHelper.sortBudgetArray(new ArrayList<Budget>(getUser().getBudgets()), "displayOrder", true);
		budgets.remove(budget);
		// The position is clamped: 10 with four budgets (three after removal) lands at index 3,
		// the end; negative values land at 0.
		budgets.add(Math.max(0, Math.min(displayOrder, budgets.size())), budget);
		for (int i = 0; i < budgets.size(); i++) {
			budgets.get(i).setDisplayOrder(i);
			dataAccessor.updateEntity(budgets.get(i));
		}
		saveData();
		postNotificationName("MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED", null);
		refreshWidgets("MWM_BROADCAST_BUDGETS_CHANGED");
	}

	public Budget updateRepeatableBudget(Budget budget, String name, String notes, String desc, double balance, String currencyName, List<Account> accounts, List<Category> categories, Date startDate, int duration, int durationUnits, boolean periodMoneyTransfer, boolean transferPrevPeriodsMoney) {
		dataAccessor.updateRepeatableBudget(budget, name, notes, desc, balance, currencyName, accounts, categories, startDate, duration, durationUnits, budget.getDisplayOrder());
		budget.setIsPeriodMoneyTransferEnabled(periodMoneyTransfer);
		relinkBudgetTransactions(budget, periodMoneyTransfer && transferPrevPeriodsMoney);
		budgetSaved("MWM_EVENT_BUDGET_CHANGED", budget);
		return budget;
	}

	public void deleteBudget(Budget budget) {
		// Account links, transaction links, then category assignments are deleted before the
		// budget itself.
		for (AccountBudgetLink link : budget.accountsLinksToMonitor()) {
			dataAccessor.deleteAccountBudgetLink(link);
		}
		dataAccessor.deleteTransactionBudgetLinkInSet(budget.transactionsLinks());
		dataAccessor.deleteTransactionBudgetLinkInSet(budget.pastPeriodsTransactionsLinks());
		dataAccessor.deleteCategoriesAssigments(budget.categoriesAssigmentsToMonitor());
		dataAccessor.deleteManagedObject(budget);
		// budgetSaved stores the deletion and recounts exceeded budgets.
		budgetSaved("MWM_EVENT_BUDGET_DELETED", budget);
	}

	public List<Budget> budgetsForAccount(Account account) {
		List<Budget> budgets = new ArrayList<Budget>();
		for (Budget budget : account.budgetsArray()) {
			if (budget != null) {
				budgets.add(budget);
			}
		}
		return budgets;
	}

	public List<Budget> budgetsMonitoredOnlyAccount(Account account) {
		List<Budget> budgets = new ArrayList<Budget>();
		for (Budget budget : budgetsForAccount(account)) {
			// Exactly one monitored account, the given one.
			if (budget.accountsToMonitor().size() == 1) {
				budgets.add(budget);
			}
		}
		return budgets;
	}

	public List<Budget> budgetsMonitoredOnlyCategory(Category category) {
		List<Budget> budgets = new ArrayList<Budget>();
		for (Budget budget : getUser().getBudgets()) {
			if (budget.isMonitorOnlyOneCategory(category)) {
				budgets.add(budget);
			}
		}
		return budgets;
	}

	public List<Budget> budgetsMonitoredCategories(List<Category> categories) {
		List<Budget> budgets = new ArrayList<Budget>();
		for (Budget budget : getUser().getBudgets()) {
			if (budget.monitoredCategoriesFromArray(categories).size() > 0) {
				budgets.add(budget);
			}
		}
		return budgets;
	}

	public List<Budget> budgetsWithIntersectionTimeFromDate(Date start, Date end, List<Category> categories) {
		List<Budget> budgets = new ArrayList<Budget>();
		for (Budget budget : budgetsMonitoredCategories(categories)) {
			Date budgetEnd = budget.getIsRepeatable() ? null : budget.getEndDate();
			// Repeatable budgets are treated as open-ended. Overlap is strict: a budget ending at
			// the same instant as start, or starting at end, is left out.
			if ((end == null || budget.getStartDate().before(end)) && (budgetEnd == null || budgetEnd.after(start))) {
				budgets.add(budget);
			}
		}
		return budgets;
	}

	/**
	 * Open-ended range, as for a repeatable budget starting at start.
	 */
	public List<Budget> budgetsWithIntersectionTimeFromDate(Date start, List<Category> categories) {
		return budgetsWithIntersectionTimeFromDate(start, null, categories);
	}

	public Double budgetExpenses(Budget budget) {
		return budget.activePeriodExpenses();
	}

	public List<Budget> exceededBudgets() {
		List<Budget> budgets = new ArrayList<Budget>();
		for (Budget budget : getUser().getBudgets()) {
			// Exceeded means expenses strictly above the balance.
			if (budget.activePeriodExpenses() > budget.getBalance()) {
				budgets.add(budget);
			}
		}
		return budgets;
	}

	/**
	 * True for an expense or refund of a monitored account, dated in the active period and
	 * assigned to at least one monitored category.
	 */
	public boolean isBudgetAcceptTransaction(Budget budget, Transaction transaction) {
		return budget != null && transaction != null && transaction.getDate() != null && budget.isDateInBudgetActiveRange(transaction.getDate()) && budgetExpensesOfTransaction(budget, transaction) != null;
	}

	/**
	 * The transactions counted in the budget's active period.
	 */
	public List<Transaction> transactionsForBudget(Budget budget) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (TransactionBudgetLink link : budget.transactionsLinks()) {
			Transaction transaction = link.getTransaction();
			if (transaction != null) {
				transactions.add(transaction);
			}
		}
		return transactions;
	}

	public Double totalBudgeted() {
		String currency = getUser().getAppSettings().getDefaultCurrency();
		double total = 0.0;
		for (Budget budget : getUser().getBudgets()) {
			// Each balance is converted to the default currency before adding.
			total += CurrencyConverter.convertCurrency(currency, budget.getCurrencyName(), budget.getBalance());
		}
		return total;
	}

	public Double totalBudgetsSpent() {
		String currency = getUser().getAppSettings().getDefaultCurrency();
		double total = 0.0;
		for (Budget budget : getUser().getBudgets()) {
			total += CurrencyConverter.convertCurrency(currency, budget.getCurrencyName(), budget.activePeriodExpenses());
		}
		return total;
	}

	public Double totalBudgetsRemaining() {
		return totalBudgeted() - totalBudgetsSpent();
	}

	/**
	 * Budget part of start-up maintenance: closes the periods of repeatable budgets that ended
	 * since the last check.
	 */
	private void checkBudgetsNewPeriods() {
		boolean anyNewPeriod = false;
		for (Budget budget : getUser().getBudgets()) {
			// Each budget rolls with its own money-transfer flag.
			if (rollBudgetPeriods(budget, Boolean.TRUE.equals(budget.getIsPeriodMoneyTransferEnabled()))) {
				anyNewPeriod = true;
				postNotificationName("MWM_EVENT_BUDGET_NEW_PERIOD_STARTED", budget);
			}
		}
		if (anyNewPeriod) {
			// Saved and announced only when some period was closed.
			saveData();
			postNotificationName("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED", Integer.valueOf(exceededBudgets().size()));
			refreshWidgets("MWM_BROADCAST_BUDGETS_CHANGED");
		}
	}

	/**
	 * Links a transaction dated in the budget's range to the budget when the budget counts it.
	 */
	private void linkTransactionToBudget(Budget budget, Transaction transaction) {
		Double expenses = budgetExpensesOfTransaction(budget, transaction);
		Date date = transaction.getDate();
		// The start is inclusive. A one-off budget also needs the date on or before its end, while
		// a repeatable one accepts later dates because rollBudgetPeriods splits links by period.
		// The rate is one account-currency unit in the budget currency.
		if (expenses != null && date != null && !date.before(budget.getStartDate()) && (budget.getIsRepeatable() || budget.getEndDate() == null || !date.after(budget.getEndDate()))) {
			dataAccessor.createTransactionBudgetLink(budget, transaction, expenses, CurrencyConverter.convertCurrency(budget.getCurrencyName(), transaction.getAccount().getCurrencyName(), 1.0));
		}
	}

	/**
	 * The expense of the transaction on the budget's categories (positive for expenses, negative for
	 * refunds), or null when the budget does not count the transaction whatever its date.
	 */
	private Double budgetExpensesOfTransaction(Budget budget, Transaction transaction) {
		// Example: assignments of -30 on Food and -20 on Rent with Food monitored give 30; a +10
		// Food refund gives -10. No monitored category, an unmonitored account or another type
		// gives null.
		int type = transaction.transactionType();
		if ((type != Transaction.TransactionTypeEnum.TransactionTypeExpense && type != Transaction.TransactionTypeEnum.TransactionTypeRefund) || transaction.getAccountId() == null || !budget.isMonitoringAccount(transaction.getAccountId())) {
			return null;
		}
		List<Category> monitoredCategories = budget.categoriesToMonitor();
		Double expenses = null;
		for (CategoryAssigment assigment : transaction.categoriesAssigments()) {
			if (monitoredCategories.contains(assigment.getCategory())) {
				expenses = (expenses == null ? 0.0 : expenses) - (assigment.getAmount() == null ? 0.0 : assigment.getAmount());
			}
		}
		return expenses;
	}

	/**
	 * Rebuilds the budget's transaction links and period history from its accounts' transactions:
	 * all are linked to the current period, then the ended periods are closed.
	 */
	private void relinkBudgetTransactions(Budget budget, boolean transferPastPeriodsMoney) {
		// Links and period history are wiped and the check date reset to the start. All
		// transactions are relinked, then periods are rolled, so past periods are rebuilt with the
		// chosen transfer rule.
		dataAccessor.deleteTransactionBudgetLinkInSet(budget.transactionsLinks());
		dataAccessor.deleteTransactionBudgetLinkInSet(budget.pastPeriodsTransactionsLinks());
		budget.setPastPeriodsBalanceArray(null);
		budget.setPastPeriodsExpensesArray(null);
		budget.setLastPeriodCheckDate(budget.getStartDate());
		for (Account account : budget.accountsToMonitor()) {
			for (Transaction transaction : account.transactionsHistory()) {
				linkTransactionToBudget(budget, transaction);
			}
		}
		rollBudgetPeriods(budget, transferPastPeriodsMoney);
		dataAccessor.updateEntity(budget);
	}

	/**
	 * For each period of a repeatable budget that ended and is not recorded yet: stores its balance
	 * and expenses (index = period number; expenses of its current and past links), moves its
	 * current links to the past periods and starts the next period with the opening balance, plus
	 * what was left when money is transferred. Returns true when a period was closed.
	 */
	private boolean rollBudgetPeriods(Budget budget, boolean transferMoney) {
		int currentPeriod = budget.currentPeriodNumber();
		int recordedPeriods = Budget.convertByteArrayToArrayList(budget.getPastPeriodsBalanceArray()).size();
		// Nothing to do for one-off budgets or when every period before the current one is already
		// recorded.
		if (!budget.getIsRepeatable() || recordedPeriods >= currentPeriod) {
			return false;
		}
		List<TransactionBudgetLink> links = new ArrayList<TransactionBudgetLink>(budget.transactionsLinks());
		List<TransactionBudgetLink> pastLinks = budget.pastPeriodsTransactionsLinks();
		double balance = budget.getBalance();
		for (int period = recordedPeriods; period < currentPeriod; period++) {
			// Period p runs from start + p*duration to start + (p+1)*duration in the budget's
			// units.
			Date periodStart = DateHelper.dateWithStartDate(budget.getStartDate(), budget.getDurationUnits(), period * budget.getDuration());
			Date periodEnd = DateHelper.dateWithStartDate(budget.getStartDate(), budget.getDurationUnits(), (period + 1) * budget.getDuration());
			double expenses = 0.0;
			for (Iterator<TransactionBudgetLink> i = links.iterator(); i.hasNext(); ) {
				TransactionBudgetLink link = i.next();
				Transaction transaction = link.getTransaction();
				// Current links dated before the period end move to the past: the budget id is
				// cleared and the past id set. They are dropped from the local list so later
				// periods do not count them again.
				if (transaction != null && transaction.getDate().before(periodEnd)) {
					expenses += link.getCategoriesExpenses() * link.getExchangeRate();
					link.setBudgetId(null);
					link.setPastPeriodsBudgetId(budget.getId());
					dataAccessor.updateEntity(link);
					i.remove();
				}
			}
			// Past links present when the roll began are also counted when dated inside this
			// period.
			for (TransactionBudgetLink link : pastLinks) {
				Transaction transaction = link.getTransaction();
				if (transaction != null && !transaction.getDate().before(periodStart) && transaction.getDate().before(periodEnd)) {
					expenses += link.getCategoriesExpenses() * link.getExchangeRate();
				}
			}
			budget.addPastBalance(balance);
			budget.addPastExpenses(expenses);
			// Example: opening 500, balance 500 and expenses 420 give 580 with money transfer on
			// and 500 with it off.
			balance = budget.getOpeningBalance() + (transferMoney ? balance - expenses : 0.0);
		}
		budget.setBalance(balance);
		// The check date moves to the start of the active period.
		budget.setLastPeriodCheckDate(budget.activeStartDate());
		dataAccessor.updateEntity(budget);
		return true;
	}

	private void budgetSaved(String notificationName, Budget budget) {
		// Stored before the events, then the exceeded count is recomputed.
		saveData();
		postNotificationName(notificationName, budget);
		postNotificationName("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED", Integer.valueOf(exceededBudgets().size()));
		refreshWidgets("MWM_BROADCAST_BUDGETS_CHANGED");
	}

	// ------- Scheduled transactions ----------------------------------------------

	public void createScheduledWithdrawTransactionFor(Account account, boolean isRepeatable, Date executeDate, int duration, int durationUnits, int installments, String desc, String payeeName, List<Category> categories, List<Double> categoriesMoney, double amount, double fee, String currencyName, boolean autoPay) {
		// Created with null notes; the account, payee and installments are set in
		// saveScheduledTransactionHandler.
		ScheduledTransactionHandler handler = dataAccessor.createScheduledWithdrawTransactionHandlerIsRepeatable(isRepeatable, executeDate, duration, durationUnits, desc, null, categories, categoriesMoney, amount, fee, currencyName, autoPay);
		saveScheduledTransactionHandler(handler, account, payeeName, installments, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
	}

	public void updateScheduledWithdrawTransaction(ScheduledTransactionHandler handler, Account account, boolean isRepeatable, Date executeDate, int duration, int durationUnits, int installments, String desc, String payeeName, List<Category> categories, List<Double> categoriesMoney, double amount, double fee, String currencyName, boolean autoPay) {
		// Runs before the update, while the old first date is still stored for the comparison.
		prepareScheduledHandlerUpdate(handler, executeDate);
		dataAccessor.updateScheduledWithdrawTransactionHandler(handler, account, isRepeatable, executeDate, executeDate, duration, durationUnits, desc, handler.getNotes(), categories, categoriesMoney, amount, fee, currencyName, autoPay);
		saveScheduledTransactionHandler(handler, account, payeeName, installments, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
	}

	public void createScheduledDepositTransactionFor(Account account, boolean isRepeatable, Date executeDate, int duration, int durationUnits, int installments, String desc, String payeeName, List<Category> categories, List<Double> categoriesMoney, double amount, double fee, boolean autoPay) {
		ScheduledTransactionHandler handler = dataAccessor.createScheduledDepositTransactionHandlerIsRepeatable(isRepeatable, executeDate, duration, durationUnits, desc, null, categories, categoriesMoney, amount, fee, autoPay);
		// A deposit handler always takes its account's currency.
		handler.setCurrencyName(account.getCurrencyName());
		saveScheduledTransactionHandler(handler, account, payeeName, installments, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
	}

	public void updateScheduledDepositTransaction(ScheduledTransactionHandler handler, Account account, boolean isRepeatable, Date executeDate, int duration, int durationUnits, int installments, String desc, String payeeName, List<Category> categories, List<Double> categoriesMoney, double amount, double fee, boolean autoPay) {
		prepareScheduledHandlerUpdate(handler, executeDate);
		dataAccessor.updateScheduledDepositTransactionHandler(handler, account, isRepeatable, executeDate, executeDate, duration, durationUnits, desc, handler.getNotes(), categories, categoriesMoney, amount, fee, autoPay);
		handler.setCurrencyName(account.getCurrencyName());
		saveScheduledTransactionHandler(handler, account, payeeName, installments, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
	}

	public void createScheduledTransferTransactionForAccount(Account from, Account to, boolean isRepeatable, Date executeDate, int duration, int durationUnits, int installments, String desc, String notes, List<Category> categories, double amount, String currencyName, double fee, boolean autoPay) {
		ScheduledTransactionHandler handler = dataAccessor.createScheduledTransferTransactionHandlerIsRepeatable(isRepeatable, executeDate, to, duration, durationUnits, desc, notes, categories, amount, currencyName, fee, autoPay);
		saveScheduledTransactionHandler(handler, from, null, installments, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
	}

	public void updateScheduledTransferTransaction(ScheduledTransactionHandler handler, Account from, Account to, boolean isRepeatable, Date executeDate, int duration, int durationUnits, int installments, String desc, String notes, List<Category> categories, double amount, String currencyName, double fee, boolean autoPay) {
		prepareScheduledHandlerUpdate(handler, executeDate);
		dataAccessor.updateScheduledTransferTransactionHandler(handler, from, to, isRepeatable, executeDate, executeDate, duration, durationUnits, desc, notes, categories, amount, currencyName, fee, autoPay);
		// A transfer keeps the currency given by the caller.
		handler.setCurrencyName(currencyName);
		saveScheduledTransactionHandler(handler, from, null, installments, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
	}

	public void deleteScheduledTransactionHandler(ScheduledTransactionHandler handler) {
		// The alarm is removed first, then the assignments and the handler, then the change is
		// saved.
		if (AppDelegate.currentAPNClass != null) {
			APNLocal.getSharedAPN().removeTransactionFromAPN(handler);
		}
		dataAccessor.deleteCategoriesAssigments(handler.categoriesAssigments());
		dataAccessor.deleteManagedObject(handler);
		saveData();
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED", handler);
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", Integer.valueOf(scheduledTransactionsWaitingToExecuteTotalCount()));
		refreshWidgets("MWM_BROADCAST_SCHEDULED_CHANGED");
	}

	/**
	 * Creates the transaction of the handler's next waiting date for a report calculation: the
	 * handler only advances in memory (backupScheduledTransaction restores it) and no event is
	 * posted. Returns the created transaction (for a transfer the withdraw leg), or null.
	 */
	public Transaction executeScheduledTransaction(ScheduledTransactionHandler handler) {
		Account account = handler.getAccount();
		if (account == null) {
			return null;
		}
		// A repeatable handler uses its first waiting date; a one-off handler uses its execute
		// date.
		Date date = handler.getIsRepeatable() ? handler.firstWaitingExecuteDate() : handler.getExecuteDate();
		double amount = scheduledAmountInAccountCurrency(handler, account);
		Transaction transaction;
		if (handler.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer) {
			Account recipient = handler.getRecipientAccount();
			if (recipient == null) {
				return null;
			}
			// The rate is one sender-currency unit in the recipient's currency, and the deposit
			// leg gets amount times rate.
			double exchangeRate = CurrencyConverter.convertCurrency(recipient.getCurrencyName(), account.getCurrencyName(), 1.0);
			transaction = dataAccessor.createTransferWithdrawTransactionForAccount(account, recipient, handler.getDesc(), handler.getNotes(), -amount, exchangeRate, handler.getFee(), date, handler.categoriesArray(), null);
			Transaction deposit = dataAccessor.createTransferDepositTransactionForAccount(recipient, account, handler.getDesc(), handler.getNotes(), amount * exchangeRate, 0.0, date, null, null);
			// The legs are linked by id; the withdraw leg is stored below after its flag is set.
			transaction.setRecipientTransactionId(deposit.getId());
			deposit.setSenderTransactionId(transaction.getId());
			dataAccessor.updateEntity(deposit);
		} else {
			boolean isExpense = handler.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeExpense;
			// Types other than transfer, expense and income return null.
			if (!isExpense && handler.transactionType() != Transaction.TransactionTypeEnum.TransactionTypeIncome) {
				return null;
			}
			List<Double> categoriesMoney = new ArrayList<Double>();
			// Category amounts are forced to the transaction's sign.
			for (Double money : handler.categoriesMoneyArray()) {
				double value = (money == null) ? 0.0 : Math.abs(money);
				categoriesMoney.add(isExpense ? -value : value);
			}
			if (isExpense) {
				transaction = dataAccessor.createWithdrawTransactionForAccount(account, handler.getDesc(), handler.getNotes(), -amount, handler.getFee(), date, handler.categoriesArray(), categoriesMoney, null);
			} else {
				transaction = dataAccessor.createDepositTransactionForAccount(account, handler.getDesc(), handler.getNotes(), amount, handler.getFee(), date, handler.categoriesArray(), categoriesMoney, null);
			}
			transaction.setPayeeId(handler.getPayeeId());
		}
		// The transaction is flagged and stored. The handler only advances in memory, because
		// refreshScheduledHandler does not store it.
		transaction.setFlags(Transaction.TransactionFlags.TransactionFlagScheduledExecuted);
		dataAccessor.updateEntity(transaction);
		handler.addExecutedTransactionDate(date);
		handler.setExecutesCount(handler.getExecutesCount() + 1);
		refreshScheduledHandler(handler);
		return transaction;
	}

	/**
	 * Keeps the handler's state from before its first temporary execution in this report
	 * calculation.
	 */
	public void backupScheduledTransaction(ScheduledTransactionHandler handler) {
		synchronized (scheduledHandlersBackup) {
			// Only the first copy is kept, so a handler executed several times is restored to its
			// state before the first execution.
			if (!scheduledHandlersBackup.containsKey(handler.getId())) {
				ScheduledTransactionHandler copy = new ScheduledTransactionHandler();
				copy.cloneSource(handler);
				scheduledHandlersBackup.put(handler.getId(), new ScheduledTransactionHandler[] { handler, copy });
			}
		}
	}

	public List<ScheduledTransactionHandler> scheduledTransactionsHandlersArray() {
		List<ScheduledTransactionHandler> handlers = new ArrayList<ScheduledTransactionHandler>();
		for (Account account : getUser().getAccounts()) {
			// Only handlers reachable through the user's accounts are included.
			handlers.addAll(account.scheduledTransactions());
		}
		return handlers;
	}

	public List<ScheduledTransactionHandler> scheduledTransactionsHandlersArrayForDate(Date date) {
		List<ScheduledTransactionHandler> handlers = new ArrayList<ScheduledTransactionHandler>();
		for (ScheduledTransactionHandler handler : scheduledTransactionsHandlersArray()) {
			if (handler.isScheduledForDate(date)) {
				handlers.add(handler);
			}
		}
		return handlers;
	}

	public int scheduledTransactionsWaitingToExecuteTotalCount() {
		int count = 0;
		for (ScheduledTransactionHandler handler : scheduledTransactionsHandlersArray()) {
			// The sum of the stored waiting counts.
			count += handler.getWaitingExecutesCount();
		}
		return count;
	}

	/**
	 * Scheduled part of start-up maintenance: recounts the occurrences that became due.
	 */
	private void updateScheduledTransactionsWaitingCounts() {
		for (ScheduledTransactionHandler handler : scheduledTransactionsHandlersArray()) {
			// Only handlers whose count changed are written and announced; the save and the
			// total-count event always happen.
			if (refreshScheduledHandler(handler)) {
				dataAccessor.updateEntity(handler);
				postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED", handler);
			}
		}
		saveData();
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", Integer.valueOf(scheduledTransactionsWaitingToExecuteTotalCount()));
	}

	/**
	 * Sets the next execute date of a repeatable handler from its executes count and recounts the
	 * occurrences due by now. Returns true when the waiting count changed.
	 */
	private boolean refreshScheduledHandler(ScheduledTransactionHandler handler) {
		if (handler.getIsRepeatable()) {
			// The next date is derived from the executes count: with 3 executed it is the fourth
			// occurrence's date.
			handler.setExecuteDate(handler.nextExecuteDateAfterFirstExecuteDate(handler.getExecutesCount()));
		}
		// The limit is now plus 1 ms, so an occurrence due at this very millisecond counts.
		int waiting = countPendingOccurrences(handler, new Date(System.currentTimeMillis() + 1));
		boolean changed = waiting != handler.getWaitingExecutesCount();
		handler.setWaitingExecutesCount(waiting);
		return changed;
	}

	/**
	 * Occurrences not executed yet that fall before limit (up to the last installment).
	 */
	private int countPendingOccurrences(ScheduledTransactionHandler handler, Date limit) {
		if (!handler.getIsRepeatable()) {
			// A one-off handler has 1 pending occurrence when not yet executed and dated before
			// the limit, else 0.
			return (handler.getExecutesCount() == 0 && handler.getExecuteDate().before(limit)) ? 1 : 0;
		}
		int count = 0;
		// Counts occurrences from the first unexecuted one until the limit or the last execute
		// date. The 10000 cap bounds the loop, and a non-positive duration counts one occurrence
		// at most.
		for (int number = handler.getExecutesCount(); count < 10000; number++) {
			Date date = handler.nextExecuteDateAfterFirstExecuteDate(number);
			if (!date.before(limit) || (handler.getLastExecuteDate() != null && date.after(handler.getLastExecuteDate()))) {
				break;
			}
			count++;
			if (handler.getDuration() <= 0) {
				break;
			}
		}
		return count;
	}

	/**
	 * A new first date restarts the series.
	 */
	private void prepareScheduledHandlerUpdate(ScheduledTransactionHandler handler, Date executeDate) {
		// A changed first date resets the executes count; the updates count always goes up.
		if (!safeEquals(executeDate, handler.getFirstExecuteDate())) {
			handler.setExecutesCount(0);
		}
		handler.setUpdatesCount(handler.getUpdatesCount() + 1);
	}

	private void saveScheduledTransactionHandler(ScheduledTransactionHandler handler, Account account, String payeeName, int installments, String notificationName) {
		handler.setAccountId(account.getId());
		// A null name keeps the stored payee; a blank name resolves to no payee and clears it.
		if (payeeName != null) {
			Payee payee = payeeWithName(payeeName);
			handler.setPayeeId(payee == null ? null : payee.getId());
		}
		handler.setInstallments(installments);
		// The recount runs before the store, so the saved waiting count and the events match the
		// new settings.
		refreshScheduledHandler(handler);
		dataAccessor.updateEntity(handler);
		saveData();
		if (AppDelegate.currentAPNClass != null) {
			APNLocal.getSharedAPN().addTransactionToAPN(handler);
		}
		postNotificationName(notificationName, handler);
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", Integer.valueOf(scheduledTransactionsWaitingToExecuteTotalCount()));
		refreshWidgets("MWM_BROADCAST_SCHEDULED_CHANGED");
	}

	private double scheduledAmountInAccountCurrency(ScheduledTransactionHandler handler, Account account) {
		double amount = Math.abs(handler.getAmount());
		String currency = handler.getCurrencyName();
		// Without a handler currency the amount is taken as is; otherwise it is converted into the
		// account's currency.
		return (currency == null || currency.length() == 0) ? amount : CurrencyConverter.convertCurrency(account.getCurrencyName(), currency, amount);
	}

	// ------- Reports, forecast, net worth ----------------------------------------

	/**
	 * Sum of the balances of the accounts included in net worth, in the default currency. The
	 * balance is cleared only or with pending per the account's display mode; credit cards count
	 * what is used of the limit.
	 */
	public Double calculateNetWorthNew() {
		String currency = getUser().getAppSettings().getDefaultCurrency();
		double total = 0.0;
		for (Account account : getUser().getAccounts()) {
			// Only an explicit FALSE excludes an account; null counts as included.
			if (Boolean.FALSE.equals(account.getIncludeInNetworth())) {
				continue;
			}
			double balance = account.getBallance();
			// A non-zero display mode adds the pending sum. A credit card then subtracts its
			// limit: limit 1000 with balance 700 counts -300.
			if (account.getBalanceDisplayMode().intValue() != 0) {
				balance += account.getTransactionsPendingSum();
			}
			if (account.getAccountType().equals("CreditCardAccount")) {
				balance -= account.getCreditLimit();
			}
			total += CurrencyConverter.convertCurrency(currency, account.getCurrencyName(), balance);
		}
		return total;
	}

	public CustomReport createAccountBalanceReportForUser(User user, List<Account> accounts, int period, Date from, Date to) {
		// Each builder stores the predefined type, data type and chart, and turns the chosen
		// objects into filters by GID.
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance, CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts, CustomReport.CustomReportChartType.CustomReportChartGraph, 0, period, from, to,
				TransactionsFilterByAccounts.transactionFilterForUser(null, gidsOf(accounts)));
	}

	public CustomReport createBudgetBalanceReportForUser(User user, Budget budget, int period, Date from, Date to) {
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance, CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets, CustomReport.CustomReportChartType.CustomReportChartBar, CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodBudgetPeriods, period, from, to,
				TransactionsFilterByBudgets.transactionFilterForUser(null, gidsOf(Arrays.asList(budget))));
	}

	public CustomReport createCompareBudgetsReportForUser(User user, List<Budget> budgets, int period, Date from, Date to) {
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets, CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets, CustomReport.CustomReportChartType.CustomReportChartPie, 0, period, from, to,
				TransactionsFilterByBudgets.transactionFilterForUser(null, gidsOf(budgets)));
	}

	public CustomReport createCompareCategoriesReportForUser(User user, boolean isExpense, List<Account> accounts, List<Category> categories, int period, Date from, Date to) {
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories, isExpense ? CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses : CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes, CustomReport.CustomReportChartType.CustomReportChartPie, 0, period, from, to,
				TransactionsFilterByAccounts.transactionFilterForUser(null, gidsOf(accounts)), TransactionsFilterByCategories.transactionFilterForUser(null, gidsOf(categories)));
	}

	public CustomReport createComparePayeesReportForUser(User user, boolean isExpense, List<Payee> payees, int period, Date from, Date to) {
		// The payee filter also carries whether expenses or incomes are meant.
		TransactionsFilterByPayees payeesFilter = TransactionsFilterByPayees.transactionFilterForUser_2(null, gidsOf(payees));
		payeesFilter.setIsExpense(isExpense);
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees, isExpense ? CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses : CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes, CustomReport.CustomReportChartType.CustomReportChartPie, 0, period, from, to, payeesFilter);
	}

	public CustomReport createForecastReportForUser(User user, List<Account> accounts, int period, Date from, Date to) {
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast, CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts, CustomReport.CustomReportChartType.CustomReportChartGraph, 0, period, from, to,
				TransactionsFilterByAccounts.transactionFilterForUser(null, gidsOf(accounts)));
	}

	public CustomReport createNetworthReportForUser(User user, int period, Date from, Date to) {
		// No filters are passed, so the stored filter list is empty.
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth, CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts, CustomReport.CustomReportChartType.CustomReportChartGraph, 0, period, from, to);
	}

	public CustomReport createStatisticsReportForUser(User user, int period, Date from, Date to) {
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics, CustomReport.CustomReportMainDataType.CustomReportMainDataTypeNone, CustomReport.CustomReportChartType.CustomReportChartNone, 0, period, from, to);
	}

	/**
	 * breakdownPeriod is a Calendar unit: 3 weeks, 2 months, 1 years.
	 */
	public CustomReport createTrendsReportForUser(User user, List<Account> accounts, int breakdownPeriod, int period, Date from, Date to) {
		return createReportForUser(user, CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTrends, CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts, CustomReport.CustomReportChartType.CustomReportChartBar, breakdownPeriod, period, from, to,
				TransactionsFilterByAccounts.transactionFilterForUser(null, gidsOf(accounts)));
	}

	public void saveCustomReport(CustomReport report, String name) {
		// The saved flag lets queueSyncChanges send this report; unsaved reports are skipped
		// there.
		report.setName(name);
		report.setReportSaved(true);
		dataAccessor.updateEntity(report);
		saveData();
		postNotificationName("MWM_EVENT_REPORT_SAVED", report);
	}

	public void deleteCustomReport(CustomReport report) {
		dataAccessor.deleteManagedObject(report);
		saveData();
		postNotificationName("MWM_EVENT_REPORT_DELETED", report);
	}

	/**
	 * Returns at once; the report is calculated on a worker thread and its state becomes 3 (done) or
	 * 4 (failed). The temporary objects of the calculation are removed afterwards.
	 */
	public void calculateDataForReportAsync(final CustomReport report) {
		// State 1 is set on the calling thread, before the worker starts.
		report.state = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The set's monitor is held through calculation and cleanup, so two reports run
				// one after another and other threads' additions wait.
				synchronized (reportAuxiliaryGIDs) {
					try {
						report.calculateReportData();
					} catch (Throwable e) {
						Log.e("ObdeTraManager", "report calculation failed", e);
						report.state = 4;
					} finally {
						// Cleanup runs in finally, so it also follows a failed calculation.
						cleanUpReportGeneration();
					}
				}
			}
		}).start();
	}

	public void addAuxiliaryGIDToReportGeneration(String gid) {
		synchronized (reportAuxiliaryGIDs) {
			reportAuxiliaryGIDs.add(gid);
		}
	}

	/**
	 * Deletes the temporary transactions and nested reports, restores the handlers executed for the
	 * report; posts no event.
	 */
	private void cleanUpReportGeneration() {
		// The loop relies on the caller holding the set's monitor, as calculateDataForReportAsync
		// does. Transactions lose their links and categories before deletion, and nested reports
		// are deleted; other objects are ignored.
		for (String gid : reportAuxiliaryGIDs) {
			Object object = DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid);
			if (object instanceof Transaction) {
				Transaction transaction = (Transaction) object;
				Account account = transaction.getAccount();
				dataAccessor.deleteTransactionBudgetLinkInSet(transaction.budgetsLinks());
				dataAccessor.removeAllCategoriesFromTransaction(transaction);
				dataAccessor.deleteTransaction(transaction);
				if (account != null) {
					account.invalidateBalanceCache();
				}
			} else if (object instanceof CustomReport) {
				dataAccessor.deleteManagedObject(object);
			}
		}
		reportAuxiliaryGIDs.clear();
		synchronized (scheduledHandlersBackup) {
			for (ScheduledTransactionHandler[] handlerAndCopy : scheduledHandlersBackup.values()) {
				// Each live handler is overwritten in place from its copy.
				handlerAndCopy[0].cloneSource(handlerAndCopy[1]);
			}
			scheduledHandlersBackup.clear();
		}
		saveData();
	}

	/**
	 * Fills, per account in the given order, the incomes, the (negative) expenses of the scheduled
	 * transactions still to execute up to the end of date and the resulting balance, in the
	 * account's currency; then one last entry per list with the totals in the default currency.
	 */
	public void calculateForecastForDate(Date date, List<Account> accounts, List<Number> incomes, List<Number> expenses, List<Number> balances) {
		// The limit is the start of the next day, so all of date's day is included: 10 May 15:00
		// gives 11 May 00:00.
		Date limit = DateHelper.dateWithStartDate(DateHelper.timelessDateFromDate(date), Calendar.DATE, 1);
		double[] accountIncomes = new double[accounts.size()];
		double[] accountExpenses = new double[accounts.size()];
		for (int i = 0; i < accounts.size(); i++) {
			Account account = accounts.get(i);
			for (ScheduledTransactionHandler handler : account.scheduledTransactions()) {
				// Example: a monthly 50 expense with 2 pending occurrences adds -100. A transfer
				// also adds 100, converted, to the recipient's incomes when the recipient is in
				// the list.
				int count = countPendingOccurrences(handler, limit);
				if (count == 0) {
					continue;
				}
				double amount = scheduledAmountInAccountCurrency(handler, account) * count;
				if (handler.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeIncome) {
					accountIncomes[i] += amount;
				} else {
					accountExpenses[i] -= amount;
					int recipientIndex = (handler.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer) ? Account.arrayContainsObject(accounts, handler.getRecipientAccount()) : -1;
					if (recipientIndex != -1) {
						accountIncomes[recipientIndex] += CurrencyConverter.convertCurrency(accounts.get(recipientIndex).getCurrencyName(), account.getCurrencyName(), amount);
					}
				}
			}
		}
		String currency = getUser().getAppSettings().getDefaultCurrency();
		double totalIncomes = 0.0;
		double totalExpenses = 0.0;
		double totalBalance = 0.0;
		for (int i = 0; i < accounts.size(); i++) {
			Account account = accounts.get(i);
			// The forecast balance includes pending transactions plus the scheduled incomes and
			// expenses.
			double balance = account.getBallance() + account.getTransactionsPendingSum() + accountIncomes[i] + accountExpenses[i];
			incomes.add(accountIncomes[i]);
			expenses.add(accountExpenses[i]);
			balances.add(balance);
			totalIncomes += CurrencyConverter.convertCurrency(currency, account.getCurrencyName(), accountIncomes[i]);
			totalExpenses += CurrencyConverter.convertCurrency(currency, account.getCurrencyName(), accountExpenses[i]);
			totalBalance += CurrencyConverter.convertCurrency(currency, account.getCurrencyName(), balance);
		}
		// The totals, in the default currency, form one extra last entry in each list.
		incomes.add(totalIncomes);
		expenses.add(totalExpenses);
		balances.add(totalBalance);
	}

	public List<Date> getMinMaxDatesFromAccounts(List<Account> accounts) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (Account account : accounts) {
			transactions.addAll(account.transactionsHistory());
		}
		return minMaxDates(transactions);
	}

	public List<Date> getMinMaxDatesFromBudgets(List<Budget> budgets) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (Budget budget : budgets) {
			// Both past-period and current links are included.
			List<TransactionBudgetLink> links = new ArrayList<TransactionBudgetLink>(budget.pastPeriodsTransactionsLinks());
			links.addAll(budget.transactionsLinks());
			for (TransactionBudgetLink link : links) {
				transactions.add(link.getTransaction());
			}
		}
		return minMaxDates(transactions);
	}

	public List<Date> getMinMaxDatesFromPayees(List<Payee> payees, boolean isExpense) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (Payee payee : payees) {
			for (Transaction transaction : payee.transactions()) {
				if (isTransactionOfDirection(transaction, isExpense)) {
					transactions.add(transaction);
				}
			}
		}
		return minMaxDates(transactions);
	}

	/**
	 * An empty accounts list means all accounts.
	 */
	public List<Date> getMinMaxDatesFromCategories(List<Account> accounts, List<Category> categories, boolean isExpense) {
		Set<Long> accountIds = new HashSet<Long>();
		// An empty accounts list leaves the id set empty, which accepts every account.
		for (Account account : accounts) {
			accountIds.add(account.getId());
		}
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (Category category : categories) {
			for (Transaction transaction : category.transactionsArray()) {
				if ((accountIds.isEmpty() || accountIds.contains(transaction.getAccountId())) && isTransactionOfDirection(transaction, isExpense)) {
					transactions.add(transaction);
				}
			}
		}
		return minMaxDates(transactions);
	}

	/**
	 * Expense side: negative amounts and refunds; income side: other positive amounts.
	 */
	private static boolean isTransactionOfDirection(Transaction transaction, boolean isExpense) {
		boolean isRefund = "RefundTransaction".equals(transaction.getTransactionType());
		// A zero amount is on neither side unless the transaction is a refund.
		return isExpense ? (transaction.getAmount() < 0 || isRefund) : (transaction.getAmount() > 0 && !isRefund);
	}

	/**
	 * [oldest, end of the newest's day] date, or null without dated transactions: reports take their end date
	 * as exclusive, so the newest transaction stays inside the range.
	 */
	private static List<Date> minMaxDates(List<Transaction> transactions) {
		Date min = null;
		Date max = null;
		for (Transaction transaction : transactions) {
			Date date = (transaction == null) ? null : transaction.getDate();
			if (date != null) {
				if (min == null || date.before(min)) {
					min = date;
				}
				if (max == null || date.after(max)) {
					max = date;
				}
			}
		}
		if (min == null) {
			return null;
		}
		// Example: a newest transaction at 10 May 14:00 gives an end of 10 May 23:59:59.999.
		Calendar end = Calendar.getInstance();
		end.setTime(DateHelper.timelessDateFromDate(max));
		end.add(Calendar.DATE, 1);
		end.add(Calendar.MILLISECOND, -1);
		return new ArrayList<Date>(Arrays.asList(min, end.getTime()));
	}

	private CustomReport createReportForUser(User user, int type, int mainDataType, int chartType, int breakdownPeriod, int period, Date from, Date to, TransactionsFilter... filters) {
		CustomReport report = dataAccessor.createCustomReport();
		report.setUser(user);
		report.setPredefinedReportType(type);
		report.setMainDataType(mainDataType);
		report.setChartType(chartType);
		report.setBreakdownPeriod(breakdownPeriod);
		// Only the forecast report includes scheduled transactions.
		report.setIncludeSheduledTransactions(type == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast);
		report.setPredefinedDatesPeriod(period);
		report.setFromDate(from);
		report.setToDate(to);
		// The filters are stored serialized to bytes.
		report.setFiltersArray(report.convertArrayListToByteArray(Arrays.asList(filters)));
		dataAccessor.updateEntity(report);
		// The report is created unsaved; saveCustomReport marks it saved.
		postNotificationName("MWM_EVENT_REPORT_CREATED", report);
		return report;
	}

	private static List<String> gidsOf(List<? extends SyncObject> objects) {
		List<String> gids = new ArrayList<String>();
		for (SyncObject object : objects) {
			// GIDs keep the list's order.
			gids.add(object.getGID());
		}
		return gids;
	}

	// ------- Search threads ------------------------------------------------------

	public void startSearchThreadForAccountTransactions(Account account, int typeMask, int statusMask, String sortField, String searchString, boolean ascending, SearchThreadDelegate delegate) {
		// All start methods pass straight through to SearchThreadsManager with the last flag set
		// to true.
		searchThreadsManager.startSearchThreadForAccountTransactions(account, typeMask, statusMask, sortField, searchString, ascending, delegate, true);
	}

	public void startSearchThreadForAccountTransactionsV2(Account account, int typeMask, int statusMask, String sortField, String searchString, boolean ascending, SearchThreadDelegate delegate, int reconcileFilter) {
		searchThreadsManager.startSearchThreadForAccountTransactionsV2(account, typeMask, statusMask, sortField, reconcileFilter, searchString, ascending, delegate, true);
	}

	public void startSearchThreadForAllAccountsTransactions(List<Account> accounts, int typeMask, int statusMask, String sortField, String searchString, boolean ascending, SearchThreadDelegate delegate) {
		searchThreadsManager.startSearchThreadForAllAccountsTransactions(accounts, typeMask, statusMask, sortField, searchString, ascending, delegate, true);
	}

	public void startSearchThreadForAllAccountsTransactionsV2(List<Account> accounts, int typeMask, int statusMask, String sortField, String searchString, boolean ascending, SearchThreadDelegate delegate, int reconcileFilter) {
		searchThreadsManager.startSearchThreadForAllAccountsTransactionsV2(accounts, typeMask, statusMask, sortField, reconcileFilter, searchString, ascending, delegate, true);
	}

	public void startSearchThreadForBudgetTransactions(Budget budget, int typeMask, int statusMask, String sortField, String searchString, boolean ascending, SearchThreadDelegate delegate) {
		searchThreadsManager.startSearchThreadForBudgetTransactions(budget, typeMask, statusMask, sortField, searchString, ascending, delegate, true);
	}

	public void startSearchThreadForScheduledTransactionsType(int typeMask, Date dateToShow, String sortField, String searchString, boolean ascending, SearchThreadDelegate delegate) {
		searchThreadsManager.startSearchThreadForScheduledTransactionsType(typeMask, dateToShow, sortField, searchString, ascending, delegate, true);
	}

	// ------- Import --------------------------------------------------------------

	/**
	 * Runs the import on the calling thread; the caller holds the sync lock.
	 */
	public boolean importDataFromImporter(FinanceDataImporter importer) {
		postNotificationName("MWM_EVENT_IMPORT_STARTED", null);
		boolean result = false;
		try {
			// A failure is logged and leaves the result false; the save, the ENDED event and the
			// delegate call happen either way.
			result = importer.importFile();
		} catch (Exception e) {
			Log.e("ObdeTraManager", "import failed", e);
		}
		saveData();
		postNotificationName("MWM_EVENT_IMPORT_ENDED", null);
		if (importer.delegate != null) {
			importer.delegate.financeDataImporterDidFinishImportingWithResult(importer, result);
		}
		return result;
	}

	public boolean tryLockSyncThread() {
		// Does not wait: returns false at once when another thread holds the lock.
		return syncLock.tryLock();
	}

	public void unlockSyncThread() {
		// Only the owner unlocks; other callers are ignored rather than hitting ReentrantLock's
		// IllegalMonitorStateException.
		if (syncLock.isHeldByCurrentThread()) {
			syncLock.unlock();
		}
	}

	// ------- Sync ----------------------------------------------------------------

	public boolean isSyncEnabled() {
		return Boolean.TRUE.equals(getUser().getSyncEnabled());
	}

	/**
	 * Stops syncing and forgets the sync credentials; the local data stays with the user.
	 */
	public void logOutFromSyncAccount() {
		// Sync is cancelled before the credentials are cleared.
		SyncService.sharedSyncService().cancelSync();
		User user = getUser();
		user.setSyncEnabled(false);
		user.setSyncLogin("");
		user.setSyncPassword("");
		dataAccessor.updateEntity(user);
		saveData();
		postNotificationName("MWM_EVENT_SYNC_DISABLED", null);
		postNotificationName("MWM_EVENT_USER_SWITCHED", null);
	}

	public void syncCancelCurrentSyncAndLogOut() {
		SyncService.sharedSyncService().cancelSync();
		logOutFromSyncAccount();
	}

	public void syncPauseCurrentSync() {
		SyncService.sharedSyncService().pauseSync();
	}

	/**
	 * Queues an update command for the newest count transactions and every other object of the
	 * user.
	 */
	public void forceSyncLatestObjects(int count) {
		User user = getUser();
		// One full-data update command per object of the user, stored before sync starts.
		for (SyncObject object : dataAccessor.fetchLatestSyncObjectsForUser(user, count)) {
			if (object != null) {
				SyncCommand command = dataAccessor.createSyncCommand(Sync.SyncCommandEnum.SyncCommandUpdate, object.syncObjectType(), object.getGID(), object.objectDataXML());
				command.setUserId(user.getId());
				dataAccessor.updateEntity(command);
			}
		}
		saveData();
		SyncService.sharedSyncService().startSync();
	}

	/**
	 * The data layer reports each stored, changed or deleted object. While sync is on it is kept
	 * for the next saveData, except the sync's own changes and a report's temporary ones; an
	 * object created and deleted before that is dropped.
	 */
	public void syncObjectChanged(Object object, int command) {
		User user = dataAccessor.getCommonSettings().getCurrentUser();
		// Ignores objects that do not sync, a missing user, sync turned off, silent threads and
		// the sync thread's own changes.
		if (!(object instanceof SyncObject) || user == null || !Boolean.TRUE.equals(user.getSyncEnabled()) || Boolean.TRUE.equals(silentThread.get())
				|| SyncService.sharedSyncService().isSyncThread()) {
			return;
		}
		String gid = ((SyncObject) object).getGID();
		synchronized (syncChanges) {
			Object[] change = syncChanges.get(gid);
			// While a create is waiting for this GID, a later update is folded into it because the
			// create sends full data; a delete cancels both. Create then delete sends nothing.
			if (change != null && (Integer) change[1] == Sync.SyncCommandEnum.SyncCommandCreate && command != Sync.SyncCommandEnum.SyncCommandCreate) {
				if (command == Sync.SyncCommandEnum.SyncCommandDelete) syncChanges.remove(gid);
				return;
			}
			// Otherwise the latest command replaces the earlier one; LinkedHashMap keeps the key's
			// first position.
			syncChanges.put(gid, new Object[] { object, command });
		}
	}

	/**
	 * Stores a SyncCommand for each kept change: an update carries only the changed fields when the
	 * object's data was saved before. Returns whether any was stored.
	 */
	private boolean queueSyncChanges() {
		List<Object[]> changes;
		synchronized (syncChanges) {
			// Copied and cleared under the lock, so changes arriving meanwhile wait for the next
			// save.
			changes = new ArrayList<Object[]>(syncChanges.values());
			syncChanges.clear();
		}
		for (Object[] change : changes) {
			SyncObject object = (SyncObject) change[0];
			int command = (Integer) change[1];
			// Unsaved reports are skipped unless the command is a delete.
			if (object instanceof CustomReport && !Boolean.TRUE.equals(((CustomReport) object).isReportSaved()) && command != Sync.SyncCommandEnum.SyncCommandDelete) continue;
			String data = "<objectData objectGID='" + object.getGID() + "'></objectData>";
			int dataType = Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeFull;
			// A delete sends only a GID placeholder. An update of an object with saved data sends
			// a diff; anything else sends full data.
			if (command == Sync.SyncCommandEnum.SyncCommandUpdate && object.savedObjectDataXML().length() > 0) {
				data = object.diffSavedObjectDataXML();
				dataType = Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeDiff;
			} else if (command != Sync.SyncCommandEnum.SyncCommandDelete) {
				data = object.objectDataXML();
			}
			// A null diff queues nothing.
			if (data != null) queueSyncCommand(command, object, data, dataType);
		}
		// Calls the accessor's saveData directly; this class's saveData would call
		// queueSyncChanges again.
		if (!changes.isEmpty()) dataAccessor.saveData();
		return !changes.isEmpty();
	}

	private void queueSyncCommand(int command, SyncObject object, String data, int dataType) {
		SyncCommand syncCommand = dataAccessor.createSyncCommand(command, object.syncObjectType(), object.getGID(), data);
		syncCommand.setUserId(getUser().getId());
		syncCommand.setObjectXMLDataType(dataType);
		syncCommand.setIsPending(true);
		dataAccessor.updateEntity(syncCommand);
		// The current data is saved after queueing, so the next diff compares against this state.
		object.saveObjectDataXML();
	}

	/**
	 * The first sync of a device sends all its objects as new, in place of any queued command;
	 * its app settings only when withSettings (the account holds no data yet).
	 */
	public void queueAllObjectsForSync(boolean withSettings) {
		User user = getUser();
		// Iterates a copy because commands are deleted during the loop.
		for (SyncCommand command : new ArrayList<SyncCommand>(dataAccessor.getSyncCommands(user))) {
			dataAccessor.deleteManagedObject(command);
		}
		// Integer.MAX_VALUE fetches every object of the user.
		for (SyncObject object : dataAccessor.fetchLatestSyncObjectsForUser(user, Integer.MAX_VALUE)) {
			if (object != null && (withSettings || !(object instanceof AppSettings))
					&& !(object instanceof CustomReport && !Boolean.TRUE.equals(((CustomReport) object).isReportSaved()))) {
				queueSyncCommand(Sync.SyncCommandEnum.SyncCommandCreate, object, object.objectDataXML(), Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeFull);
			}
		}
		dataAccessor.saveData();
	}

	/**
	 * Non-null when the database holds more than one user.
	 */
	public List<User> duplicatedUsers() {
		List<User> users = dataAccessor.getAllUsers();
		// Zero or one user gives null.
		return (users != null && users.size() > 1) ? users : null;
	}

	public boolean checkSyncAccountEmailExistance(String email) {
		return SyncService.sharedSyncService().checkEmailExistance(email);
	}

	public boolean sendPasswordForSyncAccount(String login, String email) {
		return SyncService.sharedSyncService().sendPassword(login, email);
	}

	public NSError setUserSyncPassword(String password) {
		return SyncService.sharedSyncService().changePassword(password);
	}

	/**
	 * Strong: 8+ characters with letters, digits and other signs, or 12+ with two of these kinds;
	 * medium: 6+ characters with two kinds; otherwise weak.
	 */
	public String checkPasswordStrength(String password) {
		// Counts three kinds: letters, digits and other characters; (?s) lets "." cross line
		// breaks. "abc123!x" (8 chars, 3 kinds) is strong, "abcdef123456" (12 chars, 2 kinds) is
		// strong, "abc123" is medium, and "abcdefgh" is weak.
		int kinds = (password.matches("(?s).*\\p{L}.*") ? 1 : 0) + (password.matches("(?s).*\\d.*") ? 1 : 0) + (password.matches("(?s).*[^\\p{L}\\d].*") ? 1 : 0);
		int label = R.string.LBL_PASSWORD_STRENGTH_WEAK;
		if (password.length() >= 8 && (kinds == 3 || (password.length() >= 12 && kinds == 2))) {
			label = R.string.LBL_PASSWORD_STRENGTH_STRONG;
		} else if (password.length() >= 6 && kinds >= 2) {
			label = R.string.LBL_PASSWORD_STRENGTH_MEDIUM;
		}
		return AppDelegate.getContext().getString(label);
	}
}
