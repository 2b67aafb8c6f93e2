/*
 * Drives the budget screens under Robolectric on a tall 400×1200 dp screen, against the manager
 * returned by freshApp. That manager holds a 500 USD cash account and two expense categories,
 * created anew before each test. Budgets are made either through the manager or by filling the
 * create form. Each test then checks what the budgets list, the form or a budget's transaction
 * view shows, and reads the Budget and Transactions tables through dbRow to confirm what was
 * stored. Screens whose content arrives late are polled with sleep and idle for a bounded number
 * of rounds before asserting.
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
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obdetra.androidphone.CreateEdit.Budgets.BudgetsMainPageActivity;
import com.obdetra.androidphone.CreateEdit.Budgets.Create.CreateBudgetActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.MainContentViewController.Budgets.BudgetTransactionsContentViewActivity;
import com.obdetra.androidphone.MainContentViewController.Budgets.TransactionsTableView.BudgetTransactionsTableViewCell;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotificationCenter;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 35-38: budgets created, edited, deleted, reordered, overviewed and viewed, from the budgets screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class BudgetsJobsTest {
	/**
	 * Rebuilt by setUp for every test, together with the account and the two categories below.
	 */
	private ObdeTraManager manager;
	private Account wallet;
	private Category food;
	private Category fuel;

	@Before
	public void setUp() {
		// Every budget and expense in the tests below monitors this Wallet account, which starts
		// at 500 USD in this currency.
		manager = freshApp();
		wallet = manager.createCashAccountWithName("Wallet", "", 500.0, "USD", true, null, false, true);
		food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		fuel = manager.createCategoryForUser(manager.getUser(), "Fuel", "category_icon_002.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		// Saves the account and both categories before any test builds a screen or a budget on
		// them.
		manager.saveData();
	}

	// ------- helpers -------

	private static void pickDate(Activity form, int buttonId, Date date) {
		// Only the calendar day of date is used, read in the default time zone. Calendar.MONTH is
		// zero-based, as updateDate expects, so it is passed unchanged. The final assert checks
		// that the button now shows the date as DateHelper.stringDateValue formats it.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		form.findViewById(buttonId).performClick();
		// Assumes the button click opened a DatePickerDialog as the newest dialog; any other
		// dialog makes this cast throw ClassCastException.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(DateHelper.stringDateValue(date), text(root(form), buttonId));
	}

	private BudgetsMainPageActivity budgetsScreen() {
		// setup() takes the activity through create, start and resume. The idle after it runs the
		// work the screen posted, so its rows exist before the caller looks for them.
		BudgetsMainPageActivity budgets = Robolectric.buildActivity(BudgetsMainPageActivity.class).setup().get();
		idle();
		return budgets;
	}

	/** How many of the manager's observers are the screen or its views. */
	private static int observersOf(Activity screen) throws ReflectiveOperationException {
		// get(null) below works only because notificationCenter is a static field. A renamed field
		// makes getDeclaredField throw NoSuchFieldException and fails the test.
		Field center = ObdeTraManager.class.getDeclaredField("notificationCenter");
		center.setAccessible(true);
		Field listeners = NSNotificationCenter.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		int count = 0;
		// Each entry of the listeners list wraps an observer. An entry counts when its observer is
		// the activity itself or any View built with the activity as its context, such as a list
		// row.
		for (Object item : (List<?>) listeners.get(center.get(null))) {
			Field field = item.getClass().getDeclaredField("observer");
			field.setAccessible(true);
			Object observer = field.get(item);
			if (observer == screen || observer instanceof View && ((View) observer).getContext() == screen) count++;
		}
		return count;
	}

	private Budget monthlyBudget(String name, double amount) {
		// Start is five days ago passed through timelessDateFromDate and the end is thirty days
		// after it, so the current day lies inside the span. That is why expenses dated now count
		// against these budgets. Each budget watches only Wallet and Food.
		Date start = DateHelper.timelessDateFromDate(new Date(System.currentTimeMillis() - 5 * DAY));
		return manager.createBudgetWithName(name, "", "", amount, "USD", Arrays.asList(wallet), Arrays.asList(food), start, new Date(start.getTime() + 30 * DAY));
	}

	// ------- job 35 -------

	@Test
	public void createOneOffBudgetFromTheMainMenu() {
		// Goes through the main menu, then the budgets list, then the create form, using the
		// activities each step starts.
		ObdeTraActivity menu = Robolectric.buildActivity(ObdeTraActivity.class).setup().get();
		menu.findViewById(R.id.btnBudgets).performClick();
		BudgetsMainPageActivity budgets = next(menu, BudgetsMainPageActivity.class);
		budgets.findViewById(R.id.btnAddBudget).performClick();
		CreateBudgetActivity form = next(budgets, CreateBudgetActivity.class);
		// With a single account, the new form already lists it as the account to monitor.
		assertEquals("Wallet", text(root(form), R.id.accountsToMonitorButton));

		type(form, R.id.budgetNameTextField, "Groceries");
		type(form, R.id.budgetAmountTextField, "200");
		pickCategory(form, R.id.categoriesToMonitorButton, "Food");
		// Repeating is on in a new form, as the next test shows, so this click makes the budget
		// one-off and hides the frequency settings.
		form.findViewById(R.id.repeatSwitchView).performClick();
		assertEquals(View.GONE, form.findViewById(R.id.viewFrequency).getVisibility());
		// Forty days ahead keeps the end in the future; an end in the past is refused, as the last
		// test shows.
		Date end = new Date(System.currentTimeMillis() + 40 * DAY);
		pickDate(form, R.id.budgetEndDateButton, end);
		form.findViewById(R.id.doneButton).performClick();
		waitFinished(form);
		// Hands the finished form's result back to the budgets screen so that it reloads and shows
		// the new row.
		returnResult(budgets, form);

		assertNotNull(findText(root(budgets), "Groceries"));
		assertNotNull(findText(root(budgets), "200.00 USD"));
		// The header's Budgeted total equals the single budget's 200.
		assertNotNull(findText(root(budgets), "Budgeted: 200.00 USD"));
		Budget budget = manager.getUser().getBudgets().get(0);
		assertEquals(Arrays.asList(wallet), budget.accountsToMonitor());
		assertEquals(Arrays.asList(food), budget.categoriesToMonitor());
		// The end kept is the midnight after the picked day.
		assertEquals(DateHelper.timelessDateFromDate(end).getTime() + DAY, budget.getEndDate().getTime());
		String[] stored = dbRow("select name, balance, isRepeatable from Budget where id=?", budget.getId().toString());
		assertEquals("Groceries", stored[0]);
		assertEquals(200.0, Double.parseDouble(stored[1]), 0.001);
		// isRepeatable stored as "0" confirms the switch click made the budget one-off.
		assertEquals("0", stored[2]);
	}

	@Test
	public void createRepeatingBudgetWithRollover() {
		// A start forty days back leaves one whole monthly period before the current one.
		Date fortyDaysAgo = new Date(System.currentTimeMillis() - 40 * DAY);
		// The 30 fuel expense 35 days ago falls in that earlier period.
		manager.createWithdrawTransactionForAccount(wallet, "Tank", "Station", 30.0, 0.0, new Date(System.currentTimeMillis() - 35 * DAY), Arrays.asList(fuel), Arrays.asList(30.0), null, null);
		// A plain Intent with no budget extra opens the form in create mode, where the frequency
		// settings are visible.
		CreateBudgetActivity form = Robolectric.buildActivity(CreateBudgetActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateBudgetActivity.class)).setup().get();
		assertEquals(View.VISIBLE, form.findViewById(R.id.viewFrequency).getVisibility());
		type(form, R.id.budgetNameTextField, "Fuel");
		type(form, R.id.budgetAmountTextField, "100");
		pickCategory(form, R.id.categoriesToMonitorButton, "Fuel");
		pickDate(form, R.id.budgetStartDateButton, fortyDaysAgo);
		assertEquals("Month", text(root(form), R.id.btnRepeatTimeUnit));
		form.findViewById(R.id.btnRepeatTimeUnit).performClick();
		// Month is already the default unit; choosing it again in the dialog checks the dialog
		// accepts it.
		clickInDialog("Month");
		// Turns on carrying a period's unused money into the next one.
		form.findViewById(R.id.transferUnusedMoneySwitchView).performClick();
		form.findViewById(R.id.doneButton).performClick();
		waitFinished(form);

		// The month that ended left 70 of its 100: this month has 170.
		Budget budget = manager.getUser().getBudgets().get(0);
		assertEquals(170.0, budget.getBalance(), 0.001);
		String[] stored = dbRow("select name, isRepeatable, duration, durationUnits, isPeriodMoneyTransferEnabled, balance from Budget where id=?", budget.getId().toString());
		// The first five columns are name, isRepeatable, duration, durationUnits and the transfer
		// flag. The Month choice is stored as durationUnits "2" with duration "1".
		assertEquals(Arrays.asList("Fuel", "1", "1", "2", "1"), Arrays.asList(stored).subList(0, 5));
		assertEquals(170.0, Double.parseDouble(stored[5]), 0.001);
	}

	// ------- job 36 -------

	@Test
	public void editBudgetFromEditMode() {
		monthlyBudget("Groceries", 300.0);
		BudgetsMainPageActivity budgets = budgetsScreen();
		// In edit mode a row tap opens the edit form. Outside it, the same tap opens the budget's
		// transactions, as the job 38 tests show.
		budgets.findViewById(R.id.btnEdit).performClick();
		idle();
		tapRowShowing(root(budgets), "Groceries");
		CreateBudgetActivity form = next(budgets, CreateBudgetActivity.class);
		// The form fills its fields after it starts, so this loop polls up to 100 rounds until the
		// name field is no longer empty.
		for (int i = 0; i < 100 && text(root(form), R.id.budgetNameTextField).isEmpty(); i++) {
			sleep();
			idle();
		}
		assertEquals(form.getString(R.string.LBL_TITLE_EDIT_BUDGET), text(root(form), R.id.lblTitle));
		// The amount appears with two decimals.
		assertEquals("300.00", text(root(form), R.id.budgetAmountTextField));
		type(form, R.id.budgetAmountTextField, "350");
		form.findViewById(R.id.doneButton).performClick();
		waitFinished(form);
		returnResult(budgets, form);

		assertNotNull(findText(root(budgets), "350.00 USD"));
		// This query has no where clause; it is enough because the store holds a single budget.
		assertEquals(350.0, Double.parseDouble(dbRow("select balance from Budget")[0]), 0.001);
		// A count of one shows the edit changed the existing budget and did not add a second.
		assertEquals(1, manager.getUser().getBudgetsCount());
	}

	@Test
	public void deleteBudgetFromEditMode() {
		monthlyBudget("Groceries", 300.0);
		BudgetsMainPageActivity budgets = budgetsScreen();
		budgets.findViewById(R.id.btnEdit).performClick();
		idle();
		// findText returns the name label; the remove control lives in the label's parent row.
		View cell = findText(root(budgets), "Groceries");
		((View) cell.getParent()).findViewById(R.id.click_remove).performClick();
		assertEquals(budgets.getString(R.string.ALERT_DELETE_BUDGET), dialogText());
		clickInDialog("Delete");

		assertNull(findText(root(budgets), "Groceries"));
		// With no budgets left, the Edit button is disabled.
		assertFalse(budgets.findViewById(R.id.btnEdit).isEnabled());
		// dbRow returns null when the query finds no row.
		assertNull(dbRow("select id from Budget"));
	}

	@Test
	public void closingTheBudgetsScreenAfterScrollingStopsNotifyingAllItsRows() throws Exception {
		// Fifteen budgets plus five scrolls of 150 px make the list bind more rows than were first
		// shown. The rows bound while scrolling are then counted too.
		for (int i = 1; i <= 15; i++) monthlyBudget("Budget " + i, 100.0);
		ActivityController<BudgetsMainPageActivity> screen = Robolectric.buildActivity(BudgetsMainPageActivity.class).setup();
		idle();
		ListView list = find(root(screen.get()), ListView.class);
		for (int i = 0; i < 5; i++) {
			list.scrollListBy(150);
			idle();
		}
		// Runs the whole teardown, down to destroy, before counting, so observers removed at
		// pause, stop or destroy are gone.
		screen.pause().stop().destroy();

		// Zero means neither the activity nor any view built on it is still registered with the
		// manager's notification center.
		assertEquals(0, observersOf(screen.get()));
	}

	@Test
	public void reorderBudgetsByDraggingTheHandle() {
		monthlyBudget("Groceries", 300.0);
		// Dining is created second and drags from position 1 to 0.
		monthlyBudget("Dining", 100.0);
		BudgetsMainPageActivity budgets = budgetsScreen();
		budgets.findViewById(R.id.btnEdit).performClick();
		idle();
		ListView list = find(root(budgets), ListView.class);
		drag(list, 1, 0);
		idle();

		assertEquals("Dining", text(list.getChildAt(0), R.id.budgetNameLabel));
		// Ordering by displayOrder shows the new order was stored as well as displayed.
		assertEquals("Dining", dbRow("select name from Budget order by displayOrder")[0]);
	}

	// ------- job 37 -------

	@Test
	public void overviewShowsEachBudgetsSpendingAndTheTotals() {
		monthlyBudget("Groceries", 300.0);
		// A 75 USD Food expense dated now counts against the 300 USD budget.
		manager.createWithdrawTransactionForAccount(wallet, "Market", "Grocer", 75.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(75.0), null, null);
		BudgetsMainPageActivity budgets = budgetsScreen();

		View cell = (View) findText(root(budgets), "Groceries").getParent();
		// The bar shows the percentage used: 75 of 300 is 25.
		assertEquals(25, ((ProgressBar) cell.findViewById(R.id.budgetProgressView)).getProgress());
		// The row shows the budgeted amount, not the amount left.
		assertEquals("300.00 USD", text(cell, R.id.budgetBalanceLabel));
		assertEquals("Budgeted: 300.00 USD", text(root(budgets), R.id.balanceLabel1));
		assertEquals("Used: 75.00 USD", text(root(budgets), R.id.balanceLabel2));
		// 300 budgeted minus 75 used leaves 225.
		assertEquals("Remaining: 225.00 USD", text(root(budgets), R.id.balanceLabel3));
	}

	// ------- job 38 -------

	@Test
	public void budgetTransactionsAndBalancePanelModes() {
		monthlyBudget("Groceries", 300.0);
		// A 45 USD Food expense dated now, inside the budget's span.
		manager.createWithdrawTransactionForAccount(wallet, "Market", "Grocer", 45.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(45.0), null, null);
		BudgetsMainPageActivity budgets = budgetsScreen();
		tapRowShowing(root(budgets), "Groceries");
		BudgetTransactionsContentViewActivity view = next(budgets, BudgetTransactionsContentViewActivity.class);

		assertEquals("Groceries", text(root(view), R.id.lblTitle));
		// The list is filled by a search on a background thread.
		for (int i = 0; i < 250 && findText(root(view), "Market") == null; i++) {
			sleep();
			idle();
		}
		assertTrue(findText(root(view), "Market").isShown());
		View panel = view.findViewById(R.id.budgetBalancePanelView);
		// The panel starts in Used mode, showing the 45 spent.
		assertEquals("Used", text(panel, R.id.textLabel));
		assertEquals("45.00 USD", text(panel, R.id.amountLabel));
		view.findViewById(R.id.btnChangeBalance).performClick();
		clickInDialog("Remaining");
		// Remaining is 300 − 45 = 255.
		assertEquals("255.00 USD", text(panel, R.id.amountLabel));
		// The panel mode chosen is saved in the user's app settings, where Remaining is stored as
		// 2.
		assertEquals(2, manager.getUser().getAppSettings().getBudgetTransactionsPanel1Mode().intValue());
	}

	@Test
	public void budgetTransactionsSortedByAmountDescendingPutTheBiggerSpendingFirst() {
		monthlyBudget("Groceries", 300.0);
		// Equal amounts: the budget's share (50 against 20) decides the order.
		manager.createWithdrawTransactionForAccount(wallet, "Mixed", "", 50.0, 0.0, new Date(), Arrays.asList(food, fuel), Arrays.asList(20.0, 30.0), null, null);
		manager.createWithdrawTransactionForAccount(wallet, "Market", "", 50.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(50.0), null, null);
		// Writes the sort field and direction to shared preferences before the screen is built, so
		// the transactions list opens sorted by amount, descending.
		RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", 0).edit().putString("tr_tbl_sort_field", "amount").putBoolean("tr_tbl_sort_asc", false).commit();
		BudgetsMainPageActivity budgets = budgetsScreen();
		tapRowShowing(root(budgets), "Groceries");
		BudgetTransactionsContentViewActivity view = next(budgets, BudgetTransactionsContentViewActivity.class);

		List<String> shown = new ArrayList<String>();
		// Polls up to 250 rounds until two rows are visible. shown is cleared on each round so it
		// holds only the latest scan; if fewer rows appear, the assert below fails with what was
		// found.
		for (int i = 0; i < 250 && shown.size() < 2; i++) {
			sleep();
			idle();
			shown.clear();
			for (View v : views(root(view), new ArrayList<View>())) {
				// views() gathers every descendant of the root into the given list; only cells
				// actually shown are kept.
				if (v instanceof BudgetTransactionsTableViewCell && v.isShown()) shown.add(text(v, R.id.descLabel));
			}
		}
		assertEquals(Arrays.asList("Market", "Mixed"), shown);
	}

	@Test
	public void spendAgainstABudgetFromItsScreen() {
		Budget budget = monthlyBudget("Groceries", 300.0);
		// Opens the budget's view directly, with the budget passed as a Serializable extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BudgetTransactionsContentViewActivity.class).putExtra("budget", budget);
		BudgetTransactionsContentViewActivity view = Robolectric.buildActivity(BudgetTransactionsContentViewActivity.class, intent).setup().get();
		// With no transactions yet, the inline help is visible.
		assertTrue(view.findViewById(R.id.helpInlineView).isShown());
		view.findViewById(R.id.btnNewTransaction).performClick();
		// The new transaction button offers a choice of types; Expense opens the withdraw form.
		clickInDialog("Expense");
		WithdrawTransactionViewActivity expense = next(view, WithdrawTransactionViewActivity.class);
		// The expense form receives the same budget under "transactionBudget", compared with
		// Budget.equals.
		assertEquals(budget, expense.getIntent().getSerializableExtra("transactionBudget"));
		assertEquals("Wallet", text(root(expense), R.id.transactionAccountButton));
		// The account and category are prefilled from the budget's Wallet and Food.
		assertEquals("Food", text(root(expense), R.id.transactionCategoriesButton));
		type(expense, R.id.transactionDescTextField, "Bakery");
		type(expense, R.id.transactionAmountTextField, "30");
		expense.findViewById(R.id.doneButton).performClick();
		waitFinished(expense);
		idle();

		// The panel's Used amount now includes the 30.
		assertEquals("30.00 USD", text(view.findViewById(R.id.budgetBalancePanelView), R.id.amountLabel));
		List<com.obdetra.libmoneywiz.Core.CoreData.Transaction> spent = manager.transactionsForBudget(budget);
		assertEquals(1, spent.size());
		// The expense is stored with a negative amount.
		assertEquals(-30.0, spent.get(0).getAmount(), 0.001);
	}

	@Test
	public void deleteATransactionFromItsRowOptionsInTheBudget() {
		Budget budget = monthlyBudget("Groceries", 300.0);
		// The 45 expense lowers Wallet from 500 to 455 until it is deleted.
		manager.createWithdrawTransactionForAccount(wallet, "Market", "Grocer", 45.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(45.0), null, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BudgetTransactionsContentViewActivity.class).putExtra("budget", budget);
		BudgetTransactionsContentViewActivity view = Robolectric.buildActivity(BudgetTransactionsContentViewActivity.class, intent).setup().get();
		idle();
		ListView list = find(root(view), ListView.class);
		View row = findText(list, "Market");
		while (row.getParent() != list) row = (View) row.getParent();
		// The loop above climbs from the text to the list's direct child, so the row's adapter
		// position is the first visible position plus its child index. The long-click listener is
		// then called directly with that position.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
		// The first Delete comes from the row's options dialog; the second confirms the warning
		// that the balance will change.
		clickInDialog("Delete");
		assertEquals(view.getString(R.string.ALERT_DELETE_TRANSACTION_CHANGE_BALANCE), dialogText());
		clickInDialog("Delete");

		assertEquals("0.00 USD", text(view.findViewById(R.id.budgetBalancePanelView), R.id.amountLabel));
		assertTrue(manager.transactionsForBudget(budget).isEmpty());
		// Deleting the expense returns its 45 to Wallet, back to 500.
		assertEquals(500.0, manager.displayBalanceForAccount(wallet), 0.001);
		assertNull(dbRow("select id from Transactions"));
	}

	// ------- rules the jobs rest on -------

	@Test
	public void budgetsNeedAnAccount() {
		// Removing the only account leaves none to monitor.
		manager.deleteAccount(wallet);
		ObdeTraActivity menu = Robolectric.buildActivity(ObdeTraActivity.class).setup().get();
		menu.findViewById(R.id.btnBudgets).performClick();
		// The Budgets button then starts no activity and shows a warning instead.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(menu.getString(R.string.WRN_NEED_ACCOUNT_TO_CREATE_BUDGET), dialogText());
	}

	@Test
	public void budgetFormRejectsEmptyFieldsDuplicateNamesAndPastEndDates() {
		monthlyBudget("Groceries", 300.0);
		CreateBudgetActivity form = Robolectric.buildActivity(CreateBudgetActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateBudgetActivity.class)).setup().get();
		// Pressing Done on an empty form saves nothing. The invalid fields are given an animation.
		form.findViewById(R.id.doneButton).performClick();
		// Invalid fields blink.
		assertNotNull(form.findViewById(R.id.budgetNameTextField).getAnimation());
		assertNotNull(form.findViewById(R.id.categoriesToMonitorButton).getAnimation());

		type(form, R.id.budgetNameTextField, "Groceries");
		type(form, R.id.budgetAmountTextField, "100");
		// A different category from the existing budget's; the same name alone is enough to be
		// refused.
		pickCategory(form, R.id.categoriesToMonitorButton, "Fuel");
		form.findViewById(R.id.doneButton).performClick();
		assertEquals(form.getString(R.string.WRN_BUDGET_WITH_SAME_NAME_EXIST), dialogText());
		// Closes the warning before the next attempt.
		ShadowDialog.getLatestDialog().dismiss();

		type(form, R.id.budgetNameTextField, "Trip");
		// Turning repeating off shows the end date, which is then set three days ago.
		form.findViewById(R.id.repeatSwitchView).performClick();
		pickDate(form, R.id.budgetEndDateButton, new Date(System.currentTimeMillis() - 3 * DAY));
		form.findViewById(R.id.doneButton).performClick();
		assertEquals(form.getString(R.string.WRN_BUDGET_CANT_CREATE_IN_PAST), dialogText());
		assertFalse(form.isFinishing());
		// Neither refused attempt saved a budget; only the one made at the start exists.
		assertEquals(1, manager.getUser().getBudgetsCount());
	}
}
