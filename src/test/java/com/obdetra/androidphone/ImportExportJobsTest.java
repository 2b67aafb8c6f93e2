/*
 * Drives the import screen and the import wizard end to end under Robolectric, then checks the
 * results straight in the app's SQLite database and through the manager. The QIF, CSV and OFX text
 * reaches the app in one of three ways: written to temporary files and opened by a view intent,
 * picked through a stubbed file manager, or put on the clipboard. Each test starts from freshApp()
 * with external storage reported mounted and one cash account holding 100.0 USD. Background work
 * is awaited by bounded loops that idle the main looper and sleep. Each wizard page is built from
 * the intent its predecessor started, so pages are followed strictly in order. The export tests go
 * from settings to the mail client's send intent and read back the written report files.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesActivity;
import com.obdetra.androidphone.AppSettings.ExportAccountsActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match.MatchCSVViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat.ImportDateFormatSelectViewActivity;
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupControllerActivity;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Import (CSV, QIF, OFX; file manager, clipboard, "open with") through the wizard, and the accounts export. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportJobsTest {
	/**
	 * One cash-type QIF record for a 12.50 spend on 15 January, with payee, memo and category, so
	 * importing it moves the wallet from 100 to 87.5.
	 */
	private static final String QIF = "!Type:Cash\nD01/15/2024\nT-12.50\nPCafe\nMLunch\nLFood\n^\n";
	/**
	 * Semicolon-separated, with decimal commas and dates that read as valid either month-first or
	 * day-first. With the default month-first format the rows fall on 4 March and 6 May. job44
	 * picks day-first, so they fall on 3 April and 5 June instead.
	 */
	private static final String CSV = "Date;Description;Category;Amount\n03/04/2024;Lunch;Food;-12,50\n05/06/2024;Salary;Job;500,00\n";
	/**
	 * An SGML-style OFX statement with one 12.50 debit to payee Cafe and no category, which is why
	 * the clipboard test expects a null category column.
	 */
	private static final String OFX = "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\nCHARSET:1252\n"
			+ "COMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n<OFX><BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS>"
			+ "<STMTRS><CURDEF>USD<BANKACCTFROM><BANKID>1<ACCTID>123<ACCTTYPE>CHECKING</BANKACCTFROM><BANKTRANLIST><DTSTART>20240101"
			+ "<DTEND>20240131<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240115<TRNAMT>-12.50<FITID>1<NAME>Cafe<MEMO>Lunch</STMTTRN>"
			+ "</BANKTRANLIST><LEDGERBAL><BALAMT>87.50<DTASOF>20240131</LEDGERBAL></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n";

	/**
	 * Holds the files the tests import; JUnit creates it before and removes it after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private ObdeTraManager manager;
	/**
	 * Set anew for each test in setUp; walletTransactions and the balance checks read this account
	 * by its id.
	 */
	private Account wallet;

	@Before
	public void setUp() {
		manager = freshApp();
		// Set before any screen is built, so code that checks the storage state finds it mounted.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Opening balance 100.0 USD; the expected balances 87.5 and 587.5 below start from it.
		wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
	}

	/**
	 * FileWriter uses the platform default charset, so the Windows-1252 test writes its bytes
	 * itself instead of going through this helper.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(temp.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	/**
	 * Loading and importing run on background threads (AsyncTask, Timer): idle the main looper until the activity
	 * starts a screen or finishes.
	 */
	private static Intent waitForStarted(Activity activity) throws Exception {
		// At most 60 rounds. The loop stops early once the activity is finishing and then returns
		// null, which runWizardFrom takes as the end of the wizard.
		for (int i = 0; i < 60 && !activity.isFinishing(); i++) {
			// Runs main-thread work due within the next half second of looper time, such as
			// results posted back from background threads.
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			// A real sleep gives background threads time to progress, since idling only runs the
			// main thread's queue.
			Thread.sleep(50);
		}
		return null;
	}

	private static AppSettingsCategoriesActivity openSettings() {
		// Built through create, start and resume. Tests reach the import, clipboard and export
		// screens by clicking its buttons and reading the intent it started.
		return Robolectric.buildActivity(AppSettingsCategoriesActivity.class).setup().get();
	}

	private static ImportSettingsViewActivity openImport(Intent intent) {
		ImportSettingsViewActivity screen = Robolectric.buildActivity(ImportSettingsViewActivity.class, intent).setup().get();
		// Runs the work the screen posted while starting, so callers see its views and the import
		// folder after that work has happened.
		idleNow();
		return screen;
	}

	/** Follows the wizard from its host to the end and returns the pages it showed. */
	private static List<String> runWizard(Intent toWizard) throws Exception {
		// The host shows no page itself; it starts the first page, whose intent waitForStarted
		// returns once background loading ends.
		assertEquals(ImportWizardViewActivity.class.getName(), toWizard.getComponent().getClassName());
		return runWizardFrom(waitForStarted(Robolectric.buildActivity(ImportWizardViewActivity.class, toWizard).setup().get()));
	}

	/**
	 * Shows each page from the given one on, tapping its Next, and returns the pages shown. The last page's import
	 * runs in the background and closes every page when it finishes.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> runWizardFrom(Intent next) throws Exception {
		List<String> pages = new ArrayList<String>();
		Activity page = null;
		// Each pass builds the page from the intent the previous page started. The loop ends when
		// waitForStarted returns null because the page finished without starting another.
		for (; next != null; next = waitForStarted(page)) {
			// Keeps only the simple class name: a component ending in
			// .ImportAccountsLinkViewActivity gives ImportAccountsLinkViewActivity, the form the
			// tests compare against.
			pages.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
			// The class is loaded by name, so any page type can be built with the extras its
			// predecessor put in the intent.
			page = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			idleNow();
			// A large list is linked in the background behind a progress dialog.
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
				// Bounded to 100 waits of 50 ms, so a dialog that never closes cannot hang the
				// test; Next is tapped only after the wait.
				Thread.sleep(50);
				idleNow();
			}
			// Every page, the last one included, needs a nextStepButton; tapping it on the last
			// page starts the import.
			page.findViewById(R.id.nextStepButton).performClick();
		}
		// After the background import the last page must have closed itself.
		assertTrue(page.isFinishing());
		return pages;
	}

	/**
	 * Binds each argument as its String.valueOf text and flattens the rows, joining columns with |
	 * and ending each row with ;. SQL NULL appears as null, so one row (Lunch, -12.5) gives
	 * Lunch|-12.5; and no rows give an empty string.
	 */
	private static String query(String sql, Object... args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = String.valueOf(args[i]);
		// A separate read-only connection to the app's database file, so a check cannot change the
		// data under test.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppDelegate.getContext().getDatabasePath("obdetra.sql").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, values);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				b.append(i == 0 ? "" : "|").append(c.getString(i));
			b.append(";");
		}
		c.close();
		db.close();
		return b.toString();
	}

	/** The wallet's transactions: description, amount, payee, category, day. */
	private String walletTransactions() {
		// The left joins keep a transaction without a payee or category, showing null in that
		// column. A transaction in several categories would yield one row per category. The stored
		// milliseconds are divided by 1000 and formatted as a local-time day.
		return query("select t.desc, t.amount, p.name, c.name, strftime('%Y-%m-%d', t.date / 1000, 'unixepoch', 'localtime') from Transactions t"
				+ " left join Payee p on p.id=t.payee left join CategoryAssigment ca on ca.transactionid=t.id"
				+ " left join Category c on c.id=ca.category where t.account=? order by t.date", wallet.getId());
	}

	private static String[] importFolderFiles() {
		// list() returns null when the folder does not exist, which counts here as no files.
		String[] names = new File(FinanceDataImporterFactory.FOLDER_APP_DATA + FinanceDataImporterFactory.FOLDER_IMPORT_FILES).list();
		return names == null ? new String[0] : names;
	}

	@Test
	public void job6_openAQifFileWithTheAppImportsIt() throws Exception {
		// A view intent on a .qif file, as another app sends it to open the file.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("bank.qif", QIF)));
		ObdeTraActivity menu = Robolectric.buildActivity(ObdeTraActivity.class, view).setup().get();
		// The menu passes the intent on to the import screen, keeping its action, and finishes
		// itself.
		Intent forwarded = shadowOf(menu).getNextStartedActivity();
		assertEquals(ImportSettingsViewActivity.class.getName(), forwarded.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
		assertTrue(menu.isFinishing());

		ImportSettingsViewActivity importScreen = openImport(forwarded);
		// Opening the screen has placed a copy, under the source file's name, in the import
		// folder.
		assertEquals(Arrays.asList("bank.qif"), Arrays.asList(importFolderFiles()));
		importScreen.findViewById(R.id.btnDone).performClick();
		List<String> pages = runWizard(shadowOf(importScreen).getNextStartedActivity());

		// QIF goes through account, category and payee linking, with no column-matching or
		// date-format page.
		assertEquals(Arrays.asList("ImportAccountsLinkViewActivity", "ImportCategoriesLinkViewActivity", "ImportPayeesLinkViewActivity"), pages);
		assertEquals("Lunch|-12.5|Cafe|Food|2024-01-15;", walletTransactions());
		assertEquals(87.5, manager.displayBalanceForAccount(wallet), 0.001);
		// A finished import leaves the import folder empty.
		assertEquals(0, importFolderFiles().length);
	}

	@Test
	public void job44_importACsvFilePickedWithAFileManager() throws Exception {
		AppSettingsCategoriesActivity settings = openSettings();
		settings.findViewById(R.id.btnImport).performClick();
		ImportSettingsViewActivity importScreen = openImport(shadowOf(settings).getNextStartedActivity());
		assertTrue(importScreen.findViewById(R.id.noFilesLabel).isShown());
		// Registers a file manager for the exact picker intent the add-file button sends, so the
		// chooser has an activity to resolve.
		shadowOf(importScreen.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_GET_CONTENT).setType("file/.csv").addCategory(Intent.CATEGORY_OPENABLE), app("file.manager", "Main"));
		importScreen.findViewById(R.id.btnAddFile).performClick();
		Intent chooser = shadowOf(importScreen).getNextStartedActivity();
		// The picker intent arrives wrapped in a chooser, so the inner intent is read from
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Delivers the picked file as the result the picker would return.
		shadowOf(importScreen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write("bank.csv", CSV))));
		idleNow();
		// Called by hand so the screen rereads its file list after the result, which hides the
		// empty label.
		importScreen.onResume();
		assertFalse(importScreen.findViewById(R.id.noFilesLabel).isShown());

		importScreen.findViewById(R.id.btnDone).performClick();
		Intent toWizard = shadowOf(importScreen).getNextStartedActivity();
		ImportWizardViewActivity host = Robolectric.buildActivity(ImportWizardViewActivity.class, toWizard).setup().get();
		// For CSV the host's first page is the column matcher.
		Intent toMatch = waitForStarted(host);
		MatchCSVViewActivity match = Robolectric.buildActivity(MatchCSVViewActivity.class, toMatch).setup().get();
		StringBuilder columns = new StringBuilder();
		texts(match.findViewById(R.id.matchCSVTableView), columns);
		// Each header is followed by the field matched to it, and the check keeps their order.
		assertTrue(columns.toString(), columns.toString().startsWith("Date | Date | Description | Description | Category | Category | Amount | Amount | "));
		match.findViewById(R.id.nextStepButton).performClick();

		Intent toDateFormat = waitForStarted(match);
		ImportDateFormatSelectViewActivity dateFormat = Robolectric.buildActivity(ImportDateFormatSelectViewActivity.class, toDateFormat).setup().get();
		// The default format is month-first. Both rows also parse that way, so the test must pick
		// day-first to land on April and June.
		assertEquals("MM/DD/YYYY", text(root(dateFormat), R.id.dateFormatButton));
		dateFormat.findViewById(R.id.dateFormatButton).performClick();
		Intent toFormats = shadowOf(dateFormat).getNextStartedActivity();
		ButtonsGroupControllerActivity formats = Robolectric.buildActivity(ButtonsGroupControllerActivity.class, toFormats).setup().get();
		View formatRow = findText(root(formats), "DD/MM/YYYY");
		AdapterView<?> formatList = find(root(formats), AdapterView.class);
		// Climbs from the matching label to the list row that holds it, since performItemClick
		// needs a direct child of the list.
		while (formatRow.getParent() != formatList)
			formatRow = (View) formatRow.getParent();
		formatList.performItemClick(formatRow, formatList.getPositionForView(formatRow), 0);
		// Feeds the picker's result back to the date page by hand, since the shadow does not
		// deliver it on its own.
		shadowOf(dateFormat).receiveResult(toFormats, Activity.RESULT_OK, shadowOf(formats).getResultIntent());
		dateFormat.onResume();
		assertEquals("DD/MM/YYYY", text(root(dateFormat), R.id.dateFormatButton));
		dateFormat.findViewById(R.id.nextStepButton).performClick();

		Intent toAccounts = waitForStarted(dateFormat);
		// CSV has no payee column, so no payee page appears and the payee column below is null.
		assertEquals(Arrays.asList("ImportAccountsLinkViewActivity", "ImportCategoriesLinkViewActivity"), runWizardFrom(toAccounts));
		assertEquals("Lunch|-12.5|null|Food|2024-04-03;Salary|500|null|Job|2024-06-05;", walletTransactions());
		// 100 - 12.5 + 500 = 587.5.
		assertEquals(587.5, manager.displayBalanceForAccount(wallet), 0.001);
	}

	@Test
	public void job45_importOfxTextFromTheClipboard() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("statement", OFX));
		AppSettingsCategoriesActivity settings = openSettings();
		settings.findViewById(R.id.btnImportFromClipboard).performClick();
		Intent toImport = shadowOf(settings).getNextStartedActivity();
		// The settings screen passes the clipboard text itself in the intent, not a file.
		assertEquals(OFX, toImport.getStringExtra(ImportSettingsViewActivity.BUNDLE_CLIPBOARD_TEXT));

		ImportSettingsViewActivity importScreen = openImport(toImport);
		// The text is saved as a file with the .ofx extension, matching its OFX content.
		assertEquals(Arrays.asList("clipboard.ofx"), Arrays.asList(importFolderFiles()));
		// No Done tap here: the clipboard path starts the wizard on its own, so the test waits for
		// that intent.
		List<String> pages = runWizard(waitForStarted(importScreen));

		// OFX links payees and then categories per payee; the wallet row has a null category
		// because the statement gives none.
		assertEquals(Arrays.asList("ImportAccountsLinkViewActivity", "ImportPayeesLinkViewActivity", "ImportCategoriesPayeeLinkViewActivity"), pages);
		assertEquals("Lunch|-12.5|Cafe|null|2024-01-15;", walletTransactions());
	}

	@Test
	public void importingTheSameFileAgainOffersItsDuplicates() throws Exception {
		// The first run imports the record. The second, identical file must end on the duplicates
		// page, and the wallet keeps a single transaction.
		runWizard(importWizardFor(write("bank.qif", QIF)));
		List<String> pages = runWizard(importWizardFor(write("again.qif", QIF)));

		assertEquals("ImportTransactionsDuplicatesViewActivity", pages.get(pages.size() - 1));
		assertEquals("Lunch|-12.5|Cafe|Food|2024-01-15;", walletTransactions());
	}

	@Test
	public void aCsvAmountInParenthesesIsImportedAsNegative() throws Exception {
		// Parentheses take the place of the minus sign; with the default month-first dates the
		// rows fall in March and May.
		runWizard(importWizardFor(write("bank.csv", CSV.replace("-12,50", "(12,50)"))));

		assertEquals("Lunch|-12.5|null|Food|2024-03-04;Salary|500|null|Job|2024-05-06;", walletTransactions());
	}

	@Test
	public void aQifFileInWindows1252KeepsItsAccents() throws Exception {
		File file = new File(temp.getRoot(), "bank.qif");
		// In Windows-1252 the accented letter is a single byte, so the payee keeps its accent only
		// if the importer decodes that charset.
		Files.write(file.toPath(), QIF.replace("Cafe", "Caf\u00e9").getBytes("Cp1252"));
		runWizard(importWizardFor(file));

		assertEquals("Lunch|-12.5|Caf\u00e9|Food|2024-01-15;", walletTransactions());
	}

	@Test
	public void manyCategoriesAreLinkedInTheBackgroundBehindAProgressDialog() throws Exception {
		StringBuilder qif = new StringBuilder("!Type:Cash\n");
		// 40 records in distinct categories Food 0 to Food 39.
		for (int i = 0; i < 40; i++)
			qif.append("D01/15/2024\nT-1.00\nMLunch\nLFood ").append(i).append("\n^\n");
		// Only Food 0 to Food 29 exist beforehand, which makes the category list long enough to be
		// linked behind a progress dialog.
		for (int i = 0; i < 30; i++)
			manager.createCategoryForUser(manager.getUser(), "Food " + i, "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		runWizard(importWizardFor(write("bank.qif", qif.toString())));

		List<String> progress = new ArrayList<String>();
		// Collects the message of every progress dialog shown during the run; one of them must
		// carry the step-2 title.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog)
				progress.add(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()));
		assertTrue(progress.toString(), progress.contains(string(R.string.LBL_IMPORT_STEP2_TITLE)));
		// All 40 records land in the wallet.
		assertEquals("40;", query("select count(*) from Transactions where account=?", wallet.getId()));
	}

	/**
	 * Skips the file manager: opens the import screen on a view intent for the file, taps Done and
	 * returns the intent meant for the wizard host.
	 */
	private static Intent importWizardFor(File file) throws Exception {
		ImportSettingsViewActivity importScreen = openImport(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		importScreen.findViewById(R.id.btnDone).performClick();
		return shadowOf(importScreen).getNextStartedActivity();
	}

	@Test
	public void importNeedsAnAccountAndARecognisedText() throws Exception {
		// Text in none of the supported formats starts no wizard, raises the unsupported-format
		// alert and saves nothing to the import folder.
		ImportSettingsViewActivity clipboardImport = openImport(new Intent().putExtra(ImportSettingsViewActivity.BUNDLE_CLIPBOARD_TEXT, "just a note"));
		assertNull(shadowOf(clipboardImport).getNextStartedActivity());
		assertTrue(latestDialogText().contains(string(R.string.MSG_UNSUPPORTED_IMPORT_FILE_FORMAT)));
		assertEquals(0, importFolderFiles().length);

		// With the only account deleted, Done refuses to start the wizard and asks for an account.
		manager.deleteAccount(wallet);
		ImportSettingsViewActivity importScreen = openImport(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("bank.qif", QIF))));
		importScreen.findViewById(R.id.btnDone).performClick();
		assertNull(shadowOf(importScreen).getNextStartedActivity());
		assertTrue(latestDialogText().contains(string(R.string.ALERT_NEED_ACCOUNTS_FOR_IMPORT)));
	}

	@Test
	public void aFileOfNoImportTypeEndsTheWizardWithTheFailureAlert() throws Exception {
		// With the extra .txt extension the import screen still starts the wizard, and the failure
		// surfaces there as an alert.
		ImportSettingsViewActivity importScreen = openImport(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("bank.qif.txt", QIF))));
		importScreen.findViewById(R.id.btnDone).performClick();
		Robolectric.buildActivity(ImportWizardViewActivity.class, shadowOf(importScreen).getNextStartedActivity()).setup();
		String failed = string(R.string.ALERT_TITLE_IMPORT_FAILED);
		// The host is built without following any page; this loop polls up to 40 times, 50 ms
		// each, for the failure alert.
		for (int i = 0; i < 40 && !latestDialogText().contains(failed); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(latestDialogText(), latestDialogText().contains(failed));
	}

	/** Settings, Export, all accounts, then the given export button: the email it hands to the mail client. */
	private static Intent exportAccounts(int button) throws Exception {
		// Expects the export screen to preselect the wallet and registers a mail client for
		// message/rfc822 sends. The send intent is then unwrapped from the chooser that
		// waitForStarted returns; if no chooser starts within its bound, that is null and the test
		// fails here.
		AppSettingsCategoriesActivity settings = openSettings();
		settings.findViewById(R.id.btnExport).performClick();
		ExportAccountsActivity export = Robolectric.buildActivity(ExportAccountsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("Wallet", text(root(export), R.id.accountButton));
		shadowOf(export.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), app("mail.client", "Main"));
		export.findViewById(button).performClick();
		Intent email = waitForStarted(export).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		return email;
	}

	@Test
	public void job46_exportAccountsToCsvAndEmailTheFile() throws Exception {
		// A 12.50 withdrawal leaves 87.50, the balance shown on the account's line of the report.
		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 12.5, 0.0, new Date(), null, null, null, null);
		Intent email = exportAccounts(R.id.btnExportCSV);
		assertEquals("Report.csv", email.getStringExtra(Intent.EXTRA_SUBJECT));
		File csv = new File(FSHelper.applicationDataDirectory(), "report.csv");
		assertEquals(Uri.fromFile(csv), email.getParcelableExtra(Intent.EXTRA_STREAM));
		// Four lines: index 2 holds the account and its balance, and index 3 the withdrawal as
		// -12.50 USD.
		String[] lines = new String(Files.readAllBytes(csv.toPath()), "UTF-8").split("\n");
		assertEquals(4, lines.length);
		assertEquals("\"Wallet\",\"87.50\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"", lines[2]);
		assertTrue(lines[3], lines[3].startsWith("\"\",\"\",\"Wallet\",\"\",\"Lunch\",\"Cafe\","));
		assertTrue(lines[3], lines[3].endsWith(",\"-12.50\",\"USD\",\"\""));
	}

	@Test
	public void accountsExportToPdfDrawsTheAccountsPayeesAndAmounts() throws Exception {
		// The description is left empty, so the text found in the PDF must come from the account,
		// the payee and the amount.
		manager.createWithdrawTransactionForAccount(wallet, "", "Cafe", 12.5, 0.0, new Date(), null, null, null, null);
		Intent email = exportAccounts(R.id.btnExportPDF);
		assertEquals("Report.pdf", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = pdfText(new File(FSHelper.applicationDataDirectory(), "report.pdf"));
		assertTrue(text, text.contains("Wallet") && text.contains("Cafe") && text.contains("12.50"));
	}
}
