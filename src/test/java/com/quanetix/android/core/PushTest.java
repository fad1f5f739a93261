/*
 * Follows a push message with the SYNC action from the messaging service to its notification,
 * through NotifActivity and on to the home screen. PropsLoader's doSync and notifLaunched flags
 * carry the state: NotifActivity sets both, and home then opens SyncActivity at once with no alert
 * dialog asking for a sync. The second test sets the flags by hand and starts a screen that is not
 * the task root, so that the request reaches home through it.
 */
package com.quanetix.android.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message shows its notification; tapping it opens NotifActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void syncMessageNotifiesAndItsTapAsksForASync() throws Exception {
		CoreState.sampleSynced();
		Map<String, String> data = new HashMap<>();
		data.put("action", "SYNC");
		data.put("msg", "New content is ready");
		// The message has only data, action and msg, and no notification payload.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage("sender", data, null));

		NotificationManager nm = (NotificationManager) CoreState.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts the notification under id 12, which is where the test looks for it.
		Notification n = shadowOf(nm).getNotification(12);
		assertEquals("New content is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Intent[] tapped = shadowOf(n.contentIntent).getSavedIntents();
		// The last saved intent is the activity the tap lands on.
		Intent notif = tapped[tapped.length - 1];
		assertEquals(NotifActivity.class.getName(), notif.getComponent().getClassName());
		ActivityController<NotifActivity> c = Robolectric.buildActivity(NotifActivity.class, notif);
		// NotifActivity runs as the task's root, as it does when started from a notification.
		shadowOf(c.get()).setIsTaskRoot(true);
		// It finishes in onCreate, so Android goes on to no later step of its start.
		NotifActivity a = c.create().get();
		PropsLoader props = PropsLoader.getProperties(CoreState.app());
		// Both flags are set before NotifActivity finishes and starts MainActivity.
		assertTrue(props.getDoSync());
		assertTrue(props.getNotifLaunched());
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// home opens the sync at once, without also asking for one
		MainActivity main = CoreState.launch().get();
		assertEquals(SyncActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// No AlertDialog may show, because the sync is opened directly.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void syncTappedOverAnotherScreenIsNotAskedForAgainAtHome() throws Exception {
		CoreState.sampleSynced();
		PropsLoader props = PropsLoader.getProperties(CoreState.app());
		// The flags stand as a tapped sync notification leaves them.
		props.setDoSync(true, CoreState.app());
		props.setNotifLaunched(true, CoreState.app());
		// a screen over home hands the sync down to home, which opens it
		ActivityController<FavoritesActivity> over = Robolectric.buildActivity(FavoritesActivity.class);
		shadowOf(over.get()).setIsTaskRoot(false);
		// Not being the task root, the screen finishes during setup.
		assertTrue(over.setup().get().isFinishing());
		CoreState.launch();
		// Home opens the handed-down sync without showing an alert to ask for it again.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
