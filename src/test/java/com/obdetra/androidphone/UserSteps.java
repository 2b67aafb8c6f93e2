package com.obdetra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetra.AppProcess;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a user does on a screen in Robolectric: open it, read it, type, tap rows, drag rows, answer dialogs. */
final class UserSteps {
	static final long DAY = 24L * 60 * 60 * 1000;

	private UserSteps() {
	}

	/** A new process of the app on a fresh database, as the manager sees it after start. */
	static ObdeTraManager freshApp() {
		ObdeTraManager manager = newProcess();
		manager.complexInit();
		return manager;
	}

	/** A new process of the app on its database, without the manager's complexInit (the launcher runs it). */
	static ObdeTraManager newProcess() {
		AppProcess.restart();
		AppDelegate.currentContext = RuntimeEnvironment.getApplication();
		AppDelegate.initializeDB();
		return ObdeTraManager.sharedManager();
	}

	/** Runs what the main looper has due now, without moving its clock. */
	static void idleNow() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper through 600 ms of clock: delayed redraws, dialogs' button messages, animations. */
	static void idle() {
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Idles the main looper while a background task (AsyncTask) finishes the activity, for at most 5 s. */
	static void waitFinished(Activity activity) {
		for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
			sleep();
			idle();
		}
		assertTrue(activity.isFinishing());
	}

	static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Date daysFromNow(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static List<View> views(View root, List<View> found) {
		found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), found);
		}
		return found;
	}

	/** The first shown text view under root that reads text. */
	static TextView withText(View root, String text) {
		for (View v : views(root, new ArrayList<View>())) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
		}
		return null;
	}

	/** Appends the text of every visible text view under v, each followed by " | ". */
	static void texts(View v, StringBuilder b) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append(" | ");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), b);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idleNow();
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
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the screen's Done button. */
	static void done(Activity activity) {
		activity.findViewById(R.id.doneButton).performClick();
		idleNow();
	}

	/** The views of the latest dialog. */
	static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The message of the dialog on top, or null when none shows. */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : text(dialog.getWindow().getDecorView(), R.id.txtTitle);
	}

	/** The texts of the dialog on top, as texts gives them. */
	static String latestDialogText() {
		StringBuilder b = new StringBuilder();
		texts(dialogView(), b);
		return b.toString();
	}

	/** Taps the shown text view that reads text in the dialog on top. */
	static void tapInDialog(String text) {
		TextView button = withText(dialogView(), text);
		assertNotNull("no '" + text + "' in the dialog", button);
		button.performClick();
		idleNow();
	}

	static void clickInDialog(String label) {
		Button button = findButton(dialogView(), label);
		assertNotNull(label, button);
		button.performClick();
		idleNow();
	}

	private static Button findButton(View root, String label) {
		for (View v : views(root, new ArrayList<View>())) {
			if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(label)) return (Button) v;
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
		clickRow(list, row(list, label, name));
		idleNow();
	}

	static void clickRow(ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
	}

	/** Taps the row of the first list under root that shows text. */
	static View tapRowShowing(View root, String text) {
		ListView list = find(root, ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (findText(row, text) != null) {
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				idle();
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Returns the picker's result to the caller, as Android does when the picker finishes. */
	static void returnResult(Activity caller, Activity picker) {
		assertTrue(picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	static void pickCategory(Activity form, int buttonId, String name) {
		form.findViewById(buttonId).performClick();
		SelectCategoriesFlatActivity picker = next(form, SelectCategoriesFlatActivity.class);
		tapRowShowing(root(picker), name);
		if (!picker.isFinishing()) picker.findViewById(R.id.btnDone).performClick();
		returnResult(form, picker);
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
		idleNow();
	}

	static void typePin(Activity activity, String pin) {
		int[] pads = { R.id.btnPad0, R.id.btnPad1, R.id.btnPad2, R.id.btnPad3, R.id.btnPad4, R.id.btnPad5, R.id.btnPad6, R.id.btnPad7, R.id.btnPad8, R.id.btnPad9 };
		for (char digit : pin.toCharArray()) {
			activity.findViewById(pads[digit - '0']).performClick();
			idleNow();
		}
	}

	/** An app on the device, to make known to the package manager. */
	static ResolveInfo app(String packageName, String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = name;
		return info;
	}

	/** The text of a PDF file, as PDFBox reads it back. */
	static String pdfText(File pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	/** The first row the query gives on the app's database, or null. */
	static String[] dbRow(String sql, String... args) {
		String path = AppDelegate.getContext().getDatabasePath("obdetra.sql").getPath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = db.rawQuery(sql, args);
			if (!c.moveToFirst()) return null;
			String[] values = new String[c.getColumnCount()];
			for (int i = 0; i < values.length; i++) values[i] = c.getString(i);
			c.close();
			return values;
		} finally {
			db.close();
		}
	}
}
