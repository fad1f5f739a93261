/*
 * Runs a fresh install whose login_method is set to "pre", with a billing binder registered so
 * that the app's bind to the store succeeds, and checks the preview screen's offers. Once the
 * offers are filled, the catalogue button opens the catalogue page in the WebView. A buy link is
 * then fed straight to the WebView client, which must end in the store-launch failure dialog with
 * preview status still 0.
 */
package com.quanetix.android.core;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A preview app with nothing bought, and the unpaid purchase branch. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	@Test
	public void unpaidPreviewShowsOffersAndTheStoreDoesNotCompleteAPurchase() throws Exception {
		PropsLoader props = CoreState.freshInstall();
		// Saved before launch so that MainActivity reads the preview login method at start.
		props.setProperty(PropsLoader.Property.login_method, "pre");
		props.save(CoreState.app());
		// The host's part: a device with the Play Store, whose billing service the app binds.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService for this intent connects to the given component and hands over this Binder.
		shadowOf(CoreState.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new Binder());

		MainActivity main = CoreState.launch().get();
		LinearLayout offers = null;
		// Up to 50 passes of 200 ms, until the offers layout exists and holds at least one child.
		for (int i = 0; i < 50 && (offers == null || offers.getChildCount() == 0); i++) {
			CoreState.run(200);
			offers = (LinearLayout) main.findViewById(R.id.in_app_actions_ll);
		}
		assertEquals("Try the preview", ((Button) main.findViewById(R.id.preview_b)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.no_actions_tv).getVisibility());
		// The store prices none of the purchases: only the catalogue is offered.
		assertEquals(1, offers.getChildCount());
		// The catalogue row's button uses the centrals_sign_in_b id.
		Button catalog = (Button) offers.getChildAt(0).findViewById(R.id.centrals_sign_in_b);
		assertEquals("See all titles", catalog.getText().toString());

		catalog.performClick();
		CoreState.run(200);
		WebView wv = (WebView) main.findViewById(R.id.wv);
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("apis/catalog?ivid=qref"));
		// Calls the client as a page navigation to the buy link would.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "ubbuy://qref.full");
		AlertDialog failed = null;
		// The failure dialog is polled for, up to 50 passes of 100 ms.
		for (int i = 0; i < 50 && failed == null; i++) {
			CoreState.run(100);
			failed = ShadowAlertDialog.getLatestAlertDialog();
		}
		String message = shadowOf(failed).getMessage().toString();
		// The message is the two failure strings joined by one space.
		assertEquals(main.getString(R.string.store_launch_fail) + " " + main.getString(R.string.store_launch_fail_reason_2), message);
		// The status stays 0, since no purchase went through.
		assertTrue(PropsLoader.getProperties(CoreState.app()).getPreviewStatus() == 0);
	}
}
