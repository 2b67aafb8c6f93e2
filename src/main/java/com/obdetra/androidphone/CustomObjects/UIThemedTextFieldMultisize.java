/*
 * EditText for currency amounts that keeps at most one TextWatcher, recorded in mListeners so it
 * can be detached while text is set from code. Changing the fraction digit count, directly or
 * through setCurrency, reformats the current text via setTextWithoudListeners, so the watcher
 * never sees that change. The new count is also copied into a keyboard tag when one is attached.
 * The paste flag is only stored and read back.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.libmoneywiz.Utils.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;

public class UIThemedTextFieldMultisize extends EditText {

    /**
     * Records the watchers attached through super; addTextChangedListener keeps it at size 0 or 1,
     * which getTextChangedListener and setTextWithoudListeners rely on.
     */
    private ArrayList<TextWatcher> mListeners = new ArrayList<TextWatcher>();
    private int fractionDigitsCount;

    private boolean pasteIsAllowed;

    public boolean isPasteIsAllowed() {
        return pasteIsAllowed;
    }

    public void setPasteIsAllowed(boolean pasteIsAllowed) {
        this.pasteIsAllowed = pasteIsAllowed;
    }

    public int getFractionDigitsCount() {
        return fractionDigitsCount;
    }

    public void setFractionDigitsCount(int fractionDigitsCount) {
        this.fractionDigitsCount = fractionDigitsCount;

        try {
            String str = getText().toString();
            // Strips formatting, parses the value and renders it again with the new digit count;
            // any exception, such as unparsable text, leaves the text as it was while the count
            // and tag still update.
            Double strDouble = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(str));
            str = NumberFormatHelper.stringFromCurrencyNumber(strDouble, fractionDigitsCount);
            setTextWithoudListeners(str);
        } catch (Exception e) {

        }

        // A keyboard item tag carries the digit count for the custom numpad and is kept in step
        // with the field.
        if(getTag() != null && getTag() instanceof CustomKeyboardManager.KeyboardEditTextItem) {
            CustomKeyboardManager.KeyboardEditTextItem keyboardDetails = (CustomKeyboardManager.KeyboardEditTextItem) getTag();
            keyboardDetails.numberOfDigits = fractionDigitsCount;
            setTag(keyboardDetails);
        }
    }

    public void setInvalid(boolean isInvalid) {}

    /**
     * Looks up the currency code's fraction digit count and reformats through
     * setFractionDigitsCount.
     */
    public void setCurrency(String currencyName) {
        setFractionDigitsCount(CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyName));
    }

    public UIThemedTextFieldMultisize(Context context) {
        super(context);
    }

    public UIThemedTextFieldMultisize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIThemedTextFieldMultisize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Replaces rather than adds: any earlier watcher is detached first, so only the most recent
     * one stays active.
     */
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        clearTextChangedListeners();
        mListeners.add(watcher);
        super.addTextChangedListener(watcher);
    }

    public TextWatcher getTextChangedListener() {
        return mListeners.size() > 0 ? mListeners.get(0) : null;
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        int i = mListeners.indexOf(watcher);
        if (i >= 0) {
            mListeners.remove(i);
        }
        super.removeTextChangedListener(watcher);
    }


    public void clearTextChangedListeners() {
        for (TextWatcher watcher : mListeners) {
            super.removeTextChangedListener(watcher);
        }
        mListeners.clear();
    }

    /**
     * Detaches the watcher, sets the text, then reattaches it, so text set from code fires no
     * watcher callbacks; reattaching goes through addTextChangedListener, which records it in
     * mListeners again.
     */
    public void setTextWithoudListeners(CharSequence newText) {
        TextWatcher watcher = null;
        if (mListeners.size() > 0) {
            watcher = mListeners.get(0);
        }
        clearTextChangedListeners();
        super.setText(newText);
        if (watcher != null) {
            addTextChangedListener(watcher);
        }

    }



}
