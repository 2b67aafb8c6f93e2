/*
 * Robolectric tests that drive each of the four home-screen widgets the way a launcher would, then
 * check what the user sees and where a tap leads. Every test follows the same order. First,
 * placeWidget binds a widget and lets its provider queue an update service. Then runStartedService
 * runs the last queued copy of that service, which fills the widget's RemoteViews. For list
 * widgets, showRows then renders the rows from the service's factory into the widget's real
 * ListView. setUp gives each test a fresh manager, a Wallet cash account holding 100.0 USD, a Food
 * expense category and an empty queue of started services.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obdetra.AppProcess;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.DepositTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.widgets.NetWorthWidgetProvider;
import com.obdetra.androidphone.widgets.UpdateNetWorthWidgetService;
import com.obdetra.androidphone.widgets.accounts.AccountsWidgetProvider;
import com.obdetra.androidphone.widgets.accounts.AccountsWidgetService;
import com.obdetra.androidphone.widgets.budgets.BudgetsWidgetProvider;
import com.obdetra.androidphone.widgets.budgets.BudgetsWidgetService;
import com.obdetra.androidphone.widgets.scheduled.ScheduledWidgetProvider;
import com.obdetra.androidphone.widgets.scheduled.ScheduledWidgetService;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The four home-screen widgets as the launcher runs them: the provider's update starts its service, which fills the
 * widget's RemoteViews; the list widgets' rows come from their RemoteViewsService factories; taps go through the
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobsTest {
	private Application app;
	private AppWidgetManager widgets;
	private ObdeTraManager manager;
	private Account wallet;
	private Category food;

	@Before
	public void setUp() {
		manager = freshApp();
		app = RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(app);
		// The opening balance of 100.0 is the base for the expected balances: job65 expects -20.00
		// after a 120.0 expense, and job67 expects 87.50 after a 12.5 one.
		wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		// Empties the started-service queue, so that runStartedService later sees only intents
		// queued after a widget is placed.
		while (shadowOf(app).getNextStartedService() != null)
			;
	}

	/** Runs the service the provider started last (its update of every widget), and returns it. */
	private <T extends Service> T runStartedService(Class<T> serviceClass) {
		// Scans the whole queue and keeps the last intent aimed at serviceClass, discarding the
		// rest. If none matches, started stays null and the service is built with a null intent.
		Intent started = null;
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService())
			if (next.getComponent().getClassName().equals(serviceClass.getName()))
				started = next;
		// create() runs onCreate, then startCommand(0, 1) runs onStartCommand with no flags and
		// start id 1. The returned instance is what showRows asks for a factory.
		return Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
	}

	/** Places a widget on the home screen: the launcher calls the provider's onUpdate. */
	private int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
		// Returns the new widget id; getViewFor(id) later gives the view that the provider's
		// RemoteViews were applied to.
		return shadowOf(widgets).createWidget(provider, layout);
	}

	/**
	 * The launcher's part of a list widget: its RemoteViewsAdapter fills the widget's list with the factory's rows,
	 * marked as collection children (a hidden RemoteViews flag) so that their fill-in intents go to the template.
	 */
	private ListView showRows(int widgetId, RemoteViewsService service) {
		final RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
		// onCreate and then onDataSetChanged run before any getCount or getViewAt, following the
		// factory lifecycle, so the factory has loaded its rows before the adapter asks for them.
		factory.onCreate();
		factory.onDataSetChanged();
		ListView list = (ListView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.tblData);
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return factory.getCount();
			}

			public Object getItem(int position) {
				// Neither ListView layout nor performItemClick here reads items, so no item object
				// is needed.
				return null;
			}

			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = factory.getViewAt(position);
				try {
					// addFlags is hidden, so it is reached by reflection. Any reflection failure
					// is rethrown unchecked, so the test stops rather than showing rows without
					// the flag.
					Method addFlags = RemoteViews.class.getDeclaredMethod("addFlags", int.class);
					addFlags.setAccessible(true);
					addFlags.invoke(row, 2);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				// Inflates the row's layout under the list with the application context and
				// applies its recorded actions.
				return row.apply(app, parent);
			}
		});
		// ListView creates child views only during layout and only for positions that fit, so
		// getChildCount and getChildAt return nothing before this. The 1600-pixel height must hold
		// every row a test reads, such as the four rows in job68.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	/**
	 * Walks the tree depth first and appends each visible, non-empty TextView's text followed by "
	 * | ". Invisible or gone children are skipped together with their whole subtree. A row showing
	 * "Wallet" and "-20.00 USD" yields "Wallet | -20.00 USD | ".
	 */
	private static void texts(View v, StringBuilder b) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append(" | ");
		// The instanceof test in the loop condition gives zero iterations for views that are not
		// groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
				texts(((ViewGroup) v).getChildAt(i), b);
	}

	private static String text(View v) {
		StringBuilder b = new StringBuilder();
		texts(v, b);
		return b.toString();
	}

	private static int imageOf(View row, int id) {
		// Robolectric's shadow records the resource id the drawable was loaded from, so it can be
		// compared with an R.drawable constant. The cast fails if the id is not an ImageView.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A tap is a broadcast to the provider: deliver it and return the screen the provider starts. */
	private Intent startedAfterTap(View tapped) {
		// The click fires the pending intent the widget set on the view. idleNow runs before the
		// queue is read so the provider's response to the broadcast is already recorded; otherwise
		// the result is null.
		tapped.performClick();
		idleNow();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void job65_accountsWidgetRowsShowBalancesAndOpenExpenseOrIncome() {
		// 100.0 opening minus 120.0 gives -20.00, which also selects the red meter image checked
		// below.
		manager.createWithdrawTransactionForAccount(wallet, "Rent", "Landlord", 120.0, 0.0, new Date(), null, null, null, null);
		// The Card row below expects 700.00 USD from the 1000.0 and 300.0 given here.
		Account card = manager.createCreditCardAccountWithName("Card", "", 1000.0, 300.0, "USD", 0, 0, null, null, null, null, null, 1, true, false, null, false, true);
		int widget = placeWidget(AccountsWidgetProvider.class, R.layout.widget_accounts);
		ListView rows = showRows(widget, runStartedService(AccountsWidgetService.class));

		// Rows come in account creation order: Wallet first, then Card.
		assertEquals(2, rows.getChildCount());
		assertEquals("Wallet | -20.00 USD | Expenses | Incomes | ", text(rows.getChildAt(0)));
		assertEquals(R.drawable.accounts_metter_filling_red_01, imageOf(rows.getChildAt(0), R.id.accountBalanceLineImageView));
		assertEquals("Card | 700.00 USD | Expenses | Incomes | ", text(rows.getChildAt(1)));

		// Each row carries its own account id, so the income button on row 0 and the expense
		// button on row 1 open their screens for different accounts.
		Intent income = startedAfterTap(rows.getChildAt(0).findViewById(R.id.btnCreateIncome));
		assertEquals(DepositTransactionViewActivity.class.getName(), income.getComponent().getClassName());
		assertEquals(wallet.getId().longValue(), income.getLongExtra("transactionAccountId", 0));
		Intent expense = startedAfterTap(rows.getChildAt(1).findViewById(R.id.btnCreateExpense));
		assertEquals(WithdrawTransactionViewActivity.class.getName(), expense.getComponent().getClassName());
		assertEquals(card.getId().longValue(), expense.getLongExtra("transactionAccountId", 0));
	}

	@Test
	public void job66_budgetsWidgetShowsSpendingAndATapOpensAnExpenseForTheBudget() {
		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 50.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(50.0), null, null);
		// The budget runs from 10 days ago to 20 days ahead, so today's 50.0 Food expense from
		// Wallet counts against it.
		Budget budget = manager.createBudgetWithName("Eating", "", "", 200.0, "USD", Arrays.asList(wallet), Arrays.asList(food), daysFromNow(-10), daysFromNow(20));
		int widget = placeWidget(BudgetsWidgetProvider.class, R.layout.widget_budget);
		ListView rows = showRows(widget, runStartedService(BudgetsWidgetService.class));

		assertEquals("Eating | 200.00 USD | ", text(rows.getChildAt(0)));
		// 50.0 spent of 200.0 gives 50 / 200 × 100 = 25.
		assertEquals(25, ((ProgressBar) rows.getChildAt(0).findViewById(R.id.budgetProgressView)).getProgress());
		// A row click merges the row's fill-in intent with the list's template. The provider then
		// opens an expense that carries both the budget id and the account id.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		idleNow();
		Intent expense = shadowOf(app).getNextStartedActivity();
		assertEquals(WithdrawTransactionViewActivity.class.getName(), expense.getComponent().getClassName());
		assertEquals(budget.getId().longValue(), expense.getLongExtra("transactionBudgetId", 0));
		assertEquals(wallet.getId().longValue(), expense.getLongExtra("transactionAccountId", 0));

		// Drains the queue so the next assertion sees only the service started by the date-change
		// broadcast.
		while (shadowOf(app).getNextStartedService() != null)
			;
		// Sent explicitly to the provider, which reacts to a date change by starting its service
		// again.
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED).setClass(app, BudgetsWidgetProvider.class));
		idleNow();
		assertEquals(BudgetsWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void job67_netWorthWidgetShowsTheNetWorthAndATapRefreshesIt() {
		int widget = placeWidget(NetWorthWidgetProvider.class, R.layout.widget_networth);
		runStartedService(UpdateNetWorthWidgetService.class);
		// The label and the amount are a single TextView separated by a newline, so they appear as
		// one entry.
		assertEquals("Net Worth:\n100.00 USD | ", text(shadowOf(widgets).getViewFor(widget)));

		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 12.5, 0.0, new Date(), null, null, null, null);
		// Tapping the widget body starts the update service again. The 12.5 expense then shows as
		// 100.00 − 12.50 = 87.50.
		shadowOf(widgets).getViewFor(widget).findViewById(R.id.viewParent).performClick();
		idleNow();
		runStartedService(UpdateNetWorthWidgetService.class);
		assertEquals("Net Worth:\n87.50 USD | ", text(shadowOf(widgets).getViewFor(widget)));
	}

	@Test
	public void job68_scheduledWidgetListsDueAndLaterSchedules() {
		// A one-off expense dated two days ago falls under the "Today" header.
		manager.createScheduledWithdrawTransactionFor(wallet, false, daysFromNow(-2), 0, 0, 0, "Gym", "Club", Arrays.asList(food), Arrays.asList(30.0), 30.0, 0.0, "USD", false);
		// A monthly repeating expense dated seven days ahead falls under "All others".
		manager.createScheduledWithdrawTransactionFor(wallet, true, daysFromNow(7), 1, Calendar.MONTH, 0, "Rent", "Landlord", Arrays.asList(food), Arrays.asList(400.0), 400.0, 0.0, "USD", false);
		int widget = placeWidget(ScheduledWidgetProvider.class, R.layout.widget_scheduled);
		ListView rows = showRows(widget, runStartedService(ScheduledWidgetService.class));

		// Four children: two section headers, each followed by one schedule row.
		assertEquals(4, rows.getChildCount());
		assertEquals("Today | ", text(rows.getChildAt(0)));
		assertEquals("1 | Gym | Payee: Club | Food | Not repeatable | " + DateHelper.stringDateValue(daysFromNow(-2)) + " | 30.00 USD | ", text(rows.getChildAt(1)));
		assertEquals("All others | ", text(rows.getChildAt(2)));
		assertEquals("Rent | Payee: Landlord | Food | Every month | " + DateHelper.stringDateValue(daysFromNow(7)) + " | 400.00 USD | ", text(rows.getChildAt(3)));
	}

	@Test
	public void widgetsInANewProcessStartTheCoreThemselvesAndShowNoDataWhenEmpty() {
		AppProcess.restart();
		int widget = placeWidget(BudgetsWidgetProvider.class, R.layout.widget_budget);
		ListView rows = showRows(widget, runStartedService(BudgetsWidgetService.class));
		// The widget path alone set AppDelegate.currentContext to the application after the
		// restart.
		assertEquals(app, AppDelegate.currentContext);
		// With no budgets the factory returns no rows, and the header shows "Budgets: N/A".
		assertEquals(0, rows.getAdapter().getCount());
		View widgetView = shadowOf(widgets).getViewFor(widget);
		assertEquals("Budgets: N/A | ", text(widgetView));

		AppProcess.restart();
		int accounts = placeWidget(AccountsWidgetProvider.class, R.layout.widget_accounts);
		rows = showRows(accounts, runStartedService(AccountsWidgetService.class));
		// After a second restart the Wallet created in setUp is still listed with 100.00 USD, so
		// the stored database is read back.
		assertEquals("Wallet | 100.00 USD | Expenses | Incomes | ", text(rows.getChildAt(0)));
	}
}
