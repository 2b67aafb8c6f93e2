/*
 * Shows one budget's transactions in a list hosted by BudgetTransactionsTableViewController, with
 * a balance panel and an inline help panel that replaces the list while the budget has no linked
 * transactions. Row actions from the list (edit, delete, clear, refund, duplicate, schedule, view
 * images, sort, search) arrive through the inner listener, which stores the row in
 * selectedTransaction before calling a private tap helper that reads it. The new-transaction
 * buttons open a one-entry action sheet guarded by isPerformingTask. Notifications from
 * ObdeTraManager are subscribed in onCreate, routed on the UI thread by notifDetected, and
 * unsubscribed in onDestroy along with the hosted views.
 */
package com.obdetra.androidphone.MainContentViewController.Budgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Transactions.AdjustBalance.ReconcileTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.DepositTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Refund.RefundTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.TransferTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.CustomUi.BudgetBallancePanelView;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.MainContentViewController.Budgets.TransactionsTableView.BudgetTransactionsTableViewController;
import com.obdetra.androidphone.MainContentViewController.Scheduled.ScheduledTransactionsContentViewActivity;
import com.obdetra.androidphone.ObjectTables.TransactionImages.ImagesViewerActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BudgetTransactionsContentViewActivity extends ProtectedActivity implements View.OnClickListener,
        ActionSheetLikeViewButtons.OnActionSheetListener, NotificationObserver {

    /**
     * Request code for the sort picker; onActivityResult uses it to tell that result apart from
     * ones the superclass handles.
     */
    private static final int ACTIVITY_RESULT_SORT = 602;

    /**
     * Budget last passed to setBudget; the create, refund, edit and duplicate intents read it,
     * while the notification handlers read the table controller's copy.
     */
    private Budget budget;

    /**
     * Dialog hosting the action sheet; the sheet callbacks and its own dismiss listener close it.
     */
    private AlertDialog dialog;
    private DialogListener dialogListener;
    /**
     * Chooses the delete call in DialogListener: 1 is a plain delete, 2 a delete with balance
     * recalculation, and 0 matches neither branch.
     */
    private int dialogIndex = 0;
    /**
     * Set while the action sheet is open so a second tap cannot stack another dialog; cleared on
     * button, cancel or dismiss.
     */
    private boolean isPerformingTask = false;

    private RelativeLayout helpInlineView;
    private RelativeLayout contentView;

    /**
     * Single listener instance registered on the table controller; its callbacks run the row
     * actions below.
     */
    private TransactionsTableViewControllerListener mOnBudgetTransactionsTableViewControllerListener;
    private BudgetTransactionsTableViewController transactionsTableViewController;
    private ProgressBar transactionSearchActivityIndicator;
    private TextView emptySearchMessageLabel;
    private BudgetBallancePanelView budgetBalancePanelView;

    /**
     * Row the last table callback acted on; the tap helpers read it instead of taking a parameter,
     * so it must be assigned before they run.
     */
    private Transaction selectedTransaction;

    private Button btnNewTransaction;
    private Button btnShowTransactionsOptions;

    private View viewBottom;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when ProtectedActivity's own
        // onCreate runs.
        screenName = "View Budget";
        // Android only accepts window features before content is added, so this must come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_transactions_budget_contentview_activity);

        ((TextView) this.findViewById(R.id.lblHelpInlineText)).setText(R.string.LBL_INLINE_HELP_BUDGETS);

        viewBottom = findViewById(R.id.viewBottom);

        this.helpInlineView = (RelativeLayout) this.findViewById(R.id.helpInlineView);
        this.transactionSearchActivityIndicator = (ProgressBar) this.findViewById(R.id.transactionSearchActivityIndicator);
        this.emptySearchMessageLabel = (TextView) this.findViewById(R.id.emptySearchMessageLabel);
        // Hidden at start; only searchResultChanged makes it visible, when a non-empty search
        // string matches nothing.
        this.emptySearchMessageLabel.setVisibility(View.INVISIBLE);
        this.contentView = (RelativeLayout) this.findViewById(R.id.contentView);

        this.mOnBudgetTransactionsTableViewControllerListener = new TransactionsTableViewControllerListener();
        this.transactionsTableViewController = new BudgetTransactionsTableViewController(this);
        this.transactionsTableViewController.setOnBudgetTransactionsTableViewControllerListener(this.mOnBudgetTransactionsTableViewControllerListener);
        // The table controller is a view added at full size into contentView, so hiding
        // contentView for the help panel hides the list too.
        this.contentView.addView(this.transactionsTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        this.btnNewTransaction = (Button) this.findViewById(R.id.btnNewTransaction);
        this.btnNewTransaction.setOnClickListener(this);

        this.btnShowTransactionsOptions = (Button) this.findViewById(R.id.btnShowTransactionsOptions);
        this.btnShowTransactionsOptions.setOnClickListener(this);

        this.budgetBalancePanelView = (BudgetBallancePanelView) this.findViewById(R.id.budgetBalancePanelView);

        // The budget comes in as a Serializable extra; if the key is absent, setBudget is not
        // called and the title, list and panel stay unset.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("budget")) {
            this.setBudget((Budget) extras.getSerializable("budget"));
        }

        // Each name registered here must have a branch in notifDetected, and every registration is
        // dropped in onDestroy.
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_NEW_PERIOD_STARTED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_SORTING_CHANGED");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The search cell can be absent, so its size is recomputed after rotation only when it
        // exists.
        if (this.transactionsTableViewController.getSearchCell() != null) {
            this.transactionsTableViewController.getSearchCell().recomputeSearchCellSize();
        }
    }

    /**
     * Pushes the budget to the title, list and balance panel, then picks help or list by link
     * count: for example, 0 links shows help and clears the search, 3 links shows the list. Also
     * used for user switches and new budget periods, so the scroll is reset to the top each time.
     */
    private void setBudget(Budget value) {
        this.budget = value;

        TextView lblTitle = (TextView) this.findViewById(R.id.lblTitle);
        lblTitle.setText(budget.getName());

        transactionsTableViewController.setBudget(value);
        budgetBalancePanelView.setBudgetToDisplay(value);

        if (value.transactionsLinks().size() > 0)
            this.hideHelpView();
        else {
            this.showHelpView();
        }

        this.transactionsTableViewController.scrollTo(0, 0);

    }

    @Override
    public void onClick(View v) {

        // Both buttons open the same action sheet; there is no separate options menu.
        if (v == this.btnShowTransactionsOptions ||
            v == this.btnNewTransaction) {
            this.tapNewTransaction();
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ---------------------------------------------------------- (IBAction button events) ---------------------------------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    private void tapNewTransaction() {

        // A sheet opens only when none is already open and the demo-version check does not block
        // the action.
        if (!this.isPerformingTask
         && !showDemoVersionAppAlertIfNeeded()) {

            this.isPerformingTask = true;

            ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(this);
            // The sheet has one entry, so index 0 in onActionSheetClickedButtonAtIndex always
            // means an expense.
            int[] buttonTitles = {
                    R.string.LBL_EXPENSE_TITLE2
            };

            actionSheet.setButtonTitles(buttonTitles);
            actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
            actionSheet.setOnActionSheetListener(this);
            actionSheet.setTag("CUSTOM");

            this.dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                    .setTitle(R.string.LBL_ACTIONSHEET_SELECT)
                    .setView(actionSheet)
                    .show();

            // Dismissing by back or an outside tap also clears the guard, or later taps on the
            // buttons would be ignored.
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isPerformingTask = false;
                    dialog.dismiss();
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------ (ActionSheetLikeViewButtons.OnActionSheetListener methods) --------------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        // Index 0 is the only titled entry; any other index just closes the sheet.
        if (buttonIndex == 0) {
            this.tapCreateWithdrawTransaction();
        }

        this.isPerformingTask = false;
        this.dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        this.isPerformingTask = false;
        this.dialog.dismiss();
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ---------------------------------------------------------- (TransactionsActionSheet event) --------------------------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    private void tapCreateWithdrawTransaction() {

        // The expense editor gets the budget; an account is preselected only when the budget
        // monitors exactly one, for example one monitored account is prefilled, two leave it for
        // the user to pick.
        if (!showDemoVersionAppAlertIfNeeded()) {

            Intent intent = new Intent(this, WithdrawTransactionViewActivity.class);
            // Budget taken from the table controller, while the account check below reads the
            // activity's budget field.
            Budget curBudget = this.transactionsTableViewController.getBudget();
            intent.putExtra("transactionBudget", curBudget);
            if (budget.accountsToMonitor().size() == 1) {
                intent.putExtra("transactionAccount", (Serializable) budget.accountsToMonitor().get(0));
            }

            this.startActivity(intent);
        }
    }

    /**
     * Refund editor opens with the current budget and the stored row passed as the expense being
     * refunded; wantMakeRefundTransaction sets selectedTransaction first.
     */
    private void tapCreateRefundTransactionButton() {

        if (!showDemoVersionAppAlertIfNeeded()) {

            Intent intent = new Intent(this, RefundTransactionViewActivity.class);
            intent.putExtra("transactionBudget", this.budget);
            intent.putExtra("withdrawTransactionToRefund", this.selectedTransaction);
            this.startActivity(intent);
        }
    }

    /**
     * Maps the row's type string to its editor and opens it in edit mode with the budget attached;
     * does nothing when no row is stored.
     */
    private void tapEditTransaction() {

        if (this.selectedTransaction != null) {

            Transaction transactionToEdit = this.selectedTransaction;
            Intent intent = new Intent();

            if (this.selectedTransaction.getTransactionType().equals("DepositTransaction")) {
                intent.setClass(this, DepositTransactionViewActivity.class);

            } else if (this.selectedTransaction.getTransactionType().equals("WithdrawTransaction")) {
                intent.setClass(this, WithdrawTransactionViewActivity.class);

            } else if (this.selectedTransaction.getTransactionType().equals("TransferWithdrawTransaction")) {
                intent.setClass(this, TransferTransactionViewActivity.class);

            } else if (this.selectedTransaction.getTransactionType().equals("ReconcileTransaction")) {
                intent.setClass(this, ReconcileTransactionViewActivity.class);

            } else if (this.selectedTransaction.getTransactionType().equals("RefundTransaction")) {
                intent.setClass(this, RefundTransactionViewActivity.class);

            } else if (this.selectedTransaction.getTransactionType().equals("TransferDepositTransaction")) {
                intent.setClass(this, TransferTransactionViewActivity.class);
                // A transfer shown on its receiving side is edited through the sending
                // transaction, so both halves of the transfer open in the same editor.
                transactionToEdit = this.selectedTransaction.getSenderTransaction(); // Edit the sending side of the transfer instead.
            }

            // Extras are added whichever branch matched, with transactionToEdit pointing at the
            // sender when the row was a transfer deposit.
            intent.putExtra("isEditMode", true);
            intent.putExtra("transactionToEdit", transactionToEdit);
            intent.putExtra("transactionBudget", this.budget);
            this.startActivity(intent);
        }
    }

    private void tapDeleteTransaction() {

        // Status 1 gets a confirmation that calls deleteTransaction; any other status calls
        // deleteTransactionWithBalanceRecalculation. Both show the same message and keep
        // dialogIndex in step with the chosen call.
        if (this.selectedTransaction.getStatus().intValue() == 1) {
            this.dialogIndex = 1;

            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_DELETE_TRANSACTION_CHANGE_BALANCE)
                    .setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Reads the field when the button is pressed, not when the dialog was
                            // built, so a later row action before confirming would change which
                            // row is deleted.
                            ObdeTraManager.sharedManager().deleteTransaction(selectedTransaction);
                        }
                    }).setNegativeButton(R.string.BTN_CANCEL, null).show();

        } else {
            this.dialogIndex = 2;

            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_DELETE_TRANSACTION_CHANGE_BALANCE)
                    .setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ObdeTraManager.sharedManager().deleteTransactionWithBalanceRecalculation(selectedTransaction);
                        }
                    }).setNegativeButton(R.string.BTN_CANCEL, null).show();
        }
    }

    /**
     * Button handler that picks the delete variant from dialogIndex and acts only on the positive
     * button, matching the inline listeners in tapDeleteTransaction.
     */
    private class DialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (dialogIndex == 2) {

                if (which == AlertDialog.BUTTON_POSITIVE) {
                    ObdeTraManager.sharedManager().deleteTransactionWithBalanceRecalculation(selectedTransaction);
                }

            } else if (dialogIndex == 1) {

                if (which == AlertDialog.BUTTON_POSITIVE) {
                    ObdeTraManager.sharedManager().deleteTransaction(selectedTransaction);
                }
            }
        }
    }

    /**
     * Toggles on the status value: status 1 calls clearTransaction, every other value calls
     * unclearTransaction.
     */
    private void tapClearTransaction() {

        if (this.selectedTransaction.getStatus().intValue() == 1) {
            ObdeTraManager.sharedManager().clearTransaction(this.selectedTransaction);

        } else {
            ObdeTraManager.sharedManager().unclearTransaction(this.selectedTransaction);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------------------------------ (Help view button) -------------------------------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    private void showHelpView() {

        // Help replaces the list instead of sitting on top of it; the search string is cleared so
        // an old filter does not stay on the list once transactions appear again.
        this.helpInlineView.setVisibility(View.VISIBLE);
        this.contentView.setVisibility(View.INVISIBLE);
        this.transactionsTableViewController.setSearchString("");
    }

    /**
     * Does not touch the search string, so a filter typed earlier stays in force.
     */
    private void hideHelpView() {

        this.helpInlineView.setVisibility(View.INVISIBLE);
        this.contentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only the sort picker's result is handled here; other request codes go to the superclass.
        // A cancelled picker changes nothing.
        if (requestCode == ACTIVITY_RESULT_SORT) {

            if (resultCode == RESULT_OK) {

                // Each setting is applied only when its extra is present, so a result holding only
                // sortField keeps the current direction.
                if (intent.hasExtra("sortAsc")) {
                    this.transactionsTableViewController.setAscending(intent.getBooleanExtra("sortAsc", false));
                }

                if (intent.hasExtra("sortField")) {
                    this.transactionsTableViewController.setSortByFieldName(intent.getStringExtra("sortField"));
                }

                // The array is rebuilt before broadcasting so this list reorders right away.
                this.transactionsTableViewController.updateTransactionsArray();

                Map<String, Object> info = new HashMap<String, Object>();
                // Falls back to the controller's current direction when the extra is missing;
                // fieldName can be null, which notifyChangeSort skips.
                info.put("isAsc", intent.getBooleanExtra("sortAsc", this.transactionsTableViewController.isAscending()));
                info.put("fieldName", intent.getStringExtra("sortField"));
                // This activity also observes this event, so notifyChangeSort runs again here with
                // the same values, and other observing screens take up the new order.
                ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_SORTING_CHANGED", info);

            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------------------------------ (TransactionsTableViewController events) ---------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    private class TransactionsTableViewControllerListener implements BudgetTransactionsTableViewController.OnBudgetTransactionsTableViewControllerListener {

        /**
         * Selecting a row needs no action from this screen.
         */
        public void didSelectTransaction(Transaction transaction) {

        }

        public void wantClearTransaction(Transaction transaction) {
            selectedTransaction = transaction;
            tapClearTransaction();
        }

        public void wantEditTransaction(Transaction transaction) {
            selectedTransaction = transaction;
            tapEditTransaction();
        }

        public void wantDeleteTransaction(Transaction transaction) {
            selectedTransaction = transaction;
            tapDeleteTransaction();
        }

        /**
         * Sets a popToRoot result, leaves this screen through onBackPressed, then opens the
         * scheduled-transactions screen with the row to convert. The result is set first so it is
         * attached when this activity finishes; while the password screen shows, onBackPressed
         * does not leave.
         */
        public void wantMakeScheduledTransaction(Transaction transaction) {

            if (!showDemoVersionAppAlertIfNeeded()) {
                Intent backIntent = new Intent();
                backIntent.putExtra("popToRoot", true);
                setResult(RESULT_OK, backIntent);
                onBackPressed();

                Intent intent = new Intent(BudgetTransactionsContentViewActivity.this, ScheduledTransactionsContentViewActivity.class);
                intent.putExtra("transactionToConvert", transaction);
                startActivity(intent);
            }
        }

        public void wantMakeRefundTransaction(Transaction transaction) {

            if (!showDemoVersionAppAlertIfNeeded()) {
                selectedTransaction = transaction;
                tapCreateRefundTransactionButton();
            }
        }

        /**
         * Spinner shown here is hidden again at the start of searchResultChanged.
         */
        public void didStartSearch() {
            transactionSearchActivityIndicator.setVisibility(View.VISIBLE);
        }

        /**
         * The label shows only for an empty result with a non-empty search string, when there are
         * transactions to search and some fall in the time period. Example: search "abc", 0
         * results, both flags false shows it; the same case with noTransactionsInTimePeriod true
         * hides it again at the end.
         */
        public void searchResultChanged(List<Transaction> searchTransactionArray, boolean noTransactionsToSearch, boolean noTransactionsInTimePeriod) {

            transactionSearchActivityIndicator.setVisibility(View.INVISIBLE);
            emptySearchMessageLabel.setVisibility(View.INVISIBLE);

            if (noTransactionsToSearch) {
                // No Transactions to search
                emptySearchMessageLabel.setVisibility(View.INVISIBLE);
            } else if (searchTransactionArray.size() > 0) {
                // Transactions are in search result
                emptySearchMessageLabel.setVisibility(View.INVISIBLE);
            } else if (transactionsTableViewController.getSearchString().length() > 0) {
                // No transactions are in search result
                emptySearchMessageLabel.setVisibility(View.VISIBLE);

            }

            if (noTransactionsInTimePeriod) {
                // No transactions in time period
                emptySearchMessageLabel.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The viewer opens even without a transaction; startItem is not passed on.
         */
        public void wantViewTransactionImage(Transaction tr, int startItem) {
            Intent intent = new Intent(BudgetTransactionsContentViewActivity.this, ImagesViewerActivity.class);
            if (tr != null)
                intent.putExtra("transaction", tr);
            BudgetTransactionsContentViewActivity.this.startActivity(intent);
        }

        /**
         * Each text change resets the filter and rebuilds the list at once.
         */
        public void tableTxtSearch_TextChanged(String searchStr) {

            transactionsTableViewController.setSearchString(searchStr);
            transactionsTableViewController.updateTransactionsArray();
        }

        /**
         * This screen offers no filters, so the tap is ignored.
         */
        public void filtersTapped() {
        }

        /**
         * Current field and direction are sent so the picker opens on the active choice; the reply
         * comes back through onActivityResult with ACTIVITY_RESULT_SORT.
         */
        public void sortTapped() {
            Intent intent = new Intent(BudgetTransactionsContentViewActivity.this, TransactionsSortSelectorViewActivity.class);
            intent.putExtra("sortField", transactionsTableViewController.getSortByFieldName());
            intent.putExtra("sortAsc", transactionsTableViewController.isAscending());
            intent.putExtra("lblTitle", getResources().getString(R.string.LBL_SORT));
            startActivityForResult(intent, ACTIVITY_RESULT_SORT);
        }

        /**
         * Opens the expense editor in create mode with the row as a template, whatever the row's
         * type, attached to the activity's budget.
         */
        public void wantDuplicateTransaction(Transaction transactionToDuplicate) {

            if (!showDemoVersionAppAlertIfNeeded()) {

                selectedTransaction = transactionToDuplicate;
                Transaction transactionToEdit = selectedTransaction;
                Intent intent = new Intent(BudgetTransactionsContentViewActivity.this, WithdrawTransactionViewActivity.class);
                intent.putExtra("isEditMode", false);
                intent.putExtra("transactionToDuplicate", transactionToEdit);
                intent.putExtra("transactionBudget", budget);
                BudgetTransactionsContentViewActivity.this.startActivity(intent);
            }
        }

        /**
         * Bottom bar is removed from layout (GONE, not INVISIBLE) while the keyboard shows, so it
         * takes no space; keyboardDidDisappear brings it back.
         */
        public void keyboardWillAppear() {
            viewBottom.setVisibility(View.GONE);
        }

        public void keyboardDidDisappear() {
            viewBottom.setVisibility(View.VISIBLE);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------------------------------ (Obdetra events) -------------------------------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {
        // The superclass sees every notification first, then the handlers below, which touch
        // views, run on the UI thread whichever thread posted it.
        super.notifDetected(notificationName, notifObject, userInfo);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // One branch per name registered in onCreate; names with no branch are ignored.
                if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
                    onUserSwitched(notifObject);

                } else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
                    onAllDataDeleted(notifObject);

                } else if (notificationName.equals("MWM_EVENT_BUDGET_CREATED")) {
                    onBudgetCreated(notifObject);

                } else if (notificationName.equals("MWM_EVENT_BUDGET_CHANGED")) {
                    onBudgetChanged(notifObject);

                } else if (notificationName.equals("MWM_EVENT_BUDGET_DELETED")) {
                    onBudgetDeleted(notifObject);

                } else if (notificationName.equals("MWM_EVENT_BUDGET_NEW_PERIOD_STARTED")) {
                    onBudgetNewPeriodStarted(notifObject);

                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
                    onTransactionCreated(notifObject);

                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
                    onTransactionChanged(notifObject);

                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                    onTransactionDeleted(notifObject);

                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_SORTING_CHANGED")) {
                    notifyChangeSort(notifObject);
                }

            }
        });
    }

    private void onUserSwitched(Object notification) {
        // After a user switch the screen shows that user's selected budget through setBudget,
        // which redraws the title, list, panel and help state.
        setBudget(ObdeTraManager.sharedManager().getUser().getAppSettings().selectedBudget());
    }

    private void onAllDataDeleted(Object notification) {
        // Row reference is dropped before closing so no pending dialog acts on deleted data.
        selectedTransaction = null;
        finish();
    }

    /**
     * A new budget does not affect the budget shown here.
     */
    private void onBudgetCreated(Object notification) {

    }

    private void onBudgetChanged(Object notification) {

        // Decides from the table controller's budget, not from the notification object.
        if (transactionsTableViewController.getBudget().transactionsLinks().size() > 0)
            this.hideHelpView();
        else
            this.showHelpView();

    }

    private void onBudgetDeleted(Object notification) {

        // IDs are compared as long values because comparing two Long objects with == compares
        // references; only deleting the shown budget closes the screen.
        Budget _budget = (Budget) notification;
        if (transactionsTableViewController.getBudget() != null &&
            transactionsTableViewController.getBudget().getId().longValue() == _budget.getId().longValue()) {

            selectedTransaction = null;
            finish();
        }
    }

    private void onBudgetNewPeriodStarted(Object notification) {
        // The new-period budget replaces the shown one and goes through setBudget, so the list
        // scrolls back to the top.
        Budget budget = (Budget) notification;
        setBudget(budget);
    }

    private void onTransactionCreated(Object notification) {

        Transaction transaction = (Transaction) notification;
        // Only hides help, and only when the manager says the new transaction belongs to this
        // budget; the list is not rebuilt here.
        if (ObdeTraManager.sharedManager().isBudgetAcceptTransaction(this.transactionsTableViewController.getBudget(), transaction)) {
            this.hideHelpView();
        }
    }

    private void onTransactionChanged(Object notification) {

        Transaction transaction = (Transaction) notification;
        // When the budget has no transactions left, the search is cleared and the list rebuilt so
        // an empty filtered view is not left behind; the help toggle below then reads link count.
        if (ObdeTraManager.sharedManager().transactionsForBudget(transactionsTableViewController.getBudget()).size() <= 0) {
            this.transactionsTableViewController.setSearchString("");
            this.transactionsTableViewController.updateTransactionsArray();
        }

        if (this.transactionsTableViewController.getBudget().transactionsLinks().size() > 0)
            this.hideHelpView();
        else
            this.showHelpView();

    }

    private void onTransactionDeleted(Object notification) {

        // Same sequence as onTransactionChanged: clear the search and rebuild when nothing is
        // left, then choose help or list by link count.
        if (ObdeTraManager.sharedManager().transactionsForBudget(transactionsTableViewController.getBudget()).size() <= 0) {

            this.transactionsTableViewController.setSearchString("");
            this.transactionsTableViewController.updateTransactionsArray();
        }

        if (this.transactionsTableViewController.getBudget().transactionsLinks().size() > 0)
            this.hideHelpView();
        else
            this.showHelpView();
    }

    private void notifyChangeSort(Object notification) {

        // Accepts only a HashMap payload; each key is applied only when present, and the list is
        // not rebuilt here, unlike in onActivityResult.
        if (notification instanceof HashMap) {

            @SuppressWarnings("unchecked")
            Map<String, Object> info = (HashMap<String, Object>) notification;

            Boolean isAsc = (Boolean) info.get("isAsc");
            if (isAsc != null)
                this.transactionsTableViewController.setAscending(isAsc);

            String fieldName = (String) info.get("fieldName");
            if (fieldName != null)
                this.transactionsTableViewController.setSortByFieldName(fieldName);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ----------------------------------------------------------------------- (Life cycle) -------------------------------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void onDestroy() {
        // Observers are removed for the table's children, the table, the balance panel and this
        // activity, so the manager holds no references to destroyed views.
        super.onDestroy();
        for (int i = 0; i < this.transactionsTableViewController.getChildCount(); i++) {
            ObdeTraManager.removeObserver(this.transactionsTableViewController.getChildAt(i));
        }
        ObdeTraManager.removeObserver(this.transactionsTableViewController);
        ObdeTraManager.removeObserver(this.budgetBalancePanelView);
        ObdeTraManager.removeObserver(this);
    }

    @Override
    public void onBackPressed() {
        // passwordScreenVisible comes from ProtectedActivity; while it is true, back is swallowed
        // so the lock screen cannot be skipped.
        if (!passwordScreenVisible) {
            super.onBackPressed();
        }
    }
}
