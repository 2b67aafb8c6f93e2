/*
 * Runs two sync jobs under Robolectric: signing up with the newsletter switch on, checked against
 * local sync and newsletter servers, and the sync account as Android hosts it. In the second, the
 * manifest's authenticator and sync adapter services are resolved by their actions, their
 * meta-data XML is compared with the app's account type, a sign-in result adds the Android
 * account, and a sync is started through the adapter's binder. Each test first calls
 * AppProcess.restart in setUp. The second test calls it again before the sync run. Screens are
 * reached in order, each by clicking on the one before and taking the started activity with next.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;
import android.preference.CheckBoxPreference;

import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesActivity;
import com.obdetra.androidphone.AppSettings.Sync.AuthenticatorService.AccountSyncSettingsPreferenceActivity;
import com.obdetra.androidphone.AppSettings.Sync.AuthenticatorService.AuthenticatorService;
import com.obdetra.androidphone.AppSettings.Sync.SignUp.SyncCreateAccountSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SyncBackupSettingsViewActivity;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.stubs.NewsletterServer;
import com.obdetra.stubs.SyncServer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.xmlpull.v1.XmlPullParser;

/** Sync sign-up's newsletter choice, and the sync account as Android hosts it: authenticator, account, sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class SyncHostJobsTest {
	/**
	 * Namespace under which the android: attributes of meta-data XML are looked up;
	 * getAttributeResourceValue and getAttributeValue need it together with a local name such as
	 * accountType.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	@Before
	public void setUp() {
		com.obdetra.AppProcess.restart();
	}

	/** Main menu, Settings, Sync. */
	private static SyncBackupSettingsViewActivity openSync() {
		ObdeTraActivity menu = start(ObdeTraActivity.class, null);
		menu.findViewById(R.id.btnSettings).performClick();
		AppSettingsCategoriesActivity settings = next(menu, AppSettingsCategoriesActivity.class);
		settings.findViewById(R.id.btnSync).performClick();
		return next(settings, SyncBackupSettingsViewActivity.class);
	}

	@Test
	public void job70SignUpWithTheNewsletterTickedSubscribesTheAddress() throws Exception {
		// Both servers are built on port 0, and the preference URLs below are built from port(),
		// so the test never depends on a fixed port.
		SyncServer syncServer = new SyncServer(0);
		NewsletterServer newsletter = new NewsletterServer(0);
		// Committed before the sync screen opens, so sign-up and the newsletter subscription go to
		// these local URLs.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppDelegate.PREFFS_NAME, 0).edit()
				.putString("syncServerURL", "http://127.0.0.1:" + syncServer.port() + "/")
				.putString("mailChimpURL", "http://127.0.0.1:" + newsletter.port() + "/1.3/?method=listSubscribe").commit();
		// The finally block stops both servers even when a step or an assertion fails.
		try {
			SyncBackupSettingsViewActivity sync = openSync();
			ObdeTraManager.sharedManager().createCashAccountWithName("Wallet", "", 10.0, "USD", true, null, false, true);
			sync.findViewById(R.id.btnCreateAccount).performClick();
			// Creating an account first shows a dialog, and its agree button must be clicked
			// before the sign-up screen is started.
			clickInDialog(string(R.string.BTN_AGREE));
			SyncCreateAccountSettingsViewActivity signUp = next(sync, SyncCreateAccountSettingsViewActivity.class);
			// The address is typed in mixed case into both fields; the last assertion expects the
			// newsletter list to hold it lower-cased.
			for (int field : new int[] { R.id.emailTextField, R.id.emailConfirmTextField }) type(signUp, field, "Ann@example.com");
			for (int field : new int[] { R.id.passwordTextField, R.id.passwordConfirmTextField }) type(signUp, field, "secret1");
			// One click turns the subscription switch on, which is what makes the address go to
			// the newsletter.
			signUp.findViewById(R.id.subscribtionSwitchView).performClick();
			done(signUp);
			// The result code is read only after the sign-up screen has finished.
			waitFinished(signUp);
			assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
			assertEquals(Arrays.asList("ann@example.com"), newsletter.members("YOUR_MAILCHIMP_LIST_ID"));
		} finally {
			syncServer.stop();
			newsletter.stop();
		}
	}

	/** The android: attribute of the first tag of the service's meta-data xml, as a string. */
	private static String metaAttribute(ServiceInfo service, String metaName, String attribute) throws Exception {
		// loadXmlMetaData opens the XML resource named by the service's meta-data entry; the empty
		// loop skips the start-document event and anything else before the first tag.
		XmlResourceParser xml = service.loadXmlMetaData(RuntimeEnvironment.getApplication().getPackageManager(), metaName);
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		// A value given as a string resource yields its id and is read through string(); a literal
		// value yields 0 and is read as plain text. For example, accountType set to a string
		// resource returns that string's text.
		int id = xml.getAttributeResourceValue(ANDROID, attribute, 0);
		return id != 0 ? string(id) : xml.getAttributeValue(ANDROID, attribute);
	}

	@Test
	public void job63AndroidHostsTheSyncAccountAndItsSyncAdapter() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String type = string(R.string.androidSettingsAccountsAppIdentifier);
		// setPackage limits resolution to this app's own authenticator service.
		Intent bindAuthenticator = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage("com.obdetra.androidphone");
		ServiceInfo authenticator = pm.resolveService(bindAuthenticator, PackageManager.GET_META_DATA).serviceInfo;
		assertEquals(type, metaAttribute(authenticator, AccountManager.AUTHENTICATOR_META_DATA_NAME, "accountType"));
		// setupService creates the service, and binding it with the authenticator action must give
		// an IAccountAuthenticator.
		AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
		assertTrue(service.onBind(bindAuthenticator) instanceof IAccountAuthenticator);

		// Signing in on the Sync screen adds the Android account.
		SyncBackupSettingsViewActivity sync = openSync();
		sync.findViewById(R.id.btnLogin).performClick();
		// The login screen is not filled in here: the result it would return, RESULT_OK with the
		// email and the show-logout flag, is handed straight to the sync screen.
		shadowOf(sync).receiveResult(shadowOf(sync).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(SyncBackupSettingsViewActivity.ARG_SYNC_ACCOUNT_EMAIL, "ann@example.com")
				.putExtra(SyncBackupSettingsViewActivity.SHOW_LOGOUT_VIEW, true));
		// Android accounts are equal by name and type, so the array check passes only when this is
		// the single account of the type.
		Account account = new Account("ann@example.com", type);
		assertArrayEquals(new Account[] { account }, AccountManager.get(sync).getAccountsByType(type));

		// Android binds the sync adapter of that account type and runs it when the authority has a provider: it starts the core.
		Intent bindSync = new Intent("android.content.SyncAdapter").setPackage("com.obdetra.androidphone");
		ServiceInfo syncService = pm.resolveService(bindSync, PackageManager.GET_META_DATA).serviceInfo;
		assertEquals(type, metaAttribute(syncService, "android.content.SyncAdapter", "accountType"));
		String authority = metaAttribute(syncService, "android.content.SyncAdapter", "contentAuthority");
		// The process is restarted before the sync, so the later checks of currentContext and the
		// user show that the sync run itself started the core.
		com.obdetra.AppProcess.restart();
		// The one-element array and the latch carry the result out of the callback; await gives up
		// after 20 seconds and returns false, failing instead of hanging.
		SyncResult[] finished = new SyncResult[1];
		CountDownLatch done = new CountDownLatch(1);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // Android's sync manager calls from the system
		// The same AuthenticatorService instance is bound again with the sync adapter action, and
		// its binder is wrapped as an ISyncAdapter.
		ISyncAdapter.Stub.asInterface(service.onBind(bindSync)).startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				finished[0] = result;
				done.countDown();
			}
		}, authority, account, new Bundle());
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertFalse(finished[0].hasError());
		assertNotNull(AppDelegate.currentContext);
		assertNotNull(ObdeTraManager.sharedManager().getUser());

		// The account's sync settings: the unsecured Wi-Fi box can be ticked.
		AccountSyncSettingsPreferenceActivity prefs = start(AccountSyncSettingsPreferenceActivity.class, null);
		// idle lets the preference screen build its list before the first item is clicked.
		idle();
		shadowOf(prefs.getListView()).performItemClick(0);
		assertTrue(((CheckBoxPreference) prefs.findPreference("syncUnsecuredWifi")).isChecked());
	}
}
