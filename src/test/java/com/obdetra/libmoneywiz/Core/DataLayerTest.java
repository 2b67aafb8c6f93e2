/*
 * Robolectric tests of the library core. Each test starts from a restarted process, and setUp
 * brings up its context, its database and then its shared manager, in that order. Tests create
 * accounts, categories, transactions and budgets through the manager. They then check displayed
 * balances and the rows that a separate read-only SQLite connection finds in the database file.
 * They also check notifications reaching a registered observer, the period arithmetic of a
 * repeating budget, and that data saved before a second setUp is still there after it.
 */
package com.obdetra.libmoneywiz.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdetra.AppProcess;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library as the app starts it: shipped database, current user, an account and an expense read back from SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private ObdeTraManager manager;

	@Before
	public void setUp() {
		AppProcess.restart();
		// The context is set before initializeDB, and database() later takes the file path from
		// that same context.
		AppDelegate.currentContext = RuntimeEnvironment.getApplication();
		AppDelegate.initializeDB();
		manager = ObdeTraManager.sharedManager();
		manager.complexInit();
	}

	private SQLiteDatabase database() {
		// A second, read-only connection to the file, so the checks see what was stored rather
		// than the manager's objects. The caller closes it, as the test does in its finally block.
		String path = AppDelegate.getContext().getDatabasePath("obdetra.sql").getPath();
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}

	@Test
	public void cashAccountWithExpenseReadsBackFromTheDatabase() {
		User user = manager.getUser();
		assertNotNull(user.getId());

		Account account = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		Category food = manager.createCategoryForUser(user, "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		Transaction expense = manager.createWithdrawTransactionForAccount(account, "Lunch", "Cafe", 12.5, 0.0, new Date(),
				Arrays.asList(food), Arrays.asList(12.5), null, null);
		// Saves before the direct queries below, which read the file and not the manager.
		manager.saveData();

		// Opening 100.0 minus the 12.5 expense gives 87.5.
		assertEquals(87.5, manager.displayBalanceForAccount(account), 0.001);
		SQLiteDatabase db = database();
		try {
			// openingBalance still holds 100.0 after the expense, the type is stored as the string
			// "CashAccount", and user holds the owner's id.
			Cursor c = db.rawQuery("select a.openingBalance, a.accountType, a.user from Account a where a.id=?", new String[] { account.getId().toString() });
			assertTrue(c.moveToFirst());
			assertEquals(100.0, c.getDouble(0), 0.001);
			assertEquals("CashAccount", c.getString(1));
			assertEquals(user.getId().longValue(), c.getLong(2));
			c.close();

			// The expense was passed as 12.5 but is stored signed, as -12.5.
			c = db.rawQuery("select t.amount, t.desc, p.name from Transactions t join Payee p on p.id=t.payee where t.id=?", new String[] { expense.getId().toString() });
			assertTrue(c.moveToFirst());
			assertEquals(-12.5, c.getDouble(0), 0.001);
			assertEquals("Lunch", c.getString(1));
			assertEquals("Cafe", c.getString(2));
			c.close();

			// The category split is stored with the same negative sign; one category gives exactly
			// one row.
			c = db.rawQuery("select ca.amount, cat.name from CategoryAssigment ca join Category cat on cat.id=ca.category where ca.transactionid=?", new String[] { expense.getId().toString() });
			assertTrue(c.moveToFirst());
			assertEquals(-12.5, c.getDouble(0), 0.001);
			assertEquals("Food", c.getString(1));
			assertEquals(1, c.getCount());
			c.close();
		} finally {
			db.close();
		}
	}

	@Test
	public void transferMovesMoneyBothWaysAndDeletingOneLegRemovesBoth() {
		Account cash = manager.createCashAccountWithName("Cash", "", 50.0, "USD", true, null, false, true);
		Account bank = manager.createBankSavingAccountWithName("Savings", "", 200.0, "USD", true, false, null, false, true);
		Transaction sent = manager.createTransferTransactionFromAccount(bank, cash, "Withdrawal", "", 30.0, 1.0, 0.0, new Date(), null, null);
		// 30.0 moves from bank to cash: cash goes from 50 to 80 and bank from 200 to 170.
		assertEquals(80.0, manager.displayBalanceForAccount(cash), 0.001);
		assertEquals(170.0, manager.displayBalanceForAccount(bank), 0.001);
		Transaction received = sent.getRecipientTransaction();
		assertEquals(cash.getId(), received.getAccount().getId());

		// Deleting only the receiving leg restores both balances and also removes the sending
		// transaction from the database.
		manager.deleteTransaction(received);
		assertEquals(50.0, manager.displayBalanceForAccount(cash), 0.001);
		assertEquals(200.0, manager.displayBalanceForAccount(bank), 0.001);
		assertNull(DatabaseLayer.getSharedLayer().getTransactionById(sent.getId()));
	}

	@Test
	public void observersHearCreatedTransactionsUntilRemoved() {
		final List<String> heard = new ArrayList<String>();
		NotificationObserver observer = new NotificationObserver() {
			public void notifDetected(String name, Object object, Object userInfo) {
				heard.add(name);
			}
		};
		ObdeTraManager.addObserver(observer, "MWM_EVENT_TRANSACTION_CREATED");
		Account account = manager.createCashAccountWithName("Wallet", "", 0.0, "USD", true, null, false, true);
		manager.createDepositTransactionForAccount(account, "Salary", "", 10.0, 0.0, new Date(), null, null, null, null);
		// Exactly one entry: creating the account produced nothing under this name, and the
		// deposit produced one notification.
		assertEquals(Arrays.asList("MWM_EVENT_TRANSACTION_CREATED"), heard);

		ObdeTraManager.removeObserver(observer);
		manager.createDepositTransactionForAccount(account, "Bonus", "", 5.0, 0.0, new Date(), null, null, null, null);
		// Once the observer is removed, the second deposit adds nothing, so the count stays 1.
		assertEquals(1, heard.size());
	}

	@Test
	public void periodsOfABudgetRepeatingEveryTwoWeeksSpanTwoWeeks() {
		Account account = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		Category food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		// The start is 20 days ago with the time of day cleared.
		Date start = DateHelper.timelessDateFromDate(DateHelper.dateWithStartDate(new Date(), Calendar.DATE, -20));
		Budget budget = manager.createRepeatableBudgetWithName("Food", "", "", 100.0, "USD", Arrays.asList(account), Arrays.asList(food), start, 14, Calendar.DATE, false, false);

		// Periods count from 0 in 14-day steps. Period 0 spans days -20 to -6 and period 1 spans
		// -6 to +8, so today is in period 1. Period 1 starts at start + 14 and ends at start + 28,
		// the start of the next period.
		assertEquals(1, budget.periodNumberForDate(new Date()));
		assertEquals(DateHelper.dateWithStartDate(start, Calendar.DATE, 14), budget.startDateForPeriodNum(1));
		assertEquals(DateHelper.dateWithStartDate(start, Calendar.DATE, 28), budget.endDateForPeriodNum(1));
	}

	@Test
	public void aNewProcessReopensTheStoredDatabaseInsteadOfTheShippedOne() {
		Long userId = manager.getUser().getId();
		manager.createCashAccountWithName("Kept", "", 42.0, "EUR", true, null, false, true);
		manager.saveData();

		// Calling setUp again restarts the process and reopens the database. The same user id and
		// the single saved "Kept" account with 42.0 show that the stored file was reopened.
		setUp();
		assertEquals(userId, manager.getUser().getId());
		List<Account> accounts = manager.getUser().getAccounts();
		assertEquals(1, accounts.size());
		assertEquals("Kept", accounts.get(0).getName());
		assertEquals(42.0, manager.displayBalanceForAccount(accounts.get(0)), 0.001);
	}
}
