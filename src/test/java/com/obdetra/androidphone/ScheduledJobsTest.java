/*
 * Drives the scheduled transactions screen end to end under Robolectric on a tall 400×1600 dp
 * configuration: listing, search and sort, the create/edit/duplicate forms, executing, skipping
 * and deleting due payments, the forecast, and the reminder alarm. setUp seeds a 500 USD wallet,
 * an expense category and an income category. Each test then creates scheduled handlers through
 * the manager, opens the screen and reads rows back from the view tree. The list fills from a
 * background search, so the helpers poll in bounded sleep-and-idle loops instead of asserting
 * once. Results are checked both as shown text and as stored database rows.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Scheduled.Expense.CreateScheduledWithdrawTransactionActivity;
import com.obdetra.androidphone.CreateEdit.Scheduled.Income.CreateScheduledDepositTransactionActivity;
import com.obdetra.androidphone.CreateEdit.Scheduled.Transfer.CreateScheduledTransferTransactionActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.MainContentViewController.Scheduled.Calendar.CalendarCellView;
import com.obdetra.androidphone.MainContentViewController.Scheduled.Calendar.CalendarViewController;
import com.obdetra.androidphone.MainContentViewController.Scheduled.Filters.ScheduledTransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.MainContentViewController.Scheduled.STScrollViewController.ScheduledTransactionsListViewController;
import com.obdetra.androidphone.MainContentViewController.Scheduled.STScrollViewController.ScheduledTransactionsScrollViewCell;
import com.obdetra.androidphone.MainContentViewController.Scheduled.STScrollViewController.ScheduledTransactionsScrollViewController;
import com.obdetra.androidphone.MainContentViewController.Scheduled.ScheduledTransactionsContentViewActivity;
import com.obdetra.androidphone.MainContentViewController.Scheduled.UIForecastViewActivity;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpTextActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadHandler;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 39-43: the scheduled transactions screen, its forms, due payments, the forecast and the alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScheduledJobsTest {
	/**
	 * Manager of the fresh app built in setUp; tests call it directly to seed data and to read
	 * back what the UI stored.
	 */
	private ObdeTraManager manager;
	/**
	 * Opened with 500 USD; later balance checks start from it, for example 500 − 100 = 400 after
	 * one executed Rent payment.
	 */
	private Account wallet;
	/**
	 * The only expense category, used as the single category of every expense() handler and
	 * expected back on duplicates.
	 */
	private Category food;

	@Before
	public void setUp() {
		manager = freshApp();
		wallet = manager.createCashAccountWithName("Wallet", "", 500.0, "USD", true, null, false, true);
		food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		manager.createCategoryForUser(manager.getUser(), "Salary", "category_icon_002.png", null, Category.CategoryTypeEnum.CategoryTypeIncomes);
		// Stores the seed accounts and categories before any test opens a screen.
		manager.saveData();
	}

	// ------- helpers -------

	private ScheduledTransactionHandler expense(String desc, double amount, Date first, boolean monthly) {
		// The one category carries the positive amount while the handler total is its negation, so
		// a 100 expense is stored as −100, as the duplicate test later reads back.
		manager.createScheduledWithdrawTransactionFor(wallet, monthly, first, 1, 2, 0, desc, "Landlord", Arrays.asList(food), Arrays.asList(amount), -amount, 0, "USD", false);
		// The create call's result is not used; the new handler is found again by its description.
		return handler(desc);
	}

	/**
	 * Linear scan in manager order that returns the first handler with this description, or null
	 * when none matches; assertNotNull and assertNull checks elsewhere rely on that null.
	 */
	private ScheduledTransactionHandler handler(String desc) {
		for (ScheduledTransactionHandler handler : manager.scheduledTransactionsHandlersArray()) {
			if (desc.equals(handler.getDesc())) return handler;
		}
		return null;
	}

	private static ScheduledTransactionsContentViewActivity screen() {
		// setup() runs the activity through its whole start lifecycle, then idle() is called once
		// so the work it posted gets a chance to run.
		ScheduledTransactionsContentViewActivity screen = Robolectric.buildActivity(ScheduledTransactionsContentViewActivity.class).setup().get();
		idle();
		return screen;
	}

	/** Descriptions of the list's rows under each ribbon, as shown. */
	private static List<String> shownRows(ScheduledTransactionsContentViewActivity screen) {
		// Only the list controller's direct children are read, so nested views count only through
		// the card or ribbon that holds them.
		ScheduledTransactionsListViewController list = find(root(screen), ScheduledTransactionsListViewController.class);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView label = (TextView) child.findViewById(R.id.dateLabel);
			// A child without a shown date label is skipped, and so is the child that holds the
			// calendar, even though it has such a label.
			if (label == null || !label.isShown() || find(child, CalendarViewController.class) != null) continue;
			boolean isCard = child instanceof ScheduledTransactionsScrollViewCell;
			// Cards give their description and ribbons their label in brackets, so a list might
			// read ["[Today]", "[All others]", "Rent"].
			rows.add(isCard ? text(child, R.id.descriptionLabel) : "[" + label.getText() + "]");
		}
		return rows;
	}

	/** Waits (at most 5 s) for the list's background search to show these rows. */
	private static void assertRows(ScheduledTransactionsContentViewActivity screen, String... expected) {
		// Re-reads the rows until they equal the expected list or 250 rounds pass. The final
		// assertEquals then reports both lists if it timed out.
		for (int i = 0; i < 250 && !shownRows(screen).equals(Arrays.asList(expected)); i++) {
			sleep();
			idle();
		}
		assertEquals(Arrays.asList(expected), shownRows(screen));
	}

	private static ScheduledTransactionsScrollViewCell cell(ScheduledTransactionsContentViewActivity screen, String desc) {
		View label = null;
		// Polls until some text in the list equals desc, idling on every round and sleeping only
		// while nothing is found.
		for (int i = 0; i < 250 && label == null; i++) {
			idle();
			label = findText(find(root(screen), ScheduledTransactionsListViewController.class), desc);
			if (label == null) sleep();
		}
		assertNotNull("no row " + desc, label);
		while (!(label instanceof ScheduledTransactionsScrollViewCell)) label = (View) label.getParent();
		// Walking up from the matched label assumes it lies inside a card; the loop stops at the
		// first ScheduledTransactionsScrollViewCell ancestor.
		return (ScheduledTransactionsScrollViewCell) label;
	}

	/** Taps the card and lets it flip to its back side. */
	private static ScheduledTransactionsScrollViewCell flip(ScheduledTransactionsScrollViewCell cell) {
		// Tapping the front side flips the card; the execute button being shown afterwards is the
		// proof that the back side is up.
		cell.findViewById(R.id.frontView).performClick();
		idle();
		assertTrue(cell.findViewById(R.id.executeButton).isShown());
		return cell;
	}

	private static void options(ScheduledTransactionsContentViewActivity screen, String desc, String option) {
		// The edit button on the card's back opens a choice dialog; the option is then picked by
		// its text, such as "Edit", "Skip" or "Delete".
		flip(cell(screen, desc)).findViewById(R.id.editButton).performClick();
		clickInDialog(option);
	}

	/** The calendar's cell for date, after paging the calendar to its month. */
	private static CalendarCellView day(ScheduledTransactionsContentViewActivity screen, Date date) {
		Calendar target = Calendar.getInstance();
		target.setTime(date);
		Calendar now = Calendar.getInstance();
		// Month distance with calendar months counted from zero: from November (10) to February
		// (1) of the next year it is 1 × 12 + 1 − 10 = 3 presses of next month, and a negative
		// result presses previous month instead.
		int months = (target.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + target.get(Calendar.MONTH) - now.get(Calendar.MONTH);
		for (int i = 0; i < Math.abs(months); i++) {
			screen.findViewById(months > 0 ? R.id.btnNextMonth : R.id.btnPreviousMonth).performClick();
			idle();
		}
		// Takes the first calendar text equal to the day number and returns that view's
		// grandparent as the cell, so the cell layout must hold the label two levels down.
		View label = findText(find(root(screen), CalendarViewController.class), String.valueOf(target.get(Calendar.DAY_OF_MONTH)));
		return (CalendarCellView) label.getParent().getParent();
	}

	// ------- job 39 -------

	@Test
	public void scheduledScreenListsDueAndOtherPaymentsWithCalendarAndUpcomingTotal() {
		// Enters through the main menu's Scheduled button while no scheduled payment exists, so
		// the inline help view must be shown.
		ObdeTraActivity menu = Robolectric.buildActivity(ObdeTraActivity.class).setup().get();
		menu.findViewById(R.id.btnScheduled).performClick();
		ScheduledTransactionsContentViewActivity empty = next(menu, ScheduledTransactionsContentViewActivity.class);
		assertTrue(empty.findViewById(R.id.helpInlineView).isShown());

		// Monthly Rent first due yesterday is overdue, while one-off Gym falls ten days ahead and
		// so is not under today's ribbon.
		expense("Rent", 100.0, new Date(System.currentTimeMillis() - DAY), true);
		Date inTenDays = new Date(System.currentTimeMillis() + 10 * DAY);
		expense("Gym", 30.0, inTenDays, false);
		ScheduledTransactionsContentViewActivity screen = screen();
		// A payment lists under the day only when it falls on it; the overdue one waits among the others.
		assertRows(screen, "[Today]", "[All others]", "Rent", "Gym");
		ScheduledTransactionsScrollViewCell rent = cell(screen, "Rent");
		// The badge counts waiting executions: one here, the payment due yesterday.
		assertEquals("1", text(rent, R.id.budgeIconButton));
		assertEquals("Every month", text(rent, R.id.repeatLabel));
		// The minus in this label is an en dash, unlike the ASCII hyphen the forecast screen
		// shows, so these expected strings must keep that exact character.
		assertEquals("–100.00 USD", text(rent, R.id.amountLabel));

		// Selecting Gym's day in the calendar renames the day ribbon to that formatted date and
		// moves Gym under it, while Rent stays among the others.
		day(screen, inTenDays).performClick();
		idle();
		assertRows(screen, "[" + DateHelper.stringDateValue(inTenDays) + "]", "Gym", "[All others]", "Rent");

		screen.findViewById(R.id.balancePanelView).performClick();
		// Picks the upcoming-total period from the balance panel's dialog; the panel then shows
		// the label and the 100 total.
		clickInDialog("Next month");
		assertEquals("Next month", text(root(screen), R.id.textLabel));
		assertEquals("100.00 USD", text(screen.findViewById(R.id.balancePanelView), R.id.amountLabel));
		// The picked period is persisted in the user's app settings as the stored value 4.
		assertEquals(4, manager.getUser().getAppSettings().getScheduledTransactionsPanel1TimePeriod().intValue());
	}

	@Test
	public void searchAndSortScheduledTransactions() {
		// Due in 3, 5 and 7 days, so the default order Rent, Gym, Phone matches both their dates
		// and their creation order.
		expense("Rent", 100.0, new Date(System.currentTimeMillis() + 3 * DAY), true);
		expense("Gym", 30.0, new Date(System.currentTimeMillis() + 5 * DAY), true);
		expense("Phone", 50.0, new Date(System.currentTimeMillis() + 7 * DAY), true);
		ScheduledTransactionsContentViewActivity screen = screen();
		assertRows(screen, "[Today]", "[All others]", "Rent", "Gym", "Phone");

		screen.findViewById(R.id.btnFilter2).performClick();
		ScheduledTransactionsSortSelectorViewActivity sort = next(screen, ScheduledTransactionsSortSelectorViewActivity.class);
		findText(root(sort), "Descending").performClick();
		tapRowShowing(root(sort), "Amount");
		returnResult(screen, sort);
		// Descending by amount gives 100, 50, 30, so Phone moves ahead of Gym.
		assertRows(screen, "[Today]", "[All others]", "Rent", "Phone", "Gym");
		assertEquals("amount", manager.getUser().getAppSettings().getScheduledTransactionsHistorySortAttr());

		EditText search = (EditText) screen.findViewById(R.id.txtSearch);
		// A touch down is dispatched on the field before typing, as a user's tap would be.
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		search.setText("ph");
		// "ph" matches "Phone" despite the capital letter and matches neither "Rent" nor "Gym".
		// While searching, no ribbons are listed and the calendar is hidden.
		assertRows(screen, "Phone");
		assertFalse(find(root(screen), CalendarViewController.class).isShown());
	}

	@Test
	public void scrollViewSearchBoxSearchesWhatIsTyped() {
		ScheduledTransactionsContentViewActivity screen = screen();
		// Builds the scroll controller by hand, outside the screen's own list, to test its search
		// box alone.
		ScheduledTransactionsScrollViewController scroll = new ScheduledTransactionsScrollViewController(screen);
		// The search cell is added first so that the box exists inside the controller when its
		// editing methods are wired and when findViewById looks it up.
		scroll.addViewToLinear(LayoutInflater.from(screen).inflate(R.layout.cell_search, null));
		scroll.setupSearchBoxEditingMethods();
		((EditText) scroll.findViewById(R.id.txtSearch)).setText("ph");
		assertEquals("ph", scroll.getSearchString());
	}

	@Test
	public void searchingForNoneFindsTheScheduledTransactionsWithoutCategories() {
		expense("Rent", 100.0, new Date(System.currentTimeMillis() + 3 * DAY), true);
		// Salary is given empty category and amount lists, so it is the only handler without a
		// category.
		manager.createScheduledDepositTransactionFor(wallet, true, new Date(System.currentTimeMillis() + 5 * DAY), 1, 2, 0, "Salary", "ACME", new ArrayList<Category>(), new ArrayList<Double>(), 500.0, 0, false);
		ScheduledTransactionsContentViewActivity screen = screen();
		assertRows(screen, "[Today]", "[All others]", "Rent", "Salary");

		EditText search = (EditText) screen.findViewById(R.id.txtSearch);
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		// Typing "none" is treated as a search for uncategorised handlers: Rent, filed under Food,
		// drops out and only Salary remains.
		search.setText("none");
		assertRows(screen, "Salary");
	}

	@Test
	public void scheduledSearchWithoutASearchStringListsEveryScheduledTransaction() {
		expense("Rent", 100.0, new Date(System.currentTimeMillis() + 3 * DAY), true);
		Map<String, Object> args = new HashMap<String, Object>();
		// Runs the scheduled search directly with a type and a sort field but no search string in
		// args.
		args.put("TRANSACTION_TYPE", Integer.valueOf(15));
		args.put("TRANSACTION_SORT_FIELD_NAME", "desc");
		final List<String> found = new ArrayList<String>();
		new SearchThreadHandler(new SearchThreadDelegate() {
			public void searchThreadDidFinishSearchWithResult(SearchThreadHandler thread, List<Transaction> resultsArray, boolean isEmptySource) {
			}

			public void searchThreadDidFinishSearchWithResultScheduled(SearchThreadHandler thread, List<ScheduledTransactionHandler> resultsArray, boolean isEmptySource) {
				// Collects the descriptions of the scheduled results; the plain-transaction
				// callback above is left empty because this search type reports through this one.
				for (ScheduledTransactionHandler handler : resultsArray) found.add(handler.getDesc());
			}
		}, args, SearchThreadHandler.SearchThreadType.SearchScheduled).execute();
		// Stops polling as soon as any result arrives, so the exact comparison below also catches
		// extra rows.
		for (int i = 0; i < 250 && found.isEmpty(); i++) {
			sleep();
			idle();
		}
		assertEquals(Arrays.asList("Rent"), found);
	}

	// ------- job 40 -------

	@Test
	public void createScheduledExpenseFromThePlusButton() {
		ScheduledTransactionsContentViewActivity screen = screen();
		screen.findViewById(R.id.btnNewTransaction).performClick();
		clickInDialog("Expense");
		CreateScheduledWithdrawTransactionActivity form = next(screen, CreateScheduledWithdrawTransactionActivity.class);
		// Wallet is the only account, so the form preselects it.
		assertEquals("Wallet", text(root(form), R.id.accountButton));
		assertNotNull(withText(root(form), "Account"));
		assertNotNull(withText(root(form), "Categories"));
		type(form, R.id.transactionDescTextField, "Rent");
		type(form, R.id.transactionPayeeTextField, "Landlord");
		type(form, R.id.transactionAmountTextField, "100");
		pickCategory(form, R.id.categoriesButton, "Food");
		form.findViewById(R.id.doneButton).performClick();
		assertTrue(form.isFinishing());
		idle();

		assertTrue(cell(screen, "Rent").isShown());
		ScheduledTransactionHandler rent = handler("Rent");
		assertEquals("ScheduledWithdrawTransactionHandler", rent.getTransactionHandlerType());
		// Joins payee and category assignment in a single row, so one query checks the amount, the
		// repeat fields, the payee name and the category together.
		String[] stored = dbRow("select s.amount, s.isRepeatable, s.duration, s.durationUnits, p.name, c.name from ScheduledTransactionHandler s"
				+ " join Payee p on p.id=s.payee join CategoryAssigment ca on ca.scheduledTransaction=s.id join Category c on c.id=ca.category where s.id=?", rent.getId().toString());
		// Typed as 100 but stored negative, as with expense().
		assertEquals(-100.0, Double.parseDouble(stored[0]), 0.001);
		// The untouched repeat fields store repeatable 1 with duration 1 and units 2, the same
		// values expense() passes.
		assertEquals(Arrays.asList("1", "1", "2", "Landlord", "Food"), Arrays.asList(stored).subList(1, 6));
	}

	@Test
	public void createScheduledIncome() {
		ScheduledTransactionsContentViewActivity screen = screen();
		screen.findViewById(R.id.btnNewTransaction).performClick();
		clickInDialog("Income");
		CreateScheduledDepositTransactionActivity form = next(screen, CreateScheduledDepositTransactionActivity.class);
		type(form, R.id.transactionDescTextField, "Pay day");
		type(form, R.id.transactionAmountTextField, "1500");
		pickCategory(form, R.id.categoriesButton, "Salary");
		// Repeat starts on in this form, so one tap turns it off; the card then reads "Not
		// repeatable" and the row stores 0.
		form.findViewById(R.id.repeatSwitchView).performClick();
		form.findViewById(R.id.doneButton).performClick();
		assertTrue(form.isFinishing());
		idle();

		assertEquals("Not repeatable", text(cell(screen, "Pay day"), R.id.repeatLabel));
		ScheduledTransactionHandler pay = handler("Pay day");
		assertEquals("ScheduledDepositTransactionHandler", pay.getTransactionHandlerType());
		String[] stored = dbRow("select amount, isRepeatable from ScheduledTransactionHandler where id=?", pay.getId().toString());
		// A deposit's amount is stored positive, unlike the expense amounts.
		assertEquals(1500.0, Double.parseDouble(stored[0]), 0.001);
		assertEquals("0", stored[1]);
	}

	@Test
	public void createScheduledTransferBetweenTwoAccounts() {
		Account bank = manager.createCashAccountWithName("Bank", "", 2000.0, "USD", true, null, false, true);
		ScheduledTransactionsContentViewActivity screen = screen();
		screen.findViewById(R.id.btnNewTransaction).performClick();
		clickInDialog("Transfer");
		CreateScheduledTransferTransactionActivity form = next(screen, CreateScheduledTransferTransactionActivity.class);
		// Bank is chosen as the source; the destination keeps Wallet, as the assertion after the
		// result is returned shows.
		form.findViewById(R.id.transactionFromAccountButton).performClick();
		SelectAccountsActivity picker = next(form, SelectAccountsActivity.class);
		tapRowShowing(root(picker), "Bank");
		returnResult(form, picker);
		assertEquals("Wallet", text(root(form), R.id.transactionToAccountButton));
		// Each account button must share a parent row with its From or To label.
		assertEquals(form.findViewById(R.id.transactionFromAccountButton).getParent(), withText(root(form), "From").getParent());
		assertEquals(form.findViewById(R.id.transactionToAccountButton).getParent(), withText(root(form), "To").getParent());
		type(form, R.id.transactionAmountTextField, "250");
		form.findViewById(R.id.doneButton).performClick();
		assertTrue(form.isFinishing());
		idle();

		// setUp creates no scheduled handler, so the transfer is the only entry in the list.
		ScheduledTransactionHandler transfer = manager.scheduledTransactionsHandlersArray().get(0);
		assertEquals("ScheduledTransferTransactionHandler", transfer.getTransactionHandlerType());
		assertEquals(bank, transfer.getAccount());
		assertEquals(wallet, transfer.getRecipientAccount());
		// The transfer amount is stored as −250 on the handler.
		assertEquals(-250.0, transfer.getAmount(), 0.001);
		// No description was typed, so the card is looked up by whatever description the handler
		// stored.
		assertNotNull(cell(screen, transfer.getDesc()));
	}

	@Test
	public void scheduledExpenseWithRepeatOffSavesWithAnEmptyDuration() {
		ScheduledTransactionsContentViewActivity screen = screen();
		screen.findViewById(R.id.btnNewTransaction).performClick();
		clickInDialog("Expense");
		CreateScheduledWithdrawTransactionActivity form = next(screen, CreateScheduledWithdrawTransactionActivity.class);
		type(form, R.id.transactionDescTextField, "Gift");
		type(form, R.id.transactionAmountTextField, "25");
		// The duration field is cleared before repeat is switched off; saving must still succeed
		// with it empty.
		type(form, R.id.transactionRepeatDurationTextField, "");
		form.findViewById(R.id.repeatSwitchView).performClick();
		form.findViewById(R.id.doneButton).performClick();
		assertTrue(form.isFinishing());
		// Read without idling: the handler row is already present right after Done is clicked.
		assertEquals("0", dbRow("select isRepeatable from ScheduledTransactionHandler where id=?", handler("Gift").getId().toString())[0]);
	}

	@Test
	public void editAScheduledExpenseFromItsOptions() {
		expense("Rent", 100.0, new Date(System.currentTimeMillis() + 3 * DAY), true);
		ScheduledTransactionsContentViewActivity screen = screen();
		options(screen, "Rent", "Edit");
		CreateScheduledWithdrawTransactionActivity form = next(screen, CreateScheduledWithdrawTransactionActivity.class);
		assertEquals("Rent", text(root(form), R.id.transactionDescTextField));
		// The form shows the stored −100 as "100", without sign or decimals.
		assertEquals("100", text(root(form), R.id.transactionAmountTextField));
		type(form, R.id.transactionAmountTextField, "120");
		form.findViewById(R.id.doneButton).performClick();
		idle();

		// Editing updates the existing handler; a second one would mean the edit saved a copy.
		assertEquals(1, manager.scheduledTransactionsHandlersArray().size());
		assertEquals("–120.00 USD", text(cell(screen, "Rent"), R.id.amountLabel));
		assertEquals(-120.0, Double.parseDouble(dbRow("select amount from ScheduledTransactionHandler")[0]), 0.001);
	}

	@Test
	public void duplicateAScheduledExpenseFromItsOptions() {
		expense("Rent", 100.0, new Date(System.currentTimeMillis() + 3 * DAY), true);
		ScheduledTransactionsContentViewActivity screen = screen();
		// Duplicate opens the same create form prefilled; only the description is changed before
		// saving.
		options(screen, "Rent", "Duplicate");
		CreateScheduledWithdrawTransactionActivity form = next(screen, CreateScheduledWithdrawTransactionActivity.class);
		type(form, R.id.transactionDescTextField, "Garage rent");
		form.findViewById(R.id.doneButton).performClick();
		idle();

		ScheduledTransactionHandler copy = handler("Garage rent");
		assertEquals(-100.0, copy.getAmount(), 0.001);
		assertEquals(Arrays.asList(food), copy.categoriesArray());
		// The original handler must remain next to the copy.
		assertNotNull(handler("Rent"));
		assertTrue(cell(screen, "Garage rent").isShown());
	}

	// ------- job 41 -------

	@Test
	public void executeADuePayment() {
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		// Due yesterday, so executing it settles the one waiting payment.
		ScheduledTransactionHandler rent = expense("Rent", 100.0, yesterday, true);
		ScheduledTransactionsContentViewActivity screen = screen();
		flip(cell(screen, "Rent")).findViewById(R.id.executeButton).performClick();
		// Execute opens a regular expense form prefilled from the handler; the transaction is
		// saved only when Done is pressed.
		WithdrawTransactionViewActivity form = next(screen, WithdrawTransactionViewActivity.class);
		assertEquals("Rent", text(root(form), R.id.transactionDescTextField));
		assertEquals("100", text(root(form), R.id.transactionAmountTextField));
		form.findViewById(R.id.doneButton).performClick();
		idle();

		// 500 − 100 = 400 once the executed payment is booked against the wallet.
		assertEquals(400.0, manager.displayBalanceForAccount(wallet), 0.001);
		assertEquals(1, rent.getExecutesCount().intValue());
		assertEquals(0, rent.getWaitingExecutesCount().intValue());
		// the list reloads in the background: the card shows the next date once it is rebuilt
		String next = DateHelper.stringDateValue(rent.firstWaitingExecuteDate());
		ScheduledTransactionsScrollViewCell card = cell(screen, "Rent");
		// Re-fetches the card each round for up to 100 rounds, because the rebuilt list holds new
		// card views.
		for (int i = 0; i < 100 && !next.equals(text(card, R.id.dateLabel)); i++) {
			sleep();
			card = cell(screen, "Rent");
		}
		// With nothing waiting, the badge is hidden.
		assertFalse(card.findViewById(R.id.budgeIconButton).isShown());
		assertEquals(next, text(card, R.id.dateLabel));
		// The booked transaction is read from the database and checked for amount −100, the
		// description and flags "1".
		String[] stored = dbRow("select t.amount, t.desc, t.flags from Transactions t where t.account=?", wallet.getId().toString());
		assertEquals(-100.0, Double.parseDouble(stored[0]), 0.001);
		assertEquals(Arrays.asList("Rent", "1"), Arrays.asList(stored).subList(1, 3));
	}

	@Test
	public void skipADuePayment() {
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		ScheduledTransactionHandler rent = expense("Rent", 100.0, yesterday, true);
		ScheduledTransactionsContentViewActivity screen = screen();
		// Read before skipping, because after the skip this date becomes the first waiting one.
		Date nextDate = rent.secondWaitingExecuteDate();
		options(screen, "Rent", "Skip");
		// The confirmation names the date of the next payment after the skipped one.
		assertEquals(String.format(screen.getString(R.string.ALERT_SKIP_PAYMENT_NEXT_PAYMENT_DATE), DateHelper.stringDateValue(nextDate)), dialogText());
		clickInDialog("Skip");

		assertEquals(DateHelper.stringDateValue(nextDate), DateHelper.stringDateValue(rent.firstWaitingExecuteDate()));
		// Skipping books nothing, so the balance stays at 500.
		assertEquals(500.0, manager.displayBalanceForAccount(wallet), 0.001);
		assertEquals(DateHelper.stringDateValue(nextDate), text(cell(screen, "Rent"), R.id.dateLabel));
		// A skip is stored as one execution in the handler's count.
		assertEquals("1", dbRow("select executesCount from ScheduledTransactionHandler")[0]);
	}

	@Test
	public void deleteAScheduledTransaction() {
		expense("Rent", 100.0, new Date(System.currentTimeMillis() - DAY), true);
		ScheduledTransactionsContentViewActivity screen = screen();
		options(screen, "Rent", "Delete");
		assertEquals(screen.getString(R.string.ALERT_DELETE_ST), dialogText());
		clickInDialog("Delete");

		assertTrue(manager.scheduledTransactionsHandlersArray().isEmpty());
		// An empty result reads as null from dbRow.
		assertNull(dbRow("select id from ScheduledTransactionHandler"));
		// With the only handler gone, the screen falls back to the inline help view.
		assertTrue(screen.findViewById(R.id.helpInlineView).isShown());
	}

	// ------- job 42 -------

	@Test
	public void forecastForAFutureDayAndATipForAPastOne() {
		Date inFiveDays = new Date(System.currentTimeMillis() + 5 * DAY);
		// A one-off 100 expense due tomorrow, which falls before the forecast day five days ahead.
		expense("Rent", 100.0, new Date(System.currentTimeMillis() + DAY), false);
		ScheduledTransactionsContentViewActivity screen = screen();
		// A long press on a future day opens the forecast for that day.
		day(screen, inFiveDays).performLongClick();
		UIForecastViewActivity forecast = next(screen, UIForecastViewActivity.class);

		assertEquals(String.format(forecast.getString(R.string.LBL_FINANCIAL_FORCAST_FOR_A), DateHelper.stringDateValue(inFiveDays)), text(root(forecast), R.id.forecastTitleLabel));
		View walletRow = (View) findText(root(forecast), "Wallet").getParent().getParent();
		// 500 − 100 = 400 at the forecast date; the expense column shows the 100 with an ASCII
		// hyphen.
		assertEquals("400.00 USD", text(walletRow, R.id.accountBalanceAmountLabel));
		assertEquals("-100.00 USD", text(walletRow, R.id.accountExpensesAmountLabel));
		View totalRow = (View) findText(root(forecast), "For all accounts").getParent().getParent();
		// With one account, the all-accounts total equals the wallet's balance.
		assertEquals("400.00 USD", text(totalRow, R.id.accountBalanceAmountLabel));

		// A new screen is built because the previous one has already started the forecast
		// activity.
		screen = screen();
		// Forty days back is always in a past month, so day() pages backwards; a long press there
		// starts the help popover instead of a forecast.
		day(screen, new Date(System.currentTimeMillis() - 40 * DAY)).performLongClick();
		assertEquals(PopoverHelpTextActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	// ------- job 43 -------

	@Test
	public void alarmPostsTheWaitingNotificationWhileTheAppIsInTheBackground() {
		// The main screen is built before the expense is created; the alarm checked next is the
		// one pending after that creation.
		Robolectric.buildActivity(ObdeTraActivity.class).setup();
		expense("Rent", 100.0, new Date(System.currentTimeMillis() + DAY), true);
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		// Compared in whole minutes, by integer division of the milliseconds by 60000, so a
		// difference in seconds or milliseconds within the same minute still passes.
		assertEquals(handler("Rent").getExecuteDate().getTime() / 60000, alarm.getTriggerAtMs() / 60000);
		PendingIntent operation = alarm.operation;
		// The alarm must fire an immutable pending intent that starts a service.
		assertTrue(shadowOf(operation).isService());
		assertTrue(shadowOf(operation).isImmutable());
		Intent fired = shadowOf(operation).getSavedIntent();
		assertEquals(APNSchedTransAlarmReceiver.class.getName(), fired.getComponent().getClassName());

		// A fake process list marks the app as cached, so it appears to be in the background when
		// the service runs.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(RuntimeEnvironment.getApplication().getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		// Runs the service with the exact intent the alarm would fire.
		Robolectric.buildService(APNSchedTransAlarmReceiver.class, fired).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may be posted from another thread, so this polls up to 250 rounds.
		for (int i = 0; i < 250 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) sleep();

		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("You have scheduled transactions waiting for execution.", shadowOf(notification).getContentText());
		assertEquals(ObdeTraActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The notification's channel must exist.
		assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

		// Deleting the only scheduled handler leaves no pending alarm.
		manager.deleteScheduledTransactionHandler(handler("Rent"));
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	// ------- rules the jobs rest on -------

	@Test
	public void scheduledNeedsAnAccountAndATransferTwo() {
		ObdeTraActivity menu = Robolectric.buildActivity(ObdeTraActivity.class).setup().get();
		// The only account is deleted first, so the Scheduled button must refuse to open the
		// screen.
		manager.deleteAccount(wallet);
		menu.findViewById(R.id.btnScheduled).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(menu.getString(R.string.ALERT_NEED_ACCOUNT_TO_ACCESS_ST), dialogText());

		wallet = manager.createCashAccountWithName("Wallet", "", 500.0, "USD", true, null, false, true);
		ScheduledTransactionsContentViewActivity screen = screen();
		screen.findViewById(R.id.btnNewTransaction).performClick();
		clickInDialog("Transfer");
		// A transfer needs two accounts; with one, the form is never started and an alert is shown
		// instead.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.ALERT_ST_TRANSFER_NEED_2_ACCOUNTS), dialogText());
	}

	@Test
	public void scheduledExpenseNeedsADescriptionOrPayeeAndAnAmountForAutoPay() {
		// Starts the create form directly with only an execute date extra, bypassing the screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateScheduledWithdrawTransactionActivity.class).putExtra("transactionExecuteDate", new Date());
		CreateScheduledWithdrawTransactionActivity form = Robolectric.buildActivity(CreateScheduledWithdrawTransactionActivity.class, intent).setup().get();
		// An empty form fails first on the missing description or payee.
		form.findViewById(R.id.doneButton).performClick();
		assertEquals(form.getString(R.string.ALERT_ENTER_DESC_OR_PAYEE), dialogText());
		clickInDialog("Dismiss");

		type(form, R.id.transactionDescTextField, "Rent");
		// With a description given, turning auto-pay on without an amount is the next rule
		// checked. The form stays open and nothing is stored.
		form.findViewById(R.id.autopaySwitchView).performClick();
		form.findViewById(R.id.doneButton).performClick();
		assertEquals(form.getString(R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON), dialogText());
		assertFalse(form.isFinishing());
		assertTrue(manager.scheduledTransactionsHandlersArray().isEmpty());
	}
}
