/*
 * Shows an about-and-help screen. onCreate fills in the installed app version, gives the buttons a
 * sans-serif typeface and the app-name label a font bundled in the assets, and makes this activity
 * the click listener for all five buttons. onClick then routes each tap. The email button goes
 * through tapEmailUs, which offers an email chooser or explains that no email app exists. The
 * other four buttons open a web address in whichever app handles ACTION_VIEW. Back presses reach
 * the default handling only while the inherited passwordScreenVisible flag is false.
 */
package com.obdetra.androidphone.AppSettings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.List;

public class AboutUsSettingsActivity extends ProtectedActivity implements View.OnClickListener {


	private TextView txtAppVersion;
	private ButtonWithPressedStateShadow btnTwitter;
	private ButtonWithPressedStateShadow btnFacebook;
	private ButtonWithPressedStateShadow btnEmailUs;
	private ButtonWithPressedStateShadow btnSilverwizCom;
	private ButtonWithPressedStateShadow btnOnlineHelp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the inherited
		// onCreate runs.
		screenName = "About & Help";
		// Window features must be requested before any content is set, so this call comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_us_settings_activity);
		
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool),
                this);
		
			
		try {
			// The version name comes from the package manager's record for this app's own package;
			// flags are 0 because only the basic fields are read.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
			txtAppVersion.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			txtAppVersion.setVisibility(View.INVISIBLE);
			Log.e("error", "NameNotFoundException: (could not get app version)" + e.getMessage());
		}

		Typeface font = Typeface.SANS_SERIF;
		
		btnEmailUs = (ButtonWithPressedStateShadow) findViewById(R.id.btnEmailUs);
		btnEmailUs.setOnClickListener(this);
		btnEmailUs.setTypeface(font);

		btnSilverwizCom = (ButtonWithPressedStateShadow) findViewById(R.id.btnSilverwizCom);
		btnSilverwizCom.setOnClickListener(this);
		btnSilverwizCom.setTypeface(font);

		btnTwitter = (ButtonWithPressedStateShadow) findViewById(R.id.btnTwitter);
		btnTwitter.setOnClickListener(this);
		btnTwitter.setTypeface(font);

		btnFacebook = (ButtonWithPressedStateShadow) findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(this);
		btnFacebook.setTypeface(font);

		btnOnlineHelp = (ButtonWithPressedStateShadow) findViewById(R.id.btnOnlineHelp);
		btnOnlineHelp.setOnClickListener(this);
		btnOnlineHelp.setTypeface(font);
		
		txtAppVersion.setTypeface(font);
		
		TextView txtAppName = (TextView)findViewById(R.id.txtAppName);
		txtAppName.setTypeface(Typeface.createFromAsset(this.getAssets(), "GillSansLight.ttf")); 
		

	}

	public void onClick(View v) {
		// One view intent is prepared for every tap, and the branches below only attach the
		// address it should open.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(v == btnEmailUs) {
			tapEmailUs();
		} else if(v == btnSilverwizCom) {
			intent.setData(Uri.parse("http://www.finance-app.example"));
		} else if(v == btnTwitter) {
			intent.setData(Uri.parse("http://finance-app.example/twitter/"));
		} else if(v == btnFacebook) {
			intent.setData(Uri.parse("http://finance-app.example/facebook/"));
		} else if(v == btnOnlineHelp) {
			intent.setData(Uri.parse("http://www.finance-app.example/support/"));
		}
		
		// The email branch starts its own intent inside tapEmailUs, so the shared view intent is
		// not started for that button.
		if(v != btnEmailUs) {
			startActivity(intent);		
		}
	}
	
	private void tapEmailUs() {
		// The rfc822 type limits the matching apps to those that handle email messages, and the
		// recipient and subject are preset as extras.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"hello@finance-app.example"});
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ObdeTra Android");
	    emailIntent.setType("message/rfc822");
	    PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(emailIntent, 0);
        // The chooser is shown only when at least one activity matches. With no match there would
        // be nothing to launch, so a dialog with only a dismiss button is shown instead.
        if(resolveInfos != null && resolveInfos.size() > 0) {
        	startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.LBL_SELECT_EMAIL_CLIENT)));
        } else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(AboutUsSettingsActivity.this);

        	builder.setMessage(R.string.MSG_NO_EMAIL_CLIENT_FOUND)
        		   .setNegativeButton(R.string.BTN_DISMISS, null)
         		   .show();
        }
	}

	@Override
	public void onBackPressed() {
		// While the inherited flag is set, the press is consumed and nothing happens.
		if(!passwordScreenVisible)
	        super.onBackPressed();
	}

}
