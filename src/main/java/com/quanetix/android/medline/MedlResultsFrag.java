/*
 * Shows a paged list of citations fetched as JSON from a remote search or feed URL, with a heading
 * row, a favorite toggle for the search, and swipe-revealed favorite and tag buttons on each row.
 * onCreate works out the base URL from the arguments, so it must run before onCreateView.
 * onCreateView starts callResultsWebCallThread, whose worker runs getJSON (downloadJSON with
 * retries, then processJSONFile) and posts the list to a UI-thread Handler. That Handler adds the
 * heading, builds a fresh ResultsAdapter and swipe listener, and sets the no-results and favorite
 * views. When the trailing load-more placeholder is bound, getMoreCitations fetches the next page
 * and appends it. The paging, spelling and error fields are written by processJSONFile on worker
 * threads and read on the UI thread; processJSONFile and the adapter's header snapshot lock on the
 * fragment.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedlResultsFrag extends Fragment {

	/**
	 * Argument keys read in onCreate; PARAM_LIST_TYPE_ORD carries the ordinal of a CitListType,
	 * not its name.
	 */
	public static final String PARAM_SEARCH_DATA = "searchData";
	public static final String PARAM_CATEGORY = "medlCat";
	public static final String PARAM_FEED_URL = "feedUrl";
	public static final String PARAM_LIST_TYPE_ORD = "listType";
	public static final String PARAM_LIST_TOP_TEXT = "listTopText";
	public static final String PARAM_HIDE_RESULTS_TOOLBAR = "hideResultsToolbar";

	/**
	 * Replaced by a new adapter on every full load and null until the first load finishes, which
	 * is why callers check it for null.
	 */
	private ResultsAdapter ra;

	private MedlineCategory mCat;

	/**
	 * Null means the list is a feed rather than a search; this decides the heading text, whether
	 * the search is saved to recent searches and which header layout is used.
	 */
	private SearchData searchData = null;
	private String feedUrl = null;
	/**
	 * Base URL that downloadJSON appends paging parameters to; when null, downloadJSON returns a
	 * fixed empty result instead of connecting.
	 */
	private String url;

	private String listTopText = "";
	private boolean hideResultsToolbar = false;

	/**
	 * After a load, index 0 is the heading item and, if the server has more rows, the last item is
	 * the load-more placeholder. A full load replaces the whole list, so getMoreCitations can spot
	 * a refresh by comparing identity.
	 */
	private ArrayList<Citation> citations = new ArrayList<>();
	private CitListType citListType;
	/**
	 * Set while a next-page fetch is in flight, so binding the placeholder again does not start a
	 * second fetch.
	 */
	private boolean threadRunning = false;

	/**
	 * Row offset of the current page; processJSONFile overwrites it with the server's reported
	 * start value.
	 */
	private int searchStartPos = 0;
	private String searchString = "";
	private int totalSearchCount = 0;
	private int searchCountThisTime = 0;
	private String spellingMessage = null;
	private String spellingString = null;
	/**
	 * Error text from the response; when non-empty it replaces the search string in the heading
	 * row.
	 */
	private String error = "";
	/**
	 * Rebuilt on each load; row clicks read its translation to tell whether the hidden favorite
	 * and tag buttons are exposed.
	 */
	private SwipeableRecyclerViewTouchListener swipeTouchListener;
	/**
	 * The layout supplies either the floating button or the plain button; the helper methods below
	 * act on whichever one was found.
	 */
	private FloatingActionButton fab = null;
	private Button favB = null;

	/**
	 * When set, row, spelling and search-live clicks are posted here with the Citation or
	 * SearchData in obj, instead of opening an activity directly.
	 */
	private Handler listItemClickHandler = null;

	/**
	 * Page size, sent as count or maxAmount and added to searchStartPos for each next page.
	 */
	private static final int NUM_RESULTS_AT_A_TIME = 30;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments every field keeps its default and url stays null.
		Bundle args = getArguments();
		if (args != null) {
			searchData = args.getParcelable(PARAM_SEARCH_DATA);
			feedUrl = args.getString(PARAM_FEED_URL);
			// getInt falls back to 0 when the key is missing, which selects search_results; an
			// ordinal outside the enum range throws.
			citListType = CitListType.values()[args.getInt(PARAM_LIST_TYPE_ORD)];
			mCat = args.getParcelable(PARAM_CATEGORY);
			listTopText = args.getString(PARAM_LIST_TOP_TEXT, "");
			hideResultsToolbar = args.getBoolean(PARAM_HIDE_RESULTS_TOOLBAR, false);

			// A feed URL takes priority. Otherwise the URL is built from the category's base URL
			// and the customer key, and mCat is only dereferenced when searchData is present.
			if (feedUrl != null) {
				url = feedUrl;
			}
			else {
				url = searchData == null ? null : searchData.getURL(mCat.getBaseUrl(), PropsLoader.getProperties(getContext()).getCustomerKey());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final Activity activity = getActivity();

		final MedlineDB mdb = MedlineDB.getDB(activity);

		boolean isTablet = UBActivity.getTabMode();

		// Inflate the layout for this fragment
		LayoutInflater lif = activity.getLayoutInflater();
		int layoutId;
		if (isTablet) {
			layoutId = R.layout.medl_results_frag_tablet;
		}
		else {
			layoutId = R.layout.medl_results_frag;
		}
		// Inflated without a parent; the returned view is attached by the fragment framework.
		ViewGroup vg = (ViewGroup) lif.inflate(layoutId, null);

		Button homeB = (Button) vg.findViewById(R.id.home_b);

		final RelativeLayout pbrl = (RelativeLayout) vg.findViewById(R.id.pbrl);
		final RelativeLayout noResultsRL = (RelativeLayout) vg.findViewById(R.id.no_results_rl);
		final RecyclerView rv = (RecyclerView) vg.findViewById(R.id.rv);

		final SwipeRefreshLayout srl = (SwipeRefreshLayout) vg.findViewById(R.id.swipe_container);

		// A hidden toolbar removes the home button with it; otherwise home shows only on tablets
		// outside the home activity.
		if (hideResultsToolbar) {
			RelativeLayout toolbarRL = (RelativeLayout) vg.findViewById(R.id.toolbar_rl);
			if (toolbarRL != null) {
				toolbarRL.setVisibility(View.GONE);
			}
		}
		else {
			if (homeB != null) {
				boolean isHomeActivity = activity instanceof UBActivity && UBActivity.getIsHomeActivity((UBActivity) activity);
				if (isTablet && !isHomeActivity) {
					MedlineTabActivity.setHomeOnClickListener(homeB, getActivity());
				} else {
					homeB.setVisibility(View.GONE);
				}
			}
		}

		fab = (FloatingActionButton) vg.findViewById(R.id.search_fav_fab);
		if (fab != null) {
			fab.setOnClickListener(favOCL);
		}
		else {
			favB = (Button) vg.findViewById(R.id.favorite_b);
			favB.setOnClickListener(favOCL);
		}

		if (isTablet) {
			Button infoB = (Button) vg.findViewById(R.id.info_b);

			// Journal article lists are not searches, so the citation-key tips button is hidden
			// for them.
			infoB.setVisibility(citListType == CitListType.journal_article_list ? View.GONE : View.VISIBLE);
			infoB.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					MedlineActivity.showTipsDialog(activity, mCat, "Key", "citationkey");
				}
			});
		}

		// The progress panel stays up and the favorite control stays hidden until the first page
		// arrives and the list type is known.
		pbrl.setVisibility(View.VISIBLE);
		rv.setVisibility(View.GONE);

		setFavButtonVisibility(View.GONE);

		// Created on the UI thread, so handleMessage runs there and can touch views; msg.obj is
		// the list returned by getJSON.
		final Handler postThreadHandler = new Handler(new Handler.Callback() {
			@Override public boolean  handleMessage(Message msg) {

				// The download may finish after the fragment is detached, when getContext would
				// return null.
				if (!isAdded()) return false;

				Context context = getContext();

				// the worker thread filled a new list; it replaces the shown one here on the UI thread
				citations = (ArrayList<Citation>) msg.obj;

				// The For You intro is shown once: the flag is set locally, and the server is told
				// on a background thread because readUrl does network I/O.
				if (citListType == CitListType.foru_feed) {
					ForuProfile fp = ForuProfile.getInstance(context);
					if (fp.getHasSeenForuIntro() == false && searchData == null) { // this is a For You list and the user hasn't seen the intro screen yet, so show it here
						MedlineActivity.showTipsDialog(context, mCat, "For You", "foru-intro?ck=" + PropsLoader.getProperties(context).getCustomerKey());
						fp.setHasSeenForuIntro(true);

						new Thread(new Runnable() {
							@Override public void run() {
								String turnOffUrl = ForuCategory.getSeenForuIntroToTrueUrl(getContext(), mCat);
								PalmHelper.readUrl(null, turnOffUrl);
							}
						}).start();
					}

					// A For You list built from a search uses the search's display string as its
					// heading, overriding the SEARCH value parsed from the response.
					if (searchData != null) {
						searchString = searchData.getDisplayString();
					}
				}


				// Heading item for searches: the error text if it is non-empty, else the search
				// string; for example, an ERROR TEXT of "Bad query" becomes the heading.
				if (searchData != null) {
					searchData.setTitle(searchString);

					if (spellingMessage != null) {
						searchData.setSpellingString(spellingMessage, spellingString);
					}

					// we want to insert the title item as the first list item
					Citation topSearchStringCit = new Citation(error != null && error.length() > 0 ? error : searchString, true);
					citations.add(0, topSearchStringCit);
				}
				else { // not a search but a feed
					citations.add(0, new Citation(searchString, true)); // we want to insert the top item as the first list item
				}

				ra = new ResultsAdapter();
				rv.setHasFixedSize(false);
				rv.setLayoutManager(new LinearLayoutManager(context));
				rv.setAdapter(ra);

				pbrl.setVisibility(View.GONE);

				// Index 0 is the heading, so a page with zero citations gives size 1 and shows the
				// no-results panel.
				boolean hasResults = ra.getItemCount() > 1; // first item in list is search text
				rv.setVisibility(View.VISIBLE);

				// The favorite control is only offered for search and related-article lists; its
				// icon reflects whether this search is already stored.
				if (citListType == CitListType.search_results || citListType == CitListType.related_articles) {
					if (mdb.hasSavable(searchData.getKeyString(), searchData.getSavableType(), true)) {
						setFavButtonOnOrOff(true);
					}
					else {
						setFavButtonOnOrOff(false);
					}

					setFavButtonVisibility(View.VISIBLE);
				}

				// The old listener is removed first; otherwise each refresh would stack another
				// swipe listener on the same RecyclerView.
				if (swipeTouchListener != null) rv.removeOnItemTouchListener(swipeTouchListener);
				swipeTouchListener = new SwipeableRecyclerViewTouchListener(getContext(),
							rv,
							R.id.list_item_foreground,
							R.id.list_item_background,
							new SwipeableRecyclerViewTouchListener.SwipeListener(){

								// Type 0 is the heading row, so only rows after it can be swiped.
								public boolean canSwipe(int position) {
									return ra.getItemViewType(position) == 1;
								}


								@Override
								public void onDismissedBySwipe(RecyclerView recyclerView, int[] reverseSortedPositions) {

								}
						});

				rv.addOnItemTouchListener(swipeTouchListener);


				Log.i("jjj", "hasResults: " + hasResults);

				noResultsRL.setVisibility(hasResults ? View.GONE : View.VISIBLE);

				// Stored with false, unlike the true that favOCL passes, so it goes to recent
				// searches rather than favorites.
				if (hasResults && searchData != null) {  // only save the search if we get results
					// save the search to the recent searches list
					MedlineDB.getDB(context).saveSavable(searchData, false);
				}

				// Stops the pull-to-refresh spinner, which is still running after a swipe refresh.
				srl.setRefreshing(false);

				return false;
			}
		});

		// Pull-to-refresh runs a full reload from the first page.
		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				callResultsWebCallThread(postThreadHandler);
			}
		});

		callResultsWebCallThread(postThreadHandler);

		return vg;
	}

	private void callResultsWebCallThread(final Handler postThreadHandler) {
		new Thread(new Runnable() {
			@Override public void run() {

				// Resets the offset so a refresh fetches page one, even after next pages have been
				// loaded.
				searchStartPos = 0;
				postThreadHandler.sendMessage(postThreadHandler.obtainMessage(0, getJSON()));
			}
		}).start();
	}


	// download the citations at the current start position and parse them
	private ArrayList<Citation> getJSON() {

		// retry the download up to five times while the response is too short to be valid
		String jsonData = "";
		// Exception text from downloadJSON is longer than five characters, so only an empty or
		// near-empty body is retried; after five tries, the last response is parsed anyway.
		int tryCtr = 0;
		while (jsonData.length() < 5 && tryCtr < 5) {
			jsonData = downloadJSON();
			++tryCtr;
		}

		return processJSONFile(jsonData);


	}

	/**
	 * Next-page loader started when the placeholder row is bound. It remembers the shown list,
	 * adds NUM_RESULTS_AT_A_TIME to the offset on the worker (0 becomes 30), fetches, then, back
	 * on the UI thread, swaps the placeholder for the new rows unless a refresh replaced the list
	 * in the meantime.
	 */
	private void getMoreCitations() {
		if (!threadRunning) {
			threadRunning = true;

			final ArrayList<Citation> moreCitations = new ArrayList<>();
			// The list reference is captured here so the handler can tell whether a full reload
			// swapped citations while this page was downloading.
			final ArrayList<Citation> shownCitations = citations;


			// we pass our thread a reference to this handler and the thread calls sendEmptyMessage() on this handler when it's done
			final Handler postThreadHandler = new Handler(new Handler.Callback() {
				@Override public boolean  handleMessage(Message msg) {
					if (citations != shownCitations) { // the list was refreshed meanwhile, so these results are stale
						searchStartPos = 0; // the refreshed list holds only its first page
						threadRunning = false;
						if (ra != null) ra.notifyDataSetChanged();
						return false;
					}
					// remove placeholder citation here
					citations.remove(citations.size() - 1);
					citations.addAll(moreCitations);

					ra.notifyDataSetChanged();

					threadRunning = false;

					return false;
				}
			});

			(new Thread(new Runnable() {
				@Override
				public void run() {
					searchStartPos = searchStartPos + NUM_RESULTS_AT_A_TIME;
					moreCitations.addAll(getJSON());

					postThreadHandler.sendEmptyMessage(0);
				}
			})).start();
		}
	}


	/**
	 * Adds paging to the base URL. Feeds use start and count, searches use maxAmount and start;
	 * both append with "&", so the base URL must already hold a query string.
	 */
	private String downloadJSON() {
		// Returned when url is null. It parses as RESULTS with SEARCH "null url" and ROWS "{}";
		// reading MEDCIT from "{}" throws JSONException, which processJSONFile catches, so the
		// result is an empty list.
		String failureString = "{RESULTS:{START:0, RETURNED:0, COUNT: 0, SEARCH: \"null url\", ROWS: {}}}";


		if (url != null) {
			String jsonUrl;


			switch (citListType) {
				case foru_feed:
					jsonUrl = url + "&start=" + searchStartPos + "&count=" + NUM_RESULTS_AT_A_TIME;
					break;
				default: // remote search
					jsonUrl = url + "&maxAmount=" + NUM_RESULTS_AT_A_TIME + "&start=" + searchStartPos;
					break;
			}


			Log.i("ub", "url: " + jsonUrl);

			HttpURLConnection conn = null;
			try {
				URL url = new URL(jsonUrl);

				conn = (HttpURLConnection) url.openConnection();
				InputStream is = new BufferedInputStream(conn.getInputStream());
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				byte[] b = new byte[2048];
				int numread;
				// Reads 2048-byte chunks until read returns -1 at end of stream.
				do {
					numread = is.read(b, 0, b.length);
					if (numread > 0) {
						sb.write(b, 0, numread);
					}
				} while (numread > 0);


				failureString = sb.toString("UTF-8");


			} catch (MalformedURLException mue) {
				// Exception text is returned in place of JSON; processJSONFile fails to parse it
				// and yields an empty list.
				failureString = mue.toString();
			} catch (IOException ioe) {
				failureString = ioe.toString();
			} finally {
				//Clean up
				if (conn != null) conn.disconnect();
			}
		}



		return failureString;
	}

	/**
	 * Parses either response format into citations. It first clears the shared fields so values
	 * from an earlier page do not survive a response that lacks them. It is synchronized so the
	 * adapter's header snapshot sees one consistent set.
	 */
	private synchronized ArrayList<Citation> processJSONFile(String jsontext) {

		searchString = "";
		totalSearchCount = 0;
		spellingMessage = null;
		spellingString = null;
		error = "";


		String rows = null;
		ArrayList<Citation> citArr = new ArrayList<>();

		try {
			String medcitArray;
			String results;
			JSONObject root = new JSONObject(jsontext);
			// Search responses use upper-case keys; the For You branch below uses lower-case ones.
			if (root.has("RESULTS") == true) { // search results
				results = root.getString("RESULTS");
				if (results != null) {
					JSONObject resultsObj = new JSONObject(results);
					searchString = SearchData.decode(resultsObj.getString("SEARCH"));

					// Paging values and rows are read only when START exists; without it, rows
					// stays null and no citations are returned.
					if (resultsObj.has("START")) {
						searchStartPos = resultsObj.getInt("START");
						searchCountThisTime = resultsObj.getInt("RETURNED");
						totalSearchCount = resultsObj.getInt("COUNT");
						rows = resultsObj.getString("ROWS");
					}

					if (resultsObj.has("SPELLING")) {
						JSONObject spellingObj = new JSONObject(resultsObj.getString("SPELLING"));
						spellingMessage = spellingObj.getString("MESSAGE");
						spellingString = spellingObj.getString("SEARCH");
					}

					if (resultsObj.has("ERROR")) {
						JSONObject errorObj = new JSONObject(resultsObj.getString("ERROR"));
						error = errorObj.getString("TEXT");
					}
				}
			}
			else if (root.has("foru-citations")) { // For You feed
				String foruCitations = root.getString("foru-citations");
				JSONObject foruCitationsObj = new JSONObject(foruCitations);

				if (foruCitationsObj.has("metadata")) {
					String metaData = foruCitationsObj.getString("metadata");
					JSONObject metaDataObj = new JSONObject(metaData);

					searchStartPos = metaDataObj.getInt("start");
					searchCountThisTime = metaDataObj.getInt("returned");
					totalSearchCount = metaDataObj.getInt("count");

				}

				if (foruCitationsObj.has("citation-list")) {
					rows = foruCitationsObj.getString("citation-list");
				}

			}


			// Both formats keep the citation array under MEDCIT inside the rows object.
			if (rows != null) {
				root = new JSONObject(rows);
				medcitArray = root.getString("MEDCIT");

				if (medcitArray != null) {

					// iterate the array
					JSONArray citations = new JSONArray(medcitArray);
					int numCitations = citations.length();
					for (int i = 0; i < numCitations; i++) {
						Object obj = citations.get(i);
						Citation cit = null;
						// Array entries that are not objects are skipped.
						if (obj instanceof JSONObject) {
							cit = new Citation((JSONObject) obj);
						}

						if (cit != null) {
							citArr.add(cit);
						}
					}


				}

				// add a "load more" placeholder if there are more results on the server
				if (searchStartPos + searchCountThisTime < totalSearchCount) {
					citArr.add(new Citation());
				}
			}

		}
		catch (JSONException je) {
			Log.e("ub", "processJSONFile: " + je.toString());
		}

		return citArr;
	}


	/**
	 * Toggles the current search in favorites, keyed by searchData's key string and savable type,
	 * and flips the icon to match.
	 */
	View.OnClickListener favOCL = new View.OnClickListener() {
		@Override public void onClick(View v) {

			MedlineDB mdb = MedlineDB.getDB(getContext());
			if (mdb.hasSavable(searchData.getKeyString(), searchData.getSavableType(), true)) {
				mdb.deleteSavable(searchData.getSavableType(), searchData.getKeyString(), true);
				Toast.makeText(getContext(), "Search " + getString(R.string.removed_from_favs_msg_default), Toast.LENGTH_SHORT).show();

				setFavButtonOnOrOff(false);
			}
			else {
                mdb.saveSavable(searchData, true);

				Toast.makeText(getContext(), "Search " + getString(R.string.added_to_favs_msg_default), Toast.LENGTH_SHORT).show();

				setFavButtonOnOrOff(true);


			}
		}
	};


	/**
	 * Fills one row. Binding the placeholder shows a spinner and starts the next-page fetch, so
	 * scrolling to the end loads more.
	 */
	private void populateCitRVItem(ViewGroup vg, int position, View.OnClickListener ocl) {
		Citation citation = citations.get(position);

		LinearLayout searchStringLL = (LinearLayout) vg.findViewById(R.id.search_string_ll);
		RelativeLayout loadingRL = (RelativeLayout) vg.findViewById(R.id.loading_layout);
		RelativeLayout listItemRL = (RelativeLayout) vg.findViewById(R.id.list_item_layout);

		if (citation.isLoadMoreNode()) {

			searchStringLL.setVisibility(View.GONE);
			loadingRL.setVisibility(View.VISIBLE);
			listItemRL.setVisibility(View.GONE);

			getMoreCitations();
		}
		else {
			searchStringLL.setVisibility(View.GONE);
			loadingRL.setVisibility(View.GONE);
			listItemRL.setVisibility(View.VISIBLE);

			TextView authorsTextView = (TextView) vg.findViewById(R.id.authors_tv);
			RelativeLayout titleRL = (RelativeLayout) vg.findViewById(R.id.title_rl);
			TextView titleTextView = (TextView) vg.findViewById(R.id.title_tv);
			TextView sourceTextView = (TextView) vg.findViewById(R.id.source_tv);
			TextView journalCodeTextView = (TextView) vg.findViewById(R.id.jrnl_code_tv);
			TextView abstractOrConclusionTextView = (TextView) vg.findViewById(R.id.abstract_tv);
			LinearLayout citFeaturesLL = (LinearLayout) vg.findViewById(R.id.cit_features_ll);
			ImageView pdfIV = (ImageView) vg.findViewById(R.id.pdf_iv);
			ImageView ftIV = (ImageView) vg.findViewById(R.id.fulltext_iv);


			String authors = citation.getAuthors();
			String title = citation.getTitle();
			String source = citation.getSource();
			String journalCode = citation.getJournalCode();
			String abstractOrConclusion = citation.getAbstractOrConclusion();

			Context context = getContext();

			if (authors != null) {
				authorsTextView.setVisibility(View.VISIBLE);
				authorsTextView.setText(authors);
			} else {
				authorsTextView.setVisibility(View.GONE);
			}
			if (title != null) {
				titleRL.setVisibility(View.VISIBLE);
				titleTextView.setText(title);
				String fgColorStr = citation.getTitleFGColor();
				String bgColorStr = citation.getTitleBGColor();
				if (fgColorStr != null) {
					titleTextView.setTextColor(Color.parseColor(fgColorStr.trim()));
				}
				if (bgColorStr != null) {
					titleRL.setBackgroundColor(Color.parseColor(bgColorStr.trim()));
				}
			} else {
				titleRL.setVisibility(View.GONE);
			}
			if (source != null) {
				sourceTextView.setVisibility(View.VISIBLE);
				SpannableString ss = new SpannableString(source);
				// Italicizes the whole source string.
				ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, source.length(), 0);
				sourceTextView.setText(ss);
			} else {
				sourceTextView.setVisibility(View.GONE);
			}

			if (journalCode != null) {
				journalCodeTextView.setVisibility(View.VISIBLE);
				journalCodeTextView.setText(journalCode);

				String fgColorStr = citation.getJournalFGColor();
				String bgColorStr = citation.getJournalBGColor();

				if (fgColorStr != null) {
					journalCodeTextView.setTextColor(Color.parseColor(fgColorStr.trim()));
				}
				if (bgColorStr != null) {
					try {
						journalCodeTextView.setBackgroundColor(Color.parseColor(bgColorStr.trim()));
					} catch (NumberFormatException nfe) {
						Log.e("jjj", "journal code bgColorStr: " + bgColorStr + ", error: " + nfe.toString());
					}
				}
			} else {
				journalCodeTextView.setVisibility(View.GONE);
			}

			if (abstractOrConclusion != null) {
				abstractOrConclusionTextView.setVisibility(View.VISIBLE);
				abstractOrConclusionTextView.setText(abstractOrConclusion);
			} else {
				abstractOrConclusionTextView.setVisibility(View.GONE);
			}

			boolean hasFullText = citation.hasFullText();
			boolean hasPDF = citation.hasPDF();
			// The features strip is shown when at least one of the full-text or PDF icons is
			// shown.
			citFeaturesLL.setVisibility(hasFullText || hasPDF ? View.VISIBLE : View.GONE);
			ftIV.setVisibility(hasFullText ? View.VISIBLE : View.GONE);
			pdfIV.setVisibility(hasPDF ? View.VISIBLE : View.GONE);



			ImageView favIV = (ImageView) vg.findViewById(R.id.fav_behind_button_iv);
			// Icons behind the swipeable foreground show stored favorite and tag state; the top
			// icon repeats the favorite state on the visible face.
			favIV.setImageResource(citation.isFavorited(context) ? R.drawable.btn_medl_results_list_fav_on : R.drawable.btn_medl_results_list_fav_off);

			ImageView tagIV = (ImageView) vg.findViewById(R.id.tag_behind_button_iv);
			tagIV.setImageResource(citation.isTagged(context) ? R.drawable.btn_medl_results_list_tag_on : R.drawable.btn_medl_results_list_tag_off);

			ImageView topFavIV = (ImageView) vg.findViewById(R.id.top_favorited_iv);
			topFavIV.setVisibility(citation.isFavorited(context) ? View.VISIBLE : View.GONE);


			ImageView seenIV = (ImageView) vg.findViewById(R.id.seen_iv);
			// The seen marker reflects setSeen, which is called when the row is opened.
			seenIV.setVisibility(citation.getSeen() ? View.VISIBLE : View.GONE);
		}
	}


	public void setListItemClickHandler(Handler listItemClickHandler) {
		this.listItemClickHandler = listItemClickHandler;
	}

	/**
	 * Public hook to rebind all rows, for instance to redraw favorite, tag and seen icons; it does
	 * nothing before the first load.
	 */
	public void notifyDataSetChanged() {
		if (ra != null) {
			ra.notifyDataSetChanged();
		}
	}

	private void setFavButtonVisibility(int visibility) {
		if (fab != null) {
			fab.setVisibility(visibility);
		}
		else if (favB != null) {
			favB.setVisibility(visibility);
		}
	}

	private void setFavButtonOnOrOff(boolean on) {
		if (fab != null) {
			int fid = on ? R.drawable.ic_medl_fav_btn_on : R.drawable.ic_medl_fav_btn_off;
			fab.setImageResource(fid);
		}
		else if (favB != null) {
			int fid = on ? R.drawable.ic_medl_fav_btn_on : R.drawable.ic_medl_fav_btn_off;
			favB.setBackgroundResource(fid);
		}
	}

	/**
	 * Passed between screens by ordinal, so reordering these constants changes what stored
	 * ordinals mean.
	 */
	public enum CitListType {
		search_results, related_articles, foru_feed, journal_article_list;
	}


	// ResultsAdapter
	private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public int getItemViewType(int position) {
			// The heading is at index 0 and every other index, including the placeholder, is a
			// citation row.
			return (position == 0) ? 0 : 1; // 0 = heading, 1 = citation list
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder vh;
			LayoutInflater li = LayoutInflater.from(parent.getContext());

			// Snapshot taken under the fragment lock, because a next-page parse on a worker thread
			// may be rewriting these fields.
			final int shownCount;
			final String shownSpellingMessage;
			final String shownSpellingString;
			synchronized (MedlResultsFrag.this) {
				shownCount = totalSearchCount;
				shownSpellingMessage = spellingMessage;
				shownSpellingString = spellingString;
			}

			ViewGroup vg;
			if (viewType == 0) {

				vg = (ViewGroup) li.inflate(R.layout.medl_result_list_top_tv, parent, false);
				final TextView searchStringTV = (TextView) vg.findViewById(R.id.search_results_header_tv);
				TextView spellingStringTV = (TextView) vg.findViewById(R.id.spelling_suggestion_header_tv);

				// Without a search, a For You list gets its own banner layout and other lists show
				// listTopText.
				if (searchData == null) { // this is a For You list or a list for journal articles
					if (citListType == CitListType.foru_feed) {
						vg = (ViewGroup) li.inflate(R.layout.medl_top_banner_foru_feed_ll, parent, false);
					}
					else {
						searchStringTV.setText(listTopText);
					}
				}
				else {
					// Formatted with US grouping, so 12345 shows as "12,345".
					String searchCountStr = NumberFormat.getNumberInstance(Locale.US).format(shownCount);

					if (citListType == CitListType.foru_feed) {
						searchStringTV.setText(searchData.getDisplayString() + " (" + searchCountStr + ")");

						Button searchLiveB = (Button) vg.findViewById(R.id.search_live_b);
						searchLiveB.setVisibility(View.VISIBLE);
						searchLiveB.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								if (listItemClickHandler != null) {
									Message msg = new Message();
									msg.obj = searchData;
									listItemClickHandler.sendMessage(msg);
								}
								else {
									UBActivity.openMedlineActivity(getActivity(), mCat, searchData);
								}
							}
						});
					}
					else {
						searchStringTV.setText(searchData.getDisplayString() + " (" + searchCountStr + ")");

						// A spelling suggestion builds a new search from the suggested string with
						// its spelling cleared; a ParseException leaves sd null and the click does
						// nothing.
						if (shownSpellingMessage != null) {
							spellingStringTV.setVisibility(View.VISIBLE);
							spellingStringTV.setText(searchData.getSpellingDisplayString());

							spellingStringTV.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									SearchData sd = null;
									try {
										sd = new SearchData(searchData.getParamsString(shownSpellingString));
										sd.setSpellingString(null, null);
									} catch (ParseException pe) {
									}

									if (sd != null) {
										if (listItemClickHandler != null) {
											Message msg = new Message();
											msg.obj = sd;
											listItemClickHandler.sendMessage(msg);
										} else {
											UBActivity.openMedlineActivity(getActivity(), mCat, sd);
										}
									}
								}
							});
						}
					}
				}

				// The heading is not clickable and not a citation, so setStrings and onClick never
				// use it.
				vh = new ResultViewHolder(vg, false, false);

			}
			else { // citations list

				vg = (ViewGroup) li.inflate(R.layout.medl_result_rl, parent, false);
				vh = new ResultViewHolder(vg, true, true);
			}



			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Heading content is set when it is created, so only citation rows need binding.
			if (getItemViewType(position) == 1) {
				ResultViewHolder rvh = ((ResultViewHolder) holder);
				rvh.setStrings(position);
			}
		}

		@Override
		public int getItemCount() {
			return citations.size();
		}
	}


	public class ResultViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener {

		/**
		 * Kept only for clickable holders; citation rows are created clickable, so setStrings and
		 * onClick have their view.
		 */
		private ViewGroup vg = null;
		private int pos;
		private boolean isCitation;

		public ResultViewHolder(ViewGroup vg, boolean isCitation, boolean isClickable) {
			super(vg);

			this.isCitation = isCitation;

			if (isClickable) {
				this.vg = vg;
				vg.setOnClickListener(this);
			}


			if (isCitation) {
				ImageView favIV = (ImageView) vg.findViewById(R.id.fav_behind_button_iv);
				favIV.setOnClickListener(this);

				ImageView tagIV = (ImageView) vg.findViewById(R.id.tag_behind_button_iv);
				tagIV.setOnClickListener(this);
			}
		}

		/**
		 * Stores the position that onClick will read.
		 */
		public void setStrings(int pos) {
			if (isCitation) {
				this.pos = pos;
				populateCitRVItem(vg, pos, this);
			}
		}

		/**
		 * The favorite and tag buttons behind a row act only when the row is swiped open; any
		 * other click, including one on those buttons while the row is closed, marks the citation
		 * seen and opens it.
		 */
		@Override public void onClick(View v) {

			Context c = getContext();

			final Citation cit = citations.get(pos);

			final MedlineDB mdb = MedlineDB.getDB(c);

			final ImageView tagIV = (ImageView) vg.findViewById(R.id.tag_behind_button_iv);
			final ImageView favIV = (ImageView) vg.findViewById(R.id.fav_behind_button_iv);
			final ImageView topFavIV = (ImageView) vg.findViewById(R.id.top_favorited_iv);


			// Open means the foreground has moved more than 100 pixels left; for example, -150
			// counts and -60 does not.
			boolean swipedOpen = swipeTouchListener.getTranslationX() < -100;

			if (swipedOpen && v.getId() == R.id.fav_behind_button_iv) {
				if (cit.isFavorited(c)) {
					MedlCitationFrag.removeFavoriteCitation(c, cit, mdb, tagIV, favIV, topFavIV, true);
				}
				else {
					MedlCitationFrag.addFavoriteCitation(c, cit, mdb, favIV, topFavIV, true);
				}
			}
			else if (swipedOpen && v.getId() == R.id.tag_behind_button_iv) {
				final Activity a = getActivity();
				TagDialogView tdv = new TagDialogView(a, new FavMedRecord(getContext(), cit));
				// After the dialog, tag state is read again, because the user may have added or
				// removed tags.
				tdv.show(a, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {

						Context c = getContext();

						boolean tagged = cit.isTagged(c);
						boolean favorited = cit.isFavorited(c);

						// tagging a citation also makes it a favorite
						if (tagged && !favorited) {
							MedlCitationFrag.addFavoriteCitation(c, cit, mdb, favIV, topFavIV, true);
						}

						tagIV.setImageResource(tagged ? R.drawable.btn_medl_results_list_tag_on : R.drawable.btn_medl_results_list_tag_off);


						return false;
					}
				}));
			}
			else {
				// Marked seen before opening, so the seen icon shows when the row is bound again.
				cit.setSeen();

				if (listItemClickHandler != null) {
					Message msg = new Message();
					msg.obj = cit;

					listItemClickHandler.sendMessage(msg);

				} else {
					UBActivity.openMedlineActivity(getActivity(), mCat, cit, false, false, null, MedlCitationFrag.UIMode.citation_view, null);
				}
			}



		}
	}


}
