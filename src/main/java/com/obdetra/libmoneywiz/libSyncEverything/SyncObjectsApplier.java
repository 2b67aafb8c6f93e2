/*
 * The static apply runs one command in a fresh instance and logs, then swallows, any exception it
 * throws. The instance finds the local object by the command's GID and deletes it for a delete
 * command. Otherwise it merges the incoming XML onto the local object's XML, parses it, and hands
 * off by object type to a builder that creates or edits the object through the shared manager and
 * data accessor. Builders read parsed fields only through text, number, integer, flag and date,
 * which fall back to empty defaults. A returned object then takes the GID, is updated and has its
 * XML stored; a null return skips that step.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Applies one update of the sync server to the local database: creates, changes or deletes the
 * object its GID names, from the attributes its objectDataXML() writes. Data onto an object that
 * exists is merged as a diff (a full record replaces every field).
 */
class SyncObjectsApplier {

	/**
	 * Shared with every builder. apply rewrites its objectDataXML with the merged XML and turns a
	 * null objectGID into "", so later reads see those values.
	 */
	private final SyncCommandDTO command;
	/**
	 * Both are fetched once, when the applier is built, so one command works against the data
	 * accessor that was current at that moment.
	 */
	private final ObdeTraManager manager = ObdeTraManager.sharedManager();
	private final DataAccessor dataAccessor = manager.getCurrentDataAccessor();

	/**
	 * Only the static apply builds an instance, one per command.
	 */
	private SyncObjectsApplier(SyncCommandDTO command) {
		this.command = command;
	}

	/**
	 * Parse errors, failed casts and failures inside the manager all end here. The update is
	 * logged with its GID and dropped, and the caller is not told.
	 */
	static void apply(SyncCommandDTO command) {
		try {
			new SyncObjectsApplier(command).apply();
		} catch (Exception e) {
			Log.e("SyncObjectsApplier", "update of " + command.objectGID + " not applied", e);
		}
	}

	private void apply() {
		// Null when no local object has this GID, which makes each builder create a new one.
		Object local = object(command.objectGID);
		// App settings are never matched by GID: the user's own record is the target, whatever the
		// lookup found.
		if (command.objectType == SyncObject.SyncObjectTypeEnum.SyncObjectAppSettings) {
			local = manager.getUser().getAppSettings();
		}
		// Delete needs no data, so it runs before the XML is touched.
		if (command.commandId == Sync.SyncCommandEnum.SyncCommandDelete) {
			delete(local);
			return;
		}
		// A diff, or any update command, is merged onto the local object's current XML. With no
		// local SyncObject, the incoming XML is used as it is.
		if (local instanceof SyncObject && (command.objectDataType == Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeDiff || command.commandId == Sync.SyncCommandEnum.SyncCommandUpdate)) {
			String merged = XMLReader.applyDiffXML(command.objectDataXML, ((SyncObject) local).objectDataXML());
			// A null merge result leaves the incoming XML unchanged.
			if (merged != null) command.objectDataXML = merged;
		}
		// Nothing is created or changed when the data cannot be parsed.
		if (!command.parseObjectDataXML()) return;
		// Kept non-null so setGID below never receives null.
		command.objectGID = command.objectGID == null ? "" : command.objectGID;
		SyncObject saved;
		// The local object is cast to the type the command names. A GID that points at an object
		// of another type throws ClassCastException, which the static apply catches.
		switch (command.objectType) {
			case SyncObject.SyncObjectTypeEnum.SyncObjectAccount: saved = account((Account) local); break;
			case SyncObject.SyncObjectTypeEnum.SyncObjectTransaction: saved = transaction((Transaction) local); break;
			case SyncObject.SyncObjectTypeEnum.SyncObjectBudget: saved = budget((Budget) local); break;
			case SyncObject.SyncObjectTypeEnum.SyncObjectScheduledTransaction: saved = scheduled((ScheduledTransactionHandler) local); break;
			case SyncObject.SyncObjectTypeEnum.SyncObjectCategory: saved = category((Category) local); break;
			case SyncObject.SyncObjectTypeEnum.SyncObjectPayee: saved = payee((Payee) local); break;
			case SyncObject.SyncObjectTypeEnum.SyncObjectAppSettings: saved = appSettings((AppSettings) local); break;
			case SyncObject.SyncObjectTypeEnum.SyncObjectCustomReport: saved = report((CustomReport) local); break;
			// Any other object type is read as a key-and-value settings record.
			default: saved = settings(); break;
		}
		// appSettings and settings save what they change and return null. Builders that skip an
		// update return the local object, which may be null.
		if (saved != null) {
			// A newly created object takes the server's GID here, so the next command for it finds
			// it by GID.
			saved.setGID(command.objectGID);
			manager.updateEntity(saved);
			saved.saveObjectDataXML();
		}
	}

	/**
	 * Dispatches on the object's runtime class. Anything else, including null and AppSettings,
	 * matches no branch, so the delete does nothing.
	 */
	private void delete(Object local) {
		if (local instanceof Account) manager.deleteAccount((Account) local);
		else if (local instanceof Transaction) manager.deleteTransaction((Transaction) local);
		else if (local instanceof Budget) manager.deleteBudget((Budget) local);
		else if (local instanceof ScheduledTransactionHandler) manager.deleteScheduledTransactionHandler((ScheduledTransactionHandler) local);
		else if (local instanceof Category) manager.deleteCategory((Category) local);
		else if (local instanceof Payee) manager.deletePayee((Payee) local);
		else if (local instanceof CustomReport) manager.deleteCustomReport((CustomReport) local);
	}

	/**
	 * The account kind is chosen only when creating. After that every field is overwritten from
	 * the data, so absent fields become "", 0 or false.
	 */
	private Account account(Account account) {
		String type = text("type");
		String name = text("name");
		if (account == null) {
			User user = manager.getUser();
			// Any type text other than credit, cheque or saving, including empty, gives a cash
			// account.
			account = type.equals(Account.ACCOUNT_TYPE_CREDIT_NAME) ? dataAccessor.createCreditCardAccountForUser(user, name)
					: type.equals(Account.ACCOUNT_TYPE_BANK_CHEQUE_NAME) ? dataAccessor.createBankChequeAccountForUser(user, name)
					: type.equals(Account.ACCOUNT_TYPE_BANK_SAVING_NAME) ? dataAccessor.createBankSavingAccountForUser(user, name)
					: dataAccessor.createCashAccountForUser(user, name);
		}
		account.setName(name);
		account.setInfo(text("info"));
		account.setOpeningBalance(number("opening_balance"));
		account.setCurrencyName(text("currency"));
		account.setBalanceDisplayMode(integer("balanceDisplayMode"));
		account.setClearTransactionOnCreation(flag("clearTransactionOnCreation"));
		account.setDisplayOrder(integer("display_order"));
		account.setHidden(flag("hidden"));
		account.setEnableCheckbookRegister(flag("enableCheckbookRegister"));
		// Credit limit, payment day and info panel mode are read only for credit accounts; other
		// accounts keep their current values.
		if (type.equals(Account.ACCOUNT_TYPE_CREDIT_NAME)) {
			account.setCreditLimit(number("credit_limit"));
			account.setCreditPaymentDayNumber(integer("credit_payment_day_number"));
			account.setInfoDisplayMode(integer("info_panel_mode"));
		}
		// The opening balance may have changed, so the cached balance is dropped.
		account.invalidateBalanceCache();
		return account;
	}

	/**
	 * Each side of a transfer arrives as its own record; only the withdraw side can edit an
	 * existing transfer.
	 */
	private Transaction transaction(Transaction t) {
		String type = text("type");
		Account account = (Account) object(text("account_gid"));
		Account other = (Account) object(text("to_account_gid"));
		// The sign comes from the type, not the stored amount: "-12.5" gives 12.5.
		double amount = Math.abs(number("amount"));
		Date date = date("date");
		List<Category> categories = new ArrayList<Category>();
		List<Double> money = new ArrayList<Double>();
		categories(categories, money);
		String desc = text("desc");
		String payee = text("payeeName");
		// An unknown account ends the update with null, so apply saves nothing.
		if (account == null) return null;
		if (type.equals(Transaction.TRANSACTION_TYPE_TRANSFER_WITHDRAW_NAME) || type.equals(Transaction.TRANSACTION_TYPE_TRANSFER_DEPOSIT_NAME)) {
			boolean deposit = type.equals(Transaction.TRANSACTION_TYPE_TRANSFER_DEPOSIT_NAME);
			Transaction twin = (Transaction) object(text("to_transaction_gid"));
			// Without the other account nothing is done. A deposit side is used only when neither
			// it nor its twin exists locally, since then the whole transfer is created from it;
			// otherwise it is left as it is.
			if (other == null || (deposit && (t != null || twin != null))) return t;
			// For a deposit record, the record's own account receives the money and the other
			// account sends it, so from and to swap.
			Account from = deposit ? other : account;
			Account to = deposit ? account : other;
			// Only the withdraw side supplies an exchange rate; a deposit passes null.
			Double rate = deposit ? null : number("exchange_rate");
			if (t == null) {
				t = manager.createTransferTransactionFromAccount(from, to, desc, text("notes"), amount, rate, 0.0, date, categories, null);
				// For a deposit record, the recipient side becomes t, so the incoming GID lands on
				// the deposit.
				if (deposit) t = t.getRecipientTransaction();
				// The other side is the twin. It takes to_transaction_gid when one is given, so
				// the twin's own record later finds it instead of creating a second transfer.
				Transaction created = deposit ? t.getSenderTransaction() : t.getRecipientTransaction();
				if (created != null && text("to_transaction_gid").length() > 0) {
					created.setGID(text("to_transaction_gid"));
					manager.updateEntity(created);
				}
			} else {
				// Only a withdraw record reaches here, since a deposit with a local copy returned
				// above.
				manager.editTransferWithdrawTransaction(t, from, to, desc, text("notes"), amount, rate, 0.0, date, categories, null);
			}
		} else if (type.equals(Transaction.TRANSACTION_TYPE_RECONCILE_NAME)) {
			// Reconcile uses the signed reconcileAmount, not the absolute amount.
			if (t == null) t = manager.createReconcileTransactionForAccountWithBallance(account, desc, text("notes"), number("reconcileAmount"), date);
			else manager.editReconcileTransaction(t, account, desc, text("notes"), number("reconcileAmount"), date);
		} else if (type.equals(Transaction.TRANSACTION_TYPE_REFUND_NAME)) {
			// Only the first linked withdraw is used; with no link the refund is tied to none.
			ArrayList<Object> withdraws = command.propertiesDictsArrayForPath("withdrawTransactionsLinks.withdrawTransaction");
			Transaction refunded = withdraws.isEmpty() ? null : (Transaction) object((String) ((HashMap<?, ?>) withdraws.get(0)).get("objectGID"));
			if (t == null) t = manager.createRefundTransactionForAccount(account, refunded, desc, payee, amount, 0.0, date, categories, money, null, null);
			else manager.editRefundTransaction(t, refunded, account, desc, payee, amount, 0.0, date, categories, money, null, null);
		} else {
			// Every remaining type except an expense is applied as a deposit.
			boolean withdraw = type.equals(Transaction.TRANSACTION_TYPE_EXPENSE_NAME);
			// An empty checkbook number becomes 0.
			Long checkbook = Long.valueOf(integer("checkbookNumber"));
			if (t == null) {
				t = withdraw ? manager.createWithdrawTransactionForAccount(account, desc, payee, amount, 0.0, date, categories, money, checkbook, null)
						: manager.createDepositTransactionForAccount(account, desc, payee, amount, 0.0, date, categories, money, checkbook, null);
			} else if (withdraw) {
				manager.editWithdrawTransaction(t, account, desc, payee, amount, 0.0, date, categories, money, checkbook, null);
			} else {
				manager.editDepositTransaction(t, account, desc, payee, amount, 0.0, date, categories, money, checkbook, null);
			}
		}
		t.setNotes(text("notes"));
		// Status changes only when the data has the key. Reconciled and flags are always
		// overwritten, so an absent key clears them.
		if (command.objectDataDict.containsKey("status")) t.setStatus(integer("status"));
		t.setReconciled(flag("reconciled"));
		t.setFlags(integer("flags"));
		return t;
	}

	/**
	 * Accounts and categories whose GIDs are unknown locally are dropped. A repeatable budget uses
	 * duration and its units; other budgets use the end date.
	 */
	private Budget budget(Budget budget) {
		List<Account> accounts = new ArrayList<Account>();
		for (Object item : command.propertiesDictsArrayForPath("accounts.account")) {
			Object account = object((String) ((HashMap<?, ?>) item).get("objectGID"));
			if (account != null) accounts.add((Account) account);
		}
		List<Category> categories = new ArrayList<Category>();
		for (Object item : command.propertiesDictsArrayForPath("categories.category")) {
			Object category = object((String) ((HashMap<?, ?>) item).get("objectGID"));
			if (category != null) categories.add((Category) category);
		}
		int units = DateHelper.convertIOSUnitToAndroidUnit(integer("durationUnits"));
		boolean repeatable = flag("isRepeatable");
		String name = text("name");
		double balance = number("openingBalance");
		if (budget == null && repeatable) {
			budget = manager.createRepeatableBudgetWithName(name, text("notes"), "", balance, text("currencyName"), accounts, categories, date("startDate"), integer("duration"), units, flag("transferUnusedMoney"), false);
		} else if (budget == null) {
			budget = manager.createBudgetWithName(name, text("notes"), "", balance, text("currencyName"), accounts, categories, date("startDate"), date("endDate"));
		} else if (repeatable) {
			manager.updateRepeatableBudget(budget, name, text("notes"), "", balance, text("currencyName"), accounts, categories, date("startDate"), integer("duration"), units, flag("transferUnusedMoney"), false);
		} else {
			manager.updateBudget(budget, name, text("notes"), "", balance, text("currencyName"), accounts, categories, date("startDate"), date("endDate"));
		}
		return budget;
	}

	/**
	 * The categories the data names, each with its amount.
	 */
	private void categories(List<Category> categories, List<Double> money) {
		for (Object item : command.propertiesDictsArrayForPath("categories.category")) {
			Category category = (Category) object((String) ((HashMap<?, ?>) item).get("objectGID"));
			// Both lists fill in step, so money.get(i) belongs to categories.get(i). An unknown
			// category GID drops its amount too, and amounts lose their sign.
			if (category != null) {
				categories.add(category);
				money.add(Math.abs(Double.parseDouble((String) ((HashMap<?, ?>) item).get("amount"))));
			}
		}
	}

	/**
	 * Credit-type records and records whose account GID is unknown are not applied, and the local
	 * handler comes back unchanged. A transfer also needs a known recipient account.
	 */
	private ScheduledTransactionHandler scheduled(ScheduledTransactionHandler handler) {
		String type = text("type");
		Account account = (Account) object(text("accountGID"));
		if (account == null || type.equals(ScheduledTransactionHandler.SCHEDULED_TRANSACTION_TYPE_CREDIT_NAME)) return handler;
		List<Category> categories = new ArrayList<Category>();
		List<Double> money = new ArrayList<Double>();
		categories(categories, money);
		boolean repeatable = flag("isRepeatable");
		Date execute = date("executeDate");
		int duration = integer("duration");
		int units = DateHelper.convertIOSUnitToAndroidUnit(integer("durationUnits"));
		double amount = number("amount");
		String desc = text("desc");
		if (type.equals(ScheduledTransactionHandler.SCHEDULED_TRANSACTION_TYPE_TRANSFER_NAME)) {
			Account to = (Account) object(text("recipientAccountGID"));
			if (to == null) return handler;
			// A new handler gets its GID and account first, then goes through the same update as
			// an existing one, so both paths end with the data's values.
			if (handler == null) handler = created(dataAccessor.createScheduledTransferTransactionHandlerIsRepeatable(repeatable, execute, to, duration, units, desc, text("notes"), categories, amount, text("currencyName"), 0.0, flag("autoPay")), account);
			manager.updateScheduledTransferTransaction(handler, account, to, repeatable, execute, duration, units, 0, desc, text("notes"), categories, amount, text("currencyName"), 0.0, flag("autoPay"));
		} else if (type.equals(ScheduledTransactionHandler.SCHEDULED_TRANSACTION_TYPE_INCOME_NAME)) {
			// No payee is given at creation; the update that follows sets it from payeeName.
			if (handler == null) handler = created(dataAccessor.createScheduledDepositTransactionHandlerIsRepeatable(repeatable, execute, duration, units, desc, null, categories, money, amount, 0.0, flag("autoPay")), account);
			manager.updateScheduledDepositTransaction(handler, account, repeatable, execute, duration, units, 0, desc, text("payeeName"), categories, money, amount, 0.0, flag("autoPay"));
		} else {
			if (handler == null) handler = created(dataAccessor.createScheduledWithdrawTransactionHandlerIsRepeatable(repeatable, execute, duration, units, desc, null, categories, money, amount, 0.0, text("currencyName"), flag("autoPay")), account);
			manager.updateScheduledWithdrawTransaction(handler, account, repeatable, execute, duration, units, 0, desc, text("payeeName"), categories, money, amount, 0.0, text("currencyName"), flag("autoPay"));
		}
		// An empty lastExecuteDate gives null, and an empty executesCount gives 0.
		handler.setNotes(text("notes"));
		handler.setLastExecuteDate(date("lastExecuteDate"));
		handler.setExecutesCount(integer("executesCount"));
		handler.setDisableExecution(flag("disableExecution"));
		return handler;
	}

	/**
	 * Sets the command's GID and the account id on a newly created handler before its first
	 * update, and returns it for inline use.
	 */
	private ScheduledTransactionHandler created(ScheduledTransactionHandler handler, Account account) {
		handler.setGID(command.objectGID);
		handler.setAccountId(account.getId());
		return handler;
	}

	/**
	 * Type is set only at creation; an existing category keeps its type and gets a new name, image
	 * and parent.
	 */
	private Category category(Category category) {
		Category parent = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(text("parentCategoryGID"));
		if (category == null) {
			category = manager.createCategoryForUser(manager.getUser(), text("name"), text("imageFilename"), parent, integer("type"));
		} else {
			manager.updateDontChangeOrderCategory(category, text("name"), text("imageFilename"), parent);
		}
		// Display order comes from the data, even though the update call above leaves order alone.
		category.setDisplayOrder(integer("displayOrder"));
		// The deleted flag is copied like any other field; the category is not removed here.
		category.setDeleted(flag("deleted"));
		return category;
	}

	/**
	 * A payee that a transaction of this sync already brought by name takes the incoming GID.
	 */
	private Payee payee(Payee payee) {
		// With no GID match, the first local payee with the same name is taken. Example: a local
		// "Shop" under another GID is reused, and apply then gives it the incoming GID.
		for (Payee named : manager.getUser().getPayees()) {
			if (payee == null && named.getName().equals(text("name"))) payee = named;
		}
		// A new payee is created only when neither GID nor name matched.
		if (payee == null) return manager.createPayeeForUser(manager.getUser(), text("name"));
		manager.updatePayee(payee, text("name"));
		return payee;
	}

	/**
	 * The user's own settings take the other device's values and display orders; they keep their GID.
	 */
	private SyncObject appSettings(AppSettings settings) {
		settings.setDefaultCurrency(text("defaultCurrency"));
		settings.setCurrenciesToDisplay(text("currenciesToDisplay"));
		settings.setClearTransactionOnCreation(flag("clearTransactionOnCreation"));
		settings.setShowRunningBalance(flag("showRunningBalance"));
		settings.setShowCurrencySymbol(flag("showCurrencySymbol"));
		settings.setShowMinusSignForNegative(flag("showMinusSignForNegative"));
		settings.setTransactionDescriptionDisplayMode(integer("transactionDescriptionDisplayMode"));
		// Each entry pairs a GID with an order. Accounts and budgets get that display order and
		// are saved; unknown GIDs are skipped.
		for (String path : new String[] { "accountsOrder.account", "budgetsOrder.budget" }) {
			for (Object item : command.propertiesDictsArrayForPath(path)) {
				Object object = object((String) ((HashMap<?, ?>) item).get("objectGID"));
				Integer order = Integer.valueOf((String) ((HashMap<?, ?>) item).get("order"));
				if (object instanceof Account) ((Account) object).setDisplayOrder(order);
				if (object instanceof Budget) ((Budget) object).setDisplayOrder(order);
				if (object != null) manager.updateEntity(object);
			}
		}
		// Saved here with null returned, so apply neither sets its GID nor stores its XML.
		manager.updateEntity(settings);
		return null;
	}

	private CustomReport report(CustomReport report) {
		// A new report is tied to the current user.
		if (report == null) {
			report = dataAccessor.createCustomReport();
			report.setUser(manager.getUser());
		}
		report.setName(text("name"));
		report.setPredefinedReportType(integer("predefinedReportType"));
		report.setPredefinedDatesPeriod(integer("predefinedDatesPeriod"));
		report.setFromDate(date("fromDate"));
		report.setToDate(date("toDate"));
		report.setMainDataType(integer("mainDataType"));
		report.setChartType(integer("chartType"));
		report.setChartOptions(integer("chartOptions"));
		// Converted with the same unit mapping as budget and scheduled durations.
		report.setBreakdownPeriod(DateHelper.convertIOSUnitToAndroidUnit(integer("breakdownPeriod")));
		report.setIncludeSheduledTransactions(flag("includeSheduledTransactions"));
		// Filters are read from the raw, possibly merged, XML rather than from the parsed fields,
		// then stored as bytes.
		report.setFiltersArray(report.convertArrayListToByteArray(CustomReport.parseFiltersFromReportXML(command.objectDataXML)));
		// Only saved reports are synced.
		report.setReportSaved(true);
		return report;
	}

	/**
	 * The user's settings record (key and value): the protection password.
	 */
	private SyncObject settings() {
		// Any other key is ignored. The password is saved on the user directly and null is
		// returned, so apply saves nothing more.
		if ("protectionPassword".equals(text("key"))) {
			User user = manager.getUser();
			user.setProtectionPassword(text("value"));
			manager.updateEntity(user);
		}
		return null;
	}

	/**
	 * Null means no local object has this GID, and every builder reads it that way.
	 */
	private static Object object(String gid) {
		return DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid);
	}

	/**
	 * Missing and non-string values read as "", which gives each reader its default: 0.0, 0, false
	 * or null.
	 */
	private String text(String key) {
		Object value = command.objectDataDict.get(key);
		return value instanceof String ? (String) value : "";
	}

	private double number(String key) {
		// Non-numeric text throws NumberFormatException, which the static apply catches.
		return text(key).length() == 0 ? 0.0 : Double.parseDouble(text(key));
	}

	/**
	 * Needs whole-number text: "3" gives 3, while "3.0" throws NumberFormatException.
	 */
	private int integer(String key) {
		return text(key).length() == 0 ? 0 : Integer.parseInt(text(key));
	}

	private boolean flag(String key) {
		// Only exactly "1" is true; "true" or "yes" read as false.
		return text(key).equals("1");
	}

	private Date date(String key) {
		// Parsed in Sync.SYNC_DATE_FORMAT. Empty text gives null, not a default date.
		return text(key).length() == 0 ? null : DateHelper.dateFromString(text(key), Sync.SYNC_DATE_FORMAT);
	}
}
