/*
 * Keeps process-wide state for the app's activities in one Application object. The constructor
 * resolves every category icon drawable id by reflection into imgCategoryResourceID and the static
 * categoriesMapResources map. onCreate then sets up Google Analytics, the importer data folder and
 * the reconcile help flag, and adds a sample icon's pixel size to that same map. The remaining
 * members hold in-memory UI state: reconcile, splash and first-load flags, the current importer
 * and report, and three per-type maps of expanded rows. Only the reconcile help flag is read from
 * preferences; everything else starts from its field default on each launch.
 */
package com.obdetra.androidphone;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.obdetra.libmoneywiz.Utils.Log;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

public class AppDelegate extends Application
{
	/**
	 * Number of icon slots; the constructor looks up category_icon_000 through category_icon_191.
	 */
	private final static int ICONS_COUNT = 192; 

	public final static int RESULT_ACTIVITY_FAIL = 10;
	
	private boolean isInReconcileMode = false;
	private boolean reconcileFirstTime = true;
	public static final String CATEGORY_ICON_FILE_NAME = "category_icon_%03d";
	/**
	 * Static, so it is shared by every instance. It holds drawable ids keyed by resource name plus
	 * the "image_width" and "image_height" entries added in onCreate.
	 */
	public static HashMap<String, Integer> categoriesMapResources = new HashMap<String, Integer>();
	
	private boolean shouldShowSplash = true;
	private boolean isFirstTimeLoad = true;
	private static boolean isSyncUpdate = false;
	public static Tracker tracker;
	
	public enum ExpandedObjectType
	{
		Account,
		Budget,
		Report
	}

	private FinanceDataImporter importer;
	
	/**
	 * One map per ExpandedObjectType, keyed by object id, so equal ids of different types never
	 * collide.
	 */
	private HashMap<Long, Long> expandedAccounts = new HashMap<Long, Long>();
	private HashMap<Long, Long> expandedBudgets = new HashMap<Long, Long>();
	private HashMap<Long, Long> expandedReports = new HashMap<Long, Long>();
	
	private static final int INTERNET_CHECKING_TIMEOUT_PERIOD = 5; // in seconds
	
	private CustomReport report;
	
	/**
	 * Indexed by icon number; any slot whose field lookup fails stays 0.
	 */
	public final int[] imgCategoryResourceID = new int[ICONS_COUNT];
	
	@SuppressLint("DefaultLocale")
	public AppDelegate()
	{
		super();
		// For each index, for example 7, the name "category_icon_007" is built and the static
		// R.drawable field of that name is read. A missing field throws, gets logged, and leaves
		// that slot 0 with no map entry.
		for(int i = 0; i< ICONS_COUNT; i++)
		{
			
			try
			{
				String resourceName = String.format(CATEGORY_ICON_FILE_NAME, i);
				Field field = R.drawable.class.getField(resourceName);
				imgCategoryResourceID[i] = field.getInt(null);
				categoriesMapResources.put(resourceName, imgCategoryResourceID[i]);
			}
			catch(Exception e)
			{
				Log.e("error", "Failure to get drawable id.", e);
			}
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		GAServiceManager.getInstance().setLocalDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.getTracker("UA-00000000-0");
		
		//SET GLOBAL PARAMS	
    	FinanceDataImporterFactory.FOLDER_APP_DATA = getFilesDir().getParent() + "/";
    	
		// The default is true, so on a fresh install the reconcile help counts as not yet seen.
		this.setReconcileFirstTime(getSharedPreferences("MW_PREFFS", MODE_PRIVATE).getBoolean("ReconcileHelpScreenFirstTime", true));
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only the dimensions are read and no bitmap is allocated. Icon
		// 010 serves as the size reference for all icons.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.category_icon_010, options);
		
		AppDelegate.categoriesMapResources.put("image_width", options.outWidth);
		AppDelegate.categoriesMapResources.put("image_height", options.outHeight);
	}
	
	public boolean isInReconcileMode()
	{
		return isInReconcileMode;
	}

	public void setInReconcileMode(boolean isInReconcileMode)
	{
		this.isInReconcileMode = isInReconcileMode;
	}

	public boolean isReconcileFirstTime()
	{
		return reconcileFirstTime;
	}

	public void setReconcileFirstTime(boolean reconcileFirstTime)
	{
		this.reconcileFirstTime = reconcileFirstTime;
	}

	public static boolean isSyncInProgress()
	{
		return AppDelegate.isSyncUpdate;
	}

	public void setImporter(FinanceDataImporter importer)
	{
		this.importer = importer;
	}
	
	public FinanceDataImporter getImporter()
	{
		return importer;
	}

	public CustomReport getReport()
	{
		return report;
	}

	public void setReport(CustomReport report)
	{
		this.report = report;
	}

	private boolean checkInternetNowIsAvailable;
	
	private boolean instantExitFromInternetCheck;

	/**
	 * isInternetAvailable runs synchronously and sets instantExitFromInternetCheck to true before
	 * returning. So the loop condition is already false at its first test, and the method returns
	 * the connectivity result at once, well within the 5-second limit.
	 */
	public boolean isInternetAvailableWithMaxTimeout()
	{
		checkInternetNowIsAvailable = false;
		instantExitFromInternetCheck = false;
		Date startTimeOfCheck = new Date();
		isInternetAvailable();
		while (!checkInternetNowIsAvailable && !instantExitFromInternetCheck && new Date().getTime() - startTimeOfCheck.getTime() < INTERNET_CHECKING_TIMEOUT_PERIOD * 1000)
		{
			Thread tinner = new Thread()
			{
				public void run()
				{
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						
					}
				}
			};
		}
		return checkInternetNowIsAvailable;
	}

	/**
	 * Available means the active network reports connected or connecting. Only the system's
	 * connectivity state is read, and no host is contacted.
	 */
	private void isInternetAvailable()
	{
		checkInternetNowIsAvailable = false;
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
			checkInternetNowIsAvailable = true;
		instantExitFromInternetCheck = true;
	}

	public boolean isDebuggable(Context ctx)
	{
		boolean debuggable = false;
		PackageManager pm = ctx.getPackageManager();
		
		try
		{
		    ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
		    // Any nonzero debuggable bit gives true. If the package lookup throws
		    // NameNotFoundException, the result stays false.
		    debuggable=(0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
		    
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
        
		return debuggable;
	}
	
	public boolean isShouldShowSplash()
	{
		return shouldShowSplash;
	}

	public void setShouldShowSplash(boolean shouldShowSplash)
	{
		this.shouldShowSplash = shouldShowSplash;
	}

	public boolean isFirstTimeLoad()
	{
		return isFirstTimeLoad;
	}

	public void setFirstTimeLoad(boolean isFirstTimeLoad)
	{
		this.isFirstTimeLoad = isFirstTimeLoad;
	}
	
	/**
	 * When isExpanded is true the entry for objectId is removed; when false, expandedObjectId is
	 * stored for it. A second put for the same id overwrites the first.
	 */
	public void putExpandedObject(ExpandedObjectType objectType, Long objectId, Long expandedObjectId, boolean isExpanded)
	{
		switch (objectType)
		{
		case Account:
			if (isExpanded)
				expandedAccounts.remove(objectId);
			else
				expandedAccounts.put(objectId, expandedObjectId);
			break;
		
		case Budget:
			if (isExpanded)
				expandedBudgets.remove(objectId);
			else
				expandedBudgets.put(objectId, expandedObjectId);
			break;
		
		case Report:
			if (isExpanded)
				expandedReports.remove(objectId);
			else
				expandedReports.put(objectId, expandedObjectId);
			break;
		}
	}
	
	/**
	 * An absent entry comes back as 0, so callers never get null. For example, an account id that
	 * was never stored returns 0L.
	 */
	public Long getExpandedObject(ExpandedObjectType objectType, Long objectId)
	{
		Long expandedObject = null;
		switch (objectType)
		{
		case Account:
			expandedObject = expandedAccounts.get(objectId);
			break;
		
		case Budget:
			expandedObject = expandedBudgets.get(objectId);
			break;
		
		case Report:
			expandedObject = expandedReports.get(objectId);
			break;
		}
		if (expandedObject == null)
			expandedObject = (long) 0;
		
		return expandedObject;
	}	
	
	/**
	 * There is no bounds check, so index must be 0 to 191.
	 */
	public int getImgCategoryResourceID(int index)
	{
		return imgCategoryResourceID[index];
	}
	
	/**
	 * Strips ".png" and the prefix, so "category_icon_012.png" becomes "012", which parses to 12.
	 * Text that does not parse falls back to index 0. A parsed number outside 0 to 191 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getImgCategoryResourceID(String name)
	{
		int index = 0;
		String ind = "";
		ind = name.replace(".png", "").replace("category_icon_", "");
		
		try {
			index = Integer.parseInt(ind);
		} catch (Exception e) {
			index = 0;
		}
		
		return imgCategoryResourceID[index];
	}
}
