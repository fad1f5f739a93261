package com.quanetix.android.view;

import android.os.Handler;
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
 * Registration: name, e-mail, profession and specialty are sent to the server (register/gks, by
 * Authentication), which answers with a new customer key; its Profile goes to the handler (arg1 0,
 * obj the Profile), otherwise the message is shown. In a "reg" app every field is needed; in an
 * optional-registration ("rego") app fields may stay blank.
 */
public class SyncRegisterView extends LinearLayout {
	private final UBActivity activity;
	private final String baseUrl;
	private final Handler syncButtonHandler;
	private final EditText first, last, email, profession, specialty;
	private final TextView messageView;
	private final Button button;

	public SyncRegisterView(UBActivity activity, String baseUrl, Handler syncButtonHandler) {
		super(activity);
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.syncButtonHandler = syncButtonHandler;
		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(R.layout.sync_register_ll, this, true);
		first = (EditText) findViewById(R.id.sync_reg_first_et);
		last = (EditText) findViewById(R.id.sync_reg_last_et);
		email = (EditText) findViewById(R.id.sync_reg_email_et);
		profession = (EditText) findViewById(R.id.sync_reg_profession_et);
		specialty = (EditText) findViewById(R.id.sync_reg_specialty_et);
		messageView = (TextView) findViewById(R.id.sync_reg_msg_tv);
		button = (Button) findViewById(R.id.sync_reg_b);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}

	private static String text(EditText e) {
		return e.getText().toString().trim();
	}

	private void submit() {
		String f = text(first), l = text(last), e = text(email), p = text(profession), s = text(specialty);
		if (!UBActivity.isOptionalRegistrationApp(activity)
				&& (f.length() == 0 || l.length() == 0 || e.length() == 0 || p.length() == 0 || s.length() == 0)) {
			messageView.setText(R.string.register_fill_all_msg);
			return;
		}
		button.setEnabled(false);
		messageView.setText(R.string.registering_msg);
		new Thread(new Authentication(activity, baseUrl, f, l, e, p, s,
				SyncCustomerKeyView.authenticationReply(button, messageView, syncButtonHandler))).start();
	}
}
