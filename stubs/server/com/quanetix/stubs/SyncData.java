/*
 * Stub content server: builds the sync area's sample data from stubs/data/sync: the accounts
 * (customer keys, sign-in names, subscribed titles), the registration inventories, the known app
 * bundles and the general res.db rows.
 */
package com.quanetix.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

class SyncData {
	static void build(SampleData data) throws Exception {
		File dir = new File(data.dir, "sync");
		JSONObject a = read(new File(dir, "accounts.json"));
		JSONArray bundles = a.optJSONArray("bundles");
		for (int i = 0; bundles != null && i < bundles.length(); i++)
			data.bundles.add(bundles.getString(i));
		JSONObject inv = a.optJSONObject("inventories");
		if (inv != null)
			for (Iterator<String> it = inv.keys(); it.hasNext();) {
				String ivid = it.next();
				data.inventories.put(ivid, ints(inv.getJSONArray(ivid)));
			}
		JSONArray accounts = a.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject o = accounts.getJSONObject(i);
			SampleData.Account acc = new SampleData.Account();
			acc.customerKey = o.getString("customer_key").toLowerCase();
			acc.username = o.optString("username");
			acc.password = o.optString("password");
			acc.email = o.optString("email");
			acc.status = o.optString("status", "active");
			acc.titles.addAll(ints(o.optJSONArray("titles")));
			data.accounts.put(acc.customerKey, acc);
		}

		JSONArray res = read(new File(dir, "resources.json")).getJSONArray("resources");
		for (int i = 0; i < res.length(); i++) {
			JSONObject o = res.getJSONObject(i);
			SampleData.Resource r = new SampleData.Resource();
			r.id = o.getInt("id");
			r.type = o.getString("type");
			r.version = o.optInt("version", 1);
			r.extra = o.optString("extra");
			r.title = o.optInt("title", 0);
			r.blob = o.has("base64") ? Base64.getDecoder().decode(o.getString("base64"))
					: o.optString("text").getBytes(StandardCharsets.UTF_8);
			data.resources.add(r);
		}
	}

	static JSONObject read(File f) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	private static List<Integer> ints(JSONArray a) throws Exception {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			out.add(a.getInt(i));
		return out;
	}
}
