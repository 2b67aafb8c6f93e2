/*
 * Application subclass that holds process-wide static state: the context that other code reads
 * through getContext, the service class used to build alarm intents, and fixed names and flags.
 * initializeDB touches the sync configuration, the sync service and the database layer in that
 * order. appIsInBackground asks ActivityManager whether this package's process is in the
 * foreground.
 */
package com.obdetra.libmoneywiz;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;

import java.util.List;

public class AppDelegate extends Application {
	
	//default context
	public static Context currentContext = null;
	
	//define android package name
	public static final String packageName = "com.obdetra.libmoneywiz";
	
	//define library app preferences name
	public static final String PREFFS_NAME = "MW_PREFFS";
	
	// default Push notification listener class
	public static Class<?> currentAPNClass = null;
	
	public static final boolean DEMO_APPSTORE_VERSION = false;
	
	public AppDelegate() {

		Log.e("AppDelegate lib", "AppDelegate constructor");
	}

	/**
	 * Returns application default context
	 */
	public static Context getContext() {
        // Returns null until some code assigns currentContext, as the widget service does on
        // start.
        return currentContext;
    }
	
	/**
	 * Touches the global sync config, then the sync service, and only then the database layer.
	 */
	public static void initializeDB() {		
		
		// init global sync service config
    	SyncService.SyncServiceGlobalConfig.sharedGlobalConfig();

    	// init sync service
    	SyncService.sharedSyncService();  
    	
    	// call DatabaseLayer for first time to init database
    	DatabaseLayer.getSharedLayer();		
	}
	
	public static String deviceType() {
		return "Android";
	}

	public static String uniqueDeviceIdentifier() {

		// Calls getContext, so a null currentContext makes this throw NullPointerException.
		return android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
	}	
	
	public static int APP_VERSION_CURRENT_INT()
	{
		return 153;
	}
	
	public static boolean appIsInBackground()
	{
		// Without a context, the app is treated as being in the background.
		if(currentContext != null)
		{
			boolean isInBackground = true;
			String packageName = currentContext.getPackageName();
		    ActivityManager am = (ActivityManager) currentContext.getSystemService(Context.ACTIVITY_SERVICE);
		    List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		    for (RunningAppProcessInfo processInfo : runningProcesses) {
		        if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		            // Only a foreground process whose name equals the package name counts, so a
		            // process of this app with a suffixed name doesn't.
		            if (processInfo.processName.equals(packageName)) {
		                isInBackground = false;
		            }
		        }
		    }
		    return isInBackground;
		}
		else return true;
	}

}
