/*
 * Once the sync service is bound, sends it one register message carrying the account settings and
 * the UPDATE_DECKS flag, with the view's messenger as the reply address. On disconnect it sends an
 * unregister message, but only if a connection was made first. A RemoteException from either send
 * is dropped.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Binds to SyncService for a deck update: only the SQL-style titles are synced (the service reads
 * UPDATE_DECKS from the bundle).
 */
public class DeckUpdateServiceConnection implements ServiceConnection
{
    /**
     * The bundle keys are these constants' name() strings, so renaming a constant changes the key
     * the service reads.
     */
    public enum BundleValues {UPDATE_DECKS, BASE_DATA_DIR, BASE_URL, CUSTOMER_KEY, CREATOR_ID, PARTNER_ID };

    private Messenger messengerToService = null;
    private Messenger messengerToView = null;
    private String baseDataDir, baseUrl, customerKey, creatorId, partnerId;

    public DeckUpdateServiceConnection(Messenger messengerToView, String baseDataDir, String baseUrl,
            String customerKey, String creatorId, String partnerId)
    {
        this.messengerToView = messengerToView;
        this.baseDataDir = baseDataDir;
        this.baseUrl = baseUrl;
        this.customerKey = customerKey;
        this.creatorId = creatorId;
        this.partnerId = partnerId;
    }

    public void onServiceConnected(ComponentName componentName, IBinder service)
    {
        messengerToService = new Messenger(service);
        try {
            Message msg = Message.obtain(null, SyncService.MSG_REGISTER_CLIENT);
            Bundle b = new Bundle();
            b.putString(BundleValues.UPDATE_DECKS.name(), "true");
            b.putString(BundleValues.BASE_DATA_DIR.name(), baseDataDir);
            b.putString(BundleValues.BASE_URL.name(), baseUrl);
            b.putString(BundleValues.CUSTOMER_KEY.name(), customerKey);
            b.putString(BundleValues.CREATOR_ID.name(), creatorId);
            b.putString(BundleValues.PARTNER_ID.name(), partnerId);
            msg.setData(b);
            // replyTo hands the service the view's messenger, the channel for its answers.
            msg.replyTo = messengerToView;
            messengerToService.send(msg);
        } catch (RemoteException e) {
        }
    }

    public void onServiceDisconnected(ComponentName componentName)
    {
        // Null until onServiceConnected has run, so an early disconnect sends nothing.
        if (messengerToService == null)
            return;
        try {
            messengerToService.send(Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT));
        } catch (RemoteException e) {
        }
    }
}
