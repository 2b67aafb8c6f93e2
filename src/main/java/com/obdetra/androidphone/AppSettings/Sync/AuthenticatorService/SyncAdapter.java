/*
 * Runs as the sync adapter for the app's account. When the sync process has no app context yet,
 * onPerformSync boots the app core: it sets the context, opens the database, applies the stored
 * language and initializes the manager and user. Once AppDelegate.currentContext is set, later
 * calls skip all of this.
 */
package com.obdetra.androidphone.AppSettings.Sync.AuthenticatorService;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.obdetra.androidphone.APNSchedTransAlarmReceiver;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;

public class SyncAdapter extends AbstractThreadedSyncAdapter {


    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * This constructor exists only from API 11. allowParallelSyncs lets the framework run syncs
     * for different accounts at the same time.
     */
    @TargetApi(11)
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.e("mw sync adapter", "onPerformSync");

        // Initialize the app core only when the process was started just for syncing
        if(AppDelegate.currentContext == null) {
            AppDelegate.currentContext = getContext();
            AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
            AppDelegate.initializeDB();
            // Takes the code at the current language index from the codes list and stores it again
            // through setLanguageInPreferencesByCode before the manager initializes.
            String currentCode = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
            LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(currentCode);
            ObdeTraManager.sharedManager().complexInit();
            ObdeTraManager.sharedManager().getUser();
        }

    }

    /**
     * Left empty on purpose. The base implementation interrupts the sync thread on cancel, so
     * overriding it means a running onPerformSync is not interrupted.
     */
    @Override
    public void onSyncCanceled() {

    }
}
