/*
 * Shows one scheduled transaction as a two-sided card and passes the user's taps on to a listener.
 * A bind call stores the transaction and its index and fills the front labels with description,
 * payee, categories, repeat rule, next date and amount. It does this at once on the calling
 * thread, or through a background task when many cells are being bound. Tapping the front flips
 * the card to a back side with edit, execute and cancel buttons, and each flip reports the new
 * side to the listener. A static counter shared by every cell limits how many background fill
 * tasks run before binding falls back to the synchronous path.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled.STScrollViewController;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.FlipAnimator;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

public class ScheduledTransactionsScrollViewCell extends RelativeLayout implements View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {
    /**
     * Transaction shown by the cell and passed back to the listener on every action, or null
     * before the first bind.
     */
    private ScheduledTransactionHandler scheduledTransaction;
    /**
     * Position given by the caller at bind time and handed back unchanged in flip and options
     * callbacks, so the listener can tell which row acted.
     */
    private int indexPath;
    private ViewFlipper viewFlipper;
    private RelativeLayout frontView;
    private View backView;
    /**
     * Counts started SetupDataTask instances that have not yet finished or been cancelled. It is
     * raised in onPreExecute and lowered in onPostExecute or onCancelled, which AsyncTask runs on
     * the UI thread.
     */
    private static int numberOfAsyncTasksInAction = 0;
    private boolean isFrontSideDisplayed = true;
    private boolean isLoadingViewRemoved = false;
    /**
     * Starts true so that the very first bind of a cell fills its labels synchronously, and a new
     * cell never shows empty text while a task runs; every bind then sets it to false.
     */
    private boolean cellDataIsDummy = true;

    private TextView budgeIconButton, descriptionLabel, payeeLabel, categoriesLabel, repeatLabel, dateLabel, amountLabel;
    private Button editButton, executeButton, cancelButton;

    private OnScheduledTransactionsScrollViewCellListener mOnScheduledTransactionsScrollViewCellListener;
    private AlertDialog dialog;
    /**
     * The fill task started by the latest bind, kept so that the next bind can cancel it.
     */
    private SetupDataTask setupDataTask;

    public ScheduledTransactionsScrollViewCell(Context context) {
        super(context);
        commonInit();
    }

    public ScheduledTransactionsScrollViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ScheduledTransactionsScrollViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Inflates the card layout into this view, looks up each label and button, and registers this
     * cell as the click handler for the front side and the three back buttons.
     */
    private void commonInit() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated children are added to this layout, so the lookups
        // below search this cell's own tree.
        View view = layoutInflater.inflate(R.layout.cell_scheduled_transactions_scrollview, this, true);

        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

        frontView = (RelativeLayout) view.findViewById(R.id.frontView);
        frontView.setOnClickListener(this);

        budgeIconButton = (TextView) view.findViewById(R.id.budgeIconButton);
        descriptionLabel = (TextView) view.findViewById(R.id.descriptionLabel);
        payeeLabel = (TextView) view.findViewById(R.id.payeeLabel);
        categoriesLabel = (TextView) view.findViewById(R.id.categoriesLabel);
        repeatLabel = (TextView) view.findViewById(R.id.repeatLabel);
        dateLabel = (TextView) view.findViewById(R.id.dateLabel);
        amountLabel = (TextView) view.findViewById(R.id.amountLabel);

        backView = view.findViewById(R.id.backView);

        editButton = (Button) view.findViewById(R.id.editButton);
        editButton.setOnClickListener(this);
        executeButton = (Button) view.findViewById(R.id.executeButton);
        executeButton.setOnClickListener(this);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        // isInEditMode is true inside layout preview tools, so the custom font is only applied
        // when the app really runs.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    /**
     * Binds a transaction, which is needed before any tap reaches the listener with a transaction.
     * The text labels are filled either now or later by a task, but the badge count is always set
     * synchronously before this method returns.
     */
    public void setScheduledTransaction(ScheduledTransactionHandler _scheduledTransaction, int _indexPath) {
        indexPath = _indexPath;
        scheduledTransaction = _scheduledTransaction;
        // Cancel with false does not stop a task that is already running, but AsyncTask then calls
        // onCancelled instead of onPostExecute. A slow task for the previous transaction therefore
        // cannot overwrite the labels of this one.
        if (setupDataTask != null) {
            setupDataTask.cancel(false);
            setupDataTask = null;
        }

        // Fill the labels synchronously on first bind or when too many background tasks are running
        if ((cellDataIsDummy) || (numberOfAsyncTasksInAction >= 100)) {
            // An empty or null description shows the localized description caption followed by the
            // localized none word, in the form "caption: none".
            descriptionLabel.setText(((scheduledTransaction.getDesc() != null) && (scheduledTransaction.getDesc().length() > 0)) ? scheduledTransaction.getDesc() : String.format("%s: %s", getResources().getString(R.string.BTN_DESCRIPTION), getResources().getString(R.string.BTN_NONE)));
            // A payee id of null or 0 means no payee, and so does a payee lookup that returns
            // nothing or an empty name; all of these cases show the payee caption followed by the
            // none word.
            if ((scheduledTransaction != null) && (scheduledTransaction.getPayeeId() != null)
                    && (scheduledTransaction.getPayeeId() != 0)){
                Payee payee = ObdeTraManager.sharedManager().getPayeeById(scheduledTransaction.getPayeeId());
                if ((payee != null) && (payee.getName() != null) && (payee.getName().length() > 0)) {
                    payeeLabel.setText(String.format("%s: %s", getResources().getString(R.string.BTN_PAYEE), payee.getName()));
                } else {
                    payeeLabel.setText(String.format("%s: %s", getResources().getString(R.string.BTN_PAYEE),
                            getResources().getString(R.string.BTN_NONE)));
                }

            } else {
                payeeLabel.setText(String.format("%s: %s", getResources().getString(R.string.BTN_PAYEE),
                        getResources().getString(R.string.BTN_NONE)));
            }
            categoriesLabel.setText(StringsHelper.transactionCellCategoriesString(scheduledTransaction.categoriesArray()));
            if (scheduledTransaction.getIsRepeatable()) {

                repeatLabel.setText(StringsHelper.labelRepeatEvery(scheduledTransaction.getDurationUnits(),
                        scheduledTransaction.getDuration()));
            } else {
                repeatLabel.setText(R.string.LBL_NOT_REPEATABLE);
            }
            dateLabel.setText(DateHelper.stringDateValue(scheduledTransaction.firstWaitingExecuteDate()));

            // Amounts within 0.00001 of zero count as empty. For example 0.000001 shows the
            // not-available text, while -12.5 shows the formatted amount followed by the currency
            // sign for the transaction's currency code.
            if (Math.abs(scheduledTransaction.getAmount()) > 0.00001) {
                amountLabel.setText(String.format(
                        "%s %s",
                        NumberFormatHelper.formatScheduledTransactionCellAmount(scheduledTransaction.getAmount(),
                                scheduledTransaction.getCurrencyName(),
                                scheduledTransaction.transactionType()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(
                                scheduledTransaction.getCurrencyName())));
            } else {
                amountLabel.setText(R.string.LBL_NA);
            }
        } else {
            // The task keeps the transaction passed to this call, and a later bind cancels it.
            setupDataTask = new SetupDataTask();
            // The task's transaction field is initialized when the task is constructed on the line
            // above, after the transaction field was assigned earlier in this method, so it
            // captures the transaction from this bind.
            setupDataTask.execute();
        }
        cellDataIsDummy = false;

        int budgeNumber = scheduledTransaction.getWaitingExecutesCount();

        setBudgeNumber(budgeIconButton, budgeNumber);
    }

    /**
     * Shows the count of waiting executions in the badge: 0 hides it and clears its text, 1 to 9
     * use the normal background, 10 to 99 the first wide background, and 100 or more the second
     * wide background. For example, 42 is drawn on the first wide background.
     */
    private void setBudgeNumber(TextView button, int num) {

        if (num == 0) {
            budgeIconButton.setVisibility(View.INVISIBLE);
            budgeIconButton.setText("");
        } else {
            budgeIconButton.setVisibility(View.VISIBLE);
            budgeIconButton.setText(Integer.toString(num));
            if (num >= 10 && num < 100)
                budgeIconButton
                        .setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_wide_01);
            else if (num >= 100)
                budgeIconButton
                        .setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_wide_02);
            else
                budgeIconButton
                        .setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_01);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in commonInit; a click from any
        // other view is ignored.
        if (v == frontView) {
            tapFlipBack();
        } else if (v == cancelButton) {
            tapFlipFront();
        } else if (v == editButton) {
            tapOptions();
        } else if (v == executeButton) {
            tapExecute();
        }
    }

    /**
     * Runs a 500 ms flip animation from the front view to the back view on the flipper, pivoting
     * on the cell's center. The side flag is only updated when the animation ends.
     */
    private void tapFlipBack() {
        FlipAnimator fa = new FlipAnimator(frontView, backView, getWidth() / 2, getHeight() / 2, false);
        fa.setDuration(500);
        fa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                frontView.setVisibility(View.VISIBLE);
                backView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // The side flag is set to false before the callback, so the listener receives
            // isBackSide true.
            @Override
            public void onAnimationEnd(Animation animation) {
                setFrontSideDisplayed(false);
                if (mOnScheduledTransactionsScrollViewCellListener != null) {
                    mOnScheduledTransactionsScrollViewCellListener.cellFlipped(ScheduledTransactionsScrollViewCell.this,
                            indexPath, !isFrontSideDisplayed());
                }
            }
        });
        viewFlipper.startAnimation(fa);
    }

    /**
     * Reverses tapFlipBack: flips from the back view to the front in 500 ms around the same
     * center, and marks the front side as displayed when the animation ends.
     */
    private void tapFlipFront() {
        FlipAnimator fa = new FlipAnimator(backView, frontView, getWidth() / 2, getHeight() / 2, true);
        fa.setDuration(500);
        fa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                backView.setVisibility(View.VISIBLE);
                frontView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // After the flag is set to true, the callback reports isBackSide false.
            @Override
            public void onAnimationEnd(Animation animation) {
                setFrontSideDisplayed(true);
                if (mOnScheduledTransactionsScrollViewCellListener != null) {
                    mOnScheduledTransactionsScrollViewCellListener.cellFlipped(ScheduledTransactionsScrollViewCell.this,
                            indexPath, !isFrontSideDisplayed());
                }
            }
        });
        viewFlipper.startAnimation(fa);
    }

    /**
     * Sets the side flag and both visibilities at once, without an animation and without a
     * cellFlipped callback, so a caller can restore a known side directly.
     */
    public void showFrontSideWithoutAnimation() {
        setFrontSideDisplayed(true);
        backView.setVisibility(View.INVISIBLE);
        frontView.setVisibility(View.VISIBLE);
    }

    public void showBackSideWithoutAnimation() {
        setFrontSideDisplayed(false);
        backView.setVisibility(View.VISIBLE);
        frontView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only forwards the request with the position and transaction; showing the options is up to
     * the listener.
     */
    private void tapOptions() {
        if (mOnScheduledTransactionsScrollViewCellListener != null) {
            mOnScheduledTransactionsScrollViewCellListener.wantViewOptions(
                    ScheduledTransactionsScrollViewCell.this, indexPath, scheduledTransaction);
        }
    }

    private void tapExecute() {
        if (mOnScheduledTransactionsScrollViewCellListener != null) {
            mOnScheduledTransactionsScrollViewCellListener.wantExecuteTransaction(
                    ScheduledTransactionsScrollViewCell.this, scheduledTransaction);
        }
    }

    /**
     * Maps the action sheet buttons to listener calls: 0 skip, 1 edit, 2 delete, 3 duplicate. Any
     * other index causes no callback.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        if (mOnScheduledTransactionsScrollViewCellListener != null) {
            if (buttonIndex == 0) {
                mOnScheduledTransactionsScrollViewCellListener.wantSkipTransaction(ScheduledTransactionsScrollViewCell.this,
                        scheduledTransaction);
            } else if (buttonIndex == 1) {
                mOnScheduledTransactionsScrollViewCellListener.wantEditTransaction(ScheduledTransactionsScrollViewCell.this,
                        scheduledTransaction);
            } else if (buttonIndex == 2) {
                mOnScheduledTransactionsScrollViewCellListener.wantDeleteTransaction(ScheduledTransactionsScrollViewCell.this,
                        scheduledTransaction);
            } else if (buttonIndex == 3) {
                mOnScheduledTransactionsScrollViewCellListener.wantDuplicateTransaction(ScheduledTransactionsScrollViewCell.this,
                        scheduledTransaction);
            }
        }
        // The dialog, when set, is closed even when no listener is set.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Only one listener is held; a later call replaces it, and null turns all callbacks off.
     */
    public void setOnScheduledTransactionsScrollViewCellListener(
            OnScheduledTransactionsScrollViewCellListener onScheduledTransactionsScrollViewCellListener) {
        mOnScheduledTransactionsScrollViewCellListener = onScheduledTransactionsScrollViewCellListener;
    }

    /**
     * Callbacks through which the cell hands each user action to its owner, always including the
     * cell itself; the cell makes no change to the transaction on its own.
     */
    public interface OnScheduledTransactionsScrollViewCellListener {
        public abstract void wantViewOptions(ScheduledTransactionsScrollViewCell cell, int indexPath,
                                             ScheduledTransactionHandler scheduledTransaction);

        public abstract void wantExecuteTransaction(ScheduledTransactionsScrollViewCell cell,
                                                    ScheduledTransactionHandler scheduledTransaction);

        public abstract void wantHideTransactionDetails(ScheduledTransactionsScrollViewCell cell,
                                                        ScheduledTransactionHandler scheduledTransaction);

        public abstract void wantSkipTransaction(ScheduledTransactionsScrollViewCell cell,
                                                 ScheduledTransactionHandler scheduledTransaction);

        public abstract void wantEditTransaction(ScheduledTransactionsScrollViewCell cell,
                                                 ScheduledTransactionHandler scheduledTransaction);

        public abstract void wantDeleteTransaction(ScheduledTransactionsScrollViewCell cell,
                                                   ScheduledTransactionHandler scheduledTransaction);

        public abstract void wantDuplicateTransaction(ScheduledTransactionsScrollViewCell cell,
                                                      ScheduledTransactionHandler scheduledTransaction);

        /**
         * isBackSide is true after the card has turned to the back and false after it has returned
         * to the front.
         */
        public abstract void cellFlipped(ScheduledTransactionsScrollViewCell cell, int indexPath, boolean isBackSide);
    }

    /**
     * Reflects the last finished flip or direct show call; while a flip animation is running it
     * still holds the previous side.
     */
    public boolean isFrontSideDisplayed() {
        return isFrontSideDisplayed;
    }

    public void setFrontSideDisplayed(boolean isFrontSideDisplayed) {
        this.isFrontSideDisplayed = isFrontSideDisplayed;
    }

    /**
     * Builds the six label strings away from the UI thread and applies them afterwards. The string
     * fields start empty and are only read in onPostExecute, after doInBackground has filled them.
     */
    private class SetupDataTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Captured once when the task is created, so a later bind that changes the cell's field
         * does not change which transaction this task formats.
         */
        private final ScheduledTransactionHandler scheduledTransaction = ScheduledTransactionsScrollViewCell.this.scheduledTransaction;
        private String strDescription = "";
        private String strPayee = "";
        private String strCategory = "";
        private String strRepeat = "";
        private String strDate = "";
        private String strAmount = "";

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the shared count is
            // raised before setScheduledTransaction checks it on a later bind.
            numberOfAsyncTasksInAction++;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Uses the same text rules as the synchronous path in setScheduledTransaction, with
            // the result stored in fields instead of written to labels; both paths must be changed
            // together to keep the cell's output the same.
            strDescription = ((scheduledTransaction.getDesc() != null) && (scheduledTransaction.getDesc().length() > 0)) ? scheduledTransaction.getDesc() : String.format("%s: %s", getResources().getString(R.string.BTN_DESCRIPTION), getResources().getString(R.string.BTN_NONE));
            if ((scheduledTransaction != null) && (scheduledTransaction.getPayeeId() != null)
                    && (scheduledTransaction.getPayeeId() != 0)){
                Payee payee = ObdeTraManager.sharedManager().getPayeeById(scheduledTransaction.getPayeeId());
                if ((payee != null) && (payee.getName() != null) && (payee.getName().length() > 0)) {
                    strPayee = String.format("%s: %s", getResources().getString(R.string.BTN_PAYEE), payee.getName());
                } else {
                    strPayee = String.format("%s: %s", getResources().getString(R.string.BTN_PAYEE),
                            getResources().getString(R.string.BTN_NONE));
                }

            } else {
                strPayee = String.format("%s: %s", getResources().getString(R.string.BTN_PAYEE),
                        getResources().getString(R.string.BTN_NONE));
            }

            strCategory = StringsHelper.transactionCellCategoriesString(scheduledTransaction.categoriesArray());
            if (scheduledTransaction.getIsRepeatable()) {
                strRepeat = StringsHelper.labelRepeatEvery(scheduledTransaction.getDurationUnits(),
                        scheduledTransaction.getDuration());

            } else {
                strRepeat = getResources().getString(R.string.LBL_NOT_REPEATABLE);
            }
            strDate = DateHelper.stringDateValue(scheduledTransaction.firstWaitingExecuteDate());
            if (Math.abs(scheduledTransaction.getAmount()) > 0.00001) {
                strAmount = String.format(
                        "%s %s",
                        NumberFormatHelper.formatScheduledTransactionCellAmount(scheduledTransaction.getAmount(),
                                scheduledTransaction.getCurrencyName(),
                                scheduledTransaction.transactionType()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(
                                scheduledTransaction.getCurrencyName()));
            } else {
                strAmount = getResources().getString(R.string.LBL_NA);
            }
            // The result is always true and is not read in onPostExecute.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Flips the flag from false to true the first time any task of this cell completes;
            // the flag is then never reset.
            if (!isLoadingViewRemoved) {
                isLoadingViewRemoved = true;
            }
            descriptionLabel.setText(strDescription);
            payeeLabel.setText(strPayee);
            categoriesLabel.setText(strCategory);
            repeatLabel.setText(strRepeat);
            dateLabel.setText(strDate);
            amountLabel.setText(strAmount);
            // The count drops here or in onCancelled.
            numberOfAsyncTasksInAction--;
        }

        /**
         * Called in place of onPostExecute when an earlier bind cancelled this task, so the labels
         * are left as they are and only the shared count goes down.
         */
        @Override
        protected void onCancelled(Boolean result) {
            numberOfAsyncTasksInAction--;
        }
    }
}
