/*
 * Supplies the rows of the accounts widget's list. onDataSetChanged reloads the user's accounts
 * into accountsArray and broadcasts whether any exist, and getCount and getViewAt then read that
 * list. Each row shows the account name, a balance text and a green or red meter image, adjusted
 * by the account's display modes and by credit-card settings. It also carries per-button fill-in
 * intents with the account id, which merge into the click template that AccountsWidgetService sets
 * on the list.
 */
package com.obdetra.androidphone.widgets.accounts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AccountWidgetAdapterFactory implements RemoteViewsService.RemoteViewsFactory {
	
	private List<Account> accountsArray;

	private Context context = null;
	
	public AccountWidgetAdapterFactory(Context ctxt, Intent intent) {
		// The stored context supplies the package name for row layouts and is used to send the
		// has-data broadcast.
		context = ctxt;
		accountsArray = new ArrayList<Account>();
	}

	public int getCount() {
		return(accountsArray.size());
	}

	public long getItemId(int position) {
		// Positions serve as ids, which is consistent with hasStableIds returning false.
		return(position);
	}

	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading row.
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.cell_widget_account);
		
		Account account = accountsArray.get(position);
		
		row.setTextViewText(R.id.accountNameLabel, account.getName());

		String ballanceStr = "";

		if(account!=null) {
			String formatedBalance = NumberFormatHelper.formatBottomPanelBalance(account.getBallance(), account.getCurrencyName());
			ballanceStr = String.format("%s %s", formatedBalance, ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName()));
		}

		row.setTextViewText(R.id.accountBalanceLabel, ballanceStr);

		// Green is the default meter. It turns red only when the helper reports the balance as
		// negative in the account's currency.
		int imageViewTag = R.drawable.accounts_metter_filling_green_01;
		if(NumberFormatHelper.isCurrencyNumberNegative(account.getBallance(), account.getCurrencyName())) {
			imageViewTag = R.drawable.accounts_metter_filling_red_01;
		}
		row.setImageViewResource(R.id.accountBalanceLineImageView, imageViewTag);

		// In balance display mode 1, the pending transaction sum is added to the balance. For
		// example, a balance of 100 with pending -30 shows 70, while the meter color still depends
		// on the balance alone.
		if(account.getBalanceDisplayMode().intValue()==1){
			double pendingSum = account.getTransactionsPendingSum();
			String formatedUsed = NumberFormatHelper.formatBottomPanelBalance(account.getBallance()+pendingSum, account.getCurrencyName());
			formatedUsed = String.format("%s %s", formatedUsed, ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName()));
			
			row.setTextViewText(R.id.accountBalanceLabel, formatedUsed);

			imageViewTag = (account.getBallance() < -0.0001 ? R.drawable.accounts_metter_filling_red_01 : R.drawable.accounts_metter_filling_green_01);
			row.setImageViewResource(R.id.accountBalanceLineImageView, imageViewTag);
		}

		// For credit cards, unless the info display mode is 1, the label is replaced with the
		// credit limit minus the balance, and in mode 1 the pending sum is also taken into
		// account.
		if(account.getAccountType().equals("CreditCardAccount")) {
			Account ccAccount = account;

			if (ccAccount.getInfoDisplayMode().intValue() != 1) {
				if (account.getBalanceDisplayMode().intValue() == 0) {

					// For example, a limit of 1000 and a balance of 250 show 750. Any result below
					// 0.0001, including a negative one, is shown as 0.
					double used = ccAccount.getCreditLimit()-ccAccount.getBallance();
					if(used < 0.0001) used = 0;

					String formatedUsedStr = NumberFormatHelper.formatBottomPanelBalance(used, account.getCurrencyName());
					String usedStr = String.format("%s %s", formatedUsedStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName()));

					if (account != null) {
						row.setTextViewText(R.id.accountBalanceLabel, usedStr);

					} else {
						row.setTextViewText(R.id.accountBalanceLabel, "");
					}
					
					
					imageViewTag = (account.getBallance() < -0.0001 ? R.drawable.accounts_metter_filling_red_01 : R.drawable.accounts_metter_filling_green_01);
					row.setImageViewResource(R.id.accountBalanceLineImageView, imageViewTag);

				} else if (account.getBalanceDisplayMode().intValue() == 1) {
					// The pending sum is negated and then added. With a limit of 1000, pending -50
					// and a balance of 250, this gives 1000 + 50 - 250 = 800.
					double pendingSum = -account.getTransactionsPendingSum();
					double used = ccAccount.getCreditLimit()+pendingSum-ccAccount.getBallance();
					if(used < 0.0001) used = 0;
					String formatedUsed = NumberFormatHelper.formatBottomPanelBalance(used, account.getCurrencyName());
					formatedUsed = String.format("%s %s", formatedUsed, ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName()));

					row.setTextViewText(R.id.accountBalanceLabel, formatedUsed);
					
					imageViewTag = (account.getBallance() < -0.0001 ? R.drawable.accounts_metter_filling_red_01 : R.drawable.accounts_metter_filling_green_01);
					row.setImageViewResource(R.id.accountBalanceLineImageView, imageViewTag);
				}
			}
		}
	    

		// === Buttons click event listeners... - add account id as intent extra
		// and resolve this extra in AccountsWidgetProvider
	    Intent fillInIntentExpense = new Intent();
	    // These extras are merged into the ACTION_CLICK template. AccountsWidgetProvider reads
	    // EXTRA_ACCOUNT, and it opens an income screen only when the income key is present.
	    fillInIntentExpense.putExtra(AccountsWidgetProvider.EXTRA_ACCOUNT, account.getId());
	    fillInIntentExpense.putExtra(AccountsWidgetProvider.EXTRA_ACTION_EXPENSE, "true");
	    row.setOnClickFillInIntent(R.id.btnCreateExpense, fillInIntentExpense);

	    Intent fillInIntentIncome = new Intent();
	    fillInIntentIncome.putExtra(AccountsWidgetProvider.EXTRA_ACCOUNT, account.getId());
	    fillInIntentIncome.putExtra(AccountsWidgetProvider.EXTRA_ACTION_INCOME, "true");
	    row.setOnClickFillInIntent(R.id.btnCreateIncome, fillInIntentIncome);
	    
		return row;
	}

	public int getViewTypeCount() {
		// Every row uses the same cell_widget_account layout.
		return 1;
	}

	public boolean hasStableIds() {
		return false;
	}

	public void onCreate() {
		 // no-op
	}

	/**
	 * The widget host calls this before reading rows. Clearing and refilling the same list, rather
	 * than replacing it, keeps getCount and getViewAt working on one list object.
	 */
	public void onDataSetChanged() {
		if(AppDelegate.currentContext == null) {
			AppDelegate.currentContext = context;
			
			ObdeTraManager.sharedManager().complexInit();
			ObdeTraManager.sharedManager().getUser();
		}
		
		accountsArray.clear();
		accountsArray.addAll(ObdeTraManager.sharedManager().getUser().getAccounts());
		
		if(context != null) {
			// hasData is true when at least one account was loaded, and it is broadcast under the
			// action name that AccountsWidgetProvider checks for.
			boolean hasData = (accountsArray.size() > 0);
			Intent intent = new Intent();
			intent.setAction("MWM_BROADCAST_ACCOUNTS_HAS_DATA");
			intent.putExtra(AccountsWidgetProvider.EXTRA_HAS_DATA, hasData);
	    	context.sendBroadcast(intent);
		}
	}

	public void onDestroy() {
		 // no-op
	}
}
