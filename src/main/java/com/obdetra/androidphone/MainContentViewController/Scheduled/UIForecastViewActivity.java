/*
 * A modal screen showing, for a date passed in the intent extras, the forecast balance, incomes
 * and expenses of each account and of all accounts together. onCreate builds the view, wires the
 * back button and the swipe-back gesture, then hands the date to setDate. setDate sorts the
 * accounts and has the shared manager fill three parallel number lists. It then inflates one row
 * per account, followed by a totals row built from the last entry of each list.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UIForecastViewActivity extends ModalActivity {

    private Date date;
    private TextView forecastTitleLabel;
    private LinearLayout linearScrollView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		screenName = "ST Forecast";
		
		// Window features must be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_uiforecast_activity);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.scrollView1), this);
		
		forecastTitleLabel = (TextView) findViewById(R.id.forecastTitleLabel);			
		
		linearScrollView = (LinearLayout) findViewById(R.id.linearScrollView);
		
		Bundle extras = getIntent().getExtras();

        // Without extras, setDate never runs and only the bare layout shows.
        if (extras != null) {
        	setDate((Date) extras.getSerializable("date"));
        }
		
	}


	private void setDate(Date _date){
		
		date = _date;
		
		forecastTitleLabel.setText(String.format(getResources().getString(R.string.LBL_FINANCIAL_FORCAST_FOR_A), DateHelper.stringDateValue(date)));
		
		// building ordered list of accounts
		
		List<Account> accounts = ObdeTraManager.sharedManager().getUser().getAccounts(); 
		List<Account> accountsOrdered = new ArrayList<Account>();

		// The helper's order decides the order of the account rows and of the forecast lists.
		accountsOrdered.addAll(ArrayHelper.sortAccountArrayByOrderAndHidden(accounts));

		// The default currency is used for the totals row and for every negative-balance check.
		String localCurrency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency(); 
		
		List<Number> incomesArray =  new ArrayList<Number>();
		List<Number> expensesArray = new ArrayList<Number>();
		List<Number> balancesArray = new ArrayList<Number>();
		
		// Starting at 1 puts the first account row after the container's first child.
		int i = 1;
				    
		// The three lists are filled in place. Each account's entries are read by position, and
		// the totals are read from the last entry of each list.
		ObdeTraManager.sharedManager().calculateForecastForDate(date, accountsOrdered, incomesArray, expensesArray, balancesArray);
		 
		 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		 
   		 for (Account account : accountsOrdered)
		   {
			 
			 // The int result is used as the account's index into the three lists.
			 int accountIdx = Account.arrayContainsObject(accountsOrdered, account);
			 
			    	double balance = balancesArray.get(accountIdx).doubleValue();
		    		// Incomes are shown as absolute values, so -120 shows as 120; expenses keep
		    		// the sign they were returned with.
		    		double incomes = Math.abs(incomesArray.get(accountIdx).doubleValue());
		    		double expenses = expensesArray.get(accountIdx).doubleValue();
			   		 
					 LinearLayout componentsView = (LinearLayout) vi.inflate(R.layout.component_ui_forecast_account, null);
					 
					 TextView accountTitleLabel = (TextView) componentsView.findViewById(R.id.accountTitleLabel);			
					 accountTitleLabel.setText(account.getName());
					 
					 ImageView indicatorImageView = (ImageView) componentsView.findViewById(R.id.indicatorImageView);
					 // The meter is red when the balance counts as negative, green otherwise. The
					 // check uses the default currency, not the account's own.
					 indicatorImageView.setImageDrawable(getResources().getDrawable(NumberFormatHelper.isCurrencyNumberNegative(Double.valueOf(balance), localCurrency) ? R.drawable.accounts_metter_filling_red_01 : R.drawable.accounts_metter_filling_green_01));						 

					 		 
					 
					 TextView accountBalanceTitleLabel = (TextView) componentsView.findViewById(R.id.accountBalanceTitleLabel);			
					 // The label string is filled with ": " as its format argument.
					 accountBalanceTitleLabel.setText(String.format(getResources().getString(R.string.LBL_BALANCE), ": "));

					 TextView accountBalanceAmountLabel = (TextView) componentsView.findViewById(R.id.accountBalanceAmountLabel);			
					 // Amounts are formatted in the account's own currency, followed by that
					 // currency's sign.
					 accountBalanceAmountLabel.setText(String.format("%s %s", 
							 NumberFormatHelper.formatForecastBalance(Double.valueOf(balance), account.getCurrencyName()), 
							 ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName())));
					 
					 
					 TextView accountIncomesTitleLabel = (TextView) componentsView.findViewById(R.id.accountIncomesTitleLabel);			
					 accountIncomesTitleLabel.setText(String.format(getResources().getString(R.string.BTN_INCOMES), ": "));

					 
					 TextView accountIncomesAmountLabel = (TextView) componentsView.findViewById(R.id.accountIncomesAmountLabel);			
					 accountIncomesAmountLabel.setText(String.format("%s %s", 
							 NumberFormatHelper.formatForecastBalance(Double.valueOf(incomes), account.getCurrencyName()), 
							 ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName())));
					 
					 
					 TextView accountExpensesTitleLabel = (TextView) componentsView.findViewById(R.id.accountExpensesTitleLabel);							 
					 accountExpensesTitleLabel.setText(String.format(getResources().getString(R.string.BTN_EXPENSES), ": "));

					 TextView accountExpensesAmountLabel = (TextView) componentsView.findViewById(R.id.accountExpensesAmountLabel);			
					 accountExpensesAmountLabel.setText(String.format("%s %s", 
							 NumberFormatHelper.formatForecastBalance(Double.valueOf(expenses), account.getCurrencyName()), 
							 ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName())));

					 
					 
					 // addView inserts at index i, and incrementing i keeps the rows in account
					 // order.
					 linearScrollView.addView(componentsView , i);
		            i++;
		   }
	 
		 
		 
				//showing incomes/expenses/balance per all accounts
		 
				LinearLayout component_ui_forecast_account = (LinearLayout) vi.inflate(R.layout.component_ui_forecast_account, null);
				 
				double totalBalance = balancesArray.get(balancesArray.size() - 1).doubleValue();
				double totalExpenses = expensesArray.get(expensesArray.size() - 1).doubleValue();
				// The total income is shown as an absolute value, like the per-account incomes.
				double totalIncomes = Math.abs(incomesArray.get(incomesArray.size() - 1).doubleValue());

				 
				 // choosing the balance indicator image
				 ImageView indicatorImageView = (ImageView) component_ui_forecast_account.findViewById(R.id.indicatorImageView);
				 indicatorImageView.setImageDrawable(getResources().getDrawable(NumberFormatHelper.isCurrencyNumberNegative(Double.valueOf(totalBalance),localCurrency)? R.drawable.accounts_metter_filling_red_01 : R.drawable.accounts_metter_filling_green_01));						 

				 		 
				 
				 TextView accountBalanceTitleLabel = (TextView) component_ui_forecast_account.findViewById(R.id.accountBalanceTitleLabel);			
				 accountBalanceTitleLabel.setText(String.format(getResources().getString(R.string.LBL_BALANCE), ": "));

				 TextView allAccountsBalanceLabel = (TextView) component_ui_forecast_account.findViewById(R.id.accountBalanceAmountLabel);			
				 // Totals are formatted and signed in the default currency.
				 allAccountsBalanceLabel.setText(String.format("%s %s", 
						 NumberFormatHelper.formatForecastBalance(Double.valueOf(totalBalance), localCurrency), 
						 ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency)));
				 
				 
				 TextView accountIncomesTitleLabel = (TextView) component_ui_forecast_account.findViewById(R.id.accountIncomesTitleLabel);			
				 accountIncomesTitleLabel.setText(String.format(getResources().getString(R.string.BTN_INCOMES), ": "));

				 
				 TextView allAccountsIncomesLabel = (TextView) component_ui_forecast_account.findViewById(R.id.accountIncomesAmountLabel);			
				 allAccountsIncomesLabel.setText(String.format("%s %s", 
						 NumberFormatHelper.formatForecastBalance(Double.valueOf(totalIncomes), localCurrency), 
						 ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency)));
				 
				 
				 TextView accountExpensesTitleLabel = (TextView) component_ui_forecast_account.findViewById(R.id.accountExpensesTitleLabel);							 
				 accountExpensesTitleLabel.setText(String.format(getResources().getString(R.string.BTN_EXPENSES), ": "));

				 TextView allAccountsExpensesLabel = (TextView) component_ui_forecast_account.findViewById(R.id.accountExpensesAmountLabel);			
				 allAccountsExpensesLabel.setText(String.format("%s %s", 
						 NumberFormatHelper.formatForecastBalance(Double.valueOf(totalExpenses), localCurrency), 
						 ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency)));
				 
				 
		// Inserted at 1 after the account rows, so the totals row sits above them. Accounts at 1,
		// 2 and 3 move to 2, 3 and 4.
		linearScrollView.addView(component_ui_forecast_account , 1);		 
	}
	

	
}
