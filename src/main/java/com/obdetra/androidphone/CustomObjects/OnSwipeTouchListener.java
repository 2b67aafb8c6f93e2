package com.obdetra.androidphone.CustomObjects;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches of a view and calls onBackPressed on its activity after a quick left-to-right
 * swipe. It never consumes an event, so the view still clicks and scrolls as before.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_MIN_DISTANCE_DP = 80;
	private static final long SWIPE_MAX_DURATION_MS = 800;

	private final Activity activity;
	private final float minDistance;
	private long downTime = -1;
	private float startX;
	private float startY;

	private OnSwipeTouchListener(Activity activity) {
		this.activity = activity;
		minDistance = SWIPE_MIN_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
	}

	public static void setSwipeToGoBackGesture(View view, Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		if (view != null && context instanceof Activity)
			view.setOnTouchListener(new OnSwipeTouchListener((Activity) context));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The first event seen of each gesture is its start, even when a child took the down event.
		if (event.getDownTime() != downTime) {
			downTime = event.getDownTime();
			startX = event.getRawX();
			startY = event.getRawY();
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getRawX() - startX;
			float dy = Math.abs(event.getRawY() - startY);
			if (dx >= minDistance && dy * 2 < dx && event.getEventTime() - downTime <= SWIPE_MAX_DURATION_MS)
				activity.onBackPressed();
		}
		return false;
	}
}
