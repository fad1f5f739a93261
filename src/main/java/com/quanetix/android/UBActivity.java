/*
 * Base activity that the app's screens extend, together with static helpers they call for sync,
 * dialogs, storage paths, device facts and stored settings. onCreate decides tablet mode and which
 * optional resources exist, and keeps them in static flags that every screen reads. onStart runs
 * launch checks on the home screen: a sync prompt, else a rating prompt. Child screens pass
 * requests back through activity results: a screen that cannot handle one finishes with the same
 * extra, so the request moves down the back stack until a screen acts on it. Sync starts with a
 * keysum fetched on a worker thread; a Handler brings the answer back to the main thread, which
 * then opens the sync screen or reports that content is current.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuJournal;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.DanFish;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.utility.SplashScreen;
import com.quanetix.android.utility.SuperUserSettings;
import com.quanetix.android.view.AboutView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.InAppWebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UBActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Log tag for this class; several other log calls use their own literal tags instead.
	 */
	private static final String TAG 					= "UBActivity";
	/**
	 * Servlet path segment placed after the base URL in web calls, as in base + "apis/keysum".
	 */
	public static final String MAIN_SERVLET_NAME		= "apis";
	private static final String KEYSUM_API_NAME			= "keysum";
	/**
	 * Platform code sent to the server; getPlatform and the drawer append "tab" in tablet mode,
	 * giving "antab".
	 */
	private static final String PLATFORM 				= "an";

	public static final String SIGNIN_API_NAME 			= "appinit";
	/**
	 * Values of the login_method setting that getLoginMethodFlag returns and the is...App checks
	 * compare against.
	 */
	public static final String FLAG_LOGIN_METHOD_USERNAME_PASSWORD 		= "up";

	public static final String FLAG_LOGIN_METHOD_REGISTRATION			= "reg";
	public static final String FLAG_LOGIN_METHOD_REGISTRATION_OPTIONAL	= "rego";

	public static final String FLAG_LOGIN_METHOD_PREVIEW 				= "pre";

	/**
	 * Created once by loadCookieManager and set as the process-wide default cookie handler.
	 */
	private static CookieManager cookieManager		= null;

	/**
	 * Static, so one value is shared by every screen; onCreate sets it and getTabMode reads it.
	 */
	private static boolean tabletMode 				= false;
	/**
	 * Set by onCreate and recheckResources from whether ResourceDB holds a resource of the NTS,
	 * MBN or FTR type.
	 */
	private static boolean hasNotesResource			= false;
	private static boolean hasBlueNotesResource		= false;
	private static boolean hasFulltextSearchResource = false;

	/**
	 * Cached answer for isSingleChannel: -1 means not yet computed, 1 means true, 0 means false.
	 */
	private static int isSingleChannel				= -1;

	public static final int NOTES_LIST_REQUEST_CODE = 7;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 15589;

	/**
	 * Holds whichever launch prompt is showing (sync or rating); showing a new one first dismisses
	 * the old one, so at most one is open.
	 */
	private Dialog startupDialog 					= null;

	protected FavsAndHistoryMiniView favsAndHistoryMiniView = null;
	protected CatsView catsView						= null;

	/**
	 * Stops repeated pull-to-refresh gestures from starting a second sync check; postCheckHandler
	 * clears it.
	 */
	private boolean isRefreshing					= false;
	protected boolean isKindleFire					= false;

	/**
	 * Set by onActivityResult so that onStart, which also runs when a child screen returns, skips
	 * the launch checks once.
	 */
	protected boolean comingBack 					= false;
	/**
	 * False only until the first onStart; after that a custom foreground splash screen is added
	 * again on each later start.
	 */
	protected boolean alreadyLaunched				= false;

	protected SwipeRefreshLayout swipeLayout;

	protected SplashScreen splashScreen;

	/** Holds the splash screen's pending delay, which is dropped when the screen is destroyed. */
	protected Handler splashHandler = null;

	/**
	 * Set to each new instance in onCreate, so it refers to the most recently created screen.
	 */
	private static UBActivity mContext				= null;

	/**
	 * Built only on the home screen by setUpActionBar; elsewhere it stays null and the menu and
	 * configuration code skip it.
	 */
	private NavDrawer drawer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setupOverview();
		migrateAppFiles(this);

		splashScreen = new SplashScreen(this);

		DisplayMetrics dm = getDisplayMetrics(this);
		boolean isKindleFire = UBActivity.getIsKindleFire();

		// Longest screen side in inches. For example, 1920 px at 320 dpi gives 6.0, which is a
		// tablet, while 1280 px at 320 dpi gives 4.0, which is a phone.
		float dpi = (float) Math.max(dm.widthPixels, dm.heightPixels) / dm.densityDpi;
		tabletMode = dpi >= 5.5 || isKindleFire;

		hasNotesResource = ResourceDB.getResourceDB(this).getResourceByType(this, ResourceType.NTS.name()) != null;

		hasBlueNotesResource = ResourceDB.getResourceDB(this).getResourceByType(this, ResourceType.MBN.name()) != null;

		hasFulltextSearchResource = ResourceDB.getResourceDB(this).getResourceByType(this, ResourceType.FTR.name()) != null;

		// A saved force-phone setting overrides the size test, even on large screens.
		if(UBActivity.getForcePhoneMode(this)) {
			tabletMode = false;
		}

		// The store billing service is bound only for preview-login apps; onDestroy unbinds it
		// whenever the connection object exists.
		if(appIsPreviewable(this)) {
			billingServiceConn = new ServiceConnection()
			{
				@Override
				public void onServiceDisconnected(ComponentName name) {
					billingService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name,
											   IBinder ib) {
					// billingService stays null until the bind completes and becomes null again on
					// disconnect, so callers of getBillingService must allow for null.
					billingService = IInAppBillingService.Stub.asInterface(ib);
				}
			};

			Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			i.setPackage("com.android.vending");
			bindService(i, billingServiceConn, Context.BIND_AUTO_CREATE);
		}


		String token = FirebaseInstanceId.getInstance().getToken();
		Log.i(TAG, "FCM token " + (token != null ? "available" : "null"));

		loadCookieManager();

		// When the notes database is out of date it is deleted and rebuilt by a sync before any
		// screen uses it.
		if(hasNotesResource(this)) {
			NotesDB ndb = NotesDB.getInstance(this);
			if (!ndb.isNotesDBUpToDate()) {
				ndb.deleteDataBase();
				ndb.createAndSync();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// copied text is looked up while this screen shows, where QLU titles exist; "view record"
		// opens the entry shown
		glimpseSearcher = new GlimpseSearcher(this, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				showGlimpse((String) msg.obj);
				return false;
			}
		}), new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.obj instanceof Record) {
					// Closes the Glimpse dialog before opening the record: on a tablet the
					// combined index and record screen, on a phone the record screen.
					dismissDialog(DialogType.glimpse.ordinal());
					Intent i = new Intent();
					i.setClass(UBActivity.this, tabletMode ? IndexAndRecActivity.class : RecordActivity.class);
					i.putExtra(IntentExtraField.record.name(), (Record) msg.obj);
					startActivityForResult(i, 0);
				}
				return false;
			}
		}));
		if(!glimpseSearcher.isOK())
			glimpseSearcher.unregister();

		if(!comingBack) {
			// Only a repeat launch (not the first onStart) of a custom splash set to show on
			// foreground adds the splash content again.
			if(alreadyLaunched && splashScreen.getIsCustom() &&
					splashScreen.getWhen() == SplashScreen.When.FG) {
				splashScreen.addContent();
			}
			alreadyLaunched = true;

			boolean isHomeActivity = getIsHomeActivity(this);

			// The open counter is incremented only on the home screen, so opening inner screens
			// does not count as an app open.
			if(isHomeActivity) {
				incrementNAO();
			}

			// do some checks when the app is opened; the rating check only runs if no sync dialog was shown
			if((isHomeActivity && showYouShouldSyncDialog()) ||
					(isHomeActivity && ratingCheck(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		}))))
			{
			}

		} else {
			// Clears the flag set by onActivityResult so that the next real start runs the checks
			// again.
			comingBack = false;
		}
	}

	@Override
	public void onStop() {
		if(glimpseSearcher != null)
			glimpseSearcher.unregister();
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Needs the content view, with the drawer_layout and left_drawer ids, to be set first, because
	 * the drawer is built from those views on the home screen.
	 */
	protected void setUpActionBar() {
		boolean isHomeActivity = getIsHomeActivity(this);

		// setup action bar toolbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setElevation(0);

		if(isHomeActivity) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

			drawer = new NavDrawer(getApplicationContext());
			DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
			drawer.init(this, mDrawerLayout, mDrawerList);
			drawer.getDrawerList().setOnItemClickListener(new DrawerItemClickListener(drawer));
			drawer.getToggle().syncState();
			drawer.getToggle().setDrawerIndicatorEnabled(true);
		}
	}

	@Override
	public void onRefresh()
	{
		if(!isRefreshing) {
			callOpenSync(true, postCheckHandler);
		}
		isRefreshing = true;
	}

	/**
	 * Passed to callOpenSync as the callback for when a check ends, whether content is current, an
	 * update was found or there was no connection.
	 */
	public Handler postCheckHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// called when sync check complete, to make sync cicle go away
			if(!UBActivity.getTabMode() && UBActivity.this.swipeLayout != null) {
				// The spinner is stopped only in phone mode and not in single-channel apps;
				// isRefreshing is cleared in every case so that a new pull can start a check.
				if(!UBActivity.isSingleChannel(getApplicationContext())) {
					swipeLayout.setRefreshing(false);
				}
			}
			isRefreshing = false;
			return true;
		}
	});

	@Override
	public void onResume()
	{
		super.onResume();

		boolean notifLaunched = false;
		PropsLoader props = PropsLoader.getProperties(this);
		if(props.getNotifLaunched()) {
			Log.i("jjj","notif launched");
			notifLaunched = true;
			props.setNotifLaunched(false, this);
		}

		if(props.getDoSync()) {
			// if the sync flag is set, offer a sync, or launch it directly when opened from a notification
			if(!notifLaunched) {
				showYouShouldSyncDialog();
			} else {
				// the sync asked for is started now, so no screen asks for it again
				props.setDoSync(false, this);
				openSyncActivity(this);
			}
		}
	}

	/**
	 * Handles the drawer entries that all apps share: each case logs an analytics event for the
	 * settings view, then opens a web page, the store, or an in-app web dialog.
	 */
	public static void performGeneralAppDrawerTasks(UBAndroid app, Activity activity,
								 NavDrawerItem.DrawerType drawerType,
								 String baseURL, String appIdStr,
								 String platform, String customerKey,
								 DialogInterface.OnDismissListener web) {
		// common
		Intent intent = new Intent(Intent.ACTION_VIEW);
		switch(drawerType) {
			case GET_SUPPORT:
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings,
						UBAndroid.AnalyticsAction.support.name(),
						activity.getClass().getSimpleName(),
						"");
				intent.setData(Uri.parse(baseURL + "support/android"));
				activity.startActivity(intent);
				break;
			case GIVE_FEEDBACK:
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings,
						UBAndroid.AnalyticsAction.feedback.name(),
						activity.getClass().getSimpleName(),
						"");
				// The feedback URL carries the app id, platform and customer key as query
				// parameters, for example apis/app_feedback?appIdStr=X_an_1.0&pl=an&akey=K.
				intent.setData(Uri.parse(baseURL + "apis/app_feedback?appIdStr="
							+ appIdStr + "&pl=" + platform + "&akey=" + customerKey));
				activity.startActivity(intent);
				break;
			case RATE_THIS_APP:
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings,
						UBAndroid.AnalyticsAction.rate_app.name(),
						activity.getClass().getSimpleName(),
						"");
				marketLaunch(activity);
				break;
			case ABOUT_US:
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings,
						UBAndroid.AnalyticsAction.about_us.name(),
						activity.getClass().getSimpleName(),
						"");
				UBActivity.showWebDialog(activity, baseURL + "apis/about_unbound?appIdStr="
								+ appIdStr + "&pl=" + platform + "&akey=" + customerKey, null);
				break;
			case UNBOUND_APPS:
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings,
						UBAndroid.AnalyticsAction.all_apps.name(),
						activity.getClass().getSimpleName(),
						"");
				// The store search is by publisher name from resources; a missing store app is
				// caught and logged so that no error reaches the user.
				intent.setData(Uri.parse("market://search?q=pub:"+
						activity.getString(R.string.company_name_for_store_search)));
				try {
					activity.startActivity(intent);
				} catch(ActivityNotFoundException anfe) {
					Log.e("UBActivity", "Opening unbound apps list item: "+anfe.toString());
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onSearchRequested() {
		Button searchB = (Button) findViewById(R.id.search_b);
		if(searchB != null) {
			searchB.performClick();
			return true;
		} else {
			return super.onSearchRequested();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(aboutView != null) {
			aboutView.updateHeight(this);
		}

		try {
			if(drawer != null) {
				drawer.getToggle().onConfigurationChanged(newConfig);
			}
		} catch(Exception e) {
		}
	}


	/**
	 * Resource type names looked up in ResourceDB through name(); renaming a constant changes the
	 * lookup key.
	 */
	public enum ResourceType {
		NTS,
		MBN,
		FTR
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PropsLoader ubProps = PropsLoader.getProperties(this);

		boolean isMedlApp = isMedlApp(this);
		if(isMedlApp) {
			return super.onCreateOptionsMenu(menu);
		}

		boolean singleChannel = isSingleChannel(this);
		boolean goToActivity = (this instanceof IndexAndRecActivity && singleChannel) ||
				(this instanceof IndexActivity && singleChannel) ||
				this instanceof MainActivity || this instanceof SyncActivity;

		boolean isSuperUser = ubProps.getSuperUser().equalsIgnoreCase("true");

		if(goToActivity) {
			addMenuItem(menu, UBActivity.MenuType.about, getString(R.string.settings_title_aboutus), R.drawable.ic_menu_about);
		}
		if(goToActivity && isSuperUser) {
			addMenuItem(menu, UBActivity.MenuType.superuser_settings, getString(R.string.settings), R.drawable.ic_menu_about);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Menu item ids and their order are these ordinals (see addMenuItem), and
	 * onOptionsItemSelected maps ids back by ordinal, so reordering changes both.
	 */
	public enum MenuType {
		superuser_settings,
		about,
		home,
		survey,
		find_on_page,
		back_button,
		forward_button,
		home_button,
		update_content
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarDrawerToggle abdt = drawer == null ? null : drawer.getToggle();

		// pass the options menu events to the drawer toggle button
		// so it knows to open and close the drawer
		if(abdt != null && abdt.onOptionsItemSelected(item)) {
			return true;
		}

		int itemId = item.getItemId();

		if(itemId == R.id.home_button) {
			Intent i = new Intent();
			i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
			// Result code 1 with the go_home extra makes each parent screen finish in turn through
			// onActivityResult until the home screen is reached.
			setResult(1, i);
			finish();
			return true;
		}

		MenuType mt = null;
		// Ids outside the ordinal range, such as resource ids, give no MenuType; the method then
		// returns true and the event stops here.
		if(itemId >= 0 && itemId < MenuType.values().length) {
			mt = MenuType.values()[itemId];
		}
		if(mt == null) {
			return true;
		}

		switch(mt) {

			case about:
				showDialog(DialogType.about.ordinal());
				break;

			case superuser_settings:
				SuperUserSettings.showSuperuserOptionsDialog(this, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// After the super-user dialog reports back, subclasses reload through
						// init, which does nothing in this class.
						init();
						return false;
					}
				}));
				break;

			case home:
				Intent i = new Intent();
				i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
				setResult(1, i);
				finish();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onDestroy() {
		if (splashHandler != null)
			splashHandler.removeCallbacksAndMessages(null);
		if(billingServiceConn != null) {
			unbindService(billingServiceConn);
		}
		super.onDestroy();
	}

	public static boolean getTabMode() {
		return tabletMode;
	}

	public static boolean hasNotesResource(Context context) {
		// Medline apps always count as having notes, whether or not an NTS resource exists.
		return hasNotesResource || isMedlApp(context);
	}

	/**
	 * Recomputes the three resource flags; call it after resources change, for example after a
	 * sync, because onCreate sets them only once per screen.
	 */
	public static void recheckResources(Context c) {
		ResourceDB resDB = ResourceDB.getResourceDB(c);
		hasNotesResource = resDB.getResourceByType(c, ResourceType.NTS.name()) != null;

		hasBlueNotesResource = resDB.getResourceByType(c, ResourceType.MBN.name()) != null;

		hasFulltextSearchResource = resDB.getResourceByType(c, ResourceType.FTR.name()) != null;
	}

	public static boolean hasBlueNotesResource() {
		return hasBlueNotesResource;
	}

	public static boolean hasFulltextSearchResource() {
		return hasFulltextSearchResource;
	}

	private IInAppBillingService billingService = null;
	private ServiceConnection billingServiceConn = null;

	public IInAppBillingService getBillingService() {
		return billingService;
	}

	protected void addMenuItem(Menu menu, MenuType mt, String name,
							   int iconResId) {
		// Uses the MenuType ordinal as both item id and order, and adds nothing if that id already
		// exists, so menu rebuilds do not create duplicates.
		if(menu.findItem(mt.ordinal()) == null) {
			menu.add(0, mt.ordinal(), mt.ordinal(), name);
			menu.findItem(mt.ordinal()).setIcon(iconResId);
		}
	}

	protected void removeMenuItem(Menu menu, MenuType mt) {
		if(menu.findItem(mt.ordinal()) != null) {
			menu.removeItem(mt.ordinal());
		}
	}

	/**
	 * The ordinals are the ids given to showDialog, and onCreateDialog indexes values() with them,
	 * so an id must be an ordinal of this enum.
	 */
	public enum DialogType {
		progress,
		mcheck_failed,
		mcheck_error_1,
		mcheck_error_2,
		mcheck_error_3,
		no_connection,
		should_use_wifi,
		memory_ran_out,
		mem_card_unavailable,
		search,
		about,
		sections,
		glimpse,
		update_available
	}

	private AboutView aboutView = null;
	private GlimpseSearcher glimpseSearcher = null;
	private LinearLayout glimpseLL = null;

	/** Shows the Glimpse dialog for text: the first entry of the QLU titles that matches it. */
	public void showGlimpse(String text) {
		// The dialog is shown first so that onCreateDialog has inflated glimpseLL before the
		// search fills it.
		showDialog(DialogType.glimpse.ordinal());
		glimpseSearcher.search(glimpseLL, text);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// An id beyond the enum's range throws here before any case is reached.
		DialogType dt = DialogType.values()[id];

		switch(dt) {

			case about:
				// Tapping a record link in the About view opens that record in the tablet or phone
				// record screen.
				aboutView = new AboutView(this, new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						Intent i = new Intent();
						i.setClass(UBActivity.this, tabletMode ?
								IndexAndRecActivity.class : RecordActivity.class);
						i.putExtra(IntentExtraField.record.name(), (Record)msg.obj);
						startActivityForResult(i, 0);
						return false;
					}
				}));
				dialog = new Dialog(this, R.style.no_heading_dialog_style);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(aboutView);
				dialog.setCanceledOnTouchOutside(true);

				// Centers the dialog, dims the screen behind it by half, and keeps the status bar
				// visible.
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.gravity=Gravity.CENTER;
				lp.dimAmount=0.5f;
				lp.flags=WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				dialog.getWindow().setAttributes(lp);
				break;


			case glimpse:
				glimpseLL = (LinearLayout) getLayoutInflater().inflate(R.layout.glimpse_ll, null);
				dialog = new Dialog(this, R.style.no_heading_dialog_style);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(glimpseLL);
				dialog.setCanceledOnTouchOutside(true);
				break;

			case no_connection:
				dialog = getNoConnectionDialog(this);
				break;

			case update_available:
				AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.notice);
				updateBuilder.setMessage(R.string.update_available);
				updateBuilder.setPositiveButton(R.string.update,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								callOpenSync();
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
						});
				dialog = updateBuilder.create();
				break;

			case mem_card_unavailable:
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.notice);
				builder.setMessage(R.string.no_storage_media);
				builder.setPositiveButton(getString(R.string.exit),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								UBActivity.this.finish();
							}
						});
				// Pressing back counts as exit, so the screen cannot be used without storage
				// media.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						// user presses back is treated the same as clicking exit
						UBActivity.this.finish();
					}
				});
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The names are used as intent extra keys; flag-type extras store their own name as the value,
	 * and callers test only that the value is not null.
	 */
	public enum IntentExtraField {
		notes_record,
		notes_edit,
		notes_list,
		sync_check,
		go_home,
		goto_search,
		goto_favs_history,
		category,
		index_node,
		record,
		deck_id,
		update_decks_from_web,
		update_journals_from_web,
		enable_top_back,
		favorites_or_history_or_notes,
		widget_search,
		sync_notification,
		image_link_info,
		url,
		wide_zoom,
		single_channel,
		reset_app,
		sync_start,
		exit_app,
		search_data,
		medl_journals,
		medl_url,
		medl_cit_list_type,
		medl_list_title,
		medline_citation,
		mode,
		preview_syncing,
		iap_login_syncing,
		iap_buy,
		bypass_splash_screen,
		exam_link,
		dif_category,
		dif_ubactivity
	};

	/**
	 * Hook for subclasses to reload their content; the super-user settings callback calls it.
	 */
	protected void init() { }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		comingBack = true;
		Bundle intentBundle = null;
		if(data != null) {
			intentBundle = data.getExtras();
		}
		if(intentBundle != null) {
			Category cat = intentBundle.getParcelable(IntentExtraField.category.name());
			if(cat != null) {
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.category.name(), cat);
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			} else {
				InAppAction iaa = intentBundle.getParcelable(IntentExtraField.iap_buy.name());
				if(iaa != null) {
					Intent dataImSendingBack = new Intent();
					dataImSendingBack.putExtra(IntentExtraField.iap_buy.name(), iaa);
					setResult(resultCode, dataImSendingBack);
					finish();
					return;
				} else {
					String gotoFavsHistory = intentBundle.getString(IntentExtraField.goto_favs_history.name());
					if(gotoFavsHistory != null) {
						// The favorites, history or notes choice is an ordinal of
						// FavsAndHistoryView.ViewAllClickType and is passed on unchanged.
						int ord = intentBundle.getInt(IntentExtraField.favorites_or_history_or_notes.name());
						Intent dataImSendingBack = new Intent();
						dataImSendingBack.putExtra(IntentExtraField.goto_favs_history.name(), IntentExtraField.goto_favs_history.name());
						dataImSendingBack.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), ord);
						setResult(resultCode, dataImSendingBack);
						finish();
						return;
					} else {
						String goHome = intentBundle.getString(IntentExtraField.go_home.name());
						if(goHome != null) {
							Intent dataImSendingBack = new Intent();
							dataImSendingBack.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
							setResult(resultCode, dataImSendingBack);
							finish();
							return;
						} else {
							String startsync = intentBundle.getString(IntentExtraField.sync_start.name());
							if(startsync != null) {
								Intent dataImSendingBack = new Intent();
								dataImSendingBack.putExtra(IntentExtraField.sync_start.name(), IntentExtraField.sync_start.name());
								setResult(resultCode, dataImSendingBack);
								finish();
								return;
							} else {
								String resetApp = intentBundle.getString(IntentExtraField.reset_app.name());
								if(resetApp != null) {
									Intent dataImSendingBack = new Intent();
									dataImSendingBack.putExtra(IntentExtraField.reset_app.name(), IntentExtraField.reset_app.name());
									setResult(resultCode, dataImSendingBack);
									finish();
									return;
								} else {
									String exitApp = intentBundle.getString(IntentExtraField.exit_app.name());
									if(exitApp != null) {
										Intent dataImSendingBack = new Intent();
										dataImSendingBack.putExtra(IntentExtraField.exit_app.name(), IntentExtraField.exit_app.name());
										setResult(resultCode, dataImSendingBack);
										finish();
										return;
									}
								}
							}
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks resource 2's blob with DanFish using the device id and the lower-cased key. If the
	 * check fails, the external data directory and the internal files directory are deleted and
	 * false is returned; if there is no resource 2, the result is true.
	 */
	public static boolean testDRM(Context context, String deviceID, String key) {
		ResourceDB resDB = ResourceDB.getResourceDB(context);

		ResourceRec testResRec = resDB.getResourceByID(context, 2);

		if(testResRec != null) {
			byte[] src = testResRec.getBlob(),
					dest = new byte[testResRec.getBlobSize() + 2];

			DanFish fish = new DanFish();
			if (!fish.isOK(src, dest, deviceID, key.toLowerCase())) {
				Log.e("jjj", "nay you are bad");
				deleteDir(new File(getDataDir(context)));
				deleteDir(new File(getAppDir(context)));
				return false;
			}
		}

		Log.i("jjj", "yea all is ok");
		return true;
	}

	/**
	 * For a single-channel app the home screen is the one whose top task holds exactly two
	 * activities; for other apps it is the task's root activity.
	 */
	public static boolean getIsHomeActivity(UBActivity activity) {
		boolean isHomeActivity = false;
		boolean singleChannel = UBActivity.isSingleChannel(activity);
		if(singleChannel) {
			ActivityManager activityManager =
					(ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(5);

			// A host that reports no task (the list may be empty) leaves this false.
			if(!taskList.isEmpty() && taskList.get(0).numActivities == 2) {
				isHomeActivity =  true;
			}
		} else {
			isHomeActivity = activity.isTaskRoot();
		}
		return isHomeActivity;
	}

	/**
	 * Only the home screen opens the sync screen. Any other screen finishes with a sync_start
	 * result, which parents relay through onActivityResult until the home screen gets it.
	 */
	protected static void openSyncActivity(UBActivity activity) {
		boolean isHomeActivity = getIsHomeActivity(activity);
		if(isHomeActivity) {
			openSyncActivity(activity, false, false);
		} else {
			Intent i = new Intent();
			i.putExtra(IntentExtraField.sync_start.name(), IntentExtraField.sync_start.name());
			activity.setResult(1, i);
			activity.finish();
		}
	}

	/**
	 * Starts the sync screen with request code 1; the two flags add the preview and in-app-login
	 * extras only when they are set.
	 */
	protected static void openSyncActivity(UBActivity activity,
									boolean previewSyncing,
									boolean iapLoginSyncing) {
		Intent i = new Intent();
		i.setClass(activity, SyncActivity.class);
		if(previewSyncing) {
			i.putExtra(IntentExtraField.preview_syncing.name(), IntentExtraField.preview_syncing.name());
		}
		if(iapLoginSyncing) {
			i.putExtra(IntentExtraField.iap_login_syncing.name(), IntentExtraField.iap_login_syncing.name());
		}
		activity.startActivityForResult(i, 1);
	}

	/**
	 * Notes wins over history and favorites is the default. For example, isHistory and isNotes
	 * both true gives notes; tablets use the combined index and record screen.
	 */
	public static void openFavoritesActivity(UBActivity activity, boolean isFav, boolean isHistory, boolean isNotes) {
		int extraField = FavsAndHistoryView.ViewAllClickType.favorites.ordinal();
		if (isNotes) {
			extraField = FavsAndHistoryView.ViewAllClickType.notes.ordinal();
		} else if (isHistory) {
			extraField = FavsAndHistoryView.ViewAllClickType.history.ordinal();
		}
		Intent i = new Intent();
		i.setClass(activity, UBActivity.getTabMode() ?
				IndexAndRecActivity.class : FavoritesActivity.class);
		i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), extraField);
		activity.startActivityForResult(i, 0);
	}

	public static void openMedlineActivity(Activity activity, MedlineCategory mc,
										   MedlineDBSavable mdbs) {
		openMedlineActivity(activity, mc, mdbs, false, false, null, null, null);
	}

	public static void openMedlineActivity(Activity activity, MedlineCategory mc,
										   MedlineDBSavable mdbs, boolean journals,
										   boolean notesList, ForuJournal fj,
										   MedlCitationFrag.UIMode citUIMode, String customFeedUrl) {
		Intent i = new Intent();

		// Nothing is launched, not even for a citation, when the category has Medline turned off.
		if (!mc.getMedlineEnabled()) {
			return;
		}

		boolean hasSearchData = false;
		boolean hasCitation = false;

		if(mdbs != null) {
			// A citation, by type or by class, is sent as medline_citation; any other non-null
			// savable is sent as search_data.
			if(mdbs.getSavableType() == MedlineDB.SavableType.citation ||
			   mdbs instanceof Citation) {
				i.putExtra(IntentExtraField.medline_citation.name(), mdbs);
				hasCitation = true;
			}
			else if(mdbs.getSavableType() == MedlineDB.SavableType.search ||
					mdbs instanceof MedlineDBSavable) {
				i.putExtra(IntentExtraField.search_data.name(), mdbs);
				hasSearchData = true;
			}
		}

		if (journals) {
			i.putExtra(IntentExtraField.medl_journals.name(), true);
		}

		if (notesList) {
			i.putExtra(IntentExtraField.notes_list.name(), true);
		}

		// A journal supplies its feed URL, its name as the title and the journal article list
		// type. A Foru category or a custom feed URL set later overwrites medl_url and the list
		// type, so the custom URL takes precedence.
		if (fj != null) {
			String feedUrl = fj.getFeedUrl(activity);
			i.putExtra(IntentExtraField.medl_url.name(), feedUrl);
			i.putExtra(IntentExtraField.medl_list_title.name(), fj.getString("name"));
			i.putExtra(IntentExtraField.medl_cit_list_type.name(), MedlResultsFrag.CitListType.journal_article_list.ordinal());
		}

		if (citUIMode != null) {
			i.putExtra(IntentExtraField.mode.name(), citUIMode.ordinal());
		}

		if (mc instanceof ForuCategory) {
			ForuCategory fc = (ForuCategory) mc;
			switch (fc.getForuType()) {
				case foru_journals:
					i.putExtra(IntentExtraField.medl_journals.name(), true);
					break;
				default:
					String foruFeedUrl = fc.getForuFeedUrl(activity);
					i.putExtra(IntentExtraField.medl_url.name(), foruFeedUrl);
					i.putExtra(IntentExtraField.medl_cit_list_type.name(), MedlResultsFrag.CitListType.foru_feed.ordinal());
					break;
			}
		}

		if (customFeedUrl != null) {
			i.putExtra(IntentExtraField.medl_url.name(), customFeedUrl);
			i.putExtra(IntentExtraField.medl_cit_list_type.name(), MedlResultsFrag.CitListType.foru_feed.ordinal());
			Log.i("jjj","opening custom feed url: "+customFeedUrl);
		}

		i.putExtra(IntentExtraField.category.name(), mc);

		// Tablets always use a tab screen: the prime one in Medline apps. On phones a list request
		// (Foru, search, journals, notes or journal) goes to results, a single citation to the
		// citation screen, and anything else to the main Medline screen.
		if(UBActivity.getTabMode()) {
			i.setClass(activity, isMedlApp(activity) ?
					MedlineTabPrimeActivity.class : MedlineTabActivity.class);
		}
		else if((mc instanceof ForuCategory || hasSearchData || journals ||
				notesList || fj != null)) {
			i.setClass(activity, MedlineResultsActivity.class);
		} else if(hasCitation) {
			i.setClass(activity, MedlineCitationActivity.class);
		} else {
			i.setClass(activity, MedlineActivity.class);
		}
		activity.startActivityForResult(i, 0);
	}

	/**
	 * Only %20 and %0D are decoded, to space and newline. For example,
	 * mailto:?subject=Hi%20there&body=A%0DB gives the subject "Hi there" and the body "A",
	 * newline, "B"; each value ends at the next ampersand or at the end of the string.
	 */
	public static void emailLaunch(String url, Activity activity)
	{
		String s = url.replace("%20", " ").replace("%0D", "\n");

		// If there is no '?', this is -1, which indexOf treats as a start of 0, so the search
		// covers the whole string.
		int paramsLoc = s.indexOf('?');

		String subject = "",
				body = "";

		// indexOf returns -1 when "subject=" is absent, so paramLoc becomes 7 and the subject
		// stays empty. The same happens for body, where a missing "body=" gives 4.
		int paramLoc = s.indexOf("subject=", paramsLoc) + 8,
				ampLoc = s.indexOf('&', paramLoc);

		if(paramLoc == 7)
			subject = "";
		else if(ampLoc == -1)
			subject = s.substring(paramLoc);
		else
			subject = s.substring(paramLoc, ampLoc);


		paramLoc = s.indexOf("body=", paramsLoc) + 5;
		ampLoc = s.indexOf('&', paramLoc);
		if(paramLoc == 4)
			body = "";
		else if(ampLoc == -1)
			body = s.substring(paramLoc);
		else
			body = s.substring(paramLoc, ampLoc);


		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_mail)));
	}

	/**
	 * Opens a mail chooser addressed to the support address, with the subject "<app name> Android
	 * support".
	 */
	private void supportEmailOpen(String appName) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app-vendor.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Android support");
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
	}

	public static void phoneLaunch(String url, Activity activity)
	{
		// ACTION_DIAL only fills in the dialer from the tel URL; the user still places the call.
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		activity.startActivity(dialIntent);
	}

	/**
	 * Used for the manage-content web dialog, so that a sync check runs, without a dialog, once
	 * the page is closed.
	 */
	public DialogInterface.OnDismissListener getWebDialogOnDismissListener() {
		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				callOpenSync();
			}
		};
	}

	/**
	 * The dialog is shown only on the home screen, with a network, when Profile says a sync is
	 * due, and not when a notification opened the app (onResume then starts the sync). It returns
	 * true when shown, so the caller can skip the rating prompt.
	 */
	protected boolean showYouShouldSyncDialog() {
		boolean isHomeActivity = getIsHomeActivity(this);
		boolean rtnvl = false;
		int connectionType = UBActivity.getConnectionType(this);
		// A connection type of -1 means there is no active network.
		if(isHomeActivity && connectionType != -1 && Profile.shouldWeSync(this)
				&& !PropsLoader.getProperties(this).getNotifLaunched()) {
			// show the notice to the user to sync
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.notice);
			b.setMessage(R.string.new_update_avail_message);
			b.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					openSyncActivity(UBActivity.this);
				}
			});
			b.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			if(startupDialog != null && startupDialog.isShowing()) {
				startupDialog.dismiss();
			}
			startupDialog = b.create();
			startupDialog.show();
			rtnvl = true;
		}

		return rtnvl;
	}

	/**
	 * Runs only when the app is not a preview app or its preview status is at least 3, and only
	 * until rating_done is "true". Whatever the remind-later flag, an open counter below 10 is
	 * incremented and saved; at 10 or more the dialog is shown. A counter that does not parse
	 * counts as 1.
	 */
	private boolean ratingCheck(Handler dismissCallbackHandler) {
		boolean shouldShowRatingDialog = false;
		// do rating checks
		PropsLoader ubProps = PropsLoader.getProperties(this);
		if(!appIsPreviewable(this) || ubProps.getPreviewStatus() >= 3) {
			if(!ubProps.getProperty(Property.rating_done, "false").equals("true")) {
				// user has not rated
				boolean remindLater = ubProps.getProperty(Property.rating_remind_later, "false").equals("true");
				String openCtrStr = ubProps.getProperty(Property.rating_open_ctr, "1");
				int openCtr = 1;
				try {
					openCtr = Integer.parseInt(openCtrStr);
				}
				catch(NumberFormatException e) {
					Log.e("ub", "MainActivity run(): "+e);
				}
				if(remindLater && openCtr < 10 || !remindLater && openCtr < 10) {
					openCtr++;
					ubProps.setProperty(Property.rating_open_ctr, ""+openCtr);
					ubProps.save(this);
				} else {
					shouldShowRatingDialog = true;
					showRatingDialog(dismissCallbackHandler);
				}
			}
		}
		return shouldShowRatingDialog;
	}

	/**
	 * Every button dismisses the dialog, and the dismiss listener then sets remind-later, resets
	 * the open counter to 1, saves, and messages the handler. So the prompt returns after about
	 * nine more home launches unless rating_done was set.
	 */
	private void showRatingDialog(Handler dismissCallbackHandler) {
		if(startupDialog != null && startupDialog.isShowing()) {
			startupDialog.dismiss();
		}

		final UBAndroid app = (UBAndroid) getApplication();
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.review_prompt,
				"", getClass().getSimpleName(), "");
		startupDialog = new Dialog(this);
		ScrollView sv = (ScrollView) getLayoutInflater().inflate(R.layout.rating_dialog_ll, null);
		final String appName = getString(R.string.app_name);
		TextView ratingMsgTV = (TextView) sv.findViewById(R.id.rating_msg_tv);
		ratingMsgTV.setText(getString(R.string.review_app_msg_1) + " "
				+ getString(R.string.app_name) + getString(R.string.review_app_msg_2));

		Button b = (Button) sv.findViewById(R.id.rate_now_b);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.review_prompt,
						"yes_im_satisfied", getClass().getSimpleName(), "");
				PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
				// Marks the rating as done so that ratingCheck stops; the dismiss listener then
				// saves the properties.
				ubProps.setProperty(Property.rating_done, "true");
				marketLaunch(UBActivity.this);
				startupDialog.dismiss();
			}
		});

		Button b1 = (Button) sv.findViewById(R.id.no_thanks_b);
		b1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.review_prompt,
						"no_im_not", getClass().getSimpleName(), "");
				PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
				ubProps.setProperty(Property.rating_done, "true");
				startupDialog.dismiss();
			}
		});

		Button b2 = (Button) sv.findViewById(R.id.remind_me_later_b);
		b2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.review_prompt,
						"ask_me_later", getClass().getSimpleName(), "");
				startupDialog.dismiss();
			}
		});

		final TextView contactLinkTV = (TextView) sv.findViewById(R.id.contact_support_tv);
		SpannableString content = new SpannableString(getString(R.string.contact_support));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		contactLinkTV.setText(content);
		contactLinkTV.setClickable(true);
		contactLinkTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				supportEmailOpen(appName);
			}
		});
		contactLinkTV.setFocusable(true);
		contactLinkTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// highlight the link while it has focus
			public void onFocusChange(View v, boolean hasFocus) {
				TextView tv = (TextView) v;
				tv.setTextColor(hasFocus ? Color.RED : Color.BLACK);
			}
		});

		LinearLayout bottomLL = (LinearLayout) sv.findViewById(R.id.bottom_ll);
		// A press or drag on the bottom area turns the support link red; any other touch event,
		// such as lifting the finger, opens the support email and turns the link black again.
		bottomLL.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN
								|| event.getAction() == MotionEvent.ACTION_MOVE) {
							contactLinkTV.setTextColor(Color.RED);
							return true;
						} else {
							supportEmailOpen(appName);
							contactLinkTV.setTextColor(Color.BLACK);
							return false;
						}
					}
				});

		startupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		startupDialog.setCanceledOnTouchOutside(true);
		startupDialog.setContentView(sv);

		DialogInterface.OnDismissListener odl = new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
				ubProps.setProperty(Property.rating_remind_later, "true");
				ubProps.setProperty(Property.rating_open_ctr, "1");
				ubProps.save(UBActivity.this);
				dismissCallbackHandler.sendEmptyMessage(0);
			}
		};

		startupDialog.setOnDismissListener(odl);

		WindowManager.LayoutParams lp = startupDialog.getWindow().getAttributes();
		DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
		// Width is 2.5 inches, capped at 40 px less than the screen width. For example, at 420 dpi
		// on a 1080 px screen, min(1050, 1040) gives 1040.
		lp.width= Math.min((int)(1 * 2.5 * dm.densityDpi), dm.widthPixels - 40);
		lp.height= WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity=Gravity.CENTER;
		lp.dimAmount=0.5f;
		lp.flags= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount=0.7f;
		startupDialog.getWindow().setAttributes(lp);

		startupDialog.show();
	}

	public static Dialog getNoConnectionDialog(Activity activity) {
		return getNoConnectionDialog(activity, null, false);
	}

	/**
	 * Both OK and cancel message the callback, if there is one, and finish the activity when
	 * exitActivity is set. The settings button opens system settings and may finish the activity,
	 * but it does not message the callback.
	 */
	public static Dialog getNoConnectionDialog(final Activity activity,
											   final Handler callback,
											   final boolean exitActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.notice);
		builder.setMessage(R.string.no_connection_msg);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if(callback != null) {
					callback.sendEmptyMessage(0);
				}
				if(exitActivity) {
					activity.finish();
				}
			}
		});
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(callback != null) {
					callback.sendEmptyMessage(0);
				}
				if(exitActivity) {
					activity.finish();
				}
			}
		});
		builder.setPositiveButton(R.string.device_settings, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
				if(exitActivity) {
					activity.finish();
				}
			}
		});
		return builder.create();
	}

	/**
	 * Opens this package's store page; if no app handles market URLs, the error is only logged.
	 */
	public static void marketLaunch(Activity comingFrom) {
		String pn = comingFrom.getPackageName();
		String url = "market://details?id="+pn;
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			comingFrom.startActivity(marketIntent);
		}
		catch(ActivityNotFoundException anfe) {
			Log.e("ub", "marketLaunch(): "+anfe);
		}
	}

	public static void marketLaunchForUnboundApps(Activity comingFrom) {
		String companyNameForSearch = comingFrom.getString(R.string.company_name_for_store_search);
		String url = "market://search?c=apps&q=pub:"+companyNameForSearch;
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			comingFrom.startActivity(marketIntent);
		}
		catch(ActivityNotFoundException anfe) {
			Log.e("ub", "marketLaunch(): "+anfe);
		}
	}

	/**
	 * Show errors from a screen that has already gone are swallowed, so this is safe to call from
	 * late callbacks; the handler hears of each dismissal.
	 */
	public static void showMessageDialog(Activity activity, String message,
										 Handler dismissHandler) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.notice);
		b.setMessage(message);
		b.setNeutralButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog d = b.create();
		if(dismissHandler != null) {
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dismissHandler.sendEmptyMessage(0);
				}
			});
		}
		try {
			d.show();
		} catch(WindowManager.BadTokenException e) {
			// in case the activity is gone-- crash protection
		}
	}

	/**
	 * Sign In sets preview status 4, sends reset_app down the stack, finishes, and starts the
	 * launcher intent again so the app restarts at sign-in.
	 */
	public static void showInAppErrorMessageDialog(final Activity activity, String message,
										 Handler dismissHandler) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.notice);
		b.setMessage(message);
		b.setNeutralButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.setNegativeButton("Sign In",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PropsLoader ubProps = PropsLoader.getProperties(activity);
				ubProps.setPreviewStatus(4);
				dialog.dismiss();
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.reset_app.name(),
						IntentExtraField.reset_app.name());
				activity.setResult(1, dataImSendingBack);
				activity.finish();
				Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
				activity.startActivity(launchIntent);
			}
		});
		Dialog d = b.create();
		if(dismissHandler != null) {
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dismissHandler.sendEmptyMessage(0);
				}
			});
		}
		try {
			d.show();
		} catch(WindowManager.BadTokenException e) {
			// in case the activity is gone-- crash protection
		}
	}

	public static String getBuildString(Context c) {
		String buildString = "NA";

		try {	
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			// The reported build is the version name with ".263" appended, for example 2.4 becomes
			// 2.4.263; it stays "NA" if the package cannot be found.
			buildString = pi.versionName+".263";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ub","getBuildString: "+e);
		}

		return buildString;
	}

	public static String getFavoritesString(Context context) {
		// The creator id "CQfd" selects its own favorites label; every other id uses the default.
		String appName = PropsLoader.getCreatorId(context);
		String title = appName.equals("CQfd") ? context.getString(R.string.favorites_cqfd) : context.getString(R.string.favorites_default);
		return title;
	}

	/**
	 * Installs one CookieManager as the default handler for the process, so cookies from
	 * HttpURLConnection calls persist across requests; later calls do nothing.
	 */
	public static void loadCookieManager() {
		if(cookieManager == null) {
			cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		}
	}

	/**
	 * Returns the ConnectivityManager type of the active network, or -1 when there is none;
	 * callers treat -1 as offline.
	 */
	public static int getConnectionType(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		int connectionType = -1;

		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				connectionType = ni.getType();
			}
		}

		return connectionType;
	}

	public static String getUserName() {
		// Joins brand, device and model with '-' and turns any '|' or space into '-', so the
		// result holds no field separators.
		return ((Build.BRAND+"-"+Build.DEVICE+"-"+Build.MODEL)+"").replace("|", "-").replace(" ", "-");
	}

	/**
	 * Matches fixed brand markers in the joined device string; a match forces tablet mode, turns
	 * off preview login and counts as username-and-password login.
	 */
	public static boolean getIsKindleFire() {
		String handheldUser = getUserName();

		return (handheldUser.contains("Amazon") || handheldUser.contains("Kindle"));
	}

	public static String getDeviceID(Context c)
	{
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		try {
			deviceId = tm.getDeviceId();
		} catch (SecurityException e) {
			// apps targeting API 29+ may not read it: ANDROID_ID below
		}
		if (deviceId == null){
			// Use a unique Android device ID instead
			deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}

	public static String getDeviceType(Context c) {
		Log.i("TTT", "profile RELEASE: " + Build.VERSION.RELEASE);

		// Builds "name|version|arch|OS.release" and URL-encodes it. For example,
		// Linux|4.4|aarch64|OS.9 becomes Linux%7C4.4%7Caarch64%7COS.9.
		String dt = System.getProperty("os.name")+"|"+
			System.getProperty("os.version")+"|"+
			System.getProperty("os.arch")+"|"+
			"OS."+getDeviceSoftwareVersion(c);

		Log.i("TTT", "profile DT: " + dt);

		try {
			dt = URLEncoder.encode(dt, "UTF-8");
		}
		catch(UnsupportedEncodingException e) {

		}

		return dt;
	}

	public static String getPlatform(boolean isTabletMode) {
		return isTabletMode ? PLATFORM+"tab" : PLATFORM;
	}

	private static String getDeviceSoftwareVersion(Context c) {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * The value from string resources is the default; a saved partner_id property replaces it.
	 */
	public static String getPartnerId(Context c) {
		String partnerId = c.getString(R.string.partner_id);
		PropsLoader props = PropsLoader.getProperties(c);
		partnerId = props.getProperty(Property.partner_id, partnerId);
		return partnerId;
	}


	/**
	 * Also decides isMedlApp: the inventory id "medl" marks a Medline app.
	 */
	public static String getInventoryId(Context c) {
		String invId = c.getString(R.string.inventory_id);
		PropsLoader props = PropsLoader.getProperties(c);
		invId = props.getProperty(Property.inventory_id, invId);
		return invId;
	}

	public static String getLoginMethodFlag(Context c) {
		// the stored login_method property overrides the value from the xml resources
		String loginMethod = c.getString(R.string.login_method);
		PropsLoader props = PropsLoader.getProperties(c);
		loginMethod = props.getProperty(Property.login_method, loginMethod);
		return loginMethod;
	}

	public static boolean getForcePhoneMode(Context c) {
		PropsLoader props = PropsLoader.getProperties(c);
		return props.getProperty(Property.force_phone_mode, "false").equals("true");
	}

	public static void setForcePhoneMode(Context c, boolean forcePhoneMode) {
		PropsLoader props = PropsLoader.getProperties(c);
		props.setProperty(Property.force_phone_mode, forcePhoneMode ? "true" : "false");
		props.save(c);
	}

	public static int getCurrentYear(){
		int year = Calendar.getInstance().get(Calendar.YEAR);
		return year;
	}

	public static boolean isUsernamePasswordApp(Context c) {
		// Username-and-password login is used when the flag is "up", or on a device that matches
		// the brand markers, whatever the flag says.
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_USERNAME_PASSWORD) || getIsKindleFire();
	}

	public static boolean isRegistrationApp(Context c) {
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_REGISTRATION);
	}

	public static boolean isOptionalRegistrationApp(Context c) {
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_REGISTRATION_OPTIONAL);
	}

	public static boolean appIsPreviewable(Context c) {
		// Preview login needs the flag "pre" and a device that does not match the brand markers.
		return !getIsKindleFire() && UBActivity.getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_PREVIEW);
	}

	public static boolean isCentralsApp(Context context) {
		boolean isCentral = context.getString(R.string.is_central_app).equals("true");
		return isCentral;
	}

	public static boolean isSandbox(Context c) {
		return c.getString(R.string.sandbox_mode).equals("sb");
	}


	// internal files directory of the application
	public static String getAppDir(Context c) {
		String newPath = c.getFilesDir().getAbsolutePath() + "/";
		return newPath;
	}

	public static String getOldAppDir(Context c) {
		// A relative path, resolved against the process's working directory; it is used only to
		// move older files and to delete them.
		String oldPath = "data/data/" + c.getPackageName() + "/";
		return oldPath;
	}

	/**
	 * Moves the properties and profile files from the old directory into the files directory when
	 * they are not there yet. A failed rename, such as when no old file exists, is only logged,
	 * and the result is always true.
	 */
	public boolean migrateAppFiles(Context c) {
		boolean success = true;

		ArrayList<String> filesToMigrate = new ArrayList<String>();
		filesToMigrate.add("unbound.properties");
		filesToMigrate.add("profilefile");

		for(String migrationFile : filesToMigrate) {
			File f = new File(getAppDir(c) + migrationFile);
			if(!f.exists()) {
				File oldFile = new File(getOldAppDir(c) + migrationFile);
				File newFile = new File(getAppDir(c) + migrationFile);
				if(!oldFile.renameTo(newFile)) {
					Log.e("UBActivity", "Could not move " + migrationFile + " from " + getOldAppDir(c));
				}
			}
		}

		return success;
	}


	public static void listAllFiles(String filePath, Context c) {
		// A null or empty path lists the internal files directory instead.
		if( (filePath == null) || (filePath.equalsIgnoreCase("")))
			filePath = getAppDir(c);

		File f;
		try {
			f = new File(filePath);
			// listFiles is null for a path that is not a directory; the resulting exception is
			// caught and logged below.
			File[] file = f.listFiles();
			Log.d(TAG, "Size: "+ file.length +" -> "+ filePath);
			for (int i=0; i < file.length; i++)
			{
				if (!file[i].isDirectory()) {
					Log.i(TAG, "File: " + filePath + file[i].getName());
				}
			}
		}
		catch(Exception e){
			Log.e(TAG, "listAllFiles( '"+filePath+"' )-> "+ e.getMessage());
		}
	}

	public static String getDataDir(String baseDataDir, String creatorId) {
		// External storage root, then the base_data_dir resource, then the creator id, each
		// followed by '/'.
		return Environment.getExternalStorageDirectory()
				+ "/"+baseDataDir+"/"+creatorId+"/";
	}

	// Directory where the resource files are located.
	// This is the directory that will be removed if the DRM check fails
	public static String getDataDir(Context c) {
		return getDataDir(c.getString(R.string.base_data_dir), PropsLoader.getCreatorId(c));
	}

	/**
	 * Lies inside the data directory, so deleting the data directory also removes it.
	 */
	public static String getDataTempDir(Context c) {
		return getDataDir(c)+"tempData/";
	}

	// functions to increment the unbound.properties NAO and get it for stats
	protected void incrementNAO() {
		try {
			PropsLoader ubProps = PropsLoader.getProperties(this);
			String numAppOpens = ubProps.getProperty(PropsLoader.Property.du, "0");
			int nao = Integer.parseInt(numAppOpens);
			nao++;
			ubProps.setProperty(Property.du, ""+nao);
			String numAppOpensForStats = ubProps.getProperty(PropsLoader.Property.dustats, "0");
			nao = Integer.parseInt(numAppOpensForStats);
			nao++;
			ubProps.setProperty(Property.dustats, ""+nao);
			Log.i("ub", "incremented NAO to: "+nao);
			ubProps.save(this);
		}
		catch(NumberFormatException e) {
			Log.e("ub", "incrementNAO(): "+e);
		}
	}

	/**
	 * Reads and resets: returns dustats and stores "0" in its place, so each open is reported
	 * once. A value that does not parse returns 0 and is left as it is.
	 */
	public static int getNAOForStats(Context context) {
		int result = 0;

		try {
			PropsLoader ubProps = PropsLoader.getProperties(context);
			result = Integer.parseInt(ubProps.getProperty(PropsLoader.Property.dustats, "0"));
			ubProps.setProperty(Property.dustats, "0");
			ubProps.save(context);
		}
		catch(NumberFormatException nfe) {
			Log.e("ub", "getNAOForStats(): "+nfe);
		}

		return result;
	}

	public static boolean isSingleChannel(Context c) {
		return isSingleChannel(c, false);
	}

	/**
	 * Medline apps are always single-channel. Before the first sync finishes, or when the first
	 * category is a drug interactions one, the answer is false. Otherwise the cached result is
	 * used, or it is computed when unknown or when resetValue is set: exactly one collected
	 * category and at least one actual category gives true.
	 */
	public static boolean isSingleChannel(Context c, boolean resetValue) {
		if(isMedlApp(c)) {
			return true;
		}

		PropsLoader ubProps = PropsLoader.getProperties(c);
		boolean donesyncing = ubProps.getProperty(Property.donesyncing, "false").equals("true");
		if(!donesyncing) {
			return false;
		}

		CategoriesDB c_db = CategoriesDB.getCategoriesDB(c);
		ContentCategory cat = c_db.getCategoryByIndex(0);

		if(cat instanceof DrugInteractionsCategory) {
			return false;
		}

		if(isSingleChannel == -1 || resetValue) {
			ArrayList<Category> cats = new ArrayList<Category>();

			int numActualCats = CategoryListModel.collectCats(cats, c);
			isSingleChannel = cats.size() == 1 && numActualCats > 0 ? 1 : 0;
		}

		return isSingleChannel == 1;
	}

	public static boolean isMedlApp(Context context) {
		return getInventoryId(context).equals("medl");
	}

	public static float getScreenDensityX(Activity activity) {
		return getDisplayMetrics(activity).xdpi;
	}

	public static float getScreenDensityY(Activity activity) {
		return getDisplayMetrics(activity).ydpi;
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * A square screen counts as portrait.
	 */
	public static boolean isLandscape(Activity activity) {
		DisplayMetrics dm = getDisplayMetrics(activity);
		return dm.heightPixels < dm.widthPixels;
	}

	// this is for dialogs-- to disable the dialog window
	public static void setViewEnabled(ViewGroup v, boolean enable) {
		setViewEnabled(v, enable, false);
	}

	/**
	 * Depth-first, so every nested view group changes too. With notEditTextsOrButtons set,
	 * EditText and Button children keep their current state, but their enclosing groups still
	 * change.
	 */
	public static void setViewEnabled(ViewGroup v, boolean enable, boolean notEditTextsOrButtons) {
		int x;
		View child;
		for(x=0; x<v.getChildCount(); x++) {
			child = v.getChildAt(x);
			if(child instanceof ViewGroup) {
				setViewEnabled((ViewGroup)child, enable, notEditTextsOrButtons);
			}
			if(!notEditTextsOrButtons ||
					!(child instanceof EditText) && !(child instanceof Button)) {
				child.setEnabled(enable);
			}
		}
		v.setEnabled(enable);
	}

	/**
	 * Deletes children depth-first and then the directory itself, since a directory can be removed
	 * only when empty. Any failure, including a path that is not a directory (where files is
	 * null), is logged and returned as the message; success returns "".
	 */
	public static String deleteDir(File f) {
		String exceptionStr = "";
		
		try {
			File[] files = f.listFiles();
			int numFiles = files.length;
			for(int i=0; i<numFiles; i++) {
				File subFile = files[i];
				if(subFile.isDirectory()) {
					deleteDir(subFile);
				}
				Log.i("UBActivity", "deleting: " + subFile.getAbsolutePath());
				subFile.delete();
			}
			f.delete();
		}
		catch(SecurityException se) {
			exceptionStr = "deleteDir(), SecurityException: "+se.toString();
		}
		catch(NullPointerException npe) {
			exceptionStr = "deleteDir(), NullPointerException: "+npe.toString();
		}
		catch(Exception e) {
			exceptionStr = "deleteDir(), Exception: "+e.toString();
		}

		if(exceptionStr.length() > 0) {
			Log.e("jjj",exceptionStr);
		}

		return exceptionStr;
	}

	/**
	 * Keeps the except path and everything under it. Its ancestor directories stay non-empty, so
	 * their delete calls fail and they remain; everything else is removed.
	 */
	public static void deleteDirExcept(File f, File except) {
		if(except == null) {
			deleteDir(f);
		}
		else {
			try {
				File[] files = f.listFiles();
				int numFiles = files.length;
				for(int i=0; i<numFiles; i++) {
					File subFile = files[i];
					if(subFile.isDirectory()) {
						if(!subFile.getAbsolutePath().equals(except.getAbsolutePath())) {
							deleteDirExcept(subFile, except);
						}
					}
					if(!subFile.getAbsolutePath().equals(except.getAbsolutePath())) {
						subFile.delete();
					}
				}
				if(!f.getAbsolutePath().equals(except.getAbsolutePath())) {
					f.delete();
				}
			}
			catch(SecurityException se) {
				Log.e("ub", "deleteDir(): "+se);
			}
			catch(NullPointerException npe) {
			}
		}
	}

	// category dialog functions
	protected void callOpenSync() {
		callOpenSync(false, null);
	}

	/**
	 * With no network, the no-connection dialog gets the check callback so the refresh spinner
	 * still stops. Otherwise the keysum check runs on a worker thread, and at the same time
	 * favorites are synced on tablets, or the Foru profile and category list are reloaded on
	 * phones.
	 */
	protected void callOpenSync(boolean showDialog, final Handler postCheckHandler) {
		if(getConnectionType(this) == -1) {
			getNoConnectionDialog(this, postCheckHandler, false).show();
		} else {
			isSyncKeysumDifferent(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					PropsLoader props = PropsLoader.getProperties(UBActivity.this);

					String curKeysum = props.getSyncKeysum();
					String newKeysum = (String) msg.obj;

					// A matching keysum means the content is current. A different one (the fetch
					// gives "" on failure) either opens the update dialog or saves the new keysum
					// and goes to sync, as showDialog decides.
					if (newKeysum.equalsIgnoreCase(curKeysum)) {
						Toast.makeText(UBActivity.this, R.string.content_up_to_date, Toast.LENGTH_SHORT).show();
						if (postCheckHandler != null) {
							postCheckHandler.sendEmptyMessage(0);
						}
					} else {
						if (showDialog) {
							onCreateDialog(DialogType.update_available.ordinal()).show();
						} else {
							props.setNewSyncKeysum(newKeysum, UBActivity.this);
							openSyncActivity(UBActivity.this);
						}
					}
					if (postCheckHandler != null) {
						postCheckHandler.sendEmptyMessage(0);
					}
					return true;
				}
			}));

			if(UBActivity.getTabMode()) {
				SyncFavorites.getSyncFavorites(this).sync(new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (favsAndHistoryMiniView != null) {
							favsAndHistoryMiniView
									.initialize(UBActivity.this,
											FavsAndHistoryView.ViewAllClickType.favorites);
						}
						return false;
					}
				}), false);
			}
			else {
				if(catsView != null) {
					UBActivity.initForu(null, UBActivity.this);
					Log.i("jjj","invalidating cats list model from UBActivity");
					catsView.invalidateCatsListModel();
				}
			}
		}
	}

	/**
	 * The handler must belong to the main thread, because the worker thread posts the result to
	 * it. The return value is always true; the answer comes only through the message.
	 */
	private boolean isSyncKeysumDifferent(final Handler postThreadHandler) {
		final PropsLoader props = PropsLoader.getProperties(this);
		// Keysum URL, for example base + "apis/keysum?ck=K&pl=an"; it always uses the phone
		// platform code.
		final String url = props.getBaseUrl(this) + MAIN_SERVLET_NAME + "/" + KEYSUM_API_NAME + "?ck=" + props.getCustomerKey()
				+ "&pl=" + PLATFORM;

		new Thread(new Runnable() {
			public void run() {
				String newKeysum = "";

				// Send stats!
				Context c = UBActivity.this;
				String baseUrl = props.getBaseUrl(c);
				String customerKey = props.getCustomerKey();
				String creatorId = props.getCreatorId(c);

				Statistics stats = new Statistics();
				// Statistics are sent before the keysum is read, and getNAOForStats resets the
				// open counter, so each check reports the opens since the previous one.
				stats.send(UBActivity.this, baseUrl, customerKey, creatorId,
						UBActivity.getNAOForStats(c),
						getTabMode());

				try {
					newKeysum = PalmHelper.readUrl(null, url);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.obj = newKeysum;
				postThreadHandler.sendMessage(msg);
			}
		}).start();

		return true;
	}

	/**
	 * Cannot be cancelled. Yes deletes the data directory, the files directory and the old
	 * directory, sends reset_app down the stack, finishes, and relaunches the app.
	 */
	public void showDeleteContentDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.notice);
		b.setCancelable(false);
		b.setMessage(R.string.clear_all_data_msg);

		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UBActivity a = UBActivity.this;
				deleteDir(new File(UBActivity.getDataDir(a)));
				deleteDir(new File(UBActivity.getAppDir(a)));
				deleteDir(new File(UBActivity.getOldAppDir(a))); // in case older app dir's need to be removed too
				Intent i = new Intent();
				i.putExtra(IntentExtraField.reset_app.name(), IntentExtraField.reset_app.name());
				a.setResult(1, i);
				a.finish();
				Intent launchIntent = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
				a.startActivity(launchIntent);

				dialog.dismiss();
			}
		});

		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		b.show();
	}

	// delete all app data and restart the app
	public void showLogOutDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(true);
		b.setMessage(R.string.log_out_message);

		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UBActivity a = UBActivity.this;
				deleteDir(new File(getDataDir(a)));
				deleteDir(new File(getAppDir(a)));
				deleteDir(new File(getOldAppDir(a))); // in case older app dir's need to be removed too
				Intent i = new Intent();
				i.putExtra(IntentExtraField.reset_app.name(), IntentExtraField.reset_app.name());
				a.setResult(1, i);
				a.finish();
				Intent launchIntent = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
				a.startActivity(launchIntent);

				dialog.dismiss();
			}
		});

		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		b.show();
	}

	/**
	 * Needs a network first. Tablets get a square dialog whose side is the shorter screen side
	 * minus 70 px (for example, 1200x1920 gives 1130x1130); phones open WebActivity with the URL
	 * extra, and there the listener is not used.
	 */
	public static void showWebDialog(Activity activity, String url, final DialogInterface.OnDismissListener odl) {
		if(getConnectionType(activity) == -1) {
			getNoConnectionDialog(activity).show();
		} else {
			if (getTabMode()) {
				Dialog d = new Dialog(activity);

				d.requestWindowFeature(Window.FEATURE_NO_TITLE);

				InAppWebView iwv = new InAppWebView(activity, url);

				d.setContentView(iwv.getView());

				d.setCanceledOnTouchOutside(true);

				if (odl != null) {
					d.setOnDismissListener(odl);
				}

				WindowManager.LayoutParams lp = d.getWindow().getAttributes();
				DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
				int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 70;

				lp.gravity = Gravity.CENTER;
				lp.width = dialogSize;
				lp.height = dialogSize;

				lp.dimAmount = 0.5f;

				lp.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				d.getWindow().setAttributes(lp);

				d.show();
			} else {
				Intent intent = new Intent();
				intent.putExtra(IntentExtraField.url.name(), url);
				intent.setClass(activity, WebActivity.class);
				activity.startActivityForResult(intent, 0);
			}
		}
	}

	/**
	 * Posts the customer key up to three times on a worker thread. It stops early on status 1, on
	 * bad JSON, or on an unknown host at the third try, and retries on a null reply or another
	 * status. Whatever email and username it holds at the end, empty if none were found, overwrite
	 * the saved ones before the handler is messaged.
	 */
	public static void updateAccountInfo(Context context, Handler postThreadHandler) {
		final PropsLoader props = PropsLoader.getProperties(context);

		final Context c = context;
		final String baseUrl = props.getBaseUrl(c);
		final String BASE_REGISTRATION_URL = baseUrl + MAIN_SERVLET_NAME + "/accountinfo2?";
		HashMap<String,String> pairs = new HashMap<String,String>();
		pairs.put("ck", props.getCustomerKey());

		new Thread(new Runnable() {
			public void run() {
				String email = "";
				String username = "";
				int tryCtr = 0;

				while(tryCtr < 3) {
					try {
						String json = HttpConnectivity.httpPost(BASE_REGISTRATION_URL, pairs);
						Log.i("jjj","account info json: "+json);

						if(json != null) {
							JSONObject jo = new JSONObject(json);
							int status = jo.getInt("status");
							if (status == 1) {
								JSONObject acctInfo = jo.getJSONObject("account_info");
								email = acctInfo.optString("email");
								username = acctInfo.optString("username");
								break;
							}
						}
					}
					catch (UnknownHostException e) {
						if(tryCtr == 2) {
							e.printStackTrace();
							break;
						}
					}
					catch(JSONException e) {
						e.printStackTrace();
						Log.i("jjj", "account info JSONException: " + e);
						break;
					}
					tryCtr++;
				}

				props.setProperty(Property.acct_info_email, email);
				props.setProperty(Property.acct_info_username, username);
				props.save(c);

				if (postThreadHandler != null) {
					postThreadHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Returns the saved email, or the customer key when no email is saved, or "" when neither is
	 * set.
	 */
	public static String getAccountInfo(Context context) {
		PropsLoader props = PropsLoader.getProperties(context);

		String email = props.getProperty(Property.acct_info_email, "");
		if (email == null || email.length() <= 0) {
			String customerKey = props.getCustomerKey();

			if (customerKey == null || customerKey.length() <= 0) {
				customerKey = "";
			}

			email = customerKey;
		}

		return email;
	}

	public static String getUsername(Context context) {
		PropsLoader props = PropsLoader.getProperties(context);

		String username = props.getProperty(Property.acct_info_username, "");
		if (username == null || username.length() <= 0) {
			username = "";
		}

		return username;
	}

	// called from onCreate()
	private void setupOverview() {
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getTheme();
		}
	}

	/**
	 * Saves the super-user flag and rebuilds the options menu, so onCreateOptionsMenu adds the
	 * settings item right away.
	 */
	public void activateSuperUser() {
		PropsLoader ubProps = PropsLoader.getProperties(this);
		ubProps.setSuperUser("true", this);
		Toast.makeText(this, getString(R.string.ub_super_user_activated), Toast.LENGTH_SHORT).show();
		invalidateOptionsMenu();
	}

	/**
	 * Prints each entry as "key value" on standard output, in the map's iteration order.
	 */
	public static void printHashMap(HashMap<String, String> hashMap) {
		Iterator<String> entries = hashMap.keySet().iterator();

		while (entries.hasNext()) {
			String name = entries.next();
			String key = name.toString();
			String value = hashMap.get(name).toString();
			System.out.println(key + " " + value);
		}
	}

	// fetches the Foru profile from the web and processes it on the main thread
	public static void initForu(final Handler h, final Context context) {
		ForuProfile fp = ForuProfile.getInstance(context);
		fp.getProfileFromWeb(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				String json = (String) msg.obj;
				ForuProfile.getInstance(context).processJSON(context, json);
				if(h != null) {
					h.sendEmptyMessage(0);
				}
			}
		});
	}

	/**
	 * Handles taps in the navigation drawer. It builds the server parameters once per tap and
	 * handles banner, update and manage-content taps itself, passing the rest to
	 * performGeneralAppDrawerTasks.
	 */
	protected class DrawerItemClickListener implements ListView.OnItemClickListener {
		private NavDrawer mDrawer;

		/**
		 * Counts banner taps in a row; tapping any other item closes the drawer and resets the
		 * count.
		 */
		private int numBannerClicks = 0;

		public DrawerItemClickListener(NavDrawer drawer) {
			mDrawer = drawer;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String version = "NA";

			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
			String baseURL = ubProps.getBaseUrl(UBActivity.this);
			String platform = UBActivity.getTabMode() ? PLATFORM + "tab" : PLATFORM;
			// Joins the creator id, platform and version, for example ABC_antab_3.1 for a tablet.
			String appIdStr = PropsLoader.getCreatorId(UBActivity.this) + "_" + platform + "_" + version;
			String customerKey = ubProps.getCustomerKey();

			NavDrawerItem ndi = (NavDrawerItem) mDrawer.getAdapter().getItem(position);
			NavDrawerItem.DrawerType drawerType = ndi.getDrawerType();

			boolean closeDrawer = true;
			// common
			UBAndroid app = (UBAndroid) getApplication();

			switch(drawerType) {
				case TOP_BANNER:
					closeDrawer = false;
					numBannerClicks++;

					// The fifth banner tap in a row opens the delete-all-content dialog and resets
					// the count; the drawer stays open while taps are counted.
					if(numBannerClicks > 4) {
						numBannerClicks = 0;
						showDeleteContentDialog();
					}
					break;

				case UPDATE_CONTENT:
					// In phone mode the spinner starts here, and postCheckHandler stops it when
					// the check ends.
					if(!getTabMode() && UBActivity.this.swipeLayout != null)
						UBActivity.this.swipeLayout.setRefreshing(true);

					app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings,
							UBAndroid.AnalyticsAction.update.name(),
							getClass().getSimpleName(),
							"");

					callOpenSync(false, postCheckHandler);
					break;

				case MANAGE_CONTENT:
					app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings,
							UBAndroid.AnalyticsAction.mobile_subs.name(),
							getClass().getSimpleName(),
							"");

					// The subscription page opens with the customer key; closing it runs a sync
					// check through getWebDialogOnDismissListener.
					showWebDialog(UBActivity.this, baseURL+"apis/mobile?ck="+customerKey,
							getWebDialogOnDismissListener());
					break;

				default:
					performGeneralAppDrawerTasks((UBAndroid) getApplication(),
							UBActivity.this, drawerType,
							baseURL, appIdStr, platform, customerKey,
							null);
					break;
			}

			if(closeDrawer) {
				numBannerClicks = 0;
				mDrawer.getDrawerLayout().closeDrawer(mDrawer.getDrawerList());
			}
		}
	}
}
