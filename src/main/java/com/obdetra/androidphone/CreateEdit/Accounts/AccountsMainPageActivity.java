/*
 * Hosts the sidebar accounts table and sends each row tap either to the wizard for that account's
 * type, for editing, or to its transaction list, for browsing, depending on the table's edit
 * state. The Edit button toggles that state and swaps its background between edit and done images.
 * The button is disabled whenever the table reports zero accounts, and edit state is left when
 * that happens. Results coming back from the wizards or the transactions screen leave edit state,
 * close this screen, or replay a selection after a delay. On destroy the table and its children
 * are removed as observers.
 */
package com.obdetra.androidphone.CreateEdit.Accounts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateBankChequeAccountWizardPage1Activity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateBankSavingAccountWizardPageActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateCashAccountWizardPageActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateCreditCardAccountWizardPage1Activity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountsTable.SideBarAccountsTableViewController;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.MainContentViewController.Accounts.AccountTransactionsContentViewActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

public class AccountsMainPageActivity extends ProtectedActivity implements View.OnClickListener, SideBarAccountsTableViewController.SideBarAccountsTableViewControllerListener {

    private Button btnEdit;
    private RelativeLayout viewTemplate;

    private SideBarAccountsTableViewController sideBarAccountsTableViewController;

    /**
     * Request code used both by the edit path in accountDidSelectedFromSideBar and by
     * newAccountButtonPressedFromSideBar, so onActivityResult handles created and edited accounts
     * the same way.
     */
    private final static int ACTIVITY_RESULT_CREATE_EDIT_ACCOUNT = 455;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Window features must be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_accounts_main_page_activity);

        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(this);

        viewTemplate = (RelativeLayout) findViewById(R.id.viewTemplate);


        sideBarAccountsTableViewController = new SideBarAccountsTableViewController(this);
        // Routes the table's callbacks (row selected, new-account button, account deleted) back to
        // this activity.
        sideBarAccountsTableViewController.setOnSideBarAccountsTableViewControllerListener(this);
        // The table view fills viewTemplate in both directions.
        viewTemplate.addView(sideBarAccountsTableViewController, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume so accounts created, edited or deleted in launched screens are
        // counted by the check below.
        sideBarAccountsTableViewController.reloadTableData();

        // With no accounts there is nothing to edit: the button is disabled, and if the table is
        // still editing, tapEdit turns editing off and restores the edit image.
        if (sideBarAccountsTableViewController.getNumberOfAccounts() == 0) {
            btnEdit.setEnabled(false);
            boolean isEdit = sideBarAccountsTableViewController.isInEditState();
            if (isEdit)
                tapEdit();
        } else {
            btnEdit.setEnabled(true);
        }

    }

    public void onClick(View v) {
        if (v == btnEdit) {
            tapEdit();
        }
    }

    /**
     * Flips the edit state and reloads so rows redraw in the new mode, then reads the state back
     * to pick the background: the done image while editing, the edit image otherwise.
     */
    private void tapEdit() {
        boolean isEdit = sideBarAccountsTableViewController.isInEditState();
        isEdit = !isEdit;
        sideBarAccountsTableViewController.setInEditState(isEdit);
        sideBarAccountsTableViewController.reloadTableData();

        if (sideBarAccountsTableViewController.isInEditState()) {
            btnEdit.setBackgroundResource(R.drawable.bgd_btn_top_bar_button_done_01);
        } else {
            btnEdit.setBackgroundResource(R.drawable.bgd_btn_top_bar_button_edit_01);
        }
    }

    /**
     * Called by the table when a row is tapped; the current edit state decides whether the account
     * opens in its wizard or its transaction list.
     */
    public void accountDidSelectedFromSideBar(Account account) {

        boolean isEdit = sideBarAccountsTableViewController.isInEditState();
        if (isEdit) {
            // Edit Account

            Intent intent = new Intent();
            intent.putExtra("isEditMode", true);
            intent.putExtra("accountToEdit", account);

            // The account type string picks the wizard; any other type returns without starting
            // anything.
            if (ObdeTraManager.safeEquals(account.getAccountType(), "CashAccount")) {
                intent.setClass(this, CreateCashAccountWizardPageActivity.class);
            } else if (ObdeTraManager.safeEquals(account.getAccountType(), "BankChequeAccount")) {
                intent.setClass(this, CreateBankChequeAccountWizardPage1Activity.class);
            } else if (ObdeTraManager.safeEquals(account.getAccountType(), "CreditCardAccount")) {
                intent.setClass(this, CreateCreditCardAccountWizardPage1Activity.class);
            } else if (ObdeTraManager.safeEquals(account.getAccountType(), "BankSavingAccount")) {
                intent.setClass(this, CreateBankSavingAccountWizardPageActivity.class);
            } else {
                return;
            }

            startActivityForResult(intent, ACTIVITY_RESULT_CREATE_EDIT_ACCOUNT);

        } else {
            // Browse Account
            AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
            // Browsing stores the account as the user's selected account and persists it through
            // updateEntity and saveData before the transactions screen opens.
            appSettings.setSelectAccount(account);

            ObdeTraManager.sharedManager().updateEntity(appSettings);
            ObdeTraManager.sharedManager().saveData();

            Intent intent = new Intent(this, AccountTransactionsContentViewActivity.class);

            intent.putExtra("selectedAccount", account);
            intent.putExtra("lblTitle", account.getName());

            this.startActivityForResult(intent, Constants.ACTIVITY_RESULT_ACCOUNT_TRANSACTIONS_CONTENT);
        }

    }

    public void newAccountButtonPressedFromSideBar() {
        Intent intent = new Intent(this, CreateAccountWizardActivity.class);
        startActivityForResult(intent, ACTIVITY_RESULT_CREATE_EDIT_ACCOUNT);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ACTIVITY_RESULT_CREATE_EDIT_ACCOUNT) {

            // A cancelled wizard leaves edit state untouched; on success editing is switched off
            // and the reload is posted to the table's queue so it runs after this callback
            // returns.
            if (resultCode == RESULT_OK && sideBarAccountsTableViewController.isInEditState()) {
                sideBarAccountsTableViewController.setInEditState(false);
                sideBarAccountsTableViewController.post(new Runnable() {
                    public void run() {
                        sideBarAccountsTableViewController.reloadTableData();
                    }
                });

                btnEdit.setBackgroundResource(R.drawable.bgd_btn_top_bar_button_edit_01);
            }

        } else if (requestCode == Constants.ACTIVITY_RESULT_ACCOUNT_TRANSACTIONS_CONTENT) {

            // popToRoot closes this screen as well, through the same password check as a back
            // press.
            if (resultCode == RESULT_OK && data.hasExtra("popToRoot")) {
                this.onBackPressed();
            } else if (resultCode == RESULT_OK && data.hasExtra("accountDidSelectedFromSideBar")) {

                (new Handler()).postDelayed(new Runnable() {
                    public void run() {

                        // The returned account is replayed through accountDidSelectedFromSideBar
                        // 600 ms later, so the edit state at that moment decides where it opens.
                        accountDidSelectedFromSideBar((Account)data.getSerializableExtra("accountDidSelectedFromSideBar"));
                    }
                }, 600);

            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called by the table after an account is deleted. With none left, editing is ended through
     * tapEdit, which also reloads; otherwise the reload is posted 200 ms later.
     */
    public void accountGotDeletedFromSidebar() {


        if (sideBarAccountsTableViewController.getNumberOfAccounts() == 0) {
            btnEdit.setEnabled(false);
            boolean isEdit = sideBarAccountsTableViewController.isInEditState();
            if (isEdit) {
                tapEdit();
            } else {
                sideBarAccountsTableViewController.postDelayed(new Runnable(){
                    public void run() {
                        sideBarAccountsTableViewController.reloadTableData();
                    }
                }, 200);

            }
        } else {
            btnEdit.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every child row of the table and then the table itself are removed as observers of
        // ObdeTraManager.
        for (int i = 0; i < sideBarAccountsTableViewController.getChildCount(); i++) {
            ObdeTraManager.removeObserver(sideBarAccountsTableViewController.getChildAt(i));
        }

        ObdeTraManager.removeObserver(sideBarAccountsTableViewController);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the password screen is visible.
        if (!this.passwordScreenVisible) {
            super.onBackPressed();
        }
    }

}
