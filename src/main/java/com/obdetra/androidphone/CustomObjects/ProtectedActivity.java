/*
 * Base activity that hides every screen behind a password view when the app comes back from the
 * background after a set timeout, and offers shared dialog helpers. onPause schedules a delayed
 * check that records the deactivation time in static fields. The next onResume, in whatever
 * subclass instance is resumed, reads them through checkIfPasswordScreenNeedsEnabled and lays a
 * ViewPasswordProtection over the content root; the listener callbacks remove it again. Static
 * state (topMostActivity, passwordScreenVisible, the dialog registry) is shared by all instances,
 * so the lock and the top-level dialogs follow the user from one activity to the next.
 */
package com.obdetra.androidphone.CustomObjects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.MapBuilder;
import com.obdetra.androidphone.AppSettings.GeneralSettings.ViewPasswordProtection;
import com.obdetra.androidphone.R;
import com.obdetra.androidphone.RatingsReminder;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("Registered")
public class ProtectedActivity extends Activity implements NotificationObserver, ViewPasswordProtection.OnProtectionPasswordListener {

	protected static final int ACTIVITY_RESULT_SELECT_CURRENCY = 574;
	protected static final int ACTIVITY_RESULT_DISABLE_PASSWORD = 575;
	
	/**
	 * Set in onResume, so it points to the most recently resumed instance; the displayDialogOnTop
	 * helpers build their dialogs on it rather than on the calling activity.
	 */
	public static Activity topMostActivity;
	
	/**
	 * Time the app was judged to have left the foreground. It stays null until the first
	 * background check, and null makes the next check require the password.
	 */
	private static Date deactivationDate = null;
	/**
	 * Starts true so the first resume after process start runs the password check. It is consumed
	 * (set false) by checkIfPasswordScreenNeedsEnabled and set true again by the delayed onPause
	 * task.
	 */
	private static boolean comesFromBackground = true;
	
	/**
	 * Shared across instances so that a lock still showing when the user moves to another activity
	 * is rebuilt there in onResume.
	 */
	protected static boolean passwordScreenVisible = false;
	/**
	 * One background thread shared by all instances, so the delayed onPause checks run one after
	 * another.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Read in onCreate, so a subclass must assign it before calling super.onCreate for the screen
	 * view to be reported to the analytics tracker.
	 */
	protected String screenName;
	private ViewPasswordProtection viewProtection;
	
	protected DemoDialogListener demoDialogListener = new DemoDialogListener();
	private MwAvailableOnMultiplePlatformsActionSheetListener mwAvailableOnMultiplePlatformsActionSheetListener = new MwAvailableOnMultiplePlatformsActionSheetListener();
	private android.app.AlertDialog dialogMultiplePlatforms;	
	
	protected boolean isAlertTellUserAboutSyncDialogDisplayed = false;
	
	protected boolean isMainWindow = false;
	protected boolean isPerformingTask = false;
	
	/*keeps track of the dialogs displayed on top so the same dialog is not shown twice*/
	protected DisplayOnTopDataHolder displayOnTopDataHolder = new DisplayOnTopDataHolder();
	
    /** Notified when a dialog displayed on top is dismissed with its button
     */
    public interface DialogOnTopListener {
		 void dialogDismissed();
   }
    /**
     * holds the dialog listener
     */
    private DialogOnTopListener mDialogOnTopListener;
    
    /**
     * Static, so identical dialogs requested from different activities are also de-duplicated;
     * created lazily on the first add.
     */
    private static List<DisplayOnTopDataHolder> listHolders = null;
    private class DisplayOnTopDataHolder {
    	private String message;
    	private String possitiveButton;
    	private String neutralButton;
    	private String negativeButton;
    	
    	/**
    	 * A dialog is identified by all four strings together. Returns false when an equal entry
    	 * already exists, which makes the callers skip showing the dialog; otherwise it stores a
    	 * new entry and returns true.
    	 */
    	public boolean addDisplayOnTopDataHolder(String message, String possitiveButton, String neutralButton, String negativeButton){
    		if(listHolders == null){
    			listHolders = new ArrayList<DisplayOnTopDataHolder>();
    		}
    		for(DisplayOnTopDataHolder holder : listHolders){
    			if(ObdeTraManager.safeEquals(holder.message, message) && 
    			   ObdeTraManager.safeEquals(holder.possitiveButton, possitiveButton) && 
    			   ObdeTraManager.safeEquals(holder.neutralButton, neutralButton) && 
    			   ObdeTraManager.safeEquals(holder.negativeButton, negativeButton)
    			){
    				return false;
    			}
    		}
    		DisplayOnTopDataHolder newHolder = new DisplayOnTopDataHolder();
    		newHolder.message = message;
    		newHolder.possitiveButton = possitiveButton;
    		newHolder.neutralButton = neutralButton;
    		newHolder.negativeButton = negativeButton;
    		listHolders.add(newHolder);
    		return true;
    	}
    	
    	/**
    	 * Removes only the first entry that matches all four strings. Returning right after the
    	 * remove keeps the for-each loop from advancing over the changed list. Returns false when
    	 * nothing matched.
    	 */
    	public boolean removeDisplayOnTopDataHolder(String message, String possitiveButton, String neutralButton, String negativeButton, DialogInterface.OnClickListener dialogListener){
    		int i=0;
    		for(DisplayOnTopDataHolder holder : listHolders){
    			if(ObdeTraManager.safeEquals(holder.message, message) && 
    			   ObdeTraManager.safeEquals(holder.possitiveButton, possitiveButton) && 
    			   ObdeTraManager.safeEquals(holder.neutralButton, neutralButton) && 
    			   ObdeTraManager.safeEquals(holder.negativeButton, negativeButton)
    			){
    				listHolders.remove(i);
    				return true;
    			}
    			i++;
    		}
    		return false;
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stores the application context, not the activity, so the shared reference does not keep
        // this activity alive after it is destroyed.
        AppDelegate.currentContext = getApplicationContext();
        ObdeTraManager.sharedManager().getUser();
        
        // Registers only for the all-data-deleted event; the observer is removed in onDestroy.
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");         
        
        if(screenName != null) {
    		com.obdetra.androidphone.AppDelegate.tracker.send(MapBuilder.createAppView().set("&cd", screenName).build());
        }
    }
    
	@Override
	public void onDestroy(){
		// Unregisters before super.onDestroy so no notification is delivered to a destroyed
		// activity.
		ObdeTraManager.removeObserver(this);
		
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Runs 200 ms after the pause, on the worker thread. Switching between two activities of
		// the app brings the next one to the foreground within that time, so the switch is not
		// counted as leaving the app; only a real background move or a screen turned off records
		// the deactivation.
		Runnable task = new Runnable(){
			public void run() {
				if(appIsInBackground() || 
					!((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn()){
					Calendar c = Calendar.getInstance();
					c.setTime(new Date());
					c.add(Calendar.MILLISECOND, -3 /* back-date the deactivation by 3 ms */);
					
					ProtectedActivity.deactivationDate = c.getTime();
					ProtectedActivity.comesFromBackground = true;
				}
			}
		};
		worker.schedule(task, 200, TimeUnit.MILLISECONDS);		
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume(){
		super.onResume();
		// Recorded before the password check so dialogs shown on top target this instance.
		ProtectedActivity.topMostActivity = this;
		if(AppDelegate.currentContext != null){

			// FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail
			// whenever a non-empty protection password is set; it is cleared again once the
			// password is removed.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ObdeTraManager.sharedManager().getUser().getProtectionPassword() != null && ObdeTraManager.sharedManager().getUser().getProtectionPassword().length() > 0){
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}else{
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE);
			}
			
			// The second condition rebuilds a lock that was showing in the previous activity,
			// since that view belonged to the other activity's layout.
			if(checkIfPasswordScreenNeedsEnabled() || ProtectedActivity.passwordScreenVisible){
				showPasswordScreen(false);
			}
		}
        
        GraphicsHelper.applyCustomGraphicsOnActivity(this, this.findViewById(R.id.viewParent));		
	}
	
	/**
	 * Any view this instance already added is removed first, so the lock is never stacked twice.
	 * By the second test the flag is false on every path, so a fresh view is built and added each
	 * time. The content view's first child must be a RelativeLayout, or the cast fails.
	 */
	protected void showPasswordScreen(boolean forceShow){
		if(ProtectedActivity.passwordScreenVisible == true){
			ProtectedActivity.passwordScreenVisible = false;
			if(viewProtection != null){
				ViewGroup parent = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
				final RelativeLayout parentToRemoveViewFrom = (RelativeLayout)parent.getChildAt(0);
				parentToRemoveViewFrom.removeView(viewProtection);
			}
		}
		
		if(ProtectedActivity.passwordScreenVisible == false || forceShow){
			viewProtection = new ViewPasswordProtection(this);
			viewProtection.setOnProtectionPasswordListener(this);
			viewProtection.setDisableCancelButton(true);
			viewProtection.setCannotBeClosed();
			// With this mode on, ten failed attempts lead to protectionViewDidFailPassword10Times,
			// which deletes all data.
			viewProtection.setIsDeleteAppDataMode(ObdeTraManager.sharedManager().getUser().getAppSettings().getIsDeleteDataOn10PasswordRetries());

			ViewGroup parent = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout parentToAddViewTo = (RelativeLayout)parent.getChildAt(0);
			parentToAddViewTo.addView(viewProtection);	
		}
		ProtectedActivity.passwordScreenVisible = true;
	}

	
	/**
	 * Notifications can arrive on any thread, so the handling is posted to the UI thread before
	 * dialogs or finish() are touched.
	 */
	public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo){
		runOnUiThread(new Runnable(){
			public void run(){
				if(notificationName.equals("MWM_EVENT_TRANSACTION_CREATED") ||
				   notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
					checkShowObdeTraIsAvailableOnManyPlatformsAlertIfNeeded();
				}
				
				if(notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
					onAllDataDeleted(notifObject);
				}
			}
		});
	}
	
	/**
	 * Screens other than the main window close themselves. The main window stays open and clears
	 * the protection password, since the user data it guarded is gone.
	 */
	private void onAllDataDeleted(Object notification) {
		if(!isMainWindow) {
			finish();
		} else {
			ObdeTraManager.sharedManager().disableUserProtectionPassword();
		}
	}

	public void protectionViewDidAcceptPassword(String password){
		// The flag is cleared at once, while the view is removed only when the slide animation
		// ends, so a resume during the animation does not rebuild the lock.
		ProtectedActivity.passwordScreenVisible = false;
		Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up2);
		ViewGroup parent = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
		RelativeLayout parentToRemoveViewFrom = (RelativeLayout)parent.getChildAt(0);

		final RelativeLayout parentRef = parentToRemoveViewFrom;
        
		slideAnimation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation){
				parentRef.removeView(viewProtection);
				com.obdetra.androidphone.AppDelegate delegate = (com.obdetra.androidphone.AppDelegate)getApplication();
				// The ratings reminder is offered only on the first unlock after the app delegate
				// marks a first-time load; setting the flag false afterwards stops it on later
				// unlocks.
				if(delegate.isFirstTimeLoad()){
					RatingsReminder rr = new RatingsReminder();
					rr.alertIfNecessaryWithAppName(ProtectedActivity.this, "ObdeTra", 9, 19, true);
				}
				delegate.setFirstTimeLoad(false);
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
		});
		parentToRemoveViewFrom.startAnimation(slideAnimation);
	}
	
	/**
	 * Deletes the data first, then closes the lock with the same animation and reminder steps as a
	 * successful unlock, so the user goes on with an empty data set.
	 */
	public void protectionViewDidFailPassword10Times(String password){
		ProtectedActivity.passwordScreenVisible = false;
		ObdeTraManager.sharedManager().deleteData();

		Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up2);
		ViewGroup parent = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
		RelativeLayout parentToRemoveViewFrom = (RelativeLayout)parent.getChildAt(0);
		final RelativeLayout parentRef = parentToRemoveViewFrom;

		slideAnimation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation){
				parentRef.removeView(viewProtection);
				
				com.obdetra.androidphone.AppDelegate delegate = (com.obdetra.androidphone.AppDelegate)getApplication();
				if(delegate.isFirstTimeLoad()){
					RatingsReminder rr = new RatingsReminder();
					rr.alertIfNecessaryWithAppName(ProtectedActivity.this, "ObdeTra", 9, 19, true);
				}
				delegate.setFirstTimeLoad(false);
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
		});
		parentToRemoveViewFrom.startAnimation(slideAnimation);
	}
	
	/**
	 * Does the password check at most once per return from the background, because
	 * comesFromBackground is cleared on entry. Example: with a timeout of 60, a deactivation 45 s
	 * ago gives a difference of 45, under 60, so no password is asked; after 90 s it is asked.
	 * With no recorded deactivation it is always asked, and the current time is stored.
	 */
	protected boolean checkIfPasswordScreenNeedsEnabled(){
		boolean isPasswordNeeded = false;
		if(ProtectedActivity.comesFromBackground == true){
			ProtectedActivity.comesFromBackground = false;
			//check password
			if(ObdeTraManager.sharedManager().getUser().getProtectionPassword() != null &&
				ObdeTraManager.sharedManager().getUser().getProtectionPassword().length() > 0){
				//has password, check on
				boolean showPassword = false;
				if(ProtectedActivity.deactivationDate == null){
					showPassword = true;
					ProtectedActivity.deactivationDate = new Date();
				}else{
					// Milliseconds are turned into whole seconds by integer division and taken as
					// absolute, so a clock moved backwards still yields a positive gap to compare
					// with the timeout.
					long difference = Math.abs((new Date().getTime() - ProtectedActivity.deactivationDate.getTime()) / 1000);
					
					if(difference >= ObdeTraManager.sharedManager().getUser().getAppSettings().getProtectionTimeout()){
						showPassword = true;
					}
				}
				
				if(showPassword){
					//we need password check
					//this check is skipped once after an image pick from gallery/camera
					if(activityStartedForResultCode == 1011 ||
						activityStartedForResultCode == 1010 ||
						activityStartedForResultCode == 1013){
						// Reset so only the first resume after that request is exempt; the next
						// return from the background checks normally.
						activityStartedForResultCode = -1;
						Log.e("ProtectedActivity", "Activity started for image pick, not showing password screen");
					}else{
						isPasswordNeeded = true;
					}
				}else{
					if(ProtectedActivity.passwordScreenVisible){
						Log.e("ProtectedActivity", "password screen already visible");	
					}else{
						Log.e("ProtectedActivity", "the timeout for password hasn't expired yet");
					}
				}
				
			}
		}
		return isPasswordNeeded;
	}
	
    /**
     * Shows a one-button dialog after delay milliseconds unless an identical one is already
     * registered. The sleep runs on a new thread so the caller is not blocked, and the dialog
     * itself is built on the UI thread. The entry is freed when the button is pressed.
     */
    public void displayDialogOnTop(int delay, final String message, final int cancelButton){
    	if(displayOnTopDataHolder.addDisplayOnTopDataHolder(message, null, null, getResources().getString(cancelButton)) == false){
    		return;
    	}
		new Thread(){
			public void run(){
				try{Thread.sleep(delay);}catch(InterruptedException e){}

				runOnUiThread(new Runnable(){
					public void run(){
						try{
							// The dialog goes to whichever activity is top-most when the delay
							// ends and is skipped if that activity is finishing. Any exception
							// while building it is logged and the dialog is dropped.
							if(topMostActivity.isFinishing() == false){
								 new AlertDialog.Builder(topMostActivity)
								  .setMessage(message.trim())
								  .setPositiveButton(cancelButton, new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int whichButton) {
											displayOnTopDataHolder.removeDisplayOnTopDataHolder(message, null, null, getResources().getString(cancelButton), null);
								        }
								 })
								 .show();
							}
						}catch(Exception e){
							Log.e(ProtectedActivity.class.getSimpleName(), "displayDialogOnTop, Error occured while trying to display an AlertDialog on top most");
						}
					}
				});
			}
		}.start();
    }
    
    /**
     * Same as the one-button overload, but it also calls the given listener after the button frees
     * the registry entry. The listener is kept in an instance field, so a later call on this
     * activity replaces it.
     */
    public void displayDialogOnTop(int delay, final String message, final int cancelButton, DialogOnTopListener dialogOnTopListener){
    	if(displayOnTopDataHolder.addDisplayOnTopDataHolder(message, null, null, getResources().getString(cancelButton)) == false){
    		return;
    	}
    	mDialogOnTopListener = dialogOnTopListener;
		new Thread(){
			public void run(){
				try{Thread.sleep(delay);}catch(InterruptedException e){}

				runOnUiThread(new Runnable(){
					public void run(){
						try{
							if(topMostActivity.isFinishing() == false){
								 new AlertDialog.Builder(topMostActivity)
								  .setMessage(message.trim())
								  .setPositiveButton(cancelButton, (mDialogOnTopListener!=null)?new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int whichButton) {
								        	displayOnTopDataHolder.removeDisplayOnTopDataHolder(message, null, null, getResources().getString(cancelButton), null);
								    		mDialogOnTopListener.dialogDismissed();
								        }
								 }: new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int whichButton) {
								        	displayOnTopDataHolder.removeDisplayOnTopDataHolder(message, null, null, getResources().getString(cancelButton), null);
								        }
								 })
								 .show();
							}
						}catch(Exception e){
							Log.e(ProtectedActivity.class.getSimpleName(), "displayDialogOnTop, Error occured while trying to display an AlertDialog on top most");
						}
					}
				});
			}
		}.start();
    }
    
    /**
     * Two-button variant. The registry key also includes the positive button text, and both
     * buttons free the entry and then pass the click to dialogOptionListener. The listener tells
     * the buttons apart through whichButton (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public void displayDialogOnTop(int delay, final String message, final int cancelButton, final int positiveButton, final DialogInterface.OnClickListener dialogOptionListener){
    	if(displayOnTopDataHolder.addDisplayOnTopDataHolder(message, getResources().getString(positiveButton), null, getResources().getString(cancelButton)) == false){
    		return;
    	}
		new Thread(){
			public void run(){
				try{Thread.sleep(delay);}catch(InterruptedException e){}

				runOnUiThread(new Runnable(){
					public void run(){
						try{
							if(topMostActivity.isFinishing() == false){
								 new AlertDialog.Builder(topMostActivity)
								  .setMessage(message.trim())
								  .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int whichButton) {
								        	displayOnTopDataHolder.removeDisplayOnTopDataHolder(message, getResources().getString(positiveButton), null, getResources().getString(cancelButton), dialogOptionListener);
									        dialogOptionListener.onClick(dialog, whichButton);
								        }
								 })
								 .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int whichButton) {
								        	displayOnTopDataHolder.removeDisplayOnTopDataHolder(message, getResources().getString(positiveButton), null, getResources().getString(cancelButton), dialogOptionListener);
									        dialogOptionListener.onClick(dialog, whichButton);
								        }
								 })
								 .show();
							}
						}catch(Exception e){
							Log.e(ProtectedActivity.class.getSimpleName(), "displayDialogOnTop, Error occured while trying to display an AlertDialog on top most");
						}
					}
				});
			}
		}.start();
    }    
    
	/**
	 * Last request code passed to startActivityForResult; checkIfPasswordScreenNeedsEnabled
	 * compares it on the next return from the background and resets it to -1.
	 */
	private int activityStartedForResultCode = -1;
    @Override
    public void startActivityForResult(Intent intent, int requestCode){
    	activityStartedForResultCode = requestCode;
    	super.startActivityForResult(intent, requestCode);
    }
	/**
	 * Returns false only if some foreground-importance process has the same name as this package;
	 * any other result, including an empty process list, counts as background.
	 */
	private boolean appIsInBackground(){
		
		String packageName = getPackageName();
		boolean res = true;
		ActivityManager activityManager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
		        if(appProcess.processName.equals(packageName)){
		            res = false;
		        }
		    }
		}
		return res;
	}
	
	protected boolean showDemoVersionAppAlertIfNeeded() {
		return false;
	}
	
	protected boolean showDemoVersionAppAlert(boolean afterLimit) {
		return false;
	}

	/**
	 * Shows the sync alert only when the manager's condition holds, the user has not dismissed it,
	 * and it is not already on screen. The return value reports the condition alone, so it is true
	 * even when the alert was already showing.
	 */
	protected boolean checkShowObdeTraIsAvailableOnManyPlatformsAlertIfNeeded() {
		boolean result;
		result = ObdeTraManager.sharedManager().currentUserHasAtLeast50TransactionsAndAtLeastOneOfThemIs14DaysOldAndUserIsNotLoggedWithSyncAccount() &&
				!ObdeTraManager.sharedManager().isDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert();
		if(result && isAlertTellUserAboutSyncDialogDisplayed == false){
			showObdeTraIsAvailableOnManyPlatformsAlertIfNeeded();
		}
		
		return result;
	}
	
	protected void showObdeTraIsAvailableOnManyPlatformsAlertIfNeeded() {
		String message = getResources().getString(R.string.ALERT_MW_WITH_SYNC);
		
		ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(this);
		actionSheet.setButtonTitles(new int[]{R.string.BTN_REMIND_ME_LATER, R.string.BTN_OPEN_WEBSITE, R.string.BTN_DISMISS});
		actionSheet.setOnActionSheetListener(mwAvailableOnMultiplePlatformsActionSheetListener);
		actionSheet.setTag("CUSTOM");
		
		// Set before show so a notification arriving while the dialog is up does not open a second
		// one; the dismiss listener resets it.
		isAlertTellUserAboutSyncDialogDisplayed = true;
		
		dialogMultiplePlatforms = new AlertDialog.Builder(this)
				.setTitle(message)
				.setView(actionSheet)
				.show();
		
		dialogMultiplePlatforms.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				isAlertTellUserAboutSyncDialogDisplayed = false;
				dialogMultiplePlatforms.dismiss();
			}
		});
	}
	
	private class MwAvailableOnMultiplePlatformsActionSheetListener implements ActionSheetLikeViewButtons.OnActionSheetListener {
		@Override
		public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
			// Button 0 keeps the alert for later by raising the transaction threshold by 10.
			// Buttons 1 and 2 mark it dismissed so the condition check stops showing it, and
			// button 1 also opens the website. Every branch closes the dialog.
			if(buttonIndex == 0) {
				ObdeTraManager.sharedManager().increaseTransactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlertByNextCountOfTransactions(10);
			}
			else if(buttonIndex == 1) {
				ObdeTraManager.sharedManager().setDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert(true);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://budgetapp.example"));
				startActivity(intent);
			}
			else if(buttonIndex == 2) {
				ObdeTraManager.sharedManager().setDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert(true);
			}
			dialogMultiplePlatforms.dismiss();
		}
		@Override
		public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
			dialogMultiplePlatforms.dismiss();
		}
	}	
	
	/**
	 * Only the positive button acts, opening the app's store page through ACTION_VIEW; every other
	 * button just closes the dialog.
	 */
	protected class DemoDialogListener implements DialogInterface.OnClickListener {
		 	public void onClick(DialogInterface dialog, int buttonIndex) {
		        switch (buttonIndex) {
		            case DialogInterface.BUTTON_POSITIVE:
				      	Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obdetra.androidphone"));
						startActivity(intent);
		            default:
		                break;
		        }
		 	}
	}	
	
	/**
	 * Static so callers without an activity instance can ask whether the lock is currently
	 * showing.
	 */
	public static boolean isPasswordScreenVisible(){
		return ProtectedActivity.passwordScreenVisible;
	}
	
}
