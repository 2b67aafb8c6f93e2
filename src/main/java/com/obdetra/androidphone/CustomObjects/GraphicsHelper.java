/*
 * Converts between pixel and dp values using the display density, rescales bitmaps with a scale
 * matrix, walks a view tree to set the sans-serif typeface on its text views, switches a view's
 * layer type, and defines three animations that resize or shift a view frame by frame. The
 * width-only and height-only resize methods derive the other side from the aspect ratio and then
 * delegate to getResizedBitmap. Both font methods flatten the hierarchy through getAllChildren
 * before filtering for TextView. The animations write straight into the view's existing layout
 * params and request a layout on each frame, so the view must already have params when an
 * animation starts.
 */
package com.obdetra.androidphone.CustomObjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.R;

import java.util.ArrayList;

/**
 * Подключение и использование нестандартного шрифта
 */
public class GraphicsHelper {

	public static String currentUsedFont;
	public static String currentUsedFontAlternative;
	
	static {
		currentUsedFont = "LucidaGrande.ttf";
		currentUsedFontAlternative = "LucidaGrande.ttf";
	}
	
	/**
	 * Переводит значение пикселя в пикселях в значение DP. 
	 */
	public static float dpFromPx(final Context context, final float px) {
		// Divides by the density factor, e.g. 100 px at density 2.0 gives 50 dp.
		final float scale = context.getResources().getDisplayMetrics().density;
		return px / (scale);
	}
	
	/**
	 * Переводит значение пикселя в DP в значение пикселя в пикселях. 
	 */
	public static float pxFromDp(final Context context, final float px) {
		// Multiplies by the density factor, e.g. 10 dp at density 1.5 gives 15 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (px * scale);
	}
	
	/** 
	 * Возвращает изображение с необходимыми размерами 
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Scale factors are target over source size per axis, e.g. a 400x200 bitmap resized to
		// width 100 and height 50 gives 0.25 on both axes; note the parameter order is height
		// before width.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		
		// The final false turns off bilinear filtering, so the scaled pixels are not smoothed.
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	
		return resizedBitmap;
	}
	
	/** 
	 * Возвращает изображение с необходимой шириной
	 */
	public static Bitmap getResizedBitmapToWidth(Bitmap bm, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Keeps the aspect ratio: for a 400x200 bitmap and newWidth 100 the ratio is 4.0 and
		// newHeight becomes 50; the int cast truncates any fraction.
		double newRatio = width * 1.0 / newWidth;
		
		int newHeight = (int) (height / newRatio);
		
		return getResizedBitmap(bm, newHeight, newWidth);
	}
	
	/** 
	 * Возвращает изображение с необходимой высотой
	 */
	public static Bitmap getResizedBitmapToHeight(Bitmap bm, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Mirror of the width case: for a 400x200 bitmap and newHeight 100 the ratio is 2.0 and
		// newWidth becomes 200.
		double newRatio = height * 1.0 / newHeight;
		
		int newWidth = (int) (width / newRatio);
		
		return getResizedBitmap(bm, newHeight, newWidth);
	}
	
    /**
     * Получает все чайлды
     */
    public static ArrayList<View> getAllChildren(View v) 
    {

        // Recurses through nested groups; any view that is not a ViewGroup comes back as a
        // one-element list holding just itself.
        if (v instanceof ViewGroup) 
        { 
            ArrayList<View> result = new ArrayList<View>();

            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) 
            {

                View child = vg.getChildAt(i);

                ArrayList<View> viewArrayList = new ArrayList<View>();
                viewArrayList.add(v);
                viewArrayList.addAll(getAllChildren(child));

                result.addAll(viewArrayList);
            }
            return result;
        } 
        else 
        {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }
    }
	
	/**
	 * Применяет кастомный шрифт
	 */
	public static void applyCustomFont(Context context, View topView)
	{
		if (topView != null)
		{
			// The typeface is always the platform sans-serif here, whatever view tree is passed.
			Typeface font = Typeface.SANS_SERIF;
			for (View v : getAllChildren(topView)) 
			{
				if ( v instanceof TextView ) 
				{
					((TextView)v).setTypeface(font);
				}
			}
		}
	}
	
	/**
	 * Применение кастомного шрифта на активити
	 */
	public static void applyCustomGraphicsOnActivity(Context context, View topView)
	{
		if (topView != null)
		{
			Typeface font = Typeface.SANS_SERIF;
			for (View v : getAllChildren(topView)) 
			{
				if ( v instanceof TextView ) 
				{
					TextView tv = (TextView)v;
					boolean skipControlFromTypeface = false;
					
					// Buttons of this type keep their own typeface, but they are still visited so
					// the EditText check below applies unchanged.
					if (v instanceof ButtonWithPressedStateShadow) 
						skipControlFromTypeface = true;
					
					if (!skipControlFromTypeface) 
						tv.setTypeface(font);
					
					if (v instanceof EditText)
					{
						EditText et = (EditText)v;
						// The hint colour is read from resources for each EditText found in the
						// tree.
						et.setHintTextColor(context.getResources().getColor(R.color.color_grey130));
					}
					
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setLayerToSW(View v) 
	{
	    // Skipping edit mode keeps layout previews in the IDE from touching the layer type.
	    if (v != null && (!v.isInEditMode()))
	    {
		    // setLayerType exists only from API 11 (Honeycomb); on older devices the call is
		    // skipped, and the @TargetApi annotation silences the lint warning for it.
		    if (Build.VERSION.SDK_INT >= 11) 
		    {
		        // A software layer draws the view off the GPU.
		        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    }
	    }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setLayerToHW(View v) 
	{
	    if (v != null && (!v.isInEditMode()))
	    {
		    if (Build.VERSION.SDK_INT >= 11) 
		    {
		        // A hardware layer caches the view in a GPU texture.
		        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		    }
	    }
	}
	
	/**
	 * Расширитель по высоте
	 */
	public class ExpandHeightAnimation extends Animation {
		private final int _startHeight;
        private final int _finishHeight;
        private final int _duration;
        private final View _view;

        public ExpandHeightAnimation(View view, int startHeight, int finishHeight, int duration) {
            _view = view;
            _startHeight = startHeight;
            _finishHeight = finishHeight;
            _duration = duration;
            setDuration(_duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation between the two heights: start 0, finish 200 at
            // interpolatedTime 0.25 gives 50; a finish below the start shrinks the view instead.
            int newHeight = (int) (_startHeight + (_finishHeight - _startHeight) * interpolatedTime);
            _view.getLayoutParams().height = newHeight;
            // Without the layout request, the new height in the params would not be measured or
            // drawn.
            _view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework this animation changes the view's bounds.
            return true;
        }
    }
	
	/**
	 * Расширитель по ширине
	 */
	public class ExpandWidthAnimation extends Animation {
		private final int _startWidth;
        private final int _finishWidth;
        private final int _duration;
        private final View _view;

        public ExpandWidthAnimation(View view, int startWidth, int finishWidth, int duration) {
            _view = view;
            _startWidth = startWidth;
            _finishWidth = finishWidth;
            _duration = duration;
            setDuration(_duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Same interpolation applied to width, e.g. 100 to 300 at time 0.5 gives 200.
            int newWidth = (int) (_startWidth + (_finishWidth - _startWidth) * interpolatedTime);
            _view.getLayoutParams().width = newWidth;
            _view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
	
	/**
	 * The animation class for moving views to a specified direction
	 *
	 */
    public class TranslateToDirectionAnimation extends Animation {
        private final int _startPosition;
        private final int _finishPosition;
        private final int _duration;
        private final int _direction;
        private final View _view;

        /**
         * Objects initialization
         * @param startPosition
         * @param endPosition
         * @param direction supports 4 values:<br/>0 - left; 1 - top; 2 - right; 3 - bottom;
         */
        public TranslateToDirectionAnimation(View view, 
        		int startPosition, 
        		int endPosition, 
        		int duration, 
        		int direction) 
        {
            _view = view;
            _startPosition = startPosition;
            _finishPosition = endPosition;
            _duration = duration;
            _direction = direction;
            setDuration(_duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        	// The cast requires the view's parent to be a RelativeLayout; other params types throw
        	// ClassCastException on the first frame.
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_view.getLayoutParams();
        	
        	// Only the one margin chosen by direction is changed; a value outside 0 to 3 changes
        	// none, yet a layout is still requested. Example: start 0, end 80, direction 1 at time
        	// 0.5 sets topMargin to 40.
        	if (_direction == 0)
        	{
        		lp.leftMargin = (int) (_startPosition + (_finishPosition - _startPosition) * interpolatedTime);
        	}
        	else if (_direction == 1)
        	{
        		lp.topMargin = (int) (_startPosition + (_finishPosition - _startPosition) * interpolatedTime);
        	}
        	else if (_direction == 2)
        	{
        		lp.rightMargin = (int) (_startPosition + (_finishPosition - _startPosition) * interpolatedTime);
        	}
        	else if (_direction == 3)
        	{
        		lp.bottomMargin = (int) (_startPosition + (_finishPosition - _startPosition) * interpolatedTime);
        	}
            _view.requestLayout();
        }
        

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
