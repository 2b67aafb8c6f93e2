/*
 * Builds the sync settings screen from the prefs XML resource. It also writes a default for one
 * key in the "MW_PREFFS" store when that key is missing, and logs each change to the
 * "syncUnsecuredWifi" preference.
 */
package com.obdetra.androidphone.AppSettings.Sync.AuthenticatorService;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Utils.Log;

public class AccountSyncSettingsPreferenceActivity  extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs);

        Log.e("AccountSyncSettingsPreferenceActivity", "accounts sync preffs");

        // Mode 0 is Context.MODE_PRIVATE, so the store is readable only by this app.
        SharedPreferences allPrefferences = getSharedPreferences("MW_PREFFS", 0);
        // The default of 2 is written only when the key is absent, so a value already stored is
        // never overwritten. commit() writes before returning.
        if (!allPrefferences.contains("tr_tbl_filter_period")) {
            SharedPreferences.Editor modePreffsEditor = allPrefferences.edit();
            modePreffsEditor.putInt("tr_tbl_filter_period", 2);
            modePreffsEditor.commit();
        }

        // This key must exist in R.xml.prefs. Otherwise findPreference returns null and setting
        // the listener fails.
        Preference customPref = findPreference("syncUnsecuredWifi");
        // Returning true lets the framework store newValue, so the toggle keeps the user's choice.
        customPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e("zxc", "preference: " + preference.getKey());
                return true;
            }

        });
    }
}
