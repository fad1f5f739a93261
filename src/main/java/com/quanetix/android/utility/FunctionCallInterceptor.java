package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

/**
 * The "DATAOUT" object a sign-in page's JavaScript reports to (see SignInWebView): the page's
 * serialized form data, then its HTML. The first braced JSON found in them, e.g.
 * {"status":1,"customer_key":"K"}, goes to the result handler (obj = the JSON, arg1 = the flag).
 * A page with no JSON is loaded once more (its URL to the load-URL handler) so that the web view
 * shows it, unless repeated-URL checks are off.
 */
public class FunctionCallInterceptor {

	private final Handler resultHandler;
	private final int flag;
	private final Handler loadUrlHandler;
	private String actionUrl = null;
	private boolean sent = false;
	private boolean ignorePrevUrlCheck = false;

	public FunctionCallInterceptor(Handler resultHandler, int flag, Handler loadUrlHandler) {
		this.resultHandler = resultHandler;
		this.flag = flag;
		this.loadUrlHandler = loadUrlHandler;
	}

	/** The URL of the page about to be read; each new page may send one result. */
	public synchronized void setActionUrl(String url) {
		actionUrl = url;
		sent = false;
	}

	public synchronized void setIgnorePrevUrlCheck(boolean ignore) {
		ignorePrevUrlCheck = ignore;
	}

	@JavascriptInterface
	public synchronized void processFormData(String formData) {
		sendIfJSON(formData);
	}

	@JavascriptInterface
	public synchronized void processHTML(String html) {
		if (!sendIfJSON(html) && !sent && !ignorePrevUrlCheck && actionUrl != null) {
			Message msg = new Message();
			msg.obj = actionUrl;
			loadUrlHandler.sendMessage(msg);
		}
	}

	private boolean sendIfJSON(String text) {
		String json = extractBracedContent(text);
		if (json == null || sent)
			return false;
		sent = true;
		Message msg = new Message();
		msg.obj = json;
		msg.arg1 = flag;
		resultHandler.sendMessage(msg);
		return true;
	}

	/**
	 * The first balanced {...} in the text (braces inside quoted strings don't count), or null if
	 * there is none.
	 */
	public static String extractBracedContent(String text) {
		if (text == null)
			return null;
		int start = text.indexOf('{');
		while (start >= 0) {
			int depth = 0;
			boolean inString = false;
			for (int i = start; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (inString) {
					if (ch == '\\')
						i++;
					else if (ch == '"')
						inString = false;
				} else if (ch == '"') {
					inString = true;
				} else if (ch == '{') {
					depth++;
				} else if (ch == '}' && --depth == 0) {
					return text.substring(start, i + 1);
				}
			}
			start = text.indexOf('{', start + 1);
		}
		return null;
	}
}
