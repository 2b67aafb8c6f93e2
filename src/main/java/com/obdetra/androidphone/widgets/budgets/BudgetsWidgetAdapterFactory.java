/*
 * Builds the rows of the budgets widget list. onDataSetChanged reloads the user's budgets into
 * budgetsArray, and getCount and getViewAt read that list to make one RemoteViews row per budget.
 * Each row carries a fill-in intent with the budget id, plus the account id when exactly one
 * account is monitored. After each reload a broadcast reports whether any budgets exist.
 */
package com.obdetra.androidphone.widgets.budgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BudgetsWidgetAdapterFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context = null;
	/**
	 * Empty until onDataSetChanged runs, so getCount returns 0 before the first reload.
	 */
	private List<Budget>	budgetsArray;

	public BudgetsWidgetAdapterFactory(Context ctxt, Intent intent) {
		this.context = ctxt;
	    budgetsArray = new ArrayList<Budget>();
	}
	
	@Override
	public int getCount() {
		return budgetsArray.size();
	}

	@Override
	public long getItemId(int index) {
		// The row position serves as the item id, so hasStableIds reports false.
		return index;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.cell_widget_budget);
		
	    Budget budget = budgetsArray.get(position);
	    
	    row.setTextViewText(R.id.budgetNameLabel, budget.getName());
	    
	    String balanceStr = NumberFormatHelper.formatSideBarBalance(budget.getOpeningBalance(), budget.getCurrencyName());
	    row.setTextViewText(R.id.budgetBalanceLabel, String.format( "%s %s", balanceStr,
	    		ObdeTraManager.sharedManager().getSignFromCurrencyCode(budget.getCurrencyName())));
	    
	    double budgetExpenses = Double.valueOf(ObdeTraManager.sharedManager().budgetExpenses(budget));
	    // Expenses as a truncated percentage of getBalance: 150 against 200 gives 75, while 300
	    // against 200 gives 150, past the bar maximum of 100.
	    int progressValue = (int)(100.0 * budgetExpenses / budget.getBalance());
	    row.setProgressBar(R.id.budgetProgressView, 100, progressValue, false);
		
	    Intent fillInIntent = new Intent();
	    fillInIntent.putExtra(BudgetsWidgetProvider.EXTRA_BUDGET, budget.getId());
	    // The provider forwards an account to the withdraw screen only if this extra is present.
	    if (budget.accountsToMonitor().size() == 1){
	    	fillInIntent.putExtra(BudgetsWidgetProvider.EXTRA_ACCOUNT, budget.accountsToMonitor().get(0).getId());
	    }
	    // Merged on click into the template the service sets on tblData, so the broadcast reaches
	    // the provider as ACTION_CLICK with these extras.
	    row.setOnClickFillInIntent(R.id.viewParent, fillInIntent);
		
		return row;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onCreate() {		
	}

	@Override
	public void onDataSetChanged() {
		// Without a recorded context, the shared manager is initialized with this one before the
		// budgets are read.
		if (AppDelegate.currentContext == null){
			AppDelegate.currentContext = context;
			ObdeTraManager.sharedManager().complexInit();
			ObdeTraManager.sharedManager().getUser();
		}
		
		budgetsArray.clear();	    
		budgetsArray.addAll(ObdeTraManager.sharedManager().getUser().getBudgets());
	    
	    if (context != null){
	    	boolean hasData = (budgetsArray.size() > 0);
	    	
	    	Intent intent = new Intent();
	    	intent.setAction("MWM_BROADCAST_BUDGETS_HAS_DATA");
	    	intent.putExtra(BudgetsWidgetProvider.EXTRA_HAS_DATA, hasData);
	    	
	    	context.sendBroadcast(intent);
	    }
	}

	@Override
	public void onDestroy() {
	}
}
