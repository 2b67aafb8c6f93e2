/*
 * Drives an account's register screen and the transaction forms it opens under Robolectric, on a
 * 360x800dp screen, the way a user would: tapping buttons, picking list rows, typing into fields
 * and handing picker results back. Every test starts from a fresh app that holds a Wallet cash
 * account with 100 in the default currency and a Food expense category. Each test then creates
 * data through the manager or through the forms, and checks both what is stored, including
 * balances, and what the register rows show. Screens are chained by hand: next() takes the intent
 * an activity asked to start, start() builds that activity from it, and back() passes the finished
 * picker's result to its caller. Register work done on search threads is awaited with until(),
 * which idles the main looper over and over for up to about four seconds.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Scheduled.Expense.CreateScheduledWithdrawTransactionActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.AdjustBalance.ReconcileTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.DepositTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Refund.RefundTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.RefundFromIncome.RefundFromIncomeTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.TransferTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.CustomUi.CustomNumpad.AbstractCustomKeyboard;
import com.obdetra.androidphone.MainContentViewController.Accounts.AccountTransactionsContentViewActivity;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.MainContentViewController.Accounts.TransactionsTableView.TransactionsTableViewCell;
import com.obdetra.androidphone.MainContentViewController.Scheduled.ScheduledTransactionsContentViewActivity;
import com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck.CheckAccountsActivity;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencyTableViewController;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.ObjectTables.History.StringHistoryItemsActivity;
import com.obdetra.androidphone.ObjectTables.Payees.SelectTable.SelectPayeesViewActivity;
import com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity;
import com.obdetra.androidphone.ObjectTables.TransactionImages.ImagesViewerActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17-34: an account's register and the transaction forms, driven from the register as a user would, on a tall phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TransactionsJobsTest {
	/**
	 * Data manager, rebuilt in setUp before every test; every store and balance check in the tests
	 * reads through it.
	 */
	private ObdeTraManager manager;
	/**
	 * Cash account opened with 100, so expected balances such as 1100 after a 1000 income are this
	 * opening amount plus the test's own movements.
	 */
	private Account wallet;
	/**
	 * Expense category that expense() puts the whole amount on; refund tests expect it to be the
	 * one category still offered.
	 */
	private Category food;

	@Before
	public void setUp() {
		// Must run first: the account and the category below are created through this manager, and
		// currency() reads its user settings.
		manager = freshApp();
		wallet = manager.createCashAccountWithName("Wallet", "", 100.0, currency(), true, null, false, true);
		food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
	}

	// ------- helpers ------------------------------------------------------------

	private String currency() {
		// The user's default currency; tests that need a second currency take EUR when this is
		// USD, and USD otherwise.
		return manager.getUser().getAppSettings().getDefaultCurrency();
	}

	/** Runs the main looper (and its delayed posts) until the search threads have delivered. */
	static String shown = "";

	/**
	 * Polls the condition after each round of looper idling and fails with an AssertionError after
	 * about four seconds of real time. The message carries the static shown text, which some
	 * conditions fill in before they return so that a timeout reports what the register displayed.
	 * The condition is first checked after one idle round, never before.
	 */
	private static void until(BooleanSupplier condition) {
		// The deadline is wall-clock time, while idleFor moves only the looper's simulated clock;
		// worker threads get real time only through the short sleeps between rounds.
		long end = System.currentTimeMillis() + 4000;
		while (true) {
			// Runs every task posted to the main looper, including delayed posts that fall due
			// within the next 500ms of simulated time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; shown: " + shown);
			try {
				// A real pause that gives search threads a chance to post their results before the
				// next idle round.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Rethrown unchecked so that until(), and the lambdas that call it, need no throws
				// clause.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * which is one of the DialogInterface.BUTTON_ constants; the latest dialog must be an
	 * AlertDialog, or the cast throws ClassCastException.
	 */
	private static void tapDialogButton(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		// Idles so that the button handler's effects, such as a store change, a finish or a new
		// dialog, are visible to the next assertion.
		idleNow();
	}

	private static Dialog dialog() {
		// Returns the most recently shown dialog, which can still be an older one when nothing new
		// appeared; the long-press test relies on that to prove no sheet opened.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Climbs from the view showing the text to the child that sits directly in an AdapterView, so
	 * that list positions can be taken from it. A missing text fails the assertion, and a view
	 * with no AdapterView ancestor ends in a ClassCastException once the climb reaches a parent
	 * that is not a View.
	 */
	private static View rowOf(View root, String text) {
		View v = withText(root, text);
		assertNotNull("no row '" + text + "'", v);
		while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		return v;
	}

	/** Taps the list row that shows text. */
	private static void tapRow(View root, String text) {
		View row = rowOf(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// The position comes from the list itself, so header rows and scrolling are taken into
		// account; for example, a row under two headers gets position 2 or higher.
		int position = list.getPositionForView(row);
		// Goes through the list's item-click listener with the same position and id a real tap
		// would pass.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idleNow();
	}

	/** Long-presses the register row that shows text and taps option in its options sheet. */
	private static void rowOption(Activity register, String text, String option) {
		View row = rowOf(root(register), text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		// Calls the list's long-click listener directly with the row's position and id, as a long
		// press would; a list with no such listener gives a NullPointerException.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		idleNow();
		// The options sheet is a dialog, so the option is picked by its text in that dialog.
		tapInDialog(option);
	}

	private static Intent next(Activity from, Class<?> expected) {
		// Each call takes the next pending intent off the shadow's queue, so a second call sees a
		// later start or null.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", started);
		// Compares class names, so the test fails as soon as a different screen is started.
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and becoming visible, so its
		// views are laid out before the test reads them.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return start(cls, next(from, cls));
	}

	/** Hands a finished picker's result back to the screen that started it with request. */
	private static void back(Activity from, Intent request, Activity picker) {
		// The picker must have called finish; its result code and result intent are then read from
		// its shadow.
		assertTrue(picker.isFinishing());
		// Delivers the picker's result to the caller's onActivityResult under the request code of
		// the intent that started the picker.
		shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idleNow();
	}

	private AccountTransactionsContentViewActivity openRegister(Account account) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountTransactionsContentViewActivity.class);
		// The register gets the account itself and its name as the title, as extras on the start
		// intent.
		intent.putExtra("selectedAccount", account);
		intent.putExtra("lblTitle", account.getName());
		AccountTransactionsContentViewActivity register = Robolectric.buildActivity(AccountTransactionsContentViewActivity.class, intent).setup().get();
		// Waits until the number of visible cells equals the account's stored transaction count,
		// since rows arrive asynchronously. For an account with no transactions this already holds
		// while zero cells are shown. On timeout, shown reads like "[Lunch]1": the descriptions
		// followed by the expected count.
		until(() -> { shown = descs(register).toString() + account.transactionsHistoryCount(); return rows(register).size() == account.transactionsHistoryCount(); });
		return register;
	}

	/** Taps "+" and a title in the new-transaction sheet; returns the form the register starts. */
	private static <T extends Activity> T newTransaction(Activity register, String title, Class<T> form) {
		register.findViewById(R.id.btnNewTransaction).performClick();
		// title has to be an entry of the new-transaction sheet, such as "Expense", "Income",
		// "Transfer" or "Balance adjustment".
		tapInDialog(title);
		return follow(register, form);
	}

	private static List<TransactionsTableViewCell> rows(Activity register) {
		List<TransactionsTableViewCell> rows = new ArrayList<TransactionsTableViewCell>();
		for (View v : views(root(register), new ArrayList<View>())) {
			// Only cells that are shown are counted, so hidden or detached cells in the view tree
			// do not inflate the row count.
			if (v instanceof TransactionsTableViewCell && v.isShown()) rows.add((TransactionsTableViewCell) v);
		}
		return rows;
	}

	private static List<String> descs(Activity register) {
		List<String> descs = new ArrayList<String>();
		// Descriptions come in the order the rows appear in the view tree, which is what the sort
		// and search tests compare against.
		for (TransactionsTableViewCell row : rows(register)) descs.add(text(row, R.id.descLabel));
		return descs;
	}

	private List<Transaction> stored(Account account) {
		// Reads the stored history rather than the screen. Tests index it by position, for example
		// expecting a duplicated expense at index 1, after the original.
		return manager.getCurrentDataAccessor().getTransactionsHistoryForAccount(account);
	}

	private Transaction expense(Account account, String desc, double amount) {
		// Puts the whole amount on Food as a one-entry split. The stored amount is negative, as
		// the -10 expected of a duplicated 10 expense shows.
		return manager.createWithdrawTransactionForAccount(account, desc, "", amount, 0.0, new Date(), Arrays.asList(food), Arrays.asList(amount), null, null);
	}

	private Transaction income(Account account, String desc, double amount) {
		// Income with empty category and share lists, so the transaction has no category; the
		// "none" search relies on that.
		return manager.createDepositTransactionForAccount(account, desc, "", amount, 0.0, new Date(), new ArrayList<Category>(), new ArrayList<Double>(), null, null);
	}

	private static void saveForm(Activity form) {
		done(form);
		// A form that accepts its input finishes itself; a form that refuses the input stays open,
		// which the refusal tests assert instead.
		assertTrue(form.isFinishing());
	}

	/** Opens form in USD on the EUR account, enters 30 with the converted amount left empty and taps Done. */
	private void doneWithEmptyConvertedAmount(Activity form) {
		// Choosing USD on the EUR account is what makes the converted-amount field appear, as the
		// assertion below checks.
		form.findViewById(R.id.transactionCurrencyButton).performClick();
		Intent request = next(form, CurrencyTableViewController.class);
		CurrencyTableViewController currencies = start(CurrencyTableViewController.class, request);
		tapRow(root(currencies), "USD");
		back(form, request, currencies);
		assertTrue(form.findViewById(R.id.transactionConvertedAmountTextField).isShown());
		type(form, R.id.transactionDescTextField, "Back");
		type(form, R.id.transactionAmountTextField, "30");
		// The converted amount is cleared on purpose, so Done has to be refused and the form must
		// stay open.
		type(form, R.id.transactionConvertedAmountTextField, "");
		done(form);
		assertFalse(form.isFinishing());
	}

	private Account euroAccount() {
		// USD becomes the local currency before a EUR account is created, so the account's
		// currency and the local currency differ.
		manager.setLocalCurrency("USD");
		return manager.createCashAccountWithName("Euros", "", 100.0, "EUR", true, null, false, true);
	}

	// ------- jobs ---------------------------------------------------------------

	@Test
	public void job17and18_expenseWithCategoryPayeeAndChequeNumberIsListedWithRunningBalance() {
		// Running balances are switched on so that each register row fills its
		// runningBalanceLabel.
		manager.enableShowAccountBalanceRunning(true);
		// A cheque account, because the checkbook number row is only asserted as shown on this
		// kind of account.
		Account checking = manager.createBankChequeAccountWithName("Checking", "", 100.0, 0, currency(), true, true, 0, "", "", "", "", null, null, false, true);
		AccountTransactionsContentViewActivity register = openRegister(checking);
		WithdrawTransactionViewActivity form = newTransaction(register, "Expense", WithdrawTransactionViewActivity.class);

		form.findViewById(R.id.btnAssignCategories).performClick();
		// Picker round trip: take the started intent, build the picker, tap rows, press Done, then
		// hand its result back to the form.
		Intent request = next(form, SelectCategoriesFlatActivity.class);
		SelectCategoriesFlatActivity categories = start(SelectCategoriesFlatActivity.class, request);
		tapRow(root(categories), "Food");
		categories.findViewById(R.id.btnDone).performClick();
		back(form, request, categories);

		form.findViewById(R.id.btnPayee).performClick();
		request = next(form, SelectPayeesViewActivity.class);
		SelectPayeesViewActivity payees = start(SelectPayeesViewActivity.class, request);
		// A name typed into the payee search and confirmed with Done comes back as the payee, as
		// the next assertion shows.
		type(payees, R.id.txtSearchTxt, "Cafe");
		payees.findViewById(R.id.btnDone).performClick();
		back(form, request, payees);
		assertEquals("Cafe", text(root(form), R.id.transactionPayeeTextField));

		type(form, R.id.transactionDescTextField, "Lunch");
		type(form, R.id.transactionAmountTextField, "12.50");
		assertTrue(form.findViewById(R.id.viewCheckbook).isShown());
		// With no earlier cheques on the account, the next-number button yields 1.
		form.findViewById(R.id.btnNextCheckbook).performClick();
		assertEquals("1", text(root(form), R.id.txtCheckbook));
		saveForm(form);

		List<Transaction> stored = stored(checking);
		assertEquals(1, stored.size());
		Transaction lunch = stored.get(0);
		assertEquals(-12.5, lunch.getAmount(), 0.001);
		assertEquals("Cafe", lunch.getPayee().getName());
		assertEquals("Food", lunch.categoriesArray().get(0).getName());
		assertEquals(1L, lunch.getCheckbookNumber().longValue());
		// 100 opening balance minus the 12.50 expense gives 87.50.
		assertEquals(87.5, manager.displayBalanceForAccount(checking), 0.001);

		// Waits for the register to refresh after the form closes; the running balance text is
		// matched as a substring, so currency signs and formatting around it do not matter.
		until(() -> rows(register).size() == 1 && text(rows(register).get(0), R.id.runningBalanceLabel).contains("87.50"));
		assertEquals("Lunch", text(rows(register).get(0), R.id.descLabel));
	}

	@Test
	public void job19_quickExpenseFromTheMainMenuRemembersItsAccount() {
		ObdeTraActivity menu = start(ObdeTraActivity.class, new Intent(RuntimeEnvironment.getApplication(), ObdeTraActivity.class));
		// A long press on the menu's Accounts button starts a withdraw form flagged as a quick
		// expense, with no register involved.
		menu.findViewById(R.id.btnAccounts).performLongClick();
		Intent request = next(menu, WithdrawTransactionViewActivity.class);
		assertTrue(request.getBooleanExtra("isQuickExpenseTransaction", false));
		WithdrawTransactionViewActivity form = start(WithdrawTransactionViewActivity.class, request);
		type(form, R.id.transactionDescTextField, "Coffee");
		type(form, R.id.transactionAmountTextField, "3");
		saveForm(form);

		// Without choosing an account, the quick expense lands on Wallet, the only account in this
		// test.
		assertEquals(-3.0, stored(wallet).get(0).getAmount(), 0.001);
		// The account used is then remembered as the first quick-expense account.
		assertEquals(wallet.getId(), manager.quickExpenseTransactionAccounts().get(0).getId());
	}

	@Test
	public void job20_incomeRaisesTheBalance() {
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		// The empty hint shows before anything is added, and the button reads "New".
		assertNotNull(withText(root(register), "Tap New to add your first transaction."));
		assertEquals("New", text(root(register), R.id.btnNewTransaction));
		DepositTransactionViewActivity form = newTransaction(register, "Income", DepositTransactionViewActivity.class);
		type(form, R.id.transactionDescTextField, "Salary");
		type(form, R.id.transactionAmountTextField, "1000");
		saveForm(form);

		Transaction salary = stored(wallet).get(0);
		assertEquals("DepositTransaction", salary.getTransactionType());
		assertEquals(1000.0, salary.getAmount(), 0.001);
		// 100 opening balance plus 1000 income gives 1100.
		assertEquals(1100.0, manager.displayBalanceForAccount(wallet), 0.001);
		until(() -> descs(register).contains("Salary"));
	}

	@Test
	public void job21_expenseSplitAcrossTwoAccounts() {
		// A second cash account, named Pocket, with 50, so the split can be checked against two
		// different balances.
		Account card = manager.createCashAccountWithName("Pocket", "", 50.0, currency(), true, null, false, true);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		WithdrawTransactionViewActivity form = newTransaction(register, "Expense", WithdrawTransactionViewActivity.class);
		form.findViewById(R.id.transactionAccountButton).performClick();
		Intent request = next(form, CheckAccountsActivity.class);
		CheckAccountsActivity accounts = start(CheckAccountsActivity.class, request);
		tapRow(root(accounts), "Pocket");
		accounts.findViewById(R.id.btnDone).performClick();
		back(form, request, accounts);
		// The category is created while the form is already open; it still shows up because the
		// category picker is built only afterwards.
		manager.createCategoryForUser(manager.getUser(), "Fun", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		form.findViewById(R.id.btnAssignCategories).performClick();
		request = next(form, SelectCategoriesFlatActivity.class);
		SelectCategoriesFlatActivity categories = start(SelectCategoriesFlatActivity.class, request);
		tapRow(root(categories), "Food");
		tapRow(root(categories), "Fun");
		categories.findViewById(R.id.btnDone).performClick();
		back(form, request, categories);

		type(form, R.id.transactionDescTextField, "Dinner");
		type(form, R.id.transactionAmountTextField, "40");
		done(form);
		// With two accounts and two categories, the first Done does not save; it moves the form to
		// the second step, where the shares are set.
		assertFalse(form.isFinishing());
		assertTrue(form.findViewById(R.id.set2View).isShown());
		idle();
		// On this screen height the last row of each split table has to fit inside the table, so
		// no share row is cut off.
		for (int table : new int[] { R.id.accountsSplitPaymentViewController, R.id.categoriesFlatSplitPaymentViewController }) {
			android.view.ViewGroup rows = (android.view.ViewGroup) form.findViewById(table);
			assertTrue(rows.getChildAt(rows.getChildCount() - 1).getBottom() <= rows.getHeight());
		}
		form.findViewById(R.id.doneButtonStep2).performClick();
		idleNow();
		assertTrue(form.isFinishing());

		// By default 40 is split evenly: 20 from each account, and Wallet's 20 is split as 10 Food
		// and 10 Fun.
		assertEquals(-20.0, stored(wallet).get(0).getAmount(), 0.001);
		assertEquals(-20.0, stored(card).get(0).getAmount(), 0.001);
		assertEquals(Arrays.asList(-10.0, -10.0), stored(wallet).get(0).categoriesMoneyArray());
		// Balances: Wallet 100 - 20 = 80, Pocket 50 - 20 = 30.
		assertEquals(80.0, manager.displayBalanceForAccount(wallet), 0.001);
		assertEquals(30.0, manager.displayBalanceForAccount(card), 0.001);
	}

	@Test
	public void job21_calculatorKeepsTheRunningTotalThroughAZero() {
		WithdrawTransactionViewActivity form = newTransaction(openRegister(wallet), "Expense", WithdrawTransactionViewActivity.class);
		View keyboard = form.findViewById(R.id.viewCustomKbrd);
		((AbstractCustomKeyboard) keyboard).setSource((EditText) form.findViewById(R.id.transactionAmountTextField));
		keyboard.setVisibility(View.VISIBLE);
		idle();
		((ViewPager) form.findViewById(R.id.viewKbrdHolder)).setCurrentItem(1, false);
		idle();
		// Keys 5 + 0 + 3 = should give 8; the assertion below checks that the zero operand does
		// not reset the running total.
		for (int key : new int[] { R.id.btnCalc5, R.id.addButton, R.id.btnCalc0, R.id.addButton, R.id.btnCalc3, R.id.btnCalcEquals }) {
			form.findViewById(key).performClick();
			idle();
		}
		type(form, R.id.transactionDescTextField, "Snacks");
		saveForm(form);
		assertEquals(-8.0, stored(wallet).get(0).getAmount(), 0.001);
	}

	@Test
	public void job21_splitSharesStillAddUpAfterAShareAtTheMinimumIsUnlocked() {
		// Two more accounts make a three-way split with Wallet, so the shares can be moved while
		// one of them is locked.
		Account pocket = manager.createCashAccountWithName("Pocket", "", 100.0, currency(), true, null, false, true);
		Account purse = manager.createCashAccountWithName("Purse", "", 100.0, currency(), true, null, false, true);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		WithdrawTransactionViewActivity form = newTransaction(register, "Expense", WithdrawTransactionViewActivity.class);
		form.findViewById(R.id.transactionAccountButton).performClick();
		Intent request = next(form, CheckAccountsActivity.class);
		CheckAccountsActivity accounts = start(CheckAccountsActivity.class, request);
		tapRow(root(accounts), "Pocket");
		tapRow(root(accounts), "Purse");
		accounts.findViewById(R.id.btnDone).performClick();
		back(form, request, accounts);
		type(form, R.id.transactionDescTextField, "Dinner");
		type(form, R.id.transactionAmountTextField, "90");
		done(form);
		idle();
		android.view.ViewGroup table = (android.view.ViewGroup) form.findViewById(R.id.accountsSplitPaymentViewController);
		// Row 1 is pulled down to 0% and locked, then row 0 is pulled to 50%; whatever the shares
		// become, the three stored amounts must still add up to -90.
		drag(table.getChildAt(1), 0);
		table.getChildAt(1).findViewById(R.id.btnLock).performClick();
		drag(table.getChildAt(0), 50);
		form.findViewById(R.id.doneButtonStep2).performClick();
		idleNow();
		assertTrue(form.isFinishing());

		assertEquals(-90.0, stored(wallet).get(0).getAmount() + stored(pocket).get(0).getAmount() + stored(purse).get(0).getAmount(), 0.001);
	}

	/** Drags the slider of a split-payment row to percent. */
	private static void drag(View row, int percent) {
		// Calls the row's own seek-bar listener with fromUser true, as a drag would, instead of
		// moving the thumb; the row must implement OnSeekBarChangeListener, or the cast fails.
		android.widget.SeekBar slider = (android.widget.SeekBar) row.findViewById(R.id.paymentSlider);
		((android.widget.SeekBar.OnSeekBarChangeListener) row).onProgressChanged(slider, percent, true);
		idleNow();
	}

	@Test
	public void job22_transferWithExchangeRateMovesMoneyBetweenCurrencies() {
		// Picks a currency that differs from the default one, so the transfer crosses currencies
		// and the exchange-rate row is shown.
		String other = "USD".equals(currency()) ? "EUR" : "USD";
		Account savings = manager.createCashAccountWithName("Savings", "", 0.0, other, true, null, false, true);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		TransferTransactionViewActivity form = newTransaction(register, "Transfer", TransferTransactionViewActivity.class);
		// With exactly two accounts, the form preselects the other one as the destination.
		assertEquals("Savings", text(root(form), R.id.transactionToAccountButton));
		assertTrue(form.findViewById(R.id.viewExchangeRate).isShown());
		type(form, R.id.transactionAmountTextField, "100");
		type(form, R.id.transactionConvertRateTextField, "0.9");
		// 100 × 0.9 = 90; grouping commas are removed before parsing.
		assertEquals(90.0, Double.parseDouble(text(root(form), R.id.transactionConvertedAmountTextField).replace(",", "")), 0.001);
		type(form, R.id.transactionNotesTextField, "to savings");
		saveForm(form);

		Transaction sent = stored(wallet).get(0);
		Transaction received = stored(savings).get(0);
		assertEquals("TransferWithdrawTransaction", sent.getTransactionType());
		assertEquals(-100.0, sent.getAmount(), 0.001);
		assertEquals("TransferDepositTransaction", received.getTransactionType());
		assertEquals(90.0, received.getAmount(), 0.001);
		// The two sides are linked: the deposit's sender is the withdrawal.
		assertEquals(sent.getId(), received.getSenderTransaction().getId());
		assertEquals("to savings", sent.getNotes());
	}

	@Test
	public void transferNumbersTypedBeforeTheAccountsAreChosen() {
		String other = "USD".equals(currency()) ? "EUR" : "USD";
		Account savings = manager.createCashAccountWithName("Savings", "", 0.0, other, true, null, false, true);
		// Started with a bare intent, so no account is set when the rate, the converted amount and
		// the amount are typed.
		TransferTransactionViewActivity form = start(TransferTransactionViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), TransferTransactionViewActivity.class));
		type(form, R.id.transactionConvertRateTextField, "0.9");
		type(form, R.id.transactionConvertedAmountTextField, "90");
		type(form, R.id.transactionAmountTextField, "100");
		type(form, R.id.transactionConvertRateTextField, "0.9");
		form.findViewById(R.id.transactionToAccountButton).performClick();
		Intent request = next(form, SelectAccountsActivity.class);
		SelectAccountsActivity picker = start(SelectAccountsActivity.class, request);
		tapRowShowing(root(picker), "Savings");
		back(form, request, picker);
		// The rate is typed again after Savings is picked; the saved result must still be -100 out
		// of Wallet and 90 into Savings.
		type(form, R.id.transactionConvertRateTextField, "0.9");
		saveForm(form);
		assertEquals(-100.0, stored(wallet).get(0).getAmount(), 0.001);
		assertEquals(90.0, stored(savings).get(0).getAmount(), 0.001);
	}

	@Test
	public void transferDescriptionHistoryOpensBeforeASourceAccountIsChosen() {
		TransferTransactionViewActivity form = start(TransferTransactionViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), TransferTransactionViewActivity.class));
		form.findViewById(R.id.btnDescHistory).performClick();
		Intent request = next(form, StringHistoryItemsActivity.class);
		// With no source account, the description history opens with an empty list rather than not
		// opening at all.
		assertTrue(((List<?>) request.getSerializableExtra("historyItems")).isEmpty());
	}

	@Test
	public void editingTheReceivingSideOfATransferKeepsItsAmounts() {
		String other = "USD".equals(currency()) ? "EUR" : "USD";
		Account savings = manager.createCashAccountWithName("Savings", "", 0.0, other, true, null, false, true);
		// Amount 100 at rate 0.9, so the receiving side holds 90.
		Transaction sent = manager.createTransferTransactionFromAccount(wallet, savings, "To savings", "", 100.0, 0.9, 0.0, new Date(), null, null);
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), TransferTransactionViewActivity.class);
		edit.putExtra("isEditMode", true);
		// The form is opened on the receiving side, not on the withdrawal.
		edit.putExtra("transactionToEdit", sent.getRecipientTransaction());
		TransferTransactionViewActivity form = start(TransferTransactionViewActivity.class, edit);
		assertEquals(90.0, Double.parseDouble(text(root(form), R.id.transactionConvertedAmountTextField).replace(",", "")), 0.001);
		saveForm(form);
		// Saving without changes must leave both sides as they were: -100 and 90.
		assertEquals(-100.0, stored(wallet).get(0).getAmount(), 0.001);
		assertEquals(90.0, stored(savings).get(0).getAmount(), 0.001);
	}

	@Test
	public void job23_refundAnExpenseFromItsOptions() {
		expense(wallet, "Shoes", 30.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		rowOption(register, "Shoes", "Refund");
		RefundTransactionViewActivity form = follow(register, RefundTransactionViewActivity.class);
		// An empty amount must be refused, so the form stays open until 30 is entered.
		type(form, R.id.transactionAmountTextField, "");
		done(form);
		assertFalse(form.isFinishing());
		type(form, R.id.transactionAmountTextField, "30");
		saveForm(form);

		Transaction refund = null;
		for (Transaction t : stored(wallet)) if (t.getTransactionType().equals("RefundTransaction")) refund = t;
		assertNotNull(refund);
		assertEquals(30.0, refund.getAmount(), 0.001);
		// 100 - 30 + 30 brings Wallet back to its opening 100.
		assertEquals(100.0, manager.displayBalanceForAccount(wallet), 0.001);
	}

	@Test
	public void refundOfAnExpenseWithNoDescriptionOrPayeeOpensAndSaves() {
		expense(wallet, "", 30.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		// A row with no description is shown as "Description: None", which is the text used to
		// find it.
		rowOption(register, "Description: None", "Refund");
		RefundTransactionViewActivity form = follow(register, RefundTransactionViewActivity.class);
		assertEquals("", text(root(form), R.id.transactionDescTextField));
		saveForm(form);
		// The original expense plus the new refund.
		assertEquals(2, stored(wallet).size());
	}

	@Test
	public void refundOffersEachLiveCategoryOfTheExpenseOnce() {
		Category travel = manager.createCategoryForUser(manager.getUser(), "Travel", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		Category books = manager.createCategoryForUser(manager.getUser(), "Books", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		// 30 split 10/10/10 over Travel, Books and Food; Travel and Books are then deleted.
		manager.createWithdrawTransactionForAccount(wallet, "Trip", "", 30.0, 0.0, new Date(), Arrays.asList(travel, books, food), Arrays.asList(10.0, 10.0, 10.0), null, null);
		manager.deleteCategory(travel);
		manager.deleteCategory(books);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		rowOption(register, "Trip", "Refund");
		RefundTransactionViewActivity form = follow(register, RefundTransactionViewActivity.class);
		form.findViewById(R.id.btnAssignCategories).performClick();
		Intent request = next(form, SelectCategoriesFlatActivity.class);
		// Only the expense's categories that still exist, Food here, are passed to the picker,
		// each one once.
		assertEquals(Arrays.asList(food), request.getSerializableExtra("showOnlyCategories"));
		assertNotNull(withText(root(start(SelectCategoriesFlatActivity.class, request)), "Food"));
	}

	@Test
	public void editingARefundKeepsItLinkedToTheExpense() {
		Transaction shoes = expense(wallet, "Shoes", 30.0);
		// A refund of the full 30 linked to the Shoes expense.
		manager.createRefundTransactionForAccount(wallet, shoes, "Shoes back", "", 30.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(30.0), null, null);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		rowOption(register, "Shoes back", "Edit");
		RefundTransactionViewActivity form = follow(register, RefundTransactionViewActivity.class);
		type(form, R.id.transactionAmountTextField, "20");
		saveForm(form);
		Transaction refund = null;
		for (Transaction t : stored(wallet)) if (t.getTransactionType().equals("RefundTransaction")) refund = t;
		assertEquals(20.0, refund.getAmount(), 0.001);
		// After the edit to 20 the refund still has exactly one link to a withdrawal.
		assertEquals(1, refund.withdrawTransactionsLinks().size());
	}

	@Test
	public void duplicatingARefundShowsAndSavesItsAmount() {
		Transaction shoes = expense(wallet, "Shoes", 30.0);
		Transaction back = manager.createRefundTransactionForAccount(wallet, shoes, "Shoes back", "", 30.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(30.0), null, null);
		// The form as the register's duplicate opens it.
		RefundTransactionViewActivity form = start(RefundTransactionViewActivity.class, new Intent().putExtra("isEditMode", false).putExtra("transactionToDuplicate", back));
		// The duplicated refund's amount is shown as "30".
		assertEquals("30", text(root(form), R.id.transactionAmountTextField));
		saveForm(form);
		// Index 2 comes after the expense and the original refund.
		assertEquals(30.0, stored(wallet).get(2).getAmount(), 0.001);
	}

	@Test
	public void aRefundWhoseExpenseWasDeletedOffersItsOwnCategories() {
		Transaction shoes = expense(wallet, "Shoes", 30.0);
		manager.createRefundTransactionForAccount(wallet, shoes, "Shoes back", "", 30.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(30.0), null, null);
		// With the expense gone, the refund has no expense to take categories from.
		manager.deleteTransaction(shoes);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		rowOption(register, "Shoes back", "Edit");
		RefundTransactionViewActivity form = follow(register, RefundTransactionViewActivity.class);
		form.findViewById(R.id.btnAssignCategories).performClick();
		// The form then offers the refund's own categories, Food here.
		assertEquals(Arrays.asList(food), next(form, SelectCategoriesFlatActivity.class).getSerializableExtra("showOnlyCategories"));
	}

	@Test
	public void job24_convertAnIncomeIntoARefundOfAnExpense() {
		expense(wallet, "Shoes", 30.0);
		income(wallet, "Shop payback", 30.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		rowOption(register, "Shop payback", "Convert to refund");
		Intent request = next(register, RefundFromIncomeTransactionViewActivity.class);
		RefundFromIncomeTransactionViewActivity convert = start(RefundFromIncomeTransactionViewActivity.class, request);
		// The conversion screen fills its list asynchronously; it offers the expense, never the
		// income being converted.
		until(() -> withText(root(convert), "Shoes") != null);
		assertNull(withText(root(convert), "Shop payback"));
		tapRow(root(convert), "Shoes");
		convert.findViewById(R.id.btnDone).performClick();
		idleNow();
		// Done brings up a dialog, which is answered with its negative button before the result is
		// handed back to the register.
		tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		back(register, request, convert);

		List<String> types = new ArrayList<String>();
		for (Transaction t : stored(wallet)) types.add(t.getTransactionType());
		// After the conversion Wallet holds a refund and no income.
		assertTrue(types.contains("RefundTransaction"));
		assertFalse(types.contains("DepositTransaction"));
	}

	@Test
	public void job25_adjustBalanceSetsTheNewBalanceAndCannotBeEdited() {
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		ReconcileTransactionViewActivity form = newTransaction(register, "Balance adjustment", ReconcileTransactionViewActivity.class);
		type(form, R.id.transactionDescTextField, "Counted cash");
		type(form, R.id.transactionNotesTextField, "wallet count");
		type(form, R.id.transactionReconciledBallanceTextField, "150");
		saveForm(form);

		assertEquals(150.0, manager.displayBalanceForAccount(wallet), 0.001);
		Transaction adjust = stored(wallet).get(0);
		assertEquals("ReconcileTransaction", adjust.getTransactionType());
		// The adjustment is stored as the difference: 150 target minus 100 balance gives 50.
		assertEquals(50.0, adjust.getAmount(), 0.001);

		until(() -> descs(register).contains("Counted cash"));
		rowOption(register, "Counted cash", "Edit");
		// Editing an adjustment starts no form and only shows the message dialog.
		assertNull(shadowOf(register).getNextStartedActivity());
		assertNotNull(withText(dialogView(), "A reconciled transaction cannot be edited."));
	}

	@Test
	public void job26_reconcileModeTicksTransactions() {
		expense(wallet, "Lunch", 10.0);
		expense(wallet, "Taxi", 20.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		register.findViewById(R.id.btnNewTransaction).performClick();
		tapInDialog("Reconcile mode");
		AppDelegate app = (AppDelegate) register.getApplication();
		assertTrue(app.isInReconcileMode());
		// Advances two simulated seconds so that the delayed start of the help popover has
		// happened before it is taken off the queue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		next(register, PopoverHelpDynamicTextActivity.class);

		// In reconcile mode, tapping a row ticks it, so only Lunch is reconciled afterwards.
		tapRow(root(register), "Lunch");
		List<Transaction> stored = stored(wallet);
		for (Transaction t : stored) assertEquals(t.getDesc().equals("Lunch"), t.getReconciled());

		register.findViewById(R.id.showOptions).performClick();
		tapInDialog("All reconciled");
		for (Transaction t : stored(wallet)) assertTrue(t.getReconciled());
		register.findViewById(R.id.showOptions).performClick();
		tapInDialog("Exit reconcile mode");
		assertFalse(app.isInReconcileMode());
	}

	@Test
	public void job27_editAnExpenseChangesItsAmount() {
		expense(wallet, "Lunch", 10.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		// The edit form is opened from the row's options, filled with the stored values.
		rowOption(register, "Lunch", "Edit");
		WithdrawTransactionViewActivity form = follow(register, WithdrawTransactionViewActivity.class);
		assertEquals("Lunch", text(root(form), R.id.transactionDescTextField));
		type(form, R.id.transactionAmountTextField, "15");
		saveForm(form);

		assertEquals(1, stored(wallet).size());
		assertEquals(-15.0, stored(wallet).get(0).getAmount(), 0.001);
		// Still one transaction, and 100 - 15 = 85.
		assertEquals(85.0, manager.displayBalanceForAccount(wallet), 0.001);
	}

	@Test
	public void job27_editAnExpenseClearsItsChequeNumber() {
		Account checking = manager.createBankChequeAccountWithName("Checking", "", 100.0, 0, currency(), true, true, 0, "", "", "", "", null, null, false, true);
		// Stored with cheque number 7 and null category lists.
		manager.createWithdrawTransactionForAccount(checking, "Rent", "", 50.0, 0.0, new Date(), null, null, 7L, null);
		AccountTransactionsContentViewActivity register = openRegister(checking);
		rowOption(register, "Rent", "Edit");
		WithdrawTransactionViewActivity form = follow(register, WithdrawTransactionViewActivity.class);
		assertEquals("7", text(root(form), R.id.txtCheckbook));
		type(form, R.id.txtCheckbook, "");
		saveForm(form);
		// Clearing the cheque field stores -1, which the form shows as an empty field when
		// reopened.
		assertEquals(-1L, stored(checking).get(0).getCheckbookNumber().longValue());
		// The same register is used again after the first form has closed.
		rowOption(register, "Rent", "Edit");
		assertEquals("", text(root(follow(register, WithdrawTransactionViewActivity.class)), R.id.txtCheckbook));
	}

	@Test
	public void job28_duplicateAnExpense() {
		expense(wallet, "Lunch", 10.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		rowOption(register, "Lunch", "Duplicate");
		WithdrawTransactionViewActivity form = follow(register, WithdrawTransactionViewActivity.class);
		saveForm(form);

		List<Transaction> stored = stored(wallet);
		assertEquals(2, stored.size());
		// The copy comes after the original in the history, with the same description and amount.
		assertEquals("Lunch", stored.get(1).getDesc());
		assertEquals(-10.0, stored.get(1).getAmount(), 0.001);
		until(() -> rows(register).size() == 2);
	}

	@Test
	public void job29_deleteAsksFirstAndThenRemovesTheTransaction() {
		expense(wallet, "Lunch", 10.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		rowOption(register, "Lunch", "Delete");
		// The negative button cancels, so the expense is still there.
		tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, stored(wallet).size());

		rowOption(register, "Lunch", "Delete");
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, stored(wallet).size());
		// After the positive button the history is empty and the balance is back to 100.
		assertEquals(100.0, manager.displayBalanceForAccount(wallet), 0.001);
		until(() -> rows(register).isEmpty());
	}

	@Test
	public void job30_pendingAfterConfirmationFromTheFlagAndClearedFromTheOptions() {
		expense(wallet, "Lunch", 10.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		TransactionsTableViewCell row = rows(register).get(0);
		assertTrue(row.findViewById(R.id.statusImage).isClickable());
		// Tapping the status flag asks for confirmation before the transaction becomes pending.
		row.findViewById(R.id.statusImage).performClick();
		idleNow();
		assertNotNull(withText(dialogView(), "Do you want to make this transaction pending?"));
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, stored(wallet).get(0).getStatus().intValue());
		// A pending expense (status 1) leaves the displayed balance at 100.
		assertEquals(100.0, manager.displayBalanceForAccount(wallet), 0.001);

		until(() -> rows(register).get(0).getTransaction().getStatus() == 1);
		// Tapping the row shows its Options button; the options sheet for a pending transaction
		// has no Duplicate entry.
		tapRow(root(register), "Lunch");
		withText(rows(register).get(0), "Options").performClick();
		idleNow();
		assertNull(withText(dialogView(), "Duplicate"));
		tapInDialog("Set as cleared");
		// "Set as cleared" changes the status to 2.
		assertEquals(2, stored(wallet).get(0).getStatus().intValue());
	}

	@Test
	public void job31_receiptPhotoFromTheCameraIsSavedWithTheExpense() throws IOException {
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		WithdrawTransactionViewActivity form = newTransaction(register, "Expense", WithdrawTransactionViewActivity.class);
		form.findViewById(R.id.btnAddImage).performClick();
		tapInDialog("Photo library");
		Intent gallery = shadowOf(form).getNextStartedActivity();
		// The photo library path starts a plain image pick, with no camera involved.
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals("image/*", gallery.getType());

		form.findViewById(R.id.btnAddImage).performClick();
		tapInDialog("Camera");
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real 40x20 JPEG to the file the camera intent named, so the form finds a
		// picture when the result comes back.
		try (FileOutputStream photo = new FileOutputStream(new File(output.getPath()))) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
		idleNow();
		// After the camera result the form starts another screen, whose type is not asserted.
		assertNotNull(shadowOf(form).getNextStartedActivity());

		type(form, R.id.transactionDescTextField, "Receipt");
		type(form, R.id.transactionAmountTextField, "5");
		saveForm(form);
		assertEquals(1, stored(wallet).get(0).imagesArray().size());

		until(() -> rows(register).size() == 1);
		tapRow(root(register), "Receipt");
		// The text "1" in the expanded row, the image count, opens the image viewer.
		withText(rows(register).get(0), "1").performClick();
		ImagesViewerActivity viewer = follow(register, ImagesViewerActivity.class);
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void job32_makeScheduledOpensTheScheduledFormWithTheExpense() {
		expense(wallet, "Rent", 50.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		rowOption(register, "Rent", "Make scheduled");
		// Make scheduled closes the register with a popToRoot result and goes on to the scheduled
		// list.
		assertTrue(register.isFinishing());
		assertTrue(shadowOf(register).getResultIntent().getBooleanExtra("popToRoot", false));
		ScheduledTransactionsContentViewActivity scheduled = follow(register, ScheduledTransactionsContentViewActivity.class);
		Intent request = next(scheduled, CreateScheduledWithdrawTransactionActivity.class);
		// The scheduled list passes the expense on to the scheduled form as the transaction to
		// convert.
		assertEquals("Rent", ((Transaction) request.getSerializableExtra("transactionToConvert")).getDesc());
		CreateScheduledWithdrawTransactionActivity form = start(CreateScheduledWithdrawTransactionActivity.class, request);
		saveForm(form);
		// Saving leaves one scheduled handler carrying the expense's description.
		assertEquals(1, manager.scheduledTransactionsHandlersArray().size());
		assertEquals("Rent", manager.scheduledTransactionsHandlersArray().get(0).getDesc());
	}

	@Test
	public void job33_searchByTextAndByAmount() {
		expense(wallet, "Lunch at cafe", 12.0);
		expense(wallet, "Taxi", 60.0);
		income(wallet, "Salary", 500.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		TextView search = (TextView) register.findViewById(R.id.txtSearch);
		// A text search matches part of a description, case included: "cafe" finds "Lunch at
		// cafe".
		search.setText("cafe");
		until(() -> descs(register).equals(Arrays.asList("Lunch at cafe")));
		// ">50" filters by amount: Taxi (60) and Salary (500) stay, Lunch (12) goes.
		search.setText(">50");
		until(() -> rows(register).size() == 2 && !descs(register).contains("Lunch at cafe"));
		search.setText("zzz");
		// A search with no match shows the empty-search label.
		until(() -> register.findViewById(R.id.emptySearchMessageLabel).getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchingForNoneFindsTheTransactionsWithoutCategories() {
		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 12.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(12.0), null, null);
		manager.createDepositTransactionForAccount(wallet, "Salary", "ACME", 500.0, 0.0, new Date(), new ArrayList<Category>(), new ArrayList<Double>(), null, null);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		((TextView) register.findViewById(R.id.txtSearch)).setText("none");
		until(() -> { shown = descs(register).toString(); return descs(register).equals(Arrays.asList("Salary")); });
	}

	@Test
	public void job34_filterByTypeAndSortByAmount() {
		expense(wallet, "Small", 5.0);
		expense(wallet, "Big", 70.0);
		income(wallet, "Salary", 500.0);
		AccountTransactionsContentViewActivity register = openRegister(wallet);

		withText(root(register), "Sort").performClick();
		Intent request = next(register, TransactionsSortSelectorViewActivity.class);
		TransactionsSortSelectorViewActivity sort = start(TransactionsSortSelectorViewActivity.class, request);
		withText(root(sort), "Ascending").performClick();
		tapRow(root(sort), "Amount");
		back(register, request, sort);
		// A signed ascending sort would put Big (-70) before Small (-5); the expected Small, Big,
		// Salary orders the amounts by size.
		until(() -> { shown = descs(register).toString(); return descs(register).equals(Arrays.asList("Small", "Big", "Salary")); });

		withText(root(register), "Filters").performClick();
		request = next(register, TransactionsFilterSelectViewActivity.class);
		TransactionsFilterSelectViewActivity filters = start(TransactionsFilterSelectViewActivity.class, request);
		tapRow(root(filters), "Incomes");
		back(register, request, filters);
		// The Incomes filter leaves only the deposit.
		until(() -> descs(register).equals(Arrays.asList("Salary")));
	}

	// ------- rules the jobs rest on ---------------------------------------------

	@Test
	public void expenseWithoutDescriptionOrPayeeIsRefused() {
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		WithdrawTransactionViewActivity form = newTransaction(register, "Expense", WithdrawTransactionViewActivity.class);
		// An amount alone is not enough to save.
		type(form, R.id.transactionAmountTextField, "5");
		done(form);
		assertFalse(form.isFinishing());
		assertNotNull(withText(dialogView(), "Please enter a description or select a payee."));
		// The refusal stores nothing.
		assertEquals(0, stored(wallet).size());
	}

	@Test
	public void duplicateChequeNumberWarnsAndSavesOnlyOnContinue() {
		Account checking = manager.createBankChequeAccountWithName("Checking", "", 100.0, 0, currency(), true, true, 0, "", "", "", "", null, null, false, true);
		// An existing cheque with number 7 on the account.
		manager.createWithdrawTransactionForAccount(checking, "Rent", "", 50.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(50.0), 7L, null);
		AccountTransactionsContentViewActivity register = openRegister(checking);
		WithdrawTransactionViewActivity form = newTransaction(register, "Expense", WithdrawTransactionViewActivity.class);
		type(form, R.id.transactionDescTextField, "Plumber");
		type(form, R.id.transactionAmountTextField, "20");
		type(form, R.id.txtCheckbook, "7");
		done(form);
		assertNotNull(withText(dialogView(), "A transaction with this check number already exists."));
		// The negative button keeps the form open, and nothing is stored.
		tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(form.isFinishing());
		assertEquals(1, stored(checking).size());

		done(form);
		// Pressing Done again and answering with the positive button saves the second cheque 7.
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		assertEquals(2, stored(checking).size());
		assertEquals(7L, stored(checking).get(1).getCheckbookNumber().longValue());
	}

	@Test
	public void incomeWithAnEmptyConvertedAmountIsRefused() {
		Account euros = euroAccount();
		doneWithEmptyConvertedAmount(newTransaction(openRegister(euros), "Income", DepositTransactionViewActivity.class));
		// The refused income leaves the EUR account empty.
		assertEquals(0, stored(euros).size());
	}

	@Test
	public void refundWithAnEmptyConvertedAmountIsRefused() {
		Account euros = euroAccount();
		expense(euros, "Shoes", 30.0);
		AccountTransactionsContentViewActivity register = openRegister(euros);
		rowOption(register, "Shoes", "Refund");
		doneWithEmptyConvertedAmount(follow(register, RefundTransactionViewActivity.class));
		// Only the original expense remains.
		assertEquals(1, stored(euros).size());
	}

	@Test
	public void transferNeedsASecondAccount() {
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		register.findViewById(R.id.btnNewTransaction).performClick();
		tapInDialog("Transfer");
		// With only one account there is nothing to transfer to, so no form starts and a dialog
		// stays showing.
		assertNull(shadowOf(register).getNextStartedActivity());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void longPressOnTheFiltersRowOfTheRegisterOpensNoOptions() {
		expense(wallet, "Lunch", 12.5);
		AccountTransactionsContentViewActivity register = openRegister(wallet);
		android.widget.ListView list = (android.widget.ListView) rowOf(root(register), "Lunch").getParent();
		// The filters row is the last header, so its position is the header count minus 1.
		int filters = list.getHeaderViewsCount() - 1;
		Dialog before = dialog();
		// The child index is adjusted by the first visible position. The listener reports the
		// press as handled, but the latest dialog must be the same one as before.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(filters - list.getFirstVisiblePosition()), filters, list.getItemIdAtPosition(filters)));
		idleNow();
		assertEquals(before, dialog());
	}
}
