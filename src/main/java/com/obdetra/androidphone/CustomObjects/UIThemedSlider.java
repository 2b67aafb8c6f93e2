/*
 * Plain SeekBar subclass whose three constructors only forward to the matching SeekBar
 * constructors, adding no behaviour of its own.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class UIThemedSlider extends SeekBar {

    public UIThemedSlider(Context context) {
        super(context);

    }

    public UIThemedSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public UIThemedSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    }
}
