/*
 * The start's WebView (a Robolectric shadow the driver installs): Robolectric's ShadowWebView loads
 * no page, runs no script and finds no words. This one notes, in order, what the app asks of each web
 * view (a URL or javascript: to load, a page the app built with loadDataWithBaseURL or loadData, a
 * step back in its history), and the words it is to find and the steps through their matches (a new
 * page drops them); the driver then does the browser's part (Driver.browse).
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
	/**
	 * A web view and the URL it is to show (html: the page the app built, with url as its base URL); back: the
	 * history entry a step back was taken to.
	 */
	static class Load {
		final WebView view;
		final String url;
		final String html;
		final boolean back;

		Load(WebView view, String url, String html, boolean back) {
			this.view = view;
			this.url = url;
			this.html = html;
			this.back = back;
		}
	}

	private static final Queue<Load> asked = new ArrayDeque<>();

	@RealObject
	private WebView real;
	/** The words to find in the page (findAllAsync), and the steps taken through their matches since (findNext). */
	String find;
	int findSteps;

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
		if (!url.startsWith("javascript:"))
			newPage();
		ask(new Load(real, url, null, false));
	}

	@Implementation
	@Override
	protected void goBack() {
		int before = getGoBackInvocations();
		super.goBack();
		if (getGoBackInvocations() > before) {
			newPage();
			ask(new Load(real, getOriginalUrl(), null, true));
		}
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		newPage();
		ask(new Load(real, baseUrl, data, false));
	}

	@Implementation
	@Override
	protected void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
		newPage();
		ask(new Load(real, null, data, false));
	}

	/** A new page drops the find of the one before. */
	private void newPage() {
		find = null;
		findSteps = 0;
	}

	@Implementation
	protected void findAllAsync(String find) {
		this.find = find;
		findSteps = 0;
	}

	@Implementation
	protected void findNext(boolean forward) {
		findSteps += forward ? 1 : -1;
	}
}
