/*
 * Drives the Settings screens reached from the main menu: categories, payees, currencies, general
 * settings with the PIN, and about-us. Each test starts a new process and uses the manager it
 * returns to seed data and read back stored results. openSetting walks menu, settings list and row
 * to the screen under test. list finds the shown list and rows joins one label per row, so a whole
 * list's order is compared as a single string. Screens started for a result are built by hand from
 * the recorded intent, and their results are handed back with returnResult.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdetra.androidphone.AppSettings.AboutUsSettingsActivity;
import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesActivity;
import com.obdetra.androidphone.AppSettings.Categories.CategoriesRearrangeSettingsActivity;
import com.obdetra.androidphone.AppSettings.Categories.CategoryCreateSettingsActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.EditPasswordActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.GeneralSettingsActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.NewPasswordActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.PasswordActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.ProtectionTimeoutSelectActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.SelectLanguageActivity;
import com.obdetra.androidphone.AppSettings.Payees.PayeesCreateSettingsActivity;
import com.obdetra.androidphone.AppSettings.Payees.PayeesRearrangeSettingsActivity;
import com.obdetra.androidphone.AppSettings.Currencies.CurrenciesSettingsActivity;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencyTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings jobs from the main menu's Settings: categories, payees, currencies, general settings with the PIN, about us. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Replaced whenever a test starts another process, so it always points at the current one's
	 * manager.
	 */
	private ObdeTraManager manager;

	@Before
	public void setUp() {
		manager = newProcess();
	}

	/** Main menu, Settings, then the settings row: the screen it starts. */
	static <T extends Activity> T openSetting(int row, Class<T> type) {
		// Starts the main menu with no intent extras.
		ObdeTraActivity menu = start(ObdeTraActivity.class, null);
		menu.findViewById(R.id.btnSettings).performClick();
		AppSettingsCategoriesActivity settings = next(menu, AppSettingsCategoriesActivity.class);
		// row is the id of the settings entry to tap, such as R.id.btnPayees.
		settings.findViewById(row).performClick();
		return next(settings, type);
	}

	/** The shown list under parent (the last one added). */
	private static ListView list(View parent) {
		// A shown ListView is returned as is, without searching inside it.
		if (parent instanceof ListView && parent.isShown()) return (ListView) parent;
		ListView found = null;
		if (parent instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
				ListView inner = list(((ViewGroup) parent).getChildAt(i));
				// Later matches overwrite earlier ones, so with two shown lists the last in
				// depth-first child order wins; null when none is shown.
				if (inner != null) found = inner;
			}
		}
		return found;
	}

	/** Texts of the list rows' given label, in order. */
	private static String rows(ListView list, int label) {
		// Each label is followed by ";", so two rows give "Food;Pets;" and an empty list gives "".
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.append(text(list.getChildAt(i), label)).append(';');
		}
		return rows.toString();
	}

	private Category category(String name) {
		for (Category category : manager.getCategories(manager.getUser())) {
			// Skips soft-deleted categories; a null deleted flag counts as live, and the first
			// live match is returned.
			if (category.getName().equals(name) && !Boolean.TRUE.equals(category.getDeleted())) return category;
		}
		return null;
	}

	private CategoryCreateSettingsActivity newCategory(CategoriesRearrangeSettingsActivity categories, String name) {
		// Only opens the create form and types the name; pressing Done is left to the caller, so
		// validation can be tested.
		categories.findViewById(R.id.btnNewCategory).performClick();
		CategoryCreateSettingsActivity create = next(categories, CategoryCreateSettingsActivity.class);
		type(create, R.id.categoryNameTextField, name);
		return create;
	}

	@Test
	public void job58CreateCategoriesAndASubcategoryThatJoinsItsParentsBudget() {
		Account wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		Category food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		// The budget monitors Food, so a subcategory created under Food is expected to join it.
		Budget budget = manager.createBudgetWithName("Eating", "", "", 300.0, "USD", Arrays.asList(wallet), Arrays.asList(food), new Date(), null);
		CategoriesRearrangeSettingsActivity categories = openSetting(R.id.btnCategories, CategoriesRearrangeSettingsActivity.class);
		assertEquals("Food;", rows(list(root(categories)), R.id.currencyNameLabel));

		// The surrounding spaces are trimmed: the category is stored and found as "Pets", in the
		// expenses type the screen starts on.
		CategoryCreateSettingsActivity create = newCategory(categories, " Pets ");
		done(create);
		assertTrue(create.isFinishing());
		assertEquals(Category.CategoryTypeEnum.CategoryTypeExpenses, category("Pets").getType().intValue());
		assertEquals("Food;Pets;", rows(list(root(categories)), R.id.currencyNameLabel));

		create = newCategory(categories, "Groceries");
		create.findViewById(R.id.btnCategoryParent).performClick();
		SelectCategoriesFlatActivity picker = next(create, SelectCategoriesFlatActivity.class);
		// Food is picked as the parent in the flat category picker, and its result is returned to
		// the form.
		tapRow(list(root(picker)), R.id.txtName, "Food");
		returnResult(create, picker);
		assertEquals("Food", text(root(create), R.id.btnCategoryParent));
		done(create);

		Category groceries = category("Groceries");
		assertEquals(food.getId(), groceries.getParentId());
		// Giving Groceries the parent Food adds it to the budget that monitors Food.
		assertTrue(manager.getBudgetById(budget.getId()).categoriesToMonitor().contains(groceries));

		ListView top = list(root(categories));
		// The accessory button on Food's row opens its children, so the list then shows only
		// Groceries.
		top.getChildAt(row(top, R.id.currencyNameLabel, "Food")).findViewById(R.id.accesoryButton).performClick();
		idleNow();
		assertEquals("Groceries;", rows(list(root(categories)), R.id.currencyNameLabel));
	}

	@Test
	public void job58EditRearrangeAndDeleteCategories() {
		for (String name : new String[] { "Food", "Travel", "Pets" }) {
			manager.createCategoryForUser(manager.getUser(), name, "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		}
		CategoriesRearrangeSettingsActivity categories = openSetting(R.id.btnCategories, CategoriesRearrangeSettingsActivity.class);
		View screen = root(categories);
		// Edit with no row selected raises an alert instead of opening a form.
		categories.findViewById(R.id.categoriesEditButton).performClick();
		assertEquals(categories.getString(R.string.ALERT_SELECT_CATEGORY_TO_EDIT), dialogText());
		clickInDialog("Dismiss");

		tapRow(list(screen), R.id.currencyNameLabel, "Travel");
		categories.findViewById(R.id.categoriesEditButton).performClick();
		CategoryCreateSettingsActivity edit = next(categories, CategoryCreateSettingsActivity.class);
		assertEquals("Travel", text(root(edit), R.id.categoryNameTextField));
		type(edit, R.id.categoryNameTextField, "Trips");
		done(edit);
		// Renaming keeps a single category: no live category is named Travel afterwards.
		assertNull(category("Travel"));
		assertEquals("Food;Trips;Pets;", rows(list(screen), R.id.currencyNameLabel));

		// Enters list edit mode, whose button then reads "Done editing".
		categories.findViewById(R.id.categoriesEditListButton).performClick();
		idleNow();
		assertEquals("Done editing", text(screen, R.id.categoriesEditListButton));
		// Moves the row at index 2 to index 0: Food, Trips, Pets becomes Pets, Food, Trips, and
		// the stored display order follows.
		drag(list(screen), 2, 0);
		assertEquals("Pets;Food;Trips;", rows(list(screen), R.id.currencyNameLabel));
		List<Category> stored = Category.sortCategoriesByDisplayOrder(manager.getTopCategoriesWithDeletedCategories(false));
		assertEquals("Pets", stored.get(0).getName());
		assertEquals("Trips", stored.get(2).getName());

		// After the drag, index 1 is Food, which the confirmation names.
		list(screen).getChildAt(1).findViewById(R.id.click_remove).performClick();
		assertEquals("Are you sure you want to delete the category \"Food\"?", dialogText());
		clickInDialog("Delete");
		assertNull(category("Food"));
		assertEquals("Pets;Trips;", rows(list(screen), R.id.currencyNameLabel));
	}

	@Test
	public void editOpensTheSelectedCategoryAfterRowsAreMovedOrDeleted() {
		for (String name : new String[] { "Food", "Travel", "Pets" }) {
			manager.createCategoryForUser(manager.getUser(), name, "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		}
		CategoriesRearrangeSettingsActivity categories = openSetting(R.id.btnCategories, CategoriesRearrangeSettingsActivity.class);
		View screen = root(categories);
		tapRow(list(screen), R.id.currencyNameLabel, "Travel");
		categories.findViewById(R.id.categoriesEditListButton).performClick();
		idleNow();
		// Travel stays selected while the rows move: after this drag it sits at index 2, and after
		// Pets is deleted at index 1.
		drag(list(screen), 2, 0);
		list(screen).getChildAt(0).findViewById(R.id.click_remove).performClick();
		clickInDialog("Delete");
		assertEquals("Food;Travel;", rows(list(screen), R.id.currencyNameLabel));
		// Leaves edit mode before pressing Edit, which must open the still-selected Travel.
		categories.findViewById(R.id.categoriesEditListButton).performClick();
		categories.findViewById(R.id.categoriesEditButton).performClick();
		assertEquals("Travel", text(root(next(categories, CategoryCreateSettingsActivity.class)), R.id.categoryNameTextField));
	}

	@Test
	public void aTopCategoryCannotMoveUnderAParentWithAChildOfTheSameName() {
		Category food = manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		manager.createCategoryForUser(manager.getUser(), "Snacks", "category_icon_001.png", food, Category.CategoryTypeEnum.CategoryTypeExpenses);
		// A second "Snacks" at the top level is allowed because its parent differs from the first
		// one's.
		manager.createCategoryForUser(manager.getUser(), "Snacks", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		CategoriesRearrangeSettingsActivity categories = openSetting(R.id.btnCategories, CategoriesRearrangeSettingsActivity.class);
		tapRow(list(root(categories)), R.id.currencyNameLabel, "Snacks");
		categories.findViewById(R.id.categoriesEditButton).performClick();
		CategoryCreateSettingsActivity edit = next(categories, CategoryCreateSettingsActivity.class);
		edit.findViewById(R.id.btnCategoryParent).performClick();
		SelectCategoriesFlatActivity picker = next(edit, SelectCategoriesFlatActivity.class);
		tapRow(list(root(picker)), R.id.txtName, "Food");
		returnResult(edit, picker);
		// Moving it under Food would give Food two children named Snacks, so saving is refused and
		// the form stays open.
		done(edit);
		assertEquals(edit.getString(R.string.ALERT_CATEGORY_WITH_SAME_NAME_EXIST), dialogText());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void categoryNamesMustBeGivenAndUniqueUnderTheirParent() {
		manager.createCategoryForUser(manager.getUser(), "Food", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		CategoriesRearrangeSettingsActivity categories = openSetting(R.id.btnCategories, CategoriesRearrangeSettingsActivity.class);
		// A name of only spaces counts as no name.
		CategoryCreateSettingsActivity create = newCategory(categories, "  ");
		done(create);
		assertEquals(create.getString(R.string.ALERT_SELECT_CATEGORY_NAME), dialogText());
		clickInDialog("OK");
		type(create, R.id.categoryNameTextField, "Food");
		done(create);
		assertEquals(create.getString(R.string.ALERT_CATEGORY_WITH_SAME_NAME_EXIST), dialogText());
		assertFalse(create.isFinishing());

		// Names need to be unique only within a type, so "Food" is accepted on the incomes tab.
		categories.findViewById(R.id.categoriesIncomesButton).performClick();
		create = newCategory(categories, "Food");
		done(create);
		assertTrue(create.isFinishing());
		assertEquals("Food", manager.getAllCategoriesWithType(Category.CategoryTypeEnum.CategoryTypeIncomes).get(0).getName());
		assertEquals("Food;", rows(list(root(categories)), R.id.currencyNameLabel));
	}

	@Test
	public void job59CreateRenameAndDeletePayees() {
		Account wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		// Spending at Cafe creates that payee, which the payee list then shows.
		Transaction lunch = manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 12.0, 0.0, new Date(), null, null, null, null);
		PayeesRearrangeSettingsActivity payees = openSetting(R.id.btnPayees, PayeesRearrangeSettingsActivity.class);
		View screen = root(payees);
		assertEquals("Cafe;", rows(list(screen), R.id.nameLabel));

		payees.findViewById(R.id.btnNewPayee).performClick();
		PayeesCreateSettingsActivity create = next(payees, PayeesCreateSettingsActivity.class);
		// "cafe" counts as a duplicate of "Cafe", so the comparison ignores case.
		type(create, R.id.payeeNameTextField, "cafe");
		done(create);
		assertEquals(create.getString(R.string.ALERT_PAYEE_WITH_SAME_NAME_EXIST), dialogText());
		clickInDialog("OK");
		// Surrounding spaces are trimmed; the list then shows Bakery ahead of Cafe.
		type(create, R.id.payeeNameTextField, " Bakery ");
		done(create);
		assertTrue(create.isFinishing());
		assertEquals("Bakery;Cafe;", rows(list(screen), R.id.nameLabel));

		// Tapping a payee opens its edit form directly, with a delete button that the create form
		// does not show.
		tapRow(list(screen), R.id.nameLabel, "Cafe");
		PayeesCreateSettingsActivity edit = next(payees, PayeesCreateSettingsActivity.class);
		assertTrue(edit.findViewById(R.id.deleteButton).isShown());
		type(edit, R.id.payeeNameTextField, "Coffee House");
		done(edit);
		// The rename reaches the existing transaction's payee.
		assertEquals("Coffee House", manager.getPayeeById(lunch.getPayeeId()).getName());
		assertEquals("Bakery;Coffee House;", rows(list(screen), R.id.nameLabel));

		tapRow(list(screen), R.id.nameLabel, "Coffee House");
		edit = next(payees, PayeesCreateSettingsActivity.class);
		edit.findViewById(R.id.deleteButton).performClick();
		assertEquals(edit.getString(R.string.ALERT_DELETE_PAYEE), dialogText());
		clickInDialog("OK");
		assertTrue(edit.isFinishing());
		assertEquals("Bakery;", rows(list(screen), R.id.nameLabel));
		assertNull(manager.getPayeeById(lunch.getPayeeId()));
		// Deleting the payee clears the payee id on the transaction that used it.
		assertNull(com.obdetra.libmoneywiz.Core.DatabaseLayer.getSharedLayer().getTransactionById(lunch.getId()).getPayeeId());
	}

	@Test
	public void job58and59ListsKeepWhatWasStoredBeforeARestart() {
		manager.createCategoryForUser(manager.getUser(), "Groceries", "category_icon_001.png", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
		manager.createPayeeForUser(manager.getUser(), "Cafe");
		// Data created before the restart must still be listed, with the new items joining it.
		manager = newProcess();

		CategoriesRearrangeSettingsActivity categories = openSetting(R.id.btnCategories, CategoriesRearrangeSettingsActivity.class);
		done(newCategory(categories, "Pets"));
		assertEquals("Groceries;Pets;", rows(list(root(categories)), R.id.currencyNameLabel));

		PayeesRearrangeSettingsActivity payees = openSetting(R.id.btnPayees, PayeesRearrangeSettingsActivity.class);
		payees.findViewById(R.id.btnNewPayee).performClick();
		PayeesCreateSettingsActivity create = next(payees, PayeesCreateSettingsActivity.class);
		type(create, R.id.payeeNameTextField, "Bakery");
		done(create);
		assertEquals("Bakery;Cafe;", rows(list(root(payees)), R.id.nameLabel));
	}

	@Test
	public void longPressDeletesAPayeeAfterConfirming() {
		manager.createPayeeForUser(manager.getUser(), "Bakery");
		PayeesRearrangeSettingsActivity payees = openSetting(R.id.btnPayees, PayeesRearrangeSettingsActivity.class);
		ListView list = list(root(payees));
		// A long press on a row asks to delete the payee; confirming removes it from storage and
		// from the list.
		list.getChildAt(0).performLongClick();
		assertEquals(payees.getString(R.string.ALERT_DELETE_PAYEE), dialogText());
		clickInDialog("Delete");
		assertTrue(manager.getUser().payeesSortedArray().isEmpty());
		assertEquals(0, list.getChildCount());
	}

	/** The currencies list loads in the background: idle both sides until it shows rows, with a bound. */
	static ListView loadedCurrencies(Activity screen) throws InterruptedException {
		ListView list = (ListView) screen.findViewById(R.id.currenciesTableViewController);
		// At most 100 rounds of 20 ms, about 2 s plus idle time. The list is returned even if
		// still empty, and the callers' row asserts then fail.
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			Thread.sleep(20);
			idleNow();
		}
		return list;
	}

	@Test
	public void job60LocalCurrencySymbolAndCurrenciesToDisplay() throws InterruptedException {
		manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		CurrenciesSettingsActivity currencies = openSetting(R.id.btnCurrencies, CurrenciesSettingsActivity.class);
		ListView list = loadedCurrencies(currencies);
		// The list starts with the default currency USD, followed by AUD and CAD.
		assertTrue(rows(list, R.id.currencyNameLabel).startsWith("USD;AUD;CAD;"));

		currencies.findViewById(R.id.defaultCurrencyButtom).performClick();
		// The picker is started by hand from the recorded intent, and its result is then handed
		// back to the currencies screen.
		Intent pick = shadowOf(currencies).getNextStartedActivityForResult().intent;
		CurrencyTableViewController picker = start(CurrencyTableViewController.class, pick);
		tapRow((ListView) picker.findViewById(R.id.tblData), R.id.txtName, "EUR");
		shadowOf(currencies).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("EUR", manager.getUser().getAppSettings().getDefaultCurrency());
		assertEquals("EUR", text(root(currencies), R.id.defaultCurrencyButtom));
		// A fixed pause lets the background reload finish, after which the new default EUR heads
		// the list.
		Thread.sleep(100);
		idleNow();
		assertTrue(rows(list, R.id.currencyNameLabel).startsWith("EUR;AUD;CAD;"));

		currencies.findViewById(R.id.showCurrencySymbolSwitch).performClick();
		idleNow();
		assertTrue(manager.getUser().getAppSettings().getShowCurrencySymbol());
		// With the symbol switch on, the name label shows "€" instead of the code.
		assertEquals("€", text(list.getChildAt(0), R.id.currencyNameLabel));

		type(currencies, R.id.txtSearch, "yen");
		idleNow();
		// The search matches by name, so "yen" leaves one row, which shows the symbol "¥".
		assertEquals("¥;", rows(list, R.id.currencyNameLabel));
		list.getChildAt(0).findViewById(R.id.currencyOnOffSwitch).performClick();
		assertFalse(manager.isCurrencyInDisplayList("JPY"));

		type(currencies, R.id.txtSearch, "USD");
		idleNow();
		list.getChildAt(0).findViewById(R.id.currencyOnOffSwitch).performClick();
		// USD is used by the wallet, so switching it off is refused with an alert and it stays in
		// the display list.
		assertEquals(currencies.getString(R.string.ALERT_CANT_DISABLE_USED_CURRECY), dialogText());
		assertTrue(manager.isCurrencyInDisplayList("USD"));
	}

	/** Starts the screen the caller asked a result of, then hands its result back to the caller. */
	private static <T extends Activity> T startForResult(Activity caller, Class<T> type) {
		// Fails unless the caller's latest request for a result targets the expected screen class.
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/**
	 * This method takes precedence over any same-named method from the static on-demand import.
	 * The called screen must already be finishing, and its own intent is passed back as the
	 * request.
	 */
	private static void returnResult(Activity caller, Activity called) {
		assertTrue(called.isFinishing());
		shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
		idleNow();
	}

	@Test
	public void job61EnableTimeChangeAndDisableThePin() {
		GeneralSettingsActivity general = openSetting(R.id.btnGeneral, GeneralSettingsActivity.class);
		View screen = root(general);
		assertEquals("Enable PIN protection", text(screen, R.id.enablePasswordButton));
		assertFalse(general.findViewById(R.id.enabledPasswordUIView).isShown());

		general.findViewById(R.id.enablePasswordButton).performClick();
		NewPasswordActivity newPin = startForResult(general, NewPasswordActivity.class);
		// New PIN and confirmation typed in one go: 1234 then 1235 do not match, so an error shows
		// and nothing is stored.
		typePin(newPin, "12341235");
		assertEquals(newPin.getString(R.string.PIN_PASSWORDS_DO_NOT_MATCH), text(root(newPin), R.id.errorMessageLabel));
		typePin(newPin, "12341234");
		returnResult(general, newPin);
		assertEquals("1234", manager.getUser().getProtectionPassword());
		assertEquals("Disable PIN protection", text(screen, R.id.enablePasswordButton));
		assertTrue(general.findViewById(R.id.enabledPasswordUIView).isShown());
		general.findViewById(R.id.protectionTimeoutButton).performClick();
		ProtectionTimeoutSelectActivity timeout = startForResult(general, ProtectionTimeoutSelectActivity.class);
		tapRow((ListView) timeout.findViewById(R.id.tblData), R.id.txtName, "5 minutes");
		returnResult(general, timeout);
		// "5 minutes" is stored as 300 seconds.
		assertEquals(300, manager.protectionTimeout());
		assertEquals("5 minutes", text(screen, R.id.protectionTimeoutButton));

		general.findViewById(R.id.editPasswordButton).performClick();
		EditPasswordActivity change = startForResult(general, EditPasswordActivity.class);
		// The old PIN is checked first: 9999 is refused.
		typePin(change, "9999");
		assertEquals(change.getString(R.string.ALERT_OLD_PIN_IS_INCORRECT), text(root(change), R.id.errorMessageLabel));
		// Old PIN 1234, then new 4321 and its confirmation 4321.
		typePin(change, "123443214321");
		returnResult(general, change);
		assertEquals("4321", manager.getUser().getProtectionPassword());

		general.findViewById(R.id.enablePasswordButton).performClick();
		// Disabling protection requires the current PIN, after which the stored password is the
		// empty string.
		PasswordActivity check = startForResult(general, PasswordActivity.class);
		typePin(check, "4321");
		returnResult(general, check);
		assertEquals("", manager.getUser().getProtectionPassword());
		assertEquals("Enable PIN protection", text(screen, R.id.enablePasswordButton));
	}

	@Test
	public void job61WipeOptionLanguageAndDisplayOptions() {
		GeneralSettingsActivity general = openSetting(R.id.btnGeneral, GeneralSettingsActivity.class);
		View screen = root(general);
		// Each tap flips one setting from its default; the asserts show the wipe option and both
		// warnings turned off, and running balance and the minus sign turned on.
		general.findViewById(R.id.enablePasswordSwitchView).performClick();
		general.findViewById(R.id.showRunningBalanceSwitch).performClick();
		general.findViewById(R.id.showMinusSignForNegativeSwitch).performClick();
		general.findViewById(R.id.payeeButton).performClick();
		general.findViewById(R.id.excideBudgetWarningSwitch).performClick();
		general.findViewById(R.id.excideAccountWarningSwitch).performClick();
		com.obdetra.libmoneywiz.Core.CoreData.AppSettings settings = manager.getUser().getAppSettings();
		assertFalse(settings.getIsBudgetExcideWarningEnabled());
		assertFalse(settings.getIsAccountExcideWarningEnabled());
		assertFalse(settings.getIsDeleteDataOn10PasswordRetries());
		assertTrue(settings.getShowRunningBalance());
		assertTrue(settings.getShowMinusSignForNegative());
		// The payee button sets the description display mode to the stored value 1.
		assertEquals(1, settings.getTransactionDescriptionDisplayMode().intValue());

		general.findViewById(R.id.btnLanguage).performClick();
		SelectLanguageActivity language = startForResult(general, SelectLanguageActivity.class);
		tapRow((ListView) language.findViewById(R.id.tblData), R.id.txtName, "Deutsch");
		returnResult(general, language);
		// Picking "Deutsch" stores the language code "de", and the button shows the language's
		// name.
		assertEquals("de", manager.getUser().getAppSettings().getCurrentSelectedLanguage());
		assertEquals("Deutsch", text(screen, R.id.btnLanguage));
	}

	@Test
	public void job64AboutUsShowsTheVersionAndOpensMailAndWebPages() {
		AboutUsSettingsActivity about = openSetting(R.id.btnAboutUs, AboutUsSettingsActivity.class);
		assertEquals("ObdeTra", text(root(about), R.id.txtAppName));
		assertEquals("1.0", text(root(about), R.id.txtAppVersion));
		// links and pages are matched by index: each button must start a VIEW intent carrying the
		// page at the same position.
		int[] links = { R.id.btnSilverwizCom, R.id.btnTwitter, R.id.btnFacebook, R.id.btnOnlineHelp };
		String[] pages = { "http://www.finance-app.example", "http://finance-app.example/twitter/", "http://finance-app.example/facebook/", "http://www.finance-app.example/support/" };
		for (int i = 0; i < links.length; i++) {
			about.findViewById(links[i]).performClick();
			Intent page = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
		}

		about.findViewById(R.id.btnEmailUs).performClick();
		// With no app able to send mail, a message is shown and nothing is started.
		assertEquals(about.getString(R.string.MSG_NO_EMAIL_CLIENT_FOUND), dialogText());
		assertNull(shadowOf(about).getNextStartedActivity());

		Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
		// Registers an app for SEND with the rfc822 type, so the next tap finds a mail client.
		shadowOf(about.getPackageManager()).addResolveInfoForIntent(send, app("mail.client", "Compose"));
		about.findViewById(R.id.btnEmailUs).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, which carries one recipient and a fixed subject.
		Intent mailIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mailIntent.getAction());
		assertEquals("hello@finance-app.example", mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("ObdeTra Android", mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
