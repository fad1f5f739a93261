package com.quanetix.android.glimpse;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Listens for changes of the primary clip and sends its text, as msg.obj, to the clip change
 * handler. Android 10 and later report clip changes only to the app in the foreground.
 */
public class ClipboardManagerWrapper implements ClipboardManager.OnPrimaryClipChangedListener {
	private Context context;
	private ClipboardManager cm;
	private Handler clipChangeHandler = null;

	public ClipboardManagerWrapper(Context context) {
		this.context = context;
		this.cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public void addPrimaryClipChangedListener() {
		cm.addPrimaryClipChangedListener(this);
	}

	public void removePrimaryClipChangedListener() {
		cm.removePrimaryClipChangedListener(this);
	}

	public void setClipChangeHandler(Handler handler) {
		clipChangeHandler = handler;
	}

	public void onPrimaryClipChanged() {
		ClipData clip = cm.getPrimaryClip();
		if (clipChangeHandler == null || clip == null || clip.getItemCount() == 0)
			return;
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		if (text == null || text.length() == 0)
			return;
		Message msg = Message.obtain();
		msg.obj = text.toString();
		clipChangeHandler.sendMessage(msg);
	}
}
