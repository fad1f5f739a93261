/*
 * Robolectric tests that drive a first launch, from a fresh install, through MainActivity into
 * SyncActivity and its sign-in dialog, once for each login_method value used here. The @Before
 * method resets the install for every test. firstLaunch then stores the login_method if one is
 * given, checks that MainActivity started SyncActivity, builds SyncActivity from that intent, and
 * returns the dialog it shows, keeping the controller in sync. Each test finds its sign-in view
 * inside the dialog with find, fills in fields and clicks. It then checks the shown message, the
 * stored key, the local records or the sample accounts, using waitForSync to poll the stored
 * properties for the end of the sync.
 */
package com.quanetix.android.sync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetix.android.CentralsSignIn;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.testing.Device;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.view.SyncCustomerKeyView;
import com.quanetix.android.view.SyncRegisterView;
import com.quanetix.stubs.SampleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First launch without a key → SyncActivity → the sign-in view of login_method → sync. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Application context, fetched again before every test.
	 */
	private Context c;
	/**
	 * Controller of the SyncActivity built by the latest firstLaunch; only the back-press test
	 * reads it, after firstLaunch has set it.
	 */
	private ActivityController<SyncActivity> sync;

	@Before
	public void install() {
		c = RuntimeEnvironment.getApplication();
		Device.freshInstall(c);
	}

	/** MainActivity opens SyncActivity, which shows its sign-in dialog; returns that dialog. */
	private Dialog firstLaunch(String loginMethod) {
		// With null, login_method keeps the fresh install's value, which
		// customerKeyViewSignsInAndSyncs shows yields the customer key view. A given value is
		// saved before MainActivity is built, so it is in place when the activities start.
		if (loginMethod != null) {
			PropsLoader p = PropsLoader.getProperties(c);
			p.setProperty(Property.login_method, loginMethod);
			p.save(c);
		}
		// setup() runs the whole create, start and resume sequence, but the intent it starts is
		// only recorded by the shadow, so the test builds SyncActivity itself from that intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull("MainActivity opened nothing", next);
		assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
		Device.bindableSyncService(c);
		sync = Robolectric.buildActivity(SyncActivity.class, next).setup();
		// The dialog can appear after setup returns, so the wait requires that a dialog exists and
		// is showing; the dialog returned is whichever one ShadowDialog recorded last.
		Device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
				10000, "no sign-in dialog");
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the given type, the root itself
	 * included, or null when nothing matches. Example: for a decor view holding a layout that
	 * holds a SyncCustomerKeyView, the decor view and the layout fail isInstance, the search
	 * descends, and the first matching view is returned before any later sibling is visited.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T t = find(((ViewGroup) root).getChildAt(i), type);
				// A null from one child only means that subtree had no match, so the loop moves on
				// to the next child.
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * A finished sync needs both donesyncing reading "true" and the syncing key being gone; the ""
	 * default keeps a missing donesyncing from matching.
	 */
	private void waitForSync() {
		Device.waitUntil(() -> PropsLoader.getProperties(c).getProperty(Property.donesyncing, "").equals("true")
				&& !PropsLoader.getProperties(c).containsKey(Property.syncing), 60000, "sync did not finish");
	}

	/**
	 * The key is typed with a space on each side, yet the stored key must equal the bare key, so
	 * sign-in trims its input. A record for category code 101 in the base data directory shows
	 * that the sync downloaded content.
	 */
	@Test
	public void customerKeyViewSignsInAndSyncs() {
		Dialog d = firstLaunch(null);
		View v = find(d.getWindow().getDecorView(), SyncCustomerKeyView.class);
		assertNotNull(v);
		((EditText) v.findViewById(R.id.sync_ck_et)).setText(" " + Device.SAMPLE_CUSTOMER_KEY + " ");
		v.findViewById(R.id.sync_ck_b).performClick();
		waitForSync();
		assertEquals(Device.SAMPLE_CUSTOMER_KEY, PropsLoader.getProperties(c).getCustomerKey());
		assertNotNull(SQLiteDB.getRecByCatcode(101, c.getString(R.string.base_data_dir), PropsLoader.getCreatorId(c)));
	}

	/**
	 * The empty-field message is checked right after the click, with no wait, so it is set at
	 * once; the server's reply is waited for instead. Afterwards no key is stored and the dialog
	 * is still showing.
	 */
	@Test
	public void unknownKeyOrEmptyFieldShowsWhy() {
		Dialog d = firstLaunch("ck");
		View v = find(d.getWindow().getDecorView(), SyncCustomerKeyView.class);
		TextView msg = (TextView) v.findViewById(R.id.sync_ck_msg_tv);
		v.findViewById(R.id.sync_ck_b).performClick();
		assertEquals(c.getString(R.string.enter_customer_key_msg), msg.getText().toString());
		((EditText) v.findViewById(R.id.sync_ck_et)).setText("nosuchkey");
		v.findViewById(R.id.sync_ck_b).performClick();
		Device.waitUntil(() -> msg.getText().toString().equals("Unknown customer key."), 10000,
				"server message not shown: " + msg.getText());
		assertEquals("", PropsLoader.getProperties(c).getCustomerKey());
		assertTrue(d.isShowing());
	}

	/**
	 * With only the first name filled, the register view shows the fill-all message at once. After
	 * all five fields are filled, the click registers and the sync runs. The stored key must then
	 * belong to a new sample account that carries the entered email.
	 */
	@Test
	public void registrationGetsANewKeyAndSyncs() {
		Dialog d = firstLaunch("reg");
		View v = find(d.getWindow().getDecorView(), SyncRegisterView.class);
		assertNotNull(v);
		TextView msg = (TextView) v.findViewById(R.id.sync_reg_msg_tv);
		((EditText) v.findViewById(R.id.sync_reg_first_et)).setText("Ada");
		v.findViewById(R.id.sync_reg_b).performClick();
		assertEquals(c.getString(R.string.register_fill_all_msg), msg.getText().toString());
		((EditText) v.findViewById(R.id.sync_reg_last_et)).setText("Lovelace");
		((EditText) v.findViewById(R.id.sync_reg_email_et)).setText("ada@example.org");
		((EditText) v.findViewById(R.id.sync_reg_profession_et)).setText("Physician");
		((EditText) v.findViewById(R.id.sync_reg_specialty_et)).setText("Cardiology");
		v.findViewById(R.id.sync_reg_b).performClick();
		waitForSync();
		String key = PropsLoader.getProperties(c).getCustomerKey();
		SampleData.Account a = Device.data().account(key);
		assertNotNull("registration made no account for " + key, a);
		assertEquals("ada@example.org", a.email);
		assertNotNull(SQLiteDB.getRecByCatcode(101, c.getString(R.string.base_data_dir), PropsLoader.getCreatorId(c)));
	}

	/**
	 * The button is pressed with every field empty, yet the expected message is no_key_msg rather
	 * than the fill-all message, so with "rego" the refusal comes back from the request and no key
	 * is stored.
	 */
	@Test
	public void registrationWithAnUnknownInventoryGetsNoKey() {
		PropsLoader p = PropsLoader.getProperties(c);
		p.setProperty(Property.inventory_id, "nosuchinventory");
		p.save(c);
		Dialog d = firstLaunch("rego");
		View v = find(d.getWindow().getDecorView(), SyncRegisterView.class);
		TextView msg = (TextView) v.findViewById(R.id.sync_reg_msg_tv);
		v.findViewById(R.id.sync_reg_b).performClick();
		Device.waitUntil(() -> msg.getText().toString().equals(c.getString(R.string.no_key_msg)), 20000,
				"no refusal shown: " + msg.getText());
		assertEquals("", PropsLoader.getProperties(c).getCustomerKey());
	}

	/**
	 * CentralsSignIn fills itself in after launch, so the test polls the first Button found inside
	 * it in pre-order until that button's label reads "Sign In".
	 */
	@Test
	public void usernamePasswordAppShowsTheServersSignInButtons() {
		Dialog d = firstLaunch("up");
		CentralsSignIn csi = find(d.getWindow().getDecorView(), CentralsSignIn.class);
		assertNotNull(csi);
		Device.waitUntil(() -> {
			Button b = find(csi, Button.class);
			return b != null && b.getText().toString().equals("Sign In");
		}, 10000, "no sign-in button from apis/appinit");
	}

	/**
	 * Idling the main looper runs the work queued by cancel before the back press, after which
	 * back must finish SyncActivity.
	 */
	@Test
	public void backLeavesTheSyncScreenOnceItsSignInIsCanceled() {
		firstLaunch("up").cancel();
		shadowOf(Looper.getMainLooper()).idle();
		sync.get().onBackPressed();
		assertTrue(sync.get().isFinishing());
	}
}
