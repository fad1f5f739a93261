/*
 * Runs the subscription update screen: setUpSync checks connectivity, free storage and the stored
 * customer key on a worker thread and answers through a main-thread Handler. That answer either
 * shows a dialog, opens a sign-in view whose handlers store a key, or calls startSync. startSync
 * starts SyncService, binds the SyncView to it and, on completion, records the outcome in
 * PropsLoader and resets cached databases and images. The syncing property, "true" while a sync
 * runs, lets onPause post a notification, and results reach the caller as RESULT_FIRST_USER with
 * exit_app, reset_app or preview_syncing extras.
 */
package com.quanetix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.js.SQLStyleJS;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.utility.SignInWebView;
import com.quanetix.android.view.SyncCustomerKeyView;
import com.quanetix.android.view.SyncRegisterView;
import com.quanetix.android.view.SyncView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SyncActivity extends UBActivity {
   private final String TAG = "SyncActivity";
   private DrawerLayout syncRL;
   private SyncView syncView;
   /**
    * Set in onPause when the screen is left mid-sync. It keeps the completion handler from
    * cancelling the sync notification and stops onActivityResult from starting another sync;
    * onResume clears it.
    */
   private boolean leftTheAppDuringSync = false;
   private String servletMsg = null;
   /**
    * True when the launching intent carries the preview_syncing extra at all; only its presence is
    * checked, not its value, and iapLoginSyncing is set the same way.
    */
   private boolean previewSyncing = false;
   private boolean iapLoginSyncing = false;
   /**
    * Web sign-in view for previewable apps; signInWebViewOverrideHandler steps it back a page
    * after a failed sign-in.
    */
   private SignInWebView siwv = null;
   /**
    * Username/password sign-in view, set while its dialog is in use, cleared when that dialog is
    * cancelled, and checked by onBackPressed.
    */
   private CentralsSignIn csi = null;

   private Runnable mCheckAllowR = new Runnable() {
      public void run() {
         setUpSync();
      }
   };

   /**
    * Displays Sync UI.
    */

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle b = getIntent().getExtras();
      if (b != null) {
         previewSyncing = b.get(IntentExtraField.preview_syncing.name()) != null;
         iapLoginSyncing = b.get(IntentExtraField.iap_login_syncing.name()) != null;
      }

      syncRL = (DrawerLayout)getLayoutInflater().inflate(R.layout.sync_view_rl, null);
      setContentView(syncRL);
      syncView = new SyncView(
         (TextView)syncRL.findViewById(R.id.sync_phase_text_view),
         (ProgressBar)syncRL.findViewById(R.id.sync_prog_bar),
         (Button)syncRL.findViewById(R.id.sync_cancel_b),
         new Handler(new Handler.Callback() {
            // Runs when SyncView sends on this handler. In preview mode the activity just closes;
            // otherwise it returns reset_app to the caller, finishes, and starts the package's
            // launch activity so the app restarts.
            public boolean handleMessage(Message m) {
               if (previewSyncing) { finish(); }
               else {
                  Intent i = new Intent();
                  i.putExtra(IntentExtraField.reset_app.name(), IntentExtraField.reset_app.name());
                  setResult(Activity.RESULT_FIRST_USER, i);
                  finish();

                  Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                  startActivity(mStartActivity);
               }
               return false;
            }
         }));

      // no content yet: report exit_app to the caller
      CategoryListModel clm = new CategoryNonTabletListModel(this);
      // Leaving before anything downloads tells the caller to exit; startSync's completion handler
      // replaces this result once categories exist.
      if (clm.getNumCats() == 0) {
         Intent i = new Intent();
         i.putExtra(IntentExtraField.exit_app.name(), IntentExtraField.exit_app.name());
         setResult(Activity.RESULT_FIRST_USER, i);
      }

      setUpSync();
   }

   /**
    * Removes any notification posted by onPause and clears leftTheAppDuringSync, so a later
    * completion cancels the notification again and onActivityResult may restart the checks.
    */
   public void onResume() {
      ((android.app.NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SyncService.NOTIFICATION_ID);
      leftTheAppDuringSync = false;
      super.onResume();
   }

   public void onPause() {
      PropsLoader ubProps = PropsLoader.getProperties(this);
      // The property is "true" only between startSync and its completion handler, so leaving the
      // screen posts a notification only while a sync is running.
      if (ubProps.getProperty(Property.syncing, "false").equals("true")) {
         leftTheAppDuringSync = true;
         Notification.Builder mBuilder =
            SyncService.notificationBuilder(this)
               .setSmallIcon(R.drawable.img_notification_sync)
               .setWhen(System.currentTimeMillis())
               .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.update))
               .setContentText(getString(R.string.updating_your_subscriptions));
         Intent activityLaunchIntent = new Intent(this, MainActivity.class);
         activityLaunchIntent.setAction(IntentExtraField.sync_notification.name());

         // Building the stack from MainActivity's declared parents makes the notification open
         // MainActivity with action sync_notification and a normal Back path; request code 0 with
         // FLAG_UPDATE_CURRENT reuses one pending intent.
         TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
         stackBuilder.addParentStack(MainActivity.class);
         stackBuilder.addNextIntent(activityLaunchIntent);

         PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         mBuilder.setContentIntent(resultPendingIntent);

         android.app.NotificationManager mNotificationManager =
            (android.app.NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
         // SyncService.NOTIFICATION_ID is the same id that onResume and the completion handler
         // cancel.
         mNotificationManager.notify(SyncService.NOTIFICATION_ID, mBuilder.build());

      }
      super.onPause();
   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from another activity reruns the checks, unless the user left while a sync was
      // running.
      if (!leftTheAppDuringSync) { setUpSync(); }
      super.onActivityResult(requestCode, resultCode, data);
   }

   public void onDestroy() {
      // Releases the SyncService binding made in startSync.
      syncView.unbind(this);
      super.onDestroy();
   }

   
   protected Dialog onCreateDialog(int id) {
      Dialog d;
      // Dialog ids are DialogType ordinals, as passed to showDialog by setUpSync's handler; an id
      // outside the enum throws.
      UBActivity.DialogType dt = DialogType.values()[id];

      OnCancelListener dialogCancelListener = new OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            showDefaultSyncScreen();
         }
      };

      // OK on the low-storage dialog closes the activity, while cancelling it falls back to the
      // default screen.
      OnClickListener syncOKNoMemButton = new OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            finish();
         }
      };

      @SuppressWarnings("unused")
      OnClickListener syncOKNoConnectButton = new OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            setUpSync();
         }
      };

      switch (dt) {
      case memory_ran_out:
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(R.string.sync_out_of_mem_msg);
         builder.setNeutralButton("OK", syncOKNoMemButton);
         builder.setOnCancelListener(dialogCancelListener);
         d = builder.create();
         break;

      case no_connection:
         // The no-connection dialog's handler returns to the default screen with its Update
         // button.
         d = getNoConnectionDialog(this, new Handler(new Handler.Callback() {
            public boolean handleMessage(Message m) {
               showDefaultSyncScreen();
               return false;
            }
         }), false);
         break;

      default:
         d = super.onCreateDialog(id);
         break;
      }
      return d;
   }

   /**
    * Turns the Cancel button into an Update button that reruns setUpSync, and shows the no-content
    * page when no categories exist, otherwise the default page.
    */
   private void showDefaultSyncScreen() {
      Button b = (Button)syncRL.findViewById(R.id.sync_cancel_b);
      b.setText("Update");
      b.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            setUpSync();
         }
      });

      CategoryListModel clm = new CategoryNonTabletListModel(this);
      if (clm.getNumCats() == 0) { syncView.loadWebViewNoContentHTML(this); }
      else { syncView.loadWebViewDefaultHTML(this); }
   }

   private void setUpSync() {

      // Maps the worker's message codes on the main thread: 1 no connection, 2 low storage, 3
      // sign-in needed; any other code, in practice 0 from a fresh Message, carries a Profile in
      // obj and starts the sync.
      final Handler postThreadHandler = new Handler(new Handler.Callback() {
         public boolean handleMessage(Message m) {
            Profile p = null;
            switch (m.what) {
            case 1:
               showDialog(DialogType.no_connection.ordinal());
               break;
            case 2:
               showDialog(DialogType.memory_ran_out.ordinal());
               break;
            case 3:
               showSignInDialog();
               break;
            default:
               p = (Profile)m.obj;
               startSync(p);
               break;
            }
            return false;
         }
      });

      Button b = (Button)syncRL.findViewById(R.id.sync_cancel_b);
      b.setText("Cancel");
      // While the checks run the button reads Cancel and has no listener, so tapping it does
      // nothing.
      b.setOnClickListener(null);

      // Storage and property reads happen on this thread; all UI work waits for the message posted
      // to postThreadHandler.
      Thread t = new Thread(new Runnable() {
         public void run() {
            UBActivity a = SyncActivity.this;
            int connType = getConnectionType(a);
            // A connection type of -1 leads to the no-connection dialog.
            if (connType == -1) { postThreadHandler.sendEmptyMessage(1); }
            else {
               String path = Environment.getExternalStorageDirectory().getAbsolutePath();
               StatFs sfs = new StatFs(path);
               long blockSize = sfs.getBlockSize();
               long numBlocks = sfs.getAvailableBlocks();
               // Free space is available blocks times block size on external storage; for example
               // 1000 blocks of 4096 bytes give 4,096,000, below the 4,194,304-byte (4 MiB) limit,
               // so the storage dialog shows.
               long free = numBlocks * blockSize;
               if (free < 4 * 1024 * 1024) { postThreadHandler.sendEmptyMessage(2); }
               else {
                  PropsLoader ubProps = PropsLoader.getProperties(a);
                  String customerKey = ubProps.getCustomerKey();
                  // A missing or empty key, or a previewable app opened with the iap_login_syncing
                  // extra, leads to sign-in even when a key is stored.
                  if (customerKey == null || customerKey.length() == 0 || (appIsPreviewable(a) && iapLoginSyncing)) {
                     postThreadHandler.sendEmptyMessage(3);
                  }
                  else {
                     String baseUrl = ubProps.getBaseUrl(a);
                     // Every sync counts as first until a successful completion saves donesyncing
                     // as "true".
                     boolean firstSync =
                        !ubProps.getProperty(Property.donesyncing, "false").equals("true");
                     Profile p = new Profile(SyncActivity.this, baseUrl, customerKey,
                        firstSync, null);
                     Message m = new Message();
                     m.obj = p;
                     postThreadHandler.sendMessage(m);
                  }
               }
            }
         }
      });
      t.start();
   }

   /**
    * Picks the sign-in view by app kind: registration apps get SyncRegisterView, username/password
    * apps CentralsSignIn, previewable apps a web page at apis/account-signin with the partner id,
    * and the rest SyncCustomerKeyView. Cancelling the dialog returns to the default sync screen.
    */
   private void showSignInDialog() {
      boolean tabMode = getTabMode();
      final Dialog signInDialog;
      if (tabMode) {
         signInDialog = new Dialog(this);
      }
      else {
         signInDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge);
      }
      signInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      signInDialog.setCanceledOnTouchOutside(true);
      signInDialog.setOnCancelListener(new OnCancelListener() {
         public void onCancel(DialogInterface di) {
            csi = null;
            showDefaultSyncScreen();
         }
      });
      // Used by the register and customer-key views: it closes the dialog, stores a returned key
      // (with preview status 3 when iapLoginSyncing is set), and calls startSync even when the key
      // is null.
      Handler syncButtonHandler = new Handler(new Handler.Callback() {
         public boolean handleMessage(Message m) {
            signInDialog.dismiss();
            Profile p = (Profile)m.obj;
            PropsLoader ubProps = PropsLoader.getProperties(SyncActivity.this);

            String custKey = p.getCustomerKey();
            if (custKey != null) {
               if (iapLoginSyncing) { ubProps.setPreviewStatus(3); }
               ubProps.setCustomerKey(SyncActivity.this, custKey);
               ubProps.save(SyncActivity.this);
            }
            startSync(p);
            return false;
         }
      });

      boolean adjustHeight = false;
      PropsLoader ubProps = PropsLoader.getProperties(this);
      if (isRegistrationApp(this) || isOptionalRegistrationApp(this)) {
         SyncRegisterView srv = new SyncRegisterView(this, ubProps.getBaseUrl(this), syncButtonHandler);
         // Only the registration view in tab mode gets an explicit height below.
         adjustHeight = getTabMode();
         signInDialog.setContentView(srv);
         signInDialog.show();
      }
      else if (isUsernamePasswordApp(this)) {
         // This view's handler reopens the sync activity instead of calling startSync.
         csi = new CentralsSignIn(this, new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
               UBActivity.openSyncActivity(SyncActivity.this);
               return true;
            }
         }));
         signInDialog.setContentView(csi);
         signInDialog.show();
      }
      else if (appIsPreviewable(SyncActivity.this)) {
         final PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
         String baseUrl = props.getBaseUrl(SyncActivity.this);
         String url = baseUrl + "apis/account-signin?pid=" + getPartnerId(SyncActivity.this);
         siwv = new SignInWebView(SyncActivity.this, url, signInWebViewOverrideHandler, 0, true);
         siwv.setIgnorePrevUrlCheck(true);
         signInDialog.setContentView(siwv.getView());
         signInDialog.show();
      }
      else {
         SyncCustomerKeyView sckv = new SyncCustomerKeyView(this, ubProps.getBaseUrl(this), syncButtonHandler);
         signInDialog.setContentView(sckv);
         signInDialog.show();
      }

      // In tab mode the size follows screen density: width is the smaller of 2.5 inches and the
      // screen width less 50 pixels, e.g. 320 dpi on a 1200-pixel screen gives min(800, 1150) =
      // 800; an adjusted height is the smaller of 3 inches and the screen height less 40.
      if (tabMode) {
         WindowManager.LayoutParams lp = signInDialog.getWindow().getAttributes();
         DisplayMetrics dm = getDisplayMetrics(this);
         lp.width = Math.min((int)(2.50 * (double)dm.densityDpi), dm.widthPixels - 50);
         if (adjustHeight) { lp.height = Math.min(3 * dm.densityDpi, dm.heightPixels - 40); }
         lp.gravity = Gravity.CENTER;
         lp.dimAmount = 0.5f;
         // Assigning replaces all window flags, leaving only dimming and the non-fullscreen flag.
         lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
         signInDialog.getWindow().setAttributes(lp);
      }
   }

   /**
    * Receives the web sign-in result: obj is the response text and arg1 is 1 for account creation,
    * which picks the failure texts. A status other than 1, including a missing one read as 0,
    * shows the server message or a stock text and steps back; status 1 needs a non-empty
    * customer_key, saved with preview status 3 before the sync activity reopens. A null obj is
    * ignored.
    */
   private Handler signInWebViewOverrideHandler =
   new Handler(new Handler.Callback() {
      public boolean handleMessage(Message m) {
         String json = (String)m.obj;
         final int handlerFlag = m.arg1;
         if (json != null) {
            // An empty string is skipped without a dialog; text that is not JSON is a failure.
            int len = json.length();
            try {
               if (len > 0) {
                  final UBActivity activity = SyncActivity.this;
                  JSONObject jsonObj = new JSONObject(json);
                  int status = jsonObj.optInt("status");
                  if (status != 1) {
                     if (handlerFlag == 1) {
                        showMessageDialog(activity, activity.getString(R.string.medl_create_acct_failure_message), null);
                     }
                     else {
                        String messageStr = jsonObj.optString("message");
                        if (messageStr != null && messageStr.length() > 0) {
                           showMessageDialog(activity, messageStr, null);
                        }
                        else {
                           showMessageDialog(activity, activity.getString(R.string.medl_sign_in_failure_message), null);
                        }
                     }
                     siwv.goBackInWebView();
                  }
                  else {
                     String customerKey = jsonObj.optString("customer_key");
                     if (customerKey == null || customerKey.length() == 0) {
                        showMessageDialog(activity, activity.getString(R.string.medl_invalid_key_message), null);
                     }
                     else {
                        PropsLoader props = PropsLoader.getProperties(activity);
                        props.setCustomerKey(activity, customerKey);
                        props.setPreviewStatus(3);
                        props.save(activity);
                        openSyncActivity(SyncActivity.this);
                     }
                  }
               }
            }
            catch (JSONException e) {
               e.printStackTrace();
               showMessageDialog(SyncActivity.this, getString(handlerFlag == 1 ? R.string.medl_create_acct_failure_message : R.string.medl_sign_in_failure_message), null);
               siwv.goBackInWebView();
            }
         }
         return false;
      }
   });

   /**
    * Shows url in a SignInWebView inside the given dialog, with overrideUrlHandler receiving its
    * results. Cancelling finishes the activity, outside tab mode the dialog fills the screen, and
    * a SQLiteException while showing is only logged.
    */
   public static void showSignInDialog(final UBActivity activity, Dialog dialog, String url, Handler overrideUrlHandler) {
      boolean tabMode = getTabMode();
      SignInWebView msiwv = new SignInWebView(activity, url, overrideUrlHandler, 0, true);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(msiwv.getView());
      dialog.setOnCancelListener(new OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            activity.finish();
         }
      });

      if (!tabMode) {
         WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
         lp.width = WindowManager.LayoutParams.MATCH_PARENT;
         lp.height = WindowManager.LayoutParams.MATCH_PARENT;
         dialog.getWindow().setAttributes(lp);
      }
      try { dialog.show(); }
      catch (SQLiteException e) { Log.e("ub", e.getMessage()); }
   }

   /**
    * The default page shows first and a redirect URL, if p has one, replaces it afterwards; only a
    * non-null customer key starts SyncService and binds the view to it.
    */
   private void startSync(Profile p) {
      syncView.loadWebViewDefaultHTML(this);

      String custKey = p.getCustomerKey();
      if (custKey != null) {
         PropsLoader ubProps = PropsLoader.getProperties(this);
         startService(new Intent(this, SyncService.class));
         // Saved as "true" before binding, so onPause can post its notification as soon as the
         // sync is under way; the completion handler removes it.
         ubProps.setProperty(Property.syncing, "true");
         ubProps.save(this);
         // Runs when the bound sync finishes; arg1 is 0 on success, otherwise an index into
         // SyncService.SyncResult.
         syncView.bindToSyncService(this, p, ubProps.getBaseUrl(this), new Handler(new Handler.Callback() {
            public boolean handleMessage(Message m) {
               // When the user is away the notification is left in place after completion.
               if (!leftTheAppDuringSync) {
                  ((android.app.NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SyncService.NOTIFICATION_ID);
               }

               UBActivity a = SyncActivity.this;
               PropsLoader ubProps = PropsLoader.getProperties(a);
               ubProps.remove(Property.syncing);

               // is there anything that was downloaded?
               CategoriesDB.resetInstance();
               // The categories instance was just reset, so this count reads the freshly synced
               // data; any category sets a result for the caller, none shows the no-subscriptions
               // message.
               CategoryListModel clm = new CategoryNonTabletListModel(SyncActivity.this);
               if (clm.getNumCats() > 0) {
                  Intent i = new Intent();
                  if (previewSyncing) {
                     i.putExtra(IntentExtraField.preview_syncing.name(), IntentExtraField.preview_syncing.name());
                  }
                  else {
                     i.putExtra(IntentExtraField.reset_app.name(), IntentExtraField.reset_app.name());
                  }
                  setResult(Activity.RESULT_FIRST_USER, i);
               }
               else {
                  showMessageDialog(a, getString(R.string.no_subscriptions_msg), null);
               }

               if (m.arg1 == 0) {
                  // set flag in props
                  ubProps.setProperty(Property.donesyncing, "true");
                  ubProps.setProperty(Property.do_a_sync, "false");
                  // A keysum received during the sync becomes the current one.
                  if (ubProps.getNewSyncKeysum() != null) {
                     ubProps.setSyncKeysum(ubProps.getNewSyncKeysum(), SyncActivity.this);
                  }

                  p.saveProfileString(a);
                  // lastsync holds epoch milliseconds as text.
                  ubProps.setProperty(Property.lastsync, (new String(""
                     + System.currentTimeMillis())));
                  ubProps.setProperty(Property.lastsyncbuild, getBuildString(a));

                  // Cached databases, images, scripts and singletons are reset so later reads load
                  // the newly downloaded content instead of earlier copies.
                  ResourceDB.resetInstance();
                  CategoriesDB.resetInstance();
                  BundleImage.deleteImagesDir(a);
                  SQLStyleJS.deleteJSDir(a);
                  ResourceBundle.clearImageCache();
                  ResourceBundle.resetInstance();
                  com.quanetix.android.record.CrossLinkFinder.resetInstance();
                  CatImageCache.getCatImageCache().clear();
                  SyncNotes.resetInstance();
                  ForuProfile.resetInstance();
                  MedlineDB.resetInstance();
                  // With a non-empty key the Firebase token is registered on a separate thread,
                  // where any exception is only logged, and account info is updated.
                  if (custKey.length() > 0) {
                     Thread t = new Thread(new Runnable() {
                        public void run() {
                           try { GCM.registerWithServer(getApplicationContext(), FirebaseInstanceId.getInstance().getToken()); }
                           catch (Exception e) { Log.e(TAG, "SyncActicity GCM.registerWithServer()-> " + e.getMessage()); }
                        }
                     });
                     t.start();

                     updateAccountInfo(getApplicationContext(), null);
                  }
               }
               else {
                  int resultIndex = m.arg1;
                  SyncService.SyncResult sr = null;
                  // An arg1 beyond the SyncResult values is logged and ignored, leaving the view
                  // text unchanged.
                  try { sr = SyncService.SyncResult.values()[resultIndex]; }
                  catch (ArrayIndexOutOfBoundsException aioobe) { Log.e("ubsync", "SyncActivity.startSync(): " + aioobe); }
                  if (sr != null) {
                     // show the servlet's error message unless a redirect page will be shown
                     switch (sr) {
                     case fail_null_profile:
                        String redirectURL = p.getRedirectURL();
                        if (redirectURL == null || redirectURL.length() == 0) {
                           syncView.setText(Profile.getResultErrorMessage(a, p.getResult(), p.getResponse()));
                        }
                        break;

                     case fail_cant_create_file:
                        syncView.setText(getString(R.string.error_cant_create_files));
                        break;

                     default:
                        break;
                     }
                  }
               }
               // One save covers both branches, including the removal of syncing.
               ubProps.save(a);

               BadgePropsLoader bp = BadgePropsLoader.getProperties(a);
               BadgePropsLoader.resetInstance();

               recheckResources(getApplicationContext());

               return false;
            }
         }));
      }
      // display the redirect page, if any
      String redirectURL = p.getRedirectURL();
      // Runs whether or not the service was started, so a profile without a key can still show its
      // redirect page.
      if (redirectURL != null) {
         syncView.setWebViewUrl(this, redirectURL);
      }
   }

   public void onBackPressed() {
      // When the username/password view exists but is not shown, Back dismisses its dialog instead
      // of leaving the activity.
      if (csi != null && !csi.isShown()) { csi.dismissDialog(); }
      else { super.onBackPressed(); }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean b = super.onCreateOptionsMenu(menu);
      return b;
   }
}
