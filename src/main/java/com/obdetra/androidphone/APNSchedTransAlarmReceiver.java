/*
 * Posts one notification from a background IntentService, built from the app name and a message
 * string resource, but only when the app's own process is not in the foreground. onHandleIntent
 * checks foreground state through ActivityManager, then picks one of three builders by API level.
 * Below API 11 it uses the Notification constructor with setLatestEventInfo. From API 11 to 15 it
 * uses Notification.Builder with getNotification. From API 16 on it uses Builder.build, plus a
 * "scheduled" channel on Android 8 and later. Every path posts with id 0, and tapping the
 * notification opens ObdeTraActivity and clears it.
 */
package com.obdetra.androidphone;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdetra.libmoneywiz.Utils.Log;

import java.util.List;

public class APNSchedTransAlarmReceiver extends IntentService
{
    public APNSchedTransAlarmReceiver()
    {
		// IntentService uses this name for its worker thread.
		super("ObdeTraPhoneAPNService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	Log.e("APN", "received the alarm: " + intent.getDataString());
    	// The time is taken once, before branching, so whichever style runs shows when the intent
    	// was received.
    	long when = System.currentTimeMillis();
    	// If the app's process is in the foreground, the intent is only logged and nothing is
    	// posted.
    	if (appIsInBackground())
    	{
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    		{
    			Log.e("APN", "deliverAlertOldStyle");
    			deliverAlertOldStyle(when);
    		}
    		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < 16)
    		{
    			Log.e("APN", "deliverAlertNewStyle");
    			deliverAlertNewStyle(when);
    		}
    		else
    		{
    			Log.e("APN", "deliverAlertCurrentStyle");
    			deliverAlertCurrentStyle(when);
    		}
    	}
    }
    
    /**
     * Returns false only when a running process whose name equals the package name exactly has
     * IMPORTANCE_FOREGROUND. Processes with other names, such as a name with a ":suffix", do not
     * count.
     */
    private boolean appIsInBackground()
    {
    	boolean isInBackground = true;
    	String myPackage = getPackageName();
		ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procInfos = mActivityManager.getRunningAppProcesses();
		for (RunningAppProcessInfo runningAppProcess : procInfos)
		{								
			if (runningAppProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				if (runningAppProcess.processName.equals(myPackage))
					isInBackground = false;
			}								
		}
		return isInBackground;
    }

    @SuppressWarnings("deprecation")
	private void deliverAlertOldStyle(long when)
    {
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    	Notification notification = new Notification(R.drawable.ic_launcher, getResources().getString(R.string.app_name), when);
    	notification.defaults |= Notification.DEFAULT_SOUND;
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;

    	Intent notificationIntent = new Intent(this, ObdeTraActivity.class);
    	// Request code 0 with no flags, so each call resolves to the same PendingIntent for
    	// ObdeTraActivity.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	
    	// The format string gets an empty argument, which can leave two spaces where the
    	// placeholder was. replace collapses each pair, so "Item %s is waiting" becomes "Item  is
    	// waiting" and then "Item is waiting".
    	notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), String.format(getResources().getString(R.string.APN_MSG_A_ST_WAITING_FOR_EXECUTION),"").replace("  ", " "), contentIntent);
        
        // All three styles use id 0, so a new alert replaces the previous one instead of stacking.
        nm.notify(0, notification);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void deliverAlertNewStyle(long when)
    {
    	Intent notificationIntent = new Intent(this, ObdeTraActivity.class);
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    	Builder builder = new Notification.Builder(this);
    	builder.setContentTitle(getResources().getString(R.string.app_name));
    	builder.setContentText(String.format(getResources().getString(R.string.APN_MSG_A_ST_WAITING_FOR_EXECUTION),"").replace("  ", " "));
    	builder.setSmallIcon(R.drawable.ic_launcher);
    	builder.setContentIntent(contentIntent);
    	builder.setAutoCancel(true);
    	builder.setWhen(when);
    	// getNotification is used because build() only exists from API 16, and this path runs on
    	// API 11 to 15.
    	Notification n = builder.getNotification(); 
    	// Sound is added by OR-ing into defaults after building, which keeps any defaults already
    	// set.
    	n.defaults |= Notification.DEFAULT_SOUND;
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.notify(0, n);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void deliverAlertCurrentStyle(long when)
    {
    	Intent notificationIntent = new Intent(this, ObdeTraActivity.class);
    	// FLAG_IMMUTABLE stops the intent from being altered by whoever fires the PendingIntent.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Since Android 8 a notification shows only in a channel.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    		notificationManager.createNotificationChannel(new NotificationChannel("scheduled", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

    	// The channel id must match the "scheduled" channel created just above. On API 16 to 25
    	// the builder takes no channel.
    	Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "scheduled") : new Notification.Builder(this))
        	.setContentTitle(getResources().getString(R.string.app_name))
        	.setContentText(String.format(getResources().getString(R.string.APN_MSG_A_ST_WAITING_FOR_EXECUTION),"").replace("  ", " "))
        	.setSmallIcon(R.drawable.ic_launcher)
        	.setContentIntent(contentIntent)
        	.setAutoCancel(true)
        	.setWhen(when).build();
    	// Same as the older paths: sound is OR-ed into defaults after build so the other default
    	// bits stay.
    	n.defaults |= Notification.DEFAULT_SOUND;
    	notificationManager.notify(0, n);
    }
}
