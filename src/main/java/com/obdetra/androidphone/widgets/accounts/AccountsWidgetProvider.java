/*
 * Receives the broadcasts for the accounts list widget. An ACTION_CLICK coming from a row button
 * opens a new expense or income transaction screen for that row's account. An accounts-changed
 * broadcast, or a system update, restarts AccountsWidgetService so the widget layouts are rebuilt
 * and the host reloads the list from AccountWidgetAdapterFactory. The public constants are the
 * action and extra keys shared with that service and factory.
 */
package com.obdetra.androidphone.widgets.accounts;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.obdetra.androidphone.CreateEdit.Transactions.Income.DepositTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.R;

@SuppressLint("NewApi")
public class AccountsWidgetProvider extends AppWidgetProvider {
	/**
	 * Set by AccountsWidgetService as the action of the list's click template.
	 */
	public static final String ACTION_CLICK = "com.obdetra.androidphone.accounts.ACTION_CLICK";
	/**
	 * Key for the account id placed in each row's fill-in intents.
	 */
	public static final String EXTRA_ACCOUNT = "com.obdetra.androidphone.Account";
	/**
	 * Key for the boolean that the factory broadcasts after loading accounts.
	 */
	public static final String EXTRA_HAS_DATA = "com.obdetra.androidphone.Account.extra.has_data";
	/**
	 * The presence of this key marks a click on the expense button.
	 */
	public static final String EXTRA_ACTION_EXPENSE = "com.obdetra.androidphone.accounts.EXPENSE.ACTION_CLICK";
	/**
	 * The presence of this key marks a click on the income button, which changes the screen that
	 * opens.
	 */
	public static final String EXTRA_ACTION_INCOME = "com.obdetra.androidphone.accounts.INCOME.ACTION_CLICK";

    @Override
    public void onEnabled(Context context) {
    	// triggers on first, not on second+
    }
    
	
	 /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     * Opens a new expense or income transaction for the clicked account,
     * or refreshes the widget when the accounts have changed.
     *
     * @param context The context in which the receiver is running.
     * @param intent The intent being received.
     */
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// For row clicks, the action comes from the template and the extras come from the clicked
		// button's fill-in intent.
		String action = intent.getAction();
		
		if (action.equals(ACTION_CLICK)) {
			Intent newTransaction = new Intent(context, WithdrawTransactionViewActivity.class);
			// The expense screen is the default. The screen switches to deposit only when the
			// income key is present, whatever its value.
			if (intent.hasExtra(EXTRA_ACTION_INCOME)) newTransaction.setClass(context, DepositTransactionViewActivity.class);
			
			// A missing account id becomes 0.
			long accountIdToUse = intent.getLongExtra(EXTRA_ACCOUNT, 0);
			
			newTransaction.putExtra("transactionAccountId", accountIdToUse);
			
	        // A receiver has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
	        // start an activity from here.
	        newTransaction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(newTransaction);
		}
		else if(intent.getAction().equals("MWM_BROADCAST_ACCOUNTS_CHANGED")) {
			updateWidget(context);
		}
		else if(intent.getAction().equals("MWM_BROADCAST_ACCOUNTS_HAS_DATA")) {
		}
		
		// Passing the intent to super lets AppWidgetProvider route standard widget actions to
		// callbacks such as onUpdate.
		super.onReceive(context, intent);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateWidget(context);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	private void updateWidget(Context context) {
		// List-backed widget collections are only available from Honeycomb onward, so older
		// versions skip the refresh.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
    		ComponentName thisWidget = new ComponentName(context, AccountsWidgetProvider.class);
    		int[] appIds = mgr.getAppWidgetIds(thisWidget);
    		
    		Intent intentUpdate = new Intent(context.getApplicationContext(), AccountsWidgetService.class);
    		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appIds);
    		context.startService(intentUpdate);
    		
    		// Marking tblData as changed makes the host call onDataSetChanged on each widget's
    		// factory, which reloads the accounts.
    		mgr.notifyAppWidgetViewDataChanged(appIds, R.id.tblData);
    		RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_accounts);
    		mgr.updateAppWidget(appIds, widget);
    	}
	}
}
