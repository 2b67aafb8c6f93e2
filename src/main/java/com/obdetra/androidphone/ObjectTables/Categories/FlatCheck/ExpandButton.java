/*
 * Image view that shows a right-arrow drawable rotated about its centre by the angle last given to
 * rotateView. The category cell passes 0 for a collapsed row and 90 for an expanded one.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdetra.androidphone.R;

public class ExpandButton extends ImageView {

    private int rotationDegrees;

    public ExpandButton(Context context) {
        super(context);
        commonInit();
    }

    public ExpandButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ExpandButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit() {
        setScaleType(ScaleType.FIT_XY);
        setImageResource(R.drawable.bgd_btn_settings_categories_arrow_right);
    }

    public void rotateView(int degrees) {
        rotationDegrees = degrees;
        // invalidate schedules a redraw, so the new angle shows on the next draw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the rotation limited to this view's own drawing.
        canvas.save();
        canvas.rotate(rotationDegrees, getMeasuredWidth()/2, getMeasuredHeight()/2);
        super.onDraw(canvas);
        canvas.restore();
    }
}
