/*
 * Shows the user's favorites, each a FavMedRecord holding either a Record or a MedlineDBSavable,
 * in a list that can be swapped for a drop-down list of filters by type or tag. onCreateView
 * inflates the shared layout and starts a favorites sync; the sync's completion message runs
 * initialize, which reloads the shared FavoritesAndMedlineModel with the current filterType and
 * filterTag and wires up the records list and the filter list. Tapping an item opens it, and
 * long-pressing offers to tag or remove it, after which updateList reloads the model and syncs
 * again. Picking a filter row posts to favoritesFilterHandler, which stores the new filter,
 * reloads the model and shows the records list again.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryView;

public class FavoritesFragment extends Fragment {
	private final String TAG = "FavoritesFragment";
	private UBActivity activity;
	private PropsLoader propsLoader;
	private ProgressBar favsPB;
	private ListView favsLV;
	private FavoritesFilterListAdapter favsFilterModel;
	private FrameLayout favsFilterLVFL;
	protected RelativeLayout favsRL;
	private RelativeLayout topButtonsRL;
	private RelativeLayout recListWithButtons;
	private Button filterFavsB = null;
	private Button filterNotesB = null;
	/**
	 * Set by setUserVisibleHint when the tab becomes visible before onCreateView has stored
	 * activity; onCreateView then logs the view once and clears the flag.
	 */
	private boolean sendGoogleAnalytics = false;
	/**
	 * The current filter: both fields null means unfiltered. They are set by
	 * favoritesFilterHandler and reset to null by updateList when the filtered result comes back
	 * empty.
	 */
	private String filterTag = null;
	private FavoritesFilterListAdapter.FilterType filterType = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (UBActivity) getActivity();
		propsLoader = PropsLoader.getProperties(activity);
		favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		recListWithButtons = (RelativeLayout) favsRL.findViewById(R.id.rec_list_with_button_rl_rl);
		topButtonsRL = (RelativeLayout) favsRL.findViewById(R.id.top_buttons_rl);
		favsFilterLVFL = (FrameLayout) favsRL.findViewById(R.id.favs_filter_lv_fl);
		favsLV = (ListView) favsRL.findViewById(R.id.records_lv);
		// The list is not built here. initialize runs only when the sync handler receives its
		// message, so favsFilterModel and the list adapter stay null until the sync reports back.
		SyncFavorites.getSyncFavorites(getContext()).sync(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
				return false;
			}
		}), false);
		if (sendGoogleAnalytics) {
			UBAndroid app = (UBAndroid) getActivity().getApplication();
			app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorites_view, "", getClass().getSimpleName(), "");
			sendGoogleAnalytics = false;
		}
		return favsRL;

	}

	public void initialize(FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate) {
		// The empty-state heading depends on the creator id: "CQfd" gets its own string, and every
		// other id gets the default.
		String noFavsTextHeading = activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd") ? R.string.no_favs_heading_cqfd : R.string.no_favs_heading_default);
		String noFavsTextBody = activity.getString(R.string.no_favs_body_nontab);
		LinearLayout noContentLL = (LinearLayout) favsRL.findViewById(R.id.no_content_ll);
		TextView noContentHeadingTV = (TextView) favsRL.findViewById(R.id.no_content_heading_tv);
		TextView noContentBodyTV = (TextView) favsRL.findViewById(R.id.no_content_body_tv);

		noContentHeadingTV.setText(Html.fromHtml(noFavsTextHeading).toString());
		noContentBodyTV.setText(Html.fromHtml(noFavsTextBody).toString());
		FavoritesAndMedlineModel famm = FavoritesAndMedlineModel.getInstance(activity);
		// The model must be reloaded before setupFilterButton and the empty-state check, because
		// both read its count to decide what to show.
		famm.refreshFromDB(filterType, filterTag);
		setupFilterButton();
		noContentLL.setVisibility(famm.getCount() > 0 ? View.GONE : View.VISIBLE);
		// An update only refreshes the existing filter adapter. The full path also sets the list
		// adapter, creates a new filter adapter and attaches the click listeners, so it must run
		// at least once first.
		if (onlyUpdate) {
			if (favsFilterModel != null)
				favsFilterModel.refresh(activity);
		} else {
			setUpListView((Activity) activity, favsLV, famm);
			favsFilterModel = new FavoritesFilterListAdapter(activity);
			ListView filterLV = (ListView) favsFilterLVFL.findViewById(R.id.favs_filter_lv);
			filterLV.setAdapter(favsFilterModel);
			filterLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped row position is handed to the adapter, which turns it into a
					// message for favoritesFilterHandler carrying a tag and a type ordinal.
					favsFilterModel.sendFilterMessage(favoritesFilterHandler, position);
				}
			});
		}
	}

	/**
	 * activity is null until onCreateView runs. A visibility change that arrives earlier only sets
	 * sendGoogleAnalytics, so the view is logged once onCreateView runs.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (activity != null) {
				UBAndroid app = (UBAndroid) getActivity().getApplication();
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorites_view, "", getClass().getSimpleName(), "");
			} else {
				sendGoogleAnalytics = true;
			}
		}
	}

	private void setUpListView(final Activity activity, final ListView lv, final BaseAdapter dblm) {
		boolean isTab = UBActivity.getTabMode();
		lv.setAdapter(dblm);
		final boolean isTabFinal = isTab;
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				// When the item holds a Record, it opens as a record. Only when there is no Record
				// is the Medline savable opened.
				FavMedRecord rec = (FavMedRecord) dblm.getItem(pos);
				Record r = rec.getRecord();
				// remove 'new feed' badge
				TextView tv = (TextView) arg1.findViewById(R.id.badge_feed);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
				MedlineDBSavable m = rec.getMedlineSavable();
				if (r != null) {
					if (isTabFinal) {
						Intent i = new Intent();
						// In tab mode, records whose getType returns 2 open in ExamActivity and
						// all others open in IndexAndRecActivity. On phones, RecordActivity
						// handles every record.
						i.setClass(activity, rec.getRecord().getType(activity) == 2 ? ExamActivity.class : IndexAndRecActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(), rec.getRecord());
						activity.startActivityForResult(i, 0);

					} else {
						Intent i = new Intent();
						i.setClass(activity, RecordActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(), rec.getRecord());
						activity.startActivityForResult(i, 0);
					}
				} else if (m != null) {
					// a saved search with a feed url opens that feed
					boolean launched = false;
					// Only a SearchData for which ForuProfile returns a feed URL is opened with
					// that URL. Any other savable, or a search without a URL, falls through to the
					// plain openMedlineActivity call.
					if (m instanceof SearchData) {
						String feedUrl = ForuProfile.getInstance(activity).getSavedSearchFeedUrl(activity, (SearchData) m);
						if (feedUrl != null) {
							UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), m, false, false, null, null, feedUrl);
							launched = true;
						}
					}
					if (!launched)
						UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), m);
				}

			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> lv, View arg1, int position, long arg3) {
				FavMedRecord rec = (FavMedRecord) dblm.getItem(position);
				favoritesLongTouchDialog(rec);

				// Returning true consumes the long press, so the item's click listener does not
				// also fire.
				return true;
			}
		});
	}

	private void favoritesLongTouchDialog(final FavMedRecord rec) {
		final FavMedRecord fmr = rec;
		final Record f = fmr.getRecord();
		final MedlineDBSavable m = fmr.getMedlineSavable();

		// The dialog is shown only when the item holds a Record or a savable.
		if (f != null || m != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The order of the options matters: the dialog reports the position as which, so index
			// 0 is tagging and index 1 is removal in the switch below.
			String[] items = {"Tag favorite", "Remove favorite"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							TagDialogView tdv = new TagDialogView(getActivity(), fmr);
							// After the tag dialog reports back, updateList reloads the list so
							// that the new tag takes effect under the current filter.
							tdv.show(activity, new Handler(new Handler.Callback() {
								public boolean handleMessage(Message msg) {
									updateList();
									return false;
								}
							}));
							break;
						case 1:
							FavoritesDB favDB = new FavoritesDB(activity);
							if (f != null) {
								favDB.removeRecord(f);
							} else if (m != null) {

								MedlineDB mdb = MedlineDB.getDB(activity.getBaseContext());
								mdb.deleteSavable(m.getSavableType(), m.getKeyString(), true);
							}
							// Tag links are removed for whichever of f or m was deleted, and the
							// other one is passed as null.
							favDB.removeRecFromAllTags(RecordDB.getRecParamsForTagTable(f, m));
							updateList();
							break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Reloads the list using the current filter. If that leaves nothing, the filter is dropped so
	 * the user is not stuck on an empty view. For example, with a tag filter matching one
	 * favorite, removing that favorite gives a count of 0, so both filter fields are cleared, the
	 * unfiltered list is loaded and the button text is reset.
	 */
	private void updateList() {
		FavoritesAndMedlineModel famm = FavoritesAndMedlineModel.getInstance(activity);
		famm.refreshFromDB(filterType, filterTag);
		if (famm.getCount() == 0) {
			this.filterType = null;
			this.filterTag = null;
			famm.refreshFromDB(null, null);
			updateFilterButton();
		}
		favsFilterModel.refresh(getActivity());
		// This sync is passed a null handler, so nothing runs when it finishes.
		SyncFavorites.getSyncFavorites(getContext()).sync(null, false);
	}

	private void updateFilterButton() {

		// The label is the filter's display name followed by a down triangle. A tag filter also
		// gets a leading "#", the same format that setupFilterButton uses.
		String buttonText = FavoritesFilterListAdapter.getDisplayableName(filterType, filterTag) + "  \u25BC";
		buttonText = (filterTag != null ? "#" : "") + buttonText;
		filterFavsB.setText(buttonText);
		// Closes the filter list and brings back the records list, undoing showFavoriteFilters.
		favsFilterLVFL.setVisibility(View.GONE);
		recListWithButtons.setVisibility(View.VISIBLE);

	}

	private void setupFilterButton() {
		// The views are looked up again on every call because initialize calls this method each
		// time it refreshes.
		topButtonsRL = (RelativeLayout) favsRL.findViewById(R.id.top_buttons_rl);
		filterFavsB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
		filterNotesB = (Button) topButtonsRL.findViewById(R.id.filter_notes_b);
		// regardless of tab make unavailable
		filterNotesB.setVisibility(View.GONE);
		filterFavsB.setText((filterTag != null ? "#" : "") + FavoritesFilterListAdapter.getDisplayableName(filterType, filterTag) + "  \u25BC");
		// When there are no favorites at all, the filter bar is hidden.
		topButtonsRL.setVisibility(FavoritesAndMedlineModel.getInstance(activity).getCount() > 0 ? View.VISIBLE : View.GONE);
		filterFavsB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFavoriteFilters(activity);
			}
		});

	}

	/**
	 * Swaps the records list for the filter list. Choosing a filter goes through
	 * favoritesFilterHandler to updateFilterButton, which swaps them back.
	 */
	public void showFavoriteFilters(Context context) {
		recListWithButtons.setVisibility(View.GONE);
		favsFilterLVFL.setVisibility(View.VISIBLE);
	}

    /**
     * msg.obj is the tag string or null, and arg1 is a FilterType ordinal or -1 for no type. For
     * example, arg1 -1 with a null obj clears the filter completely.
     */
    private android.os.Handler favoritesFilterHandler = new android.os.Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            filterTag = (String) msg.obj;
            int filterTypeOrd = msg.arg1;
            filterType = null;
            if (filterTypeOrd != -1) {
                filterType = FavoritesFilterListAdapter.FilterType.values()[filterTypeOrd];
            }
            FavoritesAndMedlineModel favs = FavoritesAndMedlineModel.getInstance(getActivity());
            favs.refreshFromDB(filterType, filterTag);
            updateFilterButton();
            return true;
        }
    });

}
