/*
 * A list row for splitting one payment among categories: it shows a category's name, icon and
 * share of a total, and lets the user change that share by dragging a 0–100 slider or by typing
 * into a numpad field that opens when the amount button is tapped. Both paths turn the input into
 * an amount of totalPaymentAmount, rewrite the button text and report the amount through the
 * listener's didChangeSplitedPayment. The lock button flips isLocked and reports it through
 * didChangeLockOption. setCategory must run before any input, because it sets the total and
 * currency that every conversion uses.
 */
package com.obdetra.androidphone.ObjectTables.Categories.SplitPayment;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedSlider;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

public class CategoriesFlatSplitPaymentTableViewCell extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextWatcher {
	/**
	 * Callbacks to the owner of the row; wantChangeSplitedPayment lets the owner refuse typed
	 * editing before the numpad opens.
	 */
	public interface OnCategoriesFlatSplitPaymentTableViewCellListener {
		public void cellStartedEditing(CategoriesFlatSplitPaymentTableViewCell cell); 
		
		public boolean wantChangeSplitedPayment(CategoriesFlatSplitPaymentTableViewCell cell);
		
		public void didChangeSplitedPayment(CategoriesFlatSplitPaymentTableViewCell cell, double splitedPayment);
		
		public void didChangeLockOption(CategoriesFlatSplitPaymentTableViewCell cell, boolean locked);
	}
	
	/**
	 * Amount computed in setCategory; slider and typed changes never update it, so didEndEditing
	 * puts the button back to this value.
	 */
	private double amount;
	private String currencyName;
	private int indexPath;
	
	private RelativeLayout parentView;
	private TextView nameLabel;
	private UIThemedSlider paymentSlider;
	private ImageView iconImageView;
	private EditText txtNumpad;
	
	private CustomKeyboardManager mCustomKeyboard;
    private Button     paymentAmountButton;
	
	private boolean isLocked;
	private Button btnLock;

    private double totalPaymentAmount;
    /**
     * Slider position kept as a double, so a typed amount is reported from its exact share rather
     * than the rounded int that the slider holds.
     */
    private double progress;
    
    public CategoriesFlatSplitPaymentTableViewCell(Context context) {
        super(context);
    }

    /**
     * The keyboard must be non-null, since registerEditText is called on it right away.
     */
    public CategoriesFlatSplitPaymentTableViewCell(Context context, CustomKeyboardManager keyboard) {
        super(context);

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.cell_flat_split_payment, null);
        this.addView(v);

        parentView = (RelativeLayout) v.findViewById(R.id.parentView);
        
        txtNumpad = (EditText) v.findViewById(R.id.txtNumpad);
		txtNumpad.addTextChangedListener(this);
        
        paymentAmountButton = (Button) v.findViewById(R.id.paymentAmountButton);
        paymentAmountButton.setOnClickListener(this);
        
        // Found through this rather than v, which works because v has already been added as a
        // child.
        btnLock = (Button)findViewById(R.id.btnLock);
		btnLock.setOnClickListener(this);
        
        nameLabel = (TextView) v.findViewById(R.id.nameLabel);
        iconImageView = (ImageView)findViewById(R.id.iconImageView);
        
        paymentSlider = (UIThemedSlider) v.findViewById(R.id.paymentSlider);
        paymentSlider.setOnSeekBarChangeListener(this);
        // A maximum of 100 makes the slider position equal to the percentage.
        paymentSlider.setMax(100);
        
        mCustomKeyboard = keyboard;
        
        mCustomKeyboard.registerEditText(txtNumpad, 2, true, false, 2, false);

        if (!isInEditMode())
        	GraphicsHelper.applyCustomFont(getContext(), this);
    }

    public void recomputeLayout() {        
        paymentSlider.getLayoutParams().width = (int)getResources().getDimension(R.dimen.splitTransactionSliderWidth);
        paymentSlider.requestLayout();
    }
    
    
    public void setCategory(Category category, double paymentAmountPercent, double totalAmount, String currencyName, int indexPath) {
    	this.currencyName = currencyName;
    	this.indexPath = indexPath;
    	
    	nameLabel.setText(category.getName());
    	
    	this.totalPaymentAmount = totalAmount;
    	// For example, a total of 250 at 40 percent gives 100.
    	amount = totalAmount*paymentAmountPercent/100.0;
    	setAmount(amount);

    	AppDelegate app = (AppDelegate)getContext().getApplicationContext();
    	iconImageView.setImageResource(app.getImgCategoryResourceID(category.getImageFileName()));
    	
    	progress = paymentAmountPercent;
    	// The slider truncates a fractional share, so 33.7 shows as 33, while progress keeps 33.7.
    	paymentSlider.setProgress((int)paymentAmountPercent);
    	
    	// Even and odd rows get alternating backgrounds.
    	if (indexPath % 2 == 0) {
    		parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
    	} else {
    		parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
    	}
    }
    
    private void setAmount(double amount) {
    	String amountStr = formatedAmountStr(amount);
    	
    	paymentAmountButton.setText(amountStr);
    }
    
    private String formatedAmountStr(double amount) {
    	String formatedStr;
    	String amountStr = NumberFormatHelper.formatTextFieldNumber(amount, currencyName);
		// A formatted amount longer than 8 characters is shown without the currency sign.
		if (amountStr != null && amountStr.length() > 8) {
			formatedStr = String.format("%s", amountStr);
		} else {
			formatedStr = String.format("%s %s", amountStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencyName));
		}
		
		return formatedStr;
    }

	@Override
	public void onClick(View view) {
		
		if (view == btnLock) {
			toggleSwitch();
		} else if (view == paymentAmountButton) {
            // Editing starts only when a listener exists and agrees. The owner hears
            // cellStartedEditing before the numpad field takes focus.
            if (mOnCategoriesFlatSplitPaymentTableViewCellListener != null) {
                if (mOnCategoriesFlatSplitPaymentTableViewCellListener.wantChangeSplitedPayment(this)) {
                    mOnCategoriesFlatSplitPaymentTableViewCellListener.cellStartedEditing(this);
                    
                    txtNumpad.requestFocus();
                    txtNumpad.performClick();
                }
            }
        }
	}
	
	private void toggleSwitch() {
		setIsLocked(!isLocked);

		if (mOnCategoriesFlatSplitPaymentTableViewCellListener != null) {
			mOnCategoriesFlatSplitPaymentTableViewCellListener.didChangeLockOption(this, isLocked);
		}
	}
	
	/**
	 * Updates the icon only and does not notify the listener; toggleSwitch does the notifying.
	 */
	public void setIsLocked(boolean locked) {
		isLocked = locked;
		
		if (isLocked) {
			btnLock.setBackgroundResource(R.drawable.category_icon_034);
		} else {
			btnLock.setBackgroundResource(R.drawable.category_icon_047);
		}
	}
	
	public boolean isLocked() {
		return isLocked;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only drags by the user are reported; setProgress calls from setCategory and
        // afterTextChanged arrive with fromUser false, so they are not reported twice. For
        // example, progress 25 of 100 on a total of 80 gives 20.
        if (fromUser) {
    		double paymentPercents = ((float)progress * 100.0f / (float)paymentSlider.getMax());
    		double amount = (totalPaymentAmount * paymentPercents / 100.0);
			setAmount(amount);
			
			if (mOnCategoriesFlatSplitPaymentTableViewCellListener != null) {
				   mOnCategoriesFlatSplitPaymentTableViewCellListener.didChangeSplitedPayment(this, (totalPaymentAmount * paymentPercents / 100.0));
			}
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	private OnCategoriesFlatSplitPaymentTableViewCellListener mOnCategoriesFlatSplitPaymentTableViewCellListener;
	public void setOnCategoriesFlatSplitPaymentTableViewCellListener(OnCategoriesFlatSplitPaymentTableViewCellListener listener) {
		mOnCategoriesFlatSplitPaymentTableViewCellListener = listener;
	}

	
	@Override
	public void afterTextChanged(Editable str) {
		// Empty text is ignored, which also covers the clearing done in didEndEditing.
		if (!txtNumpad.getText().toString().equals("")) {
			String toText = NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString()); 
			if (toText != null) {
				double amount = NumberHelper.parseDouble(toText);
				
				// A typed amount equal to or above the total has its last character removed and is
				// parsed again; if stripping then fails, nothing is updated.
				if (amount >= totalPaymentAmount) {
					mCustomKeyboard.forceDeleteLastCharacter();

					toText = NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString());
					if (toText == null)
						return;
					amount = NumberHelper.parseDouble(toText);
				}
				
			    // For example, 50 typed against a total of 200 gives a progress of 25.0.
			    progress = ((double)paymentSlider.getMax() * amount / totalPaymentAmount);
				paymentSlider.setProgress((int)((double)paymentSlider.getMax() * amount / totalPaymentAmount));
				paymentSliderValueChanged();
				
				String amountStr = toText;
				// The button shows the raw typed text, replacing the formatted text that
				// paymentSliderValueChanged just set. The sign is dropped past 7 characters.
				if (amountStr.length() > 7) {
					amountStr = String.format("%s", amountStr);
				} else {
					amountStr = String.format("%s %s", amountStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencyName));
				}
				
				paymentAmountButton.setText(amountStr);
			}
		}
	}
	/**
	 * Turns progress into a percentage and then an amount, and reports it whether or not the user
	 * is dragging.
	 */
	private void paymentSliderValueChanged() {
		double paymentPercents = ((progress * 100.0 / (double)paymentSlider.getMax()));
		double amount = (totalPaymentAmount * paymentPercents / 100.0);
		setAmount(amount);
		
		if (mOnCategoriesFlatSplitPaymentTableViewCellListener != null) {
			   mOnCategoriesFlatSplitPaymentTableViewCellListener.didChangeSplitedPayment(this, (totalPaymentAmount * paymentPercents / 100.0));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public void hideKeyboard() {
		mCustomKeyboard.hideCustomKeyboard();
	}

	/**
	 * Restores the button to the amount from setCategory and clears the numpad field, which
	 * afterTextChanged then ignores.
	 */
	public void didEndEditing() {
		String amountStr = formatedAmountStr(amount);
		paymentAmountButton.setText(amountStr);
		
		txtNumpad.setText("");
	}
}
