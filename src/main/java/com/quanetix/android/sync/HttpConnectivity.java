package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form POSTs to the content server. The URL keeps its own scheme (http or https).
 */
public class HttpConnectivity {

	private static final int TIMEOUT = 30000;

	/**
	 * Posts the parameters, every value URL-encoded, and returns the reply body; "" on any error
	 * other than an unknown host.
	 */
	public static String httpPost(String url, HashMap<String, String> params) throws UnknownHostException {
		return httpPost(url, toPairs(params));
	}

	/**
	 * The same POST with a list of name/value pairs, so one name can be sent several times.
	 */
	public static String httpPost(String url, List<String[]> pairs) throws UnknownHostException {
		try {
			byte[] reply = post(url, pairs);
			return reply == null ? "" : new String(reply, "UTF-8");
		} catch (UnknownHostException uhe) {
			throw uhe;
		} catch (IOException e) {
			Log.e("ub", "HttpConnectivity.httpPost: " + e);
		}
		return "";
	}

	/**
	 * The same POST; the raw reply bytes are copied into buf (at most buf.length, the rest of buf is
	 * left as it is).
	 */
	public static void httpsPost(byte[] buf, String url, HashMap<String, String> params) throws UnknownHostException {
		try {
			byte[] reply = post(url, toPairs(params));
			if (reply != null)
				System.arraycopy(reply, 0, buf, 0, Math.min(buf.length, reply.length));
		} catch (UnknownHostException uhe) {
			throw uhe;
		} catch (IOException e) {
			Log.e("ub", "HttpConnectivity.httpsPost: " + e);
		}
	}

	private static List<String[]> toPairs(HashMap<String, String> params) {
		List<String[]> pairs = new ArrayList<String[]>();
		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet())
				pairs.add(new String[] { e.getKey(), e.getValue() });
		return pairs;
	}

	/** The reply body of a 200 answer, null for any other status. */
	private static byte[] post(String url, List<String[]> pairs) throws IOException {
		StringBuilder body = new StringBuilder();
		for (String[] p : pairs) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(p[0], "UTF-8")).append('=');
			body.append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return PalmHelper.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}


	/**
	 * GETs url into the file f (written whole through a temporary file). False on any error or a
	 * status other than 200.
	 */
	static boolean download(String url, java.io.File f) {
		java.io.File tmp = new java.io.File(f.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return false;
				InputStream in = conn.getInputStream();
				try {
					java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
					try {
						byte[] b = new byte[8192];
						for (int n; (n = in.read(b)) > 0;)
							out.write(b, 0, n);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			f.delete();
			return tmp.renameTo(f);
		} catch (IOException e) {
			Log.e("ub", "HttpConnectivity.download " + url + ": " + e);
			tmp.delete();
			return false;
		}
	}

	/** The list named key of url's JSON reply with status 1 (empty if absent); null on any failure. */
	static JSONArray getList(String url, String key) {
		String reply = PalmHelper.readUrl(null, url);
		try {
			if (reply == null)
				return null;
			JSONObject o = new JSONObject(reply);
			if (o.optInt("status") != 1)
				return null;
			JSONArray a = o.optJSONArray(key);
			return a == null ? new JSONArray() : a;
		} catch (JSONException e) {
			Log.e("sync", "HttpConnectivity.getList " + url + ": " + e);
			return null;
		}
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
