package com.quanetix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* sign in/ create account centrals screen <br />
 * */
public class CentralsSignIn extends RelativeLayout {
	
	private Context context;
	private LinearLayout ll;
	private UBActivity activity;
	private SignInWebView msiwv = null;
	private Handler signedInHandler = null;
	private int numButtons = 0;
	
	public static final int HANDLER_FLAG_USE_JSON_MESSAGE = 0;
	public static final int HANDLER_FLAG_CREATE_ACCT = 1;
	public static final int HANDLER_FLAG_SIGN_IN = 2;

	public CentralsSignIn(Context context) {
		super(context);
		this.context = context;
	}
	
	public CentralsSignIn(final UBActivity activity, Handler signedInHandler) {
		super(activity);
		
		this.signedInHandler = signedInHandler;
		
		this.activity = activity;
		this.context = activity.getApplicationContext();
		
		PropsLoader props = PropsLoader.getProperties(activity);
		String baseUrl = props.getBaseUrl(activity);
		getResources().getString(R.string.app_name);

		LayoutInflater li = activity.getLayoutInflater();
		LinearLayout.LayoutParams lllp = 
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		ll = (LinearLayout) li.inflate(R.layout.centrals_sign_in_ll, null);
		
		final LinearLayout centralsButtonsLL = (LinearLayout) ll.findViewById(R.id.centrals_button_group_ll);
		
		// add the main layout view
		this.addView(ll, lllp);

		String bundle_id = activity.getApplicationContext().getPackageName();
		String url = baseUrl + "apis/appinit?bid=" + bundle_id;
		PalmHelper.getWebDataInThread(url, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message inmsg) {
				Message outmsg = new Message();
				String json = (String) inmsg.obj;
				if (json != null) {
					try {
						JSONObject jsonObj = new JSONObject(json);
						String status = jsonObj.getString("status");
						if (status != null && status.equals("1")) {
							
							// show the buttons and actions
							JSONArray jsonActions = (JSONArray) jsonObj.get("action");							
							// numButtons is kept so onConfigurationChanged can reapply the same
							// image rule after rotation; it stays 0 until this response arrives.
							numButtons = jsonActions.length();
							
							// on phones in landscape mode do without the IV unless there is only one button
							// because with more than one the spacing gets wrecked
							if (!UBActivity.getTabMode() &&
								UBActivity.isLandscape(activity) &&
								numButtons != 1) {
								ll.findViewById(R.id.iv).setVisibility(View.GONE);
							}
							
							
							for (int i = 0; i< jsonActions.length(); i++) {
								// the LL just has the button now
								FrameLayout fl = (FrameLayout) li.inflate(R.layout.centrals_sign_in_buttons_fl, null);
								Button b = (Button) fl.findViewById(R.id.centrals_sign_in_b);
								String title = jsonActions.getJSONObject(i).getString("title");
								b.setText(title);
								// Only a title matching "sign in" (any case) gets the first color;
								// every other action gets the second.
								int color = title.equalsIgnoreCase("sign in") ?
									Color.parseColor("#6aa96a") : Color.parseColor("#362dab");
								b.setBackgroundColor(color);
								
								// Each button captures its own url, so every click opens the web
								// view for that action.
								final String url = jsonActions.getJSONObject(i).getString("url");
								b.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										// show the sign in web view on top
										msiwv = new SignInWebView(activity, url, overrideUrlHandler,
												HANDLER_FLAG_USE_JSON_MESSAGE, true);
										// The web view is added last, on top of ll; dismissDialog
										// and overrideUrlHandler rely on it being the final child
										// when they remove it.
										addView(msiwv.getView());
										
									}
								});
								// stick the button in our button LL
								centralsButtonsLL.addView(fl);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				return true;
			}	
		}));
	}

	/** call this function to see if you should show the centrals screen or not
	 *  
	 * @param activity
	 * @return true if should show the centrals screen
	 */
	public static boolean showCentralsSignIn(UBActivity activity) {
		boolean ret = false;

		PropsLoader props = PropsLoader.getProperties(activity);
		String baseUrl = props.getBaseUrl(activity);

		String bundle_id = activity.getApplicationContext().getPackageName();
		String url = baseUrl + "apis/appinit?bid=" + bundle_id;
		try {
			// This is a blocking read on the calling thread, unlike the threaded fetch in the
			// constructor. A failed read, a bad response or any status other than "1" all return
			// false.
			String json = PalmHelper.readUrl(null, url);
			if (json != null) {
				try {
					JSONObject jsonObj = new JSONObject(json);
					String status = jsonObj.getString("status");
					if (status != null && status.equals("1")) {
						ret = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/* dismiss the modal sign in web view and create account dialog
	 * 
	 * @return true if we closed a dialog
	 */
	public boolean dismissDialog() {
		boolean ret = false;
		
		// just be safe and expect there was no dialog if no web view is showing
		if (msiwv != null) {
			// The last child is taken to be the sign-in web view added by a button click.
			removeViewAt(getChildCount()-1);
			msiwv = null;
			this.activity.getSupportActionBar().show();
			ret = true;
		}
		
		return ret;
	}

	/* receives the json result of the sign in / create account web view
	 */
	private Handler overrideUrlHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String json = (String) msg.obj;
			
			// The buttons create the web view with HANDLER_FLAG_USE_JSON_MESSAGE, so the
			// create-account message below only shows if arg1 carries HANDLER_FLAG_CREATE_ACCT.
			int handlerFlag = msg.arg1;
			
			// remove the last view which is the modal dialog
			removeViewAt(getChildCount()-1);
			msiwv = null;
			
			if (json != null && json.length() > 0) {
				try {
					JSONObject jsonObj = new JSONObject(json);
					// A missing or non-numeric status reads as 0 and is handled as a failure.
					int status = jsonObj.optInt("status");
					if (status != 1) {
						if (handlerFlag == HANDLER_FLAG_CREATE_ACCT) {
							UBActivity.showMessageDialog(activity, 
									activity.getString(R.string.medl_create_acct_failure_message), null);
						} else {
							// The server message is shown if present; otherwise the generic
							// sign-in failure text is used.
							String messageStr = jsonObj.optString("message");
							if (messageStr != null && messageStr.length() > 0) {
								UBActivity.showMessageDialog(activity, messageStr, null);
							} else {
								UBActivity.showMessageDialog(activity, 
										activity.getString(R.string.medl_sign_in_failure_message), null);
							}
						}
					} else {
						// save the customer id for when we fetch data from the server
						String customerKey = jsonObj.optString("customer_key"); 
						// A success status is acted on only together with a non-empty customer
						// key.
						if (customerKey != null && customerKey.length() != 0) {

							// save the customer key
							PropsLoader props = PropsLoader.getProperties(activity);
							props.setCustomerKey(activity, customerKey);
							// The key and preview status are saved before signedInHandler is
							// notified, so whatever the handler does next sees them.
							props.setPreviewStatus(3);

							props.save(activity);

							// signedInHandler is null when the one-argument constructor is used,
							// so this path needs the two-argument constructor.
							signedInHandler.sendEmptyMessage(0);

						} else {
							// this should be impossible since we should not have
							// gotten a status==1 with a null customer key
							UBActivity.showMessageDialog(activity, 
									activity.getString(R.string.medl_invalid_key_message), null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Returning false lets the Handler pass the message on to its own handleMessage as
			// well.
			return false;
		}
	});


	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// make sure to NOT do without IV in landscape mode if only one button
		// because the spacing gets wrecked
		if (!UBActivity.getTabMode() &&
			UBActivity.isLandscape(activity) &&
			numButtons != 1) {
			// This matches the rule used when the buttons are first built; with no response yet
			// numButtons is 0, so the image is hidden in phone landscape.
			ll.findViewById(R.id.iv).setVisibility(View.GONE);
		} else {
			ll.findViewById(R.id.iv).setVisibility(View.VISIBLE);
		}
		
		
	}

}
