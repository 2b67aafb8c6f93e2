package com.obdetra.androidphone.CustomObjects.ZoomableImageView;

/**
 * One step of an animation of a GestureImageView; returns false when the animation has ended.
 */
public interface Animation {
	public boolean update(GestureImageView view, long time);
}
