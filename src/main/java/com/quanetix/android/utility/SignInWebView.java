/*
 * Shows sign-in pages in a WebView that starts hidden, and passes what they return to the caller's
 * handler. The WebView exposes a JavaScript bridge named DATAOUT, backed by
 * FunctionCallInterceptor, whose own handler can order a reload of a new url through init. Three
 * API urls are fetched in a background thread instead; braced content in the reply goes to the
 * caller, and anything else falls back to loading the page. When a matching page finishes, its
 * action url is recorded and scripts push the form data and HTML to the bridge while the view
 * stays hidden. prevUrl is kept across page loads so that a repeated finish of the same url shows
 * the page instead.
 */
package com.quanetix.android.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

public class SignInWebView {

	/**
	 * prevUrl is the last matching url whose data was pushed to the bridge; url is the starting
	 * page that setWebViewVisibility reloads.
	 */
	private String prevUrl, url;
	private WebView wv;
	private RelativeLayout rl, pbrl;
	private FunctionCallInterceptor fci;
	/**
	 * When true, every matching page is pushed to the bridge even if it repeats; the same value is
	 * also passed on to the interceptor.
	 */
	private boolean ignorePrevUrlCheck = false;

	@SuppressLint("SetJavaScriptEnabled")
	public SignInWebView(final Activity activity, final String url, final Handler overrideUrlHandler, final int handlerFlag, 
						 final boolean showNav) {
		this.prevUrl = null;
		this.url = url;
		rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
		pbrl = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
		wv = (WebView) rl.findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSavePassword(false);
		wv.getSettings().setSaveFormData(false);
		wv.setVisibility(View.GONE);
		// The interceptor sends a url in msg.obj on this handler, and init loads it into the same
		// WebView.
		fci = new FunctionCallInterceptor(overrideUrlHandler, handlerFlag, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(final Message msg) {
				init(activity, (String) msg.obj);
				return false;
			}
		}));
		wv.addJavascriptInterface(fci, "DATAOUT");
		// For these API urls, braced content in the fetched reply goes to the caller with arg1 set
		// to handlerFlag; if there is none, the page is loaded normally.
		if (url.contains("apis/activate-account") || url.contains("apis/account-signin-api")
				|| url.contains("apis/account-create-api")) {
			Log.i("jjj", "SignInWebView gettingWebData, url: " + url);
			PalmHelper.getWebDataInThread(url, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(final Message msg) {
					String json = FunctionCallInterceptor.extractBracedContent((String) msg.obj);
					if (json != null) {
						Message msg2 = new Message();
						msg2.obj = json;
						msg2.arg1 = handlerFlag;
						overrideUrlHandler.sendMessage(msg2);
					} else init(activity, url); // something went wrong, so reload webview
					return false;
				}
			}));
		} else {
			Log.i("jjj", "SignInWebView calling init, url: " + url);
			init(activity, url);
		}
	}

	/**
	 * Each call loads the url and installs a new client and touch listener, replacing the ones
	 * from any earlier call.
	 */
	private void init(final Activity activity, final String url) {
		wv.loadUrl(url);
		class InAppWVC extends WebViewClient {
			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			}

			@Override
			public void onPageFinished(final WebView wv, final String url) {
				Log.i("jjj", "SignInWebView onPageFinished, url: " + url);
				if (url.endsWith("jop") || url.contains("login-api") || url.contains("apis/account-update")
						|| url.contains("apis/account-signin-api") || url.contains("apis/account-create-api")) {
					if (!ignorePrevUrlCheck) {
						// Example with the same url X finishing three times in a row: the first
						// stores X and pushes data; the second resets prevUrl to null and shows
						// the page; the third pushes data again.
						if (url.equals(prevUrl)) {
							prevUrl = null;
							wv.setVisibility(View.VISIBLE);
							return;
						}
						prevUrl = url;
					}
					fci.setActionUrl(url);
					// The first script relies on a $ function in the page to serialize the form;
					// the second sends the inner HTML of the html element.
					wv.loadUrl(
							"javascript:window.DATAOUT.processFormData(decodeURIComponent($(\"form\").serialize()));");
					wv.loadUrl("javascript:window.DATAOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");					
					wv.setVisibility(View.GONE);
				} else {
					wv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				Bundle b = new Bundle();
				// The mailto and phone values are checked only when hitTest returns 1, and mail is
				// checked first; any other link loads as usual.
				if (RecordViewClient.hitTest(activity, view, url, b, false, false) == 1) {
					String mailto = b.getString(RecordView.BundleKey.MAILTO.name());
					if (mailto != null) {
						UBActivity.emailLaunch(mailto, activity);
						return true;
					}
					String tel = b.getString(RecordView.BundleKey.PHONE.name());
					if (tel != null) {
						UBActivity.phoneLaunch(tel, activity);
						return true;
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		wv.setWebViewClient(new InAppWVC());
		wv.requestFocus(View.FOCUS_DOWN);
		wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// On touch down or up the view takes focus if it lacks it, and returning false
				// leaves the touch to the WebView's own handling.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
	}

	public RelativeLayout getView() {
		return rl;
	}

	public void setIgnorePrevUrlCheck(final boolean to) {
		ignorePrevUrlCheck = to;
		fci.setIgnorePrevUrlCheck(to);
	}

	public void setWebViewVisibility(final int visibility) {
		wv.setVisibility(visibility);
		// Showing the view always reloads the starting url, not the page that was last shown.
		if (visibility == View.VISIBLE) wv.loadUrl(url);
	}
	
	public void goBackInWebView() {
		wv.goBack();
	}
}
