/*
 * Checks that a fresh install, with no customer key, opened from the launcher hands off to
 * SyncActivity and that SyncActivity then shows the customer-key sign-in dialog. The dialog is
 * polled for, since it can appear only after several looper passes, and has searches its view tree
 * for a shown view of that class.
 */
package com.quanetix.android.core;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quanetix.android.MainActivity;
import com.quanetix.android.SyncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fresh install opened from the launcher reaches the first-launch sign-in. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void freshInstallOpensTheCustomerKeySignIn() throws Exception {
		CoreState.freshInstall();
		MainActivity main = CoreState.launch().get();
		CoreState.run(500);

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());

		Robolectric.buildActivity(SyncActivity.class, next).setup();
		boolean shown = false;
		// Up to 50 passes of 100 ms app time, stopping at the first pass whose latest dialog shows
		// the view.
		for (int i = 0; i < 50 && !shown; i++) {
			CoreState.run(100);
			Dialog signIn = ShadowDialog.getLatestDialog();
			shown = signIn != null && signIn.isShowing() && has(signIn.getWindow().getDecorView(), "SyncCustomerKeyView");
		}
		assertTrue("the customer key sign-in shows", shown);
	}

	/**
	 * Depth-first search that matches on the simple class name; a view that is present but not
	 * shown does not count.
	 */
	static boolean has(View v, String simpleName) {
		if (v.getClass().getSimpleName().equals(simpleName) && v.isShown())
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (has(((ViewGroup) v).getChildAt(i), simpleName))
					return true;
		return false;
	}
}
