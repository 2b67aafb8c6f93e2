/*
 * A form screen that creates a payee, or renames or deletes an existing one, configured by intent
 * extras: "isEditMode", "lblTitle" (a string resource id) and, in edit mode, a serialized "payee".
 * The Done button runs tapDone, which trims the typed name, checks it against the user's payees,
 * and then either writes through the shared manager and closes the screen or shows an alert. Enter
 * in the name field only hides the keyboard. One DialogListener serves every alert and reads
 * alertDialogTypeShown to decide what OK does, so each alert sets that field before it is shown.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;

import java.util.Locale;

public class PayeesCreateSettingsActivity extends ProtectedActivity
implements View.OnClickListener {
	
	private ButtonWithPressedStateShadow deleteButton;
	private Button doneButton;
	private UIThemedTextFieldMultisize payeeNameTextField;
	
	private Payee payeeToEdit;
	private boolean isEditMode;
	
	private DialogListener dialogListener = new DialogListener();
	
	/**
	 * 0 until an alert is shown; 1 for the missing or duplicate name alerts, whose OK highlights
	 * the field; 2 for the delete confirmation, whose OK deletes the payee.
	 */
	private int alertDialogTypeShown = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_payees_settings_activity);
		
		deleteButton = (ButtonWithPressedStateShadow) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);
		Typeface tf = Typeface.SANS_SERIF;
		deleteButton.setTypeface(tf);
		
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);
		
		payeeNameTextField = (UIThemedTextFieldMultisize) findViewById(R.id.payeeNameTextField);
		payeeNameTextField.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter is consumed; other keys return false so the field handles typing
				// normally.
				boolean retVal = false;
				
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					tapDoneKeyboard();
					retVal = true;
					break;

				default:
					break;
				}
				
				return retVal;
			}
		});
		
		Bundle extras = getIntent().getExtras();
		// Both launchers in this package put isEditMode and lblTitle; the edit launcher also puts
		// the payee.
		isEditMode = extras.getBoolean("isEditMode");
		
		if (isEditMode) {
			setEditModeForPayee();
		}
		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(extras.getInt("lblTitle"));
	}
	
	private void setEditModeForPayee() {
		deleteButton.setVisibility(View.VISIBLE);
		
		payeeToEdit = (Payee) getIntent().getExtras().getSerializable("payee");
		payeeNameTextField.setText(payeeToEdit.getName());
		// Places the cursor after the existing name.
		payeeNameTextField.setSelection(payeeToEdit.getName().length());
	}

	@Override
	public void onClick(View view) {
		if (view == doneButton) {
            tapDone();
        }
        else if (view == deleteButton) {
            tapDelete();
        }
	}
	
	private void tapDone() {
		
		ObdeTraManager sm = ObdeTraManager.sharedManager();
		User user = sm.getUser();
		
		boolean payeeExists = false;
		
		String payeeNameFromInput = payeeNameTextField.getText().toString().trim();
		
		// A duplicate only counts in edit mode when the name differs from the current one, so
		// keeping the name unchanged leaves payeeExists false.
		if (payeeToEdit != null) {
			if (!payeeNameFromInput.equals(payeeToEdit.getName())) {
				if (user.findPayeeWithName(payeeNameFromInput) != null) {
					payeeExists = true;
				}
				else {
					payeeExists = false;
				}
			}
		}
		else {
			if (user.findPayeeWithName(payeeNameFromInput) != null) {
				payeeExists = true;
			}
			else {
				payeeExists = false;
			}
		}
		
		if (payeeNameFromInput.length() > 0) {
			
			// in edit mode a rename that only changes letter case is allowed
			if (isEditMode && ((
					payeeToEdit.getName().trim().toLowerCase(Locale.getDefault()).equals(payeeNameFromInput.toLowerCase(Locale.getDefault())) &&
					(user.findPayeeWithNameCaseSensitive(payeeNameFromInput) == null)) || 
					payeeExists == false)) {
				// Reached in edit mode when no other payee was found (this includes an unchanged
				// name), or when the name only changes letter case and no payee has exactly the
				// new spelling; e.g. "coffee" to "Coffee" passes as long as no payee is spelled
				// "Coffee".
				sm.updatePayee(payeeToEdit, payeeNameFromInput);
			}
			else {
				
				// In edit mode this branch is reached only when payeeExists is true, so an edit
				// never gets past this return.
				if (payeeExists) {
					alertDialogTypeShown = 1;
					new AlertDialog.Builder(this)
					.setMessage(R.string.ALERT_PAYEE_WITH_SAME_NAME_EXIST)
					.setPositiveButton(R.string.BTN_OK, dialogListener)
					.show();
					return;
				}
				
				// Create mode with a name not found among the user's payees.
				if (!isEditMode) {					
					tapDoneKeyboard();
					sm.createPayeeForUser(user, payeeNameFromInput);
				}
			}
			// Calls the parent directly, so the screen closes even while the password screen is
			// visible.
			super.onBackPressed();
		}
		else {
			// The name is empty after trimming.
			alertDialogTypeShown = 1;
			new AlertDialog.Builder(this)
			.setMessage(R.string.ALERT_SPECIFY_PAYEE_NAME)
			.setPositiveButton(R.string.BTN_OK, dialogListener)
			.show();
		}
	}
	
	private void tapDelete() {
		alertDialogTypeShown = 2;
		// Cancel has no listener, so only OK reaches DialogListener with type 2.
		new AlertDialog.Builder(this)
		.setMessage(R.string.ALERT_DELETE_PAYEE)
		.setNegativeButton(R.string.BTN_CANCEL, null)
		.setPositiveButton(R.string.BTN_OK, dialogListener)
		.show();
	}
	
	private void tapDoneKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(payeeNameTextField.getWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the inherited password screen is visible.
		if (!passwordScreenVisible) {
			super.onBackPressed();
		}
	}
	
	private class DialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			if (alertDialogTypeShown == 1) {
				DataValidatorHelper.highlightInvalidDataView(payeeNameTextField);
			}
			else if (alertDialogTypeShown == 2) {
				// In create mode no payee was loaded, so there is nothing to delete.
				if (payeeToEdit != null) {
					ObdeTraManager.sharedManager().deletePayee(payeeToEdit);
					// Goes through this class's onBackPressed, so the screen stays open while the
					// password screen is visible.
					PayeesCreateSettingsActivity.this.onBackPressed();
				}
			}
		}
		
	}
}
