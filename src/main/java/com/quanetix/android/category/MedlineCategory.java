/*
 * Describes the PubMed search category and provides static helpers that recognise Medline citation
 * URLs, extract a PMID from them and rebuild them as HTTP URLs on a given base. The constructor
 * enables the category when an MLC record exists, when the app is the Medline app, or when a JNL
 * or FRU record exists. Only an enabled category gets a baseUrl. The overridden setName ignores
 * its argument except in a ForuCategory, so other instances always carry the fixed PubMed title.
 * baseUrl and the enabled flag go through a Parcel, but iconType does not, so a rebuilt copy
 * starts with default_icon.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.StringTokenizer;

public class MedlineCategory extends ContentCategory {
	private static final String DEFAULT_BASE_URL_APPEND = "apis/";
	public static final String VIEWDB_URL_START = "viewdb://";
	public static final String PMID_PREFIX_1 = "medline/ebm/record/";
	public static final String PMID_PREFIX_2 = "apis/capi/";
	private static final String PMID_PREFIX_NEW = "medline/appcitation/";
	public static final String PMID_RECVIEW_PREFIX = "/medline/citation/";
	
	private String baseUrl = null;
	private IconType iconType = IconType.default_icon;
	private boolean isMedlineEnabled = false;
	
	public MedlineCategory( Context context) {
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		ResourceRec mlcRR = resDB.getResourceByType(context, "MLC");
		 if (mlcRR != null) {
			String rrExtra = mlcRR.getExtra();
			int caretLoc = rrExtra.indexOf('^');
			// The text before any caret is passed in, although the overridden setName replaces it
			// unless this is a ForuCategory.
			setName(caretLoc == -1 ? rrExtra : rrExtra.substring(0, caretLoc));
			isMedlineEnabled = true;
		 }
		 else if (UBActivity.isMedlApp(context)) {
			 setName( "PRIME PubMed Search");
			isMedlineEnabled = true;
		 }
		 else if (resDB.getResourceByType(context, "JNL") != null || resDB.getResourceByType(context, "FRU") != null) { 
			 // Enabled without a call to setName, so the name is left as the superclass set it.
			 isMedlineEnabled = true;
		 }
		
		if (isMedlineEnabled) {
			PropsLoader props = PropsLoader.getProperties(context);
			// Stays null when none of the enabling conditions held.
			baseUrl = props.getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		}
	}

	// For parcelable
	public MedlineCategory(Parcel in){
		super(in);
		baseUrl = in.readString();
		// The flag is stored as the string "true" or "false", matching writeToParcel.
		isMedlineEnabled = in.readString().equals("true");
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
        dest.writeString(baseUrl);
        dest.writeString(isMedlineEnabled?"true":"false");
    }	
	
	public static final Parcelable.Creator<ContentCategory> CREATOR
    = new Parcelable.Creator<ContentCategory>() {
		public ContentCategory createFromParcel(Parcel in) {
			return new MedlineCategory(in);
		}
		
		public ContentCategory[] newArray(int size) {
			return new MedlineCategory[size];
		}
	};
	
	@Override
	protected void setName( String name) {
		// Only a ForuCategory keeps the name it is given.
		if (! (this instanceof ForuCategory)) {
			this.name = "PRIME PubMed Search";
		}
		else {
			this.name = name;
		}
	}
	
	public boolean getMedlineEnabled() {return isMedlineEnabled;}
	
	public String getBaseUrl() {return baseUrl;}
	
	public static boolean isMedlineUrl( String url) {
		// The viewdb scheme must start the URL, but either path prefix may appear anywhere in it.
		return (url.startsWith(VIEWDB_URL_START) || url.contains(PMID_PREFIX_1) || url.contains(PMID_PREFIX_2));
	}

	// Returns the PMID for a viewdb url.
	// This is done in 3 different styles: 
	//    First URL style - PMID appears after the string medline/ebm/record/
	//    Second URL style PMID appears after the string apis/capi/
	//    Third URL style - "viewdb://xxxx&id=xxxx" where the parameter "id" value is the pmid.
	public static String getPMIDFromUrl(String url) {
		// PMID_PREFIX_1 is checked before PMID_PREFIX_2; for
		// ".../medline/ebm/record/12345/abstract" the PMID is "12345", the text between the prefix
		// and the next '/'.
		int i = -1;
		String prefix = "";
		if (url.contains( PMID_PREFIX_1)) { 
			i = url.indexOf(PMID_PREFIX_1); 
			prefix = PMID_PREFIX_1;
		}
		else if (url.contains( PMID_PREFIX_2)) { 
			i = url.indexOf(PMID_PREFIX_2); 
			prefix = PMID_PREFIX_2;
		}
		String s;
		if (i != -1) {
			i += prefix.length();
			int j = url.indexOf('/',i);
			// For ".../apis/capi/12345?x=1" there is no later '/', so the cut is made at '?',
			// giving "12345"; with neither character the rest of the URL is returned.
			if (j == -1) j = url.indexOf('?',i);	// in case after guid, but no '/' until the query parms
			if (j != -1) {
				s = url.substring(i,j);
			}
			else {
				s = url.substring(i);
			}
		}
		else if (url.startsWith(VIEWDB_URL_START)) {
			// A viewdb URL with neither path prefix falls back to reading its query parameters.
			s = getPMIDFromUrlParams( url);
		}
		else {
			s = null;
		}
		return s;
	}
	
	// Handle a URL that looks like this:
	// viewdb://xxxx&xxxx=xxxx&id=xxxx&xxxx=xxxx 
	// where the value for parameter "id" is the PMID.
	// (note that "pmid" is also allowed in place of "id")
	private static String getPMIDFromUrlParams( String url) {
		Uri uri = Uri.parse( url);
		String query = uri.getQuery();
		if (query != null) {
			StringTokenizer st = new StringTokenizer( query, "&");
			while (st.hasMoreTokens()) {
				String paramStr = st.nextToken();
				StringTokenizer paramST = new StringTokenizer( paramStr, "=");
				// Only pairs that split into exactly two tokens count, so "id=" or "id=1=2" is
				// skipped; for "a=1&pmid=777" the first matching name, case-insensitive, gives
				// "777".
				if (paramST.countTokens() == 2) {
					String param = paramST.nextToken();
					if (param.equalsIgnoreCase("id") || param.equalsIgnoreCase("pmid")) {
						return paramST.nextToken();
					}
				}
			}
		}
		return null;
	}
	

	public static String convertViewDBUrlToHttp( String baseUrl, String urlToConvert) {
		if (isMedlineUrl( urlToConvert)) {
			// Builds base + "medline/ebm/record/" + PMID + "/full_citation"; other URLs come back
			// unchanged.
			return baseUrl + PMID_PREFIX_1 + getPMIDFromUrl(urlToConvert) + "/full_citation";
		}
		return urlToConvert;
	}

	public static String convertViewDBUrlToHttpNew( String baseUrl, String urlToConvert) {
		if (isMedlineUrl( urlToConvert)) {
			// Same as convertViewDBUrlToHttp, but with the app-citation path and no suffix.
			return baseUrl + PMID_PREFIX_NEW + getPMIDFromUrl(urlToConvert);
		}
		return urlToConvert;
	}

	public IconType getIconType() {return iconType;}
	
	public void setIconType( IconType it) {iconType = it;}

	public enum IconType {
		default_icon, notes_citation, favs_citation, favs_search
	}

}
