/*
 * Renders one row of the currency list: the code or symbol, a description, an on/off switch and an
 * alternating background. The adapter calls setCurrency each time it binds the row, which stores
 * the currency code. Before the switch changes, onCustomUiSwitchWillChangeToValue decides whether
 * the change may go ahead and shows an alert when it refuses. After a change, onCheckedChanged
 * adds the code to the manager's display list or removes it, then starts SwitchCurrencyDataTask,
 * which applies the same change again in the background using the switch's tag.
 */
package com.obdetra.androidphone.AppSettings.Currencies;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currency;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;

import java.util.List;

public class CurrenciesToDisplaySelectCell extends RelativeLayout implements CheckBoxButton.OnCheckedChangeListener, CheckBoxButton.OnChangeAttemptListener {

	private TextView currencyNameLabel;
	private TextView currencyDescLabel;
	private CheckBoxButton currencyOnOffSwitch;
	private RelativeLayout parentView;

	/**
	 * Code of the currency bound in setCurrency; both switch listeners act on it.
	 */
	private String currencyCode;

	public CurrenciesToDisplaySelectCell(Context context) {
		super(context);
		commonInit();
	}

	public CurrenciesToDisplaySelectCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public CurrenciesToDisplaySelectCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	/**
	 * Inflates the row layout into this view, wires both switch listeners to this cell, and
	 * applies the custom font except in the layout editor.
	 */
	private void commonInit() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.cell_currencies_to_display_select, null);
		addView(inflatedView);

		currencyNameLabel = (TextView) inflatedView.findViewById(R.id.currencyNameLabel);
		currencyDescLabel = (TextView) inflatedView.findViewById(R.id.currencyDescLabel);
		currencyOnOffSwitch = (CheckBoxButton) inflatedView.findViewById(R.id.currencyOnOffSwitch);
		currencyOnOffSwitch.setOnCheckedChangeListener(this);
		currencyOnOffSwitch.setOnChangeAttemptListener(this);
		parentView = (RelativeLayout) inflatedView.findViewById(R.id.parentView);

		if (isInEditMode() == false) {
			GraphicsHelper.applyCustomFont(this.getContext(), this);
		}

	}

	/**
	 * indexPath is the list position, and its parity picks the background: positions 0, 2 and 4
	 * get alternative1, and 1 and 3 get alternative2. With symbols on, a currency with code "USD",
	 * sign "$" and description "US Dollar" shows "$" and "US Dollar (USD)"; with symbols off it
	 * shows "USD" and "US Dollar ($)".
	 */
	public void setCurrency(Currency currency, int indexPath) {
		final AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
		boolean showCurrencySymbol = appSettings.getShowCurrencySymbol();

		currencyCode = currency.code;
		
		if(showCurrencySymbol) {
			currencyNameLabel.setText(currency.sign);
			currencyDescLabel.setText(String.format("%s (%s)", currency.desc, currency.code));
		} else {
			currencyNameLabel.setText(currency.code);
			currencyDescLabel.setText(String.format("%s (%s)", currency.desc, currency.sign));
		}
		// The tag is what SwitchCurrencyDataTask reads to know which code to change.
		currencyOnOffSwitch.setTag(currency.code);

		// Checked state comes from the manager's display list, so a reused row shows the state of
		// its new currency.
		if (ObdeTraManager.sharedManager().isCurrencyInDisplayList(currency.code)) {
			currencyOnOffSwitch.setChecked(true);
		} else {
			currencyOnOffSwitch.setChecked(false);
		}
		
		if (indexPath % 2 == 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}

	/**
	 * Takes the switch state and tag on the UI thread in onPreExecute, then adds or removes that
	 * code in doInBackground.
	 */
	private class SwitchCurrencyDataTask extends AsyncTask<Void, Void, String> {

		private boolean currencyIsChecked;
		private String currencyTag;

		@Override
		protected void onPreExecute() {
			currencyIsChecked = currencyOnOffSwitch.isChecked();
			currencyTag = currencyOnOffSwitch.getTag().toString();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Background work runs at normal thread priority.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			if (currencyIsChecked) {
				ObdeTraManager.sharedManager().addCurrencyToDisplayList(currencyTag);
			} else {
				ObdeTraManager.sharedManager().removeCurrencyFromDisplayList(currencyTag);
			}

			return "";
		}

	}

	/**
	 * The display list is updated here on the UI thread and then again by the background task with
	 * the same value.
	 */
	public void onCheckedChanged(CheckBoxButton switchButton, boolean isChecked) {
		if (isChecked) {
			ObdeTraManager.sharedManager().addCurrencyToDisplayList(currencyCode);
		} else {
			ObdeTraManager.sharedManager().removeCurrencyFromDisplayList(currencyCode);
		}

		new SwitchCurrencyDataTask().execute();
	}

	/**
	 * Returning false refuses the change. Checks run in this order: the last displayed currency,
	 * the rate download when turning on, then use by an account, use by a budget, and the default
	 * currency when turning off.
	 */
	public boolean onCustomUiSwitchWillChangeToValue(CheckBoxButton switchButton, boolean newValue) {

		final AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
		String localCurrency = appSettings.getDefaultCurrency();

		boolean allowed = true;
		// With exactly one currency displayed, turning it off would leave the display list empty.
		if ((ObdeTraManager.sharedManager().currenciesToDisplayArray().size() == 1) && !newValue) {
			// The last displayed currency can't be turned off

			new AlertDialog.Builder(this.getContext()).setMessage(R.string.ALERT_SELECT_AT_LEAST_1_CURRENCY)
					.setPositiveButton(R.string.BTN_OK, null).show();
			allowed = false;
		} else {

			// Converting 1.0 unit into the local currency gives 0.0 when no rate is available, and
			// then the currency cannot be turned on.
			if (newValue) {
				// If we're about to check this currency but we can't donwload
				// the rate.
				if (CurrencyConverter.convertCurrency(currencyCode, localCurrency, 1.0) == 0.0) {
					new AlertDialog.Builder(this.getContext()).setMessage(R.string.ALERT_CANT_DOWNLOAD_CURRENCY_RATE)
							.setPositiveButton(R.string.BTN_CANCEL, null).show();
					allowed = false;
				} 
			} else {
				// Turning off is refused while any account or budget uses this code; each refusal
				// returns at once after its alert.
				boolean currencyUsed = false;

				User user = ObdeTraManager.sharedManager().getUser();
				List<Account> userAccounts = user.getAccounts();
				for (Account account : userAccounts) {
					if (account.getCurrencyName().equals(currencyCode)) {
						currencyUsed = true;
						break;
					}
				}
				if (currencyUsed) {
					new AlertDialog.Builder(getContext()).setMessage(R.string.ALERT_CANT_DISABLE_USED_CURRECY)
							.setPositiveButton(R.string.BTN_CANCEL, null).show();
					return false;
				}

				List<Budget> userBudgets = user.getBudgets();
				for (Budget budget : userBudgets) {
					if (budget.getCurrencyName().equals(currencyCode)) {
						currencyUsed = true;
						break;
					}
				}

				if (currencyUsed) {
					new AlertDialog.Builder(getContext()).setMessage(R.string.ALERT_CANT_DISABLE_USED_CURRECY)
							.setPositiveButton(R.string.BTN_CANCEL, null).show();
					return false;
				}

				// The default currency must stay in the display list.
				if (currencyCode.equals(localCurrency)) {
					new AlertDialog.Builder(getContext()).setMessage(R.string.ALERT_YOU_CANNOT_DESELECT_THE_DEFAULT_CURRENCY)
							.setPositiveButton(R.string.BTN_CANCEL, null).show();
					return false;
				}
			}
		}

		return allowed;
	}
}
