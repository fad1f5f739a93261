/*
 * Builds a two-pane Medline screen: the left pane holds a search form, a journals list or a For
 * You info panel, chosen from intent extras, and the right pane holds a back stack of results
 * lists, citation views and journal web pages. Fragments and the search container get Handlers;
 * their clicks come back as Messages and become pushResultsFrag, pushCitationFrag or
 * pushJournalSubFrag calls, all of which end in pushFrag. fragTags mirrors the right pane's back
 * stack: pushFrag pushes a tag after a successful commit, onBackPressed pops one, and
 * onActivityResult peeks at the top. A subclass must set a layout with left_view_fl, right_view_rl
 * and a toolbar before calling initMedlTabActivity; the base onCreate does both itself except for
 * the Prime subclass.
 */
package com.quanetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuJournal;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlJournalsFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlResultsFrag.CitListType;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.view.InAppWebView;

import java.util.Stack;

public class MedlineTabActivity extends UBActivity
        implements MedlSearchFrag.OnFragmentInteractionListener {

    /**
     * Tag for the journals list in the left pane; the citation intercept handler and
     * JournalSubFrag look it up by this tag to rebuild its view.
     */
    private static final String MJF_TAG = "MJF_TAG";
    /**
     * One fixed tag means findFragmentByTag in pushJournalSubFrag always finds the single existing
     * journal sub-page.
     */
    private static final String JOURNAL_SUB_FRAG_TAG = "JOURNAL_SUB_FRAG_TAG";

    protected MedlineCategory mc = null;
    /**
     * Stays null when the left pane shows the journals list or the For You info panel, so every
     * use checks it first.
     */
    protected MedlSearchContainer msc = null;

    /**
     * Tags of fragments added to the right pane, oldest first, top last.
     */
    private Stack<String> fragTags = new Stack<>();
    /**
     * Set from the medl_journals extra; when true the left pane shows the journals list and no
     * search form.
     */
    private boolean journals = false;
    /**
     * Set by initMedlTabActivity; the citation intercept handler uses its fragment manager to
     * reach the journals list.
     */
    private UBActivity activity;

    /**
     * Given to the search container; msg.obj must be a SearchData, and the results list gets only
     * medlCat and searchData arguments because feedUrl is null.
     */
    private Handler searchButtonHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            SearchData sd = (SearchData) msg.obj;
            pushResultsFrag(sd, null, null, 0, null);

            return false;
        }

    });

    /**
     * Shared by results lists and by a citation's results links: a SearchData opens another
     * results list, a Citation opens a citation view, and any other obj is ignored.
     */
    private Handler resultListItemClickHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            Object o = msg.obj;

            if (o instanceof SearchData) {

                SearchData sd = (SearchData) o;
                pushResultsFrag(sd, null, null, 0, null);
            }
            else if (o instanceof Citation) {

                Citation citation = (Citation) o;
                int uiModeOrd = msg.arg1;
                // arg1 must be a valid MedlCitationFrag.UIMode ordinal; an out-of-range value
                // throws ArrayIndexOutOfBoundsException.
                pushCitationFrag(citation, MedlCitationFrag.UIMode.values()[uiModeOrd]);
            }

            return false;
        }

    });

    /**
     * Expects a ForuJournal parcelable under "foruJournal" in the message data and opens that
     * journal's article list titled with its "name" string.
     */
    private Handler journalClickHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            Bundle b = msg.getData();
            ForuJournal fj = b.getParcelable("foruJournal");
            Context c = getApplicationContext();
            pushResultsFrag(null, fj.getFeedUrl(c),
                    fj.getString("name"), CitListType.journal_article_list.ordinal(), null);

            return false;
        }

    });

    /**
     * msg.obj must be a URL String; it opens in the single journal sub-page.
     */
    private Handler journalSubsHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            String url = (String) msg.obj;
            pushJournalSubFrag(url);

            return false;
        }

    });

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The Prime subclass picks its own layout and calls initMedlTabActivity later, after
        // sign-in or the splash delay, so it is skipped here.
        if (!(this instanceof MedlineTabPrimeActivity)) {
            setContentView(R.layout.medl_tablet_split_view_ll);
            initMedlTabActivity(this, false);
        }
    }

    /**
     * With no intent extras only the toolbar is set up and both panes stay empty. Otherwise one of
     * three cases fills the left pane: the journals flag, a foru_feed list type, or else the
     * search form, which may also push a citation or results list to the right. isPrimeStandalone
     * selects the Prime search layout and hides the left pane's inner toolbars, so only the
     * activity toolbar shows.
     */
    protected void initMedlTabActivity(UBActivity activity, boolean isPrimeStandalone) {

        this.activity = activity;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle intentBundle = getIntent().getExtras();

        if (intentBundle != null) {

            ViewGroup leftVG = (ViewGroup) findViewById(R.id.left_view_fl);

            mc = (MedlineCategory) intentBundle.get(UBActivity.IntentExtraField.category.name());
            SearchData searchData = intentBundle.getParcelable(UBActivity.IntentExtraField.search_data.name());
            // The -1 default matches no CitListType ordinal, so a missing extra falls through to
            // the search branch.
            int citListTypeOrd = intentBundle.getInt(UBActivity.IntentExtraField.medl_cit_list_type.name(), -1);
            String feedUrl = intentBundle.getString(UBActivity.IntentExtraField.medl_url.name());
            journals = intentBundle.getBoolean(UBActivity.IntentExtraField.medl_journals.name(), false);

            Button homeB = (Button) findViewById(R.id.home_b);

            if (homeB != null) {
                setHomeOnClickListener(homeB, this);
            }

            Parcelable citation = intentBundle.getParcelable(UBActivity.IntentExtraField.medline_citation.name());

            int searchLayoutId;

            searchLayoutId = isPrimeStandalone ? R.layout.medl_prime_layout_vf : R.layout.medl_search_activity_rl;

            String actionBarTitle = null;

            ViewGroup medlSearchView = null;
            LayoutInflater li = getLayoutInflater();

            if (journals) {

                ViewGroup fragContainer = (ViewGroup) li.inflate(R.layout.medl_tablet_frag_w_toolbar, null);
                leftVG.addView(fragContainer);
                MedlJournalsFrag mjf = new MedlJournalsFrag();

                Bundle args = new Bundle();
                args.putParcelable("medlCat", mc);
                mjf.setArguments(args);

                // commit throws IllegalStateException once the activity state has been saved; the
                // error is only logged, and the handlers below are still attached to the
                // uncommitted fragment.
                try {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.tablet_frag_fl, mjf, MJF_TAG).commit();
                }
                catch (IllegalStateException ise) {
                    Log.e("jjj", "medline tab activity journals frag: " + ise.toString());
                }
                // Handlers are set on the fragment instance rather than put in its arguments,
                // since a Handler cannot go into a Bundle.
                mjf.setJournalClickHandler(journalClickHandler);
                mjf.setJournalSubsHandler(journalSubsHandler);

                if (isPrimeStandalone) {
                    Toolbar fragContainerTB = (Toolbar) fragContainer.findViewById(R.id.toolbar);
                    fragContainerTB.setVisibility(View.GONE);
                }
            }
            else if (CitListType.foru_feed.ordinal() == citListTypeOrd) {

                String resultsListTitle;

                // For You without search data shows the info panel and titles both the list and
                // the action bar "For You"; with search data the search form is shown and the list
                // is titled "Results".
                if (searchData == null) {

                    ViewGroup foruInfoVG = (ViewGroup) li.inflate(R.layout.medl_tablet_foru_info, null);
                    leftVG.addView(foruInfoVG);

                    actionBarTitle = resultsListTitle = "For You";
                }
                else {

                    medlSearchView = (ViewGroup) li.inflate(searchLayoutId, null);
                    resultsListTitle = "Results";
                }

                // Because feedUrl is passed, the results list also receives listTopText and
                // listType arguments.
                pushResultsFrag(searchData, feedUrl, resultsListTitle, CitListType.foru_feed.ordinal(), null);
            }
            else {

                medlSearchView = (ViewGroup) li.inflate(searchLayoutId, null);

                // A citation takes priority over search data; when both are null the right pane
                // starts empty.
                if (citation != null) {
                    pushCitationFrag((Citation) citation, MedlCitationFrag.UIMode.citation_view);
                }
                else if (searchData != null) {
                    pushResultsFrag(searchData, null, null, 0, null);
                }
            }

            // Non-null in the search branch and in the For You case with search data.
            if (medlSearchView != null) {

                leftVG.addView(medlSearchView);

                msc = new MedlSearchContainer(medlSearchView);

                msc.setup(this, getSupportFragmentManager(), mc, isPrimeStandalone);
                msc.setSearchButtonHandler(searchButtonHandler);

                if (isPrimeStandalone) {
                    Toolbar mscTB = (Toolbar) medlSearchView.findViewById(R.id.toolbar);
                    mscTB.setVisibility(View.GONE);
                }
            }

            ActionBar ab = getSupportActionBar();

            // Only the For You info case sets a title; every other case keeps the toolbar's
            // default.
            if (actionBarTitle != null) {
                ab.setTitle(actionBarTitle);
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        MedlineActivity.startRoutine(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The notes list's request code is answered by refreshing notes on a citation fragment at the top of
        // fragTags; peek throws EmptyStackException if nothing has been pushed. Any other case
        // falls through to refresh the Prime views.
        if (requestCode == NOTES_LIST_REQUEST_CODE) {

            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(fragTags.peek());

            // A top fragment that is not a citation view falls through to the Prime refresh below.
            if (f != null && f instanceof MedlCitationFrag) {

                MedlCitationFrag mcf = (MedlCitationFrag) f;
                mcf.updateNotes();
                return;
            }
        }

        if (msc != null) {
            msc.updatePrimeViews();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home and info are handled here; every other id is left to the superclass.
        boolean hadHandler = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up finishes the whole activity instead of popping the right pane.
                finish();
                break;

            case R.id.action_info:
                MedlineActivity.showTipsDialog(this, mc, "Prime Search Tips", "medl_searchtips");
                break;

            default:
                hadHandler = super.onOptionsItemSelected(item);
                break;
        }

        return hadHandler;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // The superclass adds its items first; the Prime subclass reads action_info from this menu
        // afterwards, so medl_menu must define it.
        getMenuInflater().inflate(R.menu.medl_menu, menu);

        return true;
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();

        // Every results list still on the stack is told its data changed, so the list shown after
        // the pop redraws.
        for (String tag : fragTags) {

            Fragment f = fm.findFragmentByTag(tag);

            if (f != null && f instanceof MedlResultsFrag) {

                MedlResultsFrag mrf = (MedlResultsFrag) f;
                mrf.notifyDataSetChanged();
            }
        }

        // super.onBackPressed pops one back stack entry or, with none left, finishes the activity;
        // popping fragTags here keeps both stacks the same depth, and the size check avoids
        // EmptyStackException.
        if (fragTags.size() > 0) {
            fragTags.pop();
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The citation header title is shown only in landscape.
        Fragment frag = getTopFrag();

        if (frag != null && frag instanceof MedlCitationFrag) {

            MedlCitationFrag mcf = (MedlCitationFrag) frag;
            mcf.showOrHideHeaderTitle(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // nop
    }

    /**
     * listTitle and listTypeOrd are stored only when feedUrl is non-null. For example,
     * searchButtonHandler passes (sd, null, null, 0, null), so only medlCat and searchData are
     * stored and the tag defaults to "frag" plus the back stack depth.
     */
    protected void pushResultsFrag(SearchData sd, String feedUrl, String listTitle, int listTypeOrd, String customTag) {

        MedlResultsFrag mrf = new MedlResultsFrag();

        Bundle args = new Bundle();
        args.putParcelable("medlCat", mc);
        args.putParcelable("searchData", sd);

        if (feedUrl != null) {
            args.putString("feedUrl", feedUrl);
            args.putString("listTopText", listTitle);
            args.putInt("listType", listTypeOrd);
        }

        mrf.setArguments(args);
        mrf.setListItemClickHandler(resultListItemClickHandler);

        pushFrag(mrf, customTag);
    }

    /**
     * The citation view gets the shared results-link handler plus its own intercept handler, which
     * rebuilds the journals list when that list exists and otherwise does nothing.
     */
    private void pushCitationFrag(Citation citation, MedlCitationFrag.UIMode uiMode) {

        MedlCitationFrag mcf = new MedlCitationFrag();
        Bundle args = new Bundle();
        args.putParcelable("medlCat", mc);
        args.putParcelable("citation", citation);
        args.putInt("uiModeOrd", uiMode.ordinal());
        mcf.setArguments(args);
        mcf.setResultsLinkHandler(resultListItemClickHandler);
        mcf.setInterceptRequestHandler(new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                MedlJournalsFrag mjf = (MedlJournalsFrag) activity.getSupportFragmentManager().findFragmentByTag(MJF_TAG);

                if (mjf != null) {
                    mjf.initView(activity);
                }

                return false;
            }

        }));

        pushFrag(mcf, null);
    }

    /**
     * Only one journal sub-page is kept: an existing one on top is popped off the back stack, one
     * lower down is removed, before a new one is pushed under the same fixed tag.
     */
    private void pushJournalSubFrag(String url) {

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(JOURNAL_SUB_FRAG_TAG);

        if (fragment != null) {

            try {
                // isEmpty is checked first because peek on an empty Stack throws
                // EmptyStackException.
                if (!fragTags.isEmpty() && fragTags.peek().equals(JOURNAL_SUB_FRAG_TAG)) {
                    fm.popBackStack();
                    fragTags.pop();
                }
                else {
                    // A removal deeper down leaves its back stack entry and its fragTags tag in
                    // place.
                    fm.beginTransaction().remove(fragment).commit();
                }
            }
            catch (IllegalStateException ise) {
                Log.e("jjj", "pushJournalSubFrag in medline tab activity: " + ise.toString());
            }
        }

        JournalSubFrag jsf = new JournalSubFrag();
        Bundle args = new Bundle();
        args.putString(JournalSubFrag.PARAM_URL, url);
        jsf.setArguments(args);

        pushFrag(jsf, JOURNAL_SUB_FRAG_TAG);
    }

    /**
     * Adds frag to the right pane and to the back stack under the same name, so getTopFrag can
     * find it again by the back stack entry name. The default tag is "frag" plus the current back
     * stack depth; with 2 entries it is "frag2". The tag is pushed to fragTags only if the commit
     * does not throw, so the two stacks stay in step.
     */
    private void pushFrag(Fragment frag, String customTag) {

        FragmentManager fm = getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();

        String tag = (customTag == null) ? "frag" + backStackEntryCount : customTag;

        try {

            fm.beginTransaction()
                .add(R.id.right_view_rl, frag, tag)
                .addToBackStack(tag).commit();

            fragTags.push(tag);
        }
        catch (IllegalStateException ise) {
            Log.e("jjj", "pushFrag in medline tab activity: " + ise.toString());
        }
    }

    /**
     * Holds the action mode whose menu was filled here; a second mode started while one is active
     * is not filled.
     */
    private ActionMode curActionMode = null;

    @Override
    public void onActionModeStarted(ActionMode mode) {

        // Every started mode has its menu cleared; only when no mode is current is it refilled
        // from rec_view_action.
        Menu menu = mode.getMenu();

        if (menu != null) {
            menu.clear();
        }

        if (curActionMode == null) {

            curActionMode = mode;

            try {

                // action_note shows only when a notes resource exists; fts and glimpse are always
                // hidden. Any exception stops filling and leaves the menu as far as it got.
                boolean hasNotes = UBActivity.hasNotesResource(this);

                MenuInflater inflater = new MenuInflater(this);
                inflater.inflate(R.menu.rec_view_action, menu);

                menu.findItem(R.id.action_note).setVisible(hasNotes);
                menu.findItem(R.id.action_fts).setVisible(false);
                menu.findItem(R.id.action_glimpse).setVisible(false);
            }
            catch (Exception e) {
            }
        }

        super.onActionModeStarted(mode);
    }


    /**
     * The click goes to the citation view only if it is on top, but the current action mode is
     * finished in every case.
     */
    public void onContextualMenuItemClicked(MenuItem item) {

        Fragment frag = getTopFrag();

        if (frag != null && frag instanceof MedlCitationFrag) {

            MedlCitationFrag mcf = (MedlCitationFrag) frag;
            mcf.onContextualMenuItemClicked(item);
        }

        if (curActionMode != null) {
            curActionMode.finish();
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {

        // Clearing the field lets the next started mode have its menu filled.
        curActionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * Works because pushFrag uses the same string as back stack name and fragment tag; returns
     * null when the back stack is empty or no fragment has that tag.
     */
    private Fragment getTopFrag() {

        FragmentManager fm = getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        Fragment fragment = null;

        if (backStackEntryCount > 0) {

            FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(backStackEntryCount - 1);
            fragment = fm.findFragmentByTag(bse.getName());
        }

        return fragment;
    }


    /**
     * Tells the calling activity to go home: it sets result code 1 with a go_home extra, then
     * finishes this activity.
     */
    public static void setHomeOnClickListener(Button homeB, final Activity activity) {

        homeB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent();
                i.putExtra(UBActivity.IntentExtraField.go_home.name(), UBActivity.IntentExtraField.go_home.name());
                activity.setResult(1, i);
                activity.finish();
            }

        });
    }

    /**
     * Shows the given URL in an InAppWebView; its link handler rebuilds the journals list found
     * under MJF_TAG, if that list is present.
     */
    public static class JournalSubFrag extends Fragment {

        public static final String PARAM_URL = "url";

        private String url;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            Bundle args = getArguments();

            if (args != null) {
                // With no arguments url stays null and is passed to InAppWebView as null.
                url = args.getString(PARAM_URL);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            InAppWebView iawv = new InAppWebView(getActivity(), url);

            iawv.setLinkHandler(new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {

                    // Inside a fragment, getFragmentManager returns the host activity's manager,
                    // which is where the journals list was added.
                    MedlJournalsFrag mjf = (MedlJournalsFrag) getFragmentManager()
                            .findFragmentByTag(MJF_TAG);

                    if (mjf != null) {
                        mjf.initView(getActivity());
                    }

                    return false;
                }

            }));

            return iawv.getView();
        }
    }
}
