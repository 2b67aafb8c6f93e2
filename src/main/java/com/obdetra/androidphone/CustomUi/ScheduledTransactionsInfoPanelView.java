/*
 * A panel that totals the upcoming scheduled withdrawals in a chosen time period, expressed in the
 * user's default currency. setTimePeriod stores the period and recalculates. Scheduled transaction
 * create, change and delete events, local currency changes and symbol display changes also trigger
 * updateBalanceLabel on the UI thread. Period 9 shows the tap-to-set prompt instead of a sum. If
 * any needed exchange rate is missing, a no-rate message replaces the total.
 */
package com.obdetra.androidphone.CustomUi;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.Date;
import java.util.List;

public class ScheduledTransactionsInfoPanelView extends RelativeLayout implements NotificationObserver {

    private TextView infoTextLabel;
    private TextView infoValueLabel;

    /**
     * A period code passed to DateHelper for range and label; the value 9 is handled separately as
     * "not set".
     */
    private int timePeriod = 0;
    private ViewGroup parentForCell;


    public ScheduledTransactionsInfoPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.commonInit();
    }

    public ScheduledTransactionsInfoPanelView(Context context, AttributeSet attrs) {
        super (context, attrs);
        this.commonInit();
    }

    public ScheduledTransactionsInfoPanelView(Context context, ViewGroup parentForCell) {
        super(context);
        this.parentForCell = parentForCell;
        this.commonInit();
    }

    private void commonInit(){
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the budget panel layout and its textLabel and amountLabel ids; no click listener
        // is attached here.
        View v = li.inflate(R.layout.component_budget_ballance_panel_view, parentForCell, false);
        addView(v);

        infoTextLabel = (TextView) v.findViewById(R.id.textLabel);
        infoValueLabel = (TextView) v.findViewById(R.id.amountLabel);

        if (!isInEditMode())
            GraphicsHelper.applyCustomFont(getContext(), this);

        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
    }

    public void setTimePeriod(int _timePeriod) {
        this.timePeriod = _timePeriod;
        updateBalanceLabel();
    }

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object userInfo) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
                        onSchedukedTransactionChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
                        onSchedukedTransactionChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED")) {
                        onSchedukedTransactionChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED")) {
                        onSchedukedTransactionChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")) {
                        updateBalanceLabel();
                }
            }
        });

    }

    private void onSchedukedTransactionChanged(Object notifObject) {
        updateBalanceLabel();
    }

    private void updateBalanceLabel() {
        if (timePeriod != 9) {
            Date startDate = DateHelper.timePeriodStartDate(timePeriod);
            Date endDate = DateHelper.timePeriodEndDate(timePeriod);

            List<ScheduledTransactionHandler> arr = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();

            double account_expence_sum = 0;

            String localCurrency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
            boolean isNoRateFor = false;

            // If there is no USD rate into the local currency, the no-rate message appears even
            // when no withdrawals are due.
            if(CurrencyConverter.convertCurrency("USD", localCurrency, 1.0) == null)
                isNoRateFor = true;

            for (ScheduledTransactionHandler handler : arr) {
                // Only withdrawal-type handlers are counted; every other handler type is skipped.
                if (!handler.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler")) {
                    continue;
                }

                // These are the numbers of the first and last executions inside the range; -1
                // means there is none, as the check below treats it.
                int startNum = handler.firstExecuteDateNumFromDate(startDate, endDate);
                int endNum = handler.lastExecuteDateNumFromDate(startDate, endDate);

                //skip executions that already happened
                int currNum = handler.getExecutesCount().intValue() - 1;
                // Executions already performed are skipped by moving the start past the last one
                // done. For example, with an execute count of 5, currNum is 4, so a start of 2
                // becomes 5.
                if (currNum >= 0) {
                    if (currNum >= startNum) {
                        startNum = currNum + 1;
                    }
                }

                if (startNum == -1 || endNum == -1 || startNum > endNum)
                    continue;

                // A missing rate stops the loop and throws away the partial sum, so the panel
                // shows the no-rate message instead of a partial total.
                Double cur_amount = CurrencyConverter.convertCurrency(localCurrency, handler.getCurrencyName(), handler.getAmount());
                if(cur_amount == null) {
                    isNoRateFor = true;
                    break;
                }
                if (startNum < handler.getExecutesCount()) {
                    cur_amount *= (endNum - startNum + 1 - handler.getExecutesCount());
                } else {
                    // Counts the remaining executions in the range inclusively; start 5 and end 7
                    // give 3 times the converted amount.
                    cur_amount *= (endNum - startNum + 1);
                }

                account_expence_sum += cur_amount;
            }

            if(isNoRateFor){
                infoTextLabel.setText(String.format(getResources().getString(R.string.LBL_NO_RATE_FOR_A), localCurrency));
                infoValueLabel.setText("");
                return;
            }

            infoTextLabel.setText(DateHelper.timePeriodString(getContext(), timePeriod));
            // The absolute value is shown, so the sign of the stored amounts does not affect the
            // display.
            String accountExpence = NumberFormatHelper.formatBottomPanelBalance(Math.abs(account_expence_sum), localCurrency);
            infoValueLabel.setText(String.format("%s %s", accountExpence, ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency)));


        } else {
            // Period 9 means "not chosen", so the panel shows the tap-to-set prompt with an empty
            // value.
            infoTextLabel.setText(R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE);
            infoValueLabel.setText("");
        }
    }

    public int getTimePeriod() {
        return timePeriod;
    }
}
