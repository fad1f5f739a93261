/*
 * Runs the app's home screen and decides at launch where the user goes: the Medline activity, the
 * sync screen, a preview or purchase screen, or the category list. onCreate picks a route from
 * stored properties, the preview status and a billing query, then posts a code to a Handler. That
 * Handler's callback either shows the search action and calls init, or opens the preview dialog,
 * the key activation dialog or the sync screen. init builds either a single-category shortcut or
 * the multi-category home: a tablet list with favorites and app info, or a phone list view.
 * onActivityResult routes what returning activities send back, testing extras in a fixed order,
 * and finishes or restarts this activity when asked.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.PreviewWebView;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.model.CategoryTabletListModel;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.AppInfoView;
import com.quanetix.android.view.CatalogWebView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends UBActivity and relies on its helpers and inherited fields (splashScreen, splashHandler,
 * swipeLayout, catsView, favsAndHistoryMiniView, comingBack). The preview and catalog pages are
 * shown by calling setContentView again rather than by starting new activities.
 */
public class MainActivity extends UBActivity
{
	/**
	 * Created by onCreateDialog for the tablet search dialog and kept for later shows;
	 * onActivityResult also uses it to run voice search results.
	 */
	private SearchView searchView = null;
	private boolean showedActivateDialog = false;
	/**
	 * Tablet category model built by setCatsTabletView. updateTabletCatBadges reads its items by
	 * the same index as the child views of main_ll, and refreshBadgeUI skips the update while it
	 * is still null.
	 */
	private CategoryTabletListModel clm = null;
	/**
	 * Controls whether the search action item is shown. Every change is followed by
	 * invalidateOptionsMenu, so onCreateOptionsMenu rebuilds the menu with the new value;
	 * onSearchRequested reads it too.
	 */
	private boolean showActionSearch = false;
	/**
	 * Set when a catalog page replaces the screen; while it is non-null, onBackPressed steps back
	 * through its pages instead of doing the normal back action.
	 */
	CatalogWebView cwv = null;
	/**
	 * Set when the preview page replaces the screen; onBackPressed checks it only after cwv.
	 */
	PreviewWebView pwv = null;
	private WebView wv = null;
	
	/**
	 * The order of checks matters. Read-only storage stops everything, and a Medline app goes
	 * straight to its activity. A restored state goes straight to the home screen. After that, an
	 * unfinished sync, a failed DRM check, the preview status and finally missing data or key can
	 * each send the user to sync or preview before the home screen is built.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/*
		 * If the app is launched again from the launcher (or from the sync notification)
		 * while an instance is already running in this task, this MainActivity is not
		 * the task root.  In that case finish instead of starting a second instance.
		 */
		if (!isTaskRoot())
		{
			Intent intent = getIntent();
			String intentAction = intent.getAction();

			if (intentAction != null)
			{
				// Only a launcher start or a sync notification start is dropped. Any other action,
				// or a null action, continues into a normal start even when this activity is not
				// the task root.
				if (   (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&&	intentAction.equals(Intent.ACTION_MAIN))
					|| 	(intentAction.equals(IntentExtraField.sync_notification.name()))
					)
				{
					String logmsg = "MainActivity is not the root.  Finishing Main Activity instead of launching.";
					Log.w("ub", logmsg);
					finish();
					return;
				}
			}
		}
		
		// hasCustomerKey is a snapshot taken here and used later by the billing callback, so a key
		// saved after this point is not seen by that callback.
		PropsLoader ubProps = PropsLoader.getProperties(this);
		boolean hasCustomerKey = ubProps.containsCustomerKey();

		String state = Environment.getExternalStorageState();
		
		// With storage mounted read-only, only the memory card dialog is shown and no screen is
		// built.
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			showDialog(DialogType.mem_card_unavailable.ordinal());
		}
		else
		{
			String dataDir = getString(R.string.base_data_dir);
			// The tmp folder under the app's data folder is deleted on every start that gets past
			// the task-root and read-only checks, so nothing left in it survives a relaunch.
			String tmpData = getDataDir(dataDir, PropsLoader.getCreatorId(this)) + "/tmp/";
			File dfold = new File(tmpData);
			deleteDir(dfold);
			
			if (isMedlApp(this))
			{
				MedlineCategory mc = new MedlineCategory(this);
				openMedlineActivity(this, mc, null);
			}
			else
			{
				// Every launch route below ends in a message to this handler. Code 0 shows the
				// search action and every other code hides it, and the menu is rebuilt before the
				// action runs. Code 1 opens sync, 2 the preview dialog, 3 the key activation
				// dialog, and 4 sync with the false, true flags.
				final Handler initHandler = new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						if (msg.what == 0)
							showActionSearch = true;
						else
							showActionSearch = false;
							
						invalidateOptionsMenu();
						
						switch (msg.what)
						{
							case 1:
								openSyncActivity(MainActivity.this);
								break;
							case 2:
								showPreviewDialog();
								break;
							case 3:
								showActivatePreviewKeyDialog(MainActivity.this);
								break;
							case 4:
								openSyncActivity(MainActivity.this, false, true);
								break;
							// Code 0, and any code outside 1 to 4, builds the home screen.
							default:
								init();
						}
						return false;
					}
				});
				
				// restoring from a saved state
				if (savedInstanceState != null && !savedInstanceState.isEmpty())
				{
					// onSaveInstanceState always adds a flag, so any state this activity saved is
					// non-empty. Recreation therefore rebuilds the home screen directly without
					// re-running the launch checks.
					initHandler.sendEmptyMessage(0);
				}
				else
				{
					// Every fresh start, as opposed to a restore, resets the super user flag to
					// false.
					ubProps.setSuperUser("false", this);
					
					if (ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true")) // a sync is in progress, go back to it
					{
						initHandler.sendEmptyMessage(1);
					}
					else if (ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true")
							&& !(testDRM(this, getDeviceID(this), ubProps.getCustomerKey())))
					{
						// Reached when a sync has finished but testDRM rejects this device ID with
						// the stored customer key.
						initHandler.sendEmptyMessage(1);
					}
					else
					{
						// Previewable apps go through the preview status first, and the statuses
						// handled here return early. The category checks below therefore run only
						// for non-previewable apps, or for a status other than 0, 1, 2 and 4.
						// Status 3, which the activation reply writes for an active key, is one
						// such case.
						if (appIsPreviewable(this))
						{
							int previewStatus = ubProps.getPreviewStatus();
							
							if (previewStatus == 0)
							{
								// Status 0: the purchase query runs one second later on the main
								// thread, and its callback picks the next code. Purchased with
								// status 2 goes to key activation, and purchased otherwise goes to
								// sync. Not purchased goes to the home screen if a key was present
								// at start, or else to the preview dialog.
								Runnable r = new Runnable()
								{
									public void run()
									{
										Billing.queryPurchasedItems(MainActivity.this, new Handler(new Handler.Callback()
										{
											public boolean handleMessage(Message msg)
											{
												boolean purchased = (msg.what == 0);
												boolean notPurchased = (msg.what == 1);
												
												Log.i("UB_BILLING", "msg.what: " + msg.what);
												
												
												if (purchased)
												{
													// The status is read again at callback time rather
													// than reusing the value read before the delay.
													int previewStatus = ubProps.getPreviewStatus();
													if(previewStatus==2){
														initHandler.sendEmptyMessage(3);
													}
													else
													{
														initHandler.sendEmptyMessage(1);// go to the sync
													}
												}
												else if (notPurchased)
												{
													if(hasCustomerKey){
														// then go to initialized
														initHandler.sendEmptyMessage(0);
													}
													else
													{
														// no key, go to show preview dialog
														initHandler.sendEmptyMessage(2);
													}
													
												}
												else
												{
													// Any code other than 0 or 1 is treated as a failure
													// whose msg.obj holds the error text. The flow stops
													// at the message dialog, whose handler does nothing,
													// and no code is sent to initHandler.
													String errorMsg = (String)msg.obj;
													showInAppErrorMessageDialog(MainActivity.this, errorMsg, new Handler(new Handler.Callback()
													{
														public boolean handleMessage(Message msg)
														{
															return false;
														}
													}));
												}
												return false;
											}
										}));
									}
								};
								
								Handler h = new Handler();
								h.postDelayed(r, 1000);
								// Returning here leaves onCreate with nothing built; the screen is
								// decided only when the delayed query answers.
								return;
							}
							// if preview started
							else if (previewStatus == 1 || previewStatus == 4)
							{
								// Statuses 1 and 4 both show the preview dialog, which itself
								// resets 4 to 0 and opens sync.
								initHandler.sendEmptyMessage(2);
								return;
							}
							else if(previewStatus == 2)
							{
								// Status 2, which the activation reply writes for an inactive key,
								// reopens the key activation dialog.
								initHandler.sendEmptyMessage(3);
								return;
							}
						}
						
						// A local model, separate from the tablet field clm, used here only to
						// count categories.
						CategoryListModel clm = new CategoryNonTabletListModel(this);

						// Any one of these sends the user to sync: the props file not initiated,
						// no categories, no customer key, or no finished sync. Example: a key is
						// stored and categories exist, but donesyncing is still false, so sync
						// opens.
						if (!ubProps.fileInitiated(this) || clm.getNumCats() == 0 || !hasCustomerKey || !(ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true")))
						{
							initHandler.sendEmptyMessage(1);
						}
						else
						{
							Intent intent = getIntent();
							String bypassSplashString = intent.getStringExtra(IntentExtraField.bypass_splash_screen.name());
							// Restarts from onBackPressed carry bypass_splash_screen, and only
							// then is the splash skipped. The extra's value is never read; only
							// its presence matters.
							if(bypassSplashString==null){
								// The action bar is hidden for the splash and shown again by the
								// same runnable that posts code 0 once the splash duration has
								// passed.
								getSupportActionBar().hide();
								splashScreen.setContent();
								Runnable r = new Runnable ()
								{
									public void run ()
									{
										initHandler.sendEmptyMessage(0);
										getSupportActionBar().show();
									}
								};
								splashHandler = new Handler();
								splashHandler.postDelayed(r, splashScreen.getDuration());
							}
							else{
								initHandler.sendEmptyMessage(0);
							}
						}
					}
				}
			}
        } //end of not read-only SD card
	} // end of onCreate()
	
	/**
	 * Refreshes the tablet favorites mini view when init has built one, logs the home view event
	 * and calls initForu with no handler, all before super.onStart.
	 */
	public void onStart()
	{
		
		if (favsAndHistoryMiniView != null)
			favsAndHistoryMiniView.initialize(this, null);
		
		UBAndroid app = (UBAndroid)getApplication();
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.home_view, "", MainActivity.this.getClass().getSimpleName(), "");
		
		initForu(null, this);
		super.onStart();
	}
	
	public void onResume()
	{
		super.onResume();
				
		if (isMedlApp(this))
		{
		}
	}
	
	/**
	 * The flag's value is never read. It is there so the saved bundle is not empty, which is what
	 * onCreate tests to skip the launch checks.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putBoolean("beingDestroyed", true);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**Handles the results returned by activities started from here (sync, billing, voice search, catalog and others).
	@param requestCode The request code the activity was started with.
	@param resultCode The result code returned.
	@param data The Intent containing extra information on why this method was invoked.
	*/
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// comingBack is set on every return, before any routing.
		comingBack = true;
		
		// For a Medline app this activity always finishes when a child returns. A reset_app extra
		// of any value also starts the package's launch intent so the app starts over.
		if (isMedlApp(this))
		{
			finish();
			
			Bundle b = null;
			
			if (data != null) b = data.getExtras();
			if (b != null)
			{
				String resetApp = b.getString(IntentExtraField.reset_app.name());
				if (resetApp != null)
				{
					Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
					startActivity(i);
				}
			}
		}
		else
		{		
			// Badges and, on tablets, synced favorites are refreshed before routing, so they are
			// current whichever branch follows.
			refreshBadgeUI();
			
			if(getTabMode()){
				SyncFavorites.getSyncFavorites(this).sync(new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						if (favsAndHistoryMiniView != null)
							favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
						return false;
					}
				}), false);
			}
		
			PropsLoader ubProps = PropsLoader.getProperties(this);
			// The checks run in order and the first match wins. A running sync finishes this
			// activity, and so does an empty result in a single-channel app. A successful voice
			// search runs a search, and only after that are billing and the returned extras looked
			// at.
			if (ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true"))
				finish();
			 
			else if (data == null && isSingleChannel(this))
				finish();
			
			else if ( requestCode == VOICE_RECOGNITION_REQUEST_CODE
					&& resultCode == RESULT_OK ) // voice input
			{
		        // Only the first recognition result is searched, and the search dialog is shown
		        // again so the results appear in it.
		        ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		        if (thingsYouSaid != null && thingsYouSaid.size() > 0)
		        {
		        	searchView.search(thingsYouSaid.get(0));
		        	showDialog(DialogType.search.ordinal()); // keep the search dialog up as user starts search
				}
			}
			else if (!appIsPreviewable(this) || !Billing.doActivityResult(this, requestCode, resultCode, data,  new Handler(new Handler.Callback()
            {
                //for case of returning from google play
        		public boolean handleMessage(Message msg)
        		{	
        			// Billing.doActivityResult is called only for previewable apps; when it
        			// returns true, the extras below are skipped and this callback decides. Code 2
        			// is a failure, and its msg.obj, if any, is shown as an error. Code 1 is not
        			// purchased, and any other code counts as purchased and opens key activation.
        			boolean success = true; // for case return from google with product purchased
        			Log.i("UB_BILLING", "doActResult msg.what["+msg.what+"]");
        			if(msg.what==2){
        				success = false;
        				if(msg.obj!=null){
        					String errorMsg = (String)msg.obj;
        					showInAppErrorMessageDialog(MainActivity.this, errorMsg, null);
        				}
        			}
        			else if(msg.what==1){
        				success = false; // for case return from google play with product not purchased
        			}
        			if(success){
        				Log.i("UB_BILLING", "about to show activate key dialog");
        				showActivatePreviewKeyDialog(MainActivity.this);
        			}
        			else{
	        			// not purchased or failed, check the preview status
        				PropsLoader ubProps = PropsLoader.getProperties(getApplicationContext());
	        			// After a failed or declined purchase, status 0 or 1 shows the preview
	        			// dialog again; any other status builds the home screen with the search
	        			// action shown.
	        			int previewStatus = ubProps.getPreviewStatus();
	        			if (previewStatus == 0 || previewStatus == 1)
	        			{
	        				Log.i("UB_BILLING", "coming back from google play intent, product not purchased yet, about to show preview dialog");
	        				showPreviewDialog();
	        			}
	        			else // it is purchased
	        			{   Log.i("UB_BILLING", "coming back from google play intent, product PURCHASED, starting app");
	        				showActionSearch = true;
							invalidateOptionsMenu();
	        				init();
	        			}
	        		}
        			return false;
        		}
            })))
            {
				// Reached for non-previewable apps or when Billing did not handle the result. The
				// extras are tested in a fixed order and the first one present decides, so a
				// bundle holding both a category and a purchase action opens only the category.
				Bundle thingsImSentBack = null;
				if (data != null) thingsImSentBack = data.getExtras();
				
				if (thingsImSentBack != null)
				{
					if (thingsImSentBack.getString(IntentExtraField.sync_start.name()) != null)
					{
						openSyncActivity(this);
					}
					
					else if (thingsImSentBack.getBoolean(IntentExtraField.sync_check.name()))
					{
						// sync_check is read as a boolean, so a missing entry counts as false and
						// falls through to the next test.
						callOpenSync();
					}
					
					else
					{
						// A returned category is opened directly. Medline goes through
						// openMedlineActivity and drug interactions through DIFActivity. Any other
						// category opens in IndexAndRecActivity on tablets or IndexActivity on
						// phones.
						Category cat = thingsImSentBack.getParcelable(UBActivity.IntentExtraField.category.name());
						if (cat != null)
						{
							if (cat instanceof MedlineCategory)
							{
								UBActivity.openMedlineActivity(this, (MedlineCategory)cat, null);
								return;
							}
							
							Intent dataImSendingForward = new Intent();
							dataImSendingForward.setClass(this, cat instanceof com.quanetix.android.category.DrugInteractionsCategory ? DIFActivity.class : UBActivity.getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
							dataImSendingForward.putExtra(UBActivity.IntentExtraField.category.name(), cat);
							startActivityForResult(dataImSendingForward, 0);
							
							return;
						}
						
						// purchase
						InAppAction iaa = thingsImSentBack.getParcelable(UBActivity.IntentExtraField.iap_buy.name());
						// A catalog action replaces this screen with a catalog page and sets cwv,
						// so back navigates within it. Any other action goes to the store, where
						// result codes 1 to 3 show a failure message whose dismissal finishes this
						// activity.
						if (iaa != null)
						{
							if(iaa.getType() == InAppAction.InAppActionType.catalog){
								cwv = new CatalogWebView(this, iaa.getUrl());
								this.setContentView(cwv.getView());// use the setContentView
							}
							else{
								Billing.launchGooglePlay(this, iaa,  new Handler(new Handler.Callback()
								{
									public boolean handleMessage(Message msg)
									{
										String msgError=null;
										int resultcode = msg.arg1;
										if(resultcode==1)
											msgError = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_1);
										else if(resultcode==2)
											msgError = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_2);
										else if(resultcode==3)
											msgError = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_3);
										if(msgError!=null){
											UBActivity.showMessageDialog(MainActivity.this, msgError, 
						    						new Handler(new Handler.Callback()
						    						{
						    							public boolean handleMessage(Message msg)
						    							{
						    								MainActivity.this.finish();
						    								return false;
						    							}
						    						}));
										}
										return false;
									}
								}));
							}
							
							return;
						}
						
						String gohome = thingsImSentBack.getString(IntentExtraField.go_home.name());
						// go_home needs nothing more; the home screen is left as it is.
						if (gohome != null)
						{							
							return;
						}
						
						String previewSyncing = thingsImSentBack.getString(IntentExtraField.preview_syncing.name());
						// preview_syncing rebuilds the home screen without changing the search
						// action flag.
						if (previewSyncing != null)
						{
							init();
							return;
						}
						
						String gotoFavsHistory = thingsImSentBack.getString(IntentExtraField.goto_favs_history.name());
						
						if (gotoFavsHistory != null)
						{
							// The int selects the favorites, history or notes list; tablets open
							// it in IndexAndRecActivity and phones in FavoritesActivity.
							int ord = thingsImSentBack.getInt(IntentExtraField.favorites_or_history_or_notes.name());
							
							Intent dataImSendingForward = new Intent();
							dataImSendingForward.setClass(this, UBActivity.getTabMode() ? IndexAndRecActivity.class : FavoritesActivity.class);
							dataImSendingForward.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), ord);
							startActivityForResult(dataImSendingForward, 0);
							
							return;
						}
						
						// reset_app in the bundle, relaunch the app
						String resetApp = thingsImSentBack.getString(IntentExtraField.reset_app.name());
						// As in the Medline branch, the launch intent is started after finishing
						// so the app starts over. With no recognised extra, the base class handles
						// the result.
						if (resetApp != null)
						{
							finish();
							Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
							startActivity(i);
						}
						else
							super.onActivityResult(requestCode, resultCode, data);
					}
				}
				else super.onActivityResult(requestCode, resultCode, data);
			}
		}
	} // end onActivityResult
	
	/**
	 * Builds the home screen from the stored categories. It can run more than once, for instance
	 * after a preview or a returned result. Each run sets the content view again and registers the
	 * ForU listener under this class name.
	 */
	protected void init()
	{
		// Read before the branch, but only the tablet path uses it, to decide whether to load app
		// info.
		String customerKey = PropsLoader.getProperties(this).getCustomerKey();
		
		// Single or Multi-Channel ??
		boolean isSingleChannel = isSingleChannel(this, true);
		Log.i("ub", "isSingleChannel: " + isSingleChannel);
		// Single channel: the first category is opened directly and this activity stays behind it.
		// onActivityResult finishes this activity when a child returns no data and isSingleChannel
		// reports true.
		if (isSingleChannel)
		{
			CategoriesDB catsDB = CategoriesDB.getCategoriesDB(this);
			ContentCategory contentCat = catsDB.getCategoryByIndex(0);
			
				Intent intent = new Intent();
				intent.setClass(this, UBActivity.getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
				intent.putExtra(IntentExtraField.category.name(), contentCat);
				
				startActivityForResult(intent, 0);
			
		}
		else // Multi-Channel
		{
			// Tablet and phone use different layouts, and the ids looked up below exist only in
			// the matching one, which is why the later branches test the same mode.
			setContentView(UBActivity.getTabMode() ? R.layout.main_activity_rl_tab : R.layout.main_activity_ll);
			
			if (!UBActivity.getTabMode())
			{
				// Only the phone layout has a swipe container, and this activity is its refresh
				// listener.
				setupPhoneActionBar();
				swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
				swipeLayout.setOnRefreshListener(this);
			}
			else
			{
				setupTabletActionBar();
			}
				
			setUpActionBar();
			
			// Any ForU profile change refreshes the badges through refreshBadgeUI.
			ForuProfile.getInstance(this).addListener(MainActivity.class.getName(), new ForuProfile.ForuProfileChangedListener()
			{
				public void onForuProfileChanged(int feedType, int feedFetched)
				{
					refreshBadgeUI();
				}
			});
				
			if (UBActivity.getTabMode())
			{	
				// Tablet home is built in this order: the category list, then the favorites,
				// history and notes mini view, then the app info panel.
				setCatsTabletView();
				
				RelativeLayout fahContainerRL = (RelativeLayout)findViewById(R.id.favs_and_history_container_rl);
				
				// Each handler is keyed by the callback type the mini view raises: record clicks,
				// view all, Medline items, and the two popup dialogs.
				HashMap<FavsAndHistoryView.CallbackType, Handler> fahmvHandlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
				
				Handler recClickHandler = new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						Record r = (Record)msg.obj;
						
						if (r != null)
						{
							Intent i = new Intent();
							
							// Records of type 2 open in ExamActivity; all others open in
							// IndexAndRecActivity.
							i.setClass(MainActivity.this, (r.getType(MainActivity.this) == 2 ? ExamActivity.class : IndexAndRecActivity.class));
							i.putExtra(IntentExtraField.record.name(), r);
							startActivityForResult(i, 0);
						}
						return false;
					}
				});
				fahmvHandlers.put(FavsAndHistoryView.CallbackType.rec_click, recClickHandler);
				
				Handler viewAllClickHandler = new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						FavsAndHistoryView.ViewAllClickType clickType = (FavsAndHistoryView.ViewAllClickType)msg.obj;
						// Exactly one of the three flags is true, matching the list whose view-all
						// was clicked.
						openFavoritesActivity(MainActivity.this, clickType == FavsAndHistoryView.ViewAllClickType.favorites, clickType == FavsAndHistoryView.ViewAllClickType.history, clickType == FavsAndHistoryView.ViewAllClickType.notes);
						return false;
					}
				});
				fahmvHandlers.put(FavsAndHistoryView.CallbackType.view_all, viewAllClickHandler);
				
				Handler mdbsClickHandler = new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						MedlineDBSavable mdbs = (MedlineDBSavable)msg.obj;
						
						if (mdbs != null)
						{
							Activity context = MainActivity.this;
							
							boolean done = false;
							
							// A saved search with a feed URL reopens that feed. Otherwise, and for
							// any other saved item, the Medline activity opens with the item
							// itself.
							if (mdbs instanceof SearchData)
							{
							 	String feedURL = ForuProfile.getInstance(context).getSavedSearchFeedUrl(context, (SearchData)mdbs);
								if (feedURL != null)
								{
									MedlineCategory mc = new MedlineCategory(MainActivity.this);
									openMedlineActivity(context, mc, mdbs, false, false, null, null, feedURL);
									done = true;
								}	
							}
							
							if (!done)
								openMedlineActivity(context, new MedlineCategory(MainActivity.this), mdbs);
						}
						return false;
					}
				});
				fahmvHandlers.put(FavsAndHistoryView.CallbackType.medline_click, mdbsClickHandler);// goto to MedlineActivity
				
				favsAndHistoryMiniView = new FavsAndHistoryMiniView(this, fahContainerRL, fahmvHandlers);
				
				// These two handlers need the mini view, so they are created after it and put into
				// the same map object that was passed to its constructor.
				fahmvHandlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, FavoritesActivity.getFavPopupDialogHandler(this, favsAndHistoryMiniView, null));
				fahmvHandlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(this, favsAndHistoryMiniView, null));
				
				// When the favorites sync answers, the mini view is initialized again, whatever
				// the message holds.
				SyncFavorites.getSyncFavorites(this).sync(new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						 favsAndHistoryMiniView.initialize(MainActivity.this, null);
						 return false;
					}
				}),false);
				
				// The app info panel is loaded only when a customer key is stored. Example: base
				// URL B, key K, creator id C and language L give
				// Bmessages/transmissions?id=K&cid=C&pl=antab&lg=L.
				if (customerKey.length() > 0)
				{
					String creatorId = PropsLoader.getCreatorId(this);
					
					PropsLoader props = PropsLoader.getProperties(this);
					String baseURL = props.getBaseUrl(this);
					new AppInfoView
						(
							this,
							(WebView)findViewById(R.id.app_info_wv),
							(TextView)findViewById(R.id.app_info_no_data_tv),
							null,
							baseURL + "messages/transmissions?id=" + customerKey + "&cid=" + creatorId + "&pl=antab&lg=" + AppInfoView.getLanguage(this)
						);
				}
			}
			else
			{
				// Phone home: a CatsView fills cats_rl and reports clicked categories to the
				// handler below. Nothing is built if the layout has no cats_rl.
				RelativeLayout catsRL = (RelativeLayout)findViewById(R.id.cats_rl);
				if (catsRL != null)
				{
					catsView = new CatsView
					(
						swipeLayout,
						this,
						new Handler(new Handler.Callback()
						{
							public boolean handleMessage(Message msg)
							{
								Category cat = (Category)msg.obj;
								
								// Categories that are not clickable are ignored.
								if ((cat).getIsClickable())
								{
									if (cat instanceof MedlineCategory)
									{
										openMedlineActivity(MainActivity.this, (MedlineCategory)cat, null);
									}
									else
									{
										// The first matching test wins. History, favorites and
										// notes open FavoritesActivity with the matching list
										// ordinal, and Grasp and web categories open WebActivity.
										// The rest open DIFActivity for drug interactions, or
										// IndexActivity otherwise.
										Intent i = new Intent();
										// go to favs, history or notes if the user touches one of those
	
										if (cat instanceof HistoryCategory)
										{
											i.setClass(MainActivity.this, FavoritesActivity.class);
											i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.history.ordinal());
										}
										else if (cat instanceof FavoritesCategory)
										{
											i.setClass(MainActivity.this, FavoritesActivity.class);
											i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.favorites.ordinal());
										}
										else if (cat instanceof NotesCategory)
										{
											i.setClass(MainActivity.this, FavoritesActivity.class);
											i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.notes.ordinal());
										}
										else if (cat instanceof GraspCategory)
										{
											// WebActivity opens a deck category's own page.
											i.setClass(MainActivity.this, WebActivity.class);
											i.putExtra(IntentExtraField.category.name(), cat);
										}
										else if (cat instanceof WebCategory)
										{
											i.setClass(MainActivity.this, WebActivity.class);
											i.putExtra(IntentExtraField.url.name(), ((WebCategory)cat).getUrl());
										}
										else
										{
											i.setClass(MainActivity.this, cat instanceof com.quanetix.android.category.DrugInteractionsCategory ? DIFActivity.class : IndexActivity.class);
											i.putExtra(IntentExtraField.category.name(), cat);
										}
										
										startActivityForResult(i, 0);
									}
								}
								return false;
							}
						})
					);
					
					// Old views are removed first, so repeated init calls do not stack CatsViews.
					catsRL.removeAllViews();
					catsRL.addView(catsView);
				}
			}
		}
	} // end init()

	// Builds the tablet category list, each item with its badge
	private void setCatsTabletView()
	{
		// Creates a new model, clears main_ll and adds one item view per model item, in order.
		// Child i of main_ll therefore belongs to model item i, which updateTabletCatBadges relies
		// on.
		final BadgePropsLoader badgePropsLoader = BadgePropsLoader.getProperties(MainActivity.this);
		
		final CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(this);
		
		clm = new CategoryTabletListModel(this);
		
		int numViews = clm.getCount();
		LinearLayout main_ll = (LinearLayout)findViewById(R.id.main_ll);
		main_ll.removeAllViews();
		for (int itemCtr = 0; itemCtr < numViews; itemCtr++)
		{	
			final Category cat = (Category)clm.getItem(itemCtr);
				
			final LinearLayout itemLL = (LinearLayout)clm.getView(itemCtr, null, null);
			
			itemLL.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning true on ACTION_DOWN is what makes Android deliver the later UP or
					// CANCEL events of the same gesture to this listener.
					boolean toReturn = false;
					
					int action = event.getAction();
					switch (action)
					{
			        	case MotionEvent.ACTION_DOWN :
			        		itemLL.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.cat_icon_pressed));
				      		toReturn = true;
				      		break;
				    	case MotionEvent.ACTION_CANCEL :
			      			itemLL.setBackgroundColor(8);
			      			toReturn = true;
			      			break;
				    	case MotionEvent.ACTION_UP :
				    		if (cat != null)
				    		{
				    			// A non-clickable category consumes the touch and does nothing
				    			// more.
				    			if (!(cat).getIsClickable())
				    			{
				    				toReturn = true;
				    				break;
				    			}
				    			
				    			// a valid link was clicked, remove its badge, but not for FavoritesCategory or ForuCategory
								if (!(cat instanceof ForuCategory) && !(cat instanceof FavoritesCategory)) 
								{
									// Opening any category other than ForU or favorites hides its
									// badge and removes its badge entry, which is keyed by the
									// category code as a string.
									TextView tvBadge = (TextView)itemLL.findViewById(R.id.badge);
									tvBadge.setVisibility(View.GONE);
									
									String code = "" + categoriesDB.getCatCode(cat.getName());
									badgePropsLoader.removeProperty(code, MainActivity.this);
								}
								
				    			if (cat instanceof MedlineCategory)
				    			{
				    				openMedlineActivity(MainActivity.this, (MedlineCategory)cat, null);
				    			}
								else
								{
									Intent i = new Intent();
						            // Drug interactions open in DIFActivity, Grasp in WebActivity,
						            // and everything else in IndexAndRecActivity.
						            i.setClass(MainActivity.this, cat instanceof com.quanetix.android.category.DrugInteractionsCategory ? DIFActivity.class : cat instanceof GraspCategory ? WebActivity.class : IndexAndRecActivity.class);
						            i.putExtra(IntentExtraField.category.name(), cat);
						            startActivityForResult(i, 0);
				    			}
				    		}
				      		itemLL.setBackgroundColor(8);
				      		toReturn = true;
				      		break;
				      	default:
				      		break;
					}
					return toReturn;
				}
		    });
			
			main_ll.addView(itemLL);
		}
	}
	
	/*
	 * Updates the ForU badges on the tablet category list.
	 */
	private void updateTabletCatBadges()
	{
		// Only ForU categories change here. The journals item always shows its badge with the
		// total of updated ForU items, and the feed item gets the timeline value. Children without
		// a badge view are skipped, and clm must match the current children, as setCatsTabletView
		// sets up.
		ForuProfile foruProfile = ForuProfile.getInstance(this);
		
		BadgePropsLoader bpl = BadgePropsLoader.getProperties(this);
		
		LinearLayout main_ll = (LinearLayout)findViewById(R.id.main_ll);
		if (main_ll != null)
		{
			int n = main_ll.getChildCount();
			for (int i = 0; i < n; i++)
			{
				TextView badgeTV = (TextView)main_ll.getChildAt(i).findViewById(R.id.badge);
				if (badgeTV != null)
				{
					Category cat = (Category)clm.getItem(i);
					if (cat instanceof ForuCategory)
					{
						if (((ForuCategory)cat).getForuType() == ForuCategory.ForuCatType.foru_journals)
						{
							badgeTV.setVisibility(View.VISIBLE);
							
							int badgeQty = foruProfile.getTotalUpdatedForU();
							bpl.applyBadgeSearchFeed(badgeTV, badgeQty);
						}
						else if (((ForuCategory)cat).getForuType() == ForuCategory.ForuCatType.foru_feed)
							bpl.applyBadgeForu(badgeTV, foruProfile.getTimelineUpdated());
							
					}
				}
			}
		}
	}

	/** Instantiates a new Dialog depending on type.
	* This method will be invoked when showDialog() is executed.
	* @param	id	The id of the Dialogs in the DialogType or in the super onCreateDialog
	@return		The newly created Dialog.
	**/
	protected Dialog onCreateDialog(int id)
	{ 
	    // id must be a DialogType ordinal, as every showDialog call in this class passes; a larger
	    // id throws when indexing values(). Only the search type is built here, and other types go
	    // to the base class.
	    DialogType dt = DialogType.values()[id];
	    switch (dt)
	    {
    		case search :
    		{
				LinearLayout searchViewLL = (LinearLayout)getLayoutInflater().inflate(R.layout.search_view_ll, null);
    			LinearLayout searchFilterLL = (LinearLayout)getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);
    			
    			final Dialog d = new Dialog(this, R.style.right_arrow_dialog_style);
    			
    			// The callback gets the chosen index entry, builds a record from its URL and
    			// category code, and opens it. It then clears the query and the filter and
    			// dismisses the dialog, so the dialog is empty the next time it is shown.
    			searchView = new SearchView(this, searchViewLL, searchFilterLL, null,  new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						IndexEntry ie = (IndexEntry)msg.obj;
						if (ie != null)
						{
							Record r = Record.createRecord(MainActivity.this, ie.getUrl(), CategoriesDB.getCategoriesDB(MainActivity.this).getCategory(MainActivity.this, ie.getCatCode()), null);
							
							if (ie.getSearchString() != null)
								r.setSearchString(ie.getSearchString());

							Activity context = MainActivity.this;
							Intent i = new Intent();
							
							// Type 2 records open in ExamActivity; others open in
							// IndexAndRecActivity on tablets or RecordActivity on phones.
							if (r.getType(context) == 2)
							{
								i.setClass(context, ExamActivity.class);
								i.putExtra(IntentExtraField.record.name(), r);
								i.putExtra(IntentExtraField.exam_link.name(), IntentExtraField.url);
							}
							else
							{
								i.setClass(MainActivity.this, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
								i.putExtra(IntentExtraField.record.name(), r);
							}
							startActivityForResult(i, 0);
							
							searchView.search("");// clean up edit text
							searchView.resetSearchFilter();
							d.dismiss();
						}
						return false;
					}
				}), false, false);

				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(searchView);
			    d.setCanceledOnTouchOutside(true);// if true, touch outside dialog rect dismisses.
				
				// adjust the width, height and position of the search dialog. has to be done after the dialog content is created.
				WindowManager.LayoutParams lp = d.getWindow().getAttributes();
				// Sizes scale with screen density. Example: at 320 dpi the ratio is 320 / 160 = 2,
				// so the dialog is 640 by 800 pixels. It is offset 20 pixels from the right edge
				// and 74 from the top.
				DisplayMetrics dm = getDisplayMetrics(this);
				float nativeDensityRatio = ((float)dm.densityDpi/(float)DisplayMetrics.DENSITY_DEFAULT);
				lp.width = dm.densityDpi*2;
				lp.height = (int)(2.5*dm.densityDpi);
				lp.x = (int)(10*nativeDensityRatio);
				lp.y = (int)(37*nativeDensityRatio);//translate to below the search button

				lp.gravity = Gravity.RIGHT |Gravity.TOP ;
				lp.dimAmount=0.5f; //dim
				// Assigning the flags, rather than or-ing them in, leaves only these two set on
				// the window.
				lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				d.getWindow().setAttributes(lp);
				d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				return d;
    		}
	      default : return super.onCreateDialog(id);
	    }
	}
	
	protected void showPreviewDialog()
	{	
		// Three outcomes. Offline, the no-connection dialog is shown, plus the home screen if a
		// key and categories exist. Status 4 is reset to 0 and sync opens. Otherwise the preview
		// screen is shown and filled in when Billing returns the in-app actions.
		final PropsLoader props = PropsLoader.getProperties(this);

		if (getConnectionType(this) == -1) // no connection
		{
			getNoConnectionDialog(this, null, true).show(); // offline prompt
			
			CategoryListModel clm = new CategoryNonTabletListModel(this);
			boolean haveKey = props.containsCustomerKey();
			
			if (haveKey && clm.getNumCats() > 0)
			{
        		showActionSearch = true;
				invalidateOptionsMenu();
        		init();
			}
		}
		else if(props.getPreviewStatus() == 4){
			Log.i("jjj","preview status is 4, setting it back to 0 and opening sync activity");
			props.setPreviewStatus(0);
			openSyncActivity(this, false, true);
		}
		else
		{
			final RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.preview_dialog_rl, null);
	
			final RelativeLayout progRL = (RelativeLayout)rl.findViewById(R.id.progress_wheel_rl);
			progRL.setVisibility(View.VISIBLE);
	
			final TextView tv = (TextView)rl.findViewById(R.id.tv); 

			// Runs when Billing.getInAppActions answers; the bundle may carry an action list and a
			// preview title. An arg1 of 1 or 2 shows a matching no-actions message instead of
			// buttons. Any other value adds one button per action that has display text.
			Handler postThreadHandler = new Handler(new Handler.Callback()
			{
				public boolean handleMessage(Message msg)
				{
					String previewTitle ="";
					
					Bundle bundle = msg.getData();
					
					int returnCode = msg.arg1;
					
					ArrayList<InAppAction> actions;
					if (bundle != null)
					{
						actions = bundle.getParcelableArrayList("ACTION_LIST");
						previewTitle = bundle.getString(Billing.BundleKeys.PREVIEW_TITLE.name());
					}
					else
					{
						actions = new ArrayList<InAppAction>();
					}

					
					progRL.setVisibility(View.GONE);// hides spinning wheel
					
					Button b3 = (Button)rl.findViewById(R.id.login_b);
					b3.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// The login button always opens sync with the false, true flags, the
							// same call as code 4 in onCreate.
							openSyncActivity(MainActivity.this, false, true);
						}
					});
										
					final Button previewB = (Button)rl.findViewById(R.id.preview_b);
					// An empty or missing title keeps the button's layout text.
					if(previewTitle!=null&&!previewTitle.equals(""))
						previewB.setText(previewTitle);
					previewB.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// With a preview URL, the preview page replaces the screen and pwv is
							// set for back navigation. Without one, the button goes to the home
							// screen if a key and categories exist, or to the offline dialog when
							// there is no connection. Otherwise it requests a preview key.
							String previewURL= "";
							if(bundle!=null)
								previewURL = bundle.getString(Billing.BundleKeys.PREVIEW_URL.name());
							if (previewURL!=null && !previewURL.equals(""))
							{
								pwv = new PreviewWebView(MainActivity.this, previewURL);
								MainActivity.this.setContentView(pwv.getView());// use the setContentView
							}
							else
							{
							
								CategoryListModel clm = new CategoryNonTabletListModel(MainActivity.this);
								
								boolean haveKey = props.containsCustomerKey();
								
								if (haveKey && clm.getNumCats() > 0)
								{
									showActionSearch = true;
									invalidateOptionsMenu();
									init();
								}
								else if (getConnectionType(MainActivity.this) == -1)
								{
									getNoConnectionDialog(MainActivity.this, null, true).show(); // offline prompt
								}
								else
								{
									String iv_id = getInventoryId(MainActivity.this);
					    			
							    	Handler myHandler = new Handler(new Handler.Callback()// result of the preview key request
							    	{
							    		public boolean handleMessage(Message msg)
							    		{
							    			// The button and spinner are reset first, so the
							    			// button is usable again whatever the reply holds.
							    			previewB.setEnabled(true);
							    			progRL.setVisibility(View.GONE);
							    			
							    			String preview_key = null;
							    			String json = (String)msg.obj;
							    			if (json != null)
							    			{
							    				try
										    	{
										    		JSONObject jsonObj = new JSONObject(json);
										    		
										    		String status = jsonObj.getString("status");
										    		// A key is taken only when status is the string 1. A
										    		// missing field throws JSONException, which is only
										    		// logged, leaving preview_key null.
										    		if (status != null && status.equals("1"))
										    			preview_key = jsonObj.getString("customer_key");										    		
										    	}
										    	catch (JSONException e)
										    	{
										    		e.printStackTrace();
										    	}
							    			}
							    			
							    			if ((preview_key != null) && (preview_key.length() > 0))
							    			{
							    				// Status 1 is stored with the new key, and both are
							    				// saved before sync opens with the true, false
							    				// flags.
							    				props.setPreviewStatus(1);
												props.setCustomerKey(MainActivity.this, preview_key);
												
												props.save(MainActivity.this);
												
												openSyncActivity(MainActivity.this, true, false);
							    			}
							    			else
							    			{
							    				// A null, unparsable or rejected reply shows the
							    				// inventory id in a toast and leaves the stored
							    				// status unchanged.
							    				Toast.makeText(MainActivity.this, "Error: " + getInventoryId(MainActivity.this) + ".  Please contact Sample Publisher Support.", Toast.LENGTH_LONG).show();
							    			}
							    			
										return false;
										}
									});
							    	
						    		previewB.setEnabled(false);// a stopgap to prevent user clicking two times.
						    		progRL.setVisibility(View.VISIBLE);
									
									String baseURL = props.getBaseUrl(MainActivity.this);							
									final String url = baseURL + "apis/jop?ivid=" + iv_id + "&order-source=app&sf=true";
									Log.i("jjj", "req preview key, url: " + url);
									PalmHelper.getWebDataInThread(url, myHandler);
								}
					    	}}
						});

					LinearLayout inAppActionsLL = (LinearLayout)rl.findViewById(R.id.in_app_actions_ll);
					TextView noActionsTV = (TextView)rl.findViewById(R.id.no_actions_tv);
					
					if (returnCode == 1)
					{
						noActionsTV.setVisibility(View.VISIBLE);
						noActionsTV.setText(R.string.no_actions_message_unbound);
						tv.setVisibility(View.GONE);
					}
					else if (returnCode == 2)
					{
						noActionsTV.setVisibility(View.VISIBLE);
						noActionsTV.setText(R.string.no_actions_message_google);
						tv.setVisibility(View.GONE);
					}
					else
					{
						noActionsTV.setVisibility(View.GONE);
						tv.setVisibility(View.VISIBLE);
						// Actions whose display text is null get no button.
						for(final InAppAction action: actions){
							final String buyButtonText = action.getDisplayText();
							if(buyButtonText!=null){
								FrameLayout fl = (FrameLayout)getLayoutInflater().inflate(R.layout.centrals_sign_in_buttons_fl, null);
								Button b = (Button)fl.findViewById(R.id.centrals_sign_in_b);
								b.setText(buyButtonText);
								b.setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										// Same routing as a returned iap_buy: catalog actions
										// replace the screen and set cwv. Others go to the store,
										// where codes 1 to 3 show a failure message whose
										// dismissal finishes this activity.
										if(action.getType() == InAppAction.InAppActionType.catalog){
											cwv = new CatalogWebView(MainActivity.this, action.getUrl());
											MainActivity.this.setContentView(cwv.getView());// use the setContentView
										}
										else{
											Billing.launchGooglePlay(MainActivity.this, action,  new Handler(new Handler.Callback()
											{
												public boolean handleMessage(Message msg)
												{
													String msgError=null;
													int resultcode = msg.arg1;
													if(resultcode==1)
														msgError = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_1);
													else if(resultcode==2)
														msgError = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_2);
													else if(resultcode==3)
														msgError = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_3);
													
													if(msgError!=null){
														UBActivity.showMessageDialog(MainActivity.this, msgError, 
									    						new Handler(new Handler.Callback()
									    						{
									    							public boolean handleMessage(Message msg)
									    							{
									    								MainActivity.this.finish();
									    								return false;
									    							}
									    						}));
													}
													
													
													return false;
												}
											}));
										}
									}
								});
								inAppActionsLL.addView(fl);
							}
						}
					}
					return false;
				}
			});
			
			String fullAppName = getString(R.string.full_app_name);
			// Every FULL_APP_NAME placeholder in the message is replaced with the full app name.
			String previewMessage = getString(R.string.preview_message).replace("FULL_APP_NAME", fullAppName);
			tv.setText(previewMessage);
			// The screen is shown with the spinner before the actions are requested; the handler
			// above hides the spinner when they arrive.
			setContentView(rl);
			Billing.getInAppActions(this, postThreadHandler);
			
		} // end else not for case connection
	}
		
	private void showActivatePreviewKeyDialog(final UBActivity activity)
	{
		// Offline, only the no-connection dialog is shown. Online, a sign-in dialog loads the
		// stored activation URL, which is empty when none is stored, and uses the large style on
		// phones. Its handler receives the JSON reply.
		Dialog activatePreviewKeyDialog = null;
		
		if (getConnectionType(activity) == -1)
		{
			activatePreviewKeyDialog = getNoConnectionDialog(activity, null, true);
			activatePreviewKeyDialog.show();
		}	
		else
		{
			final PropsLoader props = PropsLoader.getProperties(activity);
			
			String url = props.getProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, "");
			
			final boolean tabMode = getTabMode();
			
			if (tabMode)
			{
				activatePreviewKeyDialog = new Dialog(activity);// no title
			}
			else
			{
				activatePreviewKeyDialog = new Dialog(activity, R.style.large_dialog_style);
			}
			
			final Dialog dialog = activatePreviewKeyDialog;
			
			// HANDLER
			Handler overrideUrlHandler = new Handler(new Handler.Callback()
			{
				public boolean handleMessage(Message msg)
				{
					String json = (String)msg.obj;
					Log.i("jjj", "json "+json);
					// A null or empty reply changes nothing, and the dialog is dismissed in every
					// case.
					if (json != null && json.length() > 0)
					{
						try
						{
							JSONObject jsonObj = new JSONObject(json);
							
							// A reply missing customer_key or key_status throws here before
							// anything is saved, so sync is not opened.
							String customerKey = jsonObj.getString("customer_key");
							String keyStatus = jsonObj.getString("key_status");
							
							PropsLoader props = PropsLoader.getProperties(activity);
							props.setCustomerKey(activity, customerKey);
							
							// key_status is compared ignoring case: inactive stores 2 and active
							// stores 3. Any other value keeps the old status, while the new key is
							// still saved.
							if (keyStatus.equalsIgnoreCase("inactive"))
							{
								props.setPreviewStatus(2);
							}
							else if (keyStatus.equalsIgnoreCase("active"))
							{
								props.setPreviewStatus(3);
							}
							
							props.save(activity);
														
							openSyncActivity(activity, true, false);
						}
						catch (JSONException e)
						{
						}
					}
					dialog.dismiss();
					return false;
				}
			});
			
			SyncActivity.showSignInDialog(this, activatePreviewKeyDialog, url, overrideUrlHandler);
		}
	}
		
	/**Standard method.
	* @param item The menu item.
	@return True if the selection was handled.
	**/
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A null item counts as handled. Only the search action is handled here; everything else
		// goes to the base class.
		boolean toReturn = true;
		
		if (item != null)
		{
			int action_item_ID = item.getItemId();
			if (action_item_ID == R.id.action_search) // search icon hit
			{
				showSearchDialog();
			}
			else
				toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}
	
	/**
	 * The home screen has no search button for UBActivity.onSearchRequested to click: the search
	 * key does what the search action does, while that action is shown.
	 */
	@Override
	public boolean onSearchRequested()
	{
		if (showActionSearch)
		{
			showSearchDialog();
			return true;
		}
		return super.onSearchRequested();
	}
	
	/**Show the search dialog.
	* Show the search dialog.
	**/
	private void showSearchDialog()
	{
		// Tablets reuse the managed search dialog that onCreateDialog creates on its first show,
		// so its text is cleared first. Phones open SearchActivity instead.
		if(getTabMode()){
			if (searchView != null)
			{
				searchView.clearEditText();
			}
			showDialog(UBActivity.DialogType.search.ordinal());
		}
		else{
			Intent i = new Intent();
			i.setClass(this, SearchActivity.class);
			startActivityForResult(i, 0);
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		
		MenuItem mi = menu.findItem(R.id.action_search);
		// The visibility follows showActionSearch each time invalidateOptionsMenu causes the menu
		// to be rebuilt.
		mi.setVisible(showActionSearch);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	protected void onPostCreate(Bundle savedInstanceState) // this is called after OnStart(), but before onResume()
	{
		super.onPostCreate(savedInstanceState);
	}
	
	public void onStop() // the activity is no longer visible
	{
		super.onStop();

	}
	
	// Tablet title
private void setupTabletActionBar()
{
	// Replaces the title with the custom action_bar_title layout, with its icon tinted white.
	getSupportActionBar().setDisplayShowCustomEnabled(true);
	getSupportActionBar().setDisplayShowTitleEnabled(false);
	
	LayoutInflater inflator = (LayoutInflater) this
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	RelativeLayout rl = (RelativeLayout)inflator.inflate(R.layout.action_bar_title, null);
	
	
	Toolbar.LayoutParams rlp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,Toolbar.LayoutParams.MATCH_PARENT);
	ImageView iv = (ImageView)rl.findViewById(R.id.title_icon);
	iv.setColorFilter(Color.WHITE);
	// Tapping the title icon on tablets calls callOpenSync.
	iv.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			callOpenSync();
		}
	});
	getSupportActionBar().setCustomView(rl);// this will change the action_bar views
	return;

}
	private void setupPhoneActionBar()
	{
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rl = (RelativeLayout)inflator.inflate(R.layout.action_bar_title, null);
		
		
		Toolbar.LayoutParams rlp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,Toolbar.LayoutParams.MATCH_PARENT);
		ImageView iv = (ImageView)rl.findViewById(R.id.title_icon);
		// Phones show the banner image in place of the title.
		iv.setImageResource(R.drawable.img_unbound_medicine_banner_white);
		getSupportActionBar().setCustomView(rl);// this will change the action_bar views

	}
	public void onBackPressed()
	{
		// Catalog pages take priority over the preview page. When the page cannot go back, the
		// field is cleared and this activity is replaced with a fresh one. The bypass extra makes
		// the new instance's onCreate skip the splash screen.
		if (cwv != null)
		{

			if(cwv.canGoBack()){
				cwv.goBack();
			}
			else{
				cwv = null;
				finish();
				
				Intent i = new Intent();
				i.setClass(this, MainActivity.class);
				i.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());// no data, so give it a constant string to be passed in
				startActivity(i);
			}
		}
		else if (pwv != null) {
			if (pwv.canGoBack()) {
				pwv.goBack();
			}
			else {
				pwv = null;
				finish();

				Intent i = new Intent();
				i.setClass(this, MainActivity.class);
				i.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());// no data, so give it a constant string to be passed in
				startActivity(i);
			}
		}
		else // preview not started
			super.onBackPressed();
	}

	private void refreshBadgeUI()
	{
		Log.i("jjj", "refreshing badges for main activity");
		// Tablets update the badges in the list built by setCatsTabletView, and phones have
		// CatsView refresh its model. Each is skipped until init has built it.
		if(getTabMode()){
			if (clm != null)// need this to not NPE on startup
				updateTabletCatBadges();
		}
		else{
			if (catsView != null)
				catsView.invalidateCatsListModel();
		}
	}
}
