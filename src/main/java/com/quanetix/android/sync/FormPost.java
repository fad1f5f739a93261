package com.quanetix.android.sync;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

/**
 * Form POST whose body may repeat a key (one fav / unfav / note / unnote field per item), which a
 * HashMap of parameters cannot hold.
 */
public class FormPost
{
	private static final String TAG = "FormPost";

	/**
	 * Posts the single-valued params, then each [key, value] pair of repeated, all URL-encoded.
	 * @return the reply body, or "" on any error but an unknown host
	 */
	public static String httpPost(String url, Map<String, String> params, List<String[]> repeated) throws UnknownHostException
	{
		StringBuilder body = new StringBuilder();
		HttpURLConnection conn = null;
		try
		{
			for (Map.Entry<String, String> e : params.entrySet())
				append(body, e.getKey(), e.getValue());
			for (String[] pair : repeated)
				append(body, pair[0], pair[1]);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			in.close();
			return bytes.toString("UTF-8");
		}
		catch (UnknownHostException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			Log.e(TAG, "httpPost: " + e.toString());
			return "";
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void append(StringBuilder body, String key, String value) throws java.io.UnsupportedEncodingException
	{
		if (body.length() > 0)
			body.append('&');
		body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}
}
