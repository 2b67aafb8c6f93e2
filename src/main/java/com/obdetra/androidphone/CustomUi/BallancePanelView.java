/*
 * Inflates a balance layout into this RelativeLayout and shows the account passed to
 * setAccountToDisplay in two labels. Each subscribed event reaches notifDetected, which posts to
 * the UI thread and routes to noAccountBallanceChange, noAccountDeleted or updateBalanceLabel.
 * Each of these paths ends in updateBalanceLabel, which reads accountToDisplay, the state all of
 * them share. Nothing shows until setAccountToDisplay is called, because with no account the
 * balance text is blanked and the rest is skipped. The Context must be an Activity, since it is
 * cast to one to reach runOnUiThread.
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
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

/**
 * Shows one account's balance and a second figure that includes pending transactions, redrawn on
 * ObdeTraManager events.
 */
public class BallancePanelView extends RelativeLayout  implements NotificationObserver {

    private ViewGroup parentForCell;
    private RelativeLayout balancePanelView;
    private TextView ballanceTextLabel;
    private TextView ballanceLabel;

    private RelativeLayout usedPanelView;
    private TextView usedTextLabel;
    private TextView usedLabel;


    /**
     * Colour resource ids, resolved through getResources().getColor each time a label is coloured.
     */
    private int goodBalanceColor = R.color.goodBalanceColor;
    private int badBalanceColor = R.color.badBalanceColor;

    /**
     * Account whose figures are shown; it is null before setAccountToDisplay is called and after
     * that account is deleted.
     */
    private Account accountToDisplay;

    public BallancePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public BallancePanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * parentForCell is stored before commonInit so that inflation can use its layout params.
     */
    public BallancePanelView(Context context, ViewGroup parentForCell) {
        super(context);
        this.parentForCell = parentForCell;
        commonInit();
    }

    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false, so parentForCell only supplies layout params; it is
        // still null for the two XML constructors when commonInit runs.
        View inflatedView = inflater.inflate(R.layout.component_ballance_panel_view, parentForCell, false);
        addView(inflatedView);

        balancePanelView = (RelativeLayout) inflatedView.findViewById(R.id.balancePanelView);
        ballanceTextLabel  = (TextView) inflatedView.findViewById(R.id.ballanceTextLabel);
        ballanceLabel = (TextView) inflatedView.findViewById(R.id.ballanceLabel);

        usedPanelView = (RelativeLayout) inflatedView.findViewById(R.id.transactionsInfo1View);
        usedTextLabel = (TextView) inflatedView.findViewById(R.id.usedTextLabel);
        usedLabel = (TextView) inflatedView.findViewById(R.id.usedLabel);

        // Custom fonts are skipped in the layout editor preview.
        if(!isInEditMode()){
            GraphicsHelper.applyCustomFont(getContext(), this);
        }

        // Subscribes to the ten event names that notifDetected routes.
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
    }

    public RelativeLayout getBalancePanelView() {
        return balancePanelView;
    }

    public RelativeLayout getUsedPanelView() {
        return usedPanelView;
    }

    /**
     * Refreshes both labels from accountToDisplay. An Account argument replaces the shown account
     * only when its id matches, so events about other accounts just redraw the current one with
     * its existing data.
     */
    public void updateBalanceLabel(Object notifObject) {
        if (notifObject != null  && notifObject instanceof Account) {
            Account auxAccount = (Account) notifObject;

            if (accountToDisplay != null
                    && auxAccount != null
                    && accountToDisplay.getId() != null
                    && auxAccount.getId() != null
                    && accountToDisplay.getId().intValue() == auxAccount.getId().intValue()) {
                accountToDisplay = auxAccount;
            }
        }

        String ballanceStr;

        // With no account the balance text is cleared, and the early return below leaves the
        // second label and the colours as they were.
        if (accountToDisplay != null) {
            String formatedBalance = NumberFormatHelper.formatBottomPanelBalance(accountToDisplay.getBallance(), accountToDisplay.getCurrencyName());
            ballanceStr = String.format("%s %s", formatedBalance, ObdeTraManager.sharedManager().getSignFromCurrencyCode(accountToDisplay.getCurrencyName()));
        } else {
            ballanceStr = "";
        }
        ballanceLabel.setText(ballanceStr);

        if (accountToDisplay == null) {
            return;
        }

        ballanceLabel.setTextColor(getContext().getResources().getColor(goodBalanceColor));
        // The sign is judged in whole cents after truncation toward zero: -0.004 becomes -0.4, is
        // cast to 0 and stays in the good colour, while -0.01 gives -1 and switches to the bad
        // colour.
        int intBalance  = (int)(accountToDisplay.getBallance() * 100.0);
        if (intBalance < 0) {
          ballanceLabel.setTextColor(getContext().getResources().getColor(badBalanceColor));
        }

        double pendingSum = accountToDisplay.getTransactionsPendingSum();

        // The second label shows balance plus pending sum, for example 200 with pending -50 shows
        // 150, coloured by the same cent test.
        String formatedUsed = NumberFormatHelper.formatBottomPanelBalance(accountToDisplay.getBallance() + pendingSum , accountToDisplay.getCurrencyName());


        formatedUsed = String.format("%s %s", formatedUsed, ObdeTraManager.sharedManager().getSignFromCurrencyCode(accountToDisplay.getCurrencyName()));
        usedLabel.setText(formatedUsed);

        usedLabel.setTextColor(getContext().getResources().getColor(goodBalanceColor));
        int intBalancePending  = (int)((accountToDisplay.getBallance() + pendingSum) * 100.0);
        if (intBalancePending < 0) {
            usedLabel.setTextColor(getContext().getResources().getColor(badBalanceColor));
        }

        // For credit cards outside info display mode 1, both labels are overwritten with the used
        // amount, always in the good colour.
        if (accountToDisplay.getAccountType().equals("CreditCardAccount")) {
            Account ccAccount = accountToDisplay;
            // 1 = "amount left" info display mode
            if(ccAccount.getInfoDisplayMode().intValue() != 1) {
                // For example, limit 1000 and balance 300 give 700; in balance display mode 1 the
                // pending sum is subtracted, so pending -50 makes it 750.
                double used =  ccAccount.getCreditLimit() - ccAccount.getBallance();
                if(ccAccount.getBalanceDisplayMode().intValue() == 1) {
                    used += -accountToDisplay.getTransactionsPendingSum();
                }
                // A negative used amount, as when the balance exceeds the limit, is shown as 0.
                if(used < 0) used = 0;

                String formatedUsedStr = NumberFormatHelper.formatBottomPanelBalance(used, accountToDisplay.getCurrencyName());
                String usedStr = String.format("%s %s",formatedUsedStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(accountToDisplay.getCurrencyName()));

                if (accountToDisplay != null) {
                    ballanceLabel.setText(usedStr);
                } else {
                    ballanceLabel.setText("");
                }

                ballanceLabel.setTextColor(getContext().getResources().getColor(goodBalanceColor));

                formatedUsed = NumberFormatHelper.formatBottomPanelBalance(used, accountToDisplay.getCurrencyName());
                formatedUsed = String.format("%s %s", formatedUsed, ObdeTraManager.sharedManager().getSignFromCurrencyCode(accountToDisplay.getCurrencyName()));
                usedLabel.setText(formatedUsed);
                usedLabel.setTextColor(getContext().getResources().getColor(goodBalanceColor));
            }
        }
    }

    public Account getAccountToDisplay() {
        return accountToDisplay;
    }

    /**
     * The account must be non-null, since its type is read first. Non-credit accounts get the
     * Balance caption on both labels, and credit cards get Available in info display mode 1 and
     * Used otherwise. The second panel is made visible in both cases.
     */
    public void setAccountToDisplay(Account account) {
         accountToDisplay = account;

        if(accountToDisplay.getAccountType().equals("CreditCardAccount")) {
            ballanceTextLabel.setText(R.string.LBL_BALANCE);
            usedPanelView.setVisibility(View.VISIBLE);
            usedTextLabel.setText(R.string.LBL_BALANCE);
            if (account.getInfoDisplayMode().intValue() == 1){ // amount left
                ballanceTextLabel.setText(R.string.LBL_AVAILABLE);
                usedTextLabel.setText(R.string.LBL_AVAILABLE);
            }else{
                ballanceTextLabel.setText(R.string.LBL_USED);
                usedTextLabel.setText(R.string.LBL_USED);
            }
        }else{
            ballanceTextLabel.setText(R.string.LBL_BALANCE);
            usedPanelView.setVisibility(View.VISIBLE);
            usedTextLabel.setText(R.string.LBL_BALANCE);
        }

        // Null argument: draw the newly set account without the id-matching step.
        updateBalanceLabel(null);
    }

    /**
     * runOnUiThread runs the refresh at once when already on the UI thread, as it is when called
     * from notifDetected, so it happens before the captions below change. If the event carries the
     * shown account, matched by id, the captions are then picked again from its type and info
     * display mode, by the same rule setAccountToDisplay uses.
     */
    private void noAccountBallanceChange(final Object notification) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBalanceLabel(notification);
            }
        });

        if (notification instanceof Account && notification != null) {
            Account account = (Account) notification;
            if (accountToDisplay != null && account.getId() != null && accountToDisplay.getId() != null && accountToDisplay.getId().intValue() == account.getId().intValue()) {
                if (account.getAccountType().equals("CreditCardAccount")) {
                    if(account.getInfoDisplayMode().intValue() == 1){
                        ballanceTextLabel.setText(R.string.LBL_AVAILABLE);
                        usedTextLabel.setText(R.string.LBL_AVAILABLE);
                    }else{
                        ballanceTextLabel.setText(R.string.LBL_USED);
                        usedTextLabel.setText(R.string.LBL_USED);
                    }
                }else{
                    ballanceTextLabel.setText(R.string.LBL_BALANCE);
                    usedTextLabel.setText(R.string.LBL_BALANCE);
                }
            }
        }
    }

    /**
     * Drops and hides the view when the shown account is deleted, and the refresh then blanks the
     * balance text. The Account's id must be non-null here, as it is unboxed without a check. A
     * non-Account object or another account only causes a redraw.
     */
    private void noAccountDeleted(Object notification) {
        if (notification instanceof Account) {
            Account account  = (Account) notification;
            if (accountToDisplay != null && account.getId().longValue() == accountToDisplay.getId().longValue()) {
                accountToDisplay = null;
                setVisibility(View.INVISIBLE);
            }
        }
        updateBalanceLabel(notification);
    }

    /**
     * Posts all handling to the Activity's UI thread because it touches views; each event name
     * matches one branch of one chain.
     */
    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object userInfo) {

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED")) {
                    noAccountBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED")) {
                    noAccountBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_DELETED")) {
                    noAccountDeleted(notifObject);
                }

                if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
                    noAccountBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
                    noAccountBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                    // A deleted transaction goes through noAccountDeleted, where a non-Account
                    // object amounts to a plain redraw.
                    noAccountDeleted(notifObject);
                }

                if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
                    noAccountBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
                    noAccountBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
                    noAccountBallanceChange(notifObject);
                }  else if (notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")) {
                    updateBalanceLabel(notifObject);
                }
            }
        });
    }
}
