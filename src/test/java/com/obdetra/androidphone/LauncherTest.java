/*
 * Starts the launcher activity as a cold start would, after resetting process-wide state. It
 * checks that the main menu shows five labelled buttons and that Accounts opens the accounts
 * screen.
 */
package com.obdetra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.obdetra.androidphone.CreateEdit.Accounts.AccountsMainPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The launcher as Android starts it: the main menu, and Accounts on a fresh database. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Before
	public void newProcess() {
		// Runs before each test, so no state from an earlier test carries over.
		com.obdetra.AppProcess.restart();
	}

	@Test
	public void mainMenuShowsItsButtonsAndAccountsOpensTheAccountsScreen() {
		ObdeTraActivity menu = Robolectric.buildActivity(ObdeTraActivity.class).setup().get();
		String[] labels = { "Accounts", "Budgets", "Scheduled", "Reports", "Settings" };
		int[] ids = { R.id.btnAccounts, R.id.btnBudgets, R.id.btnScheduled, R.id.btnReports, R.id.btnSettings };
		// labels and ids are parallel arrays matched by index.
		for (int i = 0; i < ids.length; i++) {
			Button button = (Button) menu.findViewById(ids[i]);
			assertTrue(button.isShown());
			assertEquals(labels[i], button.getText().toString());
		}

		menu.findViewById(R.id.btnAccounts).performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(AccountsMainPageActivity.class.getName(), started.getComponent().getClassName());

		AccountsMainPageActivity accounts = Robolectric.buildActivity(AccountsMainPageActivity.class, started).setup().get();
		// Runs the work the accounts screen posted during setup before its root view is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(accounts.findViewById(R.id.viewParent).isShown());
	}
}
