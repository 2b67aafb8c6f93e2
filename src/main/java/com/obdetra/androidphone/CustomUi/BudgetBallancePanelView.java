/*
 * A panel view that shows one figure for a budget, chosen by an integer mode: 0 asks the user to
 * pick, 1 shows the amount used, 2 the amount remaining, 3 the days left in the active period, and
 * 4 the remaining amount per day left. Outside edit mode the mode starts from the panel 1 app
 * setting. Changes to settings, transactions, budgets, imports, symbol display and sync reach
 * notifDetected, which posts them to the UI thread, and updateBalanceLabel then rebuilds both
 * labels. Tapping the change button opens a dialog of modes 1–4. A pick goes through setMode, and
 * isPerformingTask stops a second dialog from opening while one is shown.
 */
package com.obdetra.androidphone.CustomUi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.Date;

public class BudgetBallancePanelView extends RelativeLayout implements NotificationObserver, View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {

    private TextView textLabel;
    private TextView amountLabel;

    /**
     * Holds 0–4 as handled by updateBalanceLabel; any other value matches no case and leaves the
     * labels unchanged.
     */
    private int mode;
    private Budget budgetToDisplay;
    /**
     * True while the mode dialog is open; the dismiss listener, a selection or a cancel clears it.
     */
    private boolean isPerformingTask = false;

    /**
     * Set only by the third constructor, before commonInit runs; it stays null for the XML
     * constructors.
     */
    private ViewGroup parentForCell;
    private AlertDialog dialog;

    public BudgetBallancePanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.commonInit();
    }

    public BudgetBallancePanelView(Context context, AttributeSet attrs) {
        super (context, attrs);
        this.commonInit();
    }

    public BudgetBallancePanelView(Context context, ViewGroup parentForCell) {
        super(context);
        this.parentForCell = parentForCell;
        this.commonInit();
    }

    private void commonInit(){
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent with attachToRoot false lets the layout take that parent's
        // layout params; addView then attaches the result to this panel.
        View v = li.inflate(R.layout.component_budget_ballance_panel_view, parentForCell, false);
        addView(v);

        textLabel = (TextView) v.findViewById(R.id.textLabel);
        amountLabel = (TextView) v.findViewById(R.id.amountLabel);

        findViewById(R.id.btnChangeBalance).setOnClickListener(this);

        // In the layout editor the mode stays 0 and no custom font is applied.
        if (!isInEditMode()) {
            this.mode = (int) ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel1Mode();

            if(this.mode == 0){
                // A stored 0 means no choice has been made yet, so a new panel falls back to mode
                // 1.
                this.mode = 1; //if not yet set, show the used amount
            }

            GraphicsHelper.applyCustomFont(getContext(), this);
        }

        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
    }

    public int getMode() {
        return mode;
    }

    /**
     * Saves the choice as panel 1's mode; if panel 2 already used that mode, panel 2's setting is
     * first reset to 0. For example, with panel 2 on 3 and a pick of 3, panel 2 becomes 0 and
     * panel 1 is saved as 3.
     */
    public void setMode(int _mode) {
        this.mode = _mode;

            if(this.mode == ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel2Mode().intValue()){
                //reset the other panel if it shows the same mode
                ObdeTraManager.sharedManager().getUser().getAppSettings().setBudgetTransactionsPanel2Mode(0);
            }

            ObdeTraManager.sharedManager().setBudgetTransactionPanel1Mode(this.mode);
        updateBalanceLabel();
    }

    public void setBudgetToDisplay(Budget budget){
        this.budgetToDisplay = budget;
        updateBalanceLabel();
    }

    private void updateBalanceLabel() {
        // Only mode 0 can be drawn without a budget; any other mode with no budget returns and
        // keeps the old text.
        if (budgetToDisplay == null && mode != 0) return;
        switch(mode) {
            case 0: {
                 textLabel.setText(R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE);
                 amountLabel.setText("");
                 break;
            }

            case 1: {
                    textLabel.setText(R.string.LBL_USED);
                    double budgetExpense = budgetExpensesAmount();
                    // This clamp also catches negative totals, so both 0.000001 and -5 are shown
                    // as 0.
                    if (budgetExpense < 0.00001) budgetExpense = 0;

                    amountLabel.setText(String.format("%s %s",
                            NumberFormatHelper.formatSideBarBalance(budgetExpense, budgetToDisplay.getCurrencyName()),
                            ObdeTraManager.sharedManager().getSignFromCurrencyCode(budgetToDisplay.getCurrencyName())));
                    break;
                }


            case 2: {
                    textLabel.setText(R.string.LBL_BUDGETS_REMAINING);
                    double budgetRemaining = budgetRemainingAmount();

                    amountLabel.setText(String.format("%s %s",
                            NumberFormatHelper.formatSideBarBalance(budgetRemaining, budgetToDisplay.getCurrencyName()),
                            ObdeTraManager.sharedManager().getSignFromCurrencyCode(budgetToDisplay.getCurrencyName())));
                    break;

                }

            case 3: {
                    textLabel.setText(R.string.LBL_BUDGETS_BALANCE_LBL3);
                    int daysLeft = budgetDaysLeft();
                    amountLabel.setText("" + daysLeft);
                    break;

                }

            case 4: {
                    textLabel.setText(R.string.LBL_BUDGETS_BALANCE_LBL4);
                    int daysLeft = budgetDaysLeft();
                    double budgetRemaining = budgetRemainingAmount();

                    // A zero day count gives 0 rather than dividing by zero. For example, 300
                    // remaining over 10 days gives 30 per day.
                    Double dailyBalance = daysLeft == 0 ? 0 : budgetRemaining / daysLeft;

                    amountLabel.setText(String.format("%s %s",
                            NumberFormatHelper.formatSideBarBalance(dailyBalance, budgetToDisplay.getCurrencyName()),
                            ObdeTraManager.sharedManager().getSignFromCurrencyCode(budgetToDisplay.getCurrencyName())));
                    break;

                }
        }
    }

    private double budgetExpensesAmount()
    {
        Double bExpense = ObdeTraManager.sharedManager().budgetExpenses(budgetToDisplay);
        return bExpense.doubleValue();
    }


    private double budgetRemainingAmount() {
        double expenseAmount = budgetExpensesAmount();

        // Remaining is the budget balance minus the expenses reported by the manager.
        double remainingAmount = budgetToDisplay.getBalance() - expenseAmount;

        // Only values in (-0.005, 0] are snapped to 0, so -0.003 shows as zero while -0.01 stays
        // negative.
        if (remainingAmount > -0.005 && remainingAmount <= 0) {
            remainingAmount = 0;
        }

        return remainingAmount;
    }


    private int budgetDaysLeft() {
        long diff;

        // If the active period has not yet started, its full length is counted; otherwise the
        // count runs from now to the period's end.
        if (!DateHelper.isPastDate(budgetToDisplay.activeStartDate())) {
            diff = budgetToDisplay.activeEndDate().getTime() - budgetToDisplay.activeStartDate().getTime();
        } else {
            diff = budgetToDisplay.activeEndDate().getTime() - new Date().getTime();
        }

        //milliseconds to days, rounded up
        int daysLeft = (int)Math.ceil( (double)diff / (24.0*60.0*60.0*1000.0) );

        // Because of the rounding up, 36 hours left gives 1.5 and then 2 days. A period that ended
        // 12 hours ago gives -0.5, which rounds up to 0.
        return daysLeft;
    }

    /**
     * Observers may be called from any thread, so the label work is posted to the UI thread. The
     * context must be an Activity for that cast to succeed.
     */
    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object userInfo) {
         ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
                    onAppSettingsChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
                    noBudgetBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
                    noBudgetBallanceChange(notifObject);
                }  else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                    noBudgetBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_BUDGET_DELETED")) {
                    noBudgetDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_BUDGET_CHANGED")) {
                    noBudgetBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
                    noBudgetBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")) {
                    updateBalanceLabel();
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
                    onSyncUpdateEnd(notifObject);
                }
            }
        });
    }

    private void onAppSettingsChange(Object notification) {
        AppSettings appSettings = (AppSettings) notification;

        // Unlike commonInit, a stored 0 is kept here, so the panel switches to the tap-to-set
        // prompt.
        mode = appSettings.getBudgetTransactionsPanel1Mode();
        updateBalanceLabel();
    }

    private void noBudgetBallanceChange(Object notification) {
        updateBalanceLabel();
    }

    /**
     * When the shown budget is deleted, only the reference is cleared. The labels keep their last
     * text, and later refreshes return early unless the mode is 0.
     */
    private void noBudgetDeleted(Object notification) {

        Budget deletedBudget = (Budget) notification;

        if(budgetToDisplay != null){

            // The ids are compared as long values, not as Long references.
            if(deletedBudget.getId().longValue() == budgetToDisplay.getId().longValue()) {
                this.budgetToDisplay = null;
            }else updateBalanceLabel();
        }
    }

    /**
     * The payload may be a Boolean or an Integer in which 1 means an initial sync; any other
     * payload counts as not initial.
     */
    private void onSyncUpdateEnd(Object notification) {
        boolean isInitialSync = false;
        if (notification instanceof Boolean) {
            isInitialSync = (boolean)notification;
        }
        else if (notification instanceof Integer) {
            if ((int)notification == 1)
                isInitialSync = true;
            else
                isInitialSync = false;
        }

        if (isInitialSync) {
            AppSettings settings = ObdeTraManager.sharedManager().getUser().getAppSettings();
            // A non-null tag that parses to a non-zero int selects panel 1's mode; a null tag or a
            // tag of 0 selects panel 2's mode. A tag that is not numeric makes parseInt throw.
            mode = getTag() != null && Integer.parseInt(getTag().toString()) != 0 ? settings.getBudgetTransactionsPanel1Mode() : settings.getBudgetTransactionsPanel2Mode();
            updateBalanceLabel();
        }
    }

    @Override
    public void onClick(View view) {
        tapModeSelect();
    }

    private void tapModeSelect() {
        if (!isPerformingTask) {
            isPerformingTask = true;

            ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());

            int[] texts = new int[]{R.string.LBL_USED, R.string.LBL_BUDGETS_REMAINING, R.string.LBL_BUDGETS_BALANCE_LBL3, R.string.LBL_BUDGETS_BALANCE_LBL4};
            // Parallel to texts. The same values array in onActionSheetClickedButtonAtIndex must
            // keep this order.
            int[] values = new int[]{1, 2, 3, 4};

            // If no value matches, as with mode 0, the first button ("Used") is preselected; mode
            // 3 selects index 2.
            int index = 0;
            for (int a = 0; a < values.length; a++) {
                if (values[a] == mode)
                    index = a;
            }

            actionSheet.setButtonTitles(texts);
            actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
            actionSheet.setSelectedIndex(index);
            actionSheet.setOnActionSheetListener(this);
            actionSheet.setTag("CUSTOM");

            dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setTitle(R.string.LBL_BUDGET_PANEL_MODES)
                    .setView(actionSheet)
                    .show();

            // Covers back-press or outside-tap dismissals, so the flag is cleared on every way the
            // dialog can close.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isPerformingTask = false;
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {

        int[] values = new int[]{1, 2, 3, 4};

        // The button index maps back to a mode, so index 1 becomes mode 2.
        int value = values[buttonIndex];
        didPressButtonWithValue(value);

        // Cleared here as well as in the dismiss listener, so a new tap works right after a pick.
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialog.dismiss();
    }


    private void didPressButtonWithValue(int selectedValue) {
            setMode(selectedValue);
    }

}
