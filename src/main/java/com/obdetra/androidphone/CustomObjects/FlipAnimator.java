package com.obdetra.androidphone.CustomObjects;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the animated view half a turn about the vertical axis through (centerX, centerY). At the
 * half-way point fromView is hidden and toView shown, and the second half turns toView in from
 * the edge so that it does not appear mirrored. reverse turns the other way.
 */
public class FlipAnimator extends Animation {

	private final View fromView;
	private final View toView;
	private final float centerX;
	private final float centerY;
	private final boolean reverse;
	private final Camera camera = new Camera();
	private boolean sidesSwapped;

	public FlipAnimator(View fromView, View toView, int centerX, int centerY, boolean reverse) {
		this.fromView = fromView;
		this.toView = toView;
		this.centerX = centerX;
		this.centerY = centerY;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		sidesSwapped = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			if (!sidesSwapped) {
				sidesSwapped = true;
				fromView.setVisibility(View.INVISIBLE);
				toView.setVisibility(View.VISIBLE);
			}
		}
		if (reverse)
			degrees = -degrees;

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
