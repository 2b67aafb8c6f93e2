/*
 * Shows a four-digit PIN pad that checks the typed digits against the user's protection password
 * and returns the outcome to the caller. Digit presses go through NumericPadListener into
 * addCharToPassword, and backspace goes through tapBackspace. Both change the buffer only through
 * setPassword, which redraws the asterisk slots, then call updatePasswordLabels, which decides
 * when to submit to tapDone. On success the screen closes with didAcceptPassword. In delete-data
 * mode each failure spends one attempt from the shared manager, and the last attempt ends with
 * didFailPassword10Times. Intent extras read in onCreate switch the optional behaviours on.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomUi.Helpers.SoundHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.List;

public class PasswordActivity extends ModalActivity implements View.OnClickListener {

	private LinearLayout passwordTextField;

	private Button cancelButton;
	private Button btnPadBackspace;
	private Button btnPad1;
	private Button btnPad2;
	private Button btnPad3;
	private Button btnPad4;
	private Button btnPad5;
	private Button btnPad6;
	private Button btnPad7;
	private Button btnPad8;
	private Button btnPad9;
	private Button btnPad0;
	private TextView deleteDataMessageLabel;
	private TextView loggedAsUserLabel;
	
	/**
	 * Holds only the ten digit buttons, so the label loop in onCreate can format each digit from
	 * its tag without touching cancel or backspace.
	 */
	List<Button> btns = new ArrayList<Button>();

	/**
	 * Digits typed so far, trimmed to four by updatePasswordLabels; change it only through
	 * setPassword so the asterisk slots stay in step.
	 */
	private String password = "";
	

	/**
	 * When true, each wrong entry spends one of the remaining attempts kept by the shared manager.
	 */
	private boolean isDeleteAppDataMode = false;
	/**
	 * Blocks only the overridden onBackPressed; success, final failure and the cancel button all
	 * call the base handler directly and still close the screen.
	 */
	private boolean cannotBeClosed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before the content view is set, or Android refuses the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // custom title

		super.onCreate(savedInstanceState);


		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

		
		// set content
		setContentView(R.layout.layout_password_activity);

		/*** set gesture ***/
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);


		passwordTextField = (LinearLayout) findViewById(R.id.passwordTextField);

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		btnPadBackspace = (Button) findViewById(R.id.btnPadBackspace);
		btnPadBackspace.setOnClickListener(this);

		btnPad1 = (Button) findViewById(R.id.btnPad1);
		btnPad1.setOnClickListener(numericPadListener);
		btns.add(btnPad1);
		
		btnPad2 = (Button) findViewById(R.id.btnPad2);
		btnPad2.setOnClickListener(numericPadListener);
		btns.add(btnPad2);
		btnPad3 = (Button) findViewById(R.id.btnPad3);
		btnPad3.setOnClickListener(numericPadListener);
		btns.add(btnPad3);
		btnPad4 = (Button) findViewById(R.id.btnPad4);
		btnPad4.setOnClickListener(numericPadListener);
		btns.add(btnPad4);
		btnPad5 = (Button) findViewById(R.id.btnPad5);
		btnPad5.setOnClickListener(numericPadListener);
		btns.add(btnPad5);
		btnPad6 = (Button) findViewById(R.id.btnPad6);
		btnPad6.setOnClickListener(numericPadListener);
		btns.add(btnPad6);
		btnPad7 = (Button) findViewById(R.id.btnPad7);
		btnPad7.setOnClickListener(numericPadListener);
		btns.add(btnPad7);
		btnPad8 = (Button) findViewById(R.id.btnPad8);
		btnPad8.setOnClickListener(numericPadListener);
		btns.add(btnPad8);
		btnPad9 = (Button) findViewById(R.id.btnPad9);
		btnPad9.setOnClickListener(numericPadListener);
		btns.add(btnPad9);
		btnPad0 = (Button) findViewById(R.id.btnPad0);
		btnPad0.setOnClickListener(numericPadListener);
		btns.add(btnPad0);
		
		deleteDataMessageLabel = (TextView) findViewById(R.id.deleteDataMessageLabel);
		deleteDataMessageLabel.setVisibility(View.INVISIBLE);



		loggedAsUserLabel = (TextView) findViewById(R.id.loggedAsUserLabel);

		User user = ObdeTraManager.sharedManager().getUser();

		// The signed-in line appears only when sync is on; otherwise the label keeps its place in
		// the layout but is hidden.
		if (user.getSyncEnabled()) {
			loggedAsUserLabel.setText(String.format(getResources().getString(R.string.LBL_LOGED_IN_AS_A), user.getSyncLogin()));
		} else {
			loggedAsUserLabel.setVisibility(View.INVISIBLE);
		}

		
		for ( Button btn : btns ) {
			// Each digit button's tag holds its digit, and the button shows that number formatted
			// by NumberFormatHelper. Presses append the raw tag, so the stored entry uses the tag
			// digits whatever the display looks like.
			btn.setText( NumberFormatHelper.stringFromCurrencyNumber(Integer.valueOf(Integer.parseInt(btn.getTag().toString())))); 
		}

		
		Bundle extras = getIntent().getExtras();
		// Most options are keyed on presence alone: any value for showDisableForgotButton,
		// disableCancelButton or cannotBeClosed turns them on. isDeleteAppDataMode instead reads
		// its boolean value.
		if (extras != null) {
			if (extras.containsKey("showDisableForgotButton")) {
				showDisableForgotButton();
			}
			
			if (extras.containsKey("disableCancelButton")) {
				// With the cancel button gone, leaving depends on back navigation, which
				// cannotBeClosed can also block.
				cancelButton.setVisibility(View.GONE);
				((TextView)findViewById(R.id.lblTitle)).setText(R.string.MENU_TITLE_PIN_PROTECTION);
			}

			if (extras.containsKey("isDeleteAppDataMode")) {
				isDeleteAppDataMode = extras.getBoolean("isDeleteAppDataMode");
			}
			
			if (extras.containsKey("cannotBeClosed")) {
				cannotBeClosed = true;
			}
		}
	}



	/*** Action Buttons ***/

	private void showDisableForgotButton() {
		User user = ObdeTraManager.sharedManager().getUser();
		user.getSyncEnabled().booleanValue();
	}


	/*** action on button touch down ***/

	private void addCharToPassword(String character) {

		SoundHelper.playButtonTapSound();

		// Appending can briefly give five characters; updatePasswordLabels trims that and may
		// submit the entry.
		setPassword(getPassword() + character);
		updatePasswordLabels();
	}


	private void tapBackspace() {

		SoundHelper.playButtonTapSound();
		
		// Covers both a single digit and an empty buffer, so substring never gets a negative end
		// index.
		if (getPassword().length() <= 1) {
			setPassword("");
		} else {
			setPassword(getPassword().substring(0, (getPassword().length() - 1)));
		}
		// Backspace also runs the completion check. Example: with stored password "12" and entry
		// "123", backspace gives "12", which is accepted at once.
		updatePasswordLabels();
	}


	private void updatePasswordLabels() {

		/*** limit password length to 4 digits ***/
		if (getPassword().length() > 4) {
			setPassword(getPassword().substring(0, 4));
		}

		/*** check if password completed ***/
		User usermanager = ObdeTraManager.sharedManager().getUser();
		String usersPassword = usermanager.getProtectionPassword();
		// Submits either at four digits or as soon as the entry equals the stored password. A
		// shorter stored PIN is therefore accepted before four digits, while a wrong four-digit
		// entry is submitted and fails.
		if (getPassword().length() == 4 || getPassword().equals(usersPassword)) {
			tapDone();
		}
	}

	private void tapDone() {

		String userPassword = ObdeTraManager.sharedManager().getUser().getProtectionPassword();
		// The length check makes an empty entry fail even when the stored password is empty.
		if ((getPassword().length() > 0) && getPassword().equals(userPassword)) {
			// valid password
			
			ObdeTraManager.sharedManager().resetWrongPasswordAttemptCountLeft();
			deleteDataMessageLabel.setVisibility(View.INVISIBLE);
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("password", getPassword());
			returnIntent.putExtra("didAcceptPassword", true);

			setResult(RESULT_OK, returnIntent);

			// Calls the base back handling directly, so success closes the screen even when
			// cannotBeClosed is set and skips the override's exit transition.
			PasswordActivity.super.onBackPressed();
		} else {

			// invalid password
			// in delete-data mode, count down the remaining attempts
			// and report failure when none are left
			if (isDeleteAppDataMode) {
				int attemptsCount = ObdeTraManager.sharedManager().wrongPasswordAttemptCountLeft();
				// Example: with 3 attempts left a wrong PIN stores 2 and the message shows 2. At 1
				// or fewer the counter is left unchanged and the dialog appears instead.
				if (attemptsCount > 1) {
					ObdeTraManager.sharedManager().setWrongPasswordAttemptCountLeft(attemptsCount - 1);
					deleteDataMessageLabel.setText(String.format( getResources().getString( R.string.ALERT_BEFORE_10_WRONG_PASSWORDS), (attemptsCount - 1)));
					this.deleteDataMessageLabel.setVisibility(View.VISIBLE);

					blinkDeleteDataMessage();
				} else if (attemptsCount <= 1) {
					// show dialog
					new AlertDialog.Builder(this)
					.setMessage(R.string.ALERT_WRONG_PIN_PASSWORD_ENTERED_10_TIMES)
					.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Failure is reported only once the dialog is confirmed; until then
							// the screen stays open.
							setResultFailed();
						}
					})
					.show();
				}
				
			}
			
			// Runs for every wrong entry in either mode, and the buffer is then cleared so the
			// next entry starts empty.
			shakeView(passwordTextField);

			setPassword("");
		}
	}

	/**
	 * Reports failure under RESULT_OK with the didFailPassword10Times flag, so the caller must
	 * tell success from failure by the extras, not by the result code.
	 */
	private void setResultFailed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("password", getPassword());
		returnIntent.putExtra("didFailPassword10Times", true);

		setResult(RESULT_OK, returnIntent);

		super.onBackPressed();		
	}
	

	private void blinkDeleteDataMessage() {
		Animation animation = AnimationUtils.loadAnimation(PasswordActivity.this, R.anim.anim_blink);

		deleteDataMessageLabel.startAnimation(animation);
	}


	private void shakeView(View view) {
		Animation animation = AnimationUtils.loadAnimation(PasswordActivity.this, R.anim.anim_shake);

		view.startAnimation(animation);
	}

	private NumericPadListener numericPadListener = new NumericPadListener();

	/**
	 * One instance serves all ten digit buttons; the view's tag, not its displayed text, becomes
	 * the appended character.
	 */
	private class NumericPadListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			addCharToPassword(v.getTag().toString());
		}
	}


	@Override
	public void onClick(View v) {
		// Only backspace and cancel are registered here. Cancel closes through the base handler,
		// which skips the cannotBeClosed check and the exit transition.
		if (v == btnPadBackspace) {
			tapBackspace();

		} else if (v == cancelButton) {
			super.onBackPressed();
		}
	}

	private String getPassword() {
		return password;
	}

	/**
	 * Mirrors the length into the children of passwordTextField: the first n TextViews show an
	 * asterisk and the rest are blanked. Example: "12" with four slots gives two asterisks then
	 * two blanks. Indices count every child, so a non-TextView child takes up a position without
	 * being drawn.
	 */
	private void setPassword(String password) {

		this.password = password;
		int passwordLength = password.length();

		int i = 0;
		for (i = 0; i < passwordTextField.getChildCount() && i < passwordLength; i++) {
			if (passwordTextField.getChildAt(i) instanceof TextView) {
				((TextView) passwordTextField.getChildAt(i)).setText(R.string.asterisk);
			}
		}
		for (i = passwordLength; i < this.passwordTextField.getChildCount(); i++) {
			if (passwordTextField.getChildAt(i) instanceof TextView) {
				((TextView) passwordTextField.getChildAt(i)).setText(R.string.blank);
			}
		}
	}


	@Override
	public void onBackPressed() {		
		// With cannotBeClosed set, the back key does nothing here; the screen then closes only on
		// a correct PIN, a confirmed final failure, or the cancel button if shown.
		if (!cannotBeClosed) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up2);
		}
	}


}
