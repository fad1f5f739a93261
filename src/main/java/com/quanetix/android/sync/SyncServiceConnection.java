/*
 * Client side of the sync service. Once bound, it sends a single MSG_REGISTER_CLIENT carrying the
 * profile fields, the data directory and the base URL in a bundle, with replyTo set so progress
 * reaches the view's messenger. A disconnect sends MSG_UNREGISTER_CLIENT, and requestCancel sends
 * MSG_REQUEST_CANCEL over the same messenger.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SyncServiceConnection implements ServiceConnection
{
    /**
     * The enum names are used as bundle keys and must match the keys SyncService reads.
     */
    public enum BundleValues {NULL, CUSTOMER_KEY, CREATOR_ID, PARTNER_ID, TABLET_MODE, PROFILE_STRING, BASE_DATA_DIR, BASE_URL, SYNC_DISPLAY_TEXT };
    
    private Messenger messengerToService = null;
    private Messenger messengerToView = null;
    private Profile profile = null;
    private String baseDataDir = null;
    private String baseUrl = null;
    
    public SyncServiceConnection(Messenger messengerToView, Profile profile, String baseDataDir, String baseUrl)
    {
        this.messengerToView = messengerToView;
        this.profile = profile;
        this.baseDataDir = baseDataDir;
        this.baseUrl = baseUrl;
    }

    public void onServiceConnected(ComponentName componentName, IBinder service)
    {
        messengerToService = new Messenger(service);
        try {
            Message msg = Message.obtain(null, SyncService.MSG_REGISTER_CLIENT);
            Bundle b = new Bundle();
            // Without a profile no data is attached, so the service stops and reports
            // fail_null_profile.
            if (profile != null) {
                b.putString(BundleValues.CUSTOMER_KEY.name(), profile.getCustomerKey());
                b.putString(BundleValues.CREATOR_ID.name(), profile.getCreatorId());
                b.putString(BundleValues.PARTNER_ID.name(), profile.getPartnerId());
                b.putBoolean(BundleValues.TABLET_MODE.name(), profile.getTabletMode());
                b.putString(BundleValues.PROFILE_STRING.name(), profile.getProfileString());
                b.putString(BundleValues.BASE_DATA_DIR.name(), baseDataDir);
                b.putString(BundleValues.BASE_URL.name(), baseUrl);
                msg.setData(b);
            }
            // Progress and the final SyncResult come back to this messenger, not to the
            // connection.
            msg.replyTo = messengerToView;
            messengerToService.send(msg);
        } catch (RemoteException e) {
        }
        
    }

    public void onServiceDisconnected (ComponentName componentName)
    {
        try {
            Message msg = Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT);
            messengerToService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Before the service is connected, the messenger is null and this does nothing.
     */
    public void requestCancel() {
        if (messengerToService != null) {
            try {
                Message msg = Message.obtain(null, SyncService.MSG_REQUEST_CANCEL);
                msg.replyTo = messengerToView;
                messengerToService.send(msg);
            } catch (RemoteException e) { }
        }
    }
    
}
