/*
 * Shows a modal, title-less screen that follows a running sync and closes itself when the sync
 * ends or is already over. It listens for three sync notifications and routes each onto the UI
 * thread, where it updates a progress bar or message label or closes the view. Both the Cancel
 * button and Back ask whether to stop. Back first pauses the sync, and pausedByBack makes the sync
 * resume once the dialog is gone.
 */
package com.obdetra.androidphone.AppSettings.Sync;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;

public class InitialSyncProgressViewActivity extends ModalActivity implements View.OnClickListener, DialogInterface.OnClickListener, NotificationObserver {

	private ProgressBar progressView;
	private TextView progressMessageLabel;
	/**
	 * Set only by onBackPressed and cleared by whichever of the dialog's positive button or
	 * regained window focus comes first, so the sync is resumed once per pause.
	 */
	private boolean pausedByBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_initial_progress_activity);

		this.progressView = (ProgressBar) this.findViewById(R.id.progressView);
		this.progressView.setProgressDrawable(this.getResources().getDrawable(R.drawable.drawable_progressbar));

		this.progressMessageLabel = (TextView) this.findViewById(R.id.progressMessageLabel);

		Typeface font = Typeface.SANS_SERIF;
		Button btnCancel = (Button) this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setTypeface(font);

		// Keeps the display awake for as long as this window is shown, so the screen does not turn
		// off mid-sync; the flag goes away with the window.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Registered here and removed together in onDestroy; every handler below touches views, so
		// the observers must not outlive the activity.
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_PROGRESS");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
		// The sync may have ended before this screen opened (it opens 500 ms after the start).
		if (!SyncService.sharedSyncService().isSyncRunning()) {
			this.closeView();
		}
	}

	@Override
	public void onClick(View v) {
		// Unlike Back, this path does not pause the sync first; the dialog keeps running while the
		// question is shown.
		new AlertDialog.Builder(this).setMessage(R.string.ALERT_CANCEL_SYNC_AND_LOGOUT).setPositiveButton(R.string.BTN_CONTINUE_SYNC, this)
				.setNegativeButton(R.string.BTN_CANCEL, this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the negative button cancels the sync and logs out. The positive button continues
		// the sync that Back paused.
		if (which == DialogInterface.BUTTON_NEGATIVE) {

			ObdeTraManager.sharedManager().syncCancelCurrentSyncAndLogOut();

			this.closeView();
		} else {
			// Cleared before resuming so the following focus change does not call resumeSync a
			// second time.
			this.pausedByBack = false;
			SyncService.sharedSyncService().resumeSync();
		}
	}

	@Override
	public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {
		// Views may only be changed on the UI thread, so each notification is handled there.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS"))
					onSyncUpdateProgress(notifObject);
				else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE"))
					onSyncUpdateProgressMessage(notifObject);
				else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED"))
					onSyncUpdateEnded(notifObject);
			}
		});
	}

	/**
	 * Scales the notified value by 100, so a Double 0.42 gives 42 and an Integer 1 gives 100. Any
	 * other type, including null, leaves the bar at 0.
	 */
	private void onSyncUpdateProgress(Object notifObject) {
		int progress = 0;

		if (notifObject instanceof Integer)
			progress = (((Integer) notifObject) * 100);
		else if (notifObject instanceof Double)
			progress = (int) (((Double) notifObject) * 100);
		else if (notifObject instanceof Float)
			progress = (int) (((Float) notifObject).doubleValue() * 100);

		this.progressView.setProgress(progress);
	}

	private void onSyncUpdateProgressMessage(Object notifObject) {
		// A non-String object here throws ClassCastException on the UI thread.
		String message = (String) notifObject;

		this.progressMessageLabel.setText(message);
	}

	private void onSyncUpdateEnded(Object notifObject) {
		this.closeView();
	}

	private void closeView() {
		this.finish();
		// The transition only applies when called right after finish, so these two lines must stay
		// in this order.
		this.overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up2);
	}

	@Override
	public void onBackPressed() {

		// Back pauses the sync before asking. Here the negative button has no listener, so it only
		// closes the dialog, which resumes the sync, and does not log out.
		ObdeTraManager.sharedManager().syncPauseCurrentSync();
		this.pausedByBack = true;

		new AlertDialog.Builder(this).setMessage(R.string.ALERT_CANCEL_SYNC_AND_LOGOUT).setPositiveButton(R.string.BTN_CONTINUE_SYNC, this)
				.setNegativeButton(R.string.BTN_CANCEL, null).show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// When the Back dialog is dismissed without the positive button, focus returns here and
		// the paused sync is resumed.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && this.pausedByBack) {
			this.pausedByBack = false;
			SyncService.sharedSyncService().resumeSync();
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters all three observers before the activity goes away.
		ObdeTraManager.removeObserver(this);
		super.onDestroy();
	}
}
