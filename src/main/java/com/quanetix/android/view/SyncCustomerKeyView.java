package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.Authentication;

/**
 * Sign-in with a customer key: the key is checked by fetching its profile (Authentication); a good
 * key's Profile goes to the handler (arg1 0, obj the Profile), otherwise the message is shown.
 */
public class SyncCustomerKeyView extends LinearLayout {
	private final UBActivity activity;
	private final String baseUrl;
	private final Handler syncButtonHandler;
	private final EditText keyField;
	private final TextView messageView;
	private final Button button;

	public SyncCustomerKeyView(UBActivity activity, String baseUrl, Handler syncButtonHandler) {
		super(activity);
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.syncButtonHandler = syncButtonHandler;
		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(R.layout.sync_customer_key_ll, this, true);
		keyField = (EditText) findViewById(R.id.sync_ck_et);
		messageView = (TextView) findViewById(R.id.sync_ck_msg_tv);
		button = (Button) findViewById(R.id.sync_ck_b);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String key = keyField.getText().toString().trim();
		if (key.length() == 0) {
			messageView.setText(R.string.enter_customer_key_msg);
			return;
		}
		button.setEnabled(false);
		messageView.setText(R.string.checking_key_msg);
		new Thread(new Authentication(activity, baseUrl, key, authenticationReply(button, messageView, syncButtonHandler))).start();
	}

	/** Authentication's answer: arg1 0 hands the Profile (obj) on to sync, else obj is the message to show. */
	static Handler authenticationReply(final Button button, final TextView messageView, final Handler syncButtonHandler) {
		return new Handler(new Handler.Callback() {
			public boolean handleMessage(Message m) {
				button.setEnabled(true);
				if (m.arg1 == 0) {
					Message out = Message.obtain();
					out.arg1 = 0;
					out.obj = m.obj;
					syncButtonHandler.sendMessage(out);
				}
				else {
					messageView.setText((String) m.obj);
				}
				return true;
			}
		});
	}
}
