/*
 * Shows a running sync's progress from the messages SyncService sends. bindToSyncService binds to
 * the service with a Messenger whose handler turns those messages into phase text and one overall
 * percentage, and at the end switches the shared button from Cancel to Done. numPhases and phase
 * hold the progress state and are reset on every bind. connection and boundActivity record the
 * current binding so that unbind can leave it and Cancel can reach it. The page helpers put either
 * an escaped plain-text page or a URL into the activity's sync_wv WebView when that view exists.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;

/**
 * The sync screen's progress: phase text, progress bar and the Cancel/Done button, fed by the
 * messages SyncService sends while it syncs, and the page shown below them.
 */
public class SyncView {
	private final TextView textView;
	private final ProgressBar progressBar;
	private final Button button;
	private final Handler doneHandler;

	/**
	 * Both fields are set together on bind and cleared together in unbind; the Cancel listener
	 * reads connection, so a press after unbind does nothing.
	 */
	private SyncServiceConnection connection = null;
	private Activity boundActivity = null;
	/**
	 * numPhases starts at 1 and is never set below 1, because showProgress divides by it.
	 */
	private int numPhases = 1, phase = 0;

	/**
	 * @param done gets a message when the user presses Done after the sync ended
	 */
	public SyncView(TextView textView, ProgressBar progressBar, Button button, Handler done) {
		this.textView = textView;
		this.progressBar = progressBar;
		this.button = button;
		this.doneHandler = done;
		// The bar always shows the whole sync as a percentage, 0 to 100, not the progress of one
		// phase.
		progressBar.setMax(100);
	}

	/**
	 * Starts (or attaches to) the sync of SyncService for this profile. The completion handler gets
	 * arg1 0 when the sync ended normally, else the SyncService.SyncResult ordinal.
	 */
	public void bindToSyncService(final UBActivity activity, Profile p, String baseUrl, final Handler completion) {
		// Leaving any earlier binding first means a second call replaces it instead of leaving two
		// bindings open.
		unbind(activity);
		numPhases = 1;
		phase = 0;
		progressBar.setProgress(0);
		Messenger messenger = new Messenger(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message m) {
				switch (m.what) {
				case SyncService.MSG_SET_SYNC_TEXT:
					String text = m.getData().getString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name());
					if (text != null)
						setText(text);
					break;
				case SyncService.MSG_SET_NUM_PHASES:
					// A count of zero or less from the service is treated as one phase, which
					// keeps the division in showProgress defined.
					numPhases = Math.max(1, m.arg1);
					phase = 0;
					showProgress(0, 1);
					break;
				case SyncService.MSG_SET_PHASE:
				case SyncService.MSG_ADVANCE_PHASE:
					// Setting and advancing both take the phase index from arg1 as sent; progress
					// inside the new phase restarts at 0.
					phase = m.arg1;
					showProgress(0, 1);
					break;
				case SyncService.MSG_SET_PROGRESS_IN_PHASE:
					showProgress(m.arg1, m.arg2);
					break;
				case SyncService.MSG_UNREGISTER_CLIENT:
				case SyncService.MSG_FAIL:
					// An unregister counts as a normal end and is reported as 0; only MSG_FAIL
					// carries a SyncResult ordinal in arg1.
					int code = m.what == SyncService.MSG_FAIL ? m.arg1 : 0;
					unbind(activity);
					showDone();
					Message done = Message.obtain();
					done.arg1 = code;
					completion.sendMessage(done);
					break;
				}
				return true;
			}
		}));
		connection = new SyncServiceConnection(messenger, p, activity.getString(R.string.base_data_dir), baseUrl);
		boundActivity = activity;
		// BIND_AUTO_CREATE starts SyncService if it is not already running; the connection then
		// drives the sync.
		activity.bindService(new Intent(activity, SyncService.class), connection, Context.BIND_AUTO_CREATE);

		button.setText(R.string.cancel);
		button.setEnabled(true);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (connection != null) {
					connection.requestCancel();
					button.setEnabled(false);
				}
			}
		});
	}

	private void showProgress(int prog, int max) {
		// A maximum of zero or less counts as 1, so the division below cannot fail.
		if (max <= 0)
			max = 1;
		// Phases count as equal shares, and long arithmetic keeps prog * 100 from overflowing.
		// Example: 4 phases, phase 1, 30 of 60 gives (100 + 3000 / 60) / 4 = 150 / 4 = 37.
		int p = (int) ((phase * 100L + Math.min(prog, max) * 100L / max) / numPhases);
		// The cap holds when the service sends a phase index at or past numPhases.
		progressBar.setProgress(Math.min(100, p));
	}

	private void showDone() {
		progressBar.setProgress(100);
		button.setText(R.string.sync_done);
		button.setEnabled(true);
		// This replaces the Cancel listener, so from now on the button only reports Done.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doneHandler.sendEmptyMessage(0);
			}
		});
	}

	/** Leaves the service; nothing happens when not bound. */
	public void unbind(Activity activity) {
		// The binding is left on the activity recorded at bind time, not on the one passed in.
		if (connection != null && boundActivity != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// registered; the exception is dropped and the fields are still cleared.
				boundActivity.unbindService(connection);
			} catch (IllegalArgumentException e) {
			}
		}
		connection = null;
		boundActivity = null;
	}

	public void setText(String text) {
		textView.setText(text);
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.sync_wv);
	}

	private static void loadText(Activity activity, String text) {
		WebView wv = webView(activity);
		// htmlEncode escapes the text so that markup characters show literally; if the layout has
		// no sync_wv, nothing is loaded.
		if (wv != null)
			wv.loadDataWithBaseURL(null, "<html><body><p>" + TextUtils.htmlEncode(text) + "</p></body></html>",
					"text/html", "UTF-8", null);
	}

	/** The page shown while syncing. */
	public void loadWebViewDefaultHTML(Activity activity) {
		loadText(activity, activity.getString(R.string.sync_default_page_text));
	}

	/** The page shown when the device holds no content yet. */
	public void loadWebViewNoContentHTML(Activity activity) {
		loadText(activity, activity.getString(R.string.sync_no_content_page_text));
	}

	public void setWebViewUrl(Activity activity, String url) {
		WebView wv = webView(activity);
		// A null or empty URL leaves the current page in place.
		if (wv != null && url != null && url.length() > 0)
			wv.loadUrl(url);
	}
}
