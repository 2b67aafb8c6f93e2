/*
 * Drives the report screens under Robolectric the way a user would and checks what they show as
 * text. Before each test, setUp seeds two accounts, two categories and two transactions through
 * the manager. A test then opens the reports menu, follows a report type's button to its form,
 * taps Done and waits for the report view that the form starts. It reads the view's table rows,
 * and from the chart web view it reads both the page and the drawing call. The chart helper also
 * checks that the page's displayChart takes as many parameters as the call passes.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.obdetra.androidphone.MainContentViewController.Reports.ReportViewActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.ReportsContentViewActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.SavedReports.ReportsTableViewController;
import com.obdetra.androidphone.MainContentViewController.Reports.TableView.ReportTableViewController;
import com.obdetra.androidphone.ObjectTables.Budgets.SelectTable.SelectBudgetActivity;
import com.obdetra.androidphone.ObjectTables.Payees.CheckTable.CheckPayeeActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Reports as a user makes them: menu Reports, a report type's form, Done, the result table; saving and exporting. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {
	/**
	 * Rebuilt by setUp before every test; tests add objects through it and later assert on the
	 * state it holds.
	 */
	private ObdeTraManager manager;
	/**
	 * Starts at 100 USD, so after the seeded lunch it holds the 87.50 USD that the balance reports
	 * expect.
	 */
	private Account wallet;
	/**
	 * Starts at 1000 USD, so after the seeded pay it holds the 1,500.00 USD that the balance
	 * reports expect.
	 */
	private Account bank;
	/**
	 * The expense category of the seeded lunch, reused by later transactions and budgets so that
	 * they land in the same report groups.
	 */
	private Category food;

	/**
	 * Seeds 1100 USD across both accounts, then a 12.50 expense and a 500 income dated now, so
	 * every default period includes them.
	 */
	@Before
	public void setUp() {
		manager = freshApp();
		// Robolectric keeps its own external storage state; it is set to mounted before any screen
		// is built.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		bank = manager.createBankSavingAccountWithName("Bank", "", 1000.0, "USD", true, false, null, false, true);
		food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		Category salary = manager.createCategoryForUser(manager.getUser(), "Salary", "category_icon_002.png", null, Category.CategoryTypeEnum.CategoryTypeIncomes);
		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 12.5, 0.0, new Date(), Arrays.asList(food), Arrays.asList(12.5), null, null);
		manager.createDepositTransactionForAccount(bank, "Pay", "ACME", 500.0, 0.0, new Date(), Arrays.asList(salary), Arrays.asList(500.0), null, null);
		// Saves the seeded objects once, before any activity is built.
		manager.saveData();
	}

	/**
	 * A 200 USD budget over both accounts that runs from ten days ago to thirty days ahead, so
	 * today's lunch falls inside it: with food it leaves 200 − 12.50 = 187.50.
	 */
	private void addBudget(String name, Category category) {
		manager.createBudgetWithName(name, "", "", 200.0, "USD", Arrays.asList(wallet, bank), Arrays.asList(category), daysFromNow(-10), daysFromNow(30));
	}

	private ReportsContentViewActivity openReports() {
		// The main menu is built and set up fresh; the Reports button records the intent it
		// starts, and that intent is then used to build the reports screen.
		ObdeTraActivity menu = Robolectric.buildActivity(ObdeTraActivity.class).setup().get();
		menu.findViewById(R.id.btnReports).performClick();
		return Robolectric.buildActivity(ReportsContentViewActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/** Menu Reports, then the report type's button: the form it opens. */
	@SuppressWarnings("unchecked")
	private Activity openForm(int typeButton) throws Exception {
		ReportsContentViewActivity reports = openReports();
		reports.findViewById(typeButton).performClick();
		Intent toForm = shadowOf(reports).getNextStartedActivity();
		// Each type button can start a different form class, so the class is loaded from the
		// intent's component name; this unchecked cast is why the warning is suppressed.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(toForm.getComponent().getClassName()), toForm).setup().get();
	}

	/** The calculation runs on its own thread and is polled once a second: wait for the activity it starts. */
	private static Intent waitForStarted(Activity activity) throws Exception {
		// At most 60 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real
		// time: about 6 s of looper time and 3 s of wall time before giving up with null.
		for (int i = 0; i < 60; i++) {
			// Idling lets the posted polling run; the real sleep gives the calculation thread time
			// to finish between polls.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		// Null means nothing started; callers assert on it, either as a failure or as the expected
		// result.
		return null;
	}

	private ReportViewActivity tapDone(Activity form) throws Exception {
		form.findViewById(R.id.btnDone).performClick();
		Intent toView = waitForStarted(form);
		// Fails the test if the calculation never starts the report view within the polling
		// budget.
		assertNotNull(toView);
		ReportViewActivity view = Robolectric.buildActivity(ReportViewActivity.class, toView).setup().get();
		// Runs the work that setting up the view posts, so the rows and chart are in place before
		// they are read.
		idleNow();
		return view;
	}

	/** The rows the table shows below its chart and control headers, one line each. */
	private static String rows(View root) {
		// Takes the first ListView under the root; it also works for the picker lists, not just
		// report views.
		ListView list = find(root, ListView.class);
		StringBuilder b = new StringBuilder();
		// Skips the headers before and the footers after the data rows: with 2 headers, 5 adapter
		// items and no footers, rows 2, 3 and 4 are read.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// Each row's texts are joined as "a | b | ", the shape the tests match against.
			texts(list.getAdapter().getView(i, null, list), b);
			b.append("\n");
		}
		return b.toString();
	}

	private static String rows(ReportViewActivity view) {
		// Report tables live under the view's content container.
		return rows(view.findViewById(R.id.viewContent));
	}

	private static void pickDate(Activity form, int button, int daysFromNow) {
		// The button must open a DatePickerDialog as the latest dialog; any other dialog fails the
		// cast.
		form.findViewById(button).performClick();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// Calendar.add rolls over month and year ends: two days after the 30th of a 30-day month
		// gives the 2nd of the next month.
		day.add(Calendar.DAY_OF_MONTH, daysFromNow);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The positive button applies the picked date to the form; the looper is then idled so the
		// form shows it.
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleNow();
	}

	/**
	 * The chart page the report's web view loads and, once the page has loaded, the call that draws the report in it.
	 * The page, an asset, must define displayChart with as many parameters as the call passes.
	 */
	private static String chart(ReportViewActivity view) throws Exception {
		WebView web = find(root(view), WebView.class);
		// Before the page finishes loading, the last loaded URL is the asset page itself.
		String page = shadowOf(web).getLastLoadedUrl();
		// Turns the asset URL into an asset path so the page source can be read and its
		// displayChart signature found.
		String html = new String(IOUtils.toByteArray(view.getAssets().open(page.replace("file:///android_asset/", ""))), "UTF-8");
		// Simulates the end of the page load, which is what makes the view send its drawing call.
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// Now the last loaded URL is the javascript call, not the page.
		String call = shadowOf(web).getLastLoadedUrl();
		// Takes the text between the brackets of displayChart and splits it on commas: "function
		// displayChart(a, b, c)" gives 3, which must equal the call's top-level argument count.
		assertEquals(call, html.replaceAll("(?s).*function displayChart\\(([^)]*)\\).*", "$1").split(",").length, topLevelArguments(call));
		// Drops the path to keep only the file name, so tests can match on a prefix such as
		// "trends.htm ".
		return page.replaceAll(".*/", "") + " " + call;
	}

	/** Counts the arguments of a javascript: call, skipping the commas inside brackets and strings. */
	private static int topLevelArguments(String call) {
		// Starts at one argument and adds one for each comma that sits at depth zero and outside
		// any quote.
		int count = 1, depth = 0;
		char quote = 0;
		// Scans from just after the first opening bracket and stops before the last character, the
		// call's closing bracket. Example: "f(1,[2,3],'a,b')" counts the commas after 1 and after
		// ], and skips the ones inside [ ] and quotes, so it returns 3.
		for (int i = call.indexOf('(') + 1; i < call.length() - 1; i++) {
			char c = call.charAt(i);
			if (quote != 0) {
				// Inside a string a backslash skips the next character, so an escaped quote does
				// not close the string.
				if (c == '\\') i++;
				else if (c == quote) quote = 0;
			} else if (c == '\'' || c == '"') quote = c;
			else if ("([{".indexOf(c) >= 0) depth++;
			else if (")]}".indexOf(c) >= 0) depth--;
			else if (c == ',' && depth == 0) count++;
		}
		// An empty call such as "f()" still returns 1, the same count a split of an empty
		// parameter list gives.
		return count;
	}

	private static String title(ReportViewActivity view) {
		return text(root(view), R.id.reportTitle);
	}

	@Test
	public void job47_netWorthReportListsTheTransactionsBehindTheNetWorth() throws Exception {
		// The extra expense goes just after midnight on the first day of the month two months
		// back, so it is the oldest entry inside the default "Last 3 months".
		Calendar firstDay = Calendar.getInstance();
		firstDay.add(Calendar.MONTH, -2);
		// Keeps the shifted year and month, and sets the day to 1 and the time to 00:00:01.
		firstDay.set(firstDay.get(Calendar.YEAR), firstDay.get(Calendar.MONTH), 1, 0, 0, 1);
		manager.createWithdrawTransactionForAccount(wallet, "Rent", "Landlord", 30.0, 0.0, firstDay.getTime(), Arrays.asList(food), Arrays.asList(30.0), null, null);
		Activity form = openForm(R.id.btnType1);
		assertEquals("Last 3 months", text(root(form), R.id.periodButton));
		ReportViewActivity view = tapDone(form);
		assertEquals("Net Worth", title(view));
		String chart = chart(view);
		// Net worth starts at 1100; after the 30 rent it is 1070; after the 12.50 lunch and the
		// 500 pay it ends at 1557.50.
		assertTrue(chart, chart.startsWith("networth.htm ") && chart.contains(",1070.000000],") && chart.contains(",1557.500000]],"));
		String rows = rows(view);
		assertTrue(rows, rows.contains("Rent | ") && rows.contains("30.00 | Food | Landlord"));
		assertTrue(rows, rows.contains("Pay | ") && rows.contains("500.00 | Salary | ACME"));
		assertTrue(rows, rows.contains("Lunch | ") && rows.contains("12.50 | Food | Cafe"));
	}

	@Test
	public void job48_trendsReportBreaksDownExpensesAndIncomesByMonth() throws Exception {
		// The Trends form's defaults are used as they stand; only Done is tapped.
		ReportViewActivity view = tapDone(openForm(R.id.btnType2));
		assertEquals("Trends", title(view));
		String chart = chart(view);
		// Three monthly buckets, oldest first; only the current month holds today's 500 income and
		// 12.50 expense.
		assertTrue(chart, chart.startsWith("trends.htm ") && chart.endsWith("[{name:'Incomes',data:[0.0,0.0,500.0]},{name:'Expenses',data:[0.0,0.0,12.5]}])"));
		String[] months = rows(view).split("\n");
		assertEquals(3, months.length);
		// The last row is the current month: expenses come before incomes in the table, the
		// reverse of the chart's series order.
		assertTrue(months[2], months[2].endsWith("| 12.50 USD | 500.00 USD | "));
		assertTrue(months[0], months[0].endsWith("| 0.00 USD | 0.00 USD | "));
	}

	@Test
	public void job49_statisticsReportShowsTotalsTopsAndCountsForAllTime() throws Exception {
		// With the lunch and pay of today, all time spans from just after midnight three days ago to the end of today:
		// 4 days for the averages, whatever the time of day.
		Calendar dinner = Calendar.getInstance();
		dinner.add(Calendar.DAY_OF_MONTH, -3);
		// Keeps the shifted date and sets the time to 00:01:00, so the dinner lands three calendar
		// days back whatever the time is now.
		dinner.set(dinner.get(Calendar.YEAR), dinner.get(Calendar.MONTH), dinner.get(Calendar.DAY_OF_MONTH), 0, 1, 0);
		manager.createWithdrawTransactionForAccount(wallet, "Dinner", "Cafe", 27.5, 0.0, dinner.getTime(), Arrays.asList(food), Arrays.asList(27.5), null, null);
		Activity form = openForm(R.id.btnType9);
		assertEquals("All time", text(root(form), R.id.periodButton));
		ReportViewActivity view = tapDone(form);
		assertEquals("Statistics", title(view));
		String rows = rows(view);
		// Expenses 27.50 + 12.50 = 40 over 4 days is 10 a day, 300 for a 30-day month and 3,650
		// for a 365-day year; incomes 500 over 4 days is 125, 3,750 and 45,625.
		assertTrue(rows, rows.startsWith("Expenses | Daily average | 10.00 USD | Monthly average | 300.00 USD | Yearly average | 3,650.00 USD | All time | 40.00 USD | "
				+ "Incomes | Daily average | 125.00 USD | Monthly average | 3,750.00 USD | Yearly average | 45,625.00 USD | All time | 500.00 USD | Top 5 expense categories | Food | 40.00 USD/100.00%"));
		// Both expenses are paid to Cafe, so it holds the whole 40.
		assertTrue(rows, rows.contains("Top 5 expense payees | Cafe | 40.00 USD/100.00%"));
		assertTrue(rows, rows.contains("Top income payees | ACME | 500.00 USD/100.00%"));
		assertTrue(rows, rows.contains("1,560.00 USD | Highest net worth"));
		// 1,100 at the start, 1,072.50 after the dinner, 1,060 after the lunch, 1,560 after the pay.
		assertTrue(rows, rows.matches("(?s).*Highest net worth \\| [^|]+ \\| 1,560.00 USD \\| Lowest net worth \\| [^|]+ \\| 1,060.00 USD \\|.*"));
		// Two expenses (dinner and lunch) and one income (pay); nothing has been reconciled.
		assertTrue(rows, rows.contains("Number of transactions | Expenses | 2 | Incomes | 1 | Reconciles | 0"));
	}

	@Test
	public void statisticsWithoutIncomeCategoriesFillTheirTopListWithNA() throws Exception {
		// Clears the seeded data so that no income category exists at all.
		manager.deleteData();
		Account cash = manager.createCashAccountWithName("Cash", "", 50.0, "USD", true, null, false, true);
		Category rent = manager.createCategoryForUser(manager.getUser(), "Rent", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		manager.createWithdrawTransactionForAccount(cash, "May", "", 20.0, 0.0, new Date(), Arrays.asList(rent), Arrays.asList(20.0), null, null);
		Activity form = openForm(R.id.btnType9);
		form.findViewById(R.id.periodButton).performClick();
		// This month is chosen so that the report shows a single total for the period, not
		// averages.
		tapInDialog("This month");
		String rows = rows(tapDone(form));
		assertTrue(rows, rows.contains("Total for period | 20.00 USD | ") && rows.contains("Top 5 expense categories | Rent | 20.00 USD/100.00%"));
		// With no income category, the income top list shows N/A in place of a name and an amount.
		assertTrue(rows, rows.contains("Top income categories | N/A | N/A"));
	}

	@Test
	public void statisticsExportedToCsvGiveTheTopPayeesTheirPercentShareAndLabelTheNetWorthRows() throws Exception {
		// Today's 37.50 at Bistro with the 12.50 lunch at Cafe makes 50 of expenses to payees: 75%
		// and 25%.
		manager.createWithdrawTransactionForAccount(wallet, "Dinner", "Bistro", 37.5, 0.0, new Date(), Arrays.asList(food), Arrays.asList(37.5), null, null);
		ReportViewActivity view = tapDone(openForm(R.id.btnType9));
		// Registers an app that handles ACTION_SEND for text/csv, so the export has a target to
		// share with.
		shadowOf(view.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/csv"), app("mail.client", "Compose"));
		view.findViewById(R.id.saveButton).performClick();
		tapInDialog("Export to CSV");

		// The export writes report.csv into the application data directory, and it is read from
		// there.
		String csv = new String(java.nio.file.Files.readAllBytes(new File(FSHelper.applicationDataDirectory(), "report.csv").toPath()), "UTF-8");
		// Payees are listed largest first, each with its amount and its share of the total.
		assertTrue(csv, csv.contains("\n\"Top 5 expense payees\"\n\"Bistro\",\"37.50 USD\",\"75.00%\"\n\"Cafe\",\"12.50 USD\",\"25.00%\"\n"));
		assertTrue(csv, csv.matches("(?s).*\n\"Current net worth\",[^\n]*\n\"Highest net worth\",[^\n]*\n\"Lowest net worth\",.*"));
	}

	@Test
	public void expandAllThenCollapseAllOfRowsThatGiveNoValuesOfTheirOwn() {
		// An anonymous subclass stubs the expansion hooks; its initializer adds one header row
		// named Group.
		ReportTableViewController table = new ReportTableViewController(RuntimeEnvironment.getApplication()) {
			{
				tableObjectsArray.add("Group");
				tableValuesArray.add(CellIdentifierHeader);
			}

			public boolean isObjectExpandable(Object object) {
				return "Group".equals(object);
			}

			public boolean isObjectCanBeExpanded(Object object) {
				return true;
			}

			// Clears the values list and returns two rows, so the rows added by expanding have no
			// values of their own.
			public List<Object> subObjectsOfExpandObject(Object object, List<Object> valuesArray) {
				valuesArray.clear();
				return new ArrayList<Object>(Arrays.asList("Lunch", "Pay"));
			}

			public List<Integer> indexesToCollapseObject(Object object) {
				// Collapsing Group removes the two rows after it, at positions 1 and 2.
				return Arrays.asList(1, 2);
			}
		};
		table.expandAll();
		// Expanding everything puts the two subrows right after their group.
		assertEquals(Arrays.asList("Group", "Lunch", "Pay"), table.exportUserData());
		table.collapseAll();
		assertEquals(Arrays.asList("Group"), table.exportUserData());
	}

	@Test
	public void job50_categoriesReportGroupsExpensesByCategoryWithTotal() throws Exception {
		// The default Categories report covers only expense categories, so the 500 income does not
		// appear.
		ReportViewActivity view = tapDone(openForm(R.id.btnType3));
		assertEquals("Expense Categories", title(view));
		String chart = chart(view);
		assertTrue(chart, chart.startsWith("categories_multiple.htm ") && chart.contains("data:[{name:'Food',y:12.500000,"));
		// A single expense category takes the full 12.50 and 100%, followed by a total row.
		assertEquals("Food | 12.50 USD / 100.00 %  | \nTotal | 12.50 USD | \n", rows(view));
	}

	@Test
	public void job51_payeesReportForThePickedPayees() throws Exception {
		Activity form = openForm(R.id.btnType8);
		form.findViewById(R.id.payeesButton).performClick();
		Intent toPicker = shadowOf(form).getNextStartedActivity();
		assertEquals(CheckPayeeActivity.class.getName(), toPicker.getComponent().getClassName());
		CheckPayeeActivity picker = Robolectric.buildActivity(CheckPayeeActivity.class, toPicker).setup().get();
		ListView payees = find(picker.findViewById(R.id.viewContent), ListView.class);
		String names = rows(payees);
		// Finds Cafe's position by its row text, because the picker's order is not fixed by the
		// test.
		int cafe = Arrays.asList(names.split("\n")).indexOf("Cafe | ");
		payees.performItemClick(payees.getAdapter().getView(cafe, null, payees), cafe, cafe);
		picker.findViewById(R.id.btnDone).performClick();
		// Robolectric does not hand a result from one built activity to another, so the picker's
		// result intent is passed to the form by hand.
		shadowOf(form).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Cafe", text(root(form), R.id.payeesButton));

		ReportViewActivity view = tapDone(form);
		assertEquals("Payees", title(view));
		String chart = chart(view);
		// Only the picked payee is charted, so Cafe holds the whole 12.50.
		assertTrue(chart, chart.startsWith("payee.htm ") && chart.endsWith("[{data:[{name:'Cafe',y:12.500000,color:'rgb(0,221,255)'}]}])"));
		assertTrue(rows(view), rows(view).startsWith("Cafe | 12.50 USD / 100.00 %"));
	}

	@Test
	public void job52_budgetsReportComparesTheSpendingOfTwoBudgets() throws Exception {
		// Eating covers food, so it holds today's 12.50 lunch.
		addBudget("Eating", food);
		// Treats covers a new category with no spending, so it stays at 0.
		addBudget("Treats", manager.createCategoryForUser(manager.getUser(), "Sweets", "category_icon_003.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses));
		ReportViewActivity view = tapDone(openForm(R.id.btnType7));
		assertEquals("Compare Budgets", title(view));
		String chart = chart(view);
		assertTrue(chart, chart.startsWith("payee.htm ") && chart.contains("{name:'Eating',y:12.500000,color:'rgb(0,221,255)'},{name:'Treats',y:0.000000,"));
		// The shares are taken of the 12.50 total: 100% for Eating and 0% for Treats.
		assertEquals("Eating | 12.50 USD / 100.00 %  | \nTreats | 0.00 USD / 0.00 %  | \nTotal | 12.50 USD | \n", rows(view));
	}

	@Test
	public void job53_budgetBalanceReportForThePickedBudget() throws Exception {
		addBudget("Eating", food);
		// A second budget makes a choice necessary, so the picked budget is the one reported.
		addBudget("Other", manager.createCategoryForUser(manager.getUser(), "Sweets", "category_icon_003.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses));
		Activity form = openForm(R.id.btnType6);
		form.findViewById(R.id.budgetButton).performClick();
		Intent toPicker = shadowOf(form).getNextStartedActivity();
		SelectBudgetActivity picker = Robolectric.buildActivity(SelectBudgetActivity.class, toPicker).setup().get();
		ListView budgets = find(picker.findViewById(R.id.viewContent), ListView.class);
		int eating = Arrays.asList(rows(budgets).split("\n")).indexOf("Eating | ");
		budgets.performItemClick(budgets.getAdapter().getView(eating, null, budgets), eating, eating);
		// The selection is taken from the picker's result intent right after the item click, with
		// no Done tap.
		shadowOf(form).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Eating", text(root(form), R.id.budgetButton));

		ReportViewActivity view = tapDone(form);
		assertEquals("Budget Balance", title(view));
		String chart = chart(view);
		// The budget's 200 less the 12.50 lunch leaves a balance of 187.50.
		assertTrue(chart, chart.startsWith("budget_balance.htm ") && chart.endsWith("[{name:'Balance',data:[0.0,187.5]},{name:'Expense',data:[0.0,12.5]}])"));
		assertEquals("1 | 12.50 USD | 200.00 USD | \n", rows(view));
	}

	@Test
	public void job54_accountBalanceReportShowsEachAccountsBalance() throws Exception {
		Activity form = openForm(R.id.btnType5);
		// The form's default account choice is All, so both accounts are charted.
		assertEquals("All", text(root(form), R.id.accountButton));
		ReportViewActivity view = tapDone(form);
		assertEquals("Account Balance", title(view));
		String chart = chart(view);
		// End balances: wallet 100 − 12.50 = 87.50 and bank 1000 + 500 = 1500.
		assertTrue(chart, chart.startsWith("forecast.htm ") && chart.contains(",87.500000]],name:'Wallet'") && chart.contains(",1500.000000]],name:'Bank'"));
		assertEquals("Wallet | 87.50 USD  | \nBank | 1,500.00 USD  | \n", rows(view));
	}

	@Test
	public void job55_forecastIncludesScheduledPaymentsWithoutExecutingThem() throws Exception {
		// A 20 USD withdrawal scheduled seven days ahead; its remaining arguments are kept as they
		// stand.
		manager.createScheduledWithdrawTransactionFor(wallet, false, daysFromNow(7), 0, 0, 0, "Rent", "Landlord", Arrays.asList(food), Arrays.asList(20.0), 20.0, 0.0, "USD", false);
		// The wallet's transaction count is taken before the report runs, to show later that the
		// forecast added nothing.
		int walletRows = wallet.transactionsHistory().size();
		ReportViewActivity view = tapDone(openForm(R.id.btnType4));
		assertEquals("Forecast", title(view));
		String chart = chart(view);
		// The forecast lowers the wallet to 87.50 − 20 = 67.50; the bank stays at 1500.
		assertTrue(chart, chart.startsWith("forecast.htm ") && chart.contains(",67.500000]],name:'Wallet'") && chart.contains(",1500.000000]],name:'Bank'"));
		// Merge reloads the chart as one series: 67.50 + 1500 = 1567.50.
		view.findViewById(R.id.btnMerge).performClick();
		WebView web = find(root(view), WebView.class);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith(",1567.500000]],name:'Merged accounts',color:'rgb(0,221,255)'}])"));
		// Expanding shows the scheduled rent among the table rows.
		view.findViewById(R.id.expandButton).performClick();
		String rows = rows(view);
		assertTrue(rows, rows.contains("Rent | "));
		// The history size, the single scheduled handler and the 87.50 balance show that the
		// scheduled payment was never executed.
		assertEquals(walletRows, wallet.transactionsHistory().size());
		assertEquals(1, manager.scheduledTransactionsHandlersArray().size());
		assertEquals(87.5, manager.displayBalanceForAccount(wallet), 0.001);
	}

	@Test
	public void job56_saveAReportThenOpenAndDeleteItFromTheSavedList() throws Exception {
		ReportViewActivity view = tapDone(openForm(R.id.btnType5));
		view.findViewById(R.id.saveButton).performClick();
		tapInDialog("Save report");
		// Choosing Save report opens a dialog that asks for the name.
		android.app.AlertDialog nameDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		find(nameDialog.getWindow().getDecorView(), EditText.class).setText("Balances");
		nameDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleNow();
		// Confirming the name stores one saved report on the user.
		assertEquals(1, manager.getUser().savedCustomReports().size());
		assertEquals("Balances", manager.getUser().savedCustomReports().get(0).getName());

		ReportsContentViewActivity reports = openReports();
		assertEquals("Saved reports", text(root(reports), R.id.btnSaved));
		reports.findViewById(R.id.btnSaved).performClick();
		ReportsTableViewController saved = (ReportsTableViewController) reports.findViewById(R.id.reportsTableViewController);
		// The first saved row's own view; its open and delete buttons are clicked below.
		View cell = saved.getAdapter().getView(0, null, saved);
		assertTrue(rows(saved), rows(saved).startsWith("Balances | "));
		cell.findViewById(R.id.btnOpen).performClick();
		// Opening a saved report recalculates it, so the report view is again waited for.
		Intent reopened = waitForStarted(reports);
		// A reopened report's title is its saved name plus the " (saved)" suffix.
		assertEquals("Balances (saved)", reopened.getStringExtra("reportTitle"));
		assertEquals("Wallet | 87.50 USD  | \nBank | 1,500.00 USD  | \n", rows(Robolectric.buildActivity(ReportViewActivity.class, reopened).setup().get()));

		// The cell from before the reopen is still used; deleting asks for confirmation first.
		cell.findViewById(R.id.btnDelete).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleNow();
		assertEquals(0, manager.getUser().savedCustomReports().size());
		// The saved list's adapter empties along with the user's saved reports.
		assertEquals(0, saved.getAdapter().getCount());
	}

	@Test
	public void job57_exportAReportToPdfAndEmailIt() throws Exception {
		ReportViewActivity view = tapDone(openForm(R.id.btnType3));
		// Registers an email handler so the share has a target.
		shadowOf(view.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), app("mail.client", "Compose"));
		view.findViewById(R.id.saveButton).performClick();
		tapInDialog("Export to PDF");

		// The started activity is a chooser that wraps the ACTION_SEND intent.
		Intent chooser = shadowOf(view).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Report.pdf", email.getStringExtra(Intent.EXTRA_SUBJECT));
		File pdf = new File(FSHelper.applicationDataDirectory(), "report.pdf");
		// The attachment points at report.pdf in the application data directory.
		assertEquals("file://" + pdf.getAbsolutePath(), email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// The PDF text holds the title and the table rows, without the " | " cell separators.
		assertEquals("Expense Categories\nFood 12.50 USD / 100.00 %\nTotal 12.50 USD\n", pdfText(pdf));
	}

	@Test
	public void budgetAndPayeeReportsNeedTheirObjectsFirst() throws Exception {
		ReportsContentViewActivity reports = openReports();
		reports.findViewById(R.id.btnType6).performClick();
		// With no budgets, the Budget Balance button starts nothing and shows an alert.
		assertNull(shadowOf(reports).getNextStartedActivity());
		assertTrue(latestDialogText().contains(string(R.string.ALERT_NO_BUDGETS_FOR_BUDGET_REPORT)));

		addBudget("Eating", food);
		// One budget is still not enough for Compare Budgets.
		reports.findViewById(R.id.btnType7).performClick();
		assertNull(shadowOf(reports).getNextStartedActivity());
		assertTrue(latestDialogText().contains(string(R.string.ALERT_NO_BUDGETS_FOR_BUDGETS_MONEY_REPORT)));

		// One budget is enough for Budget Balance, which now starts its form.
		reports.findViewById(R.id.btnType6).performClick();
		assertNotNull(shadowOf(reports).getNextStartedActivity());
	}

	@Test
	public void formWithoutItsBudgetOrWithAReversedCustomPeriodMakesNoReport() throws Exception {
		addBudget("Eating", food);
		addBudget("Other", food);
		Activity budgetForm = openForm(R.id.btnType6);
		// Two budgets exist but none is picked, so Done must start nothing.
		budgetForm.findViewById(R.id.btnDone).performClick();
		// One second of looper time covers the one-second polling the calculation would use.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(budgetForm).getNextStartedActivity());
		// A refused report is not saved either.
		assertEquals(0, manager.getUser().savedCustomReports().size());

		Activity form = openForm(R.id.btnType5);
		form.findViewById(R.id.periodButton).performClick();
		tapInDialog("Custom period");
		assertTrue(form.findViewById(R.id.customPeriodFrameView).isShown());
		// The end date is set first, to today, and then the start to two days later, giving a
		// reversed range.
		pickDate(form, R.id.toDateButton, 0);
		pickDate(form, R.id.fromDateButton, 2);
		form.findViewById(R.id.btnDone).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(form).getNextStartedActivity());
		// The reversed range is refused with an alert, and no report starts.
		assertTrue(latestDialogText().contains(string(R.string.ALERT_FROM_MUST_BE_EARLIER_THAN_TO)));
	}

}
