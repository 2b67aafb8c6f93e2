/*
 * Base class for the scheduled-transaction create and edit screens. It holds the instalment count
 * and launches the end-date picker with that count. setInstallments stores a chosen count and
 * shows it on the button, where 0 means the schedule never ends. It also opens the autopay help
 * popover and keeps the edit and duplicate state that subclasses fill in.
 */
package com.obdetra.androidphone.CreateEdit.Scheduled;

import android.content.Intent;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.CustomUi.DatePickers.ScheduledTransactionEndDateSelectActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpTextActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public abstract class CreateScheduledTransactionController extends ProtectedActivity {
	
	/**
	 * Request code used to recognise the end-date picker's result in onActivityResult.
	 */
	protected static final int ACTIVITY_RESULT_PICK_INSTALMENTS = 624;
	
	protected RelativeLayout installmentsView;
	protected Button installmentsButton;
	protected Button instalmentsButtonWithPlusSign;
	/**
	 * Number of repeats after which the schedule ends; 0 means no end.
	 */
	protected int installments = 0;

	
	protected boolean isEditMode;
	protected ScheduledTransactionHandler transactionHandlerToEdit;
	protected ScheduledTransactionHandler transactionHandlerToDuplicate;
			
	protected void tapAutoPayHelp() {
		Intent intent = new Intent(CreateScheduledTransactionController.this, PopoverHelpTextActivity.class);
		intent.putExtra("helpText", getResources().getString(R.string.HELP_AUTOPAY));
		startActivity(intent);
	}
	
	protected void tapInstalments() {
		// Hook that is empty here; subclasses can override it to finish keyboard input before the
		// picker opens.
		tapDoneKeyboard();
		
		Intent intent = new Intent(this, ScheduledTransactionEndDateSelectActivity.class);	
		intent.putExtra("installments", installments);
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_INSTALMENTS);	
	}
	
	protected void setInstallments(int _installments) {
		installments = _installments;
		// 0 shows "never". Any other count is formatted into the "end after X repeats" text, e.g.
		// 5 gives that text with the number 5.
		if (installments == 0)
			installmentsButton.setText(R.string.LBL_NEVER);
		else 
			installmentsButton.setText(String.format(getResources().getString(R.string.END_AFTER_X_REPEATS), NumberFormatHelper.stringFromCurrencyNumber(installments)));
	}

	/**
	 * No-op by default, so calling it from tapInstalments is harmless in subclasses that don't
	 * override it.
	 */
	protected void tapDoneKeyboard() {
		
	}

}
