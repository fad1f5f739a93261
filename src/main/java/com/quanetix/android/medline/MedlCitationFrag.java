/*
 * Shows one MEDLINE citation in a WebView, either as the article page with note highlighting and
 * favorite, tag, notes and share buttons, or as a graph drawn from an SVG with proximity and
 * timeline toggles. onCreate reads the citation, category and mode from the arguments, and
 * onCreateView builds the layout for that mode and loads the first URL through processMedlineURL.
 * CitationWebViewClient injects asset scripts after each load, replays stored notes as highlights,
 * and routes every clicked link itself. Some links first fetch a title or probe for a PDF on a
 * background thread before being handed to resultsLinkHandler or opened in a new screen.
 * notesHandler applies note saves and deletes to NotesDB and to the page, while curUrl, shared by
 * both, marks a citation load whose finish still needs handling.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.RecordWebChromeClient;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.RecordView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings( "deprecation" )
public class MedlCitationFrag extends Fragment {
	
	private static final String TAG = "MedlCitationFrag";
	/**
	 * Argument state, set once in onCreate; wv and pbrl are set in onCreateView and used by the
	 * page client and the note calls.
	 */
	private Citation citation;
	private MedlineCategory mCat;
	private UIMode uiMode;
	private WebView wv;
	private RelativeLayout pbrl;
	
	public static final String PARAM_CITATION = "citation";
	public static final String PARAM_MEDL_CAT = "medlCat";
	public static final String PARAM_UI_MODE_ORD = "uiModeOrd";
	private TextView headerTV = null;
	private TextView proximityTV;
	private TextView timelineTV;
	/**
	 * Starts as unset so the first setGraphViewButtons call always differs from it and loads a
	 * graph.
	 */
	private GrapherenceViewType curGVT = GrapherenceViewType.unset;
	/**
	 * When set, link results are posted here as messages (obj is a SearchData, or a Citation with
	 * arg1 holding a UIMode ordinal) instead of opening a new activity.
	 */
	private Handler resultsLinkHandler = null;
	private Handler interceptRequestHandler = null;
	/**
	 * Non-null while a citation page load is pending: onPageStarted shows the progress wheel only
	 * then, and onPageFinished clears it once highlights and the anchor scroll are done;
	 * shouldOverrideUrlLoading also parks a search URL here while the title is fetched.
	 */
	private String curUrl = null;
	/**
	 * Null in grapherence mode, so updateNotes, updateFavoriteAndTagButtons and updateShareButton
	 * are only usable in citation mode.
	 */
	private ViewGroup recButtonsVG;
	private NotesListAdapter notesAdapter;
	private NotesDB ndb;
	
	/**
	 * Message codes: what 0 just acknowledges, 1 saves msg.obj as a note (insert or update), 2
	 * deletes it; every message returns false while no notes database is loaded.
	 */
	protected Handler notesHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean result = false;
			if (ndb != null) {
				Note note = (Note) msg.obj;
				switch (msg.what) {
					case 0:
						result = true;
						break;
					case 1:
						Note.Type noteType;
						// Blue notes are stored as type MBN and every other color as MLU.
						if (note.getColor() == Note.Color.blue) {
							noteType = Note.Type.MBN;
						} else {
							noteType = Note.Type.MLU;
						}
						note.setType(noteType);
						note.setCatcode(MedlineCitationActivity.CATCODE);
						// The PMID must be numeric here, or parseInt throws NumberFormatException.
						note.setCode(Integer.parseInt(citation.getPMID()));
						note.setTitle(citation.getTitle());

						// A database id of -1 marks a note not yet stored; the id returned by
						// addNote is passed to androidHighlight so later color changes and deletes
						// can find the page span by id.
						if (note.getDBID() == -1) {
							int DbId = ndb.addNote(note);
							String jsCall = "javascript: androidHighlight(" + DbId + ", " + "'" + note.getStartLocation() +"', " + note.getLength()
									+ ", " + "'" + note.getColor().name() + "'" + ")";
							wv.loadUrl(jsCall);
							notesAdapter.addNote(note);
						} else {
							String jsCall = "javascript: androidChangeColor(" + note.getDBID() + ", " + "'" + note.getColor().name() + "'" + ")";
							wv.loadUrl(jsCall);
							ndb.updateNote(note);
						}
						// updateNotes rebuilds the adapter from the database and redraws every
						// highlight, so the page matches what was just stored.
						notesAdapter.notifyDataSetChanged();
						updateNotes();
						result = true;
						break;
					case 2:
						// The highlight is removed by its database id before the row is deleted,
						// while the id is still known.
						String jsCall = "javascript: androidUnHighlight(" + note.getDBID() + ")";
						wv.loadUrl(jsCall);
						ndb.removeNote(note);
						updateNotes();
						result = true;
						break;
				}
			}
			return result;
		}
	});


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments every field below stays unset; getInt yields 0 for a missing mode key,
		// which maps to citation_view.
		Bundle args = getArguments();
		if (args!=null) {
			citation = args.getParcelable(PARAM_CITATION);
			mCat = args.getParcelable(PARAM_MEDL_CAT);
			uiMode = UIMode.values()[args.getInt(PARAM_UI_MODE_ORD)];

            // Load the notes databases if we have a notes resource.
			if(UBActivity.hasNotesResource(getContext())) {
                ndb = NotesDB.getInstance(getContext());
            }

            // Stays empty when the PMID is -1 or no notes resource is present.
            ArrayList<Note> citationNotes = new ArrayList<>();
            int pmid = citation.getPMIDInt();
            if(pmid != -1 && ndb != null) {
                citationNotes = ndb.getNotesListByCode(getActivity(), pmid);
            }
            notesAdapter = new NotesListAdapter(getActivity(), citationNotes, null);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Two layouts: grapherence mode adds a custom title row to the toolbar and selects
		// proximity, which loads the first SVG; citation mode wires the record buttons, stores the
		// citation through saveSavable with false (addFavoriteCitation passes true), and loads the
		// citation page.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		LayoutInflater li = activity.getLayoutInflater();
		Citation c = citation;
		boolean isTablet = UBActivity.getTabMode();
		FrameLayout homeFL = null;
		Button homeB;
		ViewGroup vg;
		if (uiMode==UIMode.grapherence_view) {
			vg = (ViewGroup)li.inflate(R.layout.medl_grapherence_web_view, null);
			wv = (WebView)vg.findViewById(R.id.wv);
			wv.getSettings().setBuiltInZoomControls(true);
			wv.getSettings().setDisplayZoomControls(false);
			RelativeLayout rl = (RelativeLayout)li.inflate(R.layout.medl_grapherence_title_rl, null);
			homeFL = (FrameLayout) rl.findViewById(R.id.home_fl);
			homeB = (Button) rl.findViewById(R.id.home_b);
			View customABView = rl;
			Button infoB = (Button) rl.findViewById(R.id.info_b);
			infoB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCat!=null) {
						MedlineActivity.showTipsDialog(getContext(), mCat, "Grapherence\u2122 Help", "graph-help");
					}
				}
			});

			headerTV = (TextView) rl.findViewById(R.id.tv);
			Log.i("jjj", "c.getTitle(): " + c.getTitle());
			headerTV.setText(c.getTitle());
			recButtonsVG = null;
			
			proximityTV = (TextView) vg.findViewById(R.id.proximity_tv);
			proximityTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setGraphViewButtons(GrapherenceViewType.proximity);
				}
			});
			timelineTV = (TextView) vg.findViewById(R.id.timeline_tv);
			timelineTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setGraphViewButtons(GrapherenceViewType.timeline);
				}
			});
			
			RelativeLayout toolbar = (RelativeLayout) vg.findViewById(R.id.toolbar);
			toolbar.addView(customABView);
			// Styles the toggles and loads the proximity graph in one step.
			setGraphViewButtons(GrapherenceViewType.proximity);
		} else {
			vg = (ViewGroup)li.inflate(isTablet ? R.layout.medl_web_view_tablet : R.layout.medl_web_view, null);
			wv = (WebView)vg.findViewById(R.id.wv);

			homeB = (Button) vg.findViewById(R.id.home_b);
			if (isTablet) {
				headerTV = (TextView)vg.findViewById(R.id.toolbar_tv);
			}
			recButtonsVG = ((ViewGroup)vg.findViewById(R.id.rec_buttons_vg));
			proximityTV = null;
			timelineTV = null;

			// Runs before the page client is set, so its JavaScript calls only matter once a page
			// exists; here it mainly sets up the notes button state.
			updateNotes();
			updateFavoriteAndTagButtons();
			updateShareButton();
			
			MedlineDB db = MedlineDB.getDB(getContext());
			db.saveSavable(c, false);
			// Passing true makes a grapherence-looking URL load in place instead of opening
			// another screen.
			processMedlineURL(getCitationUrl(c), true);
			Toolbar toolbar = (Toolbar) vg.findViewById(R.id.toolbar);
			if (toolbar!=null) {
				activity.setSupportActionBar(toolbar);
				ActionBar ab = activity.getSupportActionBar();
				if (ab!=null) {
					ab.setDisplayHomeAsUpEnabled(true);
					ab.setTitle("Citation");
				}
			}
		}
		if(homeB!=null) {
			// On a tablet outside the home activity the home button is wired; otherwise it is
			// hidden, using its FrameLayout wrapper in grapherence mode or the button itself in
			// citation mode.
			boolean isHome = (activity instanceof UBActivity && UBActivity.getIsHomeActivity((UBActivity) activity));
			if (isTablet && !isHome) {
		    	MedlineTabActivity.setHomeOnClickListener(homeB, getActivity());
			} else if (homeFL!=null) {
				homeFL.setVisibility(View.GONE);
			} else if (homeB!=null) {
				homeB.setVisibility(View.GONE);
			}
		}
		pbrl = (RelativeLayout) vg.findViewById(R.id.progress_wheel_rl);

		
		// JavaScript must be on for the injected scripts and the highlight calls; file URLs may
		// not reach other origins or files.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
		wv.getSettings().setAllowFileAccessFromFileURLs(false);
		wv.setWebViewClient(new CitationWebViewClient());
		// The chrome client is given notesHandler, linking note messages from the page to the
		// database updates above.
		wv.setWebChromeClient(new RecordWebChromeClient(getActivity(), null, null, notesHandler, null, null));
		
		// On tablets the header title shows only in landscape.
		if (UBActivity.getTabMode()) {
			showOrHideHeaderTitle(UBActivity.isLandscape(getActivity()));
		}
		  
		return vg;
	}
	
	
	private String getCitationUrl(Citation c) {
		// Example: PMID 123 gives "<base>ncapi/123?ck=<key>".
		String citationUrlTemplate = mCat.getBaseUrl() + "ncapi/" + c.getPMID() + "?ck=" + PropsLoader.getProperties(getContext()).getCustomerKey();
		return citationUrlTemplate;
	}
	
	private String getGrapherenceUrl(Citation c, boolean timeline) {
		// Example for PMID 123: proximity gives "<base>pmidgvo/123.svg?ck=<key>" and timeline
		// "<base>pmidgvo/123.svg?t=d&ck=<key>"; the ".svg" is what getIsGrapherenceUrl later tests
		// for.
		String grapherenceUrlTemplate = mCat.getBaseUrl() + "pmidgvo/" + c.getPMID() + ".svg?" + (timeline ? "t=d&" : "") + "ck=" + PropsLoader.getProperties(getContext()).getCustomerKey();
		return grapherenceUrlTemplate;
	}
	
	
	private static void getPDFLink(final String urlString, final Handler postThreadHandler) {
		// The network probe blocks, so it runs on a new thread; the result (null when no PDF) is
		// delivered on the handler's looper thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String pdfLink = getPDFLink(urlString);
				Message msg = new Message();
				msg.obj = pdfLink;
				postThreadHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Sends HEAD requests and follows 301, 302 and 303 redirects by recursing on the Location
	 * header; a final response keeps the URL only if its content type equals "application/pdf"
	 * exactly, so a type with parameters yields null. A missing Location makes new URL throw
	 * MalformedURLException, an IOException, which like any I/O failure yields null.
	 */
	private static String getPDFLink(String urlString) {
		URL url;
		HttpURLConnection connection = null;
		try {
			url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");
			int responseCode = connection.getResponseCode();
			if(isRedirect(responseCode))
			{
				String location = connection.getHeaderField("Location");
				urlString = getPDFLink(location);
			} else {
				String contentType = connection.getContentType();
				if (!"application/pdf".equals(contentType)) {
					urlString = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			urlString = null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return urlString;
	}

	/**
	 * Only 301, 302 and 303 count as redirects; 200 and every other code do not.
	 */
	private static boolean isRedirect(int statusCode) {
		if (statusCode == HttpURLConnection.HTTP_OK) {
			return false;
		}
		if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
				|| statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
			return true;
		}
		return false;
	}	
	
	
	private boolean processMedlineURL(String url, boolean loadUrlIfGrapherence) {
		boolean success = true;
		if (Citation.isCitationUrl(url)) {
			wv.loadUrl(url);
			curUrl = url;
		} else if (url.startsWith("searchdb://")) {
			Uri uri = Uri.parse(url);
			String query = uri.getQuery();
			SearchData sd = null;
			try {
				sd = new SearchData(query);
			} catch (ParseException pe) {
				Log.e("jjj", "MedlCitationFrag processMedlineURL(String): " + pe.toString());
				success = false;
			}
			if (sd!=null) {
				if (resultsLinkHandler!=null) {
					Message msg = new Message();
					msg.obj = sd;
					resultsLinkHandler.sendMessage(msg);
				} else {
					UBActivity.openMedlineActivity(getActivity(), mCat, sd);
				}
			}
		} else if (getIsGrapherenceUrl(url)) {
			if (loadUrlIfGrapherence) {
				wv.loadUrl(url);
			} else {
				if (resultsLinkHandler!=null) {
					Message msg = new Message();
					// Uses this fragment's citation, not the PMID in the URL.
					msg.obj = citation;
					msg.arg1 = UIMode.grapherence_view.ordinal();
					resultsLinkHandler.sendMessage(msg);
				} else {
					UBActivity.openMedlineActivity(getActivity(), mCat, citation, false, false, null, UIMode.grapherence_view, null);
				}
			}
		} else {
			UBUrl.webLaunch(url.startsWith("web://opurl") ? url.replace("web://opurl?", "") : url, getActivity());
		}
		return success;
	}
	
	public void showOrHideHeaderTitle(boolean showHeaderTitle) {
		// No effect in grapherence mode or when the layout has no header (the phone citation
		// layout).
		if (uiMode != UIMode.grapherence_view && headerTV!=null) {
			headerTV.setVisibility(showHeaderTitle ? View.VISIBLE : View.GONE);
		}
	}
	
	public UIMode getUIMode() {return uiMode;}
	
	public void setResultsLinkHandler(Handler resultsLinkHandler) {
		this.resultsLinkHandler = resultsLinkHandler;
	}
	public void setInterceptRequestHandler(Handler interceptRequestHandler) {
		this.interceptRequestHandler = interceptRequestHandler;
	}
	
	
	/**
	 * Same handoff as in processMedlineURL: a Citation with the mode ordinal in arg1 goes to
	 * resultsLinkHandler, or a new activity opens.
	 */
	private void openGrapherenceLink(Citation c, UIMode uim){
		if (resultsLinkHandler!=null) {
			Message msg = new Message();
			msg.obj = c;
			msg.arg1 = uim.ordinal();
			resultsLinkHandler.sendMessage(msg);
		} else {
			UBActivity.openMedlineActivity(getActivity(), mCat, c, false, false, null, uim, null);
		}
	}
	
	public static String getPMID(String valuesDBUrl) {
		String result = null;
		Uri uri = Uri.parse(valuesDBUrl);
		String query = uri.getQuery();
		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens()) {
			String paramStr = st.nextToken();
			StringTokenizer paramST = new StringTokenizer(paramStr, "=");
			if (paramST.countTokens()==2) {
				String key = paramST.nextToken();
				if (key.equals("id")) {
					result = paramST.nextToken();
					break;
				}				
			}
		}
		return result;
	}
	
	
	/**
	 * Fetches the title on a background thread from "<base>tapi/<pmid>?ck=<key>&ln=<country>" and
	 * posts its TITLE field to postHandler; bad JSON posts "", and a null or empty response posts
	 * nothing, so postHandler is never called then.
	 */
	public static void getCitationTitleFromJSONGivenPMID(Activity activity, MedlineCategory mc, String pmid, final Handler postHandler) {
		PropsLoader props = PropsLoader.getProperties(activity);
		final String custKey = props.getCustomerKey();
		final String language = activity.getString(R.string.country_code);
		String url = mc.getBaseUrl() + "tapi/" + pmid + "?ck=" + custKey + "&ln=" + language;
		Handler postThreadHandler = new Handler( new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String jsonFromWeb = (String)msg.obj;
				if (jsonFromWeb!=null&&jsonFromWeb.length()>0) {
					try {
						JSONObject json = new JSONObject(jsonFromWeb);
		    			String title = json.getString("TITLE");
		        		Message msg2 = new Message();
		        		msg2.obj = title;
		        		postHandler.sendMessage(msg2);
					} catch (JSONException je) {
						Message msg2 = new Message();
		        		msg2.obj = "";
		        		postHandler.sendMessage(msg2);
					}
				}
				return false;
			}
		});
		PalmHelper.getWebDataInThread(url, postThreadHandler);
	}
	
	
	public static boolean getIsGrapherenceUrl(String url) {
		return url.contains(".svg") || url.startsWith("viewdb://grapherence");
	}
	
	private void setGraphViewButtons(GrapherenceViewType gvt) {
		// Reselecting the current type does nothing; otherwise both toggles reset to the
		// unselected colors and the chosen one is inverted, e.g. tapping timeline while on
		// proximity loads the timeline SVG.
		if (gvt!=curGVT) {
			curGVT = gvt;
			proximityTV.setBackgroundResource(R.color.medl_bg_color);
			proximityTV.setTextColor(Color.BLACK);
			timelineTV.setBackgroundResource(R.color.medl_bg_color);
			timelineTV.setTextColor(Color.BLACK);
			int bgColor = ResourcesCompat.getColor(getResources(), R.color.medl_bg_color, null);
			switch (gvt) {
				case proximity:
					proximityTV.setBackgroundColor(Color.BLACK);
					proximityTV.setTextColor(bgColor);
					processMedlineURL(getGrapherenceUrl(citation, false), true);
					break;
				case timeline:
					timelineTV.setBackgroundColor(Color.BLACK);
					timelineTV.setTextColor(bgColor);
					processMedlineURL(getGrapherenceUrl(citation, true), true);
					break;
			}
		}
	}


	/**
	 * The page script builds the text, and the result returns as a JavaScript alert prefixed
	 * "ubcopy:" or "ubnote:" for the chrome client to read.
	 */
	public void onContextualMenuItemClicked(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_copy:
				wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
				break;
			case R.id.action_note:
				wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
				break;
		}
	}

	/**
	 * Reads the whole asset, Base64-encodes it and has the page decode it with atob into a new
	 * script tag in the head, so its quotes and newlines need no escaping inside the javascript:
	 * URL; failures are only logged.
	 */
	private void injectJS(String script) {
		try {
			InputStream inputStream = getContext().getAssets().open(script);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			wv.loadUrl("javascript:(function() {" +
					"var parent = document.getElementsByTagName('head').item(0);" +
					"var script = document.createElement('script');" +
					"script.type = 'text/javascript';" +
					"script.innerHTML = window.atob('" + encoded + "');" +
					"parent.appendChild(script)" +
					"})()");
		} catch (Exception e) {
			Log.e("MedlCitationFrag", e.getMessage());
		}
	}

	/**
	 * Clears every page highlight, redraws them from the database, rebuilds the adapter and
	 * enables the notes button only when this citation has notes. Needs recButtonsVG, so only
	 * citation mode may call it.
	 */
	public void updateNotes() {
		final Context context = getContext();
		String jsCall = "javascript: unHighlightAllNotes()";
		wv.loadUrl(jsCall);

		String jsonForNoteHighlight = getJSONForNoteHighlight();
		if (jsonForNoteHighlight != null) {
			jsCall = "javascript: listNotes('" + jsonForNoteHighlight + "')";
			wv.loadUrl(jsCall);
		}

		NotesDB ndb = NotesDB.getInstance(context);
		int pmidInt = citation.getPMIDInt();
		ArrayList<Note> notes = new ArrayList<>();
		if (pmidInt != -1) {
			notes = ndb.getNotesListByCode(context, pmidInt);
		}
		notesAdapter = new NotesListAdapter(getActivity(), notes, null);
		Button notesB = (Button) recButtonsVG.findViewById(R.id.notes_b);
		notesB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent i = new Intent(activity, NotesActivity.class);
				i.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
				i.putExtra(UBActivity.IntentExtraField.notes_record.name(), "" + citation.getPMID());
				// The request code identifies the notes screen result to the host activity.
				activity.startActivityForResult(i, UBActivity.NOTES_LIST_REQUEST_CODE);
			}
		});
		notesB.setEnabled(notesAdapter.getCount() > 0);
		notesB.setBackgroundResource(notesAdapter.getCount() > 0 ? R.drawable.ic_medl_notes_btn : R.drawable.ic_medl_notes_btn_disabled);
	}
	
	
	public void updateFavoriteAndTagButtons() {
		final Context context = getContext();
		final Button tagB = (Button) recButtonsVG.findViewById(R.id.tag_b);
		final Button favB = (Button) recButtonsVG.findViewById(R.id.favorite_b);
		// Toggles favorite state; removing also clears the tag icon, since removeFavoriteCitation
		// drops the citation from all tags.
		favB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context c = getContext();
				MedlineDB mdb = MedlineDB.getDB(c);
				if (citation.isFavorited(c)) {
					removeFavoriteCitation(c, citation, mdb, tagB, favB, null, false);
				} else {
					addFavoriteCitation(c, citation, mdb, favB, null, false);
				}
			}
		});
		favB.setBackgroundResource(citation.isFavorited(context) ? R.drawable.ic_medl_fav_btn_on : R.drawable.ic_medl_fav_btn_off);

		tagB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				TagDialogView tdv = new TagDialogView(activity, new FavMedRecord(activity, citation));
				tdv.show(activity, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						Context c = getContext();
						MedlineDB mdb = MedlineDB.getDB(c);
						boolean tagged = citation.isTagged(c);
						boolean favorited = citation.isFavorited(c);
						// Tagging a citation that is not a favorite also makes it one.
						if (tagged && !favorited) {
							addFavoriteCitation(c, citation, mdb, favB, null, false);
						}
						tagB.setBackgroundResource(tagged ? R.drawable.ic_medl_tag_btn_on : R.drawable.ic_medl_tag_btn_off);
						return false;
					}
				}));
			}
		});
		tagB.setBackgroundResource(citation.isTagged(context) ? R.drawable.ic_medl_tag_btn_on : R.drawable.ic_medl_tag_btn_off);


		// Tells the calling activity, through RESULT_FIRST_USER and the update_journals_from_web
		// flag, that it should refresh.
		Intent i = new Intent();
		i.putExtra(UBActivity.IntentExtraField.update_journals_from_web.name(), true);
		getActivity().setResult(Activity.RESULT_FIRST_USER, i);
	}
	
	
	public static void addFavoriteCitation(Context c, Citation cit, MedlineDB mdb, View favV, View topFavV, boolean useResultsListImages) {
		mdb.saveSavable(cit, true);
		// Toast title is cut to 50 characters plus "..." only when longer: an 80-character title
		// shows 50 characters and "...", a 30-character one shows whole, and null shows "".
		String title = cit.getTitle() == null ? "" : cit.getTitle();
		String abbrTitle = title.substring(0, Math.min(50, title.length()));
		if (abbrTitle.length()<title.length()) {
			abbrTitle += "...";
		}
		Toast.makeText(c, "\"" + abbrTitle + "\" added to favorites.", Toast.LENGTH_SHORT).show();
		
		// useResultsListImages selects the ImageView icons of the results list instead of this
		// fragment's Button backgrounds; topFavV is optional.
		if (useResultsListImages) {
			((ImageView)favV).setImageResource(R.drawable.btn_medl_results_list_fav_on);
		} else {
			((Button)favV).setBackgroundResource(R.drawable.ic_medl_fav_btn_on);
		}
		if (topFavV!=null) {
			topFavV.setVisibility(View.VISIBLE);
		}
	}
	
	
	public static void removeFavoriteCitation(Context c, Citation cit, MedlineDB mdb, View tagV, View favV, View topFavV, boolean useResultsListImages) {
		// Deletes the saved citation and removes it from every tag, so both the tag and favorite
		// icons turn off.
		mdb.deleteSavable(MedlineDB.SavableType.citation, cit.getKeyString(), true);
		FavoritesDB favDB = new FavoritesDB(c);
		favDB.removeRecFromAllTags(FavoritesDB.getRecParamsForTagTable(null, cit));
		Toast.makeText(c, "Citation removed.", Toast.LENGTH_SHORT).show();
		
		if (useResultsListImages) {
			ImageView tagIV = (ImageView)tagV;
			ImageView favIV = (ImageView)favV;
			tagIV.setImageResource(R.drawable.btn_medl_results_list_tag_off);
			favIV.setImageResource(R.drawable.btn_medl_results_list_fav_off);
		} else {
			Button tagB = (Button)tagV;
			Button favB = (Button)favV;
			tagB.setBackgroundResource(R.drawable.ic_medl_tag_btn_off);
			favB.setBackgroundResource(R.drawable.ic_medl_fav_btn_off);
		}
		if (topFavV!=null) {
			topFavV.setVisibility(View.GONE);
		}
	}
	
	
	public void updateShareButton() {
		Button shareB = (Button) recButtonsVG.findViewById(R.id.share_b);
		shareB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
				// The list is given the dialog it is shown in.
				SocialListView socialView = new SocialListView(activity, citation.getPMID(), citation.hasPDF(), mCat);
				ad.setTitle(R.string.social_choose);
				ad.setView(socialView);
				AlertDialog alert = ad.create();
				socialView.setDialog(alert);
				alert.show();
			}
		});
	}


	/**
	 * Escapes the notes JSON for use inside a single-quoted JavaScript string: backslashes are
	 * doubled first, then quotes escaped, since the other order would double the backslashes just
	 * added. Example: it's becomes it\'s and a\b becomes a\\b. Returns null when the PMID is -1.
	 */
	private String getJSONForNoteHighlight() {
		Context context = getContext();
		NotesDB ndb = NotesDB.getInstance(context);
		int pmidInt = citation.getPMIDInt();
		String notesJSONString = null;
		if (pmidInt != -1) {
		    notesJSONString = ndb.getNotesByCode(context, pmidInt).toString();
			notesJSONString = notesJSONString.replaceAll("\\\\", "\\\\\\\\"); // Escape JavaScript backslashes using another backslash.
			notesJSONString = notesJSONString.replace("'", "\\'"); // Escape JavaScript quotes.
		}
		return notesJSONString;
	}
	
	
	private class CitationWebViewClient extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The wheel replaces the page only for citation loads; graph loads and JavaScript
			// calls keep the WebView visible.
			if (curUrl!=null) {
				wv.setVisibility(View.GONE);
				if (pbrl!=null) {
					pbrl.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			final Context context = getContext();

            // The fragment can be detached by the time a load finishes.
            if (context == null) {
                return;
            }

			// Injected after every load in this order; listNotes, the taphold hook and
			// pageScrollListener below call into these scripts.
			injectJS("notes_an.js");
			injectJS("notes.js");
			injectJS("jquery-1.11.0.min.js");
			injectJS("highlight.js");

			// Highlights are replayed only for a pending citation load with a notes resource and
			// at least one note; otherwise curUrl is cleared here.
			if (curUrl!=null && UBActivity.hasNotesResource(context)) {
				String jsonForNoteHighlight = getJSONForNoteHighlight();
				JSONArray jsonArray = null;
				if (jsonForNoteHighlight != null) {
					try {
						jsonArray = new JSONArray(jsonForNoteHighlight);
					} catch (JSONException e) {}
				}

				if (jsonArray != null && jsonArray.length() > 0) {
					Log.i("MedlCitationFrag", "getJSONFORNOTE: " + jsonForNoteHighlight);
					String jsCall = "javascript: listNotes(" + "'" + jsonForNoteHighlight + "'" + ")";
					wv.loadUrl(jsCall);
					jsCall = "javascript: $(document).taphold(function(event) {alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)));});";
					wv.loadUrl(jsCall);

					// After a 10 ms delay, if the citation has an anchor, curUrl's fragment is set
					// to it (e.g. "x#a" with anchor "b" gives "x#b"), that URL is loaded, and
					// curUrl is cleared so the next finish does not scroll again.
					new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							String anchor = citation.getAnchor();
							if (!anchor.equals("")) {
								if (curUrl.contains("#")) {
									String[] urlParts = curUrl.split("#");
									curUrl = urlParts[0] + "#" + anchor;
								} else {
									curUrl += "#" + anchor;
								}

								wv.loadUrl("javascript: pageScrollListener()");
								wv.loadUrl(curUrl);
								curUrl = null;
							} else {
								wv.loadUrl("javascript: pageScrollListener()");
							}

							return false;
						}
					}).sendEmptyMessageDelayed(0, 10);
				} else {
					curUrl = null;
				}
			}

			wv.setVisibility(View.VISIBLE);
			if (pbrl!=null) {
				pbrl.setVisibility(View.GONE);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("jjj", "citation frag url: " + url);
			final AppCompatActivity activity = (AppCompatActivity)getActivity();
			Bundle bundle = new Bundle();
			int hitTestResult = RecordViewClient.hitTest(activity, view, url, bundle, false, false);
			if (hitTestResult==1) {
				String mailto = bundle.getString(RecordView.BundleKey.MAILTO.name());
				if (mailto!=null) {
					UBActivity.emailLaunch(mailto, activity);
					return true;
				} else {
					String tel = bundle.getString(RecordView.BundleKey.PHONE.name());
					if (tel!=null) {
						UBActivity.phoneLaunch(tel, activity);
						return true;
					}
				}
			}

            if (Note.isNoteUrl(url)) {
                Uri uri = Uri.parse(url);
                String noteid = uri.getQueryParameter("noteid");
                int realNoteid = Integer.parseInt(noteid);
                NotesDB ndb = new NotesDB(activity);
                Note n = ndb.getNoteById(activity, realNoteid);
                NotesView nv = new NotesView(activity, notesHandler, n);
                nv.showNotesDialog(nv);
            } else {
				String pmid = null;
                // The search URL waits in curUrl while the title is fetched, then goes to
                // processMedlineURL with "&TITLE=<title>" appended when a title came back.
                if (url.matches("searchdb://medline.*")) {
                    pmid = getPMID(url);
                    if (pmid != null) {
						curUrl = url;
						getCitationTitleFromJSONGivenPMID(activity, mCat, pmid, new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								String title = (String) msg.obj;
								String cUrl = curUrl;
								cUrl += (title != null && title.length() != 0 ? "&" + (Citation.FieldName.TITLE.name() + "=" + title) : "");
								processMedlineURL(cUrl, false);
								return false;
							}
						}));
						return true;
                    }
                }

				// A graph link opens grapherence mode; inside grapherence mode an "apis/capi/"
				// link opens citation view instead. The page reloads after the handoff.
				if (url.startsWith("viewdb://grapherence") || (uiMode == UIMode.grapherence_view && url.contains("apis/capi/"))) {
					pmid = MedlineCategory.getPMIDFromUrl(url);
					if (pmid != null) {
						final int finalPMID = Integer.parseInt(pmid);
						final UIMode mode = (uiMode == UIMode.grapherence_view && url.contains("apis/capi/")) ? UIMode.citation_view : UIMode.grapherence_view;
						getCitationTitleFromJSONGivenPMID(activity, mCat, pmid, new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								String title = (String) msg.obj;
								Citation c = new Citation(finalPMID, title);
								openGrapherenceLink(c, mode);
								wv.reload();
								return false;
							}
						}));
					}
				} else if (pmid == null) {
                    Log.i("jjj", "citation frag, no pmid");
                    final String clickedUrl = url;
                    getPDFLink(url, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            String pdfLink = (String) msg.obj;
                            Log.i("jjj", "citation pdfLink: " + pdfLink);
                            // A PDF opens through an online document viewer; otherwise the link
                            // goes to processMedlineURL with false, so graph URLs open a new
                            // screen.
                            if (pdfLink != null) {
                                UBUrl.webLaunch("http://drive.google.com/viewerng/viewer?embedded=true&url=" + pdfLink, getActivity());
                            } else {
                                processMedlineURL(clickedUrl, false);
                            }
                            return false;
                        }
                    }));
                }
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String headers = InAppWebView.getRequestHeaders(request);
			if (interceptRequestHandler != null && headers.contains("X-Requested-With")) {
				Message msg = new Message();
				msg.obj = headers;
                interceptRequestHandler.sendMessage(msg);
			}
			return super.shouldInterceptRequest(view, request);
		}
	}
	
	
	/**
	 * unset is only the starting value of curGVT and is never selected by a toggle.
	 */
	public enum GrapherenceViewType {
		unset, proximity, timeline
	}
	
	
	/**
	 * Passed as an ordinal through the argument Bundle and Message.arg1, so reordering the
	 * constants changes what stored numbers mean.
	 */
	public enum UIMode {
		citation_view, grapherence_view;
	}
}
