/*
 * Builds and pushes the scheduled-transactions home-screen widget, and supplies the factory that
 * fills its list. Each start first initializes the shared manager while AppDelegate.currentContext
 * is still null and reapplies the stored language. Then, for every widget id in the intent, it
 * builds widget_scheduled views, binds the list to this same service and sets lblNoData as the
 * empty view. onGetViewFactory then serves the rows once the system binds for that list.
 */
package com.obdetra.androidphone.widgets.scheduled;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;

@SuppressLint("NewApi")
public class ScheduledWidgetService extends RemoteViewsService {

    @Override
    public void onStart(Intent intent, int startId) {
    	
    	//initiate obdetra manager
    	if(AppDelegate.currentContext == null){
    		// The field is set first because AppDelegate.getContext returns it; later starts find
    		// it non-null and skip the whole initialization.
    		AppDelegate.currentContext = getApplicationContext();
    		ObdeTraManager.sharedManager().complexInit();
    		ObdeTraManager.sharedManager().getUser();
    	}
		
    	// Reads the code at the current language index and stores it again before any widget
    	// string below is resolved.
    	String languageCode = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
		LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(languageCode);
    	
    	AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
    	
		// A null intent stops here, after initialization and language setup have already run.
		if(intent == null) return;

    	int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    	
    	//refresh widget
		Context context = getApplicationContext();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			for (int i=0; i<allWidgetIds.length; ++i) 
	        {
	        	// Points at this service, so the list's rows come from onGetViewFactory.
	        	Intent adapterIntent = new Intent(context, ScheduledWidgetService.class);        	
	            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_scheduled);

	            //if no data was found
	            remoteViews.setTextViewText(R.id.lblNoData, String.format("%s: %s", context.getResources().getString(R.string.LBL_SCHEDULED), context.getResources().getString(R.string.LBL_NA)));	            
	            
	            // API 14 and later use the two-argument form; 11 to 13 use the form that also
	            // takes the widget id.
	            if(Build.VERSION.SDK_INT >= 14)
	            {
	            	remoteViews.setRemoteAdapter(R.id.tblData, adapterIntent);
	            }
	            else if(Build.VERSION.SDK_INT >= 11)
	            {
	            	remoteViews.setRemoteAdapter(allWidgetIds[i], R.id.tblData, adapterIntent);
	            }
	        	
	            // The empty view is displayed when the collection has no items.
	            remoteViews.setEmptyView(R.id.tblData, R.id.lblNoData);
	           
	            if(Build.VERSION.SDK_INT >= 11){
	            	mgr.updateAppWidget(allWidgetIds[i], remoteViews);
	            }            
	        }
		}	 	
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each bind gets a new factory built from the application context and the adapter intent.
		return new ScheduledWidgetAdapterFactory(this.getApplicationContext(), intent);
	}

}
