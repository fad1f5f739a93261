/*
 * A journal feed built from JSON that also builds its server feed URL from the category's base
 * URL, the customer key, the creator id and its own feed id.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONObject;

public class ForuJournal extends ForuFeed {

	private String url = null;
	private MedlineCategory mCat;

	public ForuJournal(Context context, MedlineCategory mCat, JSONObject jo) {
		super();
		init(jo);
		this.mCat = mCat;

		PropsLoader props = PropsLoader.getProperties(context);
		String ck = props.getCustomerKey();
		String crid = PropsLoader.getCreatorId(context);

		// The URL stays null when the category has Medline disabled. A feed without an id puts -1
		// in fid.
		if (mCat.getMedlineEnabled()) url = mCat.getBaseUrl() + "foru?ck=" + ck + "&ln=en&pl=an&cid=" + crid + "&fid=" + getInt(FIELD_ID) + "&subcmd=get-feed";
	}

	public void getCitationsFromWeb(Handler postThreadHandler) {
		// intentionally does nothing
	}
	
	/**
	 * Returns the server's feed url for this feed.
	 */
	public String getFeedUrl(Context c) {
		return url;
	}
}
