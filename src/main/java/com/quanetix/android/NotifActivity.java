/*
 * Handles a notification tap: it records the launch in the stored properties, requests a sync when
 * the intent action is SYNC, then finishes. If it was the task root, it first starts the app's
 * launcher activity, so the app opens instead of leaving an empty task.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.utility.PropsLoader;

public class NotifActivity extends UBActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i("jjj", "NotifActivity onCreate");
        super.onCreate(savedInstanceState);

        PropsLoader props = PropsLoader.getProperties(this);

        props.setNotifLaunched(true, this);

        String action = getIntent().getAction();

        if (action != null &&
                action.equals(MyFirebaseMessagingService.NotificationAction.SYNC.name())) {
            props.setDoSync(true, this);
        }

        // Task root means no other activity of this task lies beneath this one.
        if (isTaskRoot()) {

            Log.i("jjj", "NotifActivity is task root");
            finish();
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(launchIntent);
        }
        else {
            finish();
        }
    }

}
