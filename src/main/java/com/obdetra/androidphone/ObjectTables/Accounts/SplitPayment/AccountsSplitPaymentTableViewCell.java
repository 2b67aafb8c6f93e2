/*
 * Renders one account row of a split-payment table: the account name, an amount button, a lock
 * toggle and a 0-100 slider giving this account's share of the total. The share changes either by
 * dragging the slider or by typing into txtNumpad through CustomKeyboardManager. Both paths
 * convert between percent and amount using totalPaymentAmount and report the new amount to the
 * listener. Only the three-argument constructor inflates the child views, so the cell needs it
 * before setAccount or any other method can be used. The listener can also refuse the start of
 * editing, and it is told whenever the lock changes.
 */
package com.obdetra.androidphone.ObjectTables.Accounts.SplitPayment;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedSlider;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

public class AccountsSplitPaymentTableViewCell extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextWatcher {

	private RelativeLayout parentView;
	private Button paymentAmountButton;
	
	private EditText txtNumpad;
	
	private TextView nameLabel;
	private UIThemedSlider paymentSlider;
	private Button btnLock;
	
	private boolean isLocked;
	private String currencyName;
	/**
	 * The share in slider units, 0 up to the slider max of 100. It is kept as a double, so typed
	 * amounts keep their fraction while the slider itself shows only a whole number.
	 */
	private double progress;
	/**
	 * The amount that 100% of the slider stands for; afterTextChanged divides by it.
	 */
	private double totalPaymentAmount;
	/**
	 * The amount set by setAccount; didEndEditing shows this value again.
	 */
	private double amount;
	private int indexPath;
	
	private CustomKeyboardManager mCustomKeyboard;
	
	// CONSTRUCTOR
	public AccountsSplitPaymentTableViewCell(Context context) {
		super(context);
	}
	
	/**
	 * parentForCell only supplies the layout params for inflation; the inflated root is attached
	 * to this cell, not to the parent.
	 */
	public AccountsSplitPaymentTableViewCell(Context context, ViewGroup parentForCell, CustomKeyboardManager customKeyboard) {
		super(context);
		
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)context.getSystemService(infService);
		View root = li.inflate(R.layout.cell_flat_split_payment, parentForCell, false);
		addView(root);
		
		parentView = (RelativeLayout)root.findViewById(R.id.parentView);
		
		paymentAmountButton = (Button)root.findViewById(R.id.paymentAmountButton);
		paymentAmountButton.setOnClickListener(this);
		
		txtNumpad = (EditText) root.findViewById(R.id.txtNumpad);
		txtNumpad.addTextChangedListener(this);
		
		nameLabel = (TextView)root.findViewById(R.id.nameLabel);
		paymentSlider = (UIThemedSlider)root.findViewById(R.id.paymentSlider);
		paymentSlider.setOnSeekBarChangeListener(this);
		paymentSlider.setMax(100);
		
		btnLock = (Button) this.findViewById(R.id.btnLock);
		btnLock.setOnClickListener(this);
		
		// disable icon image view
		View iconImageView = root.findViewById(R.id.iconImageView);
		// A width of 0 hides the icon while leaving it in the layout.
		iconImageView.getLayoutParams().width = 0;
		
		mCustomKeyboard = customKeyboard;
		mCustomKeyboard.registerEditText(txtNumpad, 2, true, false, 2, false);
		   
		if( !isInEditMode() ){
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	public void recomputeLayout() {
		paymentSlider.getLayoutParams().width = (int)getResources().getDimension(R.dimen.splitTransactionSliderWidth);
		paymentSlider.requestLayout();
	}
	
	public void setAccount(Account account, double _progress, double _totalPaymentAmount, String _currencyName, int _indexPath) {
		currencyName = _currencyName;
		indexPath = _indexPath;
		
		nameLabel.setText(account.getName());
		
		totalPaymentAmount = _totalPaymentAmount;
		
		// Example: a total of 200 with progress 25 gives an amount of 50.
		amount = _totalPaymentAmount * _progress / 100;
		setAmount(amount);
		
		progress = _progress;
		// The slider accepts only ints, so progress 33.7 shows as 33 while the progress field
		// keeps 33.7.
		paymentSlider.setProgress((int)_progress);
		
		// Even rows get the first background and odd rows the second.
		if ( indexPath % 2 == 0 ) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}
		else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	public TextView getNameLabel() {
		return nameLabel;
	}
	
	private void setAmount(double _amount) {
		String amountStr = formatedAmountStr(_amount);
		paymentAmountButton.setText(amountStr);
	}
	
	private String formatedAmountStr(double _amount) {
		String amountStr = NumberFormatHelper.formatTextFieldNumber(_amount, currencyName);
		
		// A formatted amount longer than eight characters is shown without the currency sign.
		if( amountStr.length() > 8 )
		{
			amountStr = String.format("%s", amountStr);
		}
		else
		{
			amountStr = String.format("%s %s", amountStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencyName));
		}
		
		return amountStr;
	}

	public void onClick(View v) {
		if( v == btnLock )
		{
			toggleSwitch();
		}
		else if( v == paymentAmountButton )
		{
			if( mOnAccountsSplitPaymentTableViewCellListener != null ){
				// The listener can refuse editing; only when it returns true is it told that
				// editing started, and only then does the numpad field get focus.
				if (mOnAccountsSplitPaymentTableViewCellListener.wantChangeSplitedPayment( this )) {
					mOnAccountsSplitPaymentTableViewCellListener.cellStartedEditing(this);
					
			        txtNumpad.requestFocus();
			        txtNumpad.performClick();
				}
			}
		}
	}
	
	private void toggleSwitch() {
		// The lock state and icon are updated before the listener is notified, so isLocked()
		// already returns the new value inside didChangeLockOption.
		setIsLocked(!isLocked);
		if( mOnAccountsSplitPaymentTableViewCellListener != null )
			mOnAccountsSplitPaymentTableViewCellListener.didChangeLockOption(this, isLocked);
	}

	public void setIsLocked(boolean _isLocked) {
		this.isLocked = _isLocked;
		if( isLocked )
			btnLock.setBackgroundResource( R.drawable.category_icon_034 );
		else
			btnLock.setBackgroundResource( R.drawable.category_icon_047 );
	}
	
	public boolean isLocked() {
		return isLocked;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls made in code, from setAccount and afterTextChanged, arrive with
		// fromUser false and are skipped here, so they don't report twice.
		if( fromUser )
		{
			// Example: position 40 of a max of 100 gives 40%, which on a total of 250 is an amount
			// of 100.
			double _paymentPercents = progress*100.0f/paymentSlider.getMax();
			double _amount = this.totalPaymentAmount*_paymentPercents/100;
			setAmount(_amount);
			if( mOnAccountsSplitPaymentTableViewCellListener != null )
				mOnAccountsSplitPaymentTableViewCellListener.didChangeSplitedPayment( this, this.totalPaymentAmount*_paymentPercents/100 );
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	// INTERFACE
	public interface OnAccountsSplitPaymentTableViewCellListener {
		void cellStartedEditing(AccountsSplitPaymentTableViewCell cell);
		boolean wantChangeSplitedPayment(AccountsSplitPaymentTableViewCell cell);
		void didChangeSplitedPayment(AccountsSplitPaymentTableViewCell cell, double amount);
		void didChangeLockOption(AccountsSplitPaymentTableViewCell cell, boolean isLocked);
	}

	private OnAccountsSplitPaymentTableViewCellListener mOnAccountsSplitPaymentTableViewCellListener;
	public void setOnAccountsSplitPaymentTableViewCellListener( OnAccountsSplitPaymentTableViewCellListener listener )
	{
		mOnAccountsSplitPaymentTableViewCellListener = listener;
	}

	public void afterTextChanged(Editable s) {
		// Empty text, such as the text left after didEndEditing clears the field, is ignored.
		if( !txtNumpad.getText().toString().equals("") ) {
			
			String toText = NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString());

			// A null result from the strip helper leaves the cell unchanged.
			if( toText != null ){
				
				double amount = NumberHelper.parseDouble(toText);
				
				// check max amount
				if( amount >= totalPaymentAmount )
				{
		       		mCustomKeyboard.forceDeleteLastCharacter();
		       		
		       		toText = NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString());
		       		if( toText != null ){
		       			amount = NumberHelper.parseDouble(toText);
		       		}
		       		else{
		       			return;
		       		}
				}
				
				// Example: an amount of 30 on a total of 120, with a max of 100, gives a progress
				// of 25.
				progress = paymentSlider.getMax() * amount / totalPaymentAmount;
				paymentSlider.setProgress((int)(paymentSlider.getMax() * amount / totalPaymentAmount));
				
				// Reports the amount through the same path as slider drags, then the button text
				// is overwritten with the typed digits.
				paymentSliderValueChanged();
				
				String amountStr = toText;
				// Typed text longer than seven characters is shown without the currency sign.
				if( amountStr.length() > 7 )
				{
					amountStr = String.format("%s", amountStr);
				}
				else
				{
					amountStr = String.format("%s %s", amountStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencyName));
				}
				
				paymentAmountButton.setText(amountStr);
			}
		}
	}

	private void paymentSliderValueChanged() {
		// Turns progress back into a percent and then an amount; with a max of 100 the percent
		// equals progress.
		double _paymentPercents = progress*100.0/paymentSlider.getMax();
		double _amount = this.totalPaymentAmount*_paymentPercents/100;
		setAmount(_amount);
		if( mOnAccountsSplitPaymentTableViewCellListener != null )
			mOnAccountsSplitPaymentTableViewCellListener.didChangeSplitedPayment( this, this.totalPaymentAmount*_paymentPercents/100 );
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void hideKeyboard() {
		mCustomKeyboard.hideCustomKeyboard();
	}

	/**
	 * Clearing txtNumpad fires afterTextChanged, which ignores the empty text.
	 */
	public void didEndEditing() {
		String amountStr = formatedAmountStr(amount);
		paymentAmountButton.setText(amountStr);
		
		txtNumpad.setText("");
	}

}
