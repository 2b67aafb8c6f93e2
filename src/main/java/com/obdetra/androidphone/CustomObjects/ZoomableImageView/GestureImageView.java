package com.obdetra.androidphone.CustomObjects.ZoomableImageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that starts with the image fitted and centred, zooms with two fingers between
 * minScale and maxScale times that fitted size, and pans (with fling) while the image is larger
 * than the view. An image smaller than the view stays centred. A pager around it only gets the
 * horizontal drags that the image cannot pan any further.
 */
public class GestureImageView extends ImageView {

	private final Matrix baseMatrix = new Matrix();
	private final Matrix userMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private float minScale = 1f;
	private float maxScale = 5f;
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private Animation animation;
	private long lastFrameTime;

	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			if (animation == null)
				return;
			long now = SystemClock.uptimeMillis();
			if (animation.update(GestureImageView.this, now - lastFrameTime)) {
				lastFrameTime = now;
				postOnAnimation(this);
			} else {
				animation = null;
			}
		}
	};

	public GestureImageView(Context context) {
		super(context);
		super.setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				moveBy(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				FlingAnimation fling = new FlingAnimation();
				fling.setVelocityX(velocityX);
				fling.setVelocityY(velocityY);
				fling.setListener(new FlingAnimationListener() {
					@Override
					public void onMove(float x, float y) {
						moveBy(x, y);
					}

					@Override
					public void onComplete() {
					}
				});
				play(fling);
				return true;
			}
		});
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * The image is always drawn through the view's matrix; the fitted start is the base matrix.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Null only while ImageView's constructor runs.
		if (baseMatrix != null)
			resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			animation = null;
		if (event.getPointerCount() > 1 && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getDrawable() == null)
			return false;
		return direction < 0 ? displayRect.left < -0.5f : displayRect.right > getWidth() + 0.5f;
	}

	private void play(Animation animation) {
		this.animation = animation;
		lastFrameTime = SystemClock.uptimeMillis();
		postOnAnimation(animationStep);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float newScale = Math.max(minScale, Math.min(maxScale, scale * factor));
		userMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		scale = newScale;
		updateMatrix();
	}

	private void moveBy(float dx, float dy) {
		userMatrix.postTranslate(dx, dy);
		updateMatrix();
	}

	private void resetMatrix() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		userMatrix.reset();
		scale = 1f;
		updateMatrix();
	}

	/**
	 * Applies base then user matrix, first moving the user matrix so that the image is centred on
	 * each axis where it is smaller than the view and leaves no gap at the edges where it is larger.
	 */
	private void updateMatrix() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(userMatrix);
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.mapRect(displayRect);
		float dx = correction(displayRect.left, displayRect.right, getWidth());
		float dy = correction(displayRect.top, displayRect.bottom, getHeight());
		userMatrix.postTranslate(dx, dy);
		drawMatrix.postTranslate(dx, dy);
		displayRect.offset(dx, dy);
		setImageMatrix(drawMatrix);
	}

	private static float correction(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
