/*
 * Lists all currencies for the settings screen. On construction it attaches an adapter over
 * currenciesArray and starts LoadDataTask, which builds orderedCurrenciesArray in the background:
 * the default currency first, then the other displayed currencies, then the rest. When a load
 * finishes, and whenever the search string changes, updateTableView filters the ordered list into
 * currenciesArray and notifies the adapter. Load start and end are reported to the listener set
 * with setOnDataLoaderListener.
 */
package com.obdetra.androidphone.AppSettings.Currencies;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnDataLoaderListener;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CurrenciesToDisplaySelectViewController extends ListView  {

	private boolean showManageCurrenciesButton;
	private String currentCurrency;

	/**
	 * Filter text; when empty, every currency in the ordered list is shown.
	 */
	public String searchString = "";

	/**
	 * Full ordered list from initialSearchCurrencies; each load replaces it.
	 */
	private List<Currency> orderedCurrenciesArray = new ArrayList<Currency>();
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled in place instead of
	 * replaced.
	 */
	private List<Currency> currenciesArray = new ArrayList<Currency>();

	private OnDataLoaderListener mOnDataLoaderListener;

	private InnerAdaper adapter;

	public CurrenciesToDisplaySelectViewController(Context context) {
		super(context);
		commonInit();
	}

	public CurrenciesToDisplaySelectViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public CurrenciesToDisplaySelectViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	/**
	 * Styles the list and adds the swipe-back gesture. The first load starts here, during
	 * inflation, before any loader listener can be set.
	 */
	private void commonInit(){
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		
		setScrollingCacheEnabled(false);
		setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

		adapter = new InnerAdaper(getContext(), R.layout.cell_currencies_to_display_select, R.id.currencyNameLabel,currenciesArray);
		setAdapter(adapter);

		new LoadDataTask().execute();

	}

	public void setOnDataLoaderListener(OnDataLoaderListener listener){
		mOnDataLoaderListener = listener;
	}

	/**
	 * Builds the order in three passes: all currencies sorted by code; displayed currencies moved
	 * to the front, also sorted by code; then the default currency moved to index 0.
	 */
	private List<Currency> initialSearchCurrencies() {
		
		List<Currency> resultArray = new ArrayList<Currency>();

		{
			final List<Currency> sortedArray = ArrayHelper.sortCurrencyArray(CurrenciesHelper.currenciesArray(), "code", true);
			
			resultArray.clear();
			resultArray.addAll(sortedArray);
		}

		{
			// The nested loops collect every currency whose code is in the display list.
			List<String> displayedCurrenciesCodes = ObdeTraManager.sharedManager().currenciesToDisplayArray();

			final List<Currency> sortedCurrenciesToRemove = new ArrayList<Currency>();
			List<Currency> currenciesOnToRemove = new ArrayList<Currency>();
			for (String currencyCode : displayedCurrenciesCodes) {

				for (Currency currency : resultArray) {

					if (currency.code.equals(currencyCode)) {
						currenciesOnToRemove.add(currency);
					}
				}
			}
			sortedCurrenciesToRemove.addAll(ArrayHelper.sortCurrencyArray(currenciesOnToRemove, "code", true));
			
			resultArray.removeAll(sortedCurrenciesToRemove);
			
			// Each currency is inserted at index 0, so the list is reversed first to keep sorted
			// order. For displayed A and B, the reversed list [B, A] gives [B, ...] and then [A,
			// B, ...].
			Collections.reverse(sortedCurrenciesToRemove);
			
			for (Currency currency : sortedCurrenciesToRemove) {
				resultArray.add(0, currency);
			}
		}

		{
			// Moves the default currency to the very front, ahead of the other displayed
			// currencies.
			String defaultCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
			Currency defaultCurrency = null;

			for (Currency currency : resultArray) {
				if (currency.code.equals(defaultCurrencyName)) {
					defaultCurrency = currency;
					resultArray.remove(currency);
					break;
				}
			}
			resultArray.add(0, defaultCurrency);
		}
		
		return resultArray;
	}

	/**
	 * Only redraws the current rows and does not rebuild the order or the filter.
	 */
	public void reloadTableData() {
		adapter.notifyDataSetChanged();
	}

	public void setSearchString(String _searchString) {
		searchString = _searchString;
		updateTableView();
	}

	public void updateTableView() {
		
		ArrayList<Currency> currencies = searchCurrencies(searchString);

		currenciesArray.clear();
		currenciesArray.addAll(currencies);
		
		reloadTableData();
	}

	/**
	 * Case-insensitive substring match, using the default locale, on code, description or sign,
	 * keeping the ordered list's order. For example, "dol" matches a description "US Dollar".
	 */
	private ArrayList<Currency> searchCurrencies(String searchStr) {

		ArrayList<Currency> resultArray = new ArrayList<Currency>();
		resultArray.clear();

		if (searchStr.length() <= 0) {
			// Search string is empty, just return the copy of orderedCurrenciesArray
			
			resultArray.addAll(orderedCurrenciesArray);
		} else {
			
			for (int i = 0; i < orderedCurrenciesArray.size(); i++) {

				Currency currency = orderedCurrenciesArray.get(i);
				if(
					currency.code.toLowerCase(Locale.getDefault()).contains(searchStr.toLowerCase(Locale.getDefault()))
					||
					currency.desc.toLowerCase(Locale.getDefault()).contains(searchStr.toLowerCase(Locale.getDefault()))
					||
					currency.sign.toLowerCase(Locale.getDefault()).contains(searchStr.toLowerCase(Locale.getDefault()))
				  ) {
					resultArray.add(currency);
				}

			}
		}
		
		return resultArray;
	}
	
	public boolean isShowManageCurrenciesButton() {
		return showManageCurrenciesButton;
	}

	public void setShowManageCurrenciesButton(boolean showManageCurrenciesButton) {
		this.showManageCurrenciesButton = showManageCurrenciesButton;
	}

	public String getCurrentCurrency() {
		return currentCurrency;
	}

	public void setCurrentCurrency(String currentCurrency) {
		this.currentCurrency = currentCurrency;
	}
	
	
	/**
	 * The base adapter gets no list, so getCount and getView read from items, which is the
	 * controller's currenciesArray.
	 */
	private class InnerAdaper extends ArrayAdapter<Currency> {
		private List<Currency> items;

		public InnerAdaper(Context context, int resource, int textViewResourceId, List<Currency> items) {
			super(context, resource, textViewResourceId);
			this.items = items;

		}

		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only if it is a currency cell; otherwise a new cell is
			// made.
			View v = null;

			if (convertView instanceof CurrenciesToDisplaySelectCell) {
				v = (CurrenciesToDisplaySelectCell) convertView;
			}

			if (v == null) {
				v = new CurrenciesToDisplaySelectCell(getContext());
			}

			final Currency dataObject = items.get(position);
			((CurrenciesToDisplaySelectCell) v).setCurrency(dataObject, position);

			return v;
		}
	}


	/**
	 * Public so the settings activity can start a reload after the default currency changes.
	 */
	public class LoadDataTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if(mOnDataLoaderListener != null){
				mOnDataLoaderListener.controlStartedLoading(CurrenciesToDisplaySelectViewController.this);
			}
		}

		@Override
		protected String doInBackground(String... params) {

			// Building the list runs at minimum priority.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
			// The new list is assigned from the background thread and read by updateTableView in
			// onPostExecute.
			orderedCurrenciesArray = initialSearchCurrencies();
			
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if(mOnDataLoaderListener != null){
				mOnDataLoaderListener.controlFinishedLoading(CurrenciesToDisplaySelectViewController.this);
			}
			
			// Applies the current search string to the freshly built list.
			updateTableView();
		}

	}

}
