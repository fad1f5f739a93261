/*
 * A bound service that runs content syncs when asked by messages sent through its Messenger. On
 * MSG_REGISTER_CLIENT it hands the client's reply messenger to syncStatus. If no worker is
 * running, the registration bundle selects one of two jobs: a deck update, which only syncs the
 * SQLite databases, or a full sync. The full sync sends keep data, then syncs resources, SQLite
 * databases, the category database, favorites and notes, and posts a completion notification. Each
 * worker ends by messaging a Handler created on the service's handler thread. That Handler clears
 * threadStarted and releases the client with a result; the full-sync Handler also stops the
 * service. A cancel message sets a flag in syncStatus, which the worker checks at the end.
 */
package com.quanetix.android.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class SyncService extends Service
{
    
    /**
     * A fixed id, so each completion notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 12;
    
    public static final String BASE_URL_APPEND = "cogniq";
    public static final String BASE_URL_DB_APPEND = "syncdb";
    public static final String BASE_URL_USERPASS_LOGIN_APPEND = "login/ub?";

    /**
     * Sent back to the client through syncStatus.removeClient: success (ordinal 0) or why a sync
     * ended early.
     */
    public enum SyncResult {success, set_request_cancel, fail_null_profile, fail_cant_create_file };

    public static final String NOTIFICATION_CHANNEL_ID = "sync";

    /** A notification builder on the sync channel (created when needed on API 26+). */
    public static Notification.Builder notificationBuilder(Context c)
    {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            return new Notification.Builder(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new android.app.NotificationChannel(NOTIFICATION_CHANNEL_ID,
                c.getString(R.string.update), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(c, NOTIFICATION_CHANNEL_ID);
    }

    /**
     * These codes only need to be distinct and to match the client's. Only register, unregister
     * and cancel are handled here; any other code falls to the default branch.
     */
    public static final int MSG_REGISTER_CLIENT     = 1;
    public static final int MSG_UNREGISTER_CLIENT   = 2;
    public static final int MSG_REQUEST_CANCEL      = 8;
    public static final int MSG_FAIL                = 9;
    public static final int MSG_SET_SYNC_TEXT       = 3;
    public static final int MSG_SET_NUM_PHASES      = 4;
    public static final int MSG_SET_PHASE           = 6;
    public static final int MSG_ADVANCE_PHASE       = 5;
    public static final int MSG_SET_PROGRESS_IN_PHASE = 7;
    
    /**
     * Shared by the handler thread and the worker threads. It holds the client to report to and
     * the cancel flag, and it lives as long as the service, across runs.
     */
    private SyncStatus syncStatus = new SyncStatus();
    /**
     * Stops a second worker from starting while one is running. It is read and written only from
     * handleMessage and from the completion callbacks, which run on the same looper.
     */
    private boolean threadStarted = false;
    
    

    
    @Override
    public void onCreate()
    {
        
    }

    // when binding to the service, we return an interface to our messenger
    // for sending messages to the SyncService
    @Override
    public IBinder onBind(Intent arg0)
    {
        Log.i("jjj", "onBind");
        
        return mMessenger.getBinder();
    }

    
    
    /**
     * Tapping the notification opens MainActivity with the sync_notification action, on top of its
     * declared parent stack. FLAG_UPDATE_CURRENT refreshes an existing pending intent, and
     * FLAG_IMMUTABLE is required for pending intents on recent Android releases.
     */
    private void doneNotification(String doneMessage)
    {
        Notification.Builder mBuilder =
                notificationBuilder(this)
                .setSmallIcon(R.drawable.img_notification_done_syncing)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.update))
                .setContentText(getString(R.string.app_name) + " " + getString(R.string.is_done_updating));
            
        Intent activityLaunchIntent = new Intent(this, MainActivity.class);
        activityLaunchIntent.setAction(UBActivity.IntentExtraField.sync_notification.name());
        
        // After the following three lines, the PendingIntent knows what
        // to call when the user selects the notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(activityLaunchIntent);
        PendingIntent resultPendingIntent =
            stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        nm.notify(NOTIFICATION_ID, mBuilder.build());
    }
    

    
    /**
     * Filled from the registration bundle on the handler thread before a worker starts; the worker
     * only reads them.
     */
    private String baseUrl = null;
    private String customerKey = null;
    private String baseDataDir = null;
    private String creatorId = null;
    private String partnerId = null;
    private boolean isTabletMode = false;
    
    
    
    /**
     * The deck update passes a null status, so it reports no progress. The callback gets an empty
     * message once the SQLite sync returns, whatever its result.
     */
    private void startDeckUpdateThread(final Handler postThreadHandler)
    {
        final SyncService service = this;
        new Thread(new Runnable() {
            public void run() {
                SQLiteDB litedb = new SQLiteDB(baseUrl,baseDataDir,customerKey,creatorId,service);
                litedb.syncSQLiteDBs(null);
                
                if (postThreadHandler != null) {
                    Message msg = new Message();
                    postThreadHandler.sendMessage(msg);
                }                
            }
        }).start();
        
    }
    
    /**
     * Created while a full-sync registration is handled, before startSyncThread is called; the
     * worker depends on it being set.
     */
    private CatsSyncDB catsSyncDB = null;
    private void startSyncThread(final Handler postThreadHandler)
    {
        final SyncNotes syncNotes = SyncNotes.getSyncNotes(this);
        
        final SyncService service = this;
        
        new Thread(new Runnable() {
            public void run() {
                Log.i("sync", "sync service thread started, custkey: " + customerKey);
                // Clears a cancel request left over from an earlier run, since syncStatus outlives
                // each run.
                syncStatus.clearCancelRequested();
				String endMessage = getString(R.string.content_up_to_date);
				KeepDB keepDB = new KeepDB();
				keepDB.send(service, baseUrl, customerKey, partnerId);
                ResSyncDB resDB = new ResSyncDB(service, baseDataDir, baseUrl, customerKey, creatorId, partnerId, isTabletMode);
                boolean resourceOk = resDB.syncResources(syncStatus);
                // The SQLite and category steps run only when resources succeed, and the suffix
                // shows which step failed. If both fail the message ends in "(2)", because the
                // later assignment wins.
                if (resourceOk) {
                	
                    SQLiteDB litedb = new SQLiteDB(baseUrl,baseDataDir,customerKey,creatorId,service);
                    if (!litedb.syncSQLiteDBs(syncStatus))
                    	endMessage = service.getString(R.string.update_incomplete) + " (1)"; 
                    if (!catsSyncDB.load(syncStatus, baseUrl, customerKey))
						endMessage = service.getString(R.string.update_incomplete) + " (2)"; 
                } else {
					endMessage = service.getString(R.string.components_incomplete);
                }
                
                // Favorites and notes are synced even when the resource step failed, and notes are
                // always sent as an initial sync here.
                SyncFavorites.getSyncFavorites(service).syncUnthreaded(syncStatus, customerKey, true);
                syncNotes.syncUnthreaded(syncStatus, true, customerKey);
                
                // A cancel request overrides any other end message.
                if (syncStatus.getCancelRequested())
                	endMessage = service.getString(R.string.update_canceled);
                // an incomplete run must not commit the server's keysum, so the next check syncs again
                if (!endMessage.equals(getString(R.string.content_up_to_date)))
                	com.quanetix.android.utility.PropsLoader.getProperties(service).setNewSyncKeysum("", service);
                
                // set the progress dialog empty and done so if MainActivity
                // needs to show it, it shows that the sync is done
                syncStatus.setNumPhases(1);
                syncStatus.setProg(100, 100);
                syncStatus.setText(endMessage);

                // show a notification
                doneNotification(endMessage);
                
                // The message carries what = 0; the completion callbacks do not check it.
                if (postThreadHandler != null) {
                    Message msg = new Message();
                    postThreadHandler.sendMessage(msg);
                }                
            }
        }).start();
    }

    
    // service needs a messenger to send messages to the client
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Created with the no-argument Handler constructor while the service is built, so it runs on
     * that thread's looper.
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i("jjj", "msg.what: " + msg.what);
            
            switch (msg.what) {
            
            case MSG_REGISTER_CLIENT:
                Log.i("jjj", "MSG_REGISTER_CLIENT");
                
                // The client is passed to syncStatus before the threadStarted check, so a client
                // that registers during a run is still handed to it.
                syncStatus.setClient(msg.replyTo);
                // When the connection sent no data this is an empty bundle, so both job keys read
                // as null and the request ends with fail_null_profile.
                Bundle b = msg.getData();
                Log.i("jjj", "threadStarted: " + threadStarted);
                if (!threadStarted) {
                    
                    // are we updating the decks or the sync db?
                    String updateDecks = b.getString(DeckUpdateServiceConnection.BundleValues.UPDATE_DECKS.name());
                    // The presence of the deck-update key alone selects the deck job; its value is
                    // not used.
                    if (updateDecks != null) {
                        baseDataDir = b.getString(DeckUpdateServiceConnection.BundleValues.BASE_DATA_DIR.name());
                        baseUrl = b.getString(DeckUpdateServiceConnection.BundleValues.BASE_URL.name());
                        customerKey = b.getString(DeckUpdateServiceConnection.BundleValues.CUSTOMER_KEY.name());
                        creatorId = b.getString(DeckUpdateServiceConnection.BundleValues.CREATOR_ID.name());
                        partnerId = b.getString(DeckUpdateServiceConnection.BundleValues.PARTNER_ID.name());
                        
                        Log.i("jjj", "updating decks: " + baseUrl + ", " + customerKey);
                        threadStarted = true;
                        startDeckUpdateThread(new Handler(new Handler.Callback() {
                            public boolean handleMessage(Message msg) {
                                // Unlike the full sync, the deck job does not stop the service
                                // when it finishes.
                                threadStarted = false;
                                syncStatus.removeClient();
                                return false;
                            }
                        }));
        
                        return;
                    } // updating decks
                    
                    String bundleProfileString = b.getString(SyncServiceConnection.BundleValues.PROFILE_STRING.name());
                    if (bundleProfileString != null) {

                        String bundleCustomerKey = b.getString(SyncServiceConnection.BundleValues.CUSTOMER_KEY.name());
                        // The customer key and the base URL are replaced only when the bundle has
                        // them; otherwise the values from an earlier registration stay.
                        if (bundleCustomerKey != null)
                            customerKey = bundleCustomerKey;
                        baseDataDir = b.getString(SyncServiceConnection.BundleValues.BASE_DATA_DIR.name());
                        creatorId = b.getString(SyncServiceConnection.BundleValues.CREATOR_ID.name());
                        partnerId = b.getString(SyncServiceConnection.BundleValues.PARTNER_ID.name());
                        isTabletMode = b.getBoolean(SyncServiceConnection.BundleValues.TABLET_MODE.name());
                        
                        catsSyncDB = new CatsSyncDB(SyncService.this, baseDataDir, creatorId, getPackageName());
                        // If the category database cannot be created, the request ends before any
                        // worker starts, and the client is told why.
                        if (!catsSyncDB.getIsOK()) { 
                            Log.i("jjj", "catsSyncDB is not ok");
                            stopSelf();
                            threadStarted = false;
                            syncStatus.removeClient(SyncResult.fail_cant_create_file);                            
                            return;
                        }
                        Profile.setCatsAndJournals(bundleProfileString, catsSyncDB, baseDataDir, creatorId);
                        
                        // Progress phases are two fixed ones plus one per category to update; for
                        // example, three categories give five phases.
                        syncStatus.setNumPhases(2 /* preseq & post seq syncs */ + 
                                                catsSyncDB.getNumCatsForUpdating());
                        syncStatus.setText(getString(R.string.initializing));
                        
                        String bundleBaseUrl = b.getString(SyncServiceConnection.BundleValues.BASE_URL.name());
                        if (bundleBaseUrl != null) 
                            baseUrl = bundleBaseUrl;

                        // Set before the thread starts, so a registration that arrives meanwhile
                        // cannot start another worker.
                        threadStarted = true;
                        startSyncThread(new Handler(new Handler.Callback() {
                            public boolean handleMessage(Message msg) {
                                // The cancel flag is still set at this point, so the client learns
                                // whether the run ended because of a cancel.
                                stopSelf();
                                threadStarted = false;
                                if (syncStatus.getCancelRequested())
                                    syncStatus.removeClient(SyncResult.set_request_cancel);
                                else
                                    syncStatus.removeClient();
                                return false;
                            }
                        }));

                    } else {
                        // With no profile string the service stops at once; threadStarted was
                        // never set, so it stays false.
                        stopSelf();
                        syncStatus.removeClient(SyncResult.fail_null_profile);
                        return;
                    }
                    
                } else {
                    
                    // Nothing to do if the thread is already running.
                    
                }
                break;

                
            case MSG_UNREGISTER_CLIENT:
                syncStatus.removeClient();
                break;
                
                
            case MSG_REQUEST_CANCEL:
            {
                // No reply is sent; the running worker reads the flag after the notes sync.
                syncStatus.setCancelRequested();
                Log.i("jjj", "SyncService: cancel requested");
                
                // no reply needed; the running thread picks up
                // 'cancelRequested' from the sync status
                break;
            }
            
            
            default:
                // pass everything else up the chain
                super.handleMessage(msg);
            } // switch 
        } // handleMessage
    } // class IncomingHandler
    
} // SyncService
