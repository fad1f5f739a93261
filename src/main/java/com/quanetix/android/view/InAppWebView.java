package com.quanetix.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;

import java.util.Map;

/**
 * A web page shown inside the app (web_with_nav_rl): a WebView that follows links itself, with a
 * progress wheel while a page loads. mailto: and tel: links go to the mail and phone apps. A link
 * handler, if set, is told of each link followed (obj = the URL).
 */
public class InAppWebView {

	private final RelativeLayout rl;
	private final WebView wv;
	private Handler linkHandler = null;

	@SuppressLint("SetJavaScriptEnabled")
	public InAppWebView(final Activity activity, String url) {
		rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
		final View pbrl = rl.findViewById(R.id.progress_wheel_rl);
		wv = (WebView) rl.findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbrl.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pbrl.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Bundle b = new Bundle();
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
				if (linkHandler != null) {
					Message msg = new Message();
					msg.obj = url;
					linkHandler.sendMessage(msg);
				}
				return false;
			}
		});
		if (url != null)
			wv.loadUrl(url);
	}

	public View getView() {
		return rl;
	}

	public WebView getWebView() {
		return wv;
	}

	public void setLinkHandler(Handler linkHandler) {
		this.linkHandler = linkHandler;
	}

	/** The request's headers, one "Name: value" line each. */
	public static String getRequestHeaders(WebResourceRequest request) {
		StringBuilder sb = new StringBuilder();
		Map<String, String> headers = request.getRequestHeaders();
		if (headers != null)
			for (Map.Entry<String, String> e : headers.entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		return sb.toString();
	}
}
