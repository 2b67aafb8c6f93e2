/*
 * Decides when to ask the user for a store review and reacts to the answer, storing per-version
 * state in the "MW_PREFFS" preferences. In alertIfNecessaryWithAppName, the first call for a
 * version only turns reminding on and sets the counter to 1. Each later call increments the
 * counter and, at the milestone and every additional milestone after it, shows a dialog holding an
 * action sheet. The sheet's buttons call back into onActionSheetClickedButtonAtIndex, which may
 * open the store page and turn reminding off. The callbacks compare against and dismiss the sheet
 * and dialog fields set by the first method, so they rely on an earlier call having shown the
 * dialog.
 */
package com.obdetra.androidphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;

public class RatingsReminder implements ActionSheetLikeViewButtons.OnActionSheetListener
{
	private static final String URL_APPSTORE_REVIEW = "https://play.google.com/store/apps/details?id=com.obdetra.androidphone";
	/**
	 * The keys are static and rebuilt on every call with the version name appended, so each new
	 * app version starts with its own flag and counter.
	 */
	private static String KEY_SHOULD_REMIND;
    private static String KEY_COUNTER;

    private static String APP_VERSION;
	
    private ActionSheetLikeViewButtons actionSheetAllowNotToRate;
    private ActionSheetLikeViewButtons actionSheetAllowToRate;
    
    private Context context;
    
    private AlertDialog dialog;

    public void alertIfNecessaryWithAppName(Context context, String theAppName, int alertMilestone, int additionalAlertMilestone, boolean theAllowsUserNotRate)
    {
    	this.context = context;
    	// While the password screen is visible nothing happens, and the call is not counted.
    	if (!ProtectedActivity.isPasswordScreenVisible())
    	{
	    	PackageInfo pInfo = null;
	        try
	        {
	            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        }
	        catch (PackageManager.NameNotFoundException e)
	        {
	        }
	    	APP_VERSION = pInfo.versionName;
	        KEY_SHOULD_REMIND = String.format("silverwiz.core.ratings_reminder.should_remind_%s", APP_VERSION);
	        KEY_COUNTER = String.format("silverwiz.core.ratings_reminder.counter_%s", APP_VERSION);
	        
	        SharedPreferences prefs = context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefs.getBoolean(KEY_SHOULD_REMIND, false))
	        {
	            int counter = prefs.getInt(KEY_COUNTER, 0);
	            counter++;
	            Log.e("RatingsReminder", "counter: " + counter);
	            prefsEditor.putInt(KEY_COUNTER, counter);
	            prefsEditor.commit();
	
	            // With alertMilestone 10 and additionalAlertMilestone 5, the dialog shows at
	            // counts 10, 15, 20 and so on. additionalAlertMilestone must not be 0, because the
	            // modulo would throw whenever counter differs from alertMilestone.
	            if ((counter == alertMilestone) || (((counter - alertMilestone) % additionalAlertMilestone == 0) && (counter > alertMilestone) && (prefs.getBoolean(KEY_SHOULD_REMIND, false))))
	            {
	            	// A true flag gives three buttons including "no thanks"; otherwise only review
	            	// and remind-later appear.
	            	if (theAllowsUserNotRate)
	            	{
	            		actionSheetAllowNotToRate = new ActionSheetLikeViewButtons(context);
		            	actionSheetAllowNotToRate.setButtonTitles(new int[]{R.string.BTN_REVIEW_NOW, R.string.BTN_REMIND_LATER, R.string.BTN_NO_THANKS});
		            	actionSheetAllowNotToRate.setOnActionSheetListener(this);
		            	actionSheetAllowNotToRate.setTag("CUSTOM");
		            	
		                dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(context)
			            	.setTitle(String.format(context.getResources().getString(R.string.ALERT_RATING_REMINDER_TEXT), theAppName))
			        	    .setView(actionSheetAllowNotToRate)
			            	.show();		                
		                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		                	{						
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									AlertDialog internalDialog = RatingsReminder.this.dialog;
									internalDialog.dismiss();
								}
							});
	            	}
	            	else
	            	{
	            		actionSheetAllowToRate = new ActionSheetLikeViewButtons(context);
		            	actionSheetAllowToRate.setButtonTitles(new int[]{R.string.BTN_REVIEW_NOW, R.string.BTN_REMIND_LATER});
		            	actionSheetAllowToRate.setOnActionSheetListener(this);
		            	actionSheetAllowToRate.setTag("CUSTOM");
		            	
		                dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(context)
			            	.setTitle(String.format(context.getResources().getString(R.string.ALERT_RATING_REMINDER_TEXT), theAppName))
			        	    .setView(actionSheetAllowToRate)
			            	.show();
		                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		                	{						
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									AlertDialog internalDialog = RatingsReminder.this.dialog;
									internalDialog.dismiss();
								}
							});
	            	}
	            }
	        } 
	        else
	        {
	            boolean shouldRemind = prefs.getBoolean(KEY_SHOULD_REMIND, false);
	            int counter = prefs.getInt(KEY_COUNTER, 0);
	            
	            // This runs only on the first call for a version. If the user turned reminding off
	            // earlier, the counter is above 0, so nothing changes and that version never asks
	            // again.
	            if (shouldRemind==false && counter == 0)
	            {
	                counter = 1;
	                prefsEditor.putInt(KEY_COUNTER, counter);
	                prefsEditor.putBoolean(KEY_SHOULD_REMIND, true);
	                prefsEditor.commit();
	            }
	        }
    	}
    }

	@Override
	public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex)
	{
        SharedPreferences prefs = context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // An identity check against the sheets created in the alert method tells which button
        // layout was shown.
        if (actionSheet == actionSheetAllowNotToRate)
    	{
	        // Index 0 reviews and index 2 declines; both turn reminding off. Index 1, remind
	        // later, leaves the flag true, so counting goes on toward the next milestone.
	        if (buttonIndex == 0) 
	        {
	        	prefsEditor.putBoolean(KEY_SHOULD_REMIND, false);
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(URL_APPSTORE_REVIEW));
	            context.startActivity(i);
	        }
	        else if (buttonIndex == 2)
	        {
	        	prefsEditor.putBoolean(KEY_SHOULD_REMIND, false);
	        }
    	}
		else if (actionSheet == actionSheetAllowToRate)
        {
	        // In the two-button sheet only index 0 changes state; remind later leaves the flag as
	        // it is.
	        if (buttonIndex == 0) 
	        {
	        	prefsEditor.putBoolean(KEY_SHOULD_REMIND, false);
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(URL_APPSTORE_REVIEW));
	            context.startActivity(i);
	        }
        }
		
	    // The commit runs even when nothing was put, and then the stored dialog is closed.
	    prefsEditor.commit();
	    dialog.dismiss();
	}

	@Override
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet)
	{
		// Cancel only closes the dialog. The flag and counter stay the same, so the next milestone
		// asks again.
		dialog.dismiss();
	}
}
