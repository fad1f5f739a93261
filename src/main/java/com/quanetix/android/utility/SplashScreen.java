/*
 * Sets up a splash screen from the resource record of type "SPL", keeping defaults of 3000 ms, LN
 * and the standard layout when there is no usable record. A usable record marks the splash as
 * custom and supplies its url. setContent either fills the activity with a WebView on that url or
 * with the standard layout. addContent instead lays a WebView over the current content, hides the
 * action bar, and after the duration hides the overlay and shows the bar again.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.Arrays;
import java.util.List;

public class SplashScreen {

	private static final String TAG = "SPL";
	
	public enum When { FG, LN; }

	private int duration;
	private When when;
	private String url;
	private boolean isCustom;
	private RelativeLayout splashRL;
	private WebView splashWV;

	private UBActivity activity;

	public SplashScreen(final UBActivity activity) {
		
		// These defaults remain when there is no record or when its extra value splits into fewer
		// than three parts.
		this.duration = 3000;
		this.when = When.LN;
		this.url = "";
		this.isCustom = false;
		
		this.activity = activity;
		
		ResourceDB resDB = ResourceDB.getResourceDB(activity);
		ResourceRec splRec = resDB.getResourceByType(activity, TAG);
		
		if (splRec != null) {
			// The extra value is read as "when-duration-url", for example "LN-5000-x" gives LN,
			// 5000 ms and url "x". Only the first two "-" split it, so the url may contain "-";
			// with fewer than three parts the defaults are kept. An unknown "when" value makes
			// valueOf throw.
			List<String> SPLValues = Arrays.asList(splRec.getExtra().split("-", 3));
			if (SPLValues.size() < 3) {
				return;
			}
			isCustom = true;
			url = SPLValues.get(2);
			when = When.valueOf(SPLValues.get(0));
			// A duration that is not a number is logged and the default 3000 is kept, while
			// isCustom, url and when have already been set.
			try {
				duration = Integer.parseInt(SPLValues.get(1));
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	public void setContent() {

		if (getIsCustom()) {
			// it's a custom splash screen
			WebView wv = new WebView(activity);
			// The resource cache is cleared before loading, so the page is not served from cached
			// files.
			wv.clearCache(true);
			wv.loadUrl(url);
			activity.setContentView(wv);
		} else {
			// standard splash screen
			activity.setContentView(R.layout.splash_screen_rl);
		}
	}	
	
	/**
	 * Adds to whatever content is already set instead of replacing it, and hides the action bar
	 * for the same span of time.
	 */
	public void addContent() {
		activity.getSupportActionBar().hide();
		splashRL = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
		splashWV = (WebView) splashRL.findViewById(R.id.wv);
		splashWV.loadUrl(getUrl());
		RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		activity.addContentView(splashRL, params);
		// The no-argument Handler binds to the calling thread's looper, so this must run on a
		// thread that has one. For example, a duration of 5000 hides the overlay five seconds
		// later; it is hidden, not removed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				splashRL.setVisibility(View.GONE);
				activity.getSupportActionBar().show();
			}
		}, getDuration()); 
	}
	
	public int getDuration() {
		return duration;
	}

	public When getWhen() {
		return when;
	}
	
	public String getUrl() {
		return url;
	}

	public boolean getIsCustom() {
		return isCustom;
	}

	public void setActivity(final UBActivity ubActivity) {
		this.activity = ubActivity;
	}
}
