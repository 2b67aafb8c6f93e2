/*
 * Shows two sync options as checkboxes and saves each toggle at once as a boolean in the
 * "LibraryPreferences" shared-preferences file. onCreate reads both stored values, defaulting to
 * false, and checks the boxes to match. The constant strings serve as the preference keys.
 */
package com.obdetra.androidphone.AppSettings.Sync;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;

public class SyncAdvancedSettingsActivity extends ProtectedActivity implements CheckBoxButton.OnCheckedChangeListener {
	
	/**
	 * These texts are the stored preference keys themselves; changing one makes earlier saved
	 * values unreachable.
	 */
	private static final String PREFFS_SYNC_SETTINGS_DONT_SYNC_UNSECURED_WIFI	= "Don't sync when using unsecured WiFi";
	private static final String PREFFS_SYNC_SETTINGS_SYNC_RECEIPTS_ON_WIFI		= "Sync receipts & attachments on WiFi only";
	
	private CheckBoxButton btnDontSyncUnsecuredWiFi;
	private CheckBoxButton btnSyncReceipts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_sync_advanced_settings_activity);
	
		this.btnDontSyncUnsecuredWiFi = (CheckBoxButton) this.findViewById(R.id.btnDontSyncUnsecuredWiFi);
		this.btnDontSyncUnsecuredWiFi.setOnCheckedChangeListener(this);
		
		this.btnSyncReceipts = (CheckBoxButton) this.findViewById(R.id.btnSyncReceipts);
		this.btnSyncReceipts.setOnCheckedChangeListener(this);
		
		// Mode 0 is MODE_PRIVATE. The file name must match the one used in onCheckedChanged, or
		// the boxes and the saved values drift apart.
		SharedPreferences appPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", 0);
		boolean dontSyncWithUnsecured	= appPrefs.getBoolean(PREFFS_SYNC_SETTINGS_DONT_SYNC_UNSECURED_WIFI, false);
		boolean syncReceiptsOnWifi		= appPrefs.getBoolean(PREFFS_SYNC_SETTINGS_SYNC_RECEIPTS_ON_WIFI, false);
		
		this.btnDontSyncUnsecuredWiFi.setChecked(dontSyncWithUnsecured);
		this.btnSyncReceipts.setChecked(syncReceiptsOnWifi);
	}
	
	@Override
	public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {
		String preffsSelected = "";
		// Matches by reference to tell which of the two boxes changed.
		if (buttonView == this.btnDontSyncUnsecuredWiFi)
			preffsSelected = PREFFS_SYNC_SETTINGS_DONT_SYNC_UNSECURED_WIFI;
		else if (buttonView == this.btnSyncReceipts)
			preffsSelected = PREFFS_SYNC_SETTINGS_SYNC_RECEIPTS_ON_WIFI;
		
		SharedPreferences appPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", 0);
		SharedPreferences.Editor prefsEditor = appPrefs.edit();
		
		prefsEditor.putBoolean(preffsSelected, isChecked);
		// commit writes to disk synchronously on the UI thread; its boolean result is ignored.
		prefsEditor.commit();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the inherited password screen is showing; otherwise the activity
		// closes normally.
		if (!passwordScreenVisible)
			super.onBackPressed();
	}
}
