/*
 * The start's WebView (a Robolectric shadow the driver installs): Robolectric's ShadowWebView loads
 * no page and runs no script. This one notes, in order, what the app asks of each web view (a URL
 * or javascript: to load, a step back in its history); the driver then does the browser's part
 * (Driver.browse).
 */
package com.quanetix.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

@Implements(WebView.class)
public class DriverWebView extends ShadowWebView {
	/** A web view and the URL it is to show; back: the history entry a step back was taken to. */
	static class Load {
		final WebView view;
		final String url;
		final boolean back;

		Load(WebView view, String url, boolean back) {
			this.view = view;
			this.url = url;
			this.back = back;
		}
	}

	private static final Queue<Load> asked = new ArrayDeque<>();

	@RealObject
	private WebView real;

	static synchronized Load next() {
		return asked.poll();
	}

	private static synchronized void ask(Load l) {
		asked.add(l);
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		ask(new Load(real, url, false));
	}

	@Implementation
	@Override
	protected void goBack() {
		int before = getGoBackInvocations();
		super.goBack();
		if (getGoBackInvocations() > before)
			ask(new Load(real, getOriginalUrl(), true));
	}
}
