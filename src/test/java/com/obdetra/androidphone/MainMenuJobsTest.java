/*
 * Tests the main menu under Robolectric, on data left by an earlier run: its pager, its
 * navigation, and the alerts it shows while there is no account. It also covers PIN locking and
 * the data wipe, and the alerts raised when data changes while the menu or an account register is
 * open. Most tests change data through the manager after the screen is up and then wait for the
 * alert, because those alerts come from a background thread; awaitDialog bounds that wait.
 * Outcomes such as wiped data or a removed schedule are checked through the manager.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesActivity;
import com.obdetra.androidphone.CreateEdit.Budgets.BudgetsMainPageActivity;
import com.obdetra.androidphone.MainContentViewController.Accounts.AccountTransactionsContentViewActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.ReportsContentViewActivity;
import com.obdetra.androidphone.MainContentViewController.Scheduled.ScheduledTransactionsContentViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Main-menu jobs: the menu and its navigation, the PIN lock, the menu's alerts and prompts. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
	private ObdeTraManager manager;

	/** A new process on the data an earlier run of the app left. */
	@Before
	public void setUp() {
		manager = newProcess();
	}

	private static ObdeTraActivity launch() {
		// Started without an intent, as the launcher opens it.
		return start(ObdeTraActivity.class, null);
	}

	/** The menu's alerts come from a thread that sleeps first: wait for them, with a bound. */
	private static String awaitDialog() throws InterruptedException {
		// At most 60 rounds of a 50 ms real sleep plus 100 ms of looper time; returns null if no
		// dialog appeared by then.
		for (int i = 0; i < 60 && dialogText() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		return dialogText();
	}

	@Test
	public void job1MenuOpensItsScreensAndAsksForAnAccountFirst() {
		ObdeTraActivity menu = launch();
		assertTrue(menu.findViewById(R.id.viewHelp).isShown());
		menu.findViewById(R.id.btnArrowRight).performClick();
		// The right arrow moves the pager from page 0 to page 1, which enables the left arrow.
		assertEquals(1, ((ViewPager) menu.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(menu.findViewById(R.id.btnArrowLeft).isEnabled());

		int[] buttons = { R.id.btnBudgets, R.id.btnScheduled, R.id.btnReports };
		// Parallel to buttons: without an account, each button stays on the menu and shows its own
		// alert.
		int[] alerts = { R.string.WRN_NEED_ACCOUNT_TO_CREATE_BUDGET, R.string.ALERT_NEED_ACCOUNT_TO_ACCESS_ST, R.string.ALERT_NEED_ACCOUNT_TO_ACCESS_REPORT };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertNull(shadowOf(menu).getNextStartedActivity());
			assertEquals(menu.getString(alerts[i]), dialogText());
			// Dismisses each alert, so the next click's dialog is the latest one read.
			clickInDialog("Cancel");
		}

		manager.createCashAccountWithName("Wallet", "", 10.0, "USD", true, null, false, true);
		// Launched again so the menu is built with the account present: the first-run help gives
		// way to the quick expense help.
		menu = launch();
		assertFalse(menu.findViewById(R.id.viewHelp).isShown());
		assertTrue(menu.findViewById(R.id.quickExpenseViewHelp).isShown());
		int[] all = { R.id.btnBudgets, R.id.btnScheduled, R.id.btnReports, R.id.btnSettings };
		Class<?>[] screens = { BudgetsMainPageActivity.class, ScheduledTransactionsContentViewActivity.class, ReportsContentViewActivity.class, AppSettingsCategoriesActivity.class };
		for (int i = 0; i < all.length; i++) {
			menu.findViewById(all[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private static boolean locked(Activity activity) {
		// The lock counts as shown when the first keypad key is visible; a layout without that key
		// counts as unlocked.
		View pad = activity.findViewById(R.id.btnPad1);
		return pad != null && pad.isShown();
	}

	@Test
	public void job2PinLocksTheAppOnLaunchAndOnReturn() throws InterruptedException {
		manager.setUserProtectionPassword("1234");
		ActivityController<ObdeTraActivity> controller = Robolectric.buildActivity(ObdeTraActivity.class).setup();
		ObdeTraActivity menu = controller.get();
		idleNow();
		assertTrue(locked(menu));
		// While locked, the window carries FLAG_SECURE, which keeps its content out of
		// screenshots.
		assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

		typePin(menu, "1111");
		assertTrue(locked(menu));
		typePin(menu, "1234");
		// Advances a second of looper time so the work posted after the right PIN has run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(locked(menu));
		assertTrue(menu.findViewById(R.id.btnAccounts).isShown());

		// With the screen reported off, a pause and resume must lock the menu again; the sleep
		// lets real time pass between them.
		shadowOf((PowerManager) menu.getSystemService(Activity.POWER_SERVICE)).turnScreenOn(false);
		controller.pause();
		Thread.sleep(400);
		controller.resume();
		idleNow();
		assertTrue(locked(menu));
	}

	@Test
	public void tenWrongPinsWipeTheDataWhenThatOptionIsOn() {
		manager.setUserProtectionPassword("1234");
		manager.setUserProtectionDeleteOnWrongReties(true);
		manager.createCashAccountWithName("Wallet", "", 10.0, "USD", true, null, false, true);
		ObdeTraActivity menu = launch();
		typePin(menu, "0000");
		// After the first wrong PIN the label counts 9 more. The nine further wrong entries make
		// ten in all and raise the wipe alert.
		assertEquals("All data will be erased after 9 more wrong PIN(s).", text(root(menu), R.id.deleteDataMessageLabel));
		for (int i = 1; i < 10; i++) {
			typePin(menu, "0000");
		}
		assertEquals(menu.getString(R.string.ALERT_WRONG_PIN_PASSWORD_ENTERED_10_TIMES), dialogText());
		clickInDialog("OK");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// After the wipe the lock is gone, the accounts are gone and the password is empty.
		assertFalse(locked(menu));
		assertTrue(manager.getUser().getAccounts().isEmpty());
		assertEquals("", manager.getUser().getProtectionPassword());
	}

	@Test
	public void job3NegativeBalanceAlertOnTheMenu() throws InterruptedException {
		Account wallet = manager.createCashAccountWithName("Wallet", "", 10.0, "USD", true, null, false, true);
		launch();
		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 30.0, 0.0, new Date(), null, null, null, null);
		// 10.0 minus a 30.0 withdrawal gives -20, so the alert names the account.
		assertEquals("The balance of account \"Wallet\" has become negative.", awaitDialog());
	}

	@Test
	public void job3BudgetsLowAndExceededAreNamedAndCounted() throws InterruptedException {
		Account wallet = manager.createCashAccountWithName("Wallet", "", 500.0, "USD", true, null, false, true);
		Category food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		Category fun = manager.createCategoryForUser(manager.getUser(), "Fun", "category_icon_002.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		Date start = new Date(System.currentTimeMillis() - 86400000L);
		Date end = new Date(System.currentTimeMillis() + 30 * 86400000L);
		manager.createBudgetWithName("Groceries", "", "", 100.0, "USD", Arrays.asList(wallet), Arrays.asList(food), start, end);
		manager.createBudgetWithName("Games", "", "", 50.0, "USD", Arrays.asList(wallet), Arrays.asList(fun), start, end);
		ObdeTraActivity menu = launch();
		assertFalse(menu.findViewById(R.id.txtNoBudgets).isShown());

		// 155 is split as 95 to Food against a budget of 100, and 60 to Fun against a budget of
		// 50. Groceries is near its limit and Games is over it, so each is named in its own
		// sentence.
		manager.createWithdrawTransactionForAccount(wallet, "Shopping", "Mall", 155.0, 0.0, new Date(), Arrays.asList(food, fun), Arrays.asList(95.0, 60.0), null, null);
		assertEquals("The following budgets are running low: Groceries\nThe following budgets are exceeded: Games", awaitDialog());
		assertEquals("1", text(root(menu), R.id.txtNoBudgets));
	}

	@Test
	public void job3FinishedScheduledTransactionIsKeptOrDeleted() throws InterruptedException {
		Account wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		// A schedule due since yesterday, so the menu counts one scheduled transaction.
		manager.createScheduledWithdrawTransactionFor(wallet, false, new Date(System.currentTimeMillis() - 86400000L), 0, 0, 1, "Rent", "Landlord", null, null, 40.0, 0.0, "USD", false);
		ObdeTraActivity menu = launch();
		assertEquals("1", text(root(menu), R.id.txtNoSchedules));

		// The payment is made through the schedule's handler, which finishes the schedule after
		// one payment.
		manager.createWithdrawTransactionForAccount(wallet, manager.scheduledTransactionsHandlersArray().get(0), "Rent", "Landlord", 40.0, 0.0, new Date(), null, null, null, null);
		assertEquals("The scheduled transaction \"Rent\" has finished after 1 payment(s). Do you want to keep it or delete it?", awaitDialog());
		assertFalse(menu.findViewById(R.id.txtNoSchedules).isShown());
		clickInDialog("Delete");
		assertTrue(manager.scheduledTransactionsHandlersArray().isEmpty());
		// 100 minus the 40.0 payment leaves 60; deleting the schedule keeps that transaction.
		assertEquals(60.0, manager.getAccountById(wallet.getId()).getBallance(), 0.001);
	}

	@Test
	public void job3AlertWhenTheAccountsFillTheScreen() throws InterruptedException {
		launch();
		// Five accounts created while the menu is open raise the alert.
		for (int i = 1; i <= 5; i++) {
			manager.createCashAccountWithName("Account " + i, "", 0.0, "USD", true, null, false, true);
		}
		assertEquals(string(R.string.ALERT_5_ACCOUNTS_CREATED), awaitDialog());
	}

	@Test
	public void job4AvailableOnManyPlatformsPromptAfterThe50thTransaction() {
		Account wallet = manager.createCashAccountWithName("Wallet", "", 1000.0, "USD", true, null, false, true);
		// 49 transactions dated 20 days back; the 50th, made today while the register is open,
		// raises the prompt.
		Date old = new Date(System.currentTimeMillis() - 20L * 86400000L);
		for (int i = 0; i < 49; i++) {
			manager.createWithdrawTransactionForAccount(wallet, "Coffee", "Cafe", 1.0, 0.0, old, null, null, null, null);
		}
		Intent open = new Intent().putExtra("selectedAccount", wallet);
		AccountTransactionsContentViewActivity register = Robolectric.buildActivity(AccountTransactionsContentViewActivity.class, open).setup().get();
		manager.createWithdrawTransactionForAccount(wallet, "Coffee", "Cafe", 1.0, 0.0, new Date(), null, null, null, null);
		idleNow();
		assertEquals(register.getString(R.string.ALERT_MW_WITH_SYNC), dialogText());
		// Remind me later keeps it from showing on the 51st transaction. After nine more, 60 in
		// all, it shows again.
		clickInDialog("Remind me later");
		manager.createWithdrawTransactionForAccount(wallet, "Coffee", "Cafe", 1.0, 0.0, new Date(), null, null, null, null);
		idleNow();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		for (int i = 0; i < 9; i++) {
			manager.createWithdrawTransactionForAccount(wallet, "Coffee", "Cafe", 1.0, 0.0, new Date(), null, null, null, null);
		}
		idleNow();
		// Open website starts a view intent and records that the alert's button was pressed.
		clickInDialog("Open website");
		Intent web = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://budgetapp.example", web.getDataString());
		assertTrue(manager.isDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert());
	}

	@Test
	public void job5RatingReminderAtTheNinthLaunch() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		// Seeds the reminder flag on and the launch counter at 8, so this launch is the ninth.
		prefs.edit().putBoolean("silverwiz.core.ratings_reminder.should_remind_1.0", true).putInt("silverwiz.core.ratings_reminder.counter_1.0", 8).commit();
		ObdeTraActivity menu = launch();
		// Advances two seconds of looper time before the dialog is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("Do you enjoy ObdeTra? Please take a moment to rate it.", dialogText());
		clickInDialog("Rate it now");

		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.obdetra.androidphone", store.getDataString());
		// Rating turns the reminder off, and the counter stands at 9.
		assertFalse(prefs.getBoolean("silverwiz.core.ratings_reminder.should_remind_1.0", true));
		assertEquals(9, prefs.getInt("silverwiz.core.ratings_reminder.counter_1.0", 0));
	}
}
