/*
 * Receives each step's move of a fling and a call when it ends.
 */
package com.obdetra.androidphone.CustomObjects.ZoomableImageView;

public interface FlingAnimationListener {
	public void onMove(float x, float y);
	public void onComplete();
}
