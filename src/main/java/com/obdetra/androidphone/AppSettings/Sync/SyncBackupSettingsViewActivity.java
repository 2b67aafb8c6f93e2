/*
 * Settings screen for signing up, signing in, signing out and changing the password of the sync
 * account, with the layout switching between a signed-out panel and a signed-in panel. onResume
 * asks the shared ObdeTraManager whether sync is on and passes the answer to showLogoutView, which
 * also sets the isSyncEnabled flag. Button taps open dialogs or child screens, and the dialogs
 * call back into this activity. Results from the create-account and login screens come back
 * through onActivityResult. Sync notifications registered in onCreate are moved onto the UI thread
 * and update the same panels until onDestroy removes the observer.
 */
package com.obdetra.androidphone.AppSettings.Sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.APNSchedTransAlarmReceiver;
import com.obdetra.androidphone.AppSettings.Sync.ChangePassword.SyncChangePasswordSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SignIn.SyncLoginToAccountSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SignUp.SyncCreateAccountSettingsViewActivity;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;

import java.util.Date;

/**
 * Acts as the listener for its own views, for every dialog it builds and for manager
 * notifications, so each callback tells its sources apart by comparing references against the
 * fields below.
 */
public class SyncBackupSettingsViewActivity extends ProtectedActivity implements View.OnClickListener, DialogInterface.OnClickListener, NotificationObserver {

    private RelativeLayout createLoginFrameView;
    private ButtonWithPressedStateShadow btnCreateAccount;
    private ButtonWithPressedStateShadow btnLogin;

    private RelativeLayout logoutFrameView;
    private TextView activeLoginLabel;
    private ButtonWithPressedStateShadow btnLogout;
    private ButtonWithPressedStateShadow btnChangePassword;

    private TextView lblMessage;
    private ButtonWithPressedStateShadow btnAdvanced;
    private AlertDialog logOutAlertView;
    /**
     * Kept so the dialog callback can recognise the "account created" dialog, which then opens the
     * prefilled login screen.
     */
    private AlertDialog accountCreatedAlertView;
    private AlertDialog accountCreateFailedAlertView;

    /**
     * Credentials returned by the create-account screen, held until the user dismisses the
     * "account created" dialog and then passed to the login screen.
     */
    private String accountCreatedLogin;
    private String accountCreatedPassword;

    private AccountManager mAccountManager;
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    /**
     * Extra keys shared with the login and create-account screens: the email and password go both
     * ways, and SHOW_LOGOUT_VIEW comes back from the login screen.
     */
    public static final String ARG_SYNC_ACCOUNT_EMAIL = "ARG_SYNC_ACCOUNT_EMAIL";
    public static final String ARG_SYNC_ACCOUNT_PASSWORD = "ARG_SYNC_ACCOUNT_PASSWORD";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String SHOW_LOGOUT_VIEW = "SHOW_LOGOUT_VIEW";
    /**
     * Request code for the create-account screen; the login screen is started with 518 instead.
     */
    private static final int ACTIVITY_RESULT_CREATE_ACCOUNT = 517;

    /**
     * Mirrors the last value given to showLogoutView; the hidden tap counter only runs while it is
     * true.
     */
    private boolean isSyncEnabled;

    /**
     * Counts taps on the signed-in label toward ten; firstSyncSecretTapTime marks when the current
     * run of taps began.
     */
    private int syncSecretTapCount = 0;
    private Date firstSyncSecretTapTime = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "Sync Everything";
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sync_backup_settings_activity);

        mAccountManager = AccountManager.get(this);

        // When the shared application context has not been set yet, this boots the database,
        // language setting and manager here, because the code below and onResume read from
        // ObdeTraManager straight away.
        if (AppDelegate.currentContext==null) {
            ObdeTraActivity.enableNetworkOnMainThread();
            AppDelegate.currentContext = getApplicationContext();
            AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
            AppDelegate.initializeDB();
            // Looks up the code of the current language by its index and writes it back to
            // preferences, so the language setting is in place before complexInit runs.
            final String code = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
            LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(code);
            ObdeTraManager.sharedManager().complexInit();
            ObdeTraManager.sharedManager().getUser();
        }

        createLoginFrameView = (RelativeLayout) findViewById(R.id.createLoginFrameView);
        btnCreateAccount = (ButtonWithPressedStateShadow) findViewById(R.id.btnCreateAccount);
        btnCreateAccount.setOnClickListener(this);
        btnLogin = (ButtonWithPressedStateShadow) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        logoutFrameView = (RelativeLayout) findViewById(R.id.logoutFrameView);
        activeLoginLabel = (TextView) findViewById(R.id.activeLoginLabel);
        activeLoginLabel.setOnClickListener(this);
        btnLogout = (ButtonWithPressedStateShadow) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
        btnChangePassword = (ButtonWithPressedStateShadow) findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(this);

        // Both panels start hidden or in their default state; onResume always runs after onCreate
        // and picks the right panel.
        logoutFrameView.setVisibility(View.GONE);

        lblMessage = (TextView) findViewById(R.id.lblMessage);

        btnAdvanced = (ButtonWithPressedStateShadow) findViewById(R.id.btnAdvanced);
        btnAdvanced.setOnClickListener(this);
        btnAdvanced.setVisibility(View.GONE);

        Typeface fontLight = Typeface.SANS_SERIF;

        btnCreateAccount.setTypeface(fontLight);
        btnLogin.setTypeface(fontLight);
        btnLogout.setTypeface(fontLight);
        btnChangePassword.setTypeface(fontLight);
        btnAdvanced.setTypeface(fontLight);

        // Stores the account type in this activity's own intent, so that
        // addAccountToAndroidSettings can later read it back through getIntent().
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ACCOUNT_TYPE, getResources().getString(R.string.androidSettingsAccountsAppIdentifier));
        getIntent().putExtras(bundle);

        // These two events drive notifDetected; the observer is removed in onDestroy.
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_DISABLED");
    }

    public void onResume() {
        super.onResume();
        // Checked on every resume, so the panels are correct again after returning from the
        // change-password, advanced or progress screens.
        boolean syncEnabled = ObdeTraManager.sharedManager().isSyncEnabled();
        showLogoutView(syncEnabled);
    }

    public void onClick(View v) {
        if (v == btnCreateAccount)
            tapCreateAccount();
        else if (v == btnLogin)
            tapLogIn();
        else if (v == btnLogout)
            tapLogOut();
        else if (v == btnChangePassword)
            tapChangePassword();
        else if (v == btnAdvanced)
            tapAdvancedOptions();
        else if (v == activeLoginLabel)
            checkSyncSecretFunctionality();
    }

    /**
     * Ten taps on the signed-in label within five seconds of the first tap force a sync of the
     * latest 50 objects. For example, a tenth tap 4.2 s after the first one fires it, but a tenth
     * tap at 6 s does nothing. Either way the counter goes back to zero, so the next tap starts a
     * new run.
     */
    private void checkSyncSecretFunctionality() {
        if (isSyncEnabled) {
            if (syncSecretTapCount == 0)
                firstSyncSecretTapTime = new Date();
            ++syncSecretTapCount;
            if (syncSecretTapCount == 10) {
                if (firstSyncSecretTapTime != null) {
                    Date tenthSyncSecretTapTime = new Date();
                    if (tenthSyncSecretTapTime.getTime() - firstSyncSecretTapTime.getTime() < 5*1000) {
                        ObdeTraManager.sharedManager().forceSyncLatestObjects(50);
                        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                                .setMessage(R.string.LBL_SYNC_FORCED)
                                .setNegativeButton(R.string.BTN_DISMISS,null)
                                .show();
                    }
                }
                // Resets the run after every tenth tap, whether it fired or not. The next tap sees
                // a count of zero and records a new start time anyway.
                firstSyncSecretTapTime = new Date();
                syncSecretTapCount = 0;
            }
        }
    }

    /**
     * Three checks run in order before the agreement dialog appears: a network connection, no
     * duplicated users and at least one account in the data. If any check fails, a dialog explains
     * why and the method stops.
     */
    private void tapCreateAccount() {
        com.obdetra.androidphone.AppDelegate delegate = (com.obdetra.androidphone.AppDelegate) getApplication();
        if (!delegate.isInternetAvailableWithMaxTimeout()) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();
            return;
        }

        // A non-null result means the database holds duplicated users. This dialog is stored so
        // that its positive button can be routed to tapEMailUs.
        if (ObdeTraManager.sharedManager().duplicatedUsers() != null) {
            accountCreateFailedAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
            .setMessage(R.string.ALERT_CANNOT_CREATE_SYNC_ACCOUNT_WRONG_DB)
            .setNegativeButton(R.string.BTN_CANCEL,null)
            .setPositiveButton(R.string.BTN_CONTACT_US,this)
            .show();
            return;
        }

        if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
            .setMessage(R.string.ALERT_CANNOT_CREATE_SYNC_ACCOUNT_NO_DATA)
            .setNegativeButton(R.string.BTN_CANCEL,null)
            .show();
            return;
        }

        // The agreement dialog is not stored in a field, so its positive button reaches the final
        // else branch of the dialog callback, which opens the create-account screen.
        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
        .setMessage(R.string.ALERT_AGREE_WITH_AGREEMENT)
        .setNegativeButton(R.string.BTN_CANCEL,null)
        .setPositiveButton(R.string.BTN_AGREE,this)
        .show();
    }

    private void tapLogIn() {
        com.obdetra.androidphone.AppDelegate delegate = (com.obdetra.androidphone.AppDelegate) getApplication();
        if (!delegate.isInternetAvailableWithMaxTimeout()) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();
            return;
        }
        Intent intent = new Intent(this, SyncLoginToAccountSettingsViewActivity.class);
        // Uses request code 518, which onActivityResult treats as a login result.
        startActivityForResult(intent, 518);
    }

    private void tapLogOut() {
        // Stored so the dialog callback can tell the logout confirmation apart from the other
        // dialogs.
        logOutAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
        .setMessage(R.string.ALERT_SYNC_LOGOUT)
        .setNegativeButton(R.string.BTN_CANCEL,null)
        .setPositiveButton(R.string.BTN_LOG_OUT,this)
        .show();
    }

    private void tapChangePassword() {
        // The screen opens only for migration states 0 and 1. States 2, 3 and 4 show different
        // explanations, and any other value does nothing.
        User user = ObdeTraManager.sharedManager().getUser();
        if(user.getSyncMigrationState().intValue() == 0
                || user.getSyncMigrationState().intValue() == 1){
            Intent intent = new Intent(this, SyncChangePasswordSettingsViewActivity.class);
            startActivity(intent);
        } else if(user.getSyncMigrationState().intValue() == 3
                    || user.getSyncMigrationState().intValue() == 4) {
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                .setMessage(R.string.ALERT_PASS_CHANGE_WAIT_UNTIL_SYNC_MIGRATION_FINISHED)
                .setNegativeButton(R.string.BTN_DISMISS,null)
                .show();
        } else if (user.getSyncMigrationState().intValue() == 2) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
            .setMessage(getResources().getString(R.string.ALERT_PASS_CHANGE_NEED_MIGRATE_FIRST))
            .setNegativeButton(R.string.BTN_DISMISS,null)
            .show();
        }
    }

    private void tapEMailUs() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{ "contact@vendor.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.HELLO_SILVERWIZ));
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.LBL_SELECT_EMAIL_CLIENT)));
    }

    /**
     * The button that calls this is visible only while signed in, as set by showLogoutView.
     */
    private void tapAdvancedOptions() {
        Intent intent = new Intent(this, SyncAdvancedSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * A true argument shows the signed-in panel with its login label and advanced button. A false
     * argument shows the sign-up/sign-in panel and the message. It also records the state in
     * isSyncEnabled for the hidden tap counter.
     */
    private void showLogoutView(boolean show) {
        isSyncEnabled = show;
        if (show)
            createLoginFrameView.setVisibility(View.GONE);
        else
            createLoginFrameView.setVisibility(View.VISIBLE);

        if (!show)
            logoutFrameView.setVisibility(View.GONE);
        else
            logoutFrameView.setVisibility(View.VISIBLE);
        if (show)
            lblMessage.setVisibility(View.GONE);
        else
            lblMessage.setVisibility(View.VISIBLE);
        // The advanced sync options apply while signed in.
        btnAdvanced.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // The label gets the sync login first, and updateLastSyncDate may then add a second
            // line to it, so these two steps must stay in this order.
            activeLoginLabel.setText(String.format(getResources().getString(R.string.LBL_LOGED_IN_AS_A), ObdeTraManager.sharedManager().getUser().getSyncLogin()));
            updateLastSyncDate(activeLoginLabel.getText().toString());
        }
    }

    /**
     * Adds a "last update" line below initStr, but only when the preferences hold a stored time.
     * The label goes back to plain initStr if the user's sync flag is off. With no stored time,
     * the label keeps whatever text it already had.
     */
    private void updateLastSyncDate(String initStr){
        final SharedPreferences prefs = getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

        Date date = null;
        // The default passed to getLong is never used, because the key is known to exist at this
        // point.
        if(prefs.contains("LAST_UPDATE_DATE"))
            date = new Date(prefs.getLong("LAST_UPDATE_DATE",new Date().getTime()));

        if (date != null) {
            activeLoginLabel.setText(String.format("%s\n%s: %s", initStr, getResources().getString(R.string.LBL_LAST_UPDATE_A), DateHelper.stringValue(date)));
            User user = ObdeTraManager.sharedManager().getUser();
            if (!user.getSyncEnabled())
                activeLoginLabel.setText(initStr);
        }
    }

    /**
     * Routes every dialog button to an action by comparing the dialog with the stored fields. Any
     * dialog that matches none of them is treated as the agreement dialog.
     */
    public void onClick(DialogInterface alertView, int buttonIndex) {
        if (alertView == logOutAlertView) {
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                ObdeTraManager.sharedManager().logOutFromSyncAccount();
                // The Android account is removed only when exactly one account of this app's type
                // exists. With none, or with several, they are left alone.
                Account[] listAccounts = mAccountManager.getAccountsByType(getResources().getString(R.string.androidSettingsAccountsAppIdentifier));
                if (listAccounts.length == 1) {
                    mAccountManager.removeAccount(listAccounts[0], null, null);
                }
            }
        } else if (alertView == accountCreatedAlertView) {
            // Any button of this dialog opens the login screen, prefilled with the credentials
            // that were just created. Its only button is "continue".
            Intent intent = new Intent(this, SyncLoginToAccountSettingsViewActivity.class);
            intent.putExtra(ARG_SYNC_ACCOUNT_EMAIL, accountCreatedLogin);
            intent.putExtra(ARG_SYNC_ACCOUNT_PASSWORD, accountCreatedPassword);
            startActivityForResult(intent, 518);
        } else if (alertView == accountCreateFailedAlertView) {
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE){
                // e-mail
                tapEMailUs();
            }
        } else {
            switch (buttonIndex) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(this, SyncCreateAccountSettingsViewActivity.class);
                    startActivityForResult(intent, ACTIVITY_RESULT_CREATE_ACCOUNT);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful sign-up, the credentials are kept and a dialog is shown, and
        // dismissing it leads on to login.
        if (requestCode == ACTIVITY_RESULT_CREATE_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                accountCreatedLogin = data.getStringExtra(ARG_SYNC_ACCOUNT_EMAIL);
                accountCreatedPassword = data.getStringExtra(ARG_SYNC_ACCOUNT_PASSWORD);
                accountCreatedAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                        .setMessage(R.string.ALERT_SYNC_ACCOUNT_CREATED)
                        .setNegativeButton(R.string.BTN_CONTINUE, this)
                        .show();
            }
        } else if (requestCode == 518) {
            // The result is acted on only when it is RESULT_OK and the extra is really a Boolean.
            // The Android account is then added whatever that Boolean's value is.
            if (resultCode == RESULT_OK && data.hasExtra(SHOW_LOGOUT_VIEW)) {
                if (data.getExtras().get(SHOW_LOGOUT_VIEW) instanceof Boolean) {
                    boolean showLogoutView = data.getBooleanExtra(SHOW_LOGOUT_VIEW, true);
                    showLogoutView(showLogoutView);
                    addAccountToAndroidSettings(data);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Registers an Android account named by the email in the result, with the type that onCreate
     * stored in this activity's intent. Nothing happens when either bundle is missing.
     */
    private void addAccountToAndroidSettings(Intent data) {
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null && data !=null){
            final Account account = new Account(data.getStringExtra(ARG_SYNC_ACCOUNT_EMAIL), bundle.getString(ARG_ACCOUNT_TYPE));
            mAccountManager.addAccountExplicitly(account, null, null);
        }
    }

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object userInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
                    onSyncUpdateStarted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SYNC_DISABLED")) {
                    showLogoutView(false);
                }
            }
        });
    }

    /**
     * Only an Integer payload equal to 1 counts as an initial sync. Any other payload, including
     * null or a non-Integer, is ignored. The progress screen opens after a 500 ms delay.
     */
    private void onSyncUpdateStarted(Object notifObject) {
        boolean isInitial = false;
        if (notifObject instanceof Integer) {
            if ((Integer)notifObject == 1) {
                isInitial = true;
            } else {
                isInitial = false;
            }
        }

        if (isInitial) {
            // A Handler made without a Looper argument binds to the current thread's Looper. This
            // method runs inside runOnUiThread, so the delayed start happens on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SyncBackupSettingsViewActivity.this, InitialSyncProgressViewActivity.class);
                    startActivity(intent);
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the manager from delivering notifications to this activity after it is destroyed.
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the inherited password screen is showing, Back is ignored, so it cannot be used to
        // leave this screen.
        if(!passwordScreenVisible)
            super.onBackPressed();
    }
}
