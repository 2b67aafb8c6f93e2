/*
 * A two-page swipeable keyboard that writes amounts into the inherited EditText txtSource. Page 0
 * is a numpad that edits the field's text directly, and page 1 is a four-function calculator that
 * keeps resultValue, operandValue and displayValue plus a pending operation. ObdeTraManager's
 * amountTextFieldInputStyle picks the entry mode: style 1 shifts digits in from the right with a
 * fixed fraction length, and any other style appends typed characters. The page the user picks is
 * saved under "KeyboardTypeNumerical" in the "MW_PREFFS" preferences. The calculator page uses 6
 * fraction digits and the numpad page restores the requested count. Buttons exist only after the
 * pager adapter inflates their page, so several methods need that page to have been created.
 */
package com.obdetra.androidphone.CustomUi.CustomNumpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.Helpers.SoundHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CustomNumpadKeyboardViewControllerV2 extends AbstractCustomKeyboard implements ViewPager.OnPageChangeListener{
	/**
	 * Fraction-digit count last requested through setNumberOfDigits. The calculator page overrides
	 * numberOfDigits with 6, and onPageSelected restores this value when the user swipes back to
	 * the numpad.
	 */
	private int  oldNumberOfDigits = 2;	
	/**
	 * Unformatted text of the calculator operand being typed: digits plus at most one decimal
	 * separator. It is rebuilt from displayValue whenever onDisplayValueChanged renders a result.
	 */
	private String displayValueString = "";
	/**
	 * displayValue is the number on screen, resultValue is the running left operand, and
	 * operandValue is the right operand that executeCurentOperation applies to resultValue.
	 */
	private Double displayValue = 0.0;
	private Double resultValue = 0.0;
	private Double operandValue = 0.0;
	/**
	 * Numpad-page buttons. Each stays null until the adapter inflates page 0.
	 */
	private Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0, btnBackspace, btnDot;
	//simple calculator
	private Button btnCalc1, btnCalc2, btnCalc3, btnCalc4, btnCalc5, btnCalc6, btnCalc7, btnCalc8, btnCalc9, btnCalc0, btnClear, btnCalc_MinusPlus, btnCalc_Dot;
	/**
	 * Calculator-page buttons, null until the adapter inflates page 1. The four operator buttons
	 * stay highlighted through setPressed while their operation is pending.
	 */
	private Button btnCalcEquals, btnCalc_backspace; 
	private Button addButton, subButton, mulButton, divButton; //add - sub - multiply - divide	
	private Button btnMinus;	
	/**
	 * Separator strip shown only when the dot and minus keys are both visible on the numpad.
	 */
	private RelativeLayout lblDivider;
	private ContentScrollPagerAdapter adapter;
	/**
	 * Starts as a detached TextView made in the constructor, so calculator output has somewhere to
	 * go until setDisplayValueLabel supplies a visible one. Every calculator update writes to both
	 * this label and txtSource.
	 */
	private TextView displayValueLabel;
	private ViewPager scroller;
	private LinearLayout viewPageIndicators;
	/**
	 * One page indicator per pager page. Index 0 is the numpad and index 1 is the calculator.
	 */
	private ImageView[] dotsImageView;
	private Keyboard1ClickListener mKeyboard1ClickListener;
	private Keyboard2ClickListener mKeyboard2ClickListener;
	/**
	 * Shared by both backspace keys: a long press clears the calculator and resets the field to
	 * zero.
	 */
	private BackspaceLongClickListener longClickListener;
	private enum SimpleCalculatorOperationsEnum {
		SC_OP_NONE,
		SC_OP_PLUS,
		SC_OP_MINUS,
		SC_OP_MULT,
		SC_OP_DIV
	}
	/**
	 * Operation waiting for its right operand. It is null until the first calculator tap, because
	 * tapOnSomething sets it to SC_OP_NONE then, and onPageSelected and tapClear also reset it.
	 */
	private SimpleCalculatorOperationsEnum currentOperation;
	/**
	 * True after an operator, equals or clear. The next digit then starts a new operand instead of
	 * extending the shown one. The value is also passed as the trimLastZero flag when formatting.
	 */
	private boolean isWaitNewOperand;
	private boolean firstTimePress = false; //true once any calculator key has been tapped
	/**
	 * Set by tapEqual so that executeCurentOperation ends the chain after computing, leaving no
	 * pending operation.
	 */
	private boolean isEqualPressedLastTime;
		
	// Constructors
	public CustomNumpadKeyboardViewControllerV2(final Context context) {
		super(context);
			
		// The fixed id lets the surrounding screen find this keyboard in its hierarchy.
		setId(R.id.viewCustomKbrd);
		
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then attached through addView, so the layout's root
		// parameters are not applied against this view.
		View baseView = vi.inflate(R.layout.custom_numpad_keyboard_v2, null);
		
		addView(baseView);
		displayValueLabel = new TextView(this.getContext());
		
		viewPageIndicators = (LinearLayout) baseView.findViewById(R.id.viewPageIndicators);
		// Needs viewPageIndicators looked up first, because createDotPanel adds its indicator
		// images to it.
		createDotPanel();
	
		// Listeners are created before the adapter is attached, because instantiateItem hands
		// these instances to the buttons it inflates.
		mKeyboard1ClickListener = new Keyboard1ClickListener();
		mKeyboard2ClickListener = new Keyboard2ClickListener();		
		longClickListener = new BackspaceLongClickListener();
		
		adapter = new ContentScrollPagerAdapter();
		scroller = (ViewPager) baseView.findViewById(R.id.viewKbrdHolder);
		
		scroller.setAdapter(adapter);
		scroller.setOnPageChangeListener(this);
		
		// Deferred until the pager has laid out its pages. If the saved preference is
		// "Calculator", it jumps to page 1 and uses 6 fraction digits. setCurrentItem also
		// triggers onPageSelected(1), which reseeds the calculator from the field.
		scroller.post(new Runnable() { 
		     public void run() { 
		    	 
				SharedPreferences settings = context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
				String str = settings.getString("KeyboardTypeNumerical", "Normal");
				if(str.equals("Calculator"))
				{
					scroller.setCurrentItem(1, true);
					numberOfDigits = 6;
				}
		    	 
		     }
		 });
	}
	
	/**
	 * Only calls super: nothing is inflated and no listener or adapter is created, so every view
	 * field stays null with this constructor and the next one.
	 */
	public CustomNumpadKeyboardViewControllerV2(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}
	
	public CustomNumpadKeyboardViewControllerV2(final Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	// Methods
	@Override
	public void customizeKeyboard(boolean hasDot, boolean hasMinus) {
		// Does nothing until page 0 has been inflated, since btnDot and btnMinus come from the
		// adapter.
		if (btnDot != null && btnMinus != null)
		{
			//if the input style is the new one, there is no need to show dot button
			if(ObdeTraManager.sharedManager().amountTextFieldInputStyle() == 1)
			{
				// Style 1 places the separator automatically, so the dot key is hidden on both
				// pages.
				hasDot = false;
			}
			
			boolean hasDotToDisplayOnNormal = hasDot;
			// A zero fraction length hides the dot only on the numpad. The calculator branch below
			// still uses hasDot, since the calculator page works with 6 digits.
			if (numberOfDigits == 0) {
				hasDotToDisplayOnNormal = false;
			}
			
			//normal view
			if (hasDotToDisplayOnNormal && hasMinus) {				
				btnDot.setVisibility(View.VISIBLE);
				btnMinus.setVisibility(View.VISIBLE);
				lblDivider.setVisibility(View.VISIBLE);
			} else if (hasMinus && !hasDotToDisplayOnNormal) {				
				btnDot.setVisibility(View.GONE);
				btnMinus.setVisibility(View.VISIBLE);
				lblDivider.setVisibility(View.GONE);
				
			} else if (!hasMinus && hasDotToDisplayOnNormal) {
				btnDot.setVisibility(View.VISIBLE);
				btnMinus.setVisibility(View.GONE);
				lblDivider.setVisibility(View.GONE);
				
			} else if (!hasMinus && !hasDotToDisplayOnNormal) {				
				btnDot.setVisibility(View.GONE);				
				btnMinus.setVisibility(View.GONE);	
				lblDivider.setVisibility(View.GONE);					
			}
			
			
			//simple calculator
			if (hasDot && hasMinus) {				
				btnCalc_Dot.setVisibility(View.VISIBLE);
				btnCalc_MinusPlus.setVisibility(Button.VISIBLE);
			} else if (hasMinus && !hasDot) {					
				btnCalc_Dot.setVisibility(View.INVISIBLE);
				btnCalc_MinusPlus.setVisibility(Button.VISIBLE);				
			} else if (!hasMinus && hasDot) {					
				btnCalc_Dot.setVisibility(View.VISIBLE);
				btnCalc_MinusPlus.setVisibility(Button.INVISIBLE);				
			} else if (!hasMinus && !hasDot) {
				btnCalc_Dot.setVisibility(View.INVISIBLE);
				btnCalc_MinusPlus.setVisibility(Button.INVISIBLE);
			}
		}
	}
	
	/**
	 * Requires page 0 to exist, because the minus key's current visibility is read and passed back
	 * unchanged. Only UIThemedTextFieldMultisize fields set the fraction length and get
	 * zero-filled. Here numberOfDigits changes but oldNumberOfDigits does not.
	 */
	public void setTxtSource(EditText aTxtSource) {
		txtSource = aTxtSource;
		
		if (txtSource instanceof UIThemedTextFieldMultisize) {		
			int fractionDigits = ((UIThemedTextFieldMultisize)aTxtSource).getFractionDigitsCount();
			numberOfDigits = fractionDigits;
			customizeKeyboard(fractionDigits > 0, (((btnMinus.getVisibility() == View.GONE) || (btnMinus.getVisibility() == View.INVISIBLE)) ? false : true));
			
			makeTextBoxZero(false);
		}
	}
		
	@Override
	public void setNumberOfDigits(int val)
	{
		// The requested count is always remembered, even when calculator mode overrides the active
		// count just below.
		oldNumberOfDigits = val;
		numberOfDigits = val;
		
		SharedPreferences settings = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		String str = settings.getString("KeyboardTypeNumerical", "Normal");
		if(str.equals("Calculator"))
		{
			//if in calculator mode, set the current digit count to 6 to support big numbers
			numberOfDigits = 6;
		}
	}
	
	/**
	 * In style 1 the field gets "0", the separator and numberOfDigits zeros. If the zero string is
	 * one character and numberOfDigits is 2, one extra zero is prepended to give two, and then "0"
	 * and the separator are added, e.g. "0.00". In any other style the field is touched only when
	 * forceSomethingToShow is set.
	 */
	private void makeTextBoxZero(boolean forceSomethingToShow)
	{
		String zeroStr = NumberFormatHelper.stringFromCurrencyNumber(0);
		
		int posStyle = ObdeTraManager.sharedManager().amountTextFieldInputStyle();			
		if(posStyle == 1)
		{
			String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
			setTextWithoutListener(zeroStr);
			
			int initialDiffText = numberOfDigits - txtSource.getText().toString().length();				
			for (int i = 0; i < initialDiffText; i++) 
			{
				setTextWithoutListener(String.format("0%s", txtSource.getText().toString()));
			}			
			setTextWithoutListener(String.format("0%s%s", decimalSeparator, txtSource.getText().toString()));			
		}
		else if (forceSomethingToShow) {
			setTextWithoutListener(zeroStr);
		}
		
		// Intermediate steps were written silently. Setting the final text again through setText
		// lets the field's listeners see the result once, and the cursor then moves to the end.
		txtSource.setText(txtSource.getText().toString());
		txtSource.setSelection(txtSource.getText().toString().length());
	}
	
	/**
	 * Builds exactly two indicators, matching the adapter's page count. The second one gets an 8dp
	 * left gap, and page 0 starts selected.
	 */
	private void createDotPanel()
	{
		dotsImageView = new ImageView[2];
		for (int i = 0; i < 2; i++) {
			dotsImageView[i] = new ImageView(this.getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			if (i > 0) {
				lp.leftMargin = (int)GraphicsHelper.pxFromDp(this.getContext(), 8);
			}
			lp.gravity = Gravity.CENTER;
			dotsImageView[i].setLayoutParams(lp);
			dotsImageView[i].setAdjustViewBounds(true);
			dotsImageView[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);
			viewPageIndicators.addView(dotsImageView[i]);
		}
		
		setSelectedDotIndex(0);
	}
	
	/**
	 * Resets all dots and then highlights pos, which must be 0 or 1.
	 */
	private void setSelectedDotIndex(int pos)
	{
		for (int i = 0; i < dotsImageView.length; i++) {
			dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);
		}
		
		dotsImageView[pos].setImageResource(R.drawable.dot_pad_selected_01);		
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pageIndex) {
		setSelectedDotIndex(pageIndex);
		
		if (pageIndex >= 1)
		{
			//the simple calculator is shown
			
			SharedPreferences settings = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putString("KeyboardTypeNumerical", "Calculator");
			prefsEditor.commit();
			numberOfDigits = 6;
		}
		else
		{
			//the numpad is shown
			
			SharedPreferences settings = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putString("KeyboardTypeNumerical", "Normal");
			prefsEditor.commit();
			numberOfDigits = oldNumberOfDigits;
		}
		
		displayValueString = "0";
		if (txtSource != null) {
			displayValueString = txtSource.getText().toString();
		}
		
		if (displayValueString.trim().equals("")) {
			displayValueString = "0";
		}

		String displayValueForParse = NumberFormatHelper.stripNumberFormatFromString(displayValueString);				
		// This parse is overwritten at the end of the method, where displayValue and operandValue
		// come from the unstripped text.
		displayValue = NumberHelper.parseDouble(displayValueForParse.replace(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR(), "."));
		
		deselectOperationsButton();
		currentOperation = SimpleCalculatorOperationsEnum.SC_OP_NONE;
		isWaitNewOperand = false;
		
		resultValue = NumberHelper.parseDouble(NumberFormatHelper.stringFromCurrencyNumber(0));
		Double number = 0.0;
		// If this parse throws, number stays 0.0, so the calculator starts from zero instead of
		// the field's value.
		try {
			number = NumberHelper.parseDouble(displayValueString);
		} catch (Exception e) {
		}
		displayValue = number;
		operandValue = number;
	}
	
	/**
	 * Handles every numpad key and also the calculator backspace. Style 1 is delegated whole.
	 * Otherwise the key edits the raw text, the result is normalised, and it is written back with
	 * grouping separators.
	 */
	private void btnPad_Clicked(Button sender) 
	{
		int posStyle = ObdeTraManager.sharedManager().amountTextFieldInputStyle();	
		
		//the posStyle argument specifies if the old or new input style should be used
		if(posStyle == 1)
		{
			filterNewInputMethod(sender);
			return;
		}
		
		SoundHelper.playButtonTapSound();
		
		Button btnSource = sender;
		
		String zeroStr = NumberFormatHelper.stringFromCurrencyNumber(0);
		String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
		
		String title = btnSource.getText().toString().trim();
		// Rewrites the current text through the silent setter, so the edits below start from the
		// same string the field holds.
		setTextWithoutListener(txtSource.getText().toString());
		if (btnSource == btnBackspace || btnSource == btnCalc_backspace) {		
			
			// A negative single digit such as "-5" would leave a bare "-", so it becomes zero
			// instead.
			if (txtSource.getText().toString().length() == 2 && txtSource.getText().toString().substring(0, 1).equals("-")) {
				setTextWithoutListener(zeroStr);
			} else if (txtSource.getText().toString().length() >= 1) {
				setTextWithoutListener(txtSource.getText().toString().substring(0, txtSource.getText().toString().length() - 1));				
			}
			// The calculator's backspace edits the text like the numpad does, then reseeds
			// displayValue and operandValue so the next operator uses the shortened number.
			if(btnSource == btnCalc_backspace)
			{
				displayValueString = NumberFormatHelper.stripNumberFormatFromString(txtSource.getText().toString());
				if (displayValueString.trim().equals("")) {
					displayValueString = "0";
				}
				displayValue = NumberHelper.parseDouble(displayValueString);
				try
				{
					operandValue = NumberHelper.parseDouble(displayValueString);
				}
				catch(Exception e)
				{
					operandValue = 0.0;
				}
			}
		} else if (btnSource == btnMinus || btnSource == btnCalc_MinusPlus) {

			// Toggles a leading minus. An empty field becomes the negative zero string.
			if (txtSource.getText().toString().length() >= 1) {

				if (txtSource.getText().toString().substring(0, 1).equals("-")) {
						setTextWithoutListener(txtSource.getText().toString()
							.substring(1));
				} else {
					setTextWithoutListener(String.format("-%s", txtSource.getText().toString()));
				}

			} else {
				setTextWithoutListener(String.format("-%s", zeroStr));
			}
			
		} else if (btnSource == btnDot || btnSource == btnCalc_Dot) {

			// A second separator is ignored. An empty field becomes zero followed by the
			// separator.
			if (!txtSource.getText().toString().contains(decimalSeparator)) {
				if (txtSource.getText().toString().length() >= 1) {
					setTextWithoutListener(String.format("%s%s", txtSource.getText().toString(), decimalSeparator));
					
				} else {
					setTextWithoutListener(String.format("%s%s", zeroStr, decimalSeparator));
				}
			}			

		} else 
		{
			if (!txtSource.getText().toString().contains(decimalSeparator)) {
				setTextWithoutListener(String.format("%s%s", txtSource.getText().toString(), title));
			} else {
				
				// Digits after the separator are capped at numberOfDigits. With 2 digits and text
				// "12.3", range is 2 and the length 4 is at most 4, so "4" is accepted and gives
				// "12.34". Its length 5 then rejects any further digit.
				int range = txtSource.getText().toString().indexOf(decimalSeparator);
				if (txtSource.getText().toString().length() <= numberOfDigits + range) {
					setTextWithoutListener(String.format("%s%s", txtSource.getText().toString(), title));
				}
			}
		}

		// An empty field, for example after backspacing the last character, falls back to the zero
		// string.
		if (txtSource.getText().toString() == null || txtSource.getText().toString().equals("")) {
				setTextWithoutListener(zeroStr);				
		}

		// Drops a leading zero string before a digit, so "05" becomes "5", while "0" followed by
		// the separator is kept.
		if (txtSource.getText().toString().length() == 2 &&
			txtSource.getText().toString().substring(0, 1).equals(zeroStr) &&				
			!txtSource.getText().toString().substring(1, 2).equals(decimalSeparator)) {
			
			setTextWithoutListener(txtSource.getText().toString().substring(1, 2));
		}

		// The same leading-zero removal for negative input: "-05" becomes "-5".
		if (txtSource.getText().toString().length() == 3
			&& txtSource.getText().toString().substring(0, 1).equals("-")
			&& txtSource.getText().toString().substring(1, 2).equals(zeroStr)
			&& !txtSource.getText().toString().substring(2, 3).equals(decimalSeparator)) {

			setTextWithoutListener(String.format("-%s", txtSource.getText().toString().substring(2, 3)));
		}
		
		// Final normalisation: grouping is stripped and the number is formatted to numberOfDigits
		// fraction digits. Grouping is then reinserted, and setText fires the field's listeners.
		String resetedString = txtSource.getText().toString();
		resetedString = NumberFormatHelper.stripNumberFormatFromString(resetedString);
		resetedString = NumberFormatHelper.formatStringNumber(resetedString, numberOfDigits, false);

		txtSource.setText(NumberFormatHelper.insertThousendsToNumberStr(resetedString, false));
		txtSource.setSelection(txtSource.getText().toString().length());
	}
	
	/**
	 * Seeds the calculator from the field on the first calculator tap. firstTimePress is never
	 * cleared in this class, so later taps skip the seeding. A parse failure is only logged, and
	 * the values stay as they were.
	 */
	private void tapOnSomething() 
	{
		
		if (!firstTimePress) 
		{			
			String trimedStr = NumberFormatHelper.stripNumberFormatFromString(txtSource.getText().toString());
		    displayValueString = trimedStr;				    
		    if (txtSource.getText().toString() == null || txtSource.getText().toString().equals("")) {
		    	displayValueString = (NumberFormatHelper.stringFromCurrencyNumber(0));
			}
			
			deselectOperationsButton();
			currentOperation = SimpleCalculatorOperationsEnum.SC_OP_NONE;
			isWaitNewOperand = false;
			try
			{
				Double decimal = NumberHelper.parseDouble(displayValueString);
				displayValue = decimal;
				resultValue = 0.0;
				operandValue = decimal;
			}
			catch(Exception e)
			{
				Log.e("CustomNumpadKeyboardViewControllerV2", "tapOnSomething; ParseException: " + e.getMessage() + "; displayValueString: " + displayValueString);
			}			
		}
		
		firstTimePress = true;
	}
	
	/**
	 * Removes existing grouping separators before reinserting them, so already-grouped text is not
	 * grouped twice.
	 */
	private String formatNumberStr(String numberStr, boolean trimLastZero) {

		String groupSeparator = NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR();
		String result = NumberFormatHelper.insertThousendsToNumberStr(numberStr.replace(groupSeparator, ""), trimLastZero);
		return result;
	}
	
	/**
	 * Renders displayValue with numberOfDigits fraction digits into both the label and the field.
	 * While a new operand is awaited, trailing zeros are trimmed.
	 */
	private void onDisplayValueChanged() {

		displayValueString = NumberFormatHelper.stringFromCurrencyNumber(displayValue, numberOfDigits);

		displayValueLabel.setText(formatNumberStr(displayValueString, isWaitNewOperand));
		txtSource.setText(formatNumberStr(displayValueString, isWaitNewOperand));
	}
	
	/**
	 * Style-1 calculator entry. All separators and minus signs are removed, and Long.valueOf drops
	 * leading zeros. The last numberOfDigits digits then become the fraction. Long.valueOf throws
	 * NumberFormatException, not caught here, if no digits remain or they exceed the long range.
	 */
	private String filterNewInputMethodCalculator(String stringValue)
	{
		String value = stringValue;
		String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
		
		//clean the initial text to get rid off any leading whitespace, separators and trimmed zeros		
		value = Long.toString(Long.valueOf(NumberFormatHelper.stripNumberFormatFromString(value)
		.replace(".", "")
		.replace(",", "")
		.replace("-", ""))); //also replace any minus charcter since the user's input is a positive number
		
		//bring input to minimal format
		if (value.length() <= numberOfDigits)
		{
			// Left-pads short input. With numberOfDigits 2, "5" becomes "05" and then "0.05" (with
			// '.' as separator).
			int initialDiffText = numberOfDigits - value.length();
			for (int i = 0; i < initialDiffText; i++) 
			{
				value = String.format("0%s", value);
			}			
			value = String.format("0%s%s", decimalSeparator, value);
		}
		else
		{
			//the last numberOfDigits digits become the fraction, the rest stay in front of the separator
			
			DecimalFormat f = NumberFormatHelper.currencyNumberFormatter();
			String dotSeparator = f.getDecimalFormatSymbols().getDecimalSeparator() + "";			
			// Longer input is split in place. With numberOfDigits 2, "12345" becomes "123", the
			// separator and "45".
			value = String.format("%s%s%s", value.substring(0, value.length() - numberOfDigits), dotSeparator, value.substring(value.length() - numberOfDigits));
		}
		 
		return NumberFormatHelper.insertThousendsToNumberStr(NumberFormatHelper.formatStringNumber(value, numberOfDigits, false), false);
	}
	
	/**
	 * Style-1 numpad entry. The field is reduced to a bare digit string: grouping, '.', ',' and
	 * '-' are removed, and Long.parseLong drops leading zeros. The key is then applied, and the
	 * digits are re-split so the last numberOfDigits form the fraction.
	 */
	private void filterNewInputMethod(Button sender) 
	{
		SoundHelper.playButtonTapSound();
		Button btnSource = sender;
		
		String zeroStr = NumberFormatHelper.stringFromCurrencyNumber(0);
		String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
		
		String title = btnSource.getText().toString();
		
		setTextWithoutListener(txtSource.getText().toString());
		
		setTextWithoutListener(NumberFormatHelper.stripNumberFormatFromString(txtSource.getText().toString())); //remove ',' thousends separators
		
		setTextWithoutListener(txtSource.getText().toString().replace(".", "")); //remove any '.'
		setTextWithoutListener(txtSource.getText().toString().replace(",", "")); //remove any ','
		setTextWithoutListener(txtSource.getText().toString().replace("-", "")); //remove any '-'
		
		//also remove any leading 0s
		setTextWithoutListener(Long.toString(Long.parseLong(txtSource.getText().toString())));		
		// Backspace drops the rightmost digit. With 2 fraction digits, "123.45" reduces to
		// "12345", then "1234", which is shown as "12.34".
		if (btnSource == btnBackspace || btnSource == btnCalc_backspace) {
			
			if (txtSource.getText().toString().length() == 2 && txtSource.getText().toString().substring(0, 1).equals("-")) {
				setTextWithoutListener(zeroStr);
			} else if (txtSource.getText().toString().length() >= 1) {
				setTextWithoutListener(txtSource.getText().toString().substring(0, txtSource.getText().toString().length() - 1));				
			}
			// As on the normal path, the calculator backspace reseeds the calculator's operand
			// from the shortened text.
			if(btnSource == btnCalc_backspace)
			{
				displayValueString = NumberFormatHelper.stripNumberFormatFromString(txtSource.getText().toString());				
				displayValue = NumberHelper.parseDouble(displayValueString);
				operandValue = NumberHelper.parseDouble(displayValueString);				
			}
		} else if (btnSource == btnMinus || btnSource == btnCalc_MinusPlus) {

			if (txtSource.getText().toString().length() >= 1) {

				if (txtSource.getText().toString().substring(0, 1).equals("-")) {
					setTextWithoutListener(txtSource.getText().toString()
						.substring(1)
					);
				} else {
					setTextWithoutListener(String.format("-%s", txtSource.getText().toString()));
				}

			} else {
				setTextWithoutListener(String.format("-%s", zeroStr));
			}
			
		} else if (btnSource == btnDot || btnSource == btnCalc_Dot) {
			//dot button not allowed in the new input style
			
		} else 
		{
			// A new digit always enters at the right end, pushing earlier digits toward the
			// integer part.
			setTextWithoutListener(String.format("%s%s", txtSource.getText().toString(), title));
		}
							
		
		//bring input to minimal format
		if (txtSource.getText().toString().length() <= numberOfDigits)
		{
			// Empty or short input is left-padded. With 2 fraction digits, an empty string gets
			// two zeros and becomes "0.00".
			int initialDiffText = numberOfDigits - txtSource.getText().toString().length();
			for (int i = 0; i < initialDiffText; i++) 
			{
				setTextWithoutListener(String.format("0%s", txtSource.getText().toString()));
			}			
			setTextWithoutListener(String.format("0%s%s", decimalSeparator, txtSource.getText().toString()));
		}
		else
		{
			//the last numberOfDigits digits become the fraction, the rest stay in front of the separator
			
			DecimalFormat f = NumberFormatHelper.currencyNumberFormatter();
			String dotSeparator = f.getDecimalFormatSymbols().getDecimalSeparator() + "";

			// Long input is split so exactly numberOfDigits digits follow the currency formatter's
			// separator.
			setTextWithoutListener(String.format("%s%s%s", 
					 txtSource.getText().toString().substring(0, txtSource.getText().toString().length()-numberOfDigits),
					 dotSeparator,
					 txtSource.getText().toString().substring(txtSource.getText().toString().length()-numberOfDigits)));
		}
		
		setTextWithoutListener(NumberFormatHelper.formatStringNumber(txtSource.getText().toString(), numberOfDigits, false));
		txtSource.setText(NumberFormatHelper.insertThousendsToNumberStr(txtSource.getText().toString(), false));
		txtSource.setSelection(txtSource.getText().toString().length());
	}
	
	/**
	 * Both operands start equal to the shown value, so chaining works once the next operand is
	 * typed. Waiting is turned on so the next digit starts that operand.
	 */
	private void setCurrentOperation(SimpleCalculatorOperationsEnum operation) {
		currentOperation = operation;

		// If the field shows exactly the zero string, displayValue is forced to zero, whatever it
		// held before.
		if (txtSource.getText().toString().equals(NumberFormatHelper.stringFromCurrencyNumber(0))) {
			displayValue = NumberHelper.parseDouble(NumberFormatHelper.stringFromCurrencyNumber(0));
		}

		operandValue = displayValue;
		resultValue = displayValue;
		isWaitNewOperand = true;
	}
	
	//simple calculator events
	private void tapOpPlus(Button sender) {
		
		SoundHelper.playButtonTapSound();
		
		tapOnSomething();
		isEqualPressedLastTime = false;

		if (!isWaitNewOperand && currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE) {
			executeCurentOperation();
		}
		
		// The highlight is applied 10 ms later, after the tap's own pressed state, so the operator
		// stays lit.
		selectOperationButtonWithDelay(sender);
		setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_PLUS);
	}

	/**
	 * Same chaining as tapOpPlus, with subtraction pending afterwards.
	 */
	private void tapOpMinus(Button sender) {
		
		SoundHelper.playButtonTapSound();
		
		tapOnSomething();
		isEqualPressedLastTime = false;

		if (!isWaitNewOperand && currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE) {
			executeCurentOperation();
		}
		
		selectOperationButtonWithDelay(sender);
		setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_MINUS);
	}

	/**
	 * Same chaining as tapOpPlus, with multiplication pending afterwards.
	 */
	private void tapOpMult(Button sender) {
		
		SoundHelper.playButtonTapSound();
		
		tapOnSomething();
		isEqualPressedLastTime = false;

		if (!isWaitNewOperand && currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE) {
			executeCurentOperation();
		}

		selectOperationButtonWithDelay(sender);
		setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_MULT);
	}

	/**
	 * Same chaining as tapOpPlus, with division pending afterwards.
	 */
	private void tapOpDiv(Button sender) {
		
		SoundHelper.playButtonTapSound();
		
		tapOnSomething();
		isEqualPressedLastTime = false;

		if (!isWaitNewOperand && currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE) {
			executeCurentOperation();
		}
		
		selectOperationButtonWithDelay(sender);
		setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_DIV);
	}

	/**
	 * Applies resultValue = resultValue op operandValue and shows the result. For example, 10 ÷ 4
	 * gives 2.5. With no pending operation, only the highlight is cleared.
	 */
	private void executeCurentOperation() {
		deselectOperationsButton();

		// A zero divisor skips the whole step, so the result, the display and the pending
		// operation all stay unchanged.
		if (currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE && (operandValue != 0.0 || currentOperation != SimpleCalculatorOperationsEnum.SC_OP_DIV)) {
			switch (currentOperation) {
			case SC_OP_PLUS:
				resultValue += operandValue;
				break;

			case SC_OP_MINUS:
				resultValue -= operandValue;
				break;

			case SC_OP_MULT:
				resultValue *= operandValue;
				break;

			case SC_OP_DIV:
			{
				try
				{
					resultValue /= operandValue;
				}
				catch(Exception e)
				{
					resultValue = NumberHelper.parseDouble(NumberFormatHelper.stringFromCurrencyNumber(0));
					displayValueString = NumberFormatHelper.stringFromCurrencyNumber(0);
					displayValue = NumberHelper.parseDouble(NumberFormatHelper.stringFromCurrencyNumber(0));
					displayValueLabel.setText(NumberFormatHelper.stringFromCurrencyNumber(0));
					txtSource.setText(NumberFormatHelper.stringFromCurrencyNumber(0));
					isWaitNewOperand = true;
					return;
				}
				
				break;
			}
			default:
				break;
			}

			// The result becomes the shown value, and waiting is set so the next digit starts a
			// new operand.
			displayValue = resultValue;
			onDisplayValueChanged();
			isWaitNewOperand = true;

			// After equals the chain ends: no operation stays pending, so pressing equals again
			// changes nothing.
			if (isEqualPressedLastTime) {
				isEqualPressedLastTime = false;
				currentOperation = SimpleCalculatorOperationsEnum.SC_OP_NONE;
				isWaitNewOperand = false;
			}
		}
	}

	/**
	 * The flag is set before executing so executeCurentOperation closes the chain. For "2 + 3 =",
	 * the display shows 5 and no operation is left pending.
	 */
	private void tapEqual(Button sender) {
		
		SoundHelper.playButtonTapSound();
		
		tapOnSomething();

		isEqualPressedLastTime = true;
		executeCurentOperation();
	}

	/**
	 * Zeroes all three values and shows zero. Waiting is set so the next digit starts fresh. The
	 * long-press backspace handler also calls this.
	 */
	private void tapClear(Button sender) {
		
		SoundHelper.playButtonTapSound();
		
		tapOnSomething();

		deselectOperationsButton();
		resultValue = 0.0;
		operandValue = 0.0;
		displayValue = 0.0;
		onDisplayValueChanged();

		currentOperation = SimpleCalculatorOperationsEnum.SC_OP_NONE;
		isWaitNewOperand = true;
	}

	/**
	 * Adds one character to the calculator operand. While waiting, the character starts a new
	 * operand, and a lone separator becomes zero plus separator. The text is then parsed, rounded
	 * to numberOfDigits fraction digits, and stored as both the shown value and the right operand.
	 */
	private void addCharToValueString(String charStr) 
	{
		String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
		tapOnSomething();

		deselectOperationsButton();

		int posStyle = ObdeTraManager.sharedManager().amountTextFieldInputStyle();
		if (posStyle == 0) 
		{
			if (isWaitNewOperand) {
				if (charStr.equals(decimalSeparator)) {
					displayValueString = String.format("%s%s", (NumberFormatHelper.stringFromCurrencyNumber(0)), decimalSeparator);
				} else {
					displayValueString = (charStr);
				}
	
				isWaitNewOperand = false;		
			}
			else 
			{
				//numberOfDigits changes to 6 (to support big numbers) if the simple calculator keyboard is displayed				
				int range = displayValueString.indexOf(decimalSeparator);
				// With no separator, 127 stands in for its index, so the length check below allows
				// up to 127 + numberOfDigits characters.
				if (range == -1) {
					range = 127;
				}				
	
				// Caps fraction digits. With numberOfDigits 6 and "1.23456", range 1 and length 7
				// pass, giving "1.234567". Its length 8 then rejects the next character.
				if (displayValueString.length() <= numberOfDigits + range) {
					if (charStr.equals(decimalSeparator)) {
						displayValueString = String.format("%s%s", displayValueString, (charStr));
					} else if (displayValueString.equals(NumberFormatHelper.stringFromCurrencyNumber(0))) {
						displayValueString = (charStr);
					} else {
						displayValueString = String.format("%s%s", (displayValueString), (charStr));
					}
				}
			}
		}
		else
		{
			if (isWaitNewOperand) 
			{
				displayValueString = filterNewInputMethodCalculator(charStr);
				isWaitNewOperand = false;
			}
			else 
			{
				// Style 1 re-runs the whole operand through the right-shifting filter with the new
				// digit appended.
				charStr = String.format("%s%s", displayValueString, charStr);
				displayValueString = filterNewInputMethodCalculator(charStr);
			}
		}
		
		// The locale separator is turned into '.' so the text can be parsed as a plain decimal.
		Double number = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(displayValueString).replace(decimalSeparator, "."));		
		// NumberFormat keeps up to numberOfDigits fraction digits, matching the shown value. The
		// commas removed are the US grouping separators, so the result parses with '.' as the
		// decimal point.
		Locale usLocale = Locale.US;
		NumberFormat nf = NumberFormat.getInstance(usLocale);
		nf.setMaximumFractionDigits(numberOfDigits);
		try
		{
			String formatedNumber = nf.format(number).replace(",", "");
			displayValue = NumberHelper.parseDouble(formatedNumber);
			operandValue = NumberHelper.parseDouble(formatedNumber);
		}
		catch(ClassCastException e)
		{
			Log.e("CustomNumpadKeyboardViewControllerV2", "ClassCastException: " + e.getMessage());
		}
		catch(Exception e)
		{
			Log.e("CustomNumpadKeyboardViewControllerV2", "addCharToValueString; sParseException : " + e.getMessage() + "; format: " + nf.format(number));
		}

		displayValueLabel.setText(formatNumberStr(displayValueString, isWaitNewOperand));
		txtSource.setText(formatNumberStr(displayValueString, isWaitNewOperand));
		txtSource.setSelection(txtSource.getText().toString().length());
	}
			
	/**
	 * val comes from a calculator key's Integer tag, 0 to 9. It is rendered with the currency
	 * formatter, so the digit matches the field's number style.
	 */
	private void tapNum(int val) 
	{
		SoundHelper.playButtonTapSound();
		
		String valueStr = NumberFormatHelper.stringFromCurrencyNumber(val);
		addCharToValueString(valueStr);
	}

	/**
	 * Adds the separator only if the current operand has none. While waiting, it always starts a
	 * new operand with zero and the separator.
	 */
	private void tapNum_Coma() 
	{
		SoundHelper.playButtonTapSound();

		tapOnSomething();
		
		String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();

		if (!isWaitNewOperand) {
			boolean containDot = false;

			for (int i = 0; i < displayValueString.length(); i++) {
				if (displayValueString.charAt(i) == decimalSeparator.charAt(0)) {
					containDot = true;
					break;
				}
			}

			if (!containDot) {
				addCharToValueString(decimalSeparator);
			}

		} else {
			addCharToValueString(decimalSeparator);
		}
	}

	/**
	 * Negates the shown value and the right operand. resultValue is left alone, so a pending
	 * operation uses the negated operand.
	 */
	private void tapNum_SignChange() 
	{
		SoundHelper.playButtonTapSound();

		tapOnSomething();

		displayValue *= -1.0;
		operandValue = displayValue;
		onDisplayValueChanged();
	}
	
	/**
	 * Clears all operator highlights first, so only one operator looks pressed.
	 */
	private void selectOperationButton(Button button)
	{
		deselectOperationsButton();
		button.setPressed(true);
	}

	/*
	 * Execute setPressed method after selectOperationButton was called 
	 * to give the effect of clicking the simple calculator operation button.
	 */
	private void selectOperationButtonWithDelay(final Button button) {

		button.postDelayed(new Runnable() {
			@Override
			public void run() {
				selectOperationButton(button);
			}
		}, 10);
	}
	
	public TextView displayValueLabel()
	{
		return displayValueLabel;
	}
	
	/**
	 * Renders the current value at once, so txtSource must already be set when this is called.
	 */
	public void setDisplayValueLabel(TextView _displayValueLabel)
	{
		displayValueLabel = _displayValueLabel;
		onDisplayValueChanged();
	}
		
	/**
	 * Checks only addButton, because the four operator buttons are assigned together when the
	 * calculator page is inflated.
	 */
	private void deselectOperationsButton() {
		if (addButton != null) 
		{			
			addButton.setPressed(false);
			subButton.setPressed(false);
			divButton.setPressed(false);
			mulButton.setPressed(false);
		}
	}	
	
	/**
	 * Simulates a tap on the numpad backspace, so it runs through btnPad_Clicked. It needs page 0
	 * to have been inflated.
	 */
	@Override
	public void forceDeleteLastCharacter() {
		btnBackspace.performClick();
	}

	/**
	 * On UIThemedTextFieldMultisize fields the text changes without notifying listeners, which
	 * keeps intermediate edits silent. Other EditText types get a plain setText, which does fire
	 * them.
	 */
	private void setTextWithoutListener(String text) {

		if (txtSource instanceof UIThemedTextFieldMultisize) {
			((UIThemedTextFieldMultisize) txtSource).setTextWithoudListeners(text);
		} else {
			txtSource.setText(text);
		}
	}
	
	/**
	 * Returning false leaves the long press unconsumed, so Android still delivers the ordinary
	 * backspace click on release.
	 */
	private class BackspaceLongClickListener implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v) {
			tapClear((Button)v);
			makeTextBoxZero(true);
			return false;
		}		
	}
	
	/**
	 * Routes every numpad key, and the calculator backspace, to the text-editing path.
	 */
	private class Keyboard1ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			btnPad_Clicked((Button)v);
		}
	}	
	
	/**
	 * Buttons are matched by identity. Calculator digits carry no field check and are recognised
	 * by their Integer tag, so any other tagless button is ignored.
	 */
	private class Keyboard2ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v instanceof Button)
			{
				Button sender = (Button) v;
				
				if (sender == btnClear) {
					tapClear(sender);
				} else if (sender == btnCalc_MinusPlus) {
					tapNum_SignChange();
				} else if (sender == divButton) {
					tapOpDiv(sender);
				} else if (sender == mulButton) {
					tapOpMult(sender);
				} else if (sender == subButton) {
					tapOpMinus(sender);
				} else if (sender == addButton) {
					tapOpPlus(sender);
				} else if (sender == btnCalcEquals) {
					tapEqual(sender);
				} else if (sender == btnCalc_Dot) {
					tapNum_Coma();
				} else if (sender.getTag() instanceof Integer) {
						tapNum((Integer) sender.getTag());
				}
			}
		}
	}	
	
	/**
	 * Serves exactly two pages. Every instantiation re-inflates its page and reassigns that page's
	 * button fields.
	 */
	private class ContentScrollPagerAdapter extends PagerAdapter {
		
		public ContentScrollPagerAdapter() {
			super();
		}

		@Override
		public int getCount() {			
			return 2;
		}

		@Override
		public Object instantiateItem(View collection, int position) 
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = null;
			
			if (position == 0) {
				view = vi.inflate(R.layout.card_custom_numpad_keyboard_v2_numpad, null);
			
				btn1 = (Button) view.findViewById(R.id.btn1);
				btn1.setText(NumberFormatHelper.stringFromCurrencyNumber(1));
				btn1.setTag(1);
				btn1.setOnClickListener(mKeyboard1ClickListener);
				
				btn2 = (Button) view.findViewById(R.id.btn2);
				btn2.setText(NumberFormatHelper.stringFromCurrencyNumber(2));
				btn2.setTag(2);
				btn2.setOnClickListener(mKeyboard1ClickListener);
				
				btn3 = (Button) view.findViewById(R.id.btn3);
				btn3.setText(NumberFormatHelper.stringFromCurrencyNumber(3));
				btn3.setTag(3);
				btn3.setOnClickListener(mKeyboard1ClickListener);
				
				btn4 = (Button) view.findViewById(R.id.btn4);
				btn4.setText(NumberFormatHelper.stringFromCurrencyNumber(4));
				btn4.setTag(4);
				btn4.setOnClickListener(mKeyboard1ClickListener);
				
				btn5 = (Button) view.findViewById(R.id.btn5);
				btn5.setText(NumberFormatHelper.stringFromCurrencyNumber(5));
				btn5.setTag(5);
				btn5.setOnClickListener(mKeyboard1ClickListener);
				
				btn6 = (Button) view.findViewById(R.id.btn6);
				btn6.setText(NumberFormatHelper.stringFromCurrencyNumber(6));
				btn6.setTag(6);
				btn6.setOnClickListener(mKeyboard1ClickListener);
				
				btn7 = (Button) view.findViewById(R.id.btn7);
				btn7.setText(NumberFormatHelper.stringFromCurrencyNumber(7));
				btn7.setTag(7);
				btn7.setOnClickListener(mKeyboard1ClickListener);
				
				btn8 = (Button) view.findViewById(R.id.btn8);
				btn8.setText(NumberFormatHelper.stringFromCurrencyNumber(8));
				btn8.setTag(8);
				btn8.setOnClickListener(mKeyboard1ClickListener);
				
				btn9 = (Button) view.findViewById(R.id.btn9);
				btn9.setText(NumberFormatHelper.stringFromCurrencyNumber(9));
				btn9.setTag(9);
				btn9.setOnClickListener(mKeyboard1ClickListener);
				
				btn0 = (Button) view.findViewById(R.id.btn0);
				btn0.setText(NumberFormatHelper.stringFromCurrencyNumber(0));
				btn0.setTag(0);
				btn0.setOnClickListener(mKeyboard1ClickListener);		
						
				btnBackspace = (Button) view.findViewById(R.id.btnBackspace);
				btnBackspace.setOnClickListener(mKeyboard1ClickListener);
				btnBackspace.setOnLongClickListener(longClickListener);
				
				btnDot = (Button) view.findViewById(R.id.btnDot);			
				btnDot.setOnClickListener(mKeyboard1ClickListener);
				btnDot.setText(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());
				
				btnMinus = (Button) view.findViewById(R.id.btnMinus);
				btnMinus.setOnClickListener(mKeyboard1ClickListener);
				
				lblDivider = (RelativeLayout) view.findViewById(R.id.lblDivider);
				
			} else {
				view = vi.inflate(R.layout.card_custom_numpad_calculator, null);
				
				btnCalc1 = (Button) view.findViewById(R.id.btnCalc1);
				btnCalc1.setTag(1);
				btnCalc1.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc2 = (Button) view.findViewById(R.id.btnCalc2);
				btnCalc2.setTag(2);
				btnCalc2.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc3 = (Button) view.findViewById(R.id.btnCalc3);
				btnCalc3.setTag(3);
				btnCalc3.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc4 = (Button) view.findViewById(R.id.btnCalc4);
				btnCalc4.setTag(4);
				btnCalc4.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc5 = (Button) view.findViewById(R.id.btnCalc5);
				btnCalc5.setTag(5);
				btnCalc5.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc6 = (Button) view.findViewById(R.id.btnCalc6);
				btnCalc6.setTag(6);
				btnCalc6.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc7 = (Button) view.findViewById(R.id.btnCalc7);
				btnCalc7.setTag(7);
				btnCalc7.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc8 = (Button) view.findViewById(R.id.btnCalc8);
				btnCalc8.setTag(8);
				btnCalc8.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc9 = (Button) view.findViewById(R.id.btnCalc9);
				btnCalc9.setTag(9);
				btnCalc9.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc0 = (Button) view.findViewById(R.id.btnCalc0);
				btnCalc0.setTag(0);
				btnCalc0.setOnClickListener(mKeyboard2ClickListener);		
				
				btnClear = (Button) view.findViewById(R.id.btnClear);			
				btnClear.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc_MinusPlus = (Button) view.findViewById(R.id.btnCalc_MinusPlus);
				btnCalc_MinusPlus.setOnClickListener(mKeyboard2ClickListener);
							
				divButton = (Button) view.findViewById(R.id.divButton);
				divButton.setOnClickListener(mKeyboard2ClickListener);
				
				mulButton = (Button) view.findViewById(R.id.mulButton);
				mulButton.setOnClickListener(mKeyboard2ClickListener);
				
				subButton = (Button) view.findViewById(R.id.subButton);
				subButton.setOnClickListener(mKeyboard2ClickListener);
				
				addButton = (Button) view.findViewById(R.id.addButton);
				addButton.setOnClickListener(mKeyboard2ClickListener);
						
				btnCalcEquals = (Button) view.findViewById(R.id.btnCalcEquals);
				btnCalcEquals.setOnClickListener(mKeyboard2ClickListener);
				
				btnCalc_Dot = (Button) view.findViewById(R.id.btnCalc_Dot);
				btnCalc_Dot.setOnClickListener(mKeyboard2ClickListener);
				btnCalc_Dot.setText(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());
				
				btnCalc_backspace = (Button) view.findViewById(R.id.btnCalc_backspace);
				// Uses the numpad listener, so the calculator backspace takes btnPad_Clicked's
				// text-editing path and then reseeds the calculator.
				btnCalc_backspace.setOnClickListener(mKeyboard1ClickListener);
				btnCalc_backspace.setOnLongClickListener(longClickListener);
			}
			
			// Custom fonts are skipped in layout-editor preview mode.
			if (!isInEditMode()) {
				GraphicsHelper.applyCustomFont(getContext(), view);
			}
			
			((ViewPager) collection).addView(view, 0);
			
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the view is its own key.
			return (view == ((View) object));
		}
		
		@Override
		public Parcelable saveState() {
		    // Nothing is restored by the pager. The chosen page comes back through the saved
		    // preference instead.
		    return null; // do not save state slides
		}

		@Override
		public int getItemPosition(Object object) {			
			// POSITION_NONE makes the pager recreate pages on a data-set change, which reassigns
			// the button fields.
			return POSITION_NONE; // we want to update each time call instantiateItem() to refresh values
		}
	}
}
