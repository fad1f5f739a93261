/*
 * Runs on a worker thread to get a customer key, either by posting registration details and
 * decrypting the replies or by posting a username and password to the login endpoint. run picks
 * the registration path when firstName is set, else the login path when username is set, else
 * makes no request. A returned string is an error sent to postThreadHandler with arg1 = 1.
 * Otherwise a Profile is built from customerKey and redirectUrl, which the request methods write,
 * and its result decides between arg1 = 0 with the Profile and arg1 = 1 with an error text.
 */
package com.quanetix.android.sync;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Blowfish;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class Authentication implements Runnable {
	private UBActivity activity;
	private String baseUrl;
	private String firstName = null, lastName, email, profession, specialty;
	private String username = null, password;
	private boolean isIAP = false;

	private String customerKey = null; private String redirectUrl = null;
	private Handler postThreadHandler = null;

	public Authentication(UBActivity activity, String baseUrl, String key, Handler postThreadHandler) {
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.customerKey = key;
		this.postThreadHandler = postThreadHandler;
	}
	public Authentication(UBActivity activity, String baseUrl, String firstName, String lastName, String email, String profession, String specialty, Handler postThreadHandler) {
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.profession = profession;
		this.specialty = specialty;
		this.postThreadHandler = postThreadHandler;
	}
	public Authentication(UBActivity activity, String baseUrl, String username, String password, boolean isIAP, Handler postThreadHandler) {
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.username = username;
		this.password = password;
		this.isIAP = isIAP;
		this.postThreadHandler = postThreadHandler;
	}
	public void run() {
		String auth_instructions = null;
		if (firstName != null) {
			auth_instructions = setKeyWithRegistration();
		} else if (username != null) {
			auth_instructions = setKeyWithUserpass();
		}

		// inform the Authentication Activity of exit
		if (postThreadHandler != null) {
			Message msg = new Message();
			if (auth_instructions != null) {
				msg.arg1 = 1;
				msg.obj = new String(auth_instructions);
			} else {
				// Reached when no error string came back, including when neither path ran, as with
				// the key-only constructor whose customerKey goes straight to Profile.
				Profile p = new Profile(activity, baseUrl, customerKey, true, redirectUrl);
				Profile.Result result = p.getResult();
				if (result == Profile.Result.OK || result == Profile.Result.REDIRECT) {
					msg.arg1 = 0;
					msg.obj = p;
				} else {
					String errorMsg = Profile.getResultErrorMessage(activity, result, p.getResponse());
					msg.arg1 = 1;
					msg.obj = new String(errorMsg);
				}

			}
			postThreadHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts the device and inventory ids with the registration fields, decrypts the reply into an
	 * id, then posts again with that id as itid. The second decrypted reply becomes customerKey if
	 * it has 1 to 12 characters. Up to three rounds are tried, and null means success.
	 */
	private String setKeyWithRegistration() {
		String retval = null;
		String BASE_REGISTRATION_URL = PropsLoader.getProperties(activity).getBaseUrl(activity) + "register/gks?";

		HashMap<String, String> idMap = new HashMap<String, String>();
		String inventoryID = UBActivity.getInventoryId(activity);
		String deviceID = UBActivity.getDeviceID(activity);

		idMap.put("iuid", deviceID);
		idMap.put("ivid", inventoryID);
		idMap.put("firstname", firstName);
		idMap.put("lastname", lastName);
		idMap.put("email", email);
		idMap.put("profession", profession);
		idMap.put("specialty", specialty);

		Log.i("ub", "sending inv id url");
		String buffer = "";

		customerKey = null;

		// max tries
		int tryCtr = 0, maxTries = 3;
		while (tryCtr < maxTries) {
			byte[] buf = new byte[200];
			try {
				HttpConnectivity.httpsPost(buf, BASE_REGISTRATION_URL, idMap);
				// decryptCBC is asked for length / 8 blocks, so 202 / 8 gives 25 eight-byte
				// blocks, 200 bytes, leaving the two extra bytes zero for the indexOf(0) cut
				// below.
				byte[] decryptedkey = new byte[buf.length + 2];
				decrypt(buf, decryptedkey, deviceID, inventoryID);
				buffer = new String(decryptedkey);
				// Keeps only the text before the first zero byte.
				buffer = buffer.substring(0, buffer.indexOf(0));

				idMap.put("itid", buffer); // resend with the id returned by the first request
				HttpConnectivity.httpsPost(buf, BASE_REGISTRATION_URL, idMap);
				decrypt(buf, decryptedkey, deviceID, inventoryID);
				buffer = new String(decryptedkey);
				buffer = buffer.substring(0, buffer.indexOf(0));

				// A reply that is empty or 13 characters or longer is not taken as a key, and the
				// loop goes round again.
				if (buffer.length() > 0 && buffer.length() < 13) {
					customerKey = buffer.toLowerCase();
					break;
				}

			} catch (UnknownHostException uhe) {
				// Only the third failed lookup returns the no-connection message; earlier ones
				// just move on to the next try.
				if (tryCtr == maxTries - 1) {
					return activity.getString(R.string.no_connection_short_msg);
				}
			}
			tryCtr++;
		}

		// Three rounds without a valid key give the no-key message.
		if (customerKey == null) {
			retval = activity.getString(R.string.no_key_msg);
		}
		return retval;
	}

	/**
	 * Posts the URL-encoded username, password and partner id and reads the first reply line. A
	 * line starting with "r: " sets redirectUrl; a line starting with ok makes the next line the
	 * customerKey; any other line yields a message only if it mentions an invalid username or
	 * isIAP is set. Non-200 responses and I/O failures return null.
	 */
	private String setKeyWithUserpass() {
		String retval = null, result;
		URL regURL = null;
		HttpURLConnection conn = null;
		LineNumberReader lnr = null;

		try {
			String regStr = baseUrl + "login/ub?";
			Log.i("jjj", "setKeyWithUserpass, url: " + regStr);
			regURL = new URL(regStr);
			String postString = "u=" + java.net.URLEncoder.encode(username, "UTF-8") + "&p=" + java.net.URLEncoder.encode(password, "UTF-8")
					+ "&pt=" + java.net.URLEncoder.encode(UBActivity.getPartnerId(activity), "UTF-8");

			// Casting to HttpsURLConnection fails for a plain http URL, so the connection is
			// opened again as HttpURLConnection.
			try {
				conn = (HttpsURLConnection) regURL.openConnection();
			} catch (ClassCastException cce) {
				conn = (HttpURLConnection) regURL.openConnection();
			}

			// Waits at most 15000 ms, that is 15 seconds, to connect.
			conn.setConnectTimeout(15000);

			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());

			BufferedWriter writer;
			writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(postString);
			writer.flush();
			writer.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				lnr = new LineNumberReader(new InputStreamReader(is));
				result = lnr.readLine();
				Log.i("jjj", "login response: " + result);
				if (result != null && result.length() > 0) {
					if (result.startsWith("r: ")) {
						redirectUrl = result.substring("r: ".length());
					} else if (!result.toLowerCase().startsWith("ok")) {
						String lcResult = result.toLowerCase();
						if (lcResult.contains("invalid") && lcResult.contains("username")) {
							retval = activity.getString(R.string.incorrect_userpass);
						} else if (isIAP){
							retval = activity.getString(R.string.invalid_userpass);
						}
					} else {
						// The key is on the line after the ok line.
						customerKey = lnr.readLine();
					}
				} else {
					retval = "Error: zero response";
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (lnr != null) {
				try {
					lnr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return retval;
	}

	/**
	 * Builds a 56-character key from deviceID followed by customer_key, which the registration
	 * path fills with the inventory id. A longer key is cut to 56 characters; a shorter one is
	 * padded with the start of a fixed text, so 40 characters get 16 padding characters. The key
	 * then drives Blowfish CBC decryption with a fixed IV from input into outputDecrypted.
	 * Exceptions are logged, not thrown, so the caller gets whatever the output buffer holds.
	 */
	public void decrypt(byte[] input, byte[] outputDecrypted, String deviceID, String customer_key) {
		String key = deviceID + customer_key;
		int diff = 56 - key.length();
		if (diff <= 0) {
			key = key.substring(0, 56);
		}
		else if (diff > 0) {
			String extra = ("Northwind Health develops next-generation knowledge management systems for healthcare. The " +
					"company's handheld and Web-based technology platform and information architecture services provide the infrastructure" +
			" and tools to deploy advanced systems for acquiring, managing, and sharing knowledge.").substring(0, diff);
			key += extra;
		}

		try {
			byte[] ivec = (new String("catinhat").getBytes());

			// blowfish decryption cipher
			byte[] bytekey = key.getBytes();
			Blowfish dcCipher = new Blowfish();
			dcCipher.setup(2, bytekey);
			dcCipher.setIV(ivec);
			dcCipher.decryptCBC(input, 0, outputDecrypted, 0, outputDecrypted.length / 8);

			String substr = new String(outputDecrypted).substring(0, 56);

		} catch (Exception e) {
			Log.e("ub", "problem in isOK decryption: " + e);
		}
	}
}
