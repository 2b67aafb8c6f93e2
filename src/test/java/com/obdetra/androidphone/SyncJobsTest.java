/*
 * Drives the sync screens and SyncService against a local sync server, each test starting from
 * freshApp after the server URL is stored in MW_PREFFS. Two devices are played in one process:
 * otherDevice closes the database, moves its files into a folder named after the current device,
 * brings back the other device's files and starts a new process through newProcess. startCore then
 * runs complexInit and waits for the sync it starts. Tests follow the order sign up, sign in,
 * change, switch device, start core, and every switch or teardown first waits for a running sync
 * to end.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesActivity;
import com.obdetra.androidphone.AppSettings.Sync.ChangePassword.SyncChangePasswordSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.InitialSyncProgressViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SyncAdvancedSettingsActivity;
import com.obdetra.androidphone.AppSettings.Sync.SyncBackupSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SignIn.SyncLoginToAccountSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SignUp.SyncCreateAccountSettingsViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import com.obdetra.stubs.SyncServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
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
	/**
	 * Built in setUp on port 0, and stopped in tearDown once any sync has ended.
	 */
	private SyncServer server;
	/**
	 * Replaced at each device switch by the manager that newProcess returns, which is why objects
	 * such as the Food category are fetched again after a switch.
	 */
	private ObdeTraManager manager;
	/**
	 * Either "one" or "two"; it names the folder that this device's database files move into when
	 * the test switches away.
	 */
	private String device = "one";

	@Before
	public void setUp() throws Exception {
		server = new SyncServer(0);
		// Written before freshApp, so the new app syncs with this server.
		RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
				.putString("syncServerURL", "http://127.0.0.1:" + server.port() + "/").commit();
		manager = freshApp();
	}

	@After
	public void tearDown() {
		// Waiting first keeps a sync started by the test from running on after its server has
		// stopped.
		waitSync();
		server.stop();
	}

	/** Waits for the running sync and lets the screens take its events. */
	private static void waitSync() {
		// Polls up to 500 times with a sleep in between, then idles the main looper even if a sync
		// is still running, so a stuck sync cannot block forever.
		for (int i = 0; i < 500 && SyncService.sharedSyncService().isSyncRunning(); i++) sleep();
		idle();
	}

	/** The app on the other device: this device's database is put aside, the other's (fresh the first time) comes back. */
	private void otherDevice() throws Exception {
		waitSync();
		// The database helper is reached through the private field dbh and closed, so that its
		// files can be moved.
		Field helper = DatabaseLayer.class.getDeclaredField("dbh");
		helper.setAccessible(true);
		((android.database.sqlite.SQLiteOpenHelper) helper.get(DatabaseLayer.getSharedLayer())).close();
		// Every file whose name starts with obdetra.sql moves, so the database's companion files
		// stay with it.
		File dir = RuntimeEnvironment.getApplication().getDatabasePath("obdetra.sql").getParentFile();
		// Example: on the first call device is "one", so one's files go into dir/one, dir/two does
		// not exist yet, and the new process starts with no database; the next call moves two's
		// files into dir/two and brings one's back.
		String other = device.equals("one") ? "two" : "one";
		new File(dir, device).mkdirs();
		for (File f : dir.listFiles()) if (f.getName().startsWith("obdetra.sql")) f.renameTo(new File(new File(dir, device), f.getName()));
		File[] back = new File(dir, other).listFiles();
		// back is null on the first switch, when the other device has no folder yet; the loop
		// condition covers that case.
		for (int i = 0; back != null && i < back.length; i++) back[i].renameTo(new File(dir, back[i].getName()));
		device = other;
		manager = newProcess();
	}

	/** The core starts (as the launcher or the sync adapter starts it): with sync on it syncs. */
	private void startCore() {
		// With sync on, complexInit is where the core starts a sync; waitSync then lets it finish.
		manager.complexInit();
		waitSync();
	}

	/** Waits for a shown dialog with the message, as the screen's background task answers. */
	private static boolean waitMessage(String message) {
		// Up to 100 rounds, each reading the text of every shown dialog and then sleeping and
		// idling so a background answer can post its dialog; gives false after the last round
		// instead of throwing.
		for (int i = 0; i < 100; i++) {
			for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
				StringBuilder b = new StringBuilder();
				texts(dialog.getWindow().getDecorView(), b);
				// isShowing keeps only dialogs still open, since getShownDialogs can list
				// dismissed ones whose text would still match.
				if (dialog.isShowing() && b.toString().contains(message)) return true;
			}
			sleep();
			idle();
		}
		return false;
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
		// The login screen's result is handed back to the sync screen, which then starts the
		// initial sync's progress screen.
		returnResult(sync, login);
		InitialSyncProgressViewActivity progress = next(sync, InitialSyncProgressViewActivity.class);
		waitSync();
		// The progress screen is expected to close itself once the initial sync has ended.
		assertTrue(progress.isFinishing());
		return sync;
	}

	private void signUp(String email, String password) {
		// The account is made directly on the server with no screen; the test takes null as
		// success, so any other value fails here.
		assertNull(SyncService.sharedSyncService().createAccountWithEmail(email, password));
	}

	private Account account(String name) {
		// Linear search by name that returns null when nothing matches, which tests use to check
		// that an account was deleted or renamed.
		for (Account a : manager.getUser().getAccounts()) if (a.getName().equals(name)) return a;
		return null;
	}

	private Transaction transaction(Account account, String desc) {
		// desc.equals is called on the argument, so a transaction with no description is passed
		// over without an error.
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
		// Checked right away, without waiting, after a 3-character password: the form itself shows
		// the 6-character alert.
		assertEquals(string(R.string.ALERT_PASSWORD_6_CHARS), dialogText());
		// Registering ann directly makes the form's next attempt with that address get the
		// server's already-registered answer.
		signUp("ann@example.com", "secret1");
		type(form, R.id.passwordTextField, "secret12");
		type(form, R.id.passwordConfirmTextField, "secret12");
		done(form);
		// The answer comes from the screen's background task, so waitMessage polls for it.
		assertTrue(waitMessage("This e-mail is already registered"));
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
		// Device one's data is created before sign-in, and the initial sync in signIn sends it up.
		signUp("ann@example.com", "secret1");
		Account wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		Category food = manager.createCategoryForUser(manager.getUser(), "Food", "", null, 1);
		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 30.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(30.0), null, null);
		manager.createBudgetWithName("Meals", "", "", 200.0, "USD", Arrays.asList(wallet), Arrays.asList(food), new Date(), null);
		manager.createScheduledWithdrawTransactionFor(wallet, true, daysFromNow(3), 1, 2, 0, "Rent", "Landlord", Arrays.asList(food), Arrays.asList(50.0), -50.0, 0.0, "USD", false);
		manager.saveData();
		signIn("ann@example.com", "secret1");

		// Device two starts without a database; its core starts, then the sign-in brings down
		// device one's data.
		otherDevice();
		startCore();
		signIn("ann@example.com", "secret1");
		Account copy = account("Wallet");
		assertNotNull(copy);
		// The opening balance of 100 minus the 30 withdrawal gives 70.
		assertEquals(70.0, copy.getBallance(), 0.001);
		assertEquals("Cafe", transaction(copy, "Lunch").getPayee().getName());
		assertEquals("Meals", manager.getUser().getBudgets().get(0).getName());
		assertEquals(-50.0, manager.scheduledTransactionsHandlersArray().get(0).getAmount(), 0.001);

		// food(manager) fetches Food again, because food was taken from device one's process.
		manager.editWithdrawTransaction(transaction(copy, "Lunch"), copy, "Dinner", "Cafe", 40.0, 0.0, new Date(), Arrays.asList(food(manager)), Arrays.asList(40.0), null, null);
		otherDevice();
		startCore();
		wallet = account("Wallet");
		assertNotNull(transaction(wallet, "Dinner"));
		// 100 minus 40 gives 60, which shows the edit replaced the 30 withdrawal rather than
		// adding a second one.
		assertEquals(60.0, wallet.getBallance(), 0.001);
		manager.deleteTransaction(transaction(wallet, "Dinner"));
		otherDevice();
		startCore();
		// Deleting the only withdrawal brings the balance back to the opening 100.
		assertEquals(100.0, account("Wallet").getBallance(), 0.001);
	}

	/** Both devices signed in to ann's account with device one's wallet; device two is the current one. */
	private void twoDevices() throws Exception {
		signUp("ann@example.com", "secret1");
		manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		manager.saveData();
		signIn("ann@example.com", "secret1");
		otherDevice();
		startCore();
		signIn("ann@example.com", "secret1");
	}

	@Test
	public void changePasswordChecksItsStrengthAndLogsTheOtherDeviceOut() throws Exception {
		twoDevices();
		SyncBackupSettingsViewActivity sync = openSync();
		sync.findViewById(R.id.btnChangePassword).performClick();
		SyncChangePasswordSettingsViewActivity form = next(sync, SyncChangePasswordSettingsViewActivity.class);
		type(form, R.id.oldPasswordTextField, "secret1");
		type(form, R.id.passwordTextField, "abc");
		// The strength label follows each typed password: abc shows weak and n3w-Secret shows
		// strong.
		assertEquals(string(R.string.LBL_PASSWORD_STRENGTH_WEAK), text(root(form), R.id.passwordStrength));
		type(form, R.id.passwordTextField, "n3w-Secret");
		assertEquals(string(R.string.LBL_PASSWORD_STRENGTH_STRONG), text(root(form), R.id.passwordStrength));
		type(form, R.id.confirmNewPasswordTextField, "n3w-Secret");
		done(form);
		waitFinished(form);
		// Null from loginWithEmail with the new password shows the server took the change.
		assertNull(SyncService.sharedSyncService().loginWithEmail("ann@example.com", "n3w-Secret"));
		waitSync();

		// Back on device one, which still holds the old password.
		otherDevice();
		final List<String> events = new ArrayList<String>();
		// The observer is added before startCore, so the logout event sent during that start's
		// sync is caught.
		ObdeTraManager.addObserver(new NotificationObserver() {
			public void notifDetected(String name, Object object, Object userInfo) {
				events.add(name);
			}
		}, "MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED");
		startCore();
		// Exactly one event is expected, and sync ends up off on this device.
		assertEquals(Arrays.asList("MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED"), events);
		assertFalse(manager.isSyncEnabled());
	}

	@Test
	public void forgotPasswordLogOutAndAdvancedOptions() throws Exception {
		signUp("ann@example.com", "secret1");
		SyncBackupSettingsViewActivity sync = signIn("ann@example.com", "secret1");
		sync.findViewById(R.id.btnChangePassword).performClick();
		SyncChangePasswordSettingsViewActivity form = next(sync, SyncChangePasswordSettingsViewActivity.class);
		type(form, R.id.oldPasswordTextField, "wrong");
		done(form);
		// The wrong old password is refused, and the alert is read without waiting.
		assertEquals(string(R.string.ALERT_INCORRECT_PASSWORD_TRY_AGAIN), dialogText());
		form.findViewById(R.id.forgotPasswordButton).performClick();
		// The return value is not checked here; the next assertion reads the dialog directly.
		waitMessage(string(R.string.ALERT_PASSWORD_EMAILED));
		assertEquals(string(R.string.ALERT_PASSWORD_EMAILED), dialogText());
		// sentPasswords lists the addresses the server sent a password to, here only ann's.
		assertEquals(Arrays.asList("ann@example.com"), server.sentPasswords);

		sync.findViewById(R.id.btnAdvanced).performClick();
		// Only that the advanced screen opens is checked.
		next(sync, SyncAdvancedSettingsActivity.class);

		sync.findViewById(R.id.btnLogout).performClick();
		// Logging out asks for confirmation, and this button gives it.
		clickInDialog(string(R.string.BTN_LOG_OUT));
		idle();
		assertFalse(manager.isSyncEnabled());
		// After logout the sync screen shows its create and login frame again.
		assertTrue(sync.findViewById(R.id.createLoginFrameView).isShown());
	}

	@Test
	public void signInWithAWrongPasswordShowsTheServersAnswer() {
		signUp("ann@example.com", "secret1");
		SyncBackupSettingsViewActivity sync = openSync();
		sync.findViewById(R.id.btnLogin).performClick();
		SyncLoginToAccountSettingsViewActivity login = next(sync, SyncLoginToAccountSettingsViewActivity.class);
		type(login, R.id.emailTextField, "ann@example.com");
		type(login, R.id.passwordTextField, "secret2");
		done(login);
		boolean shown = waitMessage("Wrong e-mail or password");
		assertTrue(shown);
		// Sync stays off after the refused sign-in.
		assertFalse(manager.isSyncEnabled());
	}

	/** Rule: while sync is on, the manager queues a command per changed object at saveData; one created and deleted before is dropped. */
	@Test
	public void changesAreQueuedWhileSyncIsOn() {
		Account unsynced = manager.createCashAccountWithName("Before", "", 1.0, "USD", true, null, false, true);
		manager.saveData();
		// Before sign-in nothing is queued, even after a save.
		assertNull(dbRow("SELECT id FROM SyncCommand"));
		signUp("ann@example.com", "secret1");
		signIn("ann@example.com", "secret1");
		// The initial sync leaves the queue empty.
		assertNull(dbRow("SELECT id FROM SyncCommand"));
		// Pausing keeps the queued commands in SyncCommand so the rows can be read below.
		SyncService.sharedSyncService().pauseSync();
		Account gone = manager.createCashAccountWithName("Gone", "", 1.0, "USD", true, null, false, true);
		// Gone is created and deleted before saveData, so no command for it must be queued.
		manager.deleteAccount(gone);
		Account kept = manager.createCashAccountWithName("Kept", "", 1.0, "USD", true, null, false, true);
		manager.saveData();
		unsynced.setName("Renamed");
		manager.updateEntity(unsynced);
		manager.saveData();
		assertNull(dbRow("SELECT id FROM SyncCommand WHERE objectGID=?", gone.getGID()));
		// Kept's row holds commandId 0; Renamed's holds commandId 1 and objectXMLDataType 1.
		assertEquals("0", dbRow("SELECT commandId, objectXMLDataType FROM SyncCommand WHERE objectGID=?", kept.getGID())[0]);
		assertArrayEquals(new String[] { "1", "1" }, dbRow("SELECT commandId, objectXMLDataType FROM SyncCommand WHERE objectGID=?", unsynced.getGID()));
		SyncService.sharedSyncService().resumeSync();
		waitSync();
		// Resuming sends the queue, and the finished sync leaves the table empty.
		assertNull(dbRow("SELECT id FROM SyncCommand"));
	}

	@Test
	public void aSavedReportIsListedAndCalculatedOnTheOtherDevice() throws Exception {
		twoDevices();
		Account checking = manager.createCashAccountWithName("Checking", "", 500.0, "USD", true, null, false, true);
		Category food = manager.createCategoryForUser(manager.getUser(), "Food", "", null, 1);
		manager.createWithdrawTransactionForAccount(checking, "Shop", "", 82.4, 0.0, new Date(), Arrays.asList(food), Arrays.asList(82.4), null, null);
		manager.createWithdrawTransactionForAccount(account("Wallet"), "Snack", "", 3.0, 0.0, new Date(), Arrays.asList(food), Arrays.asList(3.0), null, null);
		// The report covers Checking and Food from 30 days back to tomorrow, so Wallet's snack is
		// left out.
		manager.saveCustomReport(manager.createCompareCategoriesReportForUser(manager.getUser(), true, Arrays.asList(checking), Arrays.asList(food), 7, daysFromNow(-30), daysFromNow(1)), "Checking only");
		otherDevice();
		startCore();
		CustomReport report = manager.getUser().savedCustomReports().get(0);
		assertEquals("Checking only", report.getName());
		report.calculateReportData();
		// Only the 82.4 Checking withdrawal counts: -82.4 rather than -85.4 with the 3.0 snack.
		assertEquals(-82.4, report.transactionsRootGroup.getSubGroupesArray().get(0).getGroupAmount(), 0.001);
	}

	/** Rule: a change queued while another device changed or deleted the same object is solved by the conflicts solver. */
	@Test
	public void conflictsKeepTheLaterCommitAndTheDeletion() throws Exception {
		twoDevices();
		Account wallet = account("Wallet");
		manager.createCashAccountWithName("Bank", "", 5.0, "USD", true, null, false, true);
		manager.saveData();
		// Device two's rename to Purse and its deletion of Bank reach the server before the
		// switch.
		waitSync();
		wallet.setName("Purse");
		manager.updateEntity(wallet);
		manager.deleteAccount(account("Bank"));
		manager.saveData();
		waitSync();

		otherDevice();
		// Sync is paused before complexInit, so device one's start does not pull device two's
		// changes before its own rename to Pocket is queued.
		SyncService.sharedSyncService().pauseSync();
		manager.complexInit();
		Account mine = account("Wallet");
		mine.setName("Pocket");
		manager.updateEntity(mine);
		manager.saveData();
		SyncService.sharedSyncService().resumeSync();
		waitSync();
		// After the resumed sync this device keeps Pocket and has no Bank.
		assertNotNull(account("Pocket"));
		assertNull(account("Bank"));

		otherDevice();
		startCore();
		// Device two then takes Pocket over its own Purse.
		assertNotNull(account("Pocket"));
		assertNull(account("Purse"));
	}

	/** Rule: an update carrying only the changed fields (diff) is merged onto the object; the revision follows the server's log. */
	@Test
	public void diffUpdatesAreMergedAndTheRevisionIsKept() throws Exception {
		twoDevices();
		Account wallet = account("Wallet");
		int revision = manager.getUser().getSyncRevision();
		// One item whose Data holds only objectGID and name for the wallet, escaped XML inside the
		// XML body.
		String commit = "<xml><item><SyncCommand>1</SyncCommand><OrderId>0</OrderId><DataType>0</DataType><GID>" + wallet.getGID()
				+ "</GID><Data>&lt;objectData objectGID='" + wallet.getGID() + "' name='Purse'&gt;&lt;/objectData&gt;</Data></item></xml>";
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/commit").openConnection();
		post.setDoOutput(true);
		// Posted as form fields with the current revision, as another device would commit.
		post.getOutputStream().write(("email=ann%40example.com&password=secret1&revision=" + revision + "&commands=" + URLEncoder.encode(commit, "UTF-8")).getBytes("UTF-8"));
		assertEquals(200, post.getResponseCode());
		manager.complexInit();
		waitSync();
		// The opening balance of 100 is unchanged, so only the name was merged onto the wallet.
		assertEquals(100.0, account("Purse").getOpeningBalance(), 0.001);
		// The one extra commit raises the revision by one.
		assertEquals(revision + 1, manager.getUser().getSyncRevision().intValue());
	}

	private static Category food(ObdeTraManager manager) {
		// Looks up Food by name under the current manager's user, returning null when it is
		// absent.
		for (Category c : manager.getUser().getCategories()) if (c.getName().equals("Food")) return c;
		return null;
	}
}
