/*
 * A feed record filled from the known keys of the given JSON object.
 */
package com.quanetix.android.medline;

import org.json.JSONObject;

public class ForuSavedSearch extends ForuFeed {

	public ForuSavedSearch(JSONObject jo) {
		super();
		init(jo);
	}


}
