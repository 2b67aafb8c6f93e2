/*
 * Base for the transaction create and edit activities. It defines the intent extra keys used to
 * pass the mode, accounts, budget and target transactions to these screens, and the protected
 * fields that hold that state. It also shows the pending-transaction help one time: the first call
 * sets a flag in shared preferences, returns a message to the caller and closes the screen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

public abstract class TransactionViewController extends ProtectedActivity {
	
    /**
     * Intent extra keys read and written by the activities that open or extend this screen.
     */
    public static final String EXTRA_IS_EDIT_MODE = "isEditMode";
    public static final String EXTRA_IS_QUICK_EXPENSE_TRANSACTION = "isQuickExpenseTransaction";

    public static final String EXTRA_TRANSACTION_ACCOUNT = "transactionAccount";
    public static final String EXTRA_TRANSACTION_ACCOUNT_ID = "transactionAccountId";
    public static final String EXTRA_TRANSACTION_BUDGET = "transactionBudget";
    public static final String EXTRA_TRANSACTION_BUDGET_ID = "transactionBudgetId";
    public static final String EXTRA_TRANSACTION_ACCOUNTS = "transactionAccounts";
    public static final String EXTRA_TRANSACTION_TO_EDIT = "transactionToEdit";
    public static final String EXTRA_TRANSACTION_TO_DUPLICATE = "transactionToDuplicate";
    public static final String EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE = "scheduledTransactionToExecute";

	public void showPendingTransactionHelpOnceInWindow(Context context)  {
		
		// The flag is stored in the "MW_PREFFS" file, so it persists across launches and this help
		// is shown only once per installation data.
		SharedPreferences appPrefs = context.getSharedPreferences("MW_PREFFS", MODE_PRIVATE);
        boolean showMessageOnce = appPrefs.getBoolean("showPendingTransactionHelpOnce",false);

        if (showMessageOnce == false) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            prefsEditor.putBoolean("showPendingTransactionHelpOnce", true);
            // commit writes synchronously, so the flag is saved before the activity closes.
            prefsEditor.commit();

            Intent intent = new Intent();
			// The result carries string resource ids for the message and the dismiss button, which
			// the activity receiving the result uses to show its dialog.
			intent.putExtra("dialog_message", R.string.LBL_AUTOCLEAR_CASH);
			intent.putExtra("dialog_negative", R.string.BTN_DISMISS);
			setResult(RESULT_OK, intent);

			// Calling super skips any onBackPressed override in subclasses and closes the activity
			// right away; after the first time, this method does nothing and the screen stays
			// open.
			super.onBackPressed();
        }
    
    }

	/**
	 * Edit and duplicate state, filled from the extras above by subclasses; both transaction
	 * references default to null.
	 */
	protected boolean isEditMode = false;
	protected Transaction transactionToEdit = null;
	protected Transaction transactionToDuplicate = null;
	protected ScheduledTransactionHandler scheduledTransactionToExecute;
}
