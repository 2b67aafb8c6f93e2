/*
 * Redraws every net worth home-screen widget whose id arrives in the start intent, then stops
 * itself. If the app's shared context is not yet set, it first initializes the shared manager. It
 * reapplies the saved language, computes the net worth total in the user's default currency, and
 * writes a titled label into each widget. Tapping a widget broadcasts an update to
 * NetWorthWidgetProvider, which starts this service again.
 */
package com.obdetra.androidphone.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class UpdateNetWorthWidgetService extends Service {
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		// A widget can start this service while the app is not running, so the manager must be
		// initialized before any user data is read.
		if(AppDelegate.currentContext == null) {
			AppDelegate.currentContext = getApplicationContext();
			
			ObdeTraManager.sharedManager().complexInit();
			ObdeTraManager.sharedManager().getUser();
		}
		
		// Reapplying the stored language code keeps the resource strings used below in the user's
		// chosen language.
		String currentLanguage = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(
		        LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
		LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(currentLanguage);
		
		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

			User user = ObdeTraManager.sharedManager().getUser();
			String localCurrency = user.getAppSettings().getDefaultCurrency();
			Double total = ObdeTraManager.sharedManager().calculateNetWorthNew();
			String formatedTotalStr = NumberFormatHelper.formatForecastBalance(total, localCurrency);
			String currencySign = ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency);
			
			// These ids are placed in the intent by NetWorthWidgetProvider.updateWidget and cover
			// every instance of that widget.
			int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int widgetId : allWidgetIds) {
					      RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
					        R.layout.widget_networth);
					      // The label shows the title, then a line break, then the formatted total
					      // followed by the currency sign.
					      remoteViews.setTextViewText(R.id.lblNetWorth, String.format("%s:\n%s %s", getResources()
					          .getString(R.string.LBL_NETWORTH_REPORT_TITLE), formatedTotalStr, currencySign));
		
					      Intent clickIntent = new Intent(getApplicationContext(),
					        NetWorthWidgetProvider.class);
		
					      // The tap goes to NetWorthWidgetProvider as a standard widget update, so
					      // its onUpdate starts this service again and the widget refreshes.
					      clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					      clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		
					      // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same
					      // PendingIntent, with its extras overwritten each time. This works
					      // because every copy carries the full id array.
					      PendingIntent pendingIntent = PendingIntent.getBroadcast(
					        getApplicationContext(), 0, clickIntent,
					        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					      remoteViews.setOnClickPendingIntent(R.id.viewParent, pendingIntent);
					      appWidgetManager.updateAppWidget(widgetId, remoteViews);
		    	}
			} catch (NullPointerException e) {
			    // Catching and logging the exception lets stopSelf still run after a failed
			    // refresh.
			    Log.e("UpdateNetWorthWidgetService", "NullPointerException error: " + e, e);
			}
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
