/*
 * Drives the budgets widget: it refreshes every instance on system updates, on
 * MWM_BROADCAST_BUDGETS_CHANGED and on time or date changes, and turns row clicks into the
 * withdraw screen. updateWidget starts BudgetsWidgetService with all instance ids, then notifies
 * that the tblData list data changed so the adapter factory reloads. Clicks arrive as ACTION_CLICK
 * from the template the service installs, with budget and account extras filled in per row by the
 * factory.
 */
package com.obdetra.androidphone.widgets.budgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.R;

public class BudgetsWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_CLICK = "com.obdetra.androidphone.budgets.ACTION_CLICK";
    public static final String EXTRA_HAS_DATA = "com.obdetra.androidphone.Budgets.extra.has_data";
    public static final String EXTRA_BUDGET = "com.obdetra.androidphone.Budget";
    public static final String EXTRA_ACCOUNT = "com.obdetra.androidphone.Account";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
    	updateWidget(context);
    	
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	final String action = intent.getAction();    	
    	
        if (action.equals(ACTION_CLICK)) {
        	Intent withdrawIntent = new Intent(context, WithdrawTransactionViewActivity.class);
        	
        	// A missing budget id becomes 0.
        	long budgetId = intent.getLongExtra(EXTRA_BUDGET, 0l);
        	withdrawIntent.putExtra("transactionBudgetId", budgetId);
        	
        	// Present only for budgets that monitor exactly one account, so other budgets open the
        	// withdraw screen with no account preset.
        	if (intent.hasExtra(EXTRA_ACCOUNT)){
        		long accountId = intent.getLongExtra(EXTRA_ACCOUNT, 0l);
        		withdrawIntent.putExtra("transactionAccountId", accountId);
        	}        	
        	// Needed because the activity is started from a receiver, not from an activity
        	// context.
        	withdrawIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(withdrawIntent);
        }
        else if (intent.getAction().equals("MWM_BROADCAST_BUDGETS_CHANGED")) {
        	updateWidget(context);
        }
        else if (action.equals("MWM_BROADCAST_BUDGETS_HAS_DATA")){
        }
        else if (action.equals(Intent.ACTION_TIME_CHANGED)
	        || action.equals(Intent.ACTION_DATE_CHANGED))
        {
        	updateWidget(context);
        }
    	
        // The base class dispatches the standard widget actions, such as the update broadcast that
        // reaches onUpdate.
        super.onReceive(context, intent);
    }
    
    @SuppressLint("NewApi")
	private void updateWidget(Context context){
    	// Below Honeycomb nothing is refreshed.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context, BudgetsWidgetProvider.class);
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			
			Intent intentUpdate = new Intent(context.getApplicationContext(), BudgetsWidgetService.class);
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
			
			context.startService(intentUpdate);
			// Triggers the factory's onDataSetChanged for the list of every instance.
			appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds, R.id.tblData);
			
			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_budget);
			// The service's per-instance update is what binds the adapter, empty view and click
			// template to this layout.
			appWidgetManager.updateAppWidget(allWidgetIds, widget);
    	}    	
    }
}
