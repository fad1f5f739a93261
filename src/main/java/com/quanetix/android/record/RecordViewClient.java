/*
 * Intercepts the links tapped in a record page and turns each one into a message for the handler
 * registered for a CallbackType, or into an activity launch. shouldOverrideUrlLoading tests the
 * url as a Medline, buy, note, ubjs or searchdb link, in that order, and hands everything else to
 * hitTest, which sorts web, media, phone and mail links from internal ones. Internal links are
 * resolved against the record set through setCurrentRecord: links within the shown record go to
 * new_section and others to new_rec. The static helpers fetch a citation title as JSON, either in
 * a thread or blocking. When no handler is registered for a type, that event is dropped.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordViewClient extends WebViewClient {

	private UBActivity activity;
	private Record curRec = null;
	/**
	 * Replaced by the map passed to the constructor; that map is stored, not copied, so addHandler
	 * also writes into the caller's map.
	 */
	private HashMap<CallbackType, Handler> handlers = new HashMap<CallbackType, Handler>();


	/**
	 * One key per kind of event; each event is sent only to the handler mapped to its key.
	 */
	public enum CallbackType {
		note_edit, new_rec, new_section, navigation, loading_finished, close_dialog
	}

	/**
	 * Besides marking ubjs links, this prefix is put in front of the alert text that carries a
	 * JavaScript result back.
	 */
	final public static String UBJS_PREFIX = "ubjs:";
	final public static String COPY_PREFIX = "ubcopy:"; 
	public static final String TAG = "RecordViewClient";
	public static final String NOTE_PREFIX = "ubnote:";
	public static final String GLIMPSE_PREFIX = "ubglimpse:";
	public static final String FTS_PREFIX = "fts:";
	public static final String SECTIONS_INDEX_PREFIX = "sectionindex";
	/**
	 * One-letter media flags that extractMediaLink appends to a StringBuilder; hitTest compares
	 * the whole builder with FLAG_IS_VIDEO.
	 */
	private static final String FLAG_IS_VIDEO = "v";
	private static final String FLAG_IS_AUDIO = "a";
	public static final String SEARCH_DB_PREFIX = "searchdb:";

	public RecordViewClient(UBActivity activity, HashMap<CallbackType, Handler> handlers) {
		this.activity = activity;
		this.handlers = handlers;
	}

	/**
	 * The current record decides how internal links resolve; with null, each link builds a fresh
	 * Record.
	 */
	public void setCurrentRecord(Record rec) {
		curRec = rec;
	}

	/**
	 * Every path returns true, so the WebView never loads the tapped url itself.
	 */
	public boolean shouldOverrideUrlLoading(WebView wv, String url) {

		// Every occurrence of this marker is stripped before any test, so all the checks below see
		// the url without it.
		url = url.replace("batman:", "");
		// Shared by all branches and final so the asynchronous callbacks can still fill it and
		// send it after this method has returned.
		final Bundle extras = new Bundle();

		boolean callNavHandler = false;
		Log.i("ub", "url: " +  url);

		MedlineCategory mc = new MedlineCategory(activity);
		// With Medline enabled, the title is fetched first and the navigation message is sent only
		// when it arrives; an unreadable reply gives an empty title in the viewcit link.
		if (mc.getMedlineEnabled() && MedlineCategory.isMedlineUrl(url)) {
			final String pmid = MedlineCategory.getPMIDFromUrl(url); 
			if (pmid == null)
				return true;
					
			getCitationTitleFromJSONGivenPMID(activity, mc, pmid,
					new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							String title = (String) msg.obj;
							extras.putString(RecordView.BundleKey.MEDLINE_LINK.name(), "viewcit://?id=" + pmid + "&title=" + title);
							Handler navigationHandler = handlers.get(CallbackType.navigation);
							if (navigationHandler != null) {
								Message msg2 = new Message();
								msg2.setData(extras);
								navigationHandler.sendMessage(msg2);
							}
							return false;
							}
						}));
		} else if (!mc.getMedlineEnabled() && MedlineCategory.isMedlineUrl(url)) {
			Handler navigationHandler = handlers.get(CallbackType.navigation);
			// viewdb links are rewritten to http against the configured base url before
			// WebActivity opens them.
			if (url.startsWith("viewdb://"))
				url = MedlineCategory.convertViewDBUrlToHttpNew(PropsLoader.getProperties(activity).getBaseUrl(activity), url);

			// open the medline link in the web activity
			Intent intent = new Intent();
			intent.setClass(activity, WebActivity.class);
			intent.putExtra(UBActivity.IntentExtraField.url.name(), url);
			intent.putExtra(UBActivity.IntentExtraField.category.name(), mc);
			activity.startActivityForResult(intent, 1);
		} 
		else if (Billing.isBuyUrl(url)) {
			// A non-empty product id from the url overrides the one on a catalog action below.
			final String productIdFromUrl = Billing.getProductIdFromCatalogButton(url);
			Log.i("RecordViewClient", "productIdFromUrl: [" + productIdFromUrl + "]");
				Billing.getInAppActions(activity, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Bundle b = msg.getData();
					int resultCode = msg.arg1;
					// resultCode 1 and 2 each show a no-actions dialog with its own message; any
					// other code reads the action list.
					if (resultCode == 1)
						UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_unbound), null);
					else if (resultCode == 2)
						UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_google), null);
					else {
						ArrayList<InAppAction> actions = b.getParcelableArrayList("ACTION_LIST");
						if (actions != null && actions.size() > 0)
							for (InAppAction iaa : actions) {
								Log.i("jjj", " RecordViewClient iaa: " + iaa.toString());
								// Only the first purchase or catalog action is used; the break
								// stops after one navigation message.
								if (iaa.getType() == InAppAction.InAppActionType.purchase || 
										iaa.getType() == InAppAction.InAppActionType.catalog) {
									if (iaa.getType() == InAppAction.InAppActionType.catalog) {
										if (!productIdFromUrl.equals(""))
											iaa.setProductId(productIdFromUrl);										
									}
									extras.putParcelable(RecordView.BundleKey.BUY_ACTION.name(), iaa);
									Handler t = handlers.get(CallbackType.navigation);
									if (t != null) {
										Message msg2 = new Message();
										msg2.setData(extras);
										t.sendMessage(msg2);
									}
									break;
								}								
						}
					}
					return false;
				}}));
		} else if (Note.isNoteUrl(url)) {
			// The note id is sent both as msg.obj and in extras; it is null when the link has no
			// noteid parameter.
			Uri uri = Uri.parse(url);
			String noteid = uri.getQueryParameter("noteid");
			extras.putString(RecordView.BundleKey.NOTE_ID.name(), noteid);
			Handler notesHandler = handlers.get(CallbackType.note_edit);
			if (notesHandler != null) {
				Message msg = new Message();
				msg.obj = noteid;
				msg.setData(extras);
				notesHandler.sendMessage(msg);
			}
		} else if (isUBJSUrl(url)) {
			// call the named javascript function and hand its result back through alert()
			String jsFunctionToCall = url.substring(url.lastIndexOf(UBJS_PREFIX) + UBJS_PREFIX.length());
			wv.loadUrl("javascript: alert('" + UBJS_PREFIX + "' + " + jsFunctionToCall + "());"); 
		} else if (isSearchDBUrl(url)) {
			Uri uri = Uri.parse(url);
			MedlineDBSavable mdbs = null;
			try {
				// A query that SearchData cannot parse is logged and the link is ignored.
				mdbs = new SearchData(uri.getQuery().toString());
			} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					return true;
			}
			UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), mdbs);
		} else {				
			// Media playing and viewdb conversion are both on here; close_dialog is sent whatever
			// hitTest returns, even with no connection.
			int hitTypeVal = hitTest(activity, wv, url, extras, true, true);
			Handler closehandler = handlers.get(CallbackType.close_dialog);
			if (closehandler != null)
				closehandler.sendMessage(new Message());
		  
			// With 1 the link is already in extras; with 0 it is internal; with -1 the
			// no-connection dialog has been shown and nothing else happens.
			if (hitTypeVal == 1)
				callNavHandler = true;								
			else if (hitTypeVal == 0) {
				if (url.startsWith("img:") || url.startsWith("cat:") || BundleImage.isProperImageUrl(url)) {
					String[] imageLinkInfo = BundleImage.processImageUrl(url);
					// The image info is added only when it has three parts, but navigation is
					// signalled either way.
					if (imageLinkInfo != null && imageLinkInfo.length == 3)
						extras.putStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name(), imageLinkInfo);
					callNavHandler = true;
				} else {
					// split a section link into its record code and anchor
					String recAnchor = "";
					// Anchors other than "#page" ones are split off, so the url is reduced to the
					// record code before IndexRecord is built.
					if (url.contains("#") && !url.contains("#page")) {
						recAnchor = RecordUrl.getAnchorFromURL(url);
						url = RecordUrl.getRecordCodeFromURL(url);
					}
					IndexRecord linkRec = new IndexRecord(
							new RecordUrl(url), null);
					linkRec.setAnchor(recAnchor);
					// Type 2 records open in ExamActivity and return at once, without any
					// navigation or record message.
					if (linkRec.getType(activity) == 2) {
						Intent intent = new Intent();
						intent.setClass(activity, ExamActivity.class);
						intent.putExtra(UBActivity.IntentExtraField.record.name(), linkRec);
						intent.putExtra(UBActivity.IntentExtraField.exam_link.name(), url);
						activity.startActivityForResult(intent, 0);
						return true;
					}

					// With no current record, a Record is created from the url; if none can be
					// created the link is dropped.
					if (curRec == null) {
						Record r = Record.createRecord(activity, url, null, null);
						if (r != null) {
							linkToRecord(r);
						}
					} else if (curRec instanceof IndexRecord) {
						// a link to the record already shown only scrolls to its section
						if (url.startsWith("#") 
								|| url.equals("")) {
							// An empty url left by the split above is rebuilt as "#" plus the
							// anchor, so a bare-anchor link only scrolls.
							linkToSection (url.equals("") ? "#" + recAnchor : url);
						} else {
							IndexRecord ir = (IndexRecord) curRec;
							// A link to the record already shown scrolls to its section instead of
							// reloading it.
							if (!ir.isSameAs(linkRec)) // we're not on the same page
								linkToRecord(linkRec);
							else
								linkToSection(linkRec.section);
						} 
						} else if (curRec instanceof Journal) {
							Journal j = (Journal) curRec;
							// For a journal, the toc part of the url picks the article, which must
							// be a JournalArticle.
							JournalArticle ja = (JournalArticle) j
									.getArticle(new RecordUrl(url).getToc());
							linkToRecord(ja);
					}			
				}
			}
		}

		// Set only by a hitTest result of 1 or by an image link.
		if (callNavHandler) {
			Handler navigationHandler = handlers.get(CallbackType.navigation);
			if (navigationHandler != null) {
				Message msg = new Message();
				msg.setData(extras);
				navigationHandler.sendMessage(msg);
			}									
		}
		return true;
	}

	public void onScaleChanged(WebView view, float oldScale, float newScale) {
	}


	/**
	 * Notifies the loading_finished handler before the default handling.
	 */
	public void onPageFinished(WebView view, String url) {
		Handler t = handlers.get(CallbackType.loading_finished);
		if (t != null)
			t.sendMessage(new Message());

		super.onPageFinished(view, url);
	}


	/**
	 * Sends the record as msg.obj to the new_rec handler.
	 */
	private void linkToRecord(Record linkRec) {
		Handler t = handlers.get(CallbackType.new_rec);
		if (t != null) {
			Message msg = new Message();
			msg.obj = linkRec;
			t.sendMessage(msg);
		}
	}

	/**
	 * Sends the section string as msg.obj to the new_section handler.
	 */
	private void linkToSection(String section) {
		Handler t = handlers.get(CallbackType.new_section);
		if (t != null) {
			Message msg = new Message();
			msg.obj = section;
			t.sendMessage(msg);
		}
	}

	/**
	 * Only the last 8 characters are lower-cased and checked, so "clip.MP3" matches but
	 * "clip.mp3?x=1" does not, since the extension must end the url.
	 */
	public static boolean isAudioFile(String urlString) {
		int len = urlString.length();
		urlString = urlString.substring(len <= 8 ? 0 : len - 8);
		urlString = urlString.toLowerCase();
		return (urlString.endsWith(".mp3") || urlString.endsWith(".ogg") || urlString
				.endsWith(".wav"));
	}

	public static boolean isVideoFile(String urlString) {
		int len = urlString.length();
		urlString = urlString.substring(len <= 8 ? 0 : len - 8);
		urlString = urlString.toLowerCase();
		return (urlString.endsWith(".avi") || urlString.endsWith(".flv")
				|| urlString.endsWith(".mov") || urlString.endsWith(".mpeg")
				|| urlString.endsWith(".mpg") || urlString.endsWith(".mpe") || urlString
				.endsWith(".mp4"));
	}

	/**
	 * Returns the text from the last dot on: "a/b.mp4" gives ".mp4"; with no dot, substring(-1)
	 * throws and "" is returned. The last dot may sit in the host name.
	 */
	public static String getExtension(String urlString) {
		String s = "";
		try {
			s = urlString.substring(urlString.lastIndexOf("."));
		} catch (Exception e) {
		}
		return s;
	}


	/**
	 * Finds the media url behind a link. For mediaview cgi links the
	 * returned page is read and the single link it contains is used.
	 * @return null if no proper media url is found
	 */
	private static String extractMediaLink(String urlstring, StringBuilder returnFlags) {
		// For cgi links the flag is appended before the page is read, so it is set even when null
		// is returned; the page is read in the calling thread.
		if (urlstring.contains("cmd=audio") || urlstring.contains("cmd=video")) {
			if (returnFlags != null)
				returnFlags.append((urlstring.contains("cmd=audio")) ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
			String html = PalmHelper.readUrl(null, urlstring);
			// A page of 400 characters or more, with no href, or with more than one href yields
			// null; '<a href="x.mp3">' yields "x.mp3".
			if (html.length() >= 400)
				return null;
			int linkLoc = html.indexOf("href=\"");
			if (linkLoc == -1)
				return null;
			int lastLinkLoc = html.lastIndexOf("href=\"");
			if (linkLoc < lastLinkLoc)
				return null;
			return html.substring(linkLoc + 6, html.indexOf("\">", linkLoc + 6));
		} else if (isAudioFile(urlstring) || isVideoFile(urlstring)) {
			if (returnFlags != null)
				returnFlags.append(isAudioFile(urlstring) ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
			return urlstring;
		} 
		return null;
	}

	/**
	 * Checks the url to see what the user clicked on
	 * 
	 * @param url
	 * @param extras - receives the link for the navigation handler, may be null
	 * @return 1 if the link was put into extras to be opened elsewhere, 0 if it is
	 *         an internal link, -1 if there is no connection.
	 */
	public static int hitTest(Activity activity, WebView wv, String url, Bundle extras, 
			boolean wantToPlayMedia, boolean convertViewDB) {
		// Starts at -1 and stays there when a web, phone or mail link meets no connection.
		int result = -1;
		WebView.HitTestResult htr = wv.getHitTestResult();

		boolean hasConnectivity = connectivityCheck(activity);

		// Converting viewdb first makes such links take the http branch below.
		if (convertViewDB && url.startsWith("viewdb://"))
			url = MedlineCategory.convertViewDBUrlToHttp(PropsLoader.getProperties(activity).getBaseUrl(activity), url);
				
		if (url.startsWith("http")) {
			if (!hasConnectivity)
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			else {
				StringBuilder returnFlags = new StringBuilder(); // receives the media type flag
				String mediaLink = extractMediaLink(url, returnFlags);
				// The video key is used only when the flag is exactly "v"; any other found media
				// goes under the audio key, and without media the url is a web link, internal or
				// external per UBUrl. With null extras the result is still 1.
				if (extras != null && wantToPlayMedia && mediaLink != null)
					extras.putString(returnFlags.toString().equals(FLAG_IS_VIDEO) ? 
						RecordView.BundleKey.VIDEO_MEDIA_URL.name() : RecordView.BundleKey.AUDIO_MEDIA_URL.name(), 
							mediaLink);
				else if (extras != null)
					extras.putString(UBUrl.useInternalBrowser(activity, url) ? 
							RecordView.BundleKey.INTERNAL_WEB_LINK.name() : 
								RecordView.BundleKey.WEB_LINK.name(), 
								url);
				result = 1;
			}
		} else if (htr.getType() == WebView.HitTestResult.PHONE_TYPE && !url.startsWith("mailto:")) {
			if (!hasConnectivity)
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			else {
				if (extras != null)
					extras.putString(RecordView.BundleKey.PHONE.name(), url);
				result = 1;
			}
		} else if (htr.getType() == WebView.HitTestResult.EMAIL_TYPE || url.startsWith("mailto:")) {
			if (!hasConnectivity)
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			else {
				if (extras != null)
					extras.putString(RecordView.BundleKey.MAILTO.name(), url);
				result = 1;
			}
		} else {
			result = 0;                    
		}
		return result;
	}


	private boolean isUBJSUrl(String url) {
		return url.startsWith(UBJS_PREFIX);
	}

	private boolean isSearchDBUrl(String url) {
		return (url.startsWith(SEARCH_DB_PREFIX));
	}

	/**
	 * Any connection type other than -1 counts as connected.
	 */
	private static boolean connectivityCheck(Activity activity) {
		return (UBActivity.getConnectionType(activity) != -1);

	}

	/**
	 * A second handler for the same type replaces the first.
	 */
	public void addHandler(CallbackType callbackType, Handler handler) {
		handlers.put(callbackType, handler);
	}

	/**
	 * Fetches the title of the citation with the given pmid in a thread
	 * and passes it to postHandler
	 */	
	public static void getCitationTitleFromJSONGivenPMID(Context context, MedlineCategory mc, 
			final String pmid, final Handler postHandler) {
		String url = getCitationTitleUrl(context, mc, pmid);
				
		final Handler postThreadHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					String jsonFromWeb = (String) msg.obj;
					Message msg2 = new Message();
					msg2.obj = getTitleFromJSON(jsonFromWeb);
					postHandler.sendMessage(msg2);         
					return false;
				}
			});
		PalmHelper.getWebDataInThread(url, postThreadHandler);
	}
	/**
	 * Gives the same title as the threaded version, but reads the url blocking in the caller's
	 * thread.
	 */
	public static String getCitationTitleUnthreaded(Context context, MedlineCategory mc, final String pmid) {
		String jsonFromWeb = PalmHelper.readUrl(null, getCitationTitleUrl(context, mc, pmid));
		return getTitleFromJSON(jsonFromWeb);
	}
	/**
	 * Returns "" for null, empty or unparsable JSON, or when TITLE is missing.
	 */
	private static String getTitleFromJSON(String jsonFromWeb) {
		String title = "";
		if (jsonFromWeb != null && jsonFromWeb.length() > 0) {
			try {
				JSONObject obj = new JSONObject(jsonFromWeb);
				title = obj.getString("TITLE");
			} catch (JSONException e) {
			}
		}
		return title;
	}
	private static String getCitationTitleUrl(Context context, MedlineCategory mc, 
			final String pmid) {
		// For pmid 123 the url is the category base url plus "tapi/123?ck=" with the customer key
		// and "&ln=" with the country code resource.
		PropsLoader props = PropsLoader.getProperties(context);
		String custKey = props.getCustomerKey();
		String language = context.getString(R.string.country_code);
		String url = mc.getBaseUrl() + "tapi/" + pmid + "?ck=" + custKey + 
				"&ln=" + language;
		return url; 
	}
	

}
