package com.obdetra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a user does on a screen in Robolectric: open it, read it, type, tap rows, drag rows, answer dialogs. */
final class UserSteps {
	private UserSteps() {
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The screen that from started, which must be of the given type, brought up. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The message of the dialog on top, or null when none shows. */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : text(dialog.getWindow().getDecorView(), R.id.txtTitle);
	}

	static void clickInDialog(String label) {
		Button button = findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		assertNotNull(label, button);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static Button findButton(View view, String label) {
		if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(label)) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The position of the shown row whose label reads name. */
	static int row(ListView list, int label, String name) {
		for (int row = 0; row < list.getChildCount(); row++) {
			TextView text = (TextView) list.getChildAt(row).findViewById(label);
			if (text != null && text.getText().toString().equals(name)) return row;
		}
		throw new AssertionError(name + " not listed");
	}

	static void tapRow(ListView list, int label, String name) {
		int row = row(list, label, name);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		ShadowLooper.idleMainLooper();
	}

	/** Presses the drag handle of row from and releases it over row to. */
	static void drag(ListView list, int from, int to) {
		View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
		Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		list.offsetDescendantRectToMyCoords(handle, rect);
		float target = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, rect.centerX(), target, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, rect.centerX(), target, 0));
		ShadowLooper.idleMainLooper();
	}

	static void typePin(Activity activity, String pin) {
		int[] pads = { R.id.btnPad0, R.id.btnPad1, R.id.btnPad2, R.id.btnPad3, R.id.btnPad4, R.id.btnPad5, R.id.btnPad6, R.id.btnPad7, R.id.btnPad8, R.id.btnPad9 };
		for (char digit : pin.toCharArray()) {
			activity.findViewById(pads[digit - '0']).performClick();
			ShadowLooper.idleMainLooper();
		}
	}
}
