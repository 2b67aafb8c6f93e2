/*
 * A modal screen that lists the currencies to display, checkmarks the one passed in as current,
 * and returns the tapped name to the caller as the activity result. onCreate reads its options
 * from the launching intent's extras, fills currenciesArray from the shared manager and hands that
 * same list object to InnerAdaper, so later in-place edits show up after notifyDataSetChanged. The
 * notification registration made in onCreate is removed in onDestroy, and notifDetected refills
 * the list on the UI thread. When showManageCurrenciesButton is set, one extra row is appended
 * after the currencies.
 */
package com.obdetra.androidphone.ObjectTables.Currencies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;

import java.util.ArrayList;
import java.util.List;

public class CurrencyTableViewController extends ModalActivity implements AdapterView.OnItemClickListener, NotificationObserver{
	
	private ListView tblData;	
	private List<String> currenciesArray = new ArrayList<String>();
	private boolean showManageCurrenciesButton;
	private String currentCurrency;	
	private InnerAdaper adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		
		// Window features must be requested before setContentView; requesting them after content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.layout_currency_tableview_modal);
		
		//showManageCurrenciesButton - se citeste cu getIntents
		//lblTitle - se citeste cu getIntents
		//currentCurrency - se citeste cu getIntents
		
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED");
		
		//retrive the custom params from  bundle
		Bundle b = getIntent().getExtras();		
		// The extras bundle is dereferenced without a check, so the launching intent must carry
		// extras; a missing boolean key reads as false.
		this.showManageCurrenciesButton = b.getBoolean("showManageCurrenciesButton");
		this.currentCurrency = b.getString("currentCurrency");
		
		//set Title of Activity		
		TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
		// lblTitle holds a string resource id, not text, so setText resolves it from resources.
		lblTitle.setText(b.getInt("lblTitle"));
		
		//set list view adapter
		this.tblData = (ListView) findViewById(R.id.tblData);		

		// The list assigned here is the one the adapter keeps; notifDetected edits it in place
		// instead of replacing it, so the adapter stays bound to it.
		this.currenciesArray = ObdeTraManager.sharedManager().currenciesToDisplayArray();
		
		// Zero resource ids are passed because getView builds every row itself, and the list goes
		// to InnerAdaper's own field, not to ArrayAdapter's storage.
		adapter = new InnerAdaper(this, 0, 0, this.currenciesArray);
		tblData.setAdapter(adapter);
		tblData.setOnItemClickListener(this);		
		tblData.setDivider(null);
		tblData.setCacheColorHint(getResources().getColor(R.color.color_tblCacheColorHint));
		tblData.setSelector(android.R.color.transparent);
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Closes the screen without calling setResult, unlike a tap on a currency row.
				CurrencyTableViewController.this.onBackPressed();				
			}
		});
	}

	@Override
	public void onDestroy() {
		// Unregisters before teardown, so the manager stops calling notifDetected on this
		// activity.
		ObdeTraManager.removeObserver(this);
		super.onDestroy();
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
	 * Adapter that reads the shared currency list through its own reference and may add one
	 * trailing manage-currencies row; getCount and getView are overridden, so ArrayAdapter's
	 * internal list stays empty.
	 */
	private class InnerAdaper extends ArrayAdapter<String>{
		private List<String> items;

		public InnerAdaper(Context context, int resource, int textViewResourceId,List<String> items) {
			super(context, resource, textViewResourceId);
			this.items = items;
		}

		@Override
		public int getCount() {
			int count = 0;
			
			count = items.size();
			
			// With three currencies and the button shown, count is 4, and position 3 is the manage
			// row.
			if(CurrencyTableViewController.this.showManageCurrenciesButton)
				count++;
			
			return count;
		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			View view = null;
		
			if(CurrencyTableViewController.this.showManageCurrenciesButton && position == items.size()){
				view = convertView;
				
				// A recycled CurrencyTableCell is not the description layout, so a new one is
				// inflated; any other recycled view is reused as that layout.
				if (view == null || view instanceof CurrencyTableCell) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.cell_currency_description, null);
				}
				
				TextView lbl = (TextView)view.findViewById(R.id.lblDescription);
				lbl.setText(R.string.LBL_MANAGE_CURRENCIES);
				
				GraphicsHelper.applyCustomFont(getContext(), view);
				
			}else{
				CurrencyTableCell cell = null;
				
				if(convertView instanceof CurrencyTableCell){
					cell = (CurrencyTableCell) convertView;
				}
				
				if(cell == null){
					cell = new CurrencyTableCell(getContext());
				}
				
				// The checkmark shows when the row's name equals currentCurrency; the position is
				// also passed so the cell can alternate its background.
				cell.setCurrency(items.get(position), position, CurrencyTableViewController.this.currentCurrency.equals(items.get(position)));
				
				view = cell;
			}
			
			return view;
		}		
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// An index equal to the list size can only be the manage-currencies row, and tapping it
		// does nothing here. Otherwise the chosen name goes back under currencyNameSelected with
		// RESULT_OK.
		if(index != this.currenciesArray.size()){
		
			Intent returnIntent = new Intent();
			returnIntent.putExtra("currencyNameSelected",this.currenciesArray.get(index));
			setResult(RESULT_OK, returnIntent);     
		    super.onBackPressed();
		}
	}

	@Override
	public void notifDetected(final String notificationName, Object notifObject, Object userInfo) {
		// The list edit and adapter refresh run on the UI thread, the same thread on which the
		// ListView reads that list.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if(notificationName.equals("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED")){
					CurrencyTableViewController.this.currenciesArray.clear();
					CurrencyTableViewController.this.currenciesArray.addAll(ObdeTraManager.sharedManager().currenciesToDisplayArray());
					
					CurrencyTableViewController.this.adapter.notifyDataSetChanged();
				} 
			}
		});
	}	
}
