/*
 * Adds two independent behaviours to a button, both configured from styled attributes in the
 * constructor. When a shadow colour is set, drawableStateChanged picks the colour for the current
 * state and reapplies the shadow only when it differs. When autoshrink is on, onTextChanged and
 * onLayout both call fitText, which steps the size down from the maximum until the widest line
 * fits.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.obdetra.androidphone.R;

/**
 * A button whose text shadow colour follows its state (default, pressed, focused). With
 * textAutoshrinkEnabled the text size drops from maxTextSize towards minAutoshrinkSize until the
 * widest line fits the width.
 */
public class ButtonWithPressedStateShadow extends Button {

	private int defaultShadowColor;
	private int pressedShadowColor;
	private int focusedShadowColor;
	private boolean hasShadowColor;
	private boolean textAutoshrinkEnabled;
	private float maxTextSize;
	private float minAutoshrinkSize;
	private float shadowRadius;
	private float shadowDx;
	private float shadowDy;
	private int appliedShadowColor;

	public ButtonWithPressedStateShadow(Context context) {
		this(context, null);
	}

	public ButtonWithPressedStateShadow(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithPressedStateShadow);
		defaultShadowColor = a.getColor(R.styleable.ButtonWithPressedStateShadow_defaultShadowColor, Color.TRANSPARENT);
		// Pressed and focused fall back to the default colour; when hasShadowColor is not set, it
		// is true exactly when a default colour was given.
		pressedShadowColor = a.getColor(R.styleable.ButtonWithPressedStateShadow_pressedShadowColor, defaultShadowColor);
		focusedShadowColor = a.getColor(R.styleable.ButtonWithPressedStateShadow_focusedShadowColor, defaultShadowColor);
		hasShadowColor = a.getBoolean(R.styleable.ButtonWithPressedStateShadow_hasShadowColor,
				a.hasValue(R.styleable.ButtonWithPressedStateShadow_defaultShadowColor));
		maxTextSize = a.getDimension(R.styleable.ButtonWithPressedStateShadow_maxTextSize, getTextSize());
		// Without minAutoshrinkSize the text may shrink to half of maxTextSize, e.g. from 18px
		// down to 9px.
		minAutoshrinkSize = a.getDimension(R.styleable.ButtonWithPressedStateShadow_minAutoshrinkSize, maxTextSize / 2);
		textAutoshrinkEnabled = a.getBoolean(R.styleable.ButtonWithPressedStateShadow_textAutoshrinkEnabled, false);
		a.recycle();

		// Offset and blur come from android:shadowDx/Dy/Radius; without them a 1px shadow below.
		shadowRadius = getShadowRadius() > 0 ? getShadowRadius() : 1f;
		shadowDx = getShadowDx();
		// Dy also depends on the radius, so a shadowDy given without a positive shadowRadius is
		// replaced by 1.
		shadowDy = getShadowRadius() > 0 ? getShadowDy() : 1f;

		if (hasShadowColor) {
			appliedShadowColor = defaultShadowColor;
			setShadowLayer(shadowRadius, shadowDx, shadowDy, appliedShadowColor);
		}
		if (textAutoshrinkEnabled)
			setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// This can run from the superclass constructor, before the fields are set; hasShadowColor
		// is then still false, so it returns.
		if (!hasShadowColor)
			return;
		int color = isPressed() ? pressedShadowColor : (isFocused() ? focusedShadowColor : defaultShadowColor);
		// Comparing with the applied colour skips setShadowLayer, and the redraw it causes, on
		// state changes that keep the same colour.
		if (color != appliedShadowColor) {
			appliedShadowColor = color;
			setShadowLayer(shadowRadius, shadowDx, shadowDy, color);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (textAutoshrinkEnabled)
			fitText(getWidth());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (textAutoshrinkEnabled)
			fitText(right - left);
	}

	private void fitText(int width) {
		float available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (available <= 0)
			return;
		String[] lines = getText().toString().split("\n");
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		while (size > minAutoshrinkSize) {
			paint.setTextSize(size);
			float widest = 0;
			for (String line : lines)
				widest = Math.max(widest, paint.measureText(line));
			if (widest <= available)
				break;
			size = Math.max(minAutoshrinkSize, size - 1);
		}
		// Setting only a changed size stops setTextSize, which triggers a new layout and so
		// another fitText, from looping.
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
