/*
 * Shows the user's notes in a list, with a NotesFilterListView that can be swapped in over it.
 * onCreate records whether a MedlineCategory argument was passed, and onCreateView inflates the
 * shared favorites/history layout, adds the hidden filter view and starts a notes sync. The sync's
 * completion message runs initialize, which loads NotesDB and builds the list adapter. Tapping a
 * note opens the citation or record it belongs to, and long-pressing asks to delete it and then
 * runs initialize again in update mode. Picking a filter sends a NoteFilter to notesFilterHandler,
 * which filters the adapter and restores the list.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesFragment extends Fragment implements Savable {
	/**
	 * Argument key for a parcelable MedlineCategory. Any non-null value under this key sets
	 * isMedl.
	 */
	public static final String ARG_PARAM1 = "isMedl";
	private NotesListAdapter notesDBLM = null;
	private NotesDB notesDB;
	private NotesFilterListView notesFilterLV;
	private ListView notesLV;
	private Button filterNotesB = null;
	private Button filterFavoritesB = null;
	private RelativeLayout topButtonsRL;
	private Activity activity;
	/**
	 * Set when the tab becomes visible while activity is still null. The pending view event is
	 * logged at the next initialize.
	 */
	private boolean sendGoogleAnalytics = false;

	private boolean isMedl = false;
	private RelativeLayout notesRL;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			MedlineCategory mCat = args.getParcelable(ARG_PARAM1);
			if (mCat != null)
				isMedl = true;
		}
		// activity is first set here, so setUserVisibleHint calls made before onCreate take the
		// deferred-logging path.
		activity = getActivity();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		topButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		RelativeLayout layout = (RelativeLayout) notesRL.findViewById(R.id.list_rl);
		// The filter view is given notesFilterHandler so that it can report the chosen NoteFilter.
		// It starts hidden, and showNoteFilters reveals it.
		notesFilterLV = new NotesFilterListView(getActivity(), notesFilterHandler);
		notesRL.addView(notesFilterLV);
		notesFilterLV.setVisibility(View.GONE);
		// As in the favorites tab, the list is built only when the sync handler receives its
		// message, so notesDBLM and notesLV stay null until then.
		SyncNotes.getSyncNotes(getContext()).sync(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
				return false;
			}
		}), false);

		return notesRL;
	}

	public void initialize(FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate) {
		if (isMedl) {

		}

		// The deferred view event is logged here, on the first initialize after the tab became
		// visible.
		if (sendGoogleAnalytics) {
			UBAndroid app = (UBAndroid) getActivity().getApplication();
			app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, "", getClass().getSimpleName(), "");
			sendGoogleAnalytics = false;
		}


		String noNotesTextHeading = activity.getString(R.string.no_notes_heading);
		String noNotesTextBody = activity.getString(R.string.no_notes_body);

		LinearLayout noContentLL = (LinearLayout) notesRL.findViewById(R.id.no_content_ll);
		TextView noContentHeadingTV = (TextView) notesRL.findViewById(R.id.no_content_heading_tv);
		TextView noContentBodyTV = (TextView) notesRL.findViewById(R.id.no_content_body_tv);
		// A new NotesDB is opened on each call. Its size drives the empty-state panel and, through
		// setupNotesButton, the filter bar, so it must be set before setupNotesButton runs.
		notesDB = new NotesDB(activity);
		noContentLL.setVisibility(notesDB.size() > 0 ? View.GONE : View.VISIBLE);
		setupNotesButton();
		noContentHeadingTV.setText(Html.fromHtml(noNotesTextHeading).toString());
		noContentBodyTV.setText(Html.fromHtml(noNotesTextBody).toString());
		// Update mode only invalidates the existing adapter, so a full initialize must have
		// created notesDBLM first.
		if (onlyUpdate) {

			notesDBLM.notifyDataSetInvalidated();
		} else {
			notesLV = (ListView) notesRL.findViewById(R.id.records_lv);
			notesDBLM = new NotesListAdapter(activity, notesDB.getAllNotes(activity, true), null);
			notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
			// setUpListView here is this class's own method, which works with a NotesListAdapter.
			setUpListView(activity, notesLV, notesDBLM);
		}
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (activity != null) {
				UBAndroid app = (UBAndroid) getActivity().getApplication();
				app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, "", getClass().getSimpleName(), "");
			} else {
				sendGoogleAnalytics = true;
			}
		}
	}

	@Override
	public void save() {

	}

	private void setUpListView(final Activity activity, final ListView lv, final NotesListAdapter nla) {
		boolean isTab = UBActivity.getTabMode();
		lv.setAdapter(nla);
		final boolean isTabFinal = isTab;
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				Note n = (Note) nla.getItem(pos);
				// The anchor has the form "note-" plus the note's database id, for example
				// "note-42" for id 42.
				FavMedRecord rec = n.toFavMedRec(activity);
				rec.setAnchor("note-" + n.getDBID());
				// A note tied to a Medline savable opens in citation view. Otherwise its Record
				// opens, using the same tab and phone choice of activity as the favorites list.
				if (rec.getMedlineSavable() != null) {
					MedlineCategory mc = new MedlineCategory(getContext());
					UBActivity.openMedlineActivity(getActivity(), mc, rec.getMedlineSavable(), false, false, null, MedlCitationFrag.UIMode.citation_view, null);
				} else if (rec.getRecord() != null) {
					if (isTabFinal) {
						Intent i = new Intent();
						i.setClass(activity, rec.getRecord().getType(activity) == 2 ? ExamActivity.class : IndexAndRecActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(), rec.getRecord());
						activity.startActivityForResult(i, 0);
					} else {
						Intent i = new Intent();
						i.setClass(activity, RecordActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(), rec.getRecord());
						activity.startActivityForResult(i, 0);
					}
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> lv, View arg1, int position, long arg3) {
				// The adapter is taken from the AdapterView rather than from the captured nla.
				NotesListAdapter nla = (NotesListAdapter) lv.getAdapter();
				Note n = (Note) nla.getItem(position);
				notesDeleteDialog(n);
				return true;
			}
		});

	}

	private void notesDeleteDialog(final Note n) {
		if (n != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The prompt is built as the first string, then the note's title, then the second
			// string.
			builder.setMessage(activity.getString(R.string.remove_note_msg_1) + n.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
			builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (n != null) {
						NotesDB ndb = new NotesDB(activity);
						ndb.removeNote(n);
						// After the note is removed, the adapter refreshes and initialize runs in
						// update mode, which recounts NotesDB so the empty panel and filter bar
						// reflect the new size.
						notesDBLM.refresh();
						initialize(FavsAndHistoryView.ViewAllClickType.notes, true);
					}
				}
			});
			builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void updateFilterButton(NoteFilter noteFilter) {
		// Every " - " is removed from the filter title, so "A - B" becomes "AB". The button color
		// comes from NoteFilter for the chosen filter.
		String title = noteFilter.getTitle().replaceAll(" - ", "");
		filterNotesB.setText(title + "  \u25BC");
		filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(noteFilter, activity));
		// Closes the filter view and shows the buttons and list again, undoing showNoteFilters.
		notesFilterLV.setVisibility(View.GONE);
		topButtonsRL.setVisibility(View.VISIBLE);
		notesLV.setVisibility(View.VISIBLE);
	}

	private void setupNotesButton() {
		topButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		filterNotesB = (Button) topButtonsRL.findViewById(R.id.filter_notes_b);
		filterFavoritesB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
		// This layout is shared with favorites: the favorites filter button is hidden, and the
		// notes button is centered.
		filterFavoritesB.setVisibility(View.GONE);
		topButtonsRL.setGravity(Gravity.CENTER_HORIZONTAL);
		// check size of notes db if 0 then make top buttons unavailable
		topButtonsRL.setVisibility(notesDB.size() > 0 ? View.VISIBLE : View.GONE);
		filterNotesB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNoteFilters(activity);
			}
		});

	}

	/**
	 * Hides the list and the filter bar and shows the filter view. notesFilterHandler swaps them
	 * back after a choice.
	 */
	public void showNoteFilters(Context context) {
		notesLV.setVisibility(View.GONE);
		topButtonsRL.setVisibility(View.GONE);
		notesFilterLV.setVisibility(View.VISIBLE);

	}

	private android.os.Handler notesFilterHandler = new android.os.Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj must be a NoteFilter, because the adapter is filtered by it and the button
			// label is taken from it.
			NoteFilter noteFilter = (NoteFilter) msg.obj;
			notesDBLM.filterNotes(noteFilter);
			updateFilterButton(noteFilter);
			return true;
		}
	});
}
