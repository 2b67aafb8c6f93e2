package com.obdetra.libmoneywiz.libSyncEverything;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.NSError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Client of the sync server. Every action is a form POST to the server base URL followed by the
 * action name; the server answers "OK" on success, otherwise a short error text.
 */
public class SyncService {

	private static SyncService instance;

	/**
	 * Users start in migration state 1 (migration to the second sync service completed).
	 */
	public int syncServiceVersion = 2;

	private volatile boolean syncPaused = false;
	private volatile boolean syncCancelled = false;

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
			manager.postNotificationName("MWM_EVENT_SYNC_ENABLED", null);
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

	/**
	 * Posts the given form fields (name, value, name, value...). Returns null when the server
	 * answers "OK", otherwise an NSError whose domain is the answer or, when the server cannot be
	 * reached, a connection message.
	 */
	private NSError request(String action, String... namesAndValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]);
		}

		String answer;
		HttpURLConnection connection = null;
		try {
			connection = SyncURLHelper.postUrlRequestWithBaseAddress(SyncServiceGlobalConfig.sharedGlobalConfig().serverURL + action, params);
			InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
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
				answer = "HTTP " + connection.getResponseCode();
			}
		} catch (Exception e) {
			Context context = AppDelegate.getContext();
			return new NSError(context != null ? context.getString(R.string.ALERT_NEED_ACTIVATE_INTERNET_TO_SYNC) : String.valueOf(e), false);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return answer.equals("OK") ? null : new NSError(answer, false);
	}
}
