/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a NotificationAction
 * plus display text. It runs the side effect tied to that action and then posts one tray
 * notification that opens NotifActivity. onMessageReceived only logs and delegates to
 * handleMessage. handleMessage takes its text from the "msg" key, then "message", then a default,
 * and parses the "action" key through getNotificationAction. An ACCOUNT_INFO_CHANGED prefix on the
 * text overrides the parsed action. Finally it calls generateNotification unless the action is
 * SILENT_BADGE or the text is empty; the action field keeps the value from the latest message.
 */
package com.quanetix.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SyncFavorites;

import java.security.InvalidParameterException;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgSer";
	private static final String DEFAULT_NOTIFICATION_MESSAGE = "An update is available";
	private static final String CHANNEL_ID = "push_messages";
	
	/**
	 * Action names arrive as plain strings in the message data and are matched against these exact
	 * constant names, so renaming a constant changes which payloads map to it.
	 */
	public static enum NotificationAction {
		NONE,
		SYNC,
		SYNC_FAVS,
		ACCOUNT_INFO_CHANGED,
		FORU,
		LAUNCH,
		SILENT_BADGE
	};
	public NotificationAction action = NotificationAction.NONE;
		
    /**
     * Called when message is received.
     *
     * @param message FCM message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map data = message.getData();
        String textMessage = (String) data.get("msg");
        Log.i("TTT", "From: " + from);
        Log.i("TTT", "Data: " + data);
        Log.i("TTT", "Text Message: " + textMessage);
        handleMessage(message);
    }
    
    private void handleMessage(RemoteMessage message) {
        Map<String, String> data = message.getData();
    	String msg = data.get("msg");
    	if ( msg == null) {
    		msg = data.get("message");
        	if ( msg == null ) {
        		msg = DEFAULT_NOTIFICATION_MESSAGE;
        	}
    	}
    	Context context = getApplicationContext();
        RemoteMessage.Notification msgNotif = message.getNotification();
        Log.i("TTT", "message notif: "+msgNotif);
        // A missing or unknown "action" value yields NONE rather than an exception, so every
        // message still reaches the notification step.
        action = getNotificationAction( message.getData().get("action") );
        Log.i("TTT", "getting action: "+action);
        if ( msgNotif != null ) {
        	try {
        		Log.i("TTT", "MyFirebaseMsgSer notif string: "+msgNotif.toString());
        	} catch (InvalidParameterException ipe) {
        		Log.e(TAG, ipe.getMessage());
        	}
        }
        
        String aic = NotificationAction.ACCOUNT_INFO_CHANGED.name();
        // The prefix wins over the "action" key: "ACCOUNT_INFO_CHANGEDPlan renewed" becomes the
        // text "Plan renewed" with that action, while text equal to just the prefix leaves an
        // empty string and so posts no notification.
        if ( msg.startsWith(aic) ) {
        	msg = msg.substring(aic.length());
        	action = NotificationAction.ACCOUNT_INFO_CHANGED;
        }
        
        // SYNC, FORU and LAUNCH have no side effect here; their only effect is the notification,
        // whose intent action carries the constant name to NotifActivity.
        if ( action == NotificationAction.SYNC_FAVS ) {
        	SyncFavorites.getSyncFavorites(context).sync(null, false);
        } else if ( action == NotificationAction.ACCOUNT_INFO_CHANGED ) {
        	UBActivity.updateAccountInfo(context, null);
        } else if ( action == NotificationAction.FORU || action == NotificationAction.LAUNCH ) {
        } else if ( action == NotificationAction.SYNC ) {
        	// do nothing, handled below
        } else if ( action == NotificationAction.SILENT_BADGE ) {
        	UBActivity.initForu(null, context);
        } else {
        	Log.i("TTT", "action did not match any condition");
        }
        
        // SILENT_BADGE only refreshes state through initForu and never shows anything in the tray.
        if (action != NotificationAction.SILENT_BADGE && msg!=null && msg.length()>0)
        	generateNotification(context, msg, action.name() );
    }
        
    // Creates notification and shows it in the tray.
    private void generateNotification(Context context, String message, String action) {
        int icon = R.drawable.unbound_swoosh;
        long when = System.currentTimeMillis();
        NotificationManager mNotificationManager;
        Notification.Builder mBuilder;
        mBuilder = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setWhen(when)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message);

        Intent resultIntent = new Intent(context, NotifActivity.class);
        // The enum name becomes the intent action, which is how NotifActivity learns what the
        // notification was about.
        resultIntent.setAction(action);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(NotifActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT lets a matching pending intent be updated
        // instead of duplicated; FLAG_IMMUTABLE stops other apps from changing its contents.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later post a notification only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        	mBuilder.setChannelId(CHANNEL_ID);
        }
        // The fixed id 12 means each new notification replaces the one already shown instead of
        // stacking beside it.
        mNotificationManager.notify(12, mBuilder.build());
    }
    
    private NotificationAction getNotificationAction(String action) {
    	NotificationAction na =  NotificationAction.NONE;
    	try {
    		// Enum.valueOf throws NullPointerException for a null name and
    		// IllegalArgumentException for an unknown one; both land in the catch and give NONE.
    		na = NotificationAction.valueOf(action);
    	} catch (Exception e) {
    		Log.e(TAG, "MyFirebaseMessagingService.getNotificationAction()-> "+e.getMessage());
    		na = NotificationAction.NONE;
    	}
    	return na;
    }
    
}
