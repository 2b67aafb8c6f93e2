/*
 * Drives the scheduled-transactions widget: on system updates, MWM_BROADCAST_SCHEDULED_CHANGED and
 * time or date changes, updateWidget starts ScheduledWidgetService with every instance id,
 * notifies that the tblData list data changed so the list factory reloads, and pushes the
 * widget_scheduled layout to all instances. Unlike the budgets provider it handles no click
 * action.
 */
package com.obdetra.androidphone.widgets.scheduled;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.obdetra.androidphone.R;

public class ScheduledWidgetProvider extends AppWidgetProvider {
	public static final String EXTRA_HAS_DATA = "com.obdetra.androidphone.Scheduled.extra.has_data";
	
    @SuppressLint("NewApi")
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {         	
    	
    	updateWidget(context);
    	
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @SuppressLint("NewApi")
	@Override
    public void onReceive(Context context, Intent intent) {
    	final String action = intent.getAction();
    	
    	if (action.equals("MWM_BROADCAST_SCHEDULED_CHANGED")) {
        	updateWidget(context);
    	}
    	else if (action.equals("MWM_BROADCAST_SCHEDULED_HAS_DATA")){
    		
    	}
    	else if (action.equals(Intent.ACTION_TIME_CHANGED)
	        || action.equals(Intent.ACTION_DATE_CHANGED))
        {
        	// A time or date change matters because the factory splits handlers against the
        	// current date.
        	updateWidget(context);
        }
    	
    	// The base class dispatches the standard widget actions, including the update broadcast
    	// that reaches onUpdate.
    	super.onReceive(context, intent);
    }
    
    @SuppressLint("NewApi")
	private void updateWidget(Context context){
    	// Below Honeycomb nothing is refreshed.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){    	
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context, ScheduledWidgetProvider.class);
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			
			Intent intentUpdate = new Intent(context.getApplicationContext(), ScheduledWidgetService.class);
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
			
			context.startService(intentUpdate);
			// Triggers onDataSetChanged on the list factory of each instance.
			appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds, R.id.tblData);
			
			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_scheduled);
			appWidgetManager.updateAppWidget(allWidgetIds, widget);
    	}
    }
}
