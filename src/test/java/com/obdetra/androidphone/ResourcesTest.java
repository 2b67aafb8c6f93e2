/*
 * Checks under Robolectric that a fresh app process starts with the app's delegate as its
 * application. It also checks that pinned resource ids still hold and agree between the library
 * and app R classes, and that the about-us layout inflates with the expected view types. The
 * process restart runs before each test, so no state carries over from an earlier test.
 */
package com.obdetra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest and the aapt-built resources as Robolectric loads them, with the first commit's ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Before
	public void newProcess() {
		com.obdetra.AppProcess.restart();
	}

	@Test
	public void pinnedIdsResolveAndLayoutsInflateWithTheirViews() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof AppDelegate);
		// Exact integers are pinned here, so a resource rebuild that renumbers these entries fails
		// the test. The next line checks that the app's R class carries the same value as the
		// library's.
		assertEquals(2131100125, com.obdetra.libmoneywiz.R.string.CATEGORY_NAME_Other);
		assertEquals(com.obdetra.libmoneywiz.R.string.CATEGORY_NAME_Other, R.string.CATEGORY_NAME_Other);
		assertEquals("Other", context.getString(com.obdetra.libmoneywiz.R.string.CATEGORY_NAME_Other));
		assertEquals(0x7f0902e1, R.id.btnAccounts);
		assertEquals("btnAccounts", context.getResources().getResourceEntryName(R.id.btnAccounts));

		View about = LayoutInflater.from(context).inflate(R.layout.layout_about_us_settings_activity, null);
		assertTrue(about.findViewById(R.id.txtAppVersion) instanceof TextView);
		// Each of these five buttons must inflate as the custom pressed-shadow button class; a
		// plain Button in the layout would fail the loop.
		int[] buttons = { R.id.btnEmailUs, R.id.btnSilverwizCom, R.id.btnTwitter, R.id.btnFacebook, R.id.btnOnlineHelp };
		for (int id : buttons) {
			assertTrue(about.findViewById(id) instanceof ButtonWithPressedStateShadow);
		}
	}
}
