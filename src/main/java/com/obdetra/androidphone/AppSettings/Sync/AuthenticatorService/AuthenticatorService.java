/*
 * Creates one sync adapter and one account authenticator when the service starts, and serves both
 * from the same service by choosing a binder from the action of each bind intent. The
 * authenticator answers every account request with null and never looks at its arguments.
 */
package com.obdetra.androidphone.AppSettings.Sync.AuthenticatorService;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Joins the app's sync account to Android: bound with "android.content.SyncAdapter" it hands out
 * the SyncAdapter (res/xml/syncadapter.xml), otherwise the account authenticator
 * (res/xml/authenticator.xml). Accounts are added by the app itself (addAccountExplicitly), so the
 * authenticator has no credentials or tokens to give.
 */
public class AuthenticatorService extends Service {

    private SyncAdapter syncAdapter;
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both objects live as long as the service, so every bind gets the same instances; Android
        // runs onCreate before onBind, so they exist by the time onBind reads them.
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the exact sync adapter action gets the sync binder; any other action, including a
        // null one, falls to the authenticator, because the constant string is the receiver of
        // equals.
        return "android.content.SyncAdapter".equals(intent.getAction()) ? syncAdapter.getSyncAdapterBinder() : authenticator.getIBinder();
    }

    /**
     * Every override returns null without reading its arguments, so this account type offers no
     * properties, tokens, credentials or features.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }
}
