package com.obdetra.libmoneywiz.libSyncEverything;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Client of the sync server. Every action is a form POST to the server base URL followed by the
 * action name; the server answers "OK" on success, otherwise a short error text (HTTP 403 when the
 * e-mail or password is wrong). The sync fetches "update" (the commands other devices committed
 * after the user's revision, in the form SyncParser reads), solves the conflicts with the
 * commands queued here, applies the updates and "commit"s the queued commands at that revision.
 */
public class SyncService {

	private static SyncService instance;

	/**
	 * Users start in migration state 1 (migration to the second sync service completed).
	 */
	public int syncServiceVersion = 2;

	private volatile boolean syncPaused = false;
	private volatile boolean syncCancelled = false;
	private volatile Thread syncThread;
	private volatile boolean syncAgain = false;

	public static class SyncServiceGlobalConfig {

		private static SyncServiceGlobalConfig instance;

		public String serverURL = "http://127.0.0.1:8765/";

		public static synchronized SyncServiceGlobalConfig sharedGlobalConfig() {
			if (instance == null) {
				instance = new SyncServiceGlobalConfig();
				Context context = AppDelegate.getContext();
				if (context != null) {
					instance.serverURL = context.getSharedPreferences(AppDelegate.PREFFS_NAME, Context.MODE_PRIVATE).getString("syncServerURL", instance.serverURL);
				}
			}
			return instance;
		}
	}

	public static synchronized SyncService sharedSyncService() {
		if (instance == null) {
			instance = new SyncService();
		}
		return instance;
	}

	/**
	 * On success the current user keeps the credentials and is marked as synced.
	 */
	public NSError loginWithEmail(String email, String password) {
		NSError error = request("login", "email", email, "password", password);
		if (error == null) {
			ObdeTraManager manager = ObdeTraManager.sharedManager();
			User user = manager.getUser();
			user.setSyncLogin(email);
			user.setSyncPassword(password);
			user.setSyncEnabled(true);
			manager.updateEntity(user);
			manager.saveData();
			syncCancelled = false;
			syncPaused = false;
			user.setSyncRevision(0);
			user.setSyncInitialImportDone(false);
			manager.updateEntity(user);
			manager.saveData();
			manager.postNotificationName("MWM_EVENT_SYNC_ENABLED", null);
			startSync();
		}
		return error;
	}

	public NSError createAccountWithEmail(String email, String password) {
		return request("create_account", "email", email, "password", password);
	}

	public boolean checkEmailExistance(String email) {
		return request("check_email", "email", email) == null;
	}

	public boolean sendPassword(String login, String email) {
		return request("send_password", "login", login, "email", email) == null;
	}

	/**
	 * Authenticates with the stored credentials; on success the user keeps the new password.
	 */
	public NSError changePassword(String newPassword) {
		ObdeTraManager manager = ObdeTraManager.sharedManager();
		User user = manager.getUser();
		NSError error = request("change_password", "email", user.getSyncLogin(), "password", user.getSyncPassword(), "new_password", newPassword);
		if (error == null) {
			user.setSyncPassword(newPassword);
			manager.updateEntity(user);
			manager.saveData();
		}
		return error;
	}

	public void cancelSync() {
		syncCancelled = true;
		syncPaused = false;
	}

	public void pauseSync() {
		syncPaused = true;
	}

	public void resumeSync() {
		syncPaused = false;
	}

	public boolean isSyncRunning() {
		return syncThread != null;
	}

	/**
	 * True on the thread that applies the server's updates: its changes are not queued again.
	 */
	public boolean isSyncThread() {
		return Thread.currentThread() == syncThread;
	}

	/**
	 * Starts a sync on its own thread while sync is on; a request during a running sync makes it
	 * run once more at its end.
	 */
	public synchronized void startSync() {
		if (!ObdeTraManager.sharedManager().isSyncEnabled()) {
			return;
		}
		if (syncThread != null) {
			syncAgain = true;
			return;
		}
		syncCancelled = false;
		syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					syncAgain = false;
					sync();
					synchronized (SyncService.this) {
						if (!syncAgain || syncCancelled) {
							syncThread = null;
							return;
						}
					}
				}
			}
		}, "sync");
		syncThread.start();
	}

	/**
	 * One sync of the current user. The first one after sign-in (initial) sends every local
	 * object; the local app settings only when the account holds no data yet.
	 */
	private void sync() {
		ObdeTraManager manager = ObdeTraManager.sharedManager();
		while (!manager.tryLockSyncThread()) {
			if (!waitWhile(true)) return;
		}
		User user = manager.getUser();
		boolean initial = !Boolean.TRUE.equals(user.getSyncInitialImportDone());
		manager.postNotificationName("MWM_EVENT_SYNC_UPDATE_STARTED", Integer.valueOf(initial ? 1 : 0));
		boolean succeeded = false;
		try {
			for (int attempt = 0; attempt < 5 && waitWhile(false); attempt++) {
				String[] answer = post("update", "email", user.getSyncLogin(), "password", user.getSyncPassword(), "revision", String.valueOf(user.getSyncRevision()));
				if (loggedOut(answer)) return;
				HashMap<String, Object> updates = answer == null ? null : new SyncParser().parseSyncUpdateDataXMLoAuth(answer[1].getBytes("UTF-8"));
				if (updates == null) return;
				ArrayList<SyncCommandDTO> updateCommands = (ArrayList<SyncCommandDTO>) updates.get(SyncParser.SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY);
				if (initial) {
					manager.queueAllObjectsForSync(updateCommands.isEmpty());
				}
				ArrayList<SyncCommandDTO> commitCommands = new ArrayList<SyncCommandDTO>();
				for (SyncCommand command : manager.getCurrentDataAccessor().getSyncCommands(user)) {
					commitCommands.add(new SyncCommandDTO(command.getRevision(), command.getOrder(), command.getCommandId(), command.getObjectType(),
							command.getObjectGID(), command.getObjectXMLDataType(), command.getObjectXMLData(), command));
				}
				solveConflicts(commitCommands, updateCommands);
				applyUpdates(updateCommands);
				if (syncCancelled) return;
				int revision = Integer.parseInt((String) updates.get(SyncParser.SYNC2_PARSER_DICT_KEY_REVISION));
				if (revision > user.getSyncRevision()) {
					saveRevision(user, revision);
				}
				if (commitCommands.isEmpty() || !waitWhile(false)) break;
				answer = post("commit", "email", user.getSyncLogin(), "password", user.getSyncPassword(), "revision", String.valueOf(user.getSyncRevision()), "commands", commandsXML(commitCommands));
				if (loggedOut(answer) || answer == null) return;
				if (answer[1].startsWith("OK ")) {
					for (SyncCommandDTO command : commitCommands) {
						manager.getCurrentDataAccessor().deleteManagedObject(command.userData);
					}
					saveRevision(user, Integer.parseInt(answer[1].substring(3).trim()));
					break;
				}
				initial = false;
			}
			if (!syncCancelled && !Boolean.TRUE.equals(user.getSyncInitialImportDone())) {
				user.setSyncInitialImportDone(true);
				saveRevision(user, user.getSyncRevision());
			}
			succeeded = true;
		} catch (Exception e) {
			Log.e("SyncService", "sync failed", e);
		} finally {
			Context context = AppDelegate.getContext();
			if (context != null && succeeded) {
				context.getSharedPreferences(AppDelegate.PREFFS_NAME, Context.MODE_PRIVATE).edit().putLong("LAST_UPDATE_DATE", new Date().getTime()).apply();
			}
			manager.unlockSyncThread();
			manager.postNotificationName("MWM_EVENT_SYNC_UPDATE_ENDED", Boolean.valueOf(succeeded && !syncCancelled));
		}
	}

	/**
	 * Waits while the sync is paused (or, with busy, once a while); false when it is cancelled.
	 */
	private boolean waitWhile(boolean busy) {
		try {
			do {
				if (busy || syncPaused) Thread.sleep(100);
			} while (syncPaused && !syncCancelled);
		} catch (InterruptedException e) {
			return false;
		}
		return !syncCancelled;
	}

	/**
	 * The password was changed on another device: the server no longer takes the stored one.
	 */
	private boolean loggedOut(String[] answer) {
		if (answer != null && answer[0].equals("403")) {
			ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED", null);
			ObdeTraManager.sharedManager().logOutFromSyncAccount();
			return true;
		}
		return false;
	}

	private void saveRevision(User user, int revision) {
		user.setSyncRevision(revision);
		ObdeTraManager.sharedManager().updateEntity(user);
		ObdeTraManager.sharedManager().saveData();
	}

	/**
	 * Pairs each queued command with the update of the same object and drops or changes them as the
	 * app's conflicts solver decides.
	 */
	static void solveConflicts(List<SyncCommandDTO> commitCommands, List<SyncCommandDTO> updateCommands) {
		SyncCommitConflictsSolver solver = new ObdeTraSyncConflictsSolver();
		solver.commitCommands.addAll(commitCommands);
		solver.updateCommands.addAll(updateCommands);
		solver.prepearToSolveConflicts();
		for (SyncCommandDTO commit : new ArrayList<SyncCommandDTO>(commitCommands)) {
			for (SyncCommandDTO update : new ArrayList<SyncCommandDTO>(updateCommands)) {
				if (!commitCommands.contains(commit) || !updateCommands.contains(update) || !commit.objectGID.equals(update.objectGID)) continue;
				int[] kinds = { commit.commandId, update.commandId };
				int result;
				if (kinds[0] == Sync.SyncCommandEnum.SyncCommandCreate) {
					result = kinds[1] == Sync.SyncCommandEnum.SyncCommandCreate ? solver.solveConflictCommitCreate_updateCreate(commit, update)
							: kinds[1] == Sync.SyncCommandEnum.SyncCommandUpdate ? solver.solveConflictCommitCreate_updateUpdate(commit, update) : solver.solveConflictCommitCreate_updateDelete(commit, update);
				} else if (kinds[0] == Sync.SyncCommandEnum.SyncCommandUpdate) {
					result = kinds[1] == Sync.SyncCommandEnum.SyncCommandCreate ? solver.solveConflictCommitUpdate_updateCreate(commit, update)
							: kinds[1] == Sync.SyncCommandEnum.SyncCommandUpdate ? solver.solveConflictCommitUpdate_updateUpdate(commit, update) : solver.solveConflictCommitUpdate_updateDelete(commit, update);
				} else {
					result = kinds[1] == Sync.SyncCommandEnum.SyncCommandCreate ? solver.solveConflictCommitDelete_updateCreate(commit, update)
							: kinds[1] == Sync.SyncCommandEnum.SyncCommandUpdate ? solver.solveConflictCommitDelete_updateUpdate(commit, update) : solver.solveConflictCommitDelete_updateDelete(commit, update);
				}
				if ((result & SyncCommitConflictsSolver.SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted) != 0) {
					commitCommands.remove(commit);
					ObdeTraManager.sharedManager().getCurrentDataAccessor().deleteManagedObject(commit.userData);
				}
				if ((result & SyncCommitConflictsSolver.SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted) != 0) {
					updateCommands.remove(update);
				}
			}
		}
	}

	private void applyUpdates(List<SyncCommandDTO> updateCommands) {
		ObdeTraManager manager = ObdeTraManager.sharedManager();
		Context context = AppDelegate.getContext();
		if (context != null && !updateCommands.isEmpty()) {
			manager.postNotificationName("MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE", context.getString(R.string.LBL_UPDATING_PROGRESS));
		}
		boolean accountsOrder = false, budgetsOrder = false;
		for (int i = 0; i < updateCommands.size() && waitWhile(false); i++) {
			SyncCommandDTO update = updateCommands.get(i);
			SyncObjectsApplier.apply(update);
			accountsOrder |= update.objectType == SyncObject.SyncObjectTypeEnum.SyncObjectAccount || update.objectType == SyncObject.SyncObjectTypeEnum.SyncObjectAppSettings;
			budgetsOrder |= update.objectType == SyncObject.SyncObjectTypeEnum.SyncObjectBudget || update.objectType == SyncObject.SyncObjectTypeEnum.SyncObjectAppSettings;
			manager.postNotificationName("MWM_EVENT_SYNC_UPDATE_PROGRESS", Double.valueOf((i + 1) / (double) updateCommands.size()));
		}
		manager.saveData();
		if (!updateCommands.isEmpty()) {
			// The lists the data layer keeps were changed from this thread: they are read again.
			DatabaseLayer.getSharedLayer().resetCache();
		}
		if (accountsOrder) manager.postNotificationName("MWM_EVENT_SYNC_UPDATE_ACCOUNTS_DISPLAY_ORDER_CHANGED", null);
		if (budgetsOrder) manager.postNotificationName("MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED", null);
	}

	static String commandsXML(List<SyncCommandDTO> commands) {
		StringBuilder xml = new StringBuilder("<xml>");
		for (SyncCommandDTO c : commands) {
			xml.append("<item><SyncCommand>").append(c.commandId).append("</SyncCommand><OrderId>").append(c.order).append("</OrderId><DataType>")
					.append(c.objectType).append("</DataType><GID>").append(SyncURLHelper.addXMLSpecialChars(c.objectGID)).append("</GID><Data>")
					.append(SyncURLHelper.addXMLSpecialChars(c.objectDataXML)).append("</Data></item>");
		}
		return xml.append("</xml>").toString();
	}

	/**
	 * Posts the given form fields (name, value, name, value...). Returns null when the server
	 * answers "OK", otherwise an NSError whose domain is the answer or, when the server cannot be
	 * reached, a connection message.
	 */
	private NSError request(String action, String... namesAndValues) {
		String[] answer = post(action, namesAndValues);
		if (answer == null) {
			Context context = AppDelegate.getContext();
			return new NSError(context != null ? context.getString(R.string.ALERT_NEED_ACTIVATE_INTERNET_TO_SYNC) : "no connection", false);
		}
		return answer[1].equals("OK") ? null : new NSError(answer[1], false);
	}

	/**
	 * The HTTP status and the text of the answer, or null when the server cannot be reached.
	 */
	private String[] post(String action, String... namesAndValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]);
		}

		String answer;
		int status;
		HttpURLConnection connection = null;
		try {
			connection = SyncURLHelper.postUrlRequestWithBaseAddress(SyncServiceGlobalConfig.sharedGlobalConfig().serverURL + action, params);
			status = connection.getResponseCode();
			InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			StringBuilder text = new StringBuilder();
			if (is != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
				reader.close();
			}
			answer = text.toString().trim();
			if (answer.length() == 0) {
				answer = "HTTP " + status;
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return new String[] { String.valueOf(status), answer };
	}
}
