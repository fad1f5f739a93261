/*
 * Builds the sign-in screen inside the given view group: a four-page slideshow in a ViewPager with
 * a circle indicator, and a sign-in web view on the second child of a ViewFlipper. The action bar
 * back arrow, the get-started text and goBack switch between the flipper's two children, and the
 * arrow is visible only while the sign-in child shows. Replies from the web view arrive as JSON on
 * a handler. A valid customer key is saved and reported through signinHandler, while a failed
 * status or bad JSON shows a dialog and steps back. setup must run before goBack, because goBack
 * reads the web view and arrow that setup creates.
 */
package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;
import com.quanetix.android.view.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class MedlSignIn {

    /**
     * Created at the end of setup. The get-started listener and goBack both read it.
     */
    private SignInWebView siwv;
    private ImageView backArrowIV;
    /**
     * Root whose descendants hold the flipper, pager, indicator and web view frame. Every lookup
     * here searches it by id.
     */
    private ViewGroup vg;

    public MedlSignIn(ViewGroup vg) {
        this.vg = vg;
    }

    public void setup(final UBActivity activity, FragmentManager fm, final Handler signinHandler) {
        ActionBar ab = activity.getSupportActionBar();
        MedlSearchContainer.setUpMedlineActionBar(activity, ab, true, null);
        backArrowIV = (ImageView) ab.getCustomView().findViewById(R.id.back_button_iv);
        // Hidden at first, and shown only when get-started flips to the sign-in child.
        backArrowIV.setVisibility(View.GONE);
        backArrowIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns straight to the slideshow child whatever the web history is, unlike
                // goBack, which first steps back through web pages.
                ViewFlipper vf = (ViewFlipper) vg.findViewById(R.id.vf);
                vf.setDisplayedChild(0);
                backArrowIV.setVisibility(View.GONE);
            }
        });
        final ViewPager viewPager = (ViewPager) vg.findViewById(R.id.vp);
        final CircleIndicator circleIndicator = (CircleIndicator) vg.findViewById(R.id.circle_indicator);
        // Positions 0 to 2 map to their own page types, and any other position falls to the last
        // page. Since getCount is 4, that other position is only 3.
        FragmentPagerAdapter fpa = new FragmentPagerAdapter(fm) {
            @Override public Fragment getItem(int position) {
                MedlSignInSlideShowFrag frag;
                switch (position) {
                    case 0: {
                        frag = MedlSignInSlideShowFrag.newInstance(
                                MedlSignInSlideShowFrag.FragType.slideshow_page_0);
                        break;
                    }
                    case 1: {
                        frag = MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_1);
                        break;
                    }
                    case 2: {
                        frag = MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_2);
                        break;
                    }
                    default:
                    {
                        frag = MedlSignInSlideShowFrag.newInstance(MedlSignInSlideShowFrag.FragType.slideshow_page_3);
                        break;
                    }
                }
                return frag;
            }
            @Override public int getCount() {
                return 4;
            }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                MedlSignInSlideShowFrag createdFragment = (MedlSignInSlideShowFrag)super.instantiateItem(container, position);
                return createdFragment;
            }
        };
        viewPager.setAdapter(fpa);
        circleIndicator.setViewPager(viewPager);

        TextView getStartedTV = (TextView) vg.findViewById(R.id.get_started_tv);
        getStartedTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewFlipper vf = (ViewFlipper) vg.findViewById(R.id.vf);
                // Child 1 holds the sign-in web view, and the arrow appears so the user can
                // return.
                vf.setDisplayedChild(1);
                backArrowIV.setVisibility(View.VISIBLE);
                // Without a connection, warn the user and hide the sign-in web view.
                int connectionType = UBActivity.getConnectionType(activity);
                if (connectionType==-1) {
                    UBActivity.showMessageDialog(activity,
                            activity.getString(R.string.no_connection_prime_msg), null);
                    // siwv is already set here, because setup assigns it before any click can
                    // arrive.
                    siwv.setWebViewVisibility(View.GONE);
                }
                else
                    siwv.setWebViewVisibility(View.VISIBLE);
            }
        });

        FrameLayout wvFL = (FrameLayout) vg.findViewById(R.id.sign_in_wv_fl);
        // The web view's replies come back on this handler, with the JSON text in msg.obj.
        siwv = new SignInWebView(activity, PropsLoader.getProperties(activity).getBaseUrl(activity) + "apis/medlsignin", new Handler(new Handler.Callback() {
            @Override public boolean handleMessage(Message msg) {
                String json = (String)msg.obj;
                int mode = msg.arg1;
                Log.i("jjj", "json " + json);
                // A null or empty reply is dropped silently.
                if (json!=null && json.length()>0) {
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        // optInt gives 0 when "status" is absent or not numeric. A reply such as
                        // {"message":"x"} therefore counts as a failure and shows "x".
                        int status = jsonObj.optInt("status");
                        if (status!=1) {
                            String message = jsonObj.optString("message",
                                    activity.getString(R.string.medl_create_acct_failure_message));
                            UBActivity.showMessageDialog(activity, message, null);
                            // goBack steps the web view back a page if it has history, and
                            // otherwise returns to the slideshow.
                            goBack();
                        }
                        else {
                            // optString gives an empty string when the key is absent, so a missing
                            // key lands in the invalid-key branch. That branch leaves the user on
                            // the sign-in page.
                            String customerKey = jsonObj.optString("customer_key");
                            if (customerKey==null||customerKey.length()==0) {
                                UBActivity.showMessageDialog(activity, activity.getString(
                                        R.string.medl_invalid_key_message), null);
                            }
                            else {
                                PropsLoader props = PropsLoader.getProperties(activity);
                                // The key is saved before signinHandler is told, so the receiver
                                // can already read it from the properties.
                                props.setCustomerKey(activity, customerKey);
                                props.save(activity);
                                signinHandler.sendEmptyMessage(0);
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed json is reported as a failure.
                        UBActivity.showMessageDialog(activity,
                                activity.getString(R.string.medl_create_acct_failure_message), null);
                        goBack();
                    }
                }

                // Returning false lets the Handler's own handleMessage run as well. That Handler
                // has no override here.
                return false;
            }
        }), 0, false);
        siwv.setIgnorePrevUrlCheck(true);
        wvFL.addView(siwv.getView());
    }

    /**
     * Allows back button to work from the signin web view while in this view.
     * @return True if in the signin view, false otherwise.
     */
    public boolean goBack() {
        boolean goingBack = false;
        ViewFlipper vf = (ViewFlipper) vg.findViewById(R.id.vf);
        // On the sign-in child with web history, a back press steps one page back and returns
        // true. With no history, it flips to child 0, hides the arrow and still returns true, so
        // the caller treats the press as handled. On the slideshow it returns false.
        if (vf.getDisplayedChild()==1) {
            WebView wv = (WebView) siwv.getView().findViewById(R.id.wv);
            if (wv.canGoBack()) {
                wv.goBack();
            }
            else {
                vf.setDisplayedChild(0);
                backArrowIV.setVisibility(View.GONE);
            }
            goingBack = true;
        }
        return goingBack;
    }
}
