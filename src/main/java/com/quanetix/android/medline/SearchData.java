/*
 * Holds one Medline search as a map of parameter names to values. The map can be built from an
 * "&"-joined query string, from parallel name and value arrays, or from a Parcel. Keys are always
 * walked in sorted order, so the params string used as key and display text, the request URL and
 * the parcel arrays come out the same for equal maps. A search built from a raw database query
 * keeps that query and uses it as its key. A non-empty title replaces the params string for
 * display, and a spelling message can be kept with an underline span.
 */
package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * This class contains/manages the parameters of a Medline search
 * and its view title.
 **/
public class SearchData extends MedlineDBSavable implements Parcelable {
	/**
	 * Separator between name=value pairs in queries, keys and URLs.
	 */
	private final String URL_PARAMS_DELIM = "&";

	
	/** Parameters and values for this search **/
	private HashMap<String, String> params = new HashMap<String, String>();
	/** Raw database params from query **/
	private String rawDBParams = null;
	private String title = null;
	private SpannableString spellingDisplayString = null;
	/**
	 * -1 for a search built from a plain query string; otherwise the caller supplies it.
	 */
	private int formPage;
	private String keyString;
	
	/**
	 * Rebuilds a SearchData from a parcel that writeToParcel filled.
	 */
	public static final Parcelable.Creator<SearchData> CREATOR
		= new Parcelable.Creator<SearchData>() {
		    @Override
		    public SearchData createFromParcel(Parcel p) {
			return new SearchData(p);
		    }
	
		    @Override
		    public SearchData[] newArray(int size) {
		    	return new SearchData[size];
		    }
		};

	/**
	 * Reads in exactly the order writeToParcel writes: count, names, values, key, raw params,
	 * title, form page, date. Changing one side without the other breaks restored searches.
	 */
	public SearchData(Parcel p) {
		int arrSize = p.readInt();
		String[] pArr = new String[arrSize];
		p.readStringArray(pArr);
		String[] vArr = new String[arrSize];
		p.readStringArray(vArr);
		
		for(int i = 0; i < arrSize; i++) {
			this.params.put(pArr[i], vArr[i]);
		}
		
		this.keyString = p.readString();
		this.rawDBParams = p.readString();
		this.title = p.readString();
		this.formPage = p.readInt();
		this.date = p.readLong();
	}
	
	/**
	 * rawDBParams stays null, so getKeyString returns the sorted params string computed after
	 * parsing.
	 */
	public SearchData(String query) throws ParseException {
		parseQuery(query);
		this.date = System.currentTimeMillis();
		this.formPage = -1;
		this.keyString = this.getParamsString();
	}
	
	public SearchData(String query, long date, int formPage) throws ParseException {
		// Kept so getKeyString returns the query exactly as given rather than the re-sorted form.
		rawDBParams = query;
		parseQuery(query);
		this.date = date;
		this.formPage = formPage;
		this.keyString = this.getParamsString();
	}
	
	/**
	 * Null or empty names are skipped but still advance the value index. For example, names {"a",
	 * "", "b"} with values {"1", "2", "3"} give a=1 and b=3. A null values array gives every kept
	 * name an empty value.
	 */
	public SearchData(String[] params, String[] values, int formPage) throws IllegalArgumentException {
		if(params == null)
			throw new IllegalArgumentException("SearchData() cannot accept null params array");
		if(values != null && params.length != values.length)
			throw new IllegalArgumentException("SearchData() number of values doesn't match the number of params");
		int i = 0;
		for(String param : params) {
			if(param != null && param.length() > 0) {
				this.params.put(param, values == null ? "" : values[i]);
			}
			i++;
		}
		this.date = System.currentTimeMillis();
		this.formPage = formPage;
		this.keyString = this.getParamsString();
	}
	
	private void parseQuery(String query) throws ParseException {
		// StringTokenizer drops empty tokens, so "a=1&&b=2" parses, but "a=" or "a=1=2" throws
		// ParseException at offset 0. Values are stored as given, not URL-decoded, and a repeated
		// name keeps the last value.
		StringTokenizer st = new StringTokenizer(query, URL_PARAMS_DELIM);
	    while(st.hasMoreTokens()) {
	    	String paramStr = st.nextToken();
	    	StringTokenizer paramST = new StringTokenizer(paramStr, "=");
	    	if(paramST.countTokens() != 2) 
	    		throw new ParseException("SearchData.parseQuery(): could " +
	    				"not determine parameter/value pair, query: " + query + ", delimiters: " 
	    				+ URL_PARAMS_DELIM, 0);
	    	String key = paramST.nextToken();
	    	String value = paramST.nextToken(); 
	    	params.put(key, value);
	    }
	}
	
	public String getURL(String baseUrl, String customerKey) {
		// Example: customer key k and params {q: "a b"} give baseUrl + "modmapi?ck=k&q=a+b". Empty
		// values are left out and only values are URL-encoded.
		StringBuilder urlSB = new StringBuilder(baseUrl + "modmapi?");
		urlSB.append(customerKey != null ? ("ck=" + customerKey) : "");
		SortedSet<String> keySet = getParamKeys();
		for(String key : keySet) {
			String value = params.get(key);
			if(value != null && value.length() > 0) {
				urlSB.append(URL_PARAMS_DELIM + key +"="+encode(value));
			}
		}
		return urlSB.toString();
	}
	
	private String getUrlParams() {
		return getUrlParams(null);
	}
	
	/**
	 * A non-null override replaces the search text: "keywords" (Classic) or "subject" (Clinical). Keys are sorted and the trailing "&"
	 * is removed, so {b:2, a:1} gives "a=1&b=2". With no non-empty values the result is "no search
	 * parameters".
	 */
	private String getUrlParams(String keywordsOverrideValue) {
		// create URL parameters to display in title
		StringBuilder sb = new StringBuilder();
		SortedSet<String> keySet = getParamKeys();
		for(String key : keySet) {
			String value = params.get(key);
			// The override applies only to a key already in the map, and it fills such a key even
			// when the stored value is empty.
			if(keywordsOverrideValue != null && (key.equals("keywords") || key.equals("subject")))
				value = keywordsOverrideValue;
			if(value != null && value.length() > 0) {
				sb.append(key + "=" + value + URL_PARAMS_DELIM);
			}
		}
		return sb.length() == 0 ? "no search parameters" :
								sb.toString().substring(0, sb.length() - URL_PARAMS_DELIM.length());
	}
	
	private SortedSet<String> getParamKeys() {
		// A fresh sorted copy, so callers can change params while iterating over it, as
		// clearSearchData does.
		return new TreeSet<String>(params.keySet());
	}
	
	public String getValue(String parameter) {
		return params.get(parameter);
	}
	
	public void setValue(String parameter, String value) {
		params.put(parameter, value);
	}
	
	public boolean hasSearchData() {
        Collection<String> values = params.values();
        for(String value : values) {
        	// True once any value is non-empty; an empty map gives false.
        	if(value != null && value.length() > 0) {
        		return true;
        	}
        }
        return false;
	}
	
	public void clearSearchData() {
		SortedSet<String> keySet = getParamKeys();
		for(String key : keySet) {
			// Names stay with empty values, so URL and params building skip them while the
			// parameter names remain for later setValue or display.
			params.remove(key);
        	params.put(key, "");
		}
	}
	
	/**
	 * The text goes to "subject" for a clinical search and to "keywords" otherwise.
	 */
	public void setMainSearchText(boolean clinical, String newSearchText) {
		params.put(clinical ? "subject" : "keywords", newSearchText);
	}
	
	/**
	 * All required methods to extend MedlineDBSavable.
	 **/
	@Override
	public MedlineDB.SavableType getSavableType() {
		return MedlineDB.SavableType.search;
	}

	@Override
	public String getKeyString() {
		// The raw query, when present, wins over the computed key.
		return this.rawDBParams == null ? keyString : rawDBParams;
	}

	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	@Override
	public String getParamsString() {
		return getUrlParams(null);
	}
	
	public String getParamsString(String searchTextOverrideValue) {
		return getUrlParams(searchTextOverrideValue);
	}

	@Override
	public String getViewKey() {
		// Unlike getDisplayString, an empty non-null title is returned as is.
		return this.title == null ? getUrlParams() : this.title;
	}
	
	@Override
	public int getFormPage() {
		return formPage;
	}

	@Override
	public String getDisplayString() {
		return this.title == null || this.title.length() == 0 ? getUrlParams() : this.title;
	}

	public void setSpellingString(String message, String searchText) {
		if(message == null)
			spellingDisplayString = null;
		else {
			// The underline runs from the first occurrence of searchText to the end of the
			// message, not just over the search text; if it is absent, no span is added.
			int kwLoc = message.indexOf(searchText);
			spellingDisplayString = new SpannableString(message);
			if(kwLoc != -1)
				spellingDisplayString.setSpan(new UnderlineSpan(), kwLoc, message.length(), 0);
		}
	}
	
	public SpannableString getSpellingDisplayString() {
		return spellingDisplayString;
	}
	private static String encode(String param){
		try {
			// On a failure or a null value the input comes back unchanged.
			return URLEncoder.encode(param, "UTF-8");
		} catch(UnsupportedEncodingException e) {			
		} catch(NullPointerException e) {			
		}
		return param;
	}
	
	public static String decode(String encoded) {
	    try {
	        return URLDecoder.decode(encoded, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	    } catch(NullPointerException e) {			
	    }
	    return encoded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// can't store HashMap directly, convert to string arrays with sorted keys
		Set<String> keys = getParamKeys();
		// Parallel arrays in sorted key order; the count written first lets the reader size its
		// arrays before readStringArray.
		String[] pArr = new String[keys.size()];
		String[] vArr = new String[keys.size()];
		int i = 0;
		for(String key : keys) {
			pArr[i] = key;
			vArr[i] = params.get(key);
			i++;
		}
		dest.writeInt(pArr.length);
		dest.writeStringArray(pArr);
		dest.writeStringArray(vArr);
			
		// The stored keyString is written rather than recomputed, so a restored search keeps the
		// key from its construction even if params changed since.
		dest.writeString(this.keyString);
		dest.writeString(this.rawDBParams);
		dest.writeString(this.title);
		dest.writeInt(formPage);
		dest.writeLong(this.date);
	}

}
