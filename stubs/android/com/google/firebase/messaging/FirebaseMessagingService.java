/*
 * Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase.messaging),
 * which needs Google's servers. A plain Service: a run or test delivers a push message by calling
 * onMessageReceived with a RemoteMessage it builds.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
