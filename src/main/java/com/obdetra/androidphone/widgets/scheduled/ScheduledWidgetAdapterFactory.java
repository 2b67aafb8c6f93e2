/*
 * Builds the scheduled-transactions widget list, split into two sections. updateData puts handlers
 * whose first waiting execution falls today or earlier into todayScheduledTransactionsArray and
 * the rest into othersScheduledTransactionsArray, sorting only the latter by the user's saved
 * attribute and direction. getCount and getViewAt then read a flattened sequence: a Today header,
 * the today rows, an All others header, and the other rows. onDataSetChanged runs that reload and
 * broadcasts whether either section has entries.
 */
package com.obdetra.androidphone.widgets.scheduled;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class ScheduledWidgetAdapterFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context = null;
	/**
	 * Handlers due today or overdue, in the order the manager returns them.
	 */
	private List<ScheduledTransactionHandler> todayScheduledTransactionsArray;
	/**
	 * All remaining handlers, including those with no waiting date, sorted in updateData.
	 */
	private List<ScheduledTransactionHandler> othersScheduledTransactionsArray;

	public ScheduledWidgetAdapterFactory(Context ctxt, Intent intent) {
		this.context = ctxt;
	    todayScheduledTransactionsArray = new ArrayList<ScheduledTransactionHandler>();
	    othersScheduledTransactionsArray = new ArrayList<ScheduledTransactionHandler>();
	}
	
	@Override
	public int getCount() {
		// Two header rows are added whenever any handler exists: 2 today and 3 others give 7 rows;
		// with none at all the count is 0.
		return todayScheduledTransactionsArray.size() + othersScheduledTransactionsArray.size() > 0 ? todayScheduledTransactionsArray.size() + othersScheduledTransactionsArray.size() + 2 : 0;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// Headers and transaction rows share this one layout and differ only by visibility, which
		// is why getViewTypeCount returns 1.
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.cell_widget_scheduled);
		
		// today
	    if (position == 0) {			
	    	row.setTextViewText(R.id.dateLabelHeader, context.getResources().getString(R.string.BTN_TODAY));
	    	row.setViewVisibility(R.id.frontView, View.GONE);
	    	row.setViewVisibility(R.id.dateLabelHeader, View.VISIBLE);
	    }
	    // all others
	    else if (position == todayScheduledTransactionsArray.size()+1){
	    	row.setTextViewText(R.id.dateLabelHeader, context.getResources().getString(R.string.LBL_ALL_OTHERS));
	    	row.setViewVisibility(R.id.frontView, View.GONE);
	    	row.setViewVisibility(R.id.dateLabelHeader, View.VISIBLE);
	    }
	    else {
	    	ScheduledTransactionHandler scheduledTransaction;
	    	// With 2 today and 3 others, positions 1 and 2 map to today indexes 0 and 1, and
	    	// positions 4 to 6 map to other indexes 0 to 2.
	    	if (position < todayScheduledTransactionsArray.size()+1){
	    		scheduledTransaction = todayScheduledTransactionsArray.get(position - 1);
	    	}
	    	else {
	    		scheduledTransaction = othersScheduledTransactionsArray.get(position - (todayScheduledTransactionsArray.size()+2));
	    	}
	    	
	    	String strDescription;
			if (scheduledTransaction.getDesc()!=null && scheduledTransaction.getDesc().length()>0){
				strDescription = scheduledTransaction.getDesc();
			}
			else {
				// An empty or missing description shows the description label followed by the none
				// label.
				strDescription = String.format("%s: %s", context.getResources().getString(R.string.BTN_DESCRIPTION), context.getResources().getString(R.string.BTN_NONE));
			}
			
			String strPayee;
			// A null or zero payee id, or a payee with an empty name, shows the payee label with
			// none.
			if (scheduledTransaction!=null && 
				scheduledTransaction.getPayeeId()!=null &&
				scheduledTransaction.getPayeeId()!=0)
			{
				Payee currentReportPayee = ObdeTraManager.sharedManager().getPayeeById(scheduledTransaction.getPayeeId());
				
				if (currentReportPayee.getName()!=null && currentReportPayee.getName().length()>0){
					strPayee = String.format("%s: %s", context.getResources().getString(R.string.BTN_PAYEE), currentReportPayee.getName());
				}
				else {
					strPayee = String.format("%s: %s", context.getResources().getString(R.string.BTN_PAYEE), context.getResources().getString(R.string.BTN_NONE));
				}
			}
			else {
				strPayee = String.format("%s: %s", context.getResources().getString(R.string.BTN_PAYEE), context.getResources().getString(R.string.BTN_NONE));
			}
			
			String strCategory = StringsHelper.transactionCellCategoriesString(scheduledTransaction.categoriesArray());
			
			String strRepeat;
			if (scheduledTransaction.getIsRepeatable()){				
				strRepeat = StringsHelper.labelRepeatEvery(scheduledTransaction.getDurationUnits(), scheduledTransaction.getDuration());
			}
			else {
				strRepeat = context.getResources().getString(R.string.LBL_NOT_REPEATABLE);
			}
			
			String strDate;
			strDate = DateHelper.stringDateValue(scheduledTransaction.firstWaitingExecuteDate());

			String strAmount;
			// Amounts whose absolute value is at most 0.00001 are treated as zero and shown as not
			// available.
			if (java.lang.Math.abs(scheduledTransaction.getAmount().doubleValue()) > 0.00001){
				strAmount = String.format( "%s %s",
						NumberFormatHelper.formatScheduledTransactionCellAmount(scheduledTransaction.getAmount(), scheduledTransaction.getCurrencyName(), scheduledTransaction.transactionType()),
						ObdeTraManager.sharedManager().getSignFromCurrencyCode(scheduledTransaction.getCurrencyName())
						);			
			}
			else {
				strAmount = context.getResources().getString(R.string.LBL_NA);
			}
			
			row.setTextViewText(R.id.descriptionLabel, strDescription);
			row.setTextViewText(R.id.payeeLabel, strPayee);
			row.setTextViewText(R.id.categoriesLabel, strCategory);
			row.setTextViewText(R.id.repeatLabel, strRepeat);
			row.setTextViewText(R.id.dateLabel, strDate);
			row.setTextViewText(R.id.amountLabel, strAmount);
			
		    // Number of waiting executions, shown as a badge when above zero.
		    int budgeNumber = scheduledTransaction.getWaitingExecutesCount();
		    
		    if (budgeNumber > 0){
		    	row.setViewVisibility(R.id.imgBadgeBackground, View.VISIBLE);
		    	row.setViewVisibility(R.id.budgeIconButton, View.VISIBLE);
		    	row.setTextViewText(R.id.budgeIconButton, Integer.toString(budgeNumber));
		    	
		    	// 1 to 9 use the narrow badge background, 10 to 99 the first wide one and 100 or
		    	// more the second wide one.
		    	if (budgeNumber >= 10 && budgeNumber < 100){
					row.setImageViewResource(R.id.imgBadgeBackground, R.drawable.main_menu_button_scheduled_alert_wide_01);
		    	}
				else if (budgeNumber >= 100){
					row.setImageViewResource(R.id.imgBadgeBackground, R.drawable.main_menu_button_scheduled_alert_wide_02);
				}				
				else {
					row.setImageViewResource(R.id.imgBadgeBackground, R.drawable.main_menu_button_scheduled_alert_01);
				}
		    }
		    else {
		    	row.setViewVisibility(R.id.imgBadgeBackground, View.GONE);
		    	row.setViewVisibility(R.id.budgeIconButton, View.GONE);
		    }
			
	    	row.setViewVisibility(R.id.dateLabelHeader, View.GONE);
	    	row.setViewVisibility(R.id.frontView, View.VISIBLE);
	    	// Hides the separator under the last today row, just above the All others header; with
	    	// no today rows this index is the Today header, which never reaches this branch.
	    	if (position == todayScheduledTransactionsArray.size()){
	    		row.setViewVisibility(R.id.imgSeparator1, View.GONE);
	    	}
	    	else {
	    		row.setViewVisibility(R.id.imgSeparator1, View.VISIBLE);
	    	}
	    }
		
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
		// The list fields are refilled before their sizes are read for the broadcast.
		updateData();
	    
	    if (context != null){
	    	boolean hasData = (todayScheduledTransactionsArray.size() + othersScheduledTransactionsArray.size() > 0);
	    	
	    	Intent intent = new Intent();
	    	intent.setAction("MWM_BROADCAST_SCHEDULED_HAS_DATA");
	    	intent.putExtra(ScheduledWidgetProvider.EXTRA_HAS_DATA, hasData);
	    	
	    	context.sendBroadcast(intent);
	    }
	}

	@Override
	public void onDestroy() {
	}
    
    private void updateData(){
		// Without a recorded context, the shared manager is initialized with this one before
		// settings and handlers are read.
		if (AppDelegate.currentContext == null){
			AppDelegate.currentContext = context;
			ObdeTraManager.sharedManager().complexInit();
			ObdeTraManager.sharedManager().getUser();
		}
    	
		AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
		
	    boolean isAscending = appSettings.getScheduledTransactionsHistorySortAsc();
	    String sortByFieldName = appSettings.getScheduledTransactionsHistorySortAttr();
	    // An empty saved attribute falls back to sorting by first waiting execution date.
	    if (sortByFieldName.length()<=0){
	    	sortByFieldName = "firstWaitingExecuteDate";
	    }
	    
		Date transactionsDateToShow = new Date();
		// The split is made against the current date, so it shifts when the day changes; the
		// provider refreshes on date changes.
		transactionsDateToShow = DateHelper.timelessDateFromDate(transactionsDateToShow);		
		
		todayScheduledTransactionsArray.clear();
		
		List<ScheduledTransactionHandler> resultsArray = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();
		for (int i=0; i<resultsArray.size(); i++){
			ScheduledTransactionHandler scheduledTransaction = resultsArray.get(i);
			if (scheduledTransaction.firstWaitingExecuteDate() != null &&
								transactionsDateToShow != null &&
								(DateHelper.isDateEarlierThanDate(scheduledTransaction.firstWaitingExecuteDate(), transactionsDateToShow) ||
								DateHelper.isDateSameAsDate(scheduledTransaction.firstWaitingExecuteDate(), transactionsDateToShow, true)))
			{
				todayScheduledTransactionsArray.add(resultsArray.get(i));
			}
		}
		
		othersScheduledTransactionsArray.clear();
		othersScheduledTransactionsArray.addAll(resultsArray);
		// removeAll drops every element equal to one in the today list, leaving handlers due later
		// or with no date.
		othersScheduledTransactionsArray.removeAll(todayScheduledTransactionsArray);
		
		if (sortByFieldName.equals("amount")){
			// The amount attribute sorts by absolute amount; any other attribute name goes to the
			// general sorter. The field is reassigned to the returned list, which getViewAt reads.
			othersScheduledTransactionsArray = ArrayHelper.sortScheduledTransactionHandlerArrayByAbsAmount(othersScheduledTransactionsArray, isAscending);
		}
		else {
			othersScheduledTransactionsArray = ArrayHelper.sortScheduledTransactionArray(othersScheduledTransactionsArray, sortByFieldName, isAscending);			
		}
		
		Log.e("st widt", "trans: "+(todayScheduledTransactionsArray.size() + othersScheduledTransactionsArray.size()));
    }
}
