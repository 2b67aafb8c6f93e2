/*
 * Base for custom on-screen numeric keyboards that type into a target EditText. It holds the
 * target field, a digit count and flags for the dot and minus keys. Subclasses supply the key
 * layout through customizeKeyboard and the removal of the last typed character through
 * forceDeleteLastCharacter. The two constants identify keyboard versions.
 */
package com.obdetra.androidphone.CustomUi.CustomNumpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

public abstract class AbstractCustomKeyboard extends RelativeLayout {
	
	public final static int KEYBOARD_NUMPAD_V1 = 1;
	public final static int KEYBOARD_NUMPAD_V2 = 2;
	
	/**
	 * Only subclasses can reach this flag, through the protected accessors below.
	 */
	private boolean forceCheckbookNumberFormatting;
	
	protected EditText txtSource;
	protected int numberOfDigits;
	
	
	protected boolean hasDot;
	protected boolean hasMinus;
	
	
	public AbstractCustomKeyboard(Context context) {
		super(context);
	}
	
	public AbstractCustomKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AbstractCustomKeyboard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Each subclass decides how it shows or hides the dot key and the left sign key.
	 */
	public abstract void customizeKeyboard(boolean includeDot, boolean includeLeftSign);
	
	public void setSource(EditText source) {
		this.txtSource = source;
	}
	
	public EditText getSource() {
		return txtSource;
	}

	public void setNumberOfDigits(int numberOfDigits) {
		this.numberOfDigits = numberOfDigits;
	}
	
	public int getNumberOfDigits() {
		return numberOfDigits;
	}
	
	public abstract void forceDeleteLastCharacter();
	
	protected boolean isForceCheckbookNumberFormatting() {
		return forceCheckbookNumberFormatting;
	}

	protected void setForceCheckbookNumberFormatting(boolean checkbookNumberFormatting) {
		this.forceCheckbookNumberFormatting = checkbookNumberFormatting;
	}
	
}
