/*
 * The activity builds the list controller and listens both to it and to its calendar, so taps,
 * searches and row actions all come back here. Creation, options and panel-period choices each go
 * through an action sheet opened by showActionSheet. The chosen button then opens a create, edit
 * or duplicate form, confirms a delete or skip, or stores the panel period in AppSettings. Filter
 * and sort screens return through onActivityResult. Three manager events keep the help view
 * current, and onDestroy walks the view tree to unregister every observer.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Scheduled.Expense.CreateScheduledWithdrawTransactionActivity;
import com.obdetra.androidphone.CreateEdit.Scheduled.Income.CreateScheduledDepositTransactionActivity;
import com.obdetra.androidphone.CreateEdit.Scheduled.Transfer.CreateScheduledTransferTransactionActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.DepositTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.TransferTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.CustomUi.ScheduledTransactionsInfoPanelView;
import com.obdetra.androidphone.MainContentViewController.Scheduled.Calendar.CalendarContainerView;
import com.obdetra.androidphone.MainContentViewController.Scheduled.STScrollViewController.ScheduledTransactionsListViewController;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.APN.APNLocal;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.Date;
import java.util.List;

/**
 * The scheduled transactions screen: search, filter and sort bar, calendar and the due / all
 * other scheduled transactions (ScheduledTransactionsListViewController), the upcoming withdrawals
 * panel, and "+" for a new scheduled expense, income or transfer. It also turns the extra
 * "transactionToConvert" into a new scheduled transaction.
 */
public class ScheduledTransactionsContentViewActivity extends ProtectedActivity implements View.OnClickListener,
        ActionSheetLikeViewButtons.OnActionSheetListener, CalendarContainerView.OnCalendarContainerViewControllerListener,
        ScheduledTransactionsListViewController.OnScheduledTransactionsListViewControllerListener {

    /**
     * True while this screen is in front; the main window holds back its alerts meanwhile.
     */
    public static boolean isScheduledTransactionsContentActivityDisplayed = false;

    // Started by the list controller through this activity.
    private static final int ACTIVITY_RESULT_FILTERS = 160;
    /**
     * onActivityResult tells the filter and sort results apart by these two codes; any other code
     * goes to the superclass.
     */
    private static final int ACTIVITY_RESULT_SORT = 161;

    private View helpInlineView;
    private RelativeLayout contentView;
    private ScheduledTransactionsListViewController listViewController;
    private ProgressBar transactionSearchActivityIndicator;
    private TextView emptySearchMessageLabel;
    private ScheduledTransactionsInfoPanelView infoPanelView;
    private Button btnNewTransaction;
    private View viewBottom;

    /**
     * The callback tells the sheets apart by identity against these three fields, so each field
     * holds the sheet of its kind that was shown last.
     */
    private ActionSheetLikeViewButtons actionSheetNewTransaction;
    private ActionSheetLikeViewButtons actionSheetOptions;
    private ActionSheetLikeViewButtons actionSheetPanelPeriod;
    /**
     * The dialog that holds the sheet on screen; both sheet callbacks dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Set by wantViewOptions and didSelectTransaction; the options sheet's buttons act on whatever
     * it holds when tapped.
     */
    private ScheduledTransactionHandler selectedTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "Scheduled Transactions";
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scheduled_transactions_contentview_activity);

        ((TextView) findViewById(R.id.lblHelpInlineText)).setText(R.string.LBL_INLINE_HELP_SCHEDULED);

        viewBottom = findViewById(R.id.viewBottom);
        helpInlineView = findViewById(R.id.helpInlineView);
        transactionSearchActivityIndicator = (ProgressBar) findViewById(R.id.transactionSearchActivityIndicator);
        emptySearchMessageLabel = (TextView) findViewById(R.id.emptySearchMessageLabel);
        // Stays hidden until searchResultChanged finds an empty text search.
        emptySearchMessageLabel.setVisibility(View.INVISIBLE);
        contentView = (RelativeLayout) findViewById(R.id.contentView);

        // The activity is listener for both the list and its calendar, so selection, search and
        // row actions all come back to the callbacks below.
        listViewController = new ScheduledTransactionsListViewController(this);
        listViewController.setOnScheduledTransactionsListViewControllerListener(this);
        listViewController.getCalendarContainer().setOnCalendarContainerViewControllerListener(this);
        contentView.addView(listViewController, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        btnNewTransaction = (Button) findViewById(R.id.btnNewTransaction);
        btnNewTransaction.setOnClickListener(this);

        // A stored period outside 0..7 shows the panel's tap-to-set prompt (period 9).
        Integer period = ObdeTraManager.sharedManager().getUser().getAppSettings().getScheduledTransactionsPanel1TimePeriod();
        infoPanelView = (ScheduledTransactionsInfoPanelView) findViewById(R.id.balancePanelView);
        infoPanelView.setTimePeriod(period == null || period < 0 || period > 7 ? 9 : period);
        // A tap opens the period sheet in onClick.
        infoPanelView.setOnClickListener(this);

        // Chooses between help and list once at creation; the observers registered below keep that
        // choice current.
        updateHelpView();

        // notifDetected refreshes the help view on each of these three events.
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");

        // Only on a fresh start, so a recreated screen does not open the form again.
        Bundle extras = getIntent().getExtras();
        if (savedInstanceState == null && extras != null && extras.containsKey("transactionToConvert")) {
            // convertTransaction picks the form from the transaction's type string.
            convertTransaction((Transaction) extras.getSerializable("transactionToConvert"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is true only between onResume and onPause.
        isScheduledTransactionsContentActivityDisplayed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isScheduledTransactionsContentActivityDisplayed = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the search cell and the calendar are re-measured for the new orientation.
        listViewController.recomputeSearchCellSize();
        listViewController.getCalendarContainer().adjustToNewOrientation();
    }

    /**
     * The help text replaces the list while no scheduled transaction exists at all.
     */
    private void updateHelpView() {
        // Zero handlers shows the help and hides the list, any other count the reverse; INVISIBLE
        // rather than GONE keeps both in the layout.
        boolean isEmpty = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray().size() == 0;
        helpInlineView.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
        contentView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The button and the panel are the only views this listener is set on.
        if (v == btnNewTransaction) {
            tapNewTransaction();
        } else if (v == infoPanelView) {
            // Eight titles for periods 0..7, the same range onCreate accepts from the settings.
            String[] titles = new String[8];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = DateHelper.timePeriodString(this, i);
            }
            // A fresh sheet on each tap, kept in the field so the callback can recognise it by
            // identity.
            actionSheetPanelPeriod = new ActionSheetLikeViewButtons(this);
            actionSheetPanelPeriod.setButtonTitles(titles);
            // Period 9, the tap-to-set prompt, has no button, so nothing is preselected then.
            if (infoPanelView.getTimePeriod() < titles.length)
                actionSheetPanelPeriod.setSelectedIndex(infoPanelView.getTimePeriod());
            showActionSheet(actionSheetPanelPeriod, R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE);
        }
    }

    private void tapNewTransaction() {
        // When the demo check returns true, no sheet opens.
        if (!showDemoVersionAppAlertIfNeeded()) {
            actionSheetNewTransaction = new ActionSheetLikeViewButtons(this);
            // Title order fixes the button indices: 0 expense, 1 income, 2 transfer.
            actionSheetNewTransaction.setButtonTitles(R.string.LBL_EXPENSE_TITLE2, R.string.LBL_ACTIONSHEET_TRANS2, R.string.LBL_ACTIONSHEET_TRANS3);
            showActionSheet(actionSheetNewTransaction, R.string.LBL_ACTIONSHEET_SELECT_SCHED);
        }
    }

    /**
     * isPerformingTask keeps a double tap from stacking a second sheet. Every way the sheet closes
     * clears it.
     */
    private void showActionSheet(ActionSheetLikeViewButtons actionSheet, int title) {
        // While the flag is set, a second call shows nothing.
        if (!isPerformingTask) {
            isPerformingTask = true;
            actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
            actionSheet.setOnActionSheetListener(this);
            actionSheet.setTag("CUSTOM");
            // The dialog is kept in the field so the sheet callbacks can dismiss it.
            dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(actionSheet)
                    .show();
            // Registered after show and fires on any dismissal, including back or a touch outside
            // the dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isPerformingTask = false;
                }
            });
        }
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        // Only the sheet last stored in each field matches here.
        if (actionSheet == actionSheetNewTransaction) {
            // 0 expense, 1 income, 2 transfer, as in the titles.
            if (buttonIndex == 2 && ObdeTraManager.sharedManager().getUser().getAccounts().size() <= 1) {
                // With one account or none, a transfer cannot be set up, so only an alert with a
                // cancel button appears and no form opens.
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                        .setMessage(R.string.ALERT_ST_TRANSFER_NEED_2_ACCOUNTS)
                        .setPositiveButton(R.string.BTN_CANCEL, null)
                        .show();
            } else if (buttonIndex >= 0 && buttonIndex <= 2) {
                // Array order follows the title order, so buttonIndex indexes it directly.
                Class<?>[] classes = {CreateScheduledWithdrawTransactionActivity.class, CreateScheduledDepositTransactionActivity.class,
                        CreateScheduledTransferTransactionActivity.class};
                Intent intent = new Intent(this, classes[buttonIndex]);
                // The form starts on the day selected in the calendar.
                intent.putExtra("transactionExecuteDate", listViewController.getCalendarContainer().getSelectedDate());
                startActivity(intent);
            }
        } else if (actionSheet == actionSheetOptions) {
            // The order the scheduled cell documents: 0 skip, 1 edit, 2 delete, 3 duplicate.
            if (buttonIndex == 0) {
                tapSkipTransaction(selectedTransaction);
            } else if (buttonIndex == 1) {
                openCreateScreen(selectedTransaction, true);
            } else if (buttonIndex == 2) {
                tapDeleteTransaction(selectedTransaction);
            } else if (buttonIndex == 3) {
                openCreateScreen(selectedTransaction, false);
            }
        } else if (actionSheet == actionSheetPanelPeriod) {
            // The chosen index 0..7 goes to the panel at once and into the settings, which
            // onCreate reads next time.
            infoPanelView.setTimePeriod(buttonIndex);
            AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
            appSettings.setScheduledTransactionsPanel1TimePeriod(buttonIndex);
            // updateEntity persists the settings change.
            ObdeTraManager.sharedManager().updateEntity(appSettings);
        }
        // The flag is cleared here as well as in the dismiss listener, so a new sheet can open
        // right away.
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        // Cancel resets the flag and closes the dialog the same way a button does.
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Opens the form matching the transaction's type, prefilled from it; a transfer opens the
     * transfer form whichever side it is.
     */
    private void convertTransaction(Transaction transaction) {
        // Any type other than a deposit or a transfer opens the withdraw form. For example
        // "DepositTransaction" opens the deposit form, and any type starting with "Transfer" opens
        // the transfer form.
        Class<?> formClass = CreateScheduledWithdrawTransactionActivity.class;
        if (transaction.getTransactionType().equals("DepositTransaction"))
            formClass = CreateScheduledDepositTransactionActivity.class;
        else if (transaction.getTransactionType().startsWith("Transfer"))
            formClass = CreateScheduledTransferTransactionActivity.class;

        Intent intent = new Intent(this, formClass);
        // A new scheduled transaction is created, prefilled from the passed transaction.
        intent.putExtra("isEditMode", false);
        intent.putExtra("transactionToConvert", transaction);
        startActivity(intent);
    }

    private void openCreateScreen(ScheduledTransactionHandler sth, boolean isEditMode) {
        // Editing skips the demo check; duplicating makes a new schedule, so the check applies and
        // a true result opens nothing.
        if (isEditMode || !showDemoVersionAppAlertIfNeeded()) {
            Class<?> formClass = CreateScheduledWithdrawTransactionActivity.class;
            // Any handler type other than deposit or transfer opens the withdraw form.
            if (sth.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler"))
                formClass = CreateScheduledDepositTransactionActivity.class;
            else if (sth.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler"))
                formClass = CreateScheduledTransferTransactionActivity.class;

            Intent intent = new Intent(this, formClass);
            intent.putExtra("isEditMode", isEditMode);
            // The extra's name tells the form whether to change sth itself or to start from a copy
            // of it.
            intent.putExtra(isEditMode ? "transactionHandlerToEdit" : "transactionHandlerToDuplicate", sth);
            startActivity(intent);
        }
    }

    /**
     * Opens the transaction form prefilled from the scheduled one; saving it records the execution.
     */
    private void executeTransaction(ScheduledTransactionHandler sth) {
        // The same type mapping as openCreateScreen, but to the forms for a single transaction.
        Class<?> formClass = WithdrawTransactionViewActivity.class;
        if (sth.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler"))
            formClass = DepositTransactionViewActivity.class;
        else if (sth.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler"))
            formClass = TransferTransactionViewActivity.class;

        Intent intent = new Intent(this, formClass);
        intent.putExtra("scheduledTransactionToExecute", sth);
        startActivity(intent);
    }

    private void tapDeleteTransaction(final ScheduledTransactionHandler sth) {
        // Deletion happens only from the positive button; cancel leaves the handler as it was.
        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                .setMessage(R.string.ALERT_DELETE_ST)
                .setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing here refreshes the screen; the help view changes only through a
                        // posted delete event.
                        ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(sth);
                    }
                })
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .show();
    }

    /**
     * Skipping the only or last payment deletes the scheduled transaction; otherwise its next
     * payment moves one period on without a transaction being created.
     */
    private void tapSkipTransaction(final ScheduledTransactionHandler sth) {
        // A non-repeating schedule is always on its last payment. A repeating one is on its last
        // payment only when it has an end date and the payment after the next would fall past that
        // end. A null end date never counts as last.
        final boolean isLastPayment = !sth.getIsRepeatable()
                || (sth.getLastExecuteDate() != null && DateHelper.isDateLaterThanDate(sth.secondWaitingExecuteDate(), sth.getLastExecuteDate()));
        // For a non-final skip, the message names secondWaitingExecuteDate, the date the schedule
        // moves to.
        String message = isLastPayment ? getResources().getString(R.string.ALERT_SKIP_PAYMENT_LAST_PAYMENT)
                : String.format(getResources().getString(R.string.ALERT_SKIP_PAYMENT_NEXT_PAYMENT_DATE), DateHelper.stringDateValue(sth.secondWaitingExecuteDate()));

        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.BTN_SKIP_SCHEDULED_TRANSACTION, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isLastPayment is computed before the dialog shows, so the action matches
                        // the message the user confirmed.
                        if (isLastPayment) {
                            ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(sth);
                        } else {
                            skipPayment(sth);
                        }
                    }
                })
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .show();
    }

    private void skipPayment(ScheduledTransactionHandler sth) {
        // The skip counts as one execution, and the next execute date becomes the first waiting
        // one.
        sth.setExecutesCount(sth.getExecutesCount() + 1);
        sth.setExecuteDate(sth.firstWaitingExecuteDate());
        // The waiting count is lowered by one but never below zero.
        if (sth.getWaitingExecutesCount() > 0)
            sth.setWaitingExecutesCount(sth.getWaitingExecutesCount() - 1);
        // The handler is saved before it is passed to APNLocal and announced.
        ObdeTraManager.sharedManager().updateEntity(sth);
        APNLocal.getSharedAPN().addTransactionToAPN(sth);

        // Listeners receive the changed handler, then the new total count of waiting executions.
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", sth);
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED",
                ObdeTraManager.sharedManager().scheduledTransactionsWaitingToExecuteTotalCount());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_RESULT_FILTERS) {
            // Only an OK result that carries the extra changes the filter mask; otherwise the mask
            // stays.
            if (resultCode == RESULT_OK && data.hasExtra("transactionType")) {
                listViewController.setTransactionFilterTypeMask(data.getIntExtra("transactionType", 15));
            }
        } else if (requestCode == ACTIVITY_RESULT_SORT) {
            if (resultCode == RESULT_OK) {
                // The choice is stored in the app settings, where the list reads it on load.
                AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
                // Each sort part is overwritten only when returned, so a missing extra keeps the
                // stored value.
                if (data.getStringExtra("sortField") != null)
                    appSettings.setScheduledTransactionsHistorySortAttr(data.getStringExtra("sortField"));
                if (data.hasExtra("sortAsc"))
                    appSettings.setScheduledTransactionsHistorySortAsc(data.getBooleanExtra("sortAsc", false));
                ObdeTraManager.sharedManager().updateEntity(appSettings);

                // The list reads back the stored values and reloads, so it matches what was
                // persisted.
                listViewController.setSortByFieldName(appSettings.getScheduledTransactionsHistorySortAttr());
                listViewController.setIsAscending(appSettings.getScheduledTransactionsHistorySortAsc());
                listViewController.updateTransactionsArray();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------- (CalendarContainerView and list controller events) ---------------------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void didSelectDate(CalendarContainerView calendarContainerView, Date date) {
        // The calendar's selection is passed straight to the list.
        listViewController.didSelectDate(date);
    }

    @Override
    public Date getCalendarViewControllerDateToShow() {
        // The calendar asks for its date to show and gets its own selected date back through the
        // list controller.
        return listViewController.getCalendarContainer().getSelectedDate();
    }

    @Override
    public void wantEditTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler sth) {
        // Row edit, duplicate, delete, execute and skip requests use the same paths as the options
        // sheet.
        openCreateScreen(sth, true);
    }

    @Override
    public void wantDuplicateTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler sth) {
        openCreateScreen(sth, false);
    }

    @Override
    public void wantDeleteTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler sth) {
        tapDeleteTransaction(sth);
    }

    @Override
    public void wantExecuteTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler sth) {
        executeTransaction(sth);
    }

    @Override
    public void wantSkipTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler sth) {
        tapSkipTransaction(sth);
    }

    @Override
    public void wantViewOptions(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler sth, int index) {
        // Stored so the options sheet's callback knows which handler to act on.
        selectedTransaction = sth;
        actionSheetOptions = new ActionSheetLikeViewButtons(this);
        // Title order gives the indices that the options branch of the callback checks.
        actionSheetOptions.setButtonTitles(R.string.BTN_SKIP_SCHEDULED_TRANSACTION, R.string.BTN_EDIT, R.string.BTN_DELETE, R.string.BTN_DUPLICATE);
        showActionSheet(actionSheetOptions, R.string.LBL_ACTIONSHEET_SELECT);
    }

    @Override
    public void didSelectTransaction(ScheduledTransactionsListViewController sender, ScheduledTransactionHandler sth) {
        selectedTransaction = sth;
    }

    @Override
    public void scheduledScrollViewControllerDidStartSearch(ScheduledTransactionsListViewController sender) {
        // The indicator stays visible until searchResultChanged hides it.
        transactionSearchActivityIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * The empty-result message shows only for a text search that found nothing.
     */
    @Override
    public void searchResultChanged(ScheduledTransactionsListViewController sender, List<ScheduledTransactionHandler> resultsArray,
                                    boolean emptyTransactionsSource, boolean isLoadingFromContextProgress) {
        transactionSearchActivityIndicator.setVisibility(View.INVISIBLE);
        // For example, a search for "rent" with no results shows the label, while an empty search
        // string with no results keeps it hidden.
        emptySearchMessageLabel.setVisibility(sender.getSearchString().length() > 0 && resultsArray.size() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * While the search field is edited the list searches all scheduled transactions instead of
     * the calendar day, and the bottom bar is removed so the keyboard does not push it up.
     */
    @Override
    public void startEditinSearchTextField(ScheduledTransactionsListViewController sender) {
        viewBottom.setVisibility(View.GONE);
        sender.setIsSearchMode(true);
        sender.updateTransactionsArray();
    }

    @Override
    public void endEditinSearchTextField(ScheduledTransactionsListViewController sender) {
        viewBottom.setVisibility(View.VISIBLE);
        // Search mode stays on while text remains, so the results stay listed after editing ends.
        if (sender.getSearchString().length() == 0) {
            sender.setIsSearchMode(false);
            sender.updateTransactionsArray();
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------------------------------ (Obdetra events) -------------------------------------------------------------- //
    // --------------------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {
        // The superclass handles the event first.
        super.notifDetected(notificationName, notifObject, userInfo);
        // The help view touches views, so the check is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_USER_SWITCHED")
                        || notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")
                        || notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED")) {
                    updateHelpView();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list, its calendar (a list header, so possibly detached), the cells and the panel all
        // registered themselves as observers.
        removeObservers(getWindow().getDecorView());
        removeObservers(listViewController.getCalendarContainer());
    }

    /**
     * Depth-first: every view in the tree is unregistered, whether or not it registered.
     */
    private void removeObservers(View view) {
        ObdeTraManager.removeObserver(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                removeObservers(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the password screen is showing.
        if (!passwordScreenVisible) {
            super.onBackPressed();
        }
    }
}
