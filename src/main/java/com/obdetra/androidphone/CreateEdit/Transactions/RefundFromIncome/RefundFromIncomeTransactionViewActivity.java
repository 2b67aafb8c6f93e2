/*
 * Lets the user turn the deposit passed in the "transactionToEdit" extra into a refund tied to
 * another transaction, chosen from a read-only list that searches all accounts. onCreate sets up
 * the embedded table and its filters; Done reads the table's current selection and hands both
 * transactions to ObdeTraManager for the conversion. When the conversion succeeds, an alert offers
 * Show or Dismiss. Both finish with RESULT_OK, and Show also returns the new refund under
 * "showEditDialogForTransaction". A hidden-style text field copies what is typed into the table's
 * search field.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.RefundFromIncome;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CreateEdit.Transactions.TransactionViewController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.MainContentViewController.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.List;

public class RefundFromIncomeTransactionViewActivity extends TransactionViewController
implements View.OnClickListener, AccountTransactionsTableViewController.OnTransactionsTableViewControllerListener {
    
    private UIThemedTextFieldMultisize               txtWorkaround;
    private Button                                   btnDone;
    
    private AccountTransactionsTableViewController   transactionsTableViewController;
    private Transaction                              createdRefundTransaction = null;
    private DialogListener                           dialogListener;
    private boolean                                  isPerformingTask = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "New Refund From Income";
        // Android requires window features to be requested before any content view is set, which
        // happens below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_create_transaction_refund_from_income_activity);
        dialogListener = new DialogListener();
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
        
        txtWorkaround = (UIThemedTextFieldMultisize) findViewById(R.id.txtWorkaround);
        txtWorkaround.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            
            // transactionsTableViewController is only assigned further down in onCreate, so this
            // callback depends on no text change reaching it before that assignment.
            @Override
            public void afterTextChanged(Editable txt) {
                transactionsTableViewController.getSearchCell().getTxtSearch().setText(txt.toString());
                // Puts the caret after the copied text, for example at position 3 for "abc", so
                // further typing appends.
                transactionsTableViewController.getSearchCell().getTxtSearch().setSelection(txt.toString().length());
            }
        });
        
        transactionsTableViewController = new AccountTransactionsTableViewController(this);
        RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.selectTransactionTitleLabel);
        viewContent.addView(transactionsTableViewController, lp);
        // Updates stay off while the filter masks and search scope are set, are switched back on
        // below, and then a single explicit refresh builds the list.
        transactionsTableViewController.disableTransactionArrayUpdate();
        transactionsTableViewController.setIsReadOnly(true);
        transactionsTableViewController.setOnTransactionsTableViewControllerListener(this);
        transactionsTableViewController.setTransactionFilterTypeMask(2);
        transactionsTableViewController.setTransactionFilterStatusMask(3);
        transactionsTableViewController.setTransactionFilterPeriodMask(2);
        SharedPreferences appPrefs = getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // A saved period filter replaces the default only when the key exists, so the fallback
        // value in getInt is never the one returned here.
        if (appPrefs.contains("tr_tbl_filter_period")) {
            transactionsTableViewController.setTransactionFilterPeriodMask(appPrefs.getInt("tr_tbl_filter_period", 2));
        }
        transactionsTableViewController.setTransactionSearchInAllAccounts(true);
        transactionsTableViewController.enableTransactionArrayUpdate();
        transactionsTableViewController.updateTransactionsArray();
        transactionsTableViewController.hideFilters();
        
        Bundle bundle = getIntent().getExtras();
        // Without extras or this key, no transaction is stored and the table's account is never
        // set.
        if (bundle != null && bundle.containsKey("transactionToEdit")) {
            setTransactionToEdit((Transaction) bundle.getSerializable("transactionToEdit"));
        }
    }
    
    /**
     * Stores the deposit that will be converted and points the table at its account, although
     * searching stays across all accounts unless a scope button is tapped.
     */
    private void setTransactionToEdit(Transaction transaction) {
        transactionToEdit = transaction;
        transactionsTableViewController.setAccount(transactionToEdit.getAccount());
    }
    
    @Override
    public UIThemedTextFieldMultisize getTxtWorkaround() {
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v == btnDone) {
            tapDone();
        }
    }
    
    /**
     * The selection is read only here, not in transactionDidSelected. With no selection, or when
     * the conversion returns null, nothing is shown and the screen stays open. The busy flag is
     * cleared on every path.
     */
    private void tapDone() {
        if (isPerformingTask == false) {
            isPerformingTask = true;
            
            Transaction transaction = transactionsTableViewController.getSelectedTransaction();
            if (transaction != null) {
                Transaction expenseTransaction = transaction;
                // The transaction being edited goes first and the chosen list entry second.
                createdRefundTransaction = ObdeTraManager.sharedManager().convertDepositTransactionToRefund(transactionToEdit, expenseTransaction);
                
                if (createdRefundTransaction != null) {
                    // Cleared only after a successful conversion, which leaves
                    // createdRefundTransaction as the only reference that dismissAndShowRefund
                    // later uses.
                    transactionToEdit = null;
                    
                    new AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_INCOME_CONVERTED_TO_REFUND)
                    .setPositiveButton(R.string.BTN_SHOW, dialogListener)
                    .setNegativeButton(R.string.BTN_DISMISS, dialogListener)
                    .show();
                }
            }
            
            isPerformingTask = false;
        }
    }
    
    /**
     * The list is read-only and selection is read when Done is tapped, so the table callbacks that
     * follow are left empty.
     */
    @Override
    public void transactionDidSelected(Transaction transaction) { }

    @Override
    public void wantClearTransaction(Transaction transaction) { }

    @Override
    public void wantDuplicateTransaction(Transaction transaction) { }

    @Override
    public void wantEditTransaction(Transaction transaction) { }

    @Override
    public void wantDeleteTransaction(Transaction transaction) { }

    @Override
    public void wantViewTransactionImage(Transaction transaction, int imageNum) { }

    @Override
    public void wantMakeScheduledTransaction(Transaction transaction) { }

    @Override
    public void wantMakeRefundTransaction(Transaction transaction) { }

    @Override
    public void wantMakeRefundFromIncome(Transaction transaction) { }

    @Override
    public void filtersTapped() { }

    @Override
    public void sortTapped() { }

    @Override
    public void reconcileTapped() { }

    @Override
    public void didStartSearchForData() { }

    @Override
    public void searchResultChanged(List<Transaction> searchTransactionArray, boolean noTransactionsToSearch, boolean noTransactionsInTimePeriod) { }

    @Override
    public void tableTapButtonSearchInAccount() {
        // Narrows the search to the account set in setTransactionToEdit; the matching handler
        // below widens it back to all accounts.
        transactionsTableViewController.setTransactionSearchInAllAccounts(false);
    }

    @Override
    public void tableTapButtonSearchAll() {
        transactionsTableViewController.setTransactionSearchInAllAccounts(true);
    }

    @Override
    public void tableTxtSearch_TextChanged(String searchStr) {
        // A new search string has no effect on the list until updateTransactionsArray rebuilds it.
        transactionsTableViewController.setSearchString(searchStr);
        transactionsTableViewController.updateTransactionsArray();
    }

    @Override
    public void keyboardWillAppear() { }

    @Override
    public void keyboardDidDisappear() { }
    
    /**
     * Dismiss finishes with RESULT_OK and no data. Show goes through dismissAndShowRefund so the
     * caller receives the created refund.
     */
    private class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                setResult(RESULT_OK);
                RefundFromIncomeTransactionViewActivity.this.onBackPressed();
            }
            else if (which == DialogInterface.BUTTON_POSITIVE) {
                dismissAndShowRefund();
            }
        }
    }
    
    /**
     * This class does not override onBackPressed, so this call and the one in DialogListener both
     * reach the same inherited method; only the result intent differs.
     */
    private void dismissAndShowRefund() {
        Intent intent = new Intent();
        intent.putExtra("showEditDialogForTransaction", createdRefundTransaction);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
