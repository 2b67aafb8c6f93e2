/*
 * Shows and edits the user's general app settings: PIN protection, a delete-data-after-retries
 * switch, the protection timeout, the language, balance and minus-sign display, budget and account
 * warnings, and whether transactions show their description or payee. onCreate reads the current
 * values from the shared ObdeTraManager user and its AppSettings and reflects them in the views.
 * Taps and switch changes write straight back through the manager. Password, language and timeout
 * edits open child screens with startActivityForResult, and onActivityResult applies their results
 * by request code. Observers registered in onCreate keep the language label and PIN section
 * current, and they are removed on back and on destroy.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

import java.util.List;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;

/**
 * Serves as the single click, switch and notification listener for all its views, dispatching by
 * comparing the event source against the stored view references.
 */
public class GeneralSettingsActivity extends ProtectedActivity 
									implements 
									View.OnClickListener, 
									NotificationObserver, 
									CheckBoxButton.OnCheckedChangeListener
									
{
	// Activity results
	private static final int ACTIVITY_RESULT_EDIT_LANGUAGE = 576;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult picks its branch by
	 * matching them, so each must stay distinct.
	 */
	private static final int ACTIVITY_RESULT_EDIT_PIN_PASSWORD = 577;
	private static final int ACTIVITY_RESULT_EDIT_PROTECTION_TIMEOUT = 578;
	private static final int ACTIVITY_RESULT_DISABLE_PIN_PASSWORD = 579;
	private static final int ACTIVITY_RESULT_ENABLE_NEW_PASSWORD = 580;
	
	// UI fields
	private ButtonWithPressedStateShadow enablePasswordButton;
	private ButtonWithPressedStateShadow editPasswordButton;
	private CheckBoxButton enablePasswordSwitchView;
	private ButtonWithPressedStateShadow protectionTimeoutButton;
	private ButtonWithPressedStateShadow btnLanguage;
	/**
	 * Container of the PIN-only controls, visible only while a non-empty protection password is
	 * set.
	 */
	private RelativeLayout enabledPasswordUIView;
	/**
	 * With payeeButton this forms a two-segment control; one segment is drawn active, matching the
	 * stored transaction description display mode.
	 */
	private Button descriptionButton;
	private Button payeeButton;
	private CheckBoxButton showRunningBalanceSwitch;
	private CheckBoxButton showMinusSignForNegativeSwitch;
	private CheckBoxButton lowBudgetWarningSwitch;
	private CheckBoxButton excideBudgetWarningSwitch;
	private CheckBoxButton excideAccountWarningSwitch;
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		this.screenName = "General";
		// Window features must be requested before any content view is set, so this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_general_settings_activity);
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);
		
		
		enablePasswordButton = (ButtonWithPressedStateShadow)findViewById(R.id.enablePasswordButton);
		enablePasswordButton.setOnClickListener(this);
		
		editPasswordButton = (ButtonWithPressedStateShadow)findViewById(R.id.editPasswordButton);
		editPasswordButton.setOnClickListener(this);
		
		enablePasswordSwitchView =  (CheckBoxButton) findViewById(R.id.enablePasswordSwitchView);
		enablePasswordSwitchView.setOnCheckedChangeListener(this);
		
		showRunningBalanceSwitch =  (CheckBoxButton) findViewById(R.id.showRunningBalanceSwitch);
		showRunningBalanceSwitch.setOnCheckedChangeListener(this);
		
		showMinusSignForNegativeSwitch =  (CheckBoxButton) findViewById(R.id.showMinusSignForNegativeSwitch);
		showMinusSignForNegativeSwitch.setOnCheckedChangeListener(this);
		
		excideAccountWarningSwitch =  (CheckBoxButton) findViewById(R.id.excideAccountWarningSwitch);
		excideAccountWarningSwitch.setOnCheckedChangeListener(this);

		excideBudgetWarningSwitch =  (CheckBoxButton) findViewById(R.id.excideBudgetWarningSwitch);
		excideBudgetWarningSwitch.setOnCheckedChangeListener(this);

		lowBudgetWarningSwitch =  (CheckBoxButton) findViewById(R.id.lowBudgetWarningSwitch);
		lowBudgetWarningSwitch.setOnCheckedChangeListener(this);

		
		protectionTimeoutButton = (ButtonWithPressedStateShadow)findViewById(R.id.protectionTimeoutButton);
		protectionTimeoutButton.setOnClickListener(this);
		
		descriptionButton = (Button) findViewById(R.id.descriptionButton);
		descriptionButton.setOnClickListener(this);
		
		payeeButton = (Button) findViewById(R.id.payeeButton);
		payeeButton.setOnClickListener(this);
		
		btnLanguage = (ButtonWithPressedStateShadow)findViewById(R.id.btnLanguage);
		btnLanguage.setOnClickListener(this);
		
		
		Typeface font = Typeface.SANS_SERIF;
		protectionTimeoutButton.setTypeface(font);
		btnLanguage.setTypeface(font);

		enabledPasswordUIView = (RelativeLayout)findViewById(R.id.enabledPasswordUIView);
		
		
		// All switches and the segment control below are initialised from this one settings object
		// of the current user.
		AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
		// Mode 0 highlights the description segment; any other value, such as 1, highlights payee.
		if(appSettings.getTransactionDescriptionDisplayMode().intValue() == 0)
		{
			descriptionButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_active);
			payeeButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);
			
			descriptionButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
			payeeButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
		}
		else
		{
			descriptionButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
			payeeButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_active);
			
			descriptionButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
			payeeButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
		}

		// get settings
		boolean isLowWarning = appSettings.getIsBudgetLowWarningEnabled();
		boolean isExcideWarning = appSettings.getIsBudgetExcideWarningEnabled();
		boolean isAccountExcideWarning = appSettings.getIsAccountExcideWarningEnabled();
		boolean showRunBal = appSettings.getShowRunningBalance();
		boolean showMinusSign = appSettings.getShowMinusSignForNegative();
		
		this.excideAccountWarningSwitch.setChecked(isAccountExcideWarning);
		excideBudgetWarningSwitch.setChecked(isExcideWarning);
		showRunningBalanceSwitch.setChecked(showRunBal);
		this.showMinusSignForNegativeSwitch.setChecked(showMinusSign);
		lowBudgetWarningSwitch.setChecked(isLowWarning);
		
		// keep the low budget warning switch visible whether or not that warning is enabled
		lowBudgetWarningSwitch.setVisibility(View.VISIBLE);
		
		// set the language
		btnLanguage.setText(LanguageSwitcherManager.sharedManager().getCurrentLanguage());
		// Registers for language-change notifications, handled in notifDetected, so the label can
		// follow a change made elsewhere as well as here.
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENT_LANGUAGE_CHANGED");
		
		// check if the password is enabled or not and update the UI
		String password = ObdeTraManager.sharedManager().getUser().getProtectionPassword();
		// Protection counts as on only for a non-null, non-empty password; an empty string is
		// treated like none, both here and in tapEnableDisablePasswordProtection.
		if(password != null && password.length() > 0)
		{
			enablePasswordButton.setText(R.string.LBL_DISABLE_PIN_PROTECTION);
			enabledPasswordUIView.setVisibility(View.VISIBLE);
		}
		else
		{
			enablePasswordButton.setText(R.string.LBL_ENABLE_PIN_PROTECTION);
			enabledPasswordUIView.setVisibility(View.GONE);
		}
		
		// delete on wrong password
		boolean deleteOn10Retries = ObdeTraManager.sharedManager().getUser().getAppSettings().getIsDeleteDataOn10PasswordRetries();
		// This switch reflects the setting that deletes data after repeated wrong password
		// entries, not whether a password exists.
		enablePasswordSwitchView.setChecked(deleteOn10Retries);

		// protection timeout
		int timeout = ObdeTraManager.sharedManager().protectionTimeout();
		// The timeout is stored as a number and shown as text via
		// ProtectionTimeoutSelectActivity.timeoutToString, the same formatting used when a new
		// timeout comes back in onActivityResult.
		protectionTimeoutButton.setText(ProtectionTimeoutSelectActivity.timeoutToString(timeout));
		
		
		
		
		// Registers for the all-data-deleted notification, which resets the PIN section in
		// notifDetected.
		ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
		
	}
	
	
	//============================================================================================================
	// UI tap
	//============================================================================================================
	@Override
	public void onCheckedChanged(CheckBoxButton v, boolean isChecked) 
	{
		// Views are matched by reference, so only the six switches bound in onCreate are handled;
		// any other source is ignored.
		ObdeTraManager mwm = ObdeTraManager.sharedManager();

		
		if(v == showRunningBalanceSwitch)
		{
			mwm.enableShowAccountBalanceRunning(isChecked);
		}
		else if(v == showMinusSignForNegativeSwitch)
		{
			mwm.enableShowMinusSignForNegative(isChecked);
		}
		else if (v ==  enablePasswordSwitchView)
		{
			// The enablePasswordSwitchView switch controls the delete-on-wrong-retries setting,
			// not the password itself.
			mwm.setUserProtectionDeleteOnWrongReties(isChecked);
		}
		else if (v == lowBudgetWarningSwitch)
		{
			// The three warning flags are set on the AppSettings entity, which is then handed to
			// updateEntity; the other three switches go through dedicated manager methods instead.
			mwm.getUser().getAppSettings().setIsBudgetLowWarningEnabled(isChecked);
			mwm.updateEntity(mwm.getUser().getAppSettings());
		}
		else if (v == excideBudgetWarningSwitch)
		{
			mwm.getUser().getAppSettings().setIsBudgetExcideWarningEnabled(isChecked);
			mwm.updateEntity(mwm.getUser().getAppSettings());
		}
		else if (v == excideAccountWarningSwitch)
		{
			mwm.getUser().getAppSettings().setIsAccountExcideWarningEnabled(isChecked);
			mwm.updateEntity(mwm.getUser().getAppSettings());
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == enablePasswordButton)
		{
			tapEnableDisablePasswordProtection();
		}
		else if(v == editPasswordButton)
		{
			tapEditPassword();
		}
		else if(v == btnLanguage)
		{
			tapLanguage();
		}
		else if(v == descriptionButton)
		{
			// Uses the same drawables and colour lists as onCreate does for mode 0, so the look
			// matches a fresh open of the screen; the mode is saved after the UI is updated.
			descriptionButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_active);
			payeeButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);
			
			descriptionButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
			payeeButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
			
			ObdeTraManager.sharedManager().setTransactionDescriptionDisplayMode(0);
		}
		else if(v == payeeButton)
		{
			// Mirror of the description branch for mode 1, the payee segment.
			descriptionButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
			payeeButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_active);
			
			descriptionButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
			payeeButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
			
			ObdeTraManager.sharedManager().setTransactionDescriptionDisplayMode(1);
		}
		else if(v == protectionTimeoutButton)
		{
			tapProtectionTimeout();
		}
		
	}
	
	
	private void tapEnableDisablePasswordProtection()
	{	
		// check if a password is set -> disable or require password
		User usr = ObdeTraManager.sharedManager().getUser();
		// A missing or empty password means protection is off, so the tap starts enabling it;
		// otherwise the current password must be confirmed before it is disabled.
		if(usr.getProtectionPassword() == null || !(usr.getProtectionPassword().length() > 0))
		{
			// enable
			Intent intent = new Intent(this, NewPasswordActivity.class);
			startActivityForResult(intent, ACTIVITY_RESULT_ENABLE_NEW_PASSWORD);
		}
		else
		{
			// disable: request the current password
			Bundle b = new Bundle();
			// Flag passed to PasswordActivity; its result is handled by the disable branch of
			// onActivityResult, which also requires a didAcceptPassword extra.
			b.putBoolean("showDisableForgotButton", true);
			Intent intent = new Intent(this, PasswordActivity.class);
			intent.putExtras(b);
			startActivityForResult(intent, ACTIVITY_RESULT_DISABLE_PIN_PASSWORD);
		}
	}
	
	private void tapEditPassword()
	{
		// edit password screen
		Intent intent = new Intent(this, EditPasswordActivity.class);
		startActivityForResult(intent, ACTIVITY_RESULT_EDIT_PIN_PASSWORD);
	}
	
	private void tapLanguage()
	{
		// language selection
		Bundle b = new Bundle();
		// The current language index is sent as selectedValue; the chosen one comes back as
		// selectedIndex.
		b.putInt("selectedValue", LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
		Intent intent = new Intent(this, SelectLanguageActivity.class);
		intent.putExtras(b);
		startActivityForResult(intent, ACTIVITY_RESULT_EDIT_LANGUAGE);
	}
	
	private void tapProtectionTimeout()
	{
		// protection timeout screen
		Intent intent = new Intent(this, ProtectionTimeoutSelectActivity.class);
		startActivityForResult(intent, ACTIVITY_RESULT_EDIT_PROTECTION_TIMEOUT);
	}
	
	
	//============================================================================================================
	// Activity results
	//============================================================================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// This code is the one tapEnableDisablePasswordProtection uses to create a password.
		// A RESULT_OK from NewPasswordActivity carries the matched 4-digit PIN
		// in "passwordString".
		if(requestCode == ACTIVITY_RESULT_ENABLE_NEW_PASSWORD)
		{
			// A non-OK result, such as a cancel, leaves protection off and the UI unchanged.
			if(resultCode == RESULT_OK)
			{
				String password = data.getStringExtra("passwordString");
				ObdeTraManager.sharedManager().setUserProtectionPassword(password);

				enabledPasswordUIView.setVisibility(View.VISIBLE);
				enablePasswordButton.setText(R.string.LBL_DISABLE_PIN_PROTECTION);
			}
		}
		else if(requestCode == ACTIVITY_RESULT_DISABLE_PIN_PASSWORD && resultCode == RESULT_OK && data.hasExtra("didAcceptPassword"))
		{
			// disable the password
			if(resultCode == RESULT_OK)
			{
				// update the UI
				enabledPasswordUIView.setVisibility(View.GONE);
				// Reached only for the disable request code with RESULT_OK and a didAcceptPassword
				// extra present; only the presence of that extra is checked, not its value.
				enablePasswordButton.setText(R.string.LBL_ENABLE_PIN_PROTECTION);
				ObdeTraManager.sharedManager().disableUserProtectionPassword();
			}
		}
		else if(requestCode == ACTIVITY_RESULT_EDIT_PIN_PASSWORD)
		{
			if(resultCode == RESULT_OK)
			{
				// EditPasswordActivity returns the new PIN under passwordNewString, a different
				// key from the passwordString used when enabling.
				String newPassword = data.getStringExtra("passwordNewString");
				
				ObdeTraManager.sharedManager().setUserProtectionPassword(newPassword);
			}
		}
		else if(requestCode == ACTIVITY_RESULT_EDIT_LANGUAGE)
		{
			if(resultCode == RESULT_OK)
			{
				List<String> langCodes = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles();
				// The same selectedIndex, defaulting to 0 when missing, picks the code from the
				// manager's list and is stored in preferences; for example index 2 takes the third
				// entry of getCurrentCodesTitles.
				String selectedLangCode = langCodes.get(data.getIntExtra("selectedIndex", 0));
				
				LanguageSwitcherManager.sharedManager().setLanguageInPreferences(data.getIntExtra("selectedIndex", 0));
				ObdeTraManager.sharedManager().changeLanguageTo(selectedLangCode);

				
				// The label is reread from the manager after the change rather than taken from the
				// returned data.
				btnLanguage.setText(LanguageSwitcherManager.sharedManager().getCurrentLanguage());
			}
		}
		else if(requestCode == ACTIVITY_RESULT_EDIT_PROTECTION_TIMEOUT)
		{
			if(resultCode == RESULT_OK)
			{
				// apply the selected timeout
				int timeoutSec = data.getIntExtra("selectedTimeoutValue", 0);
				// A missing selectedTimeoutValue extra yields 0, which is then both shown and
				// stored.
				protectionTimeoutButton.setText(ProtectionTimeoutSelectActivity.timeoutToString(timeoutSec));
				ObdeTraManager.sharedManager().setProtectionTimeout(timeoutSec);
			}
		}
		else
		{
			// Any other request code falls through to the base class here, and so does a disable
			// request that was cancelled or lacks didAcceptPassword.
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		
	}
	
	// Notifications -------------------------------------------------------------------------------------------
	
	@Override
	public void notifDetected(final String notificationName, Object notifObject, Object userInfo) 
	{
		// The base class sees every notification first; this class then handles only the two names
		// it registered for.
		super.notifDetected (notificationName, notifObject, userInfo);
		// View changes are posted with runOnUiThread so they run on the UI thread, whichever
		// thread delivered the notification.
		runOnUiThread (new Runnable()
		{
			@Override
			public void run() 
			{
				if(notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED"))
				{
					btnLanguage.setText(LanguageSwitcherManager.sharedManager().getCurrentLanguage());
				}
				else if(notificationName.equals("MWM_EVENT_ALL_DATA_DELETED"))
				{
					// After all data is deleted the screen shows protection as off, the same state
					// onCreate shows for an empty password.
					enabledPasswordUIView.setVisibility(View.GONE);
					enablePasswordButton.setText(R.string.LBL_ENABLE_PIN_PROTECTION);
					
					
					
				}
			}
		});
	}


	//============================================================================================================
	// Life cycle
	//============================================================================================================
	
	@Override
	public void onBackPressed()
	{
		// Back does nothing while the inherited passwordScreenVisible flag is set; otherwise
		// observers are removed before the activity is left.
		if (!this.passwordScreenVisible)
		{
			ObdeTraManager.removeObserver(this);
			super.onBackPressed();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Removes this activity from the observers registered in onCreate so notifications no
		// longer reach its views; onBackPressed does this too, and repeating it here covers every
		// other way the activity ends.
		ObdeTraManager.removeObserver(this);
		super.onDestroy();
	}

}
