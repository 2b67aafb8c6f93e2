package com.obdetra.androidphone.widgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Net-worth home-screen widget. The drawing is done by UpdateNetWorthWidgetService.
 */
public class NetWorthWidgetProvider extends AppWidgetProvider {
	 /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     * Refreshes the widget when the net worth has changed.
     *
     * @param context The context in which the receiver is running.
     * @param intent The intent being received.
     */
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// The app's own change broadcast triggers a refresh. Every action, this one included,
		// still goes to super.onReceive, which dispatches onUpdate for the system update
		// broadcast.
		if (intent.getAction().equals("MWM_BROADCAST_NETWORTH_CHANGED")) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            updateWidget(context, mgr);
		}
		
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateWidget(context, appWidgetManager);
	}
	
	/**
	 * All instances of this widget are refreshed together, whichever ids triggered the call. The
	 * full id list is passed to the service.
	 */
	private void updateWidget(Context context, AppWidgetManager appWidgetManager) {
		ComponentName thisWidget = new ComponentName(context, NetWorthWidgetProvider.class);
		int[] appIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		Intent intentUpdate = new Intent(context.getApplicationContext(), UpdateNetWorthWidgetService.class);
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appIds);
		context.startService(intentUpdate);
	}
}
