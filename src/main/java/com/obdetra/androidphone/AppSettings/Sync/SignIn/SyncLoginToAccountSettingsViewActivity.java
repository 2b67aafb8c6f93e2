/*
 * Collects an e-mail and password, checks them on the UI thread, then runs the login in a
 * background task behind a progress dialog that cannot be cancelled. tapDone is the single entry
 * point, reached from the Done button and from Enter in the password field; it either marks what
 * is wrong or starts LoginTask. The task's onPostExecute either shows the error or finishes with
 * the result for the caller.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obdetra.androidphone.AppSettings.Sync.SyncBackupSettingsViewActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;

/**
 * Logs in to an existing sync account. Started for result (518) by SyncBackupSettingsViewActivity,
 * optionally with the e-mail and password prefilled; on success it returns RESULT_OK with
 * SHOW_LOGOUT_VIEW and the e-mail.
 */
public class SyncLoginToAccountSettingsViewActivity extends ProtectedActivity implements View.OnClickListener {

    private EditText emailTextField;
    private EditText passwordTextField;
    private Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sync_login_to_account_settings_activity);

        OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);

        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
        emailTextField = (EditText) findViewById(R.id.emailTextField);
        passwordTextField = (EditText) findViewById(R.id.passwordTextField);
        // Enter in the password field logs in like the Done button.
        passwordTextField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up half of Enter acts, so one press starts one login, not two;
                // other keys return false and reach the field as usual.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    tapDone();
                    return true;
                }
                return false;
            }
        });

        Bundle extras = getIntent().getExtras();
        // Each field is filled only when its key is present, so a caller may prefill just the
        // e-mail.
        if (extras != null) {
            if (extras.containsKey(SyncBackupSettingsViewActivity.ARG_SYNC_ACCOUNT_EMAIL))
                emailTextField.setText(extras.getString(SyncBackupSettingsViewActivity.ARG_SYNC_ACCOUNT_EMAIL));
            if (extras.containsKey(SyncBackupSettingsViewActivity.ARG_SYNC_ACCOUNT_PASSWORD))
                passwordTextField.setText(extras.getString(SyncBackupSettingsViewActivity.ARG_SYNC_ACCOUNT_PASSWORD));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            tapDone();
        }
    }

    private void tapDone() {
        // The e-mail is trimmed but the password is not, so spaces around a password are sent as
        // typed.
        String email = emailTextField.getText().toString().trim();
        String password = passwordTextField.getText().toString();

        if (!DataValidatorHelper.isNotEmpty(email) || !DataValidatorHelper.isNotEmpty(password)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_FILL_ALL_FIELDS)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();
            // Only one field is marked: the e-mail when it is empty, otherwise the password, so
            // with both empty only the e-mail is highlighted.
            DataValidatorHelper.highlightInvalidDataView(email.length() == 0 ? emailTextField : passwordTextField);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // A non-empty but malformed e-mail is only highlighted, with no alert.
            DataValidatorHelper.highlightInvalidDataView(emailTextField);
        } else {
            // Each valid tap starts a new task; the modal dialog the task shows covers the screen
            // until the task ends.
            new LoginTask().execute(email, password);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the password screen is showing.
        if (!passwordScreenVisible) {
            super.onBackPressed();
        }
    }

    /**
     * Runs the login off the UI thread; the result is carried only by error (null on success).
     */
    private class LoginTask extends AsyncTask<String, Void, NSError> {
        private String email;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SyncLoginToAccountSettingsViewActivity.this);
            dialog.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
            // Not cancelable, so back cannot dismiss the dialog while the request is running.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected NSError doInBackground(String... params) {
            // Kept in a field because onPostExecute receives only the error; AsyncTask makes
            // values set here visible in onPostExecute.
            email = params[0];
            // Runs on the background thread, so the call may block without freezing the screen.
            return SyncService.sharedSyncService().loginWithEmail(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(NSError error) {
            // The dialog may already be gone, so it is dismissed only when still showing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                new AlertDialog.Builder(SyncLoginToAccountSettingsViewActivity.this)
                        .setMessage(error.domain)
                        .setNegativeButton(R.string.BTN_OK, null)
                        .show();
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(SyncBackupSettingsViewActivity.SHOW_LOGOUT_VIEW, Boolean.TRUE);
                resultIntent.putExtra(SyncBackupSettingsViewActivity.ARG_SYNC_ACCOUNT_EMAIL, email);
                // RESULT_OK is set only on this path; leaving by back returns RESULT_CANCELED with
                // no data.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }
}
