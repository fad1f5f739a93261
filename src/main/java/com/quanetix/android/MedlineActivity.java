/*
 * Opens the Medline search screen in one of three ways: a sign-in slideshow first, a splash delay,
 * or directly. onCreate picks the sign-in flow only in the standalone Prime app when no customer
 * key is stored. When sign-in finishes, its handler calls initContent(false). In standalone mode
 * initContent starts the server sync in the background and then builds the search container, after
 * the splash duration or at once. The tab handler sets hideInfoButton and infoButtonCitationKey,
 * which the options menu reads after each invalidateOptionsMenu. The static helpers take the
 * activity as a parameter, so other activities can call them; the results screen uses
 * showTipsDialog.
 */
package com.quanetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.MedlSignIn;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

public class MedlineActivity extends UBActivity implements MedlSearchFrag.OnFragmentInteractionListener
{
    /**
     * Category read from the intent extras; it stays null when there are no extras, and the info
     * item then does nothing.
     */
    private MedlineCategory mc = null;
    private boolean isPrimeStandalone = false;
    /**
     * Set true only when the sign-in flow was needed; contactServerAndSync passes it on to
     * Profile.
     */
    private boolean firstSync = false;
    /**
     * Non-null only while the sign-in flow is on screen; the back key is routed to it until its
     * completion handler clears it.
     */
    private MedlSignIn msi = null;
    private MedlSearchContainer msc = null;
    /**
     * Starts true so the info item stays hidden until setUpSearchContainer shows it.
     */
    private boolean hideInfoButton = true;
    private boolean infoButtonCitationKey = false; // false for search tips, true for citation key

    public static final int SUBMIT_HANDLER_FLAG_POPULATE_SEARCH_FORM = 2;
    public static final int SUBMIT_HANDLER_FLAG_UPDATE_RESULT_FAVORITES = 3;

    public MedlineActivity()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle intentBundle = getIntent().getExtras();

        // Without extras no content view is set and nothing is loaded.
        if (intentBundle != null)
        {
            mc = (MedlineCategory)intentBundle.get(IntentExtraField.category.name());
            isPrimeStandalone = UBActivity.isMedlApp(this);
            String ck = PropsLoader.getProperties(this).getCustomerKey();

            // A null or empty customer key means the user has not signed in yet.
            if (isPrimeStandalone && (ck == null || ck.length() == 0))
            {
                firstSync = true;
                setUpPrimeSignIn();
            }
            else
            {
                initContent(true);
            }
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();

        startRoutine(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The sign-in slideshow gets the back key first; it is consumed only when msi.goBack()
        // returns true, otherwise normal back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPrimeStandalone && msi != null)
        {
            if (msi.goBack())
            {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean toReturn = false;

        switch(item.getItemId())
        {
            case android.R.id.home: // up arrow with "parent activity specified"

                this.finish(); // go back exactly. unlike startActivity()
                toReturn = true;
                break;
            case R.id.action_info:

                if (mc != null)
                {
                    // Same title for both pages; the flag only picks the page appended to the
                    // category base URL.
                    showTipsDialog(this, mc, "Prime Search Tips", infoButtonCitationKey ? "citationkey" : "medl_searchtips");
                }
                toReturn = true;
                break;
        }

        return toReturn ? toReturn : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.medl_menu, menu); // up carrot, info circle

        // Visibility is rebuilt from the current flag on every invalidateOptionsMenu call.
        menu.findItem(R.id.action_info).setVisible(!hideInfoButton);

        return true;
    }

    @Override
    public void onFragmentInteraction(Uri u)
    {

    }

    @Override
    public void onConfigurationChanged(Configuration Config)
    {
        super.onConfigurationChanged(Config);

        // msc is null during the sign-in flow, so there is nothing to resize then.
        if (msc != null) msc.setUpBrowseSquareSizes();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        comingBack = true;

        // activityResult returns true only for a go_home result reaching the home activity; in
        // that case the superclass handler is skipped.
        if (!activityResult(this, msc, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void setUpPrimeSignIn()
    {
        ViewGroup vg = (ViewGroup)getLayoutInflater().inflate(R.layout.prime_sign_in_slideshow_ll, null);

        setContentView(vg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        msi = new MedlSignIn(vg);
        // Any message from the sign-in flow counts as completion. Clearing msi stops back-key
        // routing, and passing false skips the splash, so the search screen appears at once.
        msi.setup(this, getSupportFragmentManager(), new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                msi = null;

                initContent(false);

                return false;
            }
        }));
    }

    /*
    decide whether to spit out first view depending on char of app and/or whether signed in
     */
    private void initContent(boolean showSplashScreenInPrimeStandalone)
    {
        if (isPrimeStandalone)
        {
            // The sync starts before the splash and runs alongside it on its own thread.
            contactServerAndSync(this, firstSync);

            Handler h = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    setUpSearchContainer();

                    // Called after setUpSearchContainer, so it acts on the newly installed
                    // toolbar.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false); // might have been set true if sign-in flow

                    return false;
                }
            });

            splashHandler = h;

            if (showSplashScreenInPrimeStandalone)
            {
                // The container is built when the delayed message arrives, after
                // splashScreen.getDuration() milliseconds.
                splashScreen.setContent();

                h.sendEmptyMessageDelayed(0, splashScreen.getDuration());
            }
            else
            {
                h.sendEmptyMessage(0);
            }
        }
        else // prime w/ sections in tabs or not prime
        {
            setUpSearchContainer();
        }

        // Rebuilds the options menu so the info item matches the flags.
        invalidateOptionsMenu();
    }

    /*
    prime standalone uses the view flipper layout, otherwise the plain search layout
     */
    private void setUpSearchContainer()
    {
        LayoutInflater li = getLayoutInflater();
        ViewGroup vg = (ViewGroup)li.inflate(isPrimeStandalone ? R.layout.medl_prime_layout_vf : R.layout.medl_search_activity_rl, null);

        setContentView(vg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        msc = new MedlSearchContainer(vg);
        msc.setup(this, getSupportFragmentManager(), mc, isPrimeStandalone);

        // The first tab shown uses the search tips page, so the info item is visible and points
        // there.
        hideInfoButton = false;
        infoButtonCitationKey = false;


        msc.setBottomTabButtonHandler(new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // msg.what carries the ordinal of the selected PrimeTab. For example, if what
                // equals foru.ordinal(), hideInfoButton becomes false and infoButtonCitationKey
                // becomes true, so the info item opens "citationkey". Browse and profile hide the
                // item; any other tab shows search tips.
                boolean isBrowseTab = msg.what == MedlSearchContainer.PrimeTab.browse.ordinal();
                boolean isForuTab = msg.what == MedlSearchContainer.PrimeTab.foru.ordinal();
                boolean isAboutTab = msg.what == MedlSearchContainer.PrimeTab.profile.ordinal();

                hideInfoButton = isBrowseTab || isAboutTab;
                infoButtonCitationKey = isForuTab;

                invalidateOptionsMenu();

                return false;
            }
        }));
    }

    public static void startRoutine(final UBActivity activity)
    {
        UBAndroid app = (UBAndroid)activity.getApplication();

        // The view event is logged on the calling thread. The statistics request, including
        // loading the properties, runs on a new thread.
        app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_view, "", activity.getClass().getSimpleName(), "");

        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                PropsLoader props = PropsLoader.getProperties(activity);

                String baseUrl = props.getBaseUrl(activity);
                String customerKey = props.getCustomerKey();
                String creatorId = PropsLoader.getCreatorId(activity);

                (new Statistics()).send(activity, baseUrl, customerKey, creatorId, UBActivity.getNAOForStats(activity), UBActivity.getTabMode());
            }
        })).start();
    }

    /*
    registers for push messages and loads the profile in the background, then syncs favorites and notes
     */
    public static void contactServerAndSync(final UBActivity activity, final boolean firstSync)
    {
        // Handler(Callback) binds to the looper of the calling thread, so this method must be
        // called from a thread with a looper. Its callback chains the syncs: favorites first, then
        // notes when the favorites handler fires. The innermost handler does nothing.
        final Handler postProfileHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                SyncFavorites.getSyncFavorites(activity).sync(new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        SyncNotes.getSyncNotes(activity).sync(new Handler(new Handler.Callback()
                        {
                            @Override
                            public boolean handleMessage(Message msg)
                            {
                                return false;
                            }
                        }), true);

                        return false;
                    }
                }), true);

                return false;
            }
        });

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                GCM.registerWithServer(activity.getApplicationContext(), FirebaseInstanceId.getInstance().getToken());

                PropsLoader props = PropsLoader.getProperties(activity);

                // Profile is built on this background thread before the handler is messaged, so
                // the favorites sync starts after it on the handler's thread.
                new Profile(activity, props.getBaseUrl(activity), props.getCustomerKey(), firstSync, null);

                postProfileHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    public static boolean activityResult(UBActivity activity, MedlSearchContainer msc, Intent data)
    {
        // Prime views are refreshed on every result, whatever it contains.
        if (msc != null) msc.updatePrimeViews();

        Bundle intentBundle = (data != null) ? data.getExtras() : null;

        if (intentBundle != null)
        {
            String goHome = intentBundle.getString(IntentExtraField.go_home.name());

            if (goHome != null)
            {
                // A go_home result is reported as handled only in the home activity; elsewhere
                // this returns false even when the extra is present.
                if (getIsHomeActivity(activity))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static void showTipsDialog(Context context, MedlineCategory medlCat, String title, String urlAppend)
    {
        // Plain concatenation, so urlAppend is the page name that follows the category base URL,
        // e.g. "citationkey".
        String tipsUrl = medlCat.getBaseUrl() + urlAppend;
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        WebView wv = new WebView(context);

        // JavaScript is enabled for the loaded tips page.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(tipsUrl);

        ad.setTitle(title);
        ad.setView(wv);
        ad.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alert = ad.create();
        alert.show();
    }
}
