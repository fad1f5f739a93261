/*
 * Syncs favorites in both directions with a server: catalogue records, saved citations and saved
 * searches, plus their tags. sync runs syncUnthreaded on a new thread when a customer key is
 * configured, and then sends empty message 0 to the caller's handler. syncUnthreaded gathers local
 * changes made since the stored last-sync time: deletions become "unfav" items and new favorites
 * become "fav" items, encoded by createTumbler. syncFavorites posts all items in one request. When
 * the server answers with status 1, it removes the server's unfavorites, adds its favorites and
 * reconciles their tags. Only after that does syncUnthreaded clear the sent deletions and advance
 * the last-sync time. A single shared instance holds the database helpers and a UTC date format
 * used both for encoding and for parsing.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncFavorites {
    private static final String TAG = "SyncFavs";
    private static final String API_FAV = "favapi";
    private static final String CMD_FAV = "fav";
    private static final String CMD_UNFAV = "unfav";
    private FavoritesDB fdb;
	private FavoritesDeletedDB ddb;
	private LastFavoritesSyncTime lfst;
	private Context context;
	private String baseUrl, key;
	/**
	 * One pattern serves both the dates written into tumblers and the dates parsed from server
	 * favorites, and both are interpreted in UTC.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * URL-encoded device id. It stays "" if UTF-8 encoding throws.
	 */
	private String clientID;
	
	private static SyncFavorites instance;
	
	public static final String DEFAULT_BASE_URL_APPEND = "apis";
	
	private SyncFavorites(Context context){
		this.context = context;
		this.fdb = new FavoritesDB(context);
		this.ddb = FavoritesDeletedDB.getFavoritesDeletedDB(context);
		this.lfst = LastFavoritesSyncTime.getLastFavoritesSyncTime(context);
        baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
        key = PropsLoader.getProperties(context).getCustomerKey();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// the date time correspondes to UTC
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		clientID = "";
		try {
			clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "SyncFavorites()-> " + e.getMessage());
		}
	}
	
	/**
	 * The instance is created lazily on the first call and keeps that caller's context. Later
	 * calls return it regardless of the context they pass.
	 */
	public static SyncFavorites getSyncFavorites(Context context){
		if(instance == null){
			instance = new SyncFavorites(context);
		}
		
		return instance;
	}
	
	public void sync(final Handler postThreadHandler, final boolean forceInitial){
		new Thread(new Runnable(){
			public void run(){
				// Without a customer key nothing is synced, but the handler is still notified, so
				// callers always get their message.
				String customerKey = PropsLoader.getProperties(context).getCustomerKey();
				if(customerKey != null && customerKey.length() > 0){
					SyncStatus syncStatus = new SyncStatus();
					syncUnthreaded(syncStatus, customerKey, forceInitial);
				}
				if(postThreadHandler != null){
					postThreadHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	} 
	
	/** convert the JSON as InputStream into a string */
    private static String convertString(InputStream in) throws IOException{  
        // readLine strips line terminators and the lines are joined with nothing between them, so
        // a multi-line body comes back as a single line. The underlying stream is closed at the
        // end.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));  
        String line = "";
        String result = "";  
        while ((line = br.readLine()) != null) {  
            result += line;  
        }  
        in.close();  
        return result;  
    } 

	/**
	 * Because the method is synchronized, overlapping syncs on the shared instance run one after
	 * another rather than interleaving.
	 */
	public synchronized void syncUnthreaded(SyncStatus syncStatus, String customerKey, boolean forceInitial){
		HashMap<String, String> postParameters = new HashMap<String, String>();
		ArrayList<String[]> items = new ArrayList<String[]>();
		syncStatus.setText(context.getString(R.string.favorites_sync_msg_1));
        long time = lfst.getLastSync();
        // A full exchange is requested when no sync has happened yet (stored time 0) or when the
        // caller forces it. Either way the server receives initial=true.
        boolean initial = (time == 0 || forceInitial) ? true : false;
        // Taken before local changes are collected, and stored as the new last-sync time only on
        // success.
        long currenttime = System.currentTimeMillis();
        // Each deleted id is sent as its own {"unfav", id} pair.
        ArrayList<String> deleted = ddb.getRecordsAfterDate(time);
        for(int i = 0; i < deleted.size(); i++)
        {
            items.add(new String[]{CMD_UNFAV, deleted.get(i)});
        }
        
        ArrayList<MedlineDBSavable> savables = new ArrayList<MedlineDBSavable>();
        MedlineDB.getDB(context).getSavablesByDate(savables, true, time);
        Iterator<MedlineDBSavable> savableIter = savables.iterator();
        while(savableIter.hasNext()){
        	MedlineDBSavable mdbs = savableIter.next();
        	if(mdbs.getSavableType() == MedlineDB.SavableType.citation){
        		items.add(new String[]{CMD_FAV, createTumbler(mdbs)});
        	}
        	else if(mdbs.getSavableType() == MedlineDB.SavableType.search){
        		// For searches, every "^" in the tumbler built from the key string is replaced by
        		// "&" before sending.
        		String realTumbler = createTumbler(mdbs).replace("^", "&");
        		items.add(new String[]{CMD_FAV, realTumbler});
        	}
        }
                
		Vector<Record> recs = fdb.getRecordsByDate(context, time);
		Iterator<Record> recIter = recs.iterator();
		while(recIter.hasNext()){
			Record rec = recIter.next();
	    	items.add(new String[]{CMD_FAV, createTumbler(rec)});
		}
		// The list order is deletions first, then citation and search favorites, then catalogue
		// records.
		int finalstatus = syncFavorites(postParameters, items, initial, customerKey);
        // Deletions sent are cleared and the sync time advanced only when the server reports
        // status 1; any other result leaves them to be retried.
        if(finalstatus == 1)
        {
        	ddb.removeRecordsBeforeDate(currenttime);
            lfst.setLastSync(currenttime);
    		Log.i(TAG, "Synced Favorites Success");
    		syncStatus.setText(context.getString(R.string.favorites_sync_msg_2));
        }
        else
        	Log.i(TAG, "Synced Favorites FAILURE!!!");
    }
	 
	/**
	 * Returns the server's "status" value, or 0 when the body is empty, has no status or fails to
	 * parse, or when the host is unknown. The caller's map is filled with the fixed command
	 * parameters here.
	 */
	public int syncFavorites(HashMap<String, String> postParameters, ArrayList<String[]> items, boolean initial, String customerKey){
        int result = 0;
		postParameters.put("cmd", API_FAV);
		postParameters.put("clid", clientID);
		postParameters.put("ck", customerKey);
		postParameters.put("subcmd", "sync");
		if(initial)
			postParameters.put("initial", "true");
       
        Log.i(TAG, "syncFavorites base url: " + baseUrl);
        Log.i(TAG, "syncFavorites parameters:");
        Set<String> keys = postParameters.keySet();
        for(String key: keys){
        	// keep the customer key out of the log
        	Log.i(TAG, " " + key + " = " + ("ck".equals(key) ? "***" : postParameters.get(key)));
        }
        for(String[] item: items){
        	Log.i(TAG, " " + item[0] + " = " + item[1]);
        }
        try {
            // returned string format is a JSON of all the returned favorites & unfavorites
            ArrayList<String[]> pairs = new ArrayList<String[]>();
            // Parameters go into a list of pairs, not a map, so that the repeated "fav" and
            // "unfav" keys can all be sent in one request.
            for(String key : keys) pairs.add(new String[]{key, postParameters.get(key)});
            pairs.addAll(items);
            String jsonStr = HttpConnectivity.httpPost(baseUrl, pairs);
            Log.i(TAG, "syncFavs JSON: " + jsonStr);
            Log.i(TAG, "syncFavs JSON size: " + jsonStr.length());
            if(!jsonStr.equals(""))
            {
            	JSONObject jObj = new JSONObject(jsonStr);
        		if(jObj.has("status"))
        			result = jObj.getInt("status");	// 1=success
            	// Server changes are applied only on status 1 and when "favorites_sync" is present
            	// and not null.
            	if(result == 1 && jObj.has("favorites_sync") && !jObj.isNull("favorites_sync"))
            	{
            		JSONObject sync = jObj.getJSONObject("favorites_sync");
                	// Removals run before additions. A JSONException thrown by either method is
                	// caught below and turns the result into 0, so the last-sync time is not
                	// advanced.
                	unfavorites(sync);
                	favorites(sync);

            	}
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = 0;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return result;
	}
	
	private void unfavorites(JSONObject sync) throws JSONException
	{
		
        // The server may send "favorite" as a single object or as an array. Either form is
        // normalized into one JSONArray before the loop.
        if(sync.has("unfavorites")){
            JSONObject unfav = sync.getJSONObject("unfavorites");
            JSONArray unfavs = new JSONArray();
            Object favObj = unfav.get("favorite");
            if(favObj instanceof JSONObject){
            	unfavs.put((JSONObject)favObj);
            }
            else if(favObj instanceof JSONArray){
            	unfavs = (JSONArray)favObj;
            }
            /*This appears to not be doing anything*/
            JSONTokener tokener = new JSONTokener(unfav.toString());
            
            MedlineDB mdb = MedlineDB.getDB(context);
            for(int i = 0; i < unfavs.length(); i++){
            	String[] 	recParams = null;
            	JSONObject	obj = unfavs.getJSONObject(i);
            	String type = obj.getString("type");
            	if(type.equals("FTD"))
            	{
            		int code = obj.getInt("code");
            		int catcode = obj.getInt("catcode");
            		fdb.removeRecord(code);
            		recParams = new String[]{ type, catcode + "" , code + ""};
            	}
            	else if(type.equals("MLU")){
            		String pmid = obj.getInt("code") + "";
            		mdb.deleteSavable(null, MedlineDB.SavableType.citation, pmid, true, false);
            		// Citations are untagged with the fixed category code "364", the same code
            		// createTumbler writes for every citation and search.
            		recParams = new String[]{ type, "364" , pmid + ""};
            	}
            	else if(type.equals("MLS") || type.equals("MLC")){
            		String id = "";
            		if(obj.has("id")){
            			id = obj.getString("id");
            		}
            		String searchKeyString = null;
            		// Only an id with exactly three "-" parts is used, and its third part is the
            		// search key. For example, "MLS-364-k1" gives "k1", while a key containing "-"
            		// splits into more parts and is skipped.
            		String[] idArr = id.split("-");
            		if(idArr.length == 3){
            			searchKeyString = idArr[2];
            		}
            		if(searchKeyString != null){
            			SearchData sd = (SearchData) mdb.getSavable(MedlineDB.SavableType.search, searchKeyString, true);
            			if(sd != null){
            				recParams = FavoritesDB.getRecParamsForTagTable(null, sd);
            				mdb.deleteSavable(sd, MedlineDB.SavableType.search, sd.getKeyString(), true, false);
            			}
            		}
            	}
            	// recParams is still null when the type is unknown or the saved search was not
            	// found.
            	fdb.removeRecFromAllTags(recParams);
            }
        }
	}
	
	/**
	 * Each entry becomes a local favorite wrapped in a FavMedRecord, and its tags are then synced.
	 * Entries of an unknown type, or searches that fail to build, get no FavMedRecord and no tag
	 * sync.
	 */
	private void favorites(JSONObject sync) throws JSONException
	{
		if(sync.has("favorites"))
		{
            JSONObject fav = sync.getJSONObject("favorites");
            JSONArray favs = new JSONArray();
            Object favObj = fav.get("favorite");
            if(favObj instanceof JSONObject){
            	favs.put((JSONObject)favObj);
            }
            else if(favObj instanceof JSONArray){
            	favs = (JSONArray)favObj;
            }
            MedlineDB mdb = MedlineDB.getDB(context);
            for(int i = 0; i < favs.length(); i++){
            	FavMedRecord fmr = null;
            	JSONObject obj = favs.getJSONObject(i);
            	Log.i(TAG, "fav obj: " + obj.toString());
            	String type = obj.getString("type");
            	if(type.equals("FTD")){
            		int code = obj.getInt("code");
            		String title = obj.getString("title");
            		String catname = obj.getString("catname");
            		String d = obj.getString("date");
            		long time = 0;
            		try {
            			// A date that does not match "yyyy-MM-dd HH:mm:ss" is logged and leaves
            			// time at 0.
            			time = dateFormat.parse(d).getTime();
            		} catch (ParseException e) {
            			e.printStackTrace();
            		}
            		String url = "" + code;
            		Record rec = Record.createRecord(context, url, null, title, time);
            		// A catalogue record is added only if its code is not already stored. Its tags
            		// are synced either way.
            		if(!fdb.containsRecId(code))
            			fdb.addRecord(rec, title, catname);
            		
            		fmr = new FavMedRecord(context, rec);            		
            	}
            	else if(type.equals("MLU")){
            		int pmid = obj.getInt("code");
            		String title = obj.getString("title");
            		String d = obj.getString("date");
            		long time = 0;
            		try {
            			time = dateFormat.parse(d).getTime();
            		} catch (ParseException e) {
            			e.printStackTrace();
            		}
            		Citation cit = new Citation(pmid, title);
            		mdb.saveSavable(cit, true, time + "", false);
            		fmr = new FavMedRecord(context, cit);
            	}
            	else if(type.equals("MLS") || type.equals("MLC")){
            		SearchData searchData = null;
            		String queryMobile = "";
            		String title = "";
            		if(obj.has("querymobile")){
            			queryMobile = obj.getString("querymobile");
            		}
            		if(obj.has("title")){
            			title = obj.getString("title");
            		}
            		try {
            			Log.i(TAG, "creating new searchData, title: " + title + ", queryMobile: " + queryMobile);
						// A search favorite is stamped with the current time. Any date the server
						// sends for it is not read.
						searchData = new SearchData(queryMobile, System.currentTimeMillis(), 0);
						searchData.setTitle(title);
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage());
					}
            		if(searchData != null){
            			mdb.saveSearch(searchData);
            			fmr = new FavMedRecord(context, searchData);
            		}
            		else
            			Log.e(TAG, "MLS -> searchData is null");
            	}
            	if(fmr != null)
            		syncTags(obj, fmr);
            }
		}
	}
	
	/*
	 * needs to be called after the record has been favorited
	 */
	private void syncTags(JSONObject obj, FavMedRecord fmr) throws JSONException
	{
		// Local tags are made to match the server's. If the entry has a non-null "tag" array,
		// local tags missing from it are removed and every server tag is added. For example, local
		// {a, b} and server [b, c] remove a and add [b, c]. An absent, null or "[null]" tag value
		// removes the item from all tags.
		String[] recParams = FavoritesDB.getRecParamsForTagTable(fmr.getRecord(), fmr.getMedlineSavable());
		boolean webTagsEmpty = true;

		if(obj.has("tags") && !obj.isNull("tags"))
		{
			JSONObject tagsObj = obj.getJSONObject("tags");
			if(tagsObj != null && tagsObj.has("tag") && !tagsObj.isNull("tag") && !tagsObj.toString().contains("[null]")){
				webTagsEmpty = false;
				ArrayList<String> tagsFromWeb = new ArrayList<String>();
				// getJSONArray throws when "tag" is not an array. The exception reaches
				// syncFavorites, which then returns 0.
				JSONArray tagsJSONArr = tagsObj.getJSONArray("tag");
				int numTags = tagsJSONArr.length();
				for(int i = 0; i < numTags; i++){
					tagsFromWeb.add(tagsJSONArr.getString(i));
				}
				ArrayList<String> savedTags = TagDialogView.getTagsForFavMedRec(context, fmr);
				ArrayList<String> tagsToRemoveFromDB = new ArrayList<String>();
				for(String tagInDB: savedTags){
					if(!tagsFromWeb.contains(tagInDB)){
						tagsToRemoveFromDB.add(tagInDB);
					}
				}
				fdb.removeRecFromSpecificTags(recParams, tagsToRemoveFromDB);
				fdb.addTagsToDB(recParams, tagsFromWeb);
			}
		}
		if(webTagsEmpty){
			fdb.removeRecFromAllTags(recParams);
		}
	}
	
	/**
	 * The three content-type codes used for saved citations and searches, the same codes
	 * getContentTypeString produces for them.
	 */
	public static ArrayList<String> getMedlContentTypes(){
		ArrayList<String> cts = new ArrayList<String>();
		cts.add("MLU");
		cts.add("MLS");
		cts.add("MLC");
		return cts;
	}
	
	/**
	 * A non-null Record takes precedence over the savable. A search whose params string contains
	 * "st=C" is "MLC", otherwise "MLS". A savable of any other kind, or two nulls, gives
	 * "UNKNOWN_CONTENT_TYPE".
	 */
	public static String getContentTypeString(Record r, MedlineDBSavable mdbs){
		if(r != null){
			return "FTD";
		}
		if(mdbs != null){
			if(mdbs.getSavableType() == MedlineDB.SavableType.citation){
				return "MLU";
			}
			else if(mdbs.getSavableType() == MedlineDB.SavableType.search){
				return mdbs.getParamsString().contains("st=C") ? "MLC" : "MLS";
			}
		}
		
		return "UNKNOWN_CONTENT_TYPE";
	}
	
	/**
	 * Builds "FTD-<catCode>-<id>|<UTC date>|<title>|<tags>", for example
	 * "FTD-12-345|<date>|Title|a,b". A record whose category is not a ContentCategory yields "".
	 */
	public String createTumbler(Record rec){
		String id = "";
		Category cat = rec.getCategory(context);
		if(cat instanceof ContentCategory){
			ContentCategory cc = (ContentCategory)cat;
			Date date = new Date(rec.getTime());
			String tags = getTagsForTumbler(rec);
	        id = 
	        	getContentTypeString(rec, null) + "-" +
	        	cc.getCatCode() + "-" +
	        	rec.id + 
	        	"|" + 	// pipe symbol separates the fields
	        	dateFormat.format(date) + "|" +
	        	rec.getTitle(context) + 
	        	"|" + 	// pipe symbol separates the fields
	        	tags;
		}
        
		return id;
	}
	
	/**
	 * Citations use their PMID and searches use their key string, both under the fixed code 364.
	 * The fields are laid out as in the record overload.
	 */
	public String createTumbler(MedlineDBSavable savable)
	{
		String params = "";
		String type = getContentTypeString(null, savable);
		if(savable.getSavableType() == MedlineDB.SavableType.citation){
			params = ((Citation)savable).getPMID();
			Log.i(TAG, "createTumblr params; " + params);
		} else if (savable.getSavableType() == MedlineDB.SavableType.search){
			params = savable.getKeyString();
			Log.i(TAG, "createTumblr; " + params);
		}
		Date date = new Date(savable.getSaveDate());
		String tags = getTagsForTumbler(savable);
		return type + "-364-" + 	//full text code is always 364
        		params + 
	        	"|" + 	// pipe symbol separates the fields
	        	dateFormat.format(date) + "|" +
	        	savable.getDisplayString() + 
	        	"|" + 	// pipe symbol separates the fields
	        	tags;

	}
	
	/**
	 * Any argument that is not a MedlineDBSavable is cast to Record. Tags are joined with commas
	 * and the trailing comma is removed, so [a, b] gives "a,b" and no tags give "".
	 */
	private String getTagsForTumbler(Object favOrMed){
		FavMedRecord fmr = null;
		if(favOrMed instanceof MedlineDBSavable){
			fmr = new FavMedRecord(context, (MedlineDBSavable) favOrMed);
		} else {
			fmr = new FavMedRecord(context, (Record) favOrMed);
		}
		
		ArrayList<String> tags = TagDialogView.getTagsForFavMedRec(context, fmr);
		String tagsString = "";
		
		for(String tag: tags){
			tagsString += tag + ",";
		}
		
		if(tagsString.length() > 0){
			tagsString = tagsString.substring(0, tagsString.length() - 1);
		}
		
		Log.i(TAG, "tags for tumbler: " + ((tagsString.length() == 0) ? "(none)" : tagsString) );
		return tagsString;
	}
}
