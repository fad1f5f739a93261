/*
 * Drives the navigation drawer and the options menu of a launched, synced MainActivity and checks
 * what each row starts. Each test signs in and syncs the sample account through CoreState,
 * launches the activity and runs 3.5 s of app time so the home screen is up before any view is
 * read. click finds a row by its DrawerType, not by a fixed position, clicks it and returns the
 * intent it started. The About test opens the About dialog from the menu and taps its logo to
 * switch on the super-user property.
 */
package com.quanetix.android.core;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's rows and the About view, and the analytics events they log. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	@Test
	public void drawerRowsOpenTheirPagesAndLogEvents() throws Exception {
		// The stub server's base address; every link checked below must start with it.
		String base = CoreState.base();
		CoreState.sampleSynced();
		MainActivity main = CoreState.launch().get();
		// HomeTest still sees the splash at 500 ms, so this run goes well past it before the
		// drawer is read.
		CoreState.run(3500);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The first row is the banner and the last the app version, so the action rows lie between
		// them.
		assertEquals(NavDrawerItem.DrawerType.TOP_BANNER, item(drawer, 0).getDrawerType());
		assertEquals(NavDrawerItem.DrawerType.APP_VERSION, item(drawer, drawer.getCount() - 1).getDrawerType());

		// getNextStartedActivity removes each intent it returns, so every click sees only the
		// intent its own row started.
		Intent support = click(main, drawer, NavDrawerItem.DrawerType.GET_SUPPORT);
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertEquals(base + "support/android", support.getDataString());

		Intent feedback = click(main, drawer, NavDrawerItem.DrawerType.GIVE_FEEDBACK);
		assertTrue(feedback.getDataString().startsWith(base + "apis/app_feedback?appIdStr="));
		// The feedback URL carries the app id first and ends with the signed-in customer key.
		assertTrue(feedback.getDataString().endsWith("&akey=" + CoreState.CK));

		Intent about = click(main, drawer, NavDrawerItem.DrawerType.ABOUT_US);
		assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
		// About opens inside WebActivity, with its page passed in the url extra rather than as the
		// intent's data.
		assertTrue(about.getStringExtra(UBActivity.IntentExtraField.url.name()).startsWith(base + "apis/about_unbound?"));

		// ShadowLog keeps the log lines of the whole test, so this only proves that something
		// logged under this tag.
		assertFalse("events reach the analytics stand-in", ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
	}

	@Test
	public void aboutFromTheMenuShowsTheAboutViewWhoseLogoTurnsOnSuperUser() throws Exception {
		CoreState.sampleSynced();
		MainActivity main = CoreState.launch().get();
		CoreState.run(3500);
		// The menu item's id is the about entry's ordinal; onOptionsItemSelected returns true only
		// when it handled that id.
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(UBActivity.MenuType.about.ordinal())));
		CoreState.run(100);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) about.findViewById(R.id.about_text_app_name)).getText().toString()
				.startsWith(main.getString(R.string.app_name)));
		// Five taps on the logo must show the hidden area and save super-user as "true".
		for (int i = 0; i < 5; i++)
			about.findViewById(R.id.about_top_logo).performClick();
		assertEquals(View.VISIBLE, about.findViewById(R.id.easter_egg_rl).getVisibility());
		assertEquals("true", PropsLoader.getProperties(main).getSuperUser());
	}

	static NavDrawerItem item(ListView drawer, int pos) {
		return (NavDrawerItem) drawer.getAdapter().getItem(pos);
	}

	/**
	 * Fails with AssertionError when the drawer has no row of the given type; returns null if the
	 * click started nothing.
	 */
	static Intent click(MainActivity main, ListView drawer, NavDrawerItem.DrawerType type) throws Exception {
		for (int pos = 0; pos < drawer.getCount(); pos++)
			if (item(drawer, pos).getDrawerType() == type) {
				// The adapter builds a fresh row view for the click, and pos is passed as both
				// position and id.
				drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
				CoreState.run(100);
				return shadowOf(main).getNextStartedActivity();
			}
		throw new AssertionError("no row " + type);
	}
}
