/*
 * Collects an e-mail and a password, each entered twice, plus a newsletter choice, validates them
 * on the UI thread and creates the account in a background task. tapDone runs validateData, which
 * shows any alert itself and returns the fields to highlight; only an empty list starts
 * CreateAccountTask. The task creates the account, subscribes the e-mail if the box was ticked,
 * and finishes with the result or shows the error.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignUp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obdetra.androidphone.AppSettings.Sync.SyncBackupSettingsViewActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.MailChimpHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a sync account. Started for result (517) by SyncBackupSettingsViewActivity; on success
 * it returns RESULT_OK with the e-mail and password, which that screen passes on to the login.
 */
public class SyncCreateAccountSettingsViewActivity extends ProtectedActivity implements View.OnClickListener {

    private EditText emailTextField;
    private EditText emailConfirmTextField;
    private EditText passwordTextField;
    private EditText passwordConfirmTextField;
    private Button doneButton;
    private CheckBoxButton subscribtionSwitchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sync_create_account_settings_activity);

        OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);

        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
        emailTextField = (EditText) findViewById(R.id.emailTextField);
        emailConfirmTextField = (EditText) findViewById(R.id.emailConfirmTextField);
        passwordTextField = (EditText) findViewById(R.id.passwordTextField);
        passwordConfirmTextField = (EditText) findViewById(R.id.passwordConfirmTextField);
        subscribtionSwitchView = (CheckBoxButton) findViewById(R.id.subscribtionSwitchView);
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            tapDone();
        }
    }

    private void tapDone() {
        // An empty list is the only signal that the input is valid; any entry blocks the request.
        List<View> invalidDataViews = validateData();
        if (invalidDataViews.size() > 0) {
            DataValidatorHelper.highlightInvalidDataViewArray(invalidDataViews);
        } else {
            // The e-mail is trimmed and the password sent untrimmed, matching the values
            // validateData checked.
            new CreateAccountTask().execute(emailTextField.getText().toString().trim(), passwordTextField.getText().toString());
        }
    }

    /**
     * Checks run in order and stop at the first failing group, so at most one alert is shown.
     * Returns the views to highlight, or an empty list when the input is valid.
     */
    private List<View> validateData() {
        List<View> invalidDataViews = new ArrayList<>();
        String email = emailTextField.getText().toString().trim();
        String password = passwordTextField.getText().toString();
        // Zero means no alert; every failing branch except the e-mail format one sets a string
        // resource id.
        int message = 0;

        // Fields are trimmed only for this emptiness test, so a password of spaces counts as empty
        // even though the password itself is compared untrimmed below.
        for (EditText field : new EditText[]{emailTextField, emailConfirmTextField, passwordTextField, passwordConfirmTextField}) {
            if (!DataValidatorHelper.isNotEmpty(field.getText().toString().trim()))
                invalidDataViews.add(field);
        }

        if (invalidDataViews.size() > 0) {
            // Every empty field is highlighted at once, under a single alert.
            message = R.string.ALERT_FILL_ALL_FIELDS;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // A malformed e-mail is highlighted without an alert, because message stays 0.
            invalidDataViews.add(emailTextField);
        } else if (!email.equals(emailConfirmTextField.getText().toString().trim())) {
            message = R.string.ALERT_EMAIL_DONT_MATCH_IN_FIELDS;
            invalidDataViews.add(emailConfirmTextField);
        } else if (!password.equals(passwordConfirmTextField.getText().toString())) {
            message = R.string.PASSWORD_DOES_NOT_MATCH;
            // Only the confirmation is cleared, so the user retypes just that one, while both
            // password fields are highlighted.
            passwordConfirmTextField.setText("");
            invalidDataViews.add(passwordTextField);
            invalidDataViews.add(passwordConfirmTextField);
        } else if (password.length() < 6) {
            message = R.string.ALERT_PASSWORD_6_CHARS;
            passwordTextField.setText("");
            passwordConfirmTextField.setText("");
            invalidDataViews.add(passwordTextField);
            invalidDataViews.add(passwordConfirmTextField);
        }

        if (message != 0) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();
        }
        // The alert is already showing when this returns, so tapDone only has to highlight the
        // returned views.
        return invalidDataViews;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the password screen is showing.
        if (!passwordScreenVisible) {
            super.onBackPressed();
        }
    }

    /**
     * Creates the account off the UI thread, then subscribes the e-mail to the newsletter when the
     * box is ticked; the result is carried only by error (null on success).
     */
    private class CreateAccountTask extends AsyncTask<String, Void, NSError> {
        private String email;
        private String password;
        private boolean joinNewsletter;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SyncCreateAccountSettingsViewActivity.this);
            dialog.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
            dialog.setCancelable(false);
            // Not cancelable, so back cannot dismiss it while the account is being created.
            dialog.show();
            // Read here on the UI thread, because doInBackground must not touch views.
            joinNewsletter = subscribtionSwitchView.isChecked();
        }

        @Override
        protected NSError doInBackground(String... params) {
            // Stored in fields because onPostExecute, which builds the result, receives only the
            // error.
            email = params[0];
            password = params[1];
            NSError error = SyncService.sharedSyncService().createAccountWithEmail(email, password);
            // The newsletter call is made only after the account was created, and nothing it does
            // is folded into the returned error.
            if (error == null && joinNewsletter) {
                MailChimpHelper.subscribeForNewsList(email);
            }
            return error;
        }

        @Override
        protected void onPostExecute(NSError error) {
            // Dismissed only if still showing, since it may already be gone.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                new AlertDialog.Builder(SyncCreateAccountSettingsViewActivity.this)
                        .setMessage(error.domain)
                        .setNegativeButton(R.string.BTN_OK, null)
                        .show();
            } else {
                Intent resultIntent = new Intent();
                // Both values go back so the caller can log in with them; only this path sets
                // RESULT_OK.
                resultIntent.putExtra(SyncBackupSettingsViewActivity.ARG_SYNC_ACCOUNT_EMAIL, email);
                resultIntent.putExtra(SyncBackupSettingsViewActivity.ARG_SYNC_ACCOUNT_PASSWORD, password);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }
}
