/*
 * Serves the budgets widget in two roles. onGetViewFactory hands the host a
 * BudgetsWidgetAdapterFactory for each list binding, and onStart, reached through the provider's
 * startService call, builds the widget_budget layout for every instance id in the intent. For each
 * instance it binds tblData to this service, sets lblNoData as the empty view and installs a
 * broadcast template that sends ACTION_CLICK to BudgetsWidgetProvider. Shared app state is
 * initialized first if no context is recorded.
 */
package com.obdetra.androidphone.widgets.budgets;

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
public class BudgetsWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new BudgetsWidgetAdapterFactory(getApplicationContext(), intent);
	}
	
	@Override
	public void onStart (Intent intent, int startId){
		if (AppDelegate.currentContext == null){
			AppDelegate.currentContext = getApplicationContext();
			ObdeTraManager.sharedManager().complexInit();
			ObdeTraManager.sharedManager().getUser();
		}
		
		// Reapplies the language code found at the current index of the language manager's code
		// list.
		String languageCode = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(
				LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
		LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(languageCode);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		
	    // A null intent skips all per-instance work.
	    if (intent != null){
		    int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		    Context context = getApplicationContext();
		
			for (int i = 0; i < appWidgetIds.length; i++)
			{								
				Intent svcIntent = new Intent(context, BudgetsWidgetService.class);
				svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
	
				// Extras are ignored when intents are compared, so encoding the intent into its
				// data URI keeps each instance's adapter binding distinct.
				svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
				
				RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_budget);
				widget.setTextViewText(R.id.lblNoData, 
						String.format("%s: %s",
								context.getResources().getString(R.string.LBL_BUDGETS),
								context.getResources().getString(R.string.LBL_NA))
						);
				
				// API 14 and later use the two-argument form; 11 to 13 need the instance id as
				// well.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					widget.setRemoteAdapter(R.id.tblData, svcIntent);
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					widget.setRemoteAdapter(appWidgetIds[i], R.id.tblData, svcIntent);
				}
				widget.setEmptyView(R.id.tblData, R.id.lblNoData);
	
				Intent onClickIntent = new Intent(context, BudgetsWidgetProvider.class);
				onClickIntent.setAction(BudgetsWidgetProvider.ACTION_CLICK);
				onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				
				// The same data URI keeps one pending intent per instance, since all use request
				// code 0 with FLAG_UPDATE_CURRENT.
				onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
				// Mutable so each row's fill-in intent can add its extras on click.
				PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				widget.setPendingIntentTemplate(R.id.tblData, onClickPendingIntent);
	
				appWidgetManager.updateAppWidget(appWidgetIds[i], widget);			
			}		
	    }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}
}
