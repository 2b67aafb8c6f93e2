/*
 * Lets the user change the sync password. tapDone runs validateData, which checks the three fields
 * against the password stored for the sync user and shows an alert for the first rule that fails.
 * Only when it returns no views does ChangePasswordTask send the new password in the background.
 * On error it shows the message inline; on success it closes the screen and confirms. A second
 * path asks the server to email the password for the sync login, and a TextWatcher updates a
 * strength label as the new password is typed.
 */
package com.obdetra.androidphone.AppSettings.Sync.ChangePassword;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SyncChangePasswordSettingsViewActivity extends ProtectedActivity implements View.OnClickListener {

    private EditText oldPasswordTextField;
    private EditText passwordTextField;
    private EditText confirmNewPasswordTextField;
    private ButtonWithPressedStateShadow forgotPasswordButton;
    private Button doneButton;
    private TextView errorLabel;
    /**
     * Hidden until the new-password field has text. It goes INVISIBLE at start and GONE once the
     * field is cleared.
     */
    private TextView passwordStrength;
    private PasswordStrengthListener passwordStrengthListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The window feature must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sync_change_password_settings_activity);

        OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);

        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
        oldPasswordTextField = (EditText) findViewById(R.id.oldPasswordTextField);
        passwordStrengthListener = new PasswordStrengthListener();
        passwordTextField = (EditText) findViewById(R.id.passwordTextField);
        passwordTextField.addTextChangedListener(passwordStrengthListener);
        passwordStrength = (TextView) findViewById(R.id.passwordStrength);
        passwordStrength.setVisibility(View.INVISIBLE);
        confirmNewPasswordTextField = (EditText) findViewById(R.id.confirmNewPasswordTextField);
        // Lets Enter in the confirm field submit the form like the Done button.
        confirmNewPasswordTextField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean inputFilled = false;
                // Enter is consumed on both key-down and key-up, but tapDone runs only on key-up,
                // so one press submits once. Other keys return false and keep their default
                // handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            tapDone();
                        }
                        inputFilled = true;
                        break;
                }
                return inputFilled;
            }
        });
        errorLabel = (TextView) findViewById(R.id.errorLabel);
        forgotPasswordButton = (ButtonWithPressedStateShadow) findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(this);

        Typeface specialFont = Typeface.SANS_SERIF;
        forgotPasswordButton.setTypeface(specialFont);
    }

    @Override
    public void onClick(View v) {
        // Compares references to tell which of the two registered buttons was tapped.
        if(v == doneButton) {
            tapDone();
        } else if(v == forgotPasswordButton) {
            tapForgotPassword();
        }
    }

    /*
     * Onclick methods
     */
    private void tapDone() {
        // validateData has already shown the matching alert. Here the returned views are only
        // highlighted. An empty list means every check passed.
        List<View> invalidDataViews = validateData();
        if (invalidDataViews.size() > 0) {
            DataValidatorHelper.highlightInvalidDataViewArray(invalidDataViews);
        } else {
            new ChangePasswordTask().execute();

        }
    }

    private void tapForgotPassword() {
        AppDelegate appDelegate = (AppDelegate) getApplication();
        if(!appDelegate.isInternetAvailableWithMaxTimeout() ) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();
        }
        else {
            // The server calls run off the main thread. The password request is sent only when
            // the address is registered. The sync login is used for both arguments.
            final String syncLogin = ObdeTraManager.sharedManager().getUser().getSyncLogin();
            new AsyncTask<Void, Void, Boolean>() {
                // Set in doInBackground and read in onPostExecute, so onPostExecute can tell "not
                // registered" apart from "send failed", which both give status false.
                private boolean checkEMail;

                @Override
                protected Boolean doInBackground(Void... params) {
                    checkEMail = ObdeTraManager.sharedManager().checkSyncAccountEmailExistance(syncLogin);
                    // && short-circuits, so no password email is requested for an address the
                    // server does not know.
                    return checkEMail && ObdeTraManager.sharedManager().sendPasswordForSyncAccount(syncLogin, syncLogin);
                }

                @Override
                protected void onPostExecute(Boolean status) {
                    if(!checkEMail) //If this sync account is not registered yet
                    {
                        new AlertDialog.Builder(SyncChangePasswordSettingsViewActivity.this)
                                .setMessage(R.string.ALERT_EMAIL_NOT_REGISTERED)
                                .setNegativeButton(R.string.BTN_CANCEL, null)
                                .show();
                    }
                    else
                    {
                        if(!status) //If send email failed unexpectedly
                        {
                            new AlertDialog.Builder(SyncChangePasswordSettingsViewActivity.this)
                                    .setMessage(R.string.ALERT_CANT_RESTORE_PASSWORD_NOW)
                                    .setNegativeButton(R.string.BTN_OK, null)
                                    .show();
                        }
                        else
                        {
                            String message = getResources().getString(R.string.ALERT_PASSWORD_EMAILED);
                            // For service version 1 the user gets a message about a change link
                            // instead of one saying the password was emailed.
                            if(SyncService.sharedSyncService().syncServiceVersion == 1)
                            {
                                message = getResources().getString(R.string.ALERT_CHECK_EMAIL_FOR_PASSWORD_CHANGE_LINK);
                            }

                            new AlertDialog.Builder(SyncChangePasswordSettingsViewActivity.this)
                                    .setMessage(message)
                                    .setNegativeButton(R.string.BTN_OK, null)
                                    .show();
                        }
                    }
                }
            }.execute();

        }
    }

    /*
     * Validate data and show errors
     */
    private List<View> validateData() {
        // Only the first failing branch runs, and each branch fills the list and shows its own
        // alert. Example: with a correct old password, new "abcdef" and repeat "abcdeg", the
        // mismatch branch clears only the confirm field and returns both new-password fields. With
        // "abc" in both, the length branch clears both and returns them.
        List<View> invalidDataViews = new ArrayList<>();

        String currentUserPassword =
                ObdeTraManager.sharedManager().getUser().getSyncPassword();

        String oldPassword = oldPasswordTextField.getText().toString();
        String newPassword = passwordTextField.getText().toString();
        String repeatPassword = confirmNewPasswordTextField.getText().toString();

        // The old password is checked locally against the stored sync password. An empty field
        // also fails. This branch clears the field and shows the forgot-password button.
        if (!(oldPassword.length() > 0)
                || !oldPassword.equals(currentUserPassword)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_INCORRECT_PASSWORD_TRY_AGAIN)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();
            forgotPasswordButton.setVisibility(View.VISIBLE);

            oldPasswordTextField.setText("");

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(oldPasswordTextField, 0);

            invalidDataViews.add(oldPasswordTextField);
        } else if (newPassword.length() == 0 || repeatPassword.length() == 0) {

            new AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_FILL_ALL_FIELDS)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();

            // When both new fields are empty, both are added and the keyboard is requested for
            // each in turn.
            if (repeatPassword.length() == 0) {
                invalidDataViews.add(confirmNewPasswordTextField);

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(confirmNewPasswordTextField, 0);
            }

            if (newPassword.length() == 0) {
                invalidDataViews.add(passwordTextField);

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(passwordTextField, 0);
            }

        } else if (newPassword.length() > 0 && !newPassword.equals(repeatPassword)) {

            new AlertDialog.Builder(this)
                    .setMessage(R.string.PASSWORD_DOES_NOT_MATCH)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();

            confirmNewPasswordTextField.setText("");

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(confirmNewPasswordTextField, 0);

            invalidDataViews.add(passwordTextField);
            invalidDataViews.add(confirmNewPasswordTextField);

        } else if (passwordTextField.getText().toString().length() < 6) {
            invalidDataViews.add(passwordTextField);
            invalidDataViews.add(confirmNewPasswordTextField);

            new AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_PASSWORD_6_CHARS)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();

            passwordTextField.setText("");
            confirmNewPasswordTextField.setText("");

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(passwordTextField, 0);
        }

        return invalidDataViews;
    }

    /**
     * Back is ignored while passwordScreenVisible is true. ChangePasswordTask also leaves the
     * screen through this method, so the same check applies there.
     */
    @Override
    public void onBackPressed() {
        if(!passwordScreenVisible) {
            super.onBackPressed();
        }
    }

    /*
     * Inner classes
     */

    private class ChangePasswordTask extends AsyncTask<String,Void,Boolean> {
        /**
         * Stays null when setUserSyncPassword succeeds. onPostExecute uses it to choose between
         * the error and success paths.
         */
        private NSError error = null;
        private String password;

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The text is read in onPreExecute on the UI thread, so doInBackground never touches
            // the view.
            password = passwordTextField.getText().toString();

            dialog = new ProgressDialog(SyncChangePasswordSettingsViewActivity.this);
            dialog.setMessage(
                    String.format(
                            "%s...", getResources().getString(R.string.LBL_LOADING_TEXT)
                    )
            );
            // Not cancelable, so the user cannot dismiss the dialog and act on the form while the
            // request runs.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The returned flag is always true. The outcome is carried only in error.
            error = ObdeTraManager.sharedManager().setUserSyncPassword(password);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Checks that the dialog exists and is still showing before dismissing it.
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if(error != null) {
                // The error's domain string is what the user sees under the form.
                errorLabel.setText(error.domain);
                errorLabel.setVisibility(View.VISIBLE);
            }
            else {
                // On success the screen is left first, then the confirmation alert is shown.
                onBackPressed();
                new AlertDialog.Builder(SyncChangePasswordSettingsViewActivity.this)
                        .setMessage(R.string.ALERT_SYNC_PASSWORD_WAS_CHANGED_SUCCESSFULLY)
                        .setNegativeButton(R.string.BTN_OK, null)
                        .show();

            }
            super.onPostExecute(result);
        }
    }

    private class PasswordStrengthListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The strength is rated on a lower-cased copy in the default locale, so letter case
            // does not change the rating.
            if(s.toString().length() > 0) {

                passwordStrength.setVisibility(View.VISIBLE);
                passwordStrength.setText(
                        ObdeTraManager.sharedManager().checkPasswordStrength(
                                passwordTextField.getText().toString().toLowerCase(Locale.getDefault())
                        )
                );
            }
            else {
                passwordStrength.setVisibility(View.GONE);
            }
        }
    }
}
