/*
 * Tests the Database settings screen. setUp restarts the app process, marks external storage
 * mounted, goes from the main menu to Settings and then to Database using the intents each screen
 * starts, and adds a Wallet account. Saving on the device goes through the app's own folder
 * dialog. Sharing, email and replacing end at chooser Intents, which the tests unwrap; host
 * registers a receiving app so those actions find one. Picked files reach the screen through
 * receiveResult, and assertAccounts checks that the accounts the user has match the Account table
 * in the live database file.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.obdetra.AppProcess;
import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesActivity;
import com.obdetra.androidphone.AppSettings.SettingsDatabaseActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.DataBaseHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 62: Settings → Database on a device with mounted storage; the folder chooser is the app's own, the other hosts end at their Intents. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
	private ObdeTraManager manager;
	private SettingsDatabaseActivity screen;

	@Before
	public void setUp() {
		// Restarts the app process so each test starts from a new database.
		AppProcess.restart();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ObdeTraActivity menu = Robolectric.buildActivity(ObdeTraActivity.class).setup().get();
		menu.findViewById(R.id.btnSettings).performClick();
		// The settings screen is built from the Intent the menu started, so the path through the
		// menu is the one exercised.
		AppSettingsCategoriesActivity settings = Robolectric.buildActivity(AppSettingsCategoriesActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.btnDatabase).performClick();
		screen = Robolectric.buildActivity(SettingsDatabaseActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// Read after the screens are built.
		manager = ObdeTraManager.sharedManager();
		addAccount("Wallet");
	}

	// ------- helpers ------------------------------------------------------------

	private void addAccount(String name) {
		// A 10 cash account in the user's default currency.
		manager.createCashAccountWithName(name, "", 10.0, manager.getUser().getAppSettings().getDefaultCurrency(), true, null, false, true);
	}

	private static void assertAlert(String message) {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The latest dialog must be showing and contain the message somewhere in its views.
		assertNotNull("no '" + message + "' shown", withText(dialogView(), message));
	}

	/** Makes an app that takes the action (with the category, if any) known to the package manager. */
	private void host(String action, String category) {
		Intent intent = new Intent(action);
		if (category != null) intent.addCategory(category);
		// An empty ResolveInfo is enough for the package manager to report an app for this Intent.
		// Without it the screen reports that no app was found, as the last test shows.
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
	}

	/** The Intent that the chooser offers to the apps. */
	private static Intent chosen(Intent chooser, String title) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		// Returns the Intent wrapped in the chooser, after checking the chooser's action and
		// title.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static List<String> accountsIn(String path) {
		List<String> names = new ArrayList<String>();
		// Opened read-only; ordering by id lists accounts in the order they were created.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT name FROM Account ORDER BY id", null);
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		db.close();
		return names;
	}

	private List<String> accountsShown() {
		List<String> names = new ArrayList<String>();
		for (Account a : manager.getUser().getAccounts()) names.add(a.getName());
		return names;
	}

	private void assertAccounts(String... names) {
		assertEquals(Arrays.asList(names), accountsShown());
		// Both lists must agree in content and order.
		assertEquals(Arrays.asList(names), accountsIn(DataBaseHelper.DB_PATH));
	}

	private String savedCopy() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Backups");
		dir.mkdirs();
		// makeDatabaseBackup returns the path of the copy it wrote into dir.
		return new DataBaseHelper(screen).makeDatabaseBackup(dir.getPath());
	}

	/** Taps Replace database and hands picked back as the file picker would; returns the picker's chooser. */
	private Intent replaceWith(File picked) {
		host(Intent.ACTION_GET_CONTENT, Intent.CATEGORY_OPENABLE);
		screen.findViewById(R.id.btnInternal).performClick();
		// Tapping Replace database starts the file picker for a result.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(540, request.requestCode);
		// Delivers the picked file's Uri as the picker's successful result; idleNow then runs the
		// work this posts.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idleNow();
		return request.intent;
	}

	private static File file(String name, byte[] content) throws IOException {
		// Written to the root of external storage.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	// ------- jobs ---------------------------------------------------------------

	@Test
	public void job62_saveOnDeviceCopiesTheDatabaseIntoTheFolderChosenInTheFolderDialog() {
		// Creates Backups first so the folder dialog lists it.
		new File(Environment.getExternalStorageDirectory(), "Backups").mkdirs();
		screen.findViewById(R.id.btnExternal).performClick();
		idleNow();
		assertNotNull(withText(dialogView(), "Select where to save the database"));
		assertNotNull(withText(dialogView(), "Save to external location"));
		tapInDialog("Save on device");

		AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
		List<CharSequence> items = new ArrayList<CharSequence>();
		for (int i = 0; i < folders.getListView().getAdapter().getCount(); i++) items.add((CharSequence) folders.getListView().getAdapter().getItem(i));
		// The first item goes up one level.
		assertEquals("..", items.get(0));
		shadowOf(folders).clickOnItem(items.indexOf("Backups"));
		idleNow();
		AlertDialog backups = (AlertDialog) ShadowDialog.getLatestDialog();
		String dir = Environment.getExternalStorageDirectory() + "/Backups";
		// After opening Backups, the dialog shows its full path.
		assertNotNull(withText(backups.getWindow().getDecorView(), dir));
		backups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleNow();

		// The copy is named obdetra.sql, and its Account table holds Wallet.
		assertAlert("The database was copied to " + dir + "/obdetra.sql");
		assertEquals(Arrays.asList("Wallet"), accountsIn(dir + "/obdetra.sql"));
	}

	@Test
	public void job62_saveToExternalLocationSharesACopyOfTheDatabase() {
		host(Intent.ACTION_SEND, null);
		screen.findViewById(R.id.btnExternal).performClick();
		idleNow();
		tapInDialog("Save to external location");

		Intent send = chosen(shadowOf(screen).getNextStartedActivity(), "Select a file manager");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/sql", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared copy is a file Uri under the app's AppData folder, and it holds Wallet.
		assertEquals("file", stream.getScheme());
		assertTrue(stream.getPath().endsWith("/ObdeTra/AppData/obdetra_db.sql"));
		assertEquals(Arrays.asList("Wallet"), accountsIn(stream.getPath()));
		// The choice dialog is closed once the share starts.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void job62_emailAttachesACopyOfTheDatabase() {
		host(Intent.ACTION_SEND, null);
		screen.findViewById(R.id.btnEmail).performClick();

		Intent mail = chosen(shadowOf(screen).getNextStartedActivity(), "Select an email client");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("ObdeTra Database", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Database export", mail.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList("Wallet"), accountsIn(stream.getPath()));
	}

	@Test
	public void job62_replaceRestoresAPickedCopyAndTheRestoredDatabaseTakesNewData() {
		// The copy is taken before Savings is added, so restoring it should drop Savings.
		String copy = savedCopy();
		addAccount("Savings");
		assertAccounts("Wallet", "Savings");

		Intent picker = chosen(replaceWith(new File(copy)), "Select a file manager");
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));

		// A successful replace shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		assertAccounts("Wallet");
		// No obdetra_backup.sql is left beside the database once the replace is done.
		assertFalse(new File(new File(DataBaseHelper.DB_PATH).getParent(), "obdetra_backup.sql").exists());
		addAccount("Cash box");
		// The restored database accepts a new account in both the model and the file.
		assertAccounts("Wallet", "Cash box");
	}

	// ------- rules --------------------------------------------------------------

	@Test
	public void replaceRefusesAFileWithoutADatabaseExtension() throws IOException {
		// A .txt file is refused, and the accounts stay as they were.
		replaceWith(file("accounts.txt", "Wallet".getBytes()));

		assertAlert("The selected file is not a valid database file.");
		assertAccounts("Wallet");
	}

	@Test
	public void replaceWithAFileThatIsNotThisAppsDatabaseRollsBackAndTheDatabaseStaysUsable() throws IOException {
		// A real SQLite file with no Account table.
		SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory(), "other.sqlite"), null);
		other.execSQL("CREATE TABLE Notes (text TEXT)");
		other.close();
		// garbage.sql has the .sql extension but is not a database at all.
		File[] bad = { new File(Environment.getExternalStorageDirectory(), "other.sqlite"), file("garbage.sql", "not a database at all".getBytes()) };

		for (File picked : bad) {
			replaceWith(picked);
			assertAlert("The selected file is not a valid database file.");
			// Dismissed so the next pick's alert is the latest dialog.
			ShadowDialog.getLatestDialog().dismiss();
			assertAccounts("Wallet");
		}
		// After both refusals the current database still takes new data.
		addAccount("Savings");
		assertAccounts("Wallet", "Savings");
	}

	@Test
	public void withoutAnAppToTakeTheFileTheScreenSaysSo() {
		// No host is registered in this test, so each action finds no app to take it.
		screen.findViewById(R.id.btnExternal).performClick();
		idleNow();
		tapInDialog("Save to external location");
		assertAlert("No file manager was found on this device. Please install one to select a file.");

		screen.findViewById(R.id.btnEmail).performClick();
		assertAlert("No email client was found on this device.");

		screen.findViewById(R.id.btnInternal).performClick();
		assertAlert("No file manager was found on this device. Please install one to select a file.");
		// None of the three actions started an activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
