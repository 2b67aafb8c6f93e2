/*
 * Drives the currency settings screen, which has a default-currency button, a switch for showing
 * symbols, a search box and a list of currencies that can be turned on or off for display. Tapping
 * the button opens a currency picker for a result. The picked code is stored through
 * setDefaultCurrencyName, which also sets the manager's local currency, and the list then reloads.
 * The activity listens for display-list changes so that, when the default currency leaves the
 * display list, the first displayed currency becomes the default. Each edit in the search box
 * filters the list. The list reports when loading starts and ends, so the activity can show or
 * hide the activity indicator.
 */
package com.obdetra.androidphone.AppSettings.Currencies;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.OnDataLoaderListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencyTableViewController;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;

import java.util.List;

public class CurrenciesSettingsActivity extends ProtectedActivity implements View.OnClickListener,TextWatcher, CheckBoxButton.OnCheckedChangeListener, NotificationObserver, OnDataLoaderListener {

	/**
	 * Request code that links onActivityResult back to the picker started in
	 * tapDefaultCurrencyButton.
	 */
	private static final int ACTIVITY_RESULT_SELECT_CURRENCY = 758;

	private Button defaultCurrencyButton;
	/**
	 * Last code passed to setDefaultCurrencyName; notifDetected checks it against the display
	 * list.
	 */
	private String defaultCurrencyName;

	private EditText txtSearch;
	private CheckBoxButton showCurrencySymbolSwitch;

	private CurrenciesToDisplaySelectViewController currenciesTableViewController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "Currencies";
		
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_currencies_settings_activity);

		defaultCurrencyButton = (Button)findViewById(R.id.defaultCurrencyButtom);
		defaultCurrencyButton.setOnClickListener(this);
		// The saved default is applied through setDefaultCurrencyName, so the manager's local
		// currency and the button text agree from the start.
		String currencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
		setDefaultCurrencyName(currencyName);
		
		// Unregistered again in both onBackPressed and onDestroy.
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED");

		showCurrencySymbolSwitch = (CheckBoxButton) findViewById(R.id.showCurrencySymbolSwitch);
		showCurrencySymbolSwitch.setOnCheckedChangeListener(this);

		txtSearch = (EditText) findViewById(R.id.txtSearch);
		txtSearch.addTextChangedListener(this);
		// Enter only hides the keyboard, because filtering already happens on every text change;
		// returning true consumes Enter and lets other keys through.
		txtSearch.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						tapSearchDone();
						handled = true;
						break;
					default:
						handled = false;
						break;

				}
				return handled;
			}

		});

		// The list starts its first LoadDataTask while the layout is inflated. AsyncTask runs
		// onPreExecute inside execute(), so the start callback finds no listener. onPostExecute
		// runs later, after the listener below is set, so the indicator is still hidden when that
		// load ends.
		currenciesTableViewController = (CurrenciesToDisplaySelectViewController) findViewById(R.id.currenciesTableViewController);
		currenciesTableViewController.setOnDataLoaderListener( this);

		
		final AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
		boolean showCurrencySymbol = appSettings.getShowCurrencySymbol();
		showCurrencySymbolSwitch.setChecked(showCurrencySymbol);
	}

	private void tapSearchDone() {
		// Hides the soft keyboard for the search field.
		InputMethodManager imm = (InputMethodManager) getSystemService(CurrenciesSettingsActivity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	}

	/**
	 * Keeps three places in step: the manager's local currency, the button label and the field.
	 * runOnUiThread runs at once when already on the UI thread, which is the case for every caller
	 * here.
	 */
	private void setDefaultCurrencyName(final String currencyName) {
		ObdeTraManager.sharedManager().setLocalCurrency(currencyName);
		runOnUiThread(new Runnable() {

			public void run() {
				defaultCurrencyButton.setText(currencyName);
			}
		});

		defaultCurrencyName = currencyName;
	}
	
	private void tapDefaultCurrencyButton() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(CurrenciesSettingsActivity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

		Bundle args = new Bundle();
		args.putBoolean("showManageCurrenciesButton", false);
		// The current button text is passed so the picker can mark the current selection.
		args.putString("currentCurrency", defaultCurrencyButton.getText().toString());
		args.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES_SELECT_LOCAL);
		
		Intent intent = new Intent(this, CurrencyTableViewController.class);
		intent.putExtras(args);
		startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);
	}
	
	public void onClick(View v) {
		if(v == defaultCurrencyButton) {
			tapDefaultCurrencyButton();
		}
	}

	private void searchStringTextChanged() {
		// Sends the whole current text to the list, which refilters from its full ordered list.
		currenciesTableViewController.setSearchString(txtSearch.getText().toString());
	}
	
	public void afterTextChanged(Editable s) {
		searchStringTextChanged();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {
		if(buttonView == showCurrencySymbolSwitch) {
			final ObdeTraManager mwm = ObdeTraManager.sharedManager();
			// Cells read the symbol setting each time they bind, so notifying the adapter is
			// enough to redraw the labels.
			mwm.enableShowCurrencySymbol(isChecked);
			
		    currenciesTableViewController.reloadTableData();
		}
	}

	/**
	 * Notifications may arrive off the UI thread, hence runOnUiThread. If the default currency was
	 * removed from the display list, the first displayed currency takes its place; get(0) relies
	 * on the list being non-empty, which the cell keeps by refusing to turn off the last currency.
	 */
	public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {
		runOnUiThread(new Runnable() {

			public void run() {

				if (notificationName.equals("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED")) {
					final AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
					if (!appSettings.isCurrencyInDisplayList(defaultCurrencyName)) {

						List<?> displayList = appSettings.currenciesToDisplayArray();
						final String firstCurrency = (String) displayList.get(0);
						setDefaultCurrencyName(firstCurrency);
					}

				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while the password screen is shown; otherwise both observers are
		// removed before leaving.
		if (passwordScreenVisible == false) {
			ObdeTraManager.removeObserver(this);
			
			ObdeTraManager.removeObserver(currenciesTableViewController);
			
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case ACTIVITY_RESULT_SELECT_CURRENCY: {
				if (resultCode == Activity.RESULT_OK) {
					// The picker returns the chosen code under "currencyNameSelected"; this local
					// hides the field of the same name.
					final String defaultCurrencyName = data.getStringExtra("currencyNameSelected");
					setDefaultCurrencyName(defaultCurrencyName);
					
					// A full reload is needed, not just a redraw, because the ordered list puts
					// the default currency first.
					currenciesTableViewController.new LoadDataTask().execute();
				}
			}
				break;
		
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void controlStartedLoading(final Object ctrl) {
		// Called from LoadDataTask.onPreExecute; controlFinishedLoading below is its counterpart
		// from onPostExecute.
		findViewById(R.id.activityIndicator).setVisibility(View.VISIBLE);
	}
	
	public void controlFinishedLoading(final Object ctrl) {
		findViewById(R.id.activityIndicator).setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		// Repeats the unregistering for exits that do not go through onBackPressed.
		ObdeTraManager.removeObserver(currenciesTableViewController);
		
		ObdeTraManager.removeObserver(this);
		
		super.onDestroy();
	}
}
