/*
 * A custom checkbox made of a 32dp background square with a 24dp tick view centered inside it,
 * whose drawable shows the checked state. A click proposes the flipped value to an optional
 * attempt listener that can veto it. Only an accepted change updates the state and then notifies
 * the change listener. setChecked changes the state from code without notifying either listener.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.R;

public class CheckBoxButton extends RelativeLayout
implements View.OnClickListener {

    private boolean                     isChecked           = false;
    private View                        viewCheckboxTick;
    private OnCheckedChangeListener     mOnCheckedChangeListener;
    private OnChangeAttemptListener     mOnCheckBoxButtonAtemptChangeListener;
    
    public CheckBoxButton(Context context) {
        super(context);
        commonInit();
    }
    
    public CheckBoxButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }
    
    public CheckBoxButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }
    
    private void commonInit() {
        // pxFromDp converts the sizes to pixels, and the cast truncates any fractional pixel.
        int sizeBackground = (int) GraphicsHelper.pxFromDp(getContext(), 32F);
        LayoutParams lpBackground = new LayoutParams(sizeBackground, sizeBackground);
        View viewBackground = new View(getContext());
        viewBackground.setBackgroundResource(R.drawable.shape_basic_button);
        addView(viewBackground, lpBackground);
        
        int sizeTick = (int) GraphicsHelper.pxFromDp(getContext(), 24F);
        LayoutParams lpViewTick = new LayoutParams(sizeTick, sizeTick);
        lpViewTick.addRule(RelativeLayout.CENTER_IN_PARENT);
        viewCheckboxTick = new View(getContext());
        viewCheckboxTick.setBackgroundResource(R.drawable.bgd_checkbox_unchecked);
        addView(viewCheckboxTick, lpViewTick);
        
        setOnClickListener(this);
    }
    
    /**
     * Only swaps the tick drawable. Listeners are not called, so changes made from code stay
     * silent.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        
        if (isChecked == true) {
            viewCheckboxTick.setBackgroundResource(R.drawable.bgd_checkbox_checked);
        }
        else {
            viewCheckboxTick.setBackgroundResource(R.drawable.bgd_checkbox_unchecked);
        }
    }
    
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void onClick(View v) {
        // With no attempt listener every click is accepted. Otherwise, if the box is unchecked,
        // the listener receives newValue true, and returning false keeps it unchecked and skips
        // onCheckedChanged.
        if ( (mOnCheckBoxButtonAtemptChangeListener == null) ||
                (mOnCheckBoxButtonAtemptChangeListener.onCustomUiSwitchWillChangeToValue(CheckBoxButton.this, isChecked == false) == true)) {
            setChecked(isChecked == false);
            
            if (mOnCheckedChangeListener != null) {
                // Receives the state after the flip, for example true when an unchecked box was
                // just clicked.
                mOnCheckedChangeListener.onCheckedChanged(this, isChecked);
            }
        }
    }
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }
    
    public void setOnChangeAttemptListener(OnChangeAttemptListener listener) {
        this.mOnCheckBoxButtonAtemptChangeListener = listener;
    }
    
    public interface OnChangeAttemptListener {
        boolean onCustomUiSwitchWillChangeToValue(CheckBoxButton customCheckBoxButton, boolean newValue);
    }
    
    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckBoxButton checkBoxButton, boolean isChecked);
    }
}
