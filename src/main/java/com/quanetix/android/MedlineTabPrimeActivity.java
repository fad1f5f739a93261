/*
 * Prime variant of the Medline tab screen, whose onCreate chooses between two paths. Without a
 * customer key it shows a sign-in slideshow whose success handler reopens the Medline screen. With
 * a key it starts a sync, then sets the Prime split layout and calls initMedlTabActivity through a
 * handler, either after the splash duration or on the next message loop pass. Only after that does
 * msc exist and receive the bottom tab handler, which swaps the For You list and sets
 * hideInfoButton, read by onCreateOptionsMenu.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlResultsFrag.CitListType;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSignIn;
import com.quanetix.android.utility.PropsLoader;

public class MedlineTabPrimeActivity extends MedlineTabActivity {

    /**
     * Tag of the For You results list, which is removed on every tab switch.
     */
    private static final String FORU_FRAG_TAG = "FORU_FRAG_TAG";

    /**
     * True on the sign-in screen and on every tab except search.
     */
    private boolean hideInfoButton = false;

    /**
     * msg.what is a PrimeTab ordinal. For foru, the old For You list is removed, a new one is
     * pushed and the info button is hidden; for search, the list is removed and the info button is
     * shown.
     */
    private Handler bottomTabButtonHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(FORU_FRAG_TAG);

            if (fragment != null) {

                try {
                    // Removal does not pop the list's back stack entry or its fragTags tag.
                    fm.beginTransaction().remove(fragment).commit();
                }
                catch (IllegalStateException ise) {
                    Log.e("jjj", "bottomTabButtonHandler in medline tab Prime activity: " + ise.toString());
                }
            }

            if (msg.what == MedlSearchContainer.PrimeTab.foru.ordinal()) {

                String feedUrl = ForuCategory.getFeedUrl(MedlineTabPrimeActivity.this, mc);
                pushResultsFrag(null, feedUrl, "For You", CitListType.foru_feed.ordinal(), FORU_FRAG_TAG);
            }

            hideInfoButton = msg.what != MedlSearchContainer.PrimeTab.search.ordinal();
            // Makes onCreateOptionsMenu run again so the new hideInfoButton value applies.
            invalidateOptionsMenu();

            return false;
        }

    });

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PropsLoader props = PropsLoader.getProperties(this);
        String ck = props.getCustomerKey();

        // A null or empty customer key leads to the sign-in screen.
        if (ck == null || ck.length() == 0) {

            ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.prime_sign_in_slideshow_tablet_ll, null);
            setContentView(vg);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            MedlSignIn msi = new MedlSignIn(vg);
            msi.setup(this, getSupportFragmentManager(), new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {

                    // After sign-in, this activity finishes and the Medline screen is opened fresh
                    // with a new category.
                    finish();
                    openMedlineActivity(MedlineTabPrimeActivity.this, new MedlineCategory(MedlineTabPrimeActivity.this), null);
                    return false;
                }

            }));

            hideInfoButton = true;
        }
        else {

            hideInfoButton = false;
            MedlineActivity.contactServerAndSync(this, true);

            Handler h = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {

                    setContentView(R.layout.medl_tablet_prime_split_view_ll);
                    initMedlTabActivity(MedlineTabPrimeActivity.this, true);

                    if (msc != null) {
                        msc.setBottomTabButtonHandler(bottomTabButtonHandler);
                    }

                    return false;
                }

            });

            // Stored in the inherited splashHandler field.
            splashHandler = h;

            // When this is the home activity, the split view is built after the splash duration;
            // otherwise the message is queued at once, so it still runs after onCreate returns.
            if (getIsHomeActivity(this)) {

                splashScreen.setContent();
                h.sendEmptyMessageDelayed(0, splashScreen.getDuration());
            }
            else {
                h.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuItem mi = menu.findItem(R.id.action_info);
        // action_info comes from medl_menu, inflated by the superclass call.
        mi.setVisible(!hideInfoButton);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        comingBack = true;

        // When MedlineActivity.activityResult returns true the result is treated as handled;
        // otherwise the base class's notes and refresh handling runs.
        if (!MedlineActivity.activityResult(this, msc, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
