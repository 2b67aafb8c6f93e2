/*
 * Drives the accounts screens through Robolectric the way a user does: tap through from the main
 * menu, type into fields, then press Done, long-press or drag. Each test asserts on both the
 * stored Account and Budget objects, read through ObdeTraManager, and the texts the screens show.
 * Some tests seed three accounts before the app starts, while others create everything through the
 * wizards. Screens that a click only requests are started by hand from the captured Intent, and
 * their results are handed back with receiveResult.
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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateBankChequeAccountWizardPage1Activity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateBankSavingAccountWizardPageActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateCashAccountWizardPageActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateCreditCardAccountWizardPage1Activity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountsMainPageActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.CreateAccountWizardActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.AdjustBalance.ReconcileTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.DepositTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.TransferTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.MainContentViewController.Accounts.AccountTransactionsContentViewActivity;
import com.obdetra.androidphone.ObjectTables.Budgets.MultipleCheckTable.CheckBudgetsActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Accounts jobs as a user does them, from the main menu on: browse, reorder and hide, create, edit, delete, quick actions, balance panel. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {
	/**
	 * Null until openAccounts or threeAccounts assigns it, so account() and the manager asserts
	 * may only run after one of them.
	 */
	private ObdeTraManager manager;

	/**
	 * Robolectric keeps static singletons between tests, so each test resets them before it
	 * touches the app.
	 */
	@Before
	public void setUp() {
		com.obdetra.AppProcess.restart();
	}

	private AccountsMainPageActivity openAccounts() {
		ObdeTraActivity menu = start(ObdeTraActivity.class, null);
		// Read after the menu has started, so it is the manager the running app uses. In seeded
		// tests it replaces the one newProcess returned.
		manager = ObdeTraManager.sharedManager();
		menu.findViewById(R.id.btnAccounts).performClick();
		return next(menu, AccountsMainPageActivity.class);
	}

	/** Accounts, "New account", then the type button: the type's wizard page. */
	private <T extends Activity> T openWizard(AccountsMainPageActivity accounts, int typeButton, Class<T> type) {
		// Two hops: the add button opens the type picker, and the type button opens that type's
		// wizard page. typeButton must match the page class the caller expects.
		accounts.findViewById(R.id.btnAddAccount).performClick();
		CreateAccountWizardActivity picker = next(accounts, CreateAccountWizardActivity.class);
		picker.findViewById(typeButton).performClick();
		return next(picker, type);
	}

	/**
	 * Exact, case-sensitive match on the stored name. job9 types "  Wallet " and finds "Wallet",
	 * which shows the wizard trims the name. Returns null when no account has the name, which the
	 * delete test relies on.
	 */
	private Account account(String name) {
		for (Account account : manager.getUser().getAccounts()) {
			if (account.getName().equals(name)) return account;
		}
		return null;
	}

	/** Visible texts of the account rows, in order. */
	private static String rows(AccountsMainPageActivity accounts) {
		// Reads only the children the ListView has laid out, not the whole adapter. Rows without a
		// shown accountNameLabel are skipped, such as the hidden-accounts toggle row, which uses
		// txtName. Example: "Wallet 100.00 USD;Bank 50.00 USD;".
		ListView list = list(accounts);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.accountNameLabel);
			if (name != null && name.isShown()) rows.append(text(list.getChildAt(i), R.id.accountNameLabel)).append(' ').append(text(list.getChildAt(i), R.id.accountBalanceLabel)).append(';');
		}
		return rows.toString();
	}

	private static ListView list(AccountsMainPageActivity accounts) {
		// The list is the first child of the viewTemplate container, not a view with its own id.
		return (ListView) ((ViewGroup) accounts.findViewById(R.id.viewTemplate)).getChildAt(0);
	}

	/**
	 * The currency defaults to USD. "120.50" is stored as 120.5 and shown with two decimals. Net
	 * worth equals this single balance.
	 */
	@Test
	public void job9CreateCashAccountIsStoredAndListedWithItsOpeningBalance() {
		AccountsMainPageActivity accounts = openAccounts();
		CreateCashAccountWizardPageActivity wizard = openWizard(accounts, R.id.btnAccountType4, CreateCashAccountWizardPageActivity.class);
		assertEquals("USD", text(root(wizard), R.id.accountCurrencyButton));
		type(wizard, R.id.accountNameTextField, "  Wallet ");
		type(wizard, R.id.accountOpeningBalanceTextField, "120.50");
		type(wizard, R.id.accountDescTextField, "pocket money");
		done(wizard);

		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		Account wallet = account("Wallet");
		assertNotNull(wallet);
		assertEquals("CashAccount", wallet.getAccountType());
		assertEquals(120.5, wallet.getBallance(), 0.001);
		assertEquals("pocket money", wallet.getInfo());
		assertTrue(wallet.getClearTransactionOnCreation());
		assertEquals("Wallet 120.50 USD;", rows(accounts));
		assertEquals("Net Worth: 120.50 USD", text(root(accounts), R.id.lblNetWorth));
	}

	/**
	 * The opening balance "1500" is listed as "1,500.00", with a grouping separator.
	 */
	@Test
	public void job10CreateChequeAccountWithCheckbookRegister() {
		AccountsMainPageActivity accounts = openAccounts();
		CreateBankChequeAccountWizardPage1Activity wizard = openWizard(accounts, R.id.btnAccountType2, CreateBankChequeAccountWizardPage1Activity.class);
		type(wizard, R.id.accountNameTextField, "Checking");
		type(wizard, R.id.accountOpeningBalanceTextField, "1500");
		wizard.findViewById(R.id.accountCheckbookRegisterSwitch).performClick();
		done(wizard);

		Account checking = account("Checking");
		assertEquals("BankChequeAccount", checking.getAccountType());
		assertEquals(1500.0, checking.getBallance(), 0.001);
		assertTrue(checking.getEnableCheckbookRegister());
		assertEquals("Checking 1,500.00 USD;", rows(accounts));
	}

	/**
	 * One click on each switch turns hidden on and net-worth inclusion off. Net worth is then 0
	 * although the balance is 800.
	 */
	@Test
	public void job11CreateSavingsAccountHiddenAndOutOfNetWorth() {
		AccountsMainPageActivity accounts = openAccounts();
		CreateBankSavingAccountWizardPageActivity wizard = openWizard(accounts, R.id.btnAccountType1, CreateBankSavingAccountWizardPageActivity.class);
		type(wizard, R.id.accountNameTextField, "Savings");
		type(wizard, R.id.accountOpeningBalanceTextField, "800");
		wizard.findViewById(R.id.hiddenAccountSwitch).performClick();
		wizard.findViewById(R.id.includeInNetworthSwitch).performClick();
		done(wizard);

		Account savings = account("Savings");
		assertEquals("BankSavingAccount", savings.getAccountType());
		assertEquals(800.0, savings.getBallance(), 0.001);
		assertTrue(savings.getHidden());
		assertFalse(savings.getIncludeInNetworth());
		assertEquals(0.0, manager.calculateNetWorthNew(), 0.001);
	}

	/**
	 * Used credit 1550 becomes the stored balance. The row shows 450.00, which is 2000 − 1550. The
	 * two display-mode labels swap which image is shown, and after "Show used credit" the stored
	 * mode is 0.
	 */
	@Test
	public void job12CreateCreditCardFromItsAvailableCreditListsItsUsedCredit() {
		AccountsMainPageActivity accounts = openAccounts();
		CreateCreditCardAccountWizardPage1Activity wizard = openWizard(accounts, R.id.btnAccountType3, CreateCreditCardAccountWizardPage1Activity.class);
		assertNotNull(withText(root(wizard), "Available credit"));
		type(wizard, R.id.accountNameTextField, "Visa");
		type(wizard, R.id.accountCreditLimitTextField, "2000");
		type(wizard, R.id.accountUsedCreditTextField, "1550");
		withText(root(wizard), "Show available credit").performClick();
		assertTrue(wizard.findViewById(R.id.imgDisplayMode2).isShown());
		assertFalse(wizard.findViewById(R.id.imgDisplayMode1).isShown());
		assertNotNull(((android.widget.ImageView) wizard.findViewById(R.id.imgDisplayMode2)).getDrawable());
		withText(root(wizard), "Show used credit").performClick();
		assertTrue(wizard.findViewById(R.id.imgDisplayMode1).isShown());
		done(wizard);

		Account visa = account("Visa");
		assertEquals("CreditCardAccount", visa.getAccountType());
		assertEquals(2000.0, visa.getCreditLimit(), 0.001);
		assertEquals(1550.0, visa.getBallance(), 0.001);
		assertEquals(0, visa.getInfoDisplayMode().intValue());
		assertEquals("Visa 450.00 USD;", rows(accounts));
	}

	/**
	 * A blank name keeps the wizard open. A name already taken also keeps it open and shows the
	 * same-name alert. Only the seeded Wallet is stored.
	 */
	@Test
	public void accountWizardRefusesAnEmptyOrTakenName() {
		AccountsMainPageActivity accounts = openAccounts();
		manager.createCashAccountWithName("Wallet", "", 10.0, "USD", true, null, false, true);
		CreateCashAccountWizardPageActivity wizard = openWizard(accounts, R.id.btnAccountType4, CreateCashAccountWizardPageActivity.class);
		type(wizard, R.id.accountNameTextField, "   ");
		type(wizard, R.id.accountOpeningBalanceTextField, "5");
		wizard.findViewById(R.id.doneButton).performClick();
		assertFalse(wizard.isFinishing());

		type(wizard, R.id.accountNameTextField, "Wallet");
		wizard.findViewById(R.id.doneButton).performClick();
		assertFalse(wizard.isFinishing());
		assertEquals(wizard.getString(R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST), dialogText());
		assertEquals(1, manager.getUser().getAccounts().size());
	}

	/** Wallet 100, Bank 50 (visible, in this order) and a hidden Savings 800, stored before the app starts. */
	private void threeAccounts() {
		// Seeded through the manager API before openAccounts starts the menu, so the list loads
		// them on its first display.
		manager = newProcess();
		manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		manager.createBankChequeAccountWithName("Bank", "", 50.0, 0, "USD", true, false, 0, "", "", "", "", null, null, false, true);
		manager.createBankSavingAccountWithName("Savings", "", 800.0, "USD", true, false, null, true, true);
	}

	/**
	 * The show/hide hidden row is found by its txtName label. Its parent is returned because that
	 * is the row that takes the click. Returns null when that row is not laid out.
	 */
	private static View hiddenButton(AccountsMainPageActivity accounts) {
		ListView list = list(accounts);
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.txtName);
			if (name != null) return (View) name.getParent();
		}
		return null;
	}

	/**
	 * While hidden accounts are shown, Savings is listed and net worth is 950 = 100 + 50 + 800.
	 * One tap on the toggle drops Savings, turns showHiddenAccounts off and changes the label to
	 * "Show".
	 */
	@Test
	public void job7BrowseAccountsNetWorthAndHiddenAccounts() {
		threeAccounts();
		AccountsMainPageActivity accounts = openAccounts();
		assertEquals("Wallet 100.00 USD;Bank 50.00 USD;Savings 800.00 USD;", rows(accounts));
		assertEquals("Net Worth: 950.00 USD", text(root(accounts), R.id.lblNetWorth));

		View hidden = hiddenButton(accounts);
		assertEquals("Hide 1 hidden account(s)", text(hidden, R.id.txtName));
		hidden.performClick();
		idleNow();
		assertEquals("Wallet 100.00 USD;Bank 50.00 USD;", rows(accounts));
		assertFalse(manager.showHiddenAccounts());
		assertEquals("Show 1 hidden account(s)", text(hiddenButton(accounts), R.id.txtName));

		ListView list = list(accounts);
		// Child 1 is Bank. The register opens with Bank as its extra, and Bank's id is saved in
		// the app settings as the selected account.
		clickRow(list, 1);
		Intent opened = shadowOf(accounts).getNextStartedActivity();
		assertEquals(AccountTransactionsContentViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Bank", ((Account) opened.getSerializableExtra("selectedAccount")).getName());
		assertEquals(account("Bank").getId(), manager.getUser().getAppSettings().getAccountId());
	}

	/**
	 * In edit mode every row shows a drag handle.
	 */
	@Test
	public void job8ReorderAndHideAccountsByDraggingInEditMode() {
		threeAccounts();
		AccountsMainPageActivity accounts = openAccounts();
		accounts.findViewById(R.id.btnEdit).performClick();
		idleNow();
		ListView list = list(accounts);
		assertTrue(list.getChildAt(0).findViewById(R.id.drag_handle).isShown());

		// Moving child 0 to 1 puts Bank first and renumbers the display orders to 0 and 1.
		drag(list, 0, 1);
		assertEquals("Bank 50.00 USD;Wallet 100.00 USD;Savings 800.00 USD;", rows(accounts));
		assertEquals(0, account("Bank").getDisplayOrder().intValue());
		assertEquals(1, account("Wallet").getDisplayOrder().intValue());

		// Dropping Wallet at position 2 hides it, so two accounts are hidden with Savings.
		drag(list, 1, 2);
		assertTrue(account("Wallet").getHidden());
		assertEquals(2, manager.getUser().hiddenAccountsArray().size());

		// Child 3 is Savings at this point. Moving it to the top unhides it, as the final row
		// order confirms.
		drag(list, 3, 0);
		assertFalse(account("Savings").getHidden());
		assertEquals("Savings 800.00 USD;Bank 50.00 USD;Wallet 100.00 USD;", rows(accounts));
	}

	/**
	 * Food monitors only Wallet. Unticking it makes saving warn about deleting the account's only
	 * budget, and "Delete budgets" removes Food itself.
	 */
	@Test
	public void job13EditAnAccountAndDropTheBudgetThatMonitorsOnlyIt() {
		threeAccounts();
		Account wallet = account("Wallet");
		Budget food = manager.createBudgetWithName("Food", "", "", 200.0, "USD", Arrays.asList(wallet), new ArrayList<Category>(), new Date(), null);
		AccountsMainPageActivity accounts = openAccounts();
		accounts.findViewById(R.id.btnEdit).performClick();
		idleNow();
		ListView list = list(accounts);
		// In edit mode a row click asks for the wizard with isEditMode set. The wizard is then
		// started from that captured Intent.
		clickRow(list, 0);
		Intent edit = shadowOf(accounts).getNextStartedActivity();
		assertTrue(edit.getBooleanExtra("isEditMode", false));
		CreateCashAccountWizardPageActivity wizard = start(CreateCashAccountWizardPageActivity.class, edit);
		assertEquals("Wallet", text(root(wizard), R.id.accountNameTextField));
		assertEquals("Food", text(root(wizard), R.id.accountBudgetButton));

		type(wizard, R.id.accountNameTextField, "Purse");
		type(wizard, R.id.accountOpeningBalanceTextField, "90");
		wizard.findViewById(R.id.hiddenAccountSwitch).performClick();
		wizard.findViewById(R.id.accountBudgetButton).performClick();
		Intent pick = shadowOf(wizard).getNextStartedActivity();
		CheckBudgetsActivity budgets = start(CheckBudgetsActivity.class, pick);
		ListView budgetList = (ListView) ((ViewGroup) budgets.findViewById(R.id.viewContent)).getChildAt(0);
		// The last row is taken as Food. Clicking it unticks the budget before Done returns the
		// selection.
		int row = budgetList.getCount() - 1;
		clickRow(budgetList, row);
		budgets.findViewById(R.id.btnDone).performClick();
		// Robolectric does not pass the picker's result back on its own, so it is forwarded to the
		// wizard here.
		shadowOf(wizard).receiveResult(pick, shadowOf(budgets).getResultCode(), shadowOf(budgets).getResultIntent());
		wizard.findViewById(R.id.doneButton).performClick();
		assertEquals(wizard.getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGET), dialogText());
		clickInDialog("Delete budgets");

		assertTrue(wizard.isFinishing());
		Account purse = manager.getAccountById(wallet.getId());
		assertEquals("Purse", purse.getName());
		assertEquals(90.0, purse.getBallance(), 0.001);
		assertTrue(purse.getHidden());
		assertTrue(manager.budgetsForAccount(purse).isEmpty());
		assertNull(manager.getBudgetById(food.getId()));
		// Handing the wizard's OK result back leaves edit mode, so drag handles hide. Purse, now
		// hidden, is still listed, between Bank and Savings.
		shadowOf(accounts).receiveResult(edit, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
		idleNow();
		assertFalse(list.getChildAt(0).findViewById(R.id.drag_handle).isShown());
		assertEquals("Bank 50.00 USD;Purse 90.00 USD;Savings 800.00 USD;", rows(accounts));
	}

	/**
	 * "1,500", typed with a grouping separator, is stored as 1500. Clicking the hidden switch on
	 * the already hidden Savings unhides it.
	 */
	@Test
	public void editASavingsAccountAndDropItsOnlyBudgetKeepsTheTypedBalanceAndShowsIt() {
		threeAccounts();
		Account savings = account("Savings");
		manager.createBudgetWithName("Rainy day", "", "", 200.0, "USD", Arrays.asList(savings), new ArrayList<Category>(), new Date(), null);
		AccountsMainPageActivity accounts = openAccounts();
		accounts.findViewById(R.id.btnEdit).performClick();
		idleNow();
		// Child 3 in edit mode is Savings, listed after the hidden-section row.
		clickRow(list(accounts), 3);
		CreateBankSavingAccountWizardPageActivity wizard = start(CreateBankSavingAccountWizardPageActivity.class, shadowOf(accounts).getNextStartedActivity());
		assertEquals("Savings", text(root(wizard), R.id.accountNameTextField));
		type(wizard, R.id.accountOpeningBalanceTextField, "1,500");
		wizard.findViewById(R.id.hiddenAccountSwitch).performClick();
		wizard.findViewById(R.id.accountBudgetsButton).performClick();
		Intent pick = shadowOf(wizard).getNextStartedActivity();
		CheckBudgetsActivity budgets = start(CheckBudgetsActivity.class, pick);
		ListView budgetList = (ListView) ((ViewGroup) budgets.findViewById(R.id.viewContent)).getChildAt(0);
		clickRow(budgetList, budgetList.getCount() - 1);
		budgets.findViewById(R.id.btnDone).performClick();
		shadowOf(wizard).receiveResult(pick, shadowOf(budgets).getResultCode(), shadowOf(budgets).getResultIntent());
		wizard.findViewById(R.id.doneButton).performClick();
		clickInDialog("Delete budgets");

		assertTrue(wizard.isFinishing());
		Account edited = manager.getAccountById(savings.getId());
		assertEquals(1500.0, edited.getBallance(), 0.001);
		assertFalse(edited.getHidden());
	}

	/**
	 * The first long-press, "Delete" and "Cancel" leave Bank in place. The second confirms the
	 * delete. Bank holds a deposit, and it is still deleted.
	 */
	@Test
	public void job14DeleteAnAccountFromItsLongPressAfterConfirming() {
		threeAccounts();
		Account bank = account("Bank");
		manager.createDepositTransactionForAccount(bank, "Salary", "ACME", 25.0, 0.0, new Date(), null, null, null, null);
		AccountsMainPageActivity accounts = openAccounts();
		list(accounts).getChildAt(1).performLongClick();
		clickInDialog("Delete");
		assertEquals("Are you sure you want to delete the account \"Bank\"? All its transactions will be deleted.", dialogText());
		clickInDialog("Cancel");
		assertNotNull(account("Bank"));

		list(accounts).getChildAt(1).performLongClick();
		clickInDialog("Delete");
		clickInDialog("Delete");
		// Idles the main looper for 300 ms before the list and store are checked.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertNull(account("Bank"));
		assertNull(manager.getAccountById(bank.getId()));
		assertEquals("Wallet 100.00 USD;Savings 800.00 USD;", rows(accounts));
	}

	/**
	 * Each quick action starts its own screen with Wallet as the extra. Transfer passes it as
	 * "transactionFromAccount", the others as "transactionAccount".
	 */
	@Test
	public void job15QuickActionsFromTheAccountList() {
		threeAccounts();
		AccountsMainPageActivity accounts = openAccounts();
		String[] actions = { "Expense", "Income", "Transfer", "Balance adjustment" };
		Class<?>[] screens = { WithdrawTransactionViewActivity.class, DepositTransactionViewActivity.class, TransferTransactionViewActivity.class, ReconcileTransactionViewActivity.class };
		for (int i = 0; i < actions.length; i++) {
			list(accounts).getChildAt(0).performLongClick();
			clickInDialog(actions[i]);
			Intent started = shadowOf(accounts).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			Account passed = (Account) started.getSerializableExtra(i == 2 ? "transactionFromAccount" : "transactionAccount");
			assertEquals("Wallet", passed.getName());
		}

		list(accounts).getChildAt(0).performLongClick();
		clickInDialog("Edit");
		Intent edit = shadowOf(accounts).getNextStartedActivity();
		assertEquals(CreateCashAccountWizardPageActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("isEditMode", false));
	}

	/**
	 * Wallet is created after the screen opened, so idleNow runs before its row is read. With one
	 * account, Transfer starts nothing and shows the two-accounts alert.
	 */
	@Test
	public void transferNeedsASecondAccount() {
		AccountsMainPageActivity accounts = openAccounts();
		manager.createCashAccountWithName("Wallet", "", 10.0, "USD", true, null, false, true);
		idleNow();
		list(accounts).getChildAt(0).performLongClick();
		clickInDialog("Transfer");
		assertNull(shadowOf(accounts).getNextStartedActivity());
		assertEquals(accounts.getString(R.string.ALERT_NEED_TWO_ACCONTS_FOR_TRANSFER), dialogText());
	}

	/**
	 * With clearing on creation turned off, the 30 withdrawal is pending. The panel shows balance
	 * 100 and 70 under usedLabel, that is 100 − 30.
	 */
	@Test
	public void job16SwitchTheBalancePanelToIncludePendingTransactions() {
		threeAccounts();
		Account wallet = account("Wallet");
		wallet.setClearTransactionOnCreation(false);
		manager.updateEntity(wallet);
		manager.createWithdrawTransactionForAccount(wallet, "Lunch", "Cafe", 30.0, 0.0, new Date(), null, null, null, null);
		AccountsMainPageActivity accounts = openAccounts();
		ListView list = list(accounts);
		clickRow(list, 0);
		AccountTransactionsContentViewActivity register = next(accounts, AccountTransactionsContentViewActivity.class);
		View panel = register.findViewById(R.id.ballancePanelView);
		assertTrue(panel.findViewById(R.id.balancePanelView).isShown());
		assertEquals("100.00 USD", text(panel, R.id.ballanceLabel));
		assertEquals("70.00 USD", text(panel, R.id.usedLabel));

		// Each tap swaps between the two panel views and stores balanceDisplayMode: 1, then 0
		// again.
		panel.performClick();
		assertTrue(panel.findViewById(R.id.transactionsInfo1View).isShown());
		assertFalse(panel.findViewById(R.id.balancePanelView).isShown());
		assertEquals(1, manager.getAccountById(wallet.getId()).getBalanceDisplayMode().intValue());

		panel.performClick();
		assertTrue(panel.findViewById(R.id.balancePanelView).isShown());
		assertEquals(0, manager.getAccountById(wallet.getId()).getBalanceDisplayMode().intValue());
	}
}
