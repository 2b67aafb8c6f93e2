/*
 * Acts as the settings menu. onCreate binds ten text views as buttons and registers for the
 * import-finished notification, and onClick maps the tapped view to an activity class and starts
 * it. Import from clipboard reads the system clipboard first, then either stops with an error
 * dialog or forwards the text as an extra to the import screen. When the import-finished
 * notification arrives, this menu finishes itself, and onDestroy removes the observer registration
 * made in onCreate. Back presses are ignored while the inherited passwordScreenVisible flag is
 * set.
 */
package com.obdetra.androidphone.AppSettings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obdetra.androidphone.AppSettings.Categories.CategoriesRearrangeSettingsActivity;
import com.obdetra.androidphone.AppSettings.Currencies.CurrenciesSettingsActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.GeneralSettingsActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Payees.PayeesRearrangeSettingsActivity;
import com.obdetra.androidphone.AppSettings.Sync.SyncBackupSettingsViewActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;

public class AppSettingsCategoriesActivity extends ProtectedActivity implements
		View.OnClickListener, NotificationObserver {

	// views
	private TextView btnCategories;
	private TextView btnPayees;
	private TextView btnCurrencies;
	private TextView btnSync;
	private TextView btnImportFromClipboard;
	private TextView btnImport;
	private TextView btnExport;
	private TextView btnGeneral;
	private TextView btnAboutUs;
	private TextView btnDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_app_settings_categories_activity);
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool),
                this);

		btnCategories = (TextView) findViewById(R.id.btnCategories);
		btnCategories.setOnClickListener(this);

		btnPayees = (TextView) findViewById(R.id.btnPayees);
		btnPayees.setOnClickListener(this);

		btnCurrencies = (TextView) findViewById(R.id.btnCurrencies);
		btnCurrencies.setOnClickListener(this);

		btnSync = (TextView) findViewById(R.id.btnSync);
		btnSync.setOnClickListener(this);

		btnImport = (TextView) findViewById(R.id.btnImport);
		btnImport.setOnClickListener(this);
		
		btnImportFromClipboard = (TextView) findViewById(R.id.btnImportFromClipboard);
		btnImportFromClipboard.setOnClickListener(this);

		btnExport = (TextView) findViewById(R.id.btnExport);
		btnExport.setOnClickListener(this);
		
		btnGeneral = (TextView) findViewById(R.id.btnGeneral);
		btnGeneral.setOnClickListener(this);

		btnAboutUs = (TextView) findViewById(R.id.btnAboutUs);
		btnAboutUs.setOnClickListener(this);

		btnDatabase = (TextView) findViewById(R.id.btnDatabase);
		btnDatabase.setOnClickListener(this);

		// Only this one notification name is subscribed, and notifDetected finishes the menu when
		// it arrives.
		ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");		
	}
	
	@Override
	public void onDestroy() {		
		// Undoes the addObserver call in onCreate so the manager does not keep delivering
		// notifications to a destroyed activity.
		ObdeTraManager.removeObserver(this);
		super.onDestroy();
	}
	
	@Override
	public void notifDetected(String notificationName, Object notifObject,
			Object userInfo) {
		// Any other notification name is passed to the inherited handler unchanged.
		if( notificationName.equals("MWM_EVENT_IMPORT_FINISHED") ) {
			finish();
		} else {
			super.notifDetected(notificationName, notifObject, userInfo);
		}
	}

	/**
	 * Lint's new-API check is silenced because the newer clipboard class is referenced here. The
	 * SDK_INT test below keeps that class from being used on levels under 11.
	 */
	@SuppressLint("NewApi")
	public void onClick(View v) {

		// Starts as the categories screen, so a view that matches none of the branches still opens
		// that screen.
		Class<?> classToBeLoaded = CategoriesRearrangeSettingsActivity.class;
		Intent intent = new Intent();
		if (v == btnCategories) {
			classToBeLoaded = CategoriesRearrangeSettingsActivity.class;
		} else if (v == btnPayees) {
			classToBeLoaded = PayeesRearrangeSettingsActivity.class;
		} else if (v == btnCurrencies) {
			classToBeLoaded = CurrenciesSettingsActivity.class;
		} else if (v == btnSync) {
			classToBeLoaded = SyncBackupSettingsViewActivity.class;
		} else if (v == btnImport) {
			classToBeLoaded = ImportSettingsViewActivity.class;
			
		} else if (v == btnImportFromClipboard) {
			String clipboardText = null;
			// Levels below 11 only offer the older text clipboard, which exposes hasText and
			// getText directly.
			if(Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);			
				if(!clipboard.hasText()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AppSettingsCategoriesActivity.this);
					builder.setMessage(R.string.MSG_ERROR_IMPORT_FROM_CLIPBOARD)
						   .setNegativeButton(R.string.BTN_DISMISS, null)
		         		   .show();
					
					// Returning here leaves the import screen unopened, so the dialog is the only
					// result of the tap.
					return;
				} else {
					clipboardText = clipboard.getText().toString(); 
				}
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				
				// On newer levels the check looks for any primary clip, and when there is none the
				// same error dialog is shown.
				if(!clipboard.hasPrimaryClip()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AppSettingsCategoriesActivity.this);
					builder.setMessage(R.string.MSG_ERROR_IMPORT_FROM_CLIPBOARD)
						   .setNegativeButton(R.string.BTN_DISMISS, null)
		         		   .show();
					
					return;
				} else {				
					clipboardText = clipboard.getText().toString();
				}
			}
			// Clipboard import opens the same screen as plain import and differs only by the
			// CLIPBOARD_TEXT extra. For example, copied text "a,b" arrives there as the string
			// "a,b".
			classToBeLoaded = ImportSettingsViewActivity.class;
			intent.putExtra("CLIPBOARD_TEXT", clipboardText);
		} else if (v == btnExport) {
			classToBeLoaded = ExportAccountsActivity.class;
		} else if(v == btnGeneral) {
			classToBeLoaded = GeneralSettingsActivity.class;
		} else if (v == btnAboutUs) {
			classToBeLoaded = AboutUsSettingsActivity.class;
		} else if (v == btnDatabase) {
			classToBeLoaded = SettingsDatabaseActivity.class;
		}
		

		// The target class is set only after the branches because the clipboard branch has already
		// put its extra on this same intent.
		intent.setClass(AppSettingsCategoriesActivity.this, classToBeLoaded);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// While the inherited flag is set, the back press is consumed and the menu stays open.
		if(!passwordScreenVisible)
	        super.onBackPressed();
	}
	
	


}
