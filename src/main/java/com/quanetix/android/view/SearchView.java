package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.model.IndexSearchResultsListModel;
import com.quanetix.android.model.SearchResultsListModel;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;

/**
 * The search screen: child 0 is the search view (search box, voice, full-text and filter buttons,
 * result list), child 1 the category filter. Typing runs an index search over the selected
 * categories; the full-text button (shown when an FTR resource exists) runs a full-text search.
 * A chosen hit is posted to launchHandler as an IndexEntry carrying the search string.
 */
public class SearchView extends ViewFlipper {

	private static final int MAX_RESULTS = 200;

	private UBActivity activity;
	private LinearLayout searchViewLL;
	private LinearLayout searchFilterLL;
	private ContentCategory onlyCategory;
	private Handler launchHandler;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	private EditText et;
	private ListView resultsLV;
	private TextView noResultsTV;
	private ListView filterLV;

	private IndexSearchResultsListModel indexModel;
	private SearchResultsListModel ftsModel;

	/** Content categories that can be searched, in the order of the filter list; null until read. */
	private ArrayList<ContentCategory> cats = null;
	/** Index used per category code by the last index search, for drilling into sub-indexes. */
	private HashMap<Integer, Index> searchIndexes = new HashMap<Integer, Index>();
	/** The entries and index of each level above the shown sub-index. */
	private Stack<ArrayList<IndexEntry>> levelEntries = new Stack<ArrayList<IndexEntry>>();
	private Stack<Index> levelIndexes = new Stack<Index>();
	private Index curSubIndex = null;
	private ArrayList<IndexEntry> curEntries = new ArrayList<IndexEntry>();

	private String query = "";
	private boolean showingFulltext = false;
	/** Set while the text put in by the launching screen must not start an index search. */
	private boolean holdIndexSearch;
	private volatile int searchGeneration = 0;

	public SearchView(Context context) {
		super(context);
	}

	/**
	 * @param category when not null, only this category is searched
	 * @param hideFilter when true, the filter button is hidden
	 * @param fulltextSearch true when the launching screen starts a full-text search itself, so
	 *        the text it sets does not start an index search
	 */
	public SearchView(UBActivity act, LinearLayout searchViewLL, LinearLayout searchFilterLL,
			ContentCategory category, Handler launchHandler, boolean hideFilter, boolean fulltextSearch) {
		super(act);
		this.activity = act;
		this.searchViewLL = searchViewLL;
		this.searchFilterLL = searchFilterLL;
		this.onlyCategory = category;
		this.launchHandler = launchHandler;
		this.holdIndexSearch = fulltextSearch;

		indexModel = new IndexSearchResultsListModel(act);
		ftsModel = new SearchResultsListModel(act);

		addView(searchViewLL, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(searchFilterLL, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		et = (EditText) searchViewLL.findViewById(R.id.search_et);
		resultsLV = (ListView) searchViewLL.findViewById(R.id.search_results_lv);
		noResultsTV = (TextView) searchViewLL.findViewById(R.id.search_no_results_tv);
		noResultsTV.setVisibility(View.GONE);
		resultsLV.setAdapter(indexModel);

		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				if (!holdIndexSearch)
					startSearchThread(s.toString());
			}
		});
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH && UBActivity.hasFulltextSearchResource()) {
					fulltextSearch(activity);
					return true;
				}
				return false;
			}
		});

		resultsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (showingFulltext) {
					SearchResult sr = (SearchResult) ftsModel.getItem(position);
					if (sr != null)
						launch(new IndexEntry(sr.getTitle(), sr.getDocid(), 0, sr.getCatCode(), null));
				} else {
					IndexEntry ie = (IndexEntry) indexModel.getItem(position);
					if (ie == null)
						return;
					if (ie.getId() == -1 && !ie.isSubindex())
						exitSubIndex();
					else if (ie.isSubindex())
						enterSubIndex(ie);
					else
						launch(ie);
				}
			}
		});

		Button voiceB = (Button) searchViewLL.findViewById(R.id.search_voice_b);
		PackageManager pm = act.getPackageManager();
		boolean canRecognize = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0;
		voiceB.setVisibility(canRecognize ? View.VISIBLE : View.GONE);
		voiceB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startVoiceRecognition();
			}
		});

		Button ftsB = (Button) searchViewLL.findViewById(R.id.search_fts_b);
		ftsB.setVisibility(UBActivity.hasFulltextSearchResource() ? View.VISIBLE : View.GONE);
		ftsB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fulltextSearch(activity);
			}
		});

		Button filterB = (Button) searchViewLL.findViewById(R.id.search_filter_b);
		filterB.setVisibility(hideFilter || onlyCategory != null ? View.GONE : View.VISIBLE);
		filterB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchView(true);
			}
		});

		filterLV = (ListView) searchFilterLL.findViewById(R.id.search_filter_lv);
		filterLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		Button filterDoneB = (Button) searchFilterLL.findViewById(R.id.search_filter_done_b);
		filterDoneB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchView(false);
			}
		});
		setDisplayedChild(0);
	}

	/**
	 * Starts the system speech recognizer; the activity gets its result with request code
	 * UBActivity.VOICE_RECOGNITION_REQUEST_CODE.
	 */
	private void startVoiceRecognition() {
		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		i.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.search_voice_prompt));
		i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		activity.startActivityForResult(i, UBActivity.VOICE_RECOGNITION_REQUEST_CODE);
	}

	/** Reads the searchable content categories and fills the filter list, all checked. */
	private void loadCategories() {
		cats = new ArrayList<ContentCategory>();
		if (onlyCategory != null) {
			cats.add(onlyCategory);
		} else {
			ArrayList<Category> all = new ArrayList<Category>();
			CategoriesDB.getCategoriesDB(activity).collectListModelItems(activity, all, true);
			for (Category c : all) {
				if (c instanceof ContentCategory)
					cats.add((ContentCategory) c);
			}
		}
		ArrayList<String> names = new ArrayList<String>();
		for (ContentCategory cc : cats)
			names.add(cc.getName());
		filterLV.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < names.size(); i++)
			filterLV.setItemChecked(i, true);
	}

	/** The categories checked in the filter, read on the UI thread. */
	private ArrayList<ContentCategory> getSelectedCategories() {
		if (cats == null)
			loadCategories();
		ArrayList<ContentCategory> selected = new ArrayList<ContentCategory>();
		for (int i = 0; i < cats.size(); i++) {
			if (filterLV.isItemChecked(i))
				selected.add(cats.get(i));
		}
		return selected;
	}

	/**
	 * Runs an index search for text over the selected categories on a worker thread and shows the
	 * hits. Empty text clears the list.
	 */
	public void startSearchThread(String text) {
		holdIndexSearch = false;
		final String searchText = text == null ? "" : text.trim();
		final int gen = ++searchGeneration;
		query = searchText;
		if (searchText.length() == 0) {
			showIndexResults(new ArrayList<IndexEntry>(), new HashMap<Integer, Index>());
			return;
		}
		final ArrayList<ContentCategory> selected = getSelectedCategories();
		final Context ctx = activity;
		final String creatorId = PropsLoader.getCreatorId(ctx);
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<IndexEntry> found = new ArrayList<IndexEntry>();
				final HashMap<Integer, Index> indexes = new HashMap<Integer, Index>();
				for (ContentCategory cc : selected) {
					if (gen != searchGeneration)
						return;
					Index index = IndexManager.getSearchableIndex(ctx, cc.getName(), cc.getCatCode(), 0, creatorId);
					if (index == null)
						continue;
					indexes.put(cc.getCatCode(), index);
					ArrayList<ArrayList<IndexEntry>> vc = new ArrayList<ArrayList<IndexEntry>>();
					vc.add(new ArrayList<IndexEntry>());
					index.findEntries(ctx, vc, searchText, MAX_RESULTS, true);
					for (ArrayList<IndexEntry> list : vc)
						found.addAll(list);
				}
				Collections.sort(found);
				uiHandler.post(new Runnable() {
					public void run() {
						if (gen == searchGeneration)
							showIndexResults(found, indexes);
					}
				});
			}
		}).start();
	}

	private void showIndexResults(ArrayList<IndexEntry> found, HashMap<Integer, Index> indexes) {
		searchIndexes = indexes;
		levelEntries.clear();
		levelIndexes.clear();
		curSubIndex = null;
		showingFulltext = false;
		setIndexEntries(found);
	}

	private void setIndexEntries(ArrayList<IndexEntry> entries) {
		curEntries = entries;
		indexModel.setResults(entries, query);
		if (resultsLV.getAdapter() != indexModel)
			resultsLV.setAdapter(indexModel);
		indexModel.notifyDataSetChanged();
		noResultsTV.setVisibility(entries.isEmpty() && query.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/** Shows the entries of a sub-index hit, under a back row that returns to the level above. */
	private void enterSubIndex(IndexEntry ie) {
		Index parent = curSubIndex != null ? curSubIndex : searchIndexes.get(ie.getCatCode());
		if (parent == null)
			return;
		Index sub = parent.getSubIndex(ie, ie.getType());
		if (sub == null)
			return;
		ContentCategory cat = CategoriesDB.getCategoriesDB(activity).getCategory(activity, ie.getCatCode());
		ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();
		entries.add(new IndexEntry(ie.getName(), -1, 0, ie.getCatCode(), null));
		for (int i = 0; i < sub.getSize(); i++) {
			IndexEntry e = sub.getItem(activity, cat, i);
			if (e != null)
				entries.add(e);
		}
		levelEntries.push(curEntries);
		levelIndexes.push(curSubIndex);
		curSubIndex = sub;
		setIndexEntries(entries);
	}

	private void exitSubIndex() {
		if (levelEntries.isEmpty())
			return;
		curSubIndex = levelIndexes.pop();
		setIndexEntries(levelEntries.pop());
	}

	/**
	 * Runs a full-text search for the text of the search box over the selected categories that
	 * have full-text search, on a worker thread, and shows the ranked hits.
	 */
	public void fulltextSearch(Activity a) {
		holdIndexSearch = false;
		final String searchText = et.getText().toString().trim();
		final int gen = ++searchGeneration;
		query = searchText;
		final ArrayList<ContentCategory> selected = getSelectedCategories();
		final Context ctx = a;
		new Thread(new Runnable() {
			public void run() {
				ArrayList<ContentCategory> ftsCats = new ArrayList<ContentCategory>();
				for (ContentCategory cc : selected) {
					if (cc.getIsFTSCategory(ctx))
						ftsCats.add(cc);
				}
				final ArrayList<SearchResult> results = searchText.length() == 0 ?
						new ArrayList<SearchResult>() : new FTSearch().multiSearch(ctx, ftsCats, searchText);
				uiHandler.post(new Runnable() {
					public void run() {
						if (gen != searchGeneration)
							return;
						showingFulltext = true;
						levelEntries.clear();
						levelIndexes.clear();
						curSubIndex = null;
						ftsModel.setResults(results);
						if (resultsLV.getAdapter() != ftsModel)
							resultsLV.setAdapter(ftsModel);
						ftsModel.notifyDataSetChanged();
						noResultsTV.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}).start();
	}

	/** Puts text in the search box and searches at once: full-text when available, else the index. */
	public void doOneShotSearch(String text) {
		switchView(false);
		holdIndexSearch = true;
		et.setText(text);
		et.setSelection(et.getText().length());
		if (UBActivity.hasFulltextSearchResource())
			fulltextSearch(activity);
		else
			startSearchThread(text);
	}

	/** Sets the search box text; the index search follows. Empty text clears the results. */
	public void search(String text) {
		holdIndexSearch = false;
		et.setText(text);
		et.setSelection(et.getText().length());
	}

	public void clearEditText() {
		search("");
	}

	/** Checks every category again and shows the search view; the categories are read anew. */
	public void resetSearchFilter() {
		cats = null;
		filterLV.setAdapter(null);
		switchView(false);
	}

	public boolean isOnFilterView() {
		return getDisplayedChild() == 1;
	}

	/**
	 * Shows the category filter (true) or the search view (false). Leaving the filter repeats the
	 * shown search over the newly selected categories.
	 */
	public void switchView(boolean toFilter) {
		if (toFilter) {
			if (cats == null)
				loadCategories();
			setDisplayedChild(1);
		} else if (isOnFilterView()) {
			setDisplayedChild(0);
			if (query.length() > 0) {
				if (showingFulltext)
					fulltextSearch(activity);
				else
					startSearchThread(query);
			}
		}
	}

	/** Hands a hit to the launch handler with the search string for highlighting. */
	private void launch(IndexEntry ie) {
		ie.setSearchString(query);
		Message msg = Message.obtain();
		msg.obj = ie;
		launchHandler.sendMessage(msg);
	}
}
