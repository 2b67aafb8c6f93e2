/*
 * Hosts the payee list view and opens the create screen in add mode when the new-payee button is
 * tapped. The list view registers itself for payee notifications when it is built, so onDestroy
 * unregisters it before the activity goes away.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;

/**
 * Screen listing the payees, with a button to add a new one.
 */
public class PayeesRearrangeSettingsActivity extends ProtectedActivity
implements View.OnClickListener {
	
	private PayeesTableViewController listViewPayeeTableViewController;
	private ButtonWithPressedStateShadow btnNewPayee;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "Payees";
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_payees_rearange_settings_activity);
		
		btnNewPayee = (ButtonWithPressedStateShadow) findViewById(R.id.btnNewPayee);
		btnNewPayee.setOnClickListener(this);
		Typeface tf = Typeface.SANS_SERIF;
		btnNewPayee.setTypeface(tf);
		
		listViewPayeeTableViewController = (PayeesTableViewController) findViewById(R.id.listViewPayeeTableViewController);
	}

	@Override
	public void onClick(View v) {
		// These extras are the ones PayeesCreateSettingsActivity reads; without a payee its delete
		// path does nothing.
		Bundle extras = new Bundle();
		extras.putBoolean("isEditMode", false);
		extras.putInt("lblTitle", R.string.LBL_ADD_NEW_PAYEE);
		
		Intent payeesCreateSettingsActivityIntent = new Intent(this, PayeesCreateSettingsActivity.class);
		payeesCreateSettingsActivityIntent.putExtras(extras);
		startActivity(payeesCreateSettingsActivityIntent);
	}

	@Override
    public void onDestroy() {
        // Without this the shared manager keeps notifying the list view after the screen is gone.
        listViewPayeeTableViewController.removeObservers();
        super.onDestroy();
    }
	
	@Override
	public void onBackPressed() {
		if (!passwordScreenVisible) {
			super.onBackPressed();
		}
	}
}
