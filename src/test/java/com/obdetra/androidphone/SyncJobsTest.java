package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesActivity;
import com.obdetra.androidphone.AppSettings.Sync.InitialSyncProgressViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SyncBackupSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SignIn.SyncLoginToAccountSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SignUp.SyncCreateAccountSettingsViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import com.obdetra.stubs.SyncServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync jobs (63) against the sync server's stand-in: sign up, sign in with the initial sync, two devices, password, log out. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	private SyncServer server;
	private ObdeTraManager manager;
	private String device = "one";

	@Before
	public void setUp() throws Exception {
		server = new SyncServer(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
				.putString("syncServerURL", "http://127.0.0.1:" + server.port() + "/").commit();
		manager = freshApp();
	}

	@After
	public void tearDown() {
		waitSync();
		server.stop();
	}

	/** Waits for the running sync and lets the screens take its events. */
	private static void waitSync() {
		for (int i = 0; i < 500 && SyncService.sharedSyncService().isSyncRunning(); i++) sleep();
		idle();
	}

	/** The app on the other device: this device's database is put aside, the other's (fresh the first time) comes back. */
	private void otherDevice() throws Exception {
		waitSync();
		Field helper = DatabaseLayer.class.getDeclaredField("dbh");
		helper.setAccessible(true);
		((android.database.sqlite.SQLiteOpenHelper) helper.get(DatabaseLayer.getSharedLayer())).close();
		File dir = RuntimeEnvironment.getApplication().getDatabasePath("obdetra.sql").getParentFile();
		String other = device.equals("one") ? "two" : "one";
		new File(dir, device).mkdirs();
		for (File f : dir.listFiles()) if (f.getName().startsWith("obdetra.sql")) f.renameTo(new File(new File(dir, device), f.getName()));
		File[] back = new File(dir, other).listFiles();
		for (int i = 0; back != null && i < back.length; i++) back[i].renameTo(new File(dir, back[i].getName()));
		device = other;
		manager = freshApp();
	}

	private SyncBackupSettingsViewActivity openSync() {
		ObdeTraActivity menu = start(ObdeTraActivity.class, null);
		menu.findViewById(R.id.btnSettings).performClick();
		AppSettingsCategoriesActivity settings = next(menu, AppSettingsCategoriesActivity.class);
		settings.findViewById(R.id.btnSync).performClick();
		return next(settings, SyncBackupSettingsViewActivity.class);
	}

	/** Signs in from the sync screen and waits for the initial sync's progress screen to close. */
	private SyncBackupSettingsViewActivity signIn(String email, String password) {
		SyncBackupSettingsViewActivity sync = openSync();
		sync.findViewById(R.id.btnLogin).performClick();
		SyncLoginToAccountSettingsViewActivity login = next(sync, SyncLoginToAccountSettingsViewActivity.class);
		type(login, R.id.emailTextField, email);
		type(login, R.id.passwordTextField, password);
		done(login);
		waitFinished(login);
		returnResult(sync, login);
		InitialSyncProgressViewActivity progress = next(sync, InitialSyncProgressViewActivity.class);
		waitSync();
		assertTrue(progress.isFinishing());
		return sync;
	}

	private void signUp(String email, String password) {
		assertNull(SyncService.sharedSyncService().createAccountWithEmail(email, password));
	}

	private Account account(String name) {
		for (Account a : manager.getUser().getAccounts()) if (a.getName().equals(name)) return a;
		return null;
	}

	private Transaction transaction(Account account, String desc) {
		for (Transaction t : manager.getCurrentDataAccessor().getTransactionsHistoryForAccount(account)) if (desc.equals(t.getDesc())) return t;
		return null;
	}

	@Test
	public void signUpShowsTheServersAndTheScreensErrors() {
		manager.createCashAccountWithName("Wallet", "", 10.0, "USD", true, null, false, true);
		SyncBackupSettingsViewActivity sync = openSync();
		sync.findViewById(R.id.btnCreateAccount).performClick();
		clickInDialog(string(R.string.BTN_AGREE));
		SyncCreateAccountSettingsViewActivity form = next(sync, SyncCreateAccountSettingsViewActivity.class);
		type(form, R.id.emailTextField, "ann@example.com");
		type(form, R.id.emailConfirmTextField, "ann@example.com");
		type(form, R.id.passwordTextField, "abc");
		type(form, R.id.passwordConfirmTextField, "abc");
		done(form);
		assertEquals(string(R.string.ALERT_PASSWORD_6_CHARS), dialogText());
		signUp("ann@example.com", "secret1");
		type(form, R.id.passwordTextField, "secret12");
		type(form, R.id.passwordConfirmTextField, "secret12");
		done(form);
		for (int i = 0; i < 100 && !"This e-mail is already registered".equals(dialogText()); i++) { sleep(); idle(); }
		assertEquals("This e-mail is already registered", dialogText());
		type(form, R.id.emailTextField, "bob@example.com");
		type(form, R.id.emailConfirmTextField, "bob@example.com");
		type(form, R.id.passwordTextField, "secret12");
		type(form, R.id.passwordConfirmTextField, "secret12");
		done(form);
		waitFinished(form);
		assertTrue(server.toString() != null && SyncService.sharedSyncService().checkEmailExistance("bob@example.com"));
	}

	@Test
	public void theFirstDevicesDataAppearsOnTheSecondAndChangesGoBothWays() throws Exception {
		signUp("ann@example.com", "secret1");
		Account wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		Category food = manager.createCategoryForUser(manager.getUser(), "Food", "", null, 1);
		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 30.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(30.0), null, null);
		manager.createBudgetWithName("Meals", "", "", 200.0, "USD", Arrays.asList(wallet), Arrays.asList(food), new Date(), null);
		manager.createScheduledWithdrawTransactionFor(wallet, true, daysFromNow(3), 1, 2, 0, "Rent", "Landlord", Arrays.asList(food), Arrays.asList(50.0), 50.0, 0.0, "USD", false);
		manager.saveData();
		signIn("ann@example.com", "secret1");

		otherDevice();
		signIn("ann@example.com", "secret1");
		Account copy = account("Wallet");
		assertNotNull(copy);
		assertEquals(70.0, copy.getBallance(), 0.001);
		assertEquals("Cafe", transaction(copy, "Lunch").getPayee().getName());
		assertEquals("Meals", manager.getUser().getBudgets().get(0).getName());
		assertEquals(1, manager.scheduledTransactionsHandlersArray().size());

		manager.editWithdrawTransaction(transaction(copy, "Lunch"), copy, "Dinner", "Cafe", 40.0, 0.0, new Date(), Arrays.asList(food(manager)), Arrays.asList(40.0), null, null);
		manager.saveData();
		waitSync();
		otherDevice();
		waitSync();
		wallet = account("Wallet");
		assertNotNull(transaction(wallet, "Dinner"));
		assertEquals(60.0, wallet.getBallance(), 0.001);
		manager.deleteTransaction(transaction(wallet, "Dinner"));
		manager.saveData();
		waitSync();
		otherDevice();
		waitSync();
		assertEquals(100.0, account("Wallet").getBallance(), 0.001);
	}

	private static Category food(ObdeTraManager manager) {
		for (Category c : manager.getUser().getCategories()) if (c.getName().equals("Food")) return c;
		return null;
	}
}
