/*
 * A process-wide singleton that holds the user's feed profile: two flags plus the lists of journal
 * and saved-search feeds. getProfileFromWeb fetches JSON on a worker thread from the profile URL,
 * or sends empty message 0 when there is no URL. processJSON takes that text, resets the state,
 * rebuilds both lists by feed type and then calls every registered listener. Saved searches are
 * matched by comparing the key=value pairs in a feed's description, after a prefix is removed,
 * with the pairs of a search.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForuProfile {
	private static final String FIELD_TIMELINE_UPDATED = "timeline-updated";
	private static final String FIELD_SEEN_INTRO = "has-seen-foru-intro";
	private static final String FIELD_FEEDS = "feeds";

	public static final int JOURNAL_FEED_TYPE = 3;
	public static final int RELATED_ARTICLES_TYPE = 5;
	public static final int SAVED_SEARCH_TYPE = 6;

	public static interface ForuProfileChangedListener {
		public void onForuProfileChanged(int countUpdatedTimeline, int countUpdatedSaved);
	}

	private static final String TAG = "ForuProfile";
	private static ForuProfile instance;

	private String url = null;
	private boolean hasSeenForuIntro = true;
	private boolean timelineUpdated = true;
	private ArrayList<ForuJournal> journalFeeds = new ArrayList<ForuJournal>();
	private ArrayList<ForuSavedSearch> savedSearchFeeds = new ArrayList<ForuSavedSearch>();
	private MedlineCategory mc;
	/**
	 * Keyed by class name. Only one listener is kept per key, and the first one registered stays.
	 */
	private HashMap<String, ForuProfileChangedListener> changedListenerMap = new HashMap<String, ForuProfileChangedListener>();

	private ForuProfile(Context context, MedlineCategory mc) {

		PropsLoader props = PropsLoader.getProperties(context);
		String ck = props.getCustomerKey();
		String crid = PropsLoader.getCreatorId(context);

		this.mc = mc;
		
		// The URL is set only when Medline is enabled and the customer key is non-empty. While it
		// is null, each getInstance call builds a new instance.
		if (mc.getMedlineEnabled() && ck != null && ck.length() > 0) url = mc.getBaseUrl() + "foru-profile?ck=" + ck + "&ln=en&pl=an&cid=" + crid;
	}

	public static ForuProfile getInstance(Context context) {
		if (instance == null) instance = new ForuProfile(context, new MedlineCategory(context));
		else if(instance.url == null) instance = new ForuProfile(context, new MedlineCategory(context));

		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	public void addListener(String className, ForuProfileChangedListener changedListener) {
		if (!changedListenerMap.containsKey(className)) changedListenerMap.put(className, changedListener);
	}

	public void removeListener(String className) {
		if (changedListenerMap.containsKey(className)) changedListenerMap.remove(className);
	}

	public void getProfileFromWeb(Handler postThreadHandler) {
		Log.i(TAG, "getProfileFromWeb(), url: " + url);
		if (url == null) postThreadHandler.sendEmptyMessage(0);
		else PalmHelper.getWebDataInThread(url, postThreadHandler);
	}

	public void processJSON(Context context, String jsonStr) {
		Log.i(TAG, "jsonStr: " + (jsonStr == null ? "null" : jsonStr));
		try {
			// set these to false and then let's see if there are any affirmations we need to make
			timelineUpdated = false;
			hasSeenForuIntro = false;

			clearJournalFeeds();
			clearSavedSearchFeeds();

			if (jsonStr != null) {
				JSONObject jo = new JSONObject(jsonStr);
				hasSeenForuIntro = jo.has(FIELD_SEEN_INTRO) && jo.getInt(FIELD_SEEN_INTRO) == 1;
				timelineUpdated = jo.has(FIELD_TIMELINE_UPDATED) && jo.getInt(FIELD_TIMELINE_UPDATED) == 1;

				// getJSONArray throws if "feeds" is missing. The catch below handles it, and the
				// flags already parsed are kept.
				JSONArray feedsArr = jo.getJSONArray(FIELD_FEEDS);

				if (feedsArr != null) {
					int ffType;
					int n = feedsArr.length();
					for (int i = 0; i < n; i++) {
						JSONObject feedJO = feedsArr.getJSONObject(i);

						// A feed with no type, an unknown type or type 5 is not added to either
						// list.
						ffType = -1;
						if (feedJO.has(ForuFeed.FIELD_TYPE)) ffType = feedJO.getInt(ForuFeed.FIELD_TYPE);
						switch (ffType) {
							case JOURNAL_FEED_TYPE:
								journalFeeds.add(new ForuJournal(context, mc, feedJO));								
								break;
							case SAVED_SEARCH_TYPE:
								savedSearchFeeds.add(new ForuSavedSearch(feedJO));
								break;
							case RELATED_ARTICLES_TYPE:
								// nothing to do
								break;
						}

					}
				}
			}

		} catch (JSONException e) {
			Log.e(TAG, "ForuProfile.processJSON()-> " + e.getMessage());
			// listeners are still notified below so the reset states are honored
		}

		Set<String> keys = changedListenerMap.keySet();
		
		for (String key : keys) {
			// Every listener receives 0 for both counts, whatever the feeds contain.
			changedListenerMap.get(key).onForuProfileChanged(0, 0);
		}

	}

	// ///// SETTERS AND GETTERS ////////////
	public ArrayList<ForuJournal> getJournalFeeds() {
		return journalFeeds;
	}

	public ArrayList<ForuSavedSearch> getSavedSearchFeeds() {
		return savedSearchFeeds;
	}

	public void clearSavedSearchFeeds() {
		savedSearchFeeds.clear();
	}

	public void clearJournalFeeds() {
		journalFeeds.clear();
	}

	/**
	 * Returns the URL of the first saved-search feed whose every parameter appears in the search
	 * with the same value. Extra search parameters do not block a match. For example,
	 * "MLS-364-term=asthma&db=pm" matches "term=asthma&db=pm&sort=date" but not "term=asthma".
	 * Returns null when no feed matches.
	 */
	public String getSavedSearchFeedUrl(Context context, SearchData sd) {
		// see if we have a saved search feed for this SearchData
		String[] myParams = sd.getParamsString().split("&");
		for (ForuSavedSearch fuss : savedSearchFeeds) {
			if (allParamsExist(toHashMap(fuss.getString(ForuFeed.FIELD_DESCRIPTION).replace("MLS-364-", "").replace("MLC-364-", "").split("&")), toHashMap(myParams))) {
				int feedId = fuss.getInt(ForuFeed.FIELD_ID);
				return ForuCategory.getForuFeedUrlWithFeedId(context, feedId, mc);
			}
		}
		return null;
	}

	/**
	 * Uses the same matching rule as getSavedSearchFeedUrl. If several feeds match, the last one's
	 * count wins, and the result is 0 when none match.
	 */
	public int getCountByDescription(String description) {
		int realCount = 0;

		String[] myParams = description.split("&");
		for (ForuSavedSearch fuss : savedSearchFeeds) {
			if (allParamsExist(toHashMap(fuss.getString(ForuFeed.FIELD_DESCRIPTION).replace("MLS-364-", "").replace("MLC-364-", "").split("&")), toHashMap(myParams))) {
				realCount = fuss.getInt(ForuFeed.FIELD_UPDATED_COUNT);
			}
		}
		return realCount;
	}

	/**
	 * Skips, with a log, any part that does not split into exactly two pieces. "a=b=c" gives three
	 * pieces and "a=" gives one, so both are dropped. For a duplicate key the later value wins.
	 */
	private HashMap<String, String> toHashMap(String[] params) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] keyValue;
		for (int i = 0; i < params.length; i++) {
			keyValue = params[i].split("=");
			if (keyValue.length == 2) map.put(keyValue[0], keyValue[1]);
			else Log.e(TAG, "toHashMap()-> incorrect amount of parts in keyValue-> " + keyValue.length);
		}
		return map;
	}

	/**
	 * An empty feed map matches any search.
	 */
	private boolean allParamsExist(HashMap<String, String> feedParams, HashMap<String, String> searchParams) {
		String v;
		for (String k : feedParams.keySet()) {
			v = feedParams.get(k);
			if (!v.equals(searchParams.get(k))) return false;

		}

		return true;
	}

	public void setUpdatedCountZeroByDescription(String description) {
		// Turns '^' into '&' and adds the "MLS-364-" prefix, then compares case-insensitively with
		// the full stored description. For example, "term=x^db=y" matches "MLS-364-term=x&db=y".
		// Every matching feed has its count zeroed, but only if its count key was loaded.
		String s = "MLS-364-" + description.replace("^", "&");
		int index = 0;
		for (ForuSavedSearch search : savedSearchFeeds) {
			if (search.getString(ForuFeed.FIELD_DESCRIPTION).equalsIgnoreCase(s)) {
				savedSearchFeeds.get(index).setInt(ForuFeed.FIELD_UPDATED_COUNT, 0);
			}
			index++;
		}
	}

	/**
	 * Counts the saved-search feeds whose updated count is positive; it does not add the counts
	 * together.
	 */
	public int getTotalUpdatedForFavorites() {
		int counter = 0;
		for (ForuSavedSearch search : savedSearchFeeds) {
			if (search.getInt(ForuFeed.FIELD_UPDATED_COUNT) > 0) counter++;
		}
		return counter;
	}

	/**
	 * Counts the journal feeds whose updated count is positive, the same way as for saved
	 * searches.
	 */
	public int getTotalUpdatedForU() {
		int counter = 0;
		for (ForuJournal journal : journalFeeds) {
			if (journal.getInt(ForuFeed.FIELD_UPDATED_COUNT) > 0) counter++;
		}
		return counter;
	}

	public boolean getTimelineUpdated() {
		return timelineUpdated;
	}

	public void setTimelineUpdated(boolean timelineUpdated) {
		this.timelineUpdated = timelineUpdated;
	}

	public boolean getHasSeenForuIntro() {
		return hasSeenForuIntro;
	}

	public void setHasSeenForuIntro(boolean hasSeenForuIntro) {
		this.hasSeenForuIntro = hasSeenForuIntro;
	}

}
