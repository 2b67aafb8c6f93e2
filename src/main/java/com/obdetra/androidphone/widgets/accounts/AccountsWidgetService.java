/*
 * Plays two roles for the accounts widget. When bound, it hands the widget host an
 * AccountWidgetAdapterFactory to fill the list. When started with widget ids, it first initializes
 * the shared manager if needed and reapplies the saved language. It then builds each widget's
 * layout: an empty-list label, a remote adapter that points back to this service, and a click
 * template that broadcasts ACTION_CLICK to AccountsWidgetProvider.
 */
package com.obdetra.androidphone.widgets.accounts;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;

@SuppressLint("NewApi")
public class AccountsWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each distinct adapter intent gets its own factory, which starts with an empty list until
		// onDataSetChanged runs.
		return(new AccountWidgetAdapterFactory(getApplicationContext(), intent));
	}
	
	@Override
	public void onStart(Intent startIntent, int startId) {
		// The service can run without the app having started, so the shared context and manager
		// are set up first.
		if(AppDelegate.currentContext == null) {
			AppDelegate.currentContext = getApplicationContext();
			
			ObdeTraManager.sharedManager().complexInit();
			ObdeTraManager.sharedManager().getUser();
		}
		
		// This makes the label strings below follow the user's stored language.
		String currentLanguage = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(
		        LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
		LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(currentLanguage);
		
		AppWidgetManager gm = AppWidgetManager.getInstance(this.getApplicationContext());
		 
		// Filling in RemoteViews widget
		if (startIntent != null) {
		 
		    // These ids come from AccountsWidgetProvider.updateWidget and cover every accounts
		    // widget instance.
		    int[] widgetIds = startIntent
		            .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		     
		    Context context = getApplicationContext();
		    for (int i = 0; i < widgetIds.length; i++) {
		    	// Getting an intent to launch this service to populate our ListViews.
		        Intent remoteAdapter = new Intent(context, AccountsWidgetService.class);
		        remoteAdapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
		        // This will force the intent to populate a new factory per widget.
		        remoteAdapter.setData(Uri.parse(remoteAdapter.toUri(Intent.URI_INTENT_SCHEME)));
		        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_accounts);
				// The label text is the accounts title and the not-available string joined by a
				// colon, shown only while the list is empty.
				widget.setTextViewText(R.id.lblNoData, 
						String.format("%s: %s", 
								context.getResources().getString(R.string.LBL_ACCOUNTS), 
								context.getResources().getString(R.string.LBL_NA)
							));

			    // Binding the service to populate the widget
		        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		        	// The two-argument form exists from API 14. API 11 to 13 need the widget id in
		        	// the call, and older versions bind no adapter.
		        	widget.setRemoteAdapter(R.id.tblData, remoteAdapter);
				} else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					widget.setRemoteAdapter(widgetIds[i], R.id.tblData, remoteAdapter);
				}
		        
		        widget.setEmptyView(R.id.tblData, R.id.lblNoData);
			    
		        // Setting up listener per item
				Intent onClickIntent = new Intent(context, AccountsWidgetProvider.class);
				onClickIntent.setAction(AccountsWidgetProvider.ACTION_CLICK);
				onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
				// The data URI makes each widget's PendingIntent distinct, so FLAG_UPDATE_CURRENT
				// does not overwrite another widget's extras.
				onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
				PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context,
						0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				widget.setPendingIntentTemplate(R.id.tblData, onClickPendingIntent);
				
				gm.updateAppWidget(widgetIds[i], widget);
		    }
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns the RemoteViewsService binder, through which the host obtains the
		// factory from onGetViewFactory.
		return super.onBind(intent);
	}
}
