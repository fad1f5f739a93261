/*
 * Shows the user's saved notes in a list and lets them filter, open or delete them. A
 * NotesFilterListView is added to the inflated layout and kept hidden. The filter button swaps the
 * notes list for it, and the chosen NoteFilter comes back through notesFilterHandler, which
 * filters the adapter and swaps the views back. Tapping a note opens its Medline item or record.
 * Long-pressing asks for confirmation, then deletes the note and calls initialize again in update
 * mode. A screen-view analytics event is logged when the fragment becomes visible; if no activity
 * is attached yet, it is held back until the next initialize.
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
import android.util.Log;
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
import com.quanetix.android.view.FavsAndHistoryView;

public class RecentFragment extends Fragment implements Savable {

	/**
	 * Argument key. onCreate reads a MedlineCategory parcelable under this key, and any non-null
	 * value sets isMedl.
	 */
	public static final String ARG_PARAM1 = "isMedl";
	private NotesListAdapter notesDBLM = null;
	private Button filterNotesB = null;
	private Button filterFavoritesB = null;
	/**
	 * Set by setUserVisibleHint when the fragment is shown before it is attached; initialize logs
	 * the pending event and clears the flag.
	 */
	private boolean sendGoogleAnalytics = false;
	private boolean isMedl = false;
	private ListView notesLV;
	private NotesFilterListView notesFilterLV;
	private RelativeLayout topButtonsRL;
	private NotesDB notesDB;
	private RelativeLayout notesRL;
	/**
	 * Receives the filter picked in notesFilterLV, which gets this handler in onCreateView.
	 * msg.obj must be a NoteFilter or the cast fails; notesDBLM and the views must already exist.
	 */
	private Handler notesFilterHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			NoteFilter noteFilter = (NoteFilter) msg.obj;
			
			notesDBLM.filterNotes(noteFilter);
			
			// Must run after filtering: it also hides the filter list and shows the notes list
			// again, undoing showNoteFilters.
			updateFilterButton(noteFilter);
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		if(args != null) {
			MedlineCategory mCat = args.getParcelable(ARG_PARAM1);
			if(mCat != null) {
				Log.i("TTT", "mCat code: "+ mCat.getCatCode());
				isMedl = true;
			}
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		notesRL = (RelativeLayout) inflater.inflate(
				R.layout.favs_history_body_rl, null);
		topButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		
		// The filter list sits on top of the same root layout and starts hidden; showNoteFilters
		// and updateFilterButton toggle it against notesLV and the top buttons.
		notesFilterLV = new NotesFilterListView(getActivity(), notesFilterHandler);
		notesRL.addView(notesFilterLV);
		notesFilterLV.setVisibility(View.GONE);
		
        // First call uses onlyUpdate false, which creates notesLV and notesDBLM. Later update-mode
        // calls depend on both existing.
        initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
		return notesRL;
	}
	@Override
	public void initialize(FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate) {
		Activity activity = this.getActivity();
        String noNotesTextHeading = null;
        String noNotesTextBody = null;
        LinearLayout noContentLL = (LinearLayout) notesRL.findViewById(R.id.no_content_ll);
        TextView noContentHeadingTV = (TextView) notesRL.findViewById(R.id.no_content_heading_tv);
        TextView noContentBodyTV = (TextView) notesRL.findViewById(R.id.no_content_body_tv);
		if(isMedl) {		
		}
    	if(sendGoogleAnalytics) {
        	UBAndroid app = (UBAndroid) activity.getApplication();
        	app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, "", this.getClass().getSimpleName(), "");
        	sendGoogleAnalytics = false;
    	}
    	noNotesTextHeading = activity.getString(R.string.no_notes_heading);
    	noNotesTextBody = activity.getString(R.string.no_notes_body);
        
        notesDB = new NotesDB(activity);

        // With zero notes the "no notes" panel is shown; otherwise it is hidden.
        noContentLL.setVisibility(notesDB.size() > 0 ? View.GONE : View.VISIBLE);
        setupNotesButton();
        
        // Html.fromHtml(...).toString() drops the markup in the string resources and keeps only
        // plain text.
        noContentHeadingTV.setText(Html.fromHtml(noNotesTextHeading).toString());
        noContentBodyTV.setText(Html.fromHtml(noNotesTextBody).toString());
        if(onlyUpdate) {
            // Update mode keeps the existing adapter and only invalidates it; the delete path
            // calls refresh on it first so the data is current.
            notesDBLM.notifyDataSetInvalidated();
        }
        else {
        	notesLV = (ListView) notesRL.findViewById(R.id.records_lv);
	        notesDBLM = new NotesListAdapter(activity, notesDB.getAllNotes(activity,  true), null);
	        notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
	        setUpListView(activity, notesLV, notesDBLM);
        }
        
	}
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
        
        if (isVisibleToUser) {
        	Activity activity = getActivity();
        	if(activity != null) {
            	UBAndroid app = (UBAndroid) getActivity().getApplication();
            	app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, "", this.getClass().getSimpleName(), "");
        	}
	        else {
	        	// not attached yet; the event is sent on the next initialize
	        	sendGoogleAnalytics = true;
	        }
        }
    }
    private void setUpListView(final Activity activity, final ListView lv, final NotesListAdapter nla) {
        
        // Read once when the listeners are built; the captured value decides routing for every
        // later tap.
        final boolean isTab = UBActivity.getTabMode();
        
        lv.setAdapter(nla);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {

                Note n = (Note) nla.getItem(pos);
                FavMedRecord rec = n.toFavMedRec(activity);
                // Anchor is "note-" plus the note's database id, e.g. id 42 gives "note-42".
                rec.setAnchor("note-" + n.getDBID());
                // A Medline item takes precedence over a record; if the converted record has
                // neither, the tap does nothing.
                if(rec.getMedlineSavable() != null) {
                    MedlineCategory mc = new MedlineCategory(RecentFragment.this.getContext());
                    UBActivity.openMedlineActivity(getActivity(), mc, rec.getMedlineSavable(), false, false, null, MedlCitationFrag.UIMode.citation_view, null);
                }
                else if(rec.getRecord() != null) {                   
                	
                    // In tab mode, type 2 records open ExamActivity and other types
                    // IndexAndRecActivity; on phones every record opens RecordActivity. The
                    // activity starts with request code 0, so any result goes to the host
                    // activity.
                    if(isTab) {
                        Intent i = new Intent();
                        // record type 2 opens in the exam view
                        i.setClass(activity, rec.getRecord().getType(activity) == 2
                                ? ExamActivity.class : IndexAndRecActivity.class);
                        i.putExtra(UBActivity.IntentExtraField.record.name(), rec.getRecord());
                        activity.startActivityForResult(i, 0);
                    }
                    else {
                        Intent i = new Intent();
                        i.setClass(activity, RecordActivity.class);
                        i.putExtra(UBActivity.IntentExtraField.record.name(), rec.getRecord());
                        activity.startActivityForResult(i, 0);
                    }
                }
            }
        });        
    	
    	lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> lv, View arg1,
					int position, long arg3) {
				// Returning true consumes the long press, so the item-click handler is not also
				// run.
				NotesListAdapter nla = (NotesListAdapter)lv.getAdapter();
				Note n = (Note)nla.getItem(position);
				notesDeleteDialog(n);
				return true;
			}});
    }
    /**
     * A null note shows no dialog.
     */
    private void notesDeleteDialog(final Note n) {
    	if(n != null) {
    		final Activity activity = getActivity();
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	
        	// The prompt is the note title placed between two string resources.
        	builder.setMessage(activity.getString(R.string.remove_note_msg_1) + n.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
        	
        	builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
    	    		if(n != null) {
    	    			// Order matters: delete from the database, refresh the adapter, then
    	    			// re-initialize in update mode to recount notes, reset the empty-state
    	    			// panel and top buttons, and invalidate the list.
    	    			NotesDB ndb = new NotesDB(RecentFragment.this.getActivity());
    	    			ndb.removeNote(n);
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
        	builder.create().show();
    	}
    }
    /**
     * Every " - " is removed from the filter title, then two spaces and a down triangle are
     * appended, e.g. "Tagged - Red" becomes "TaggedRed  ▼". The background colour comes from the
     * filter.
     */
    private void updateFilterButton(NoteFilter noteFilter) {

		String title = noteFilter.getTitle();
		title = title.replaceAll(" - ", "");
		filterNotesB.setText(title + "  " + "\u25BC");
		filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(noteFilter, getActivity()));
		notesFilterLV.setVisibility(View.GONE);
		topButtonsRL.setVisibility(View.VISIBLE);
		notesLV.setVisibility(View.VISIBLE);
    }
    /**
     * Runs on every initialize, so the click listener is replaced each time. Only the notes filter
     * button is shown and centred, and the whole bar is hidden when there are no notes.
     */
    private void setupNotesButton() {
        topButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
        filterNotesB = (Button) topButtonsRL.findViewById(R.id.filter_notes_b);
        filterFavoritesB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
        filterFavoritesB.setVisibility(View.GONE);
        topButtonsRL.setGravity(Gravity.CENTER_HORIZONTAL);

        if(notesDB.size() <= 0) {
        	topButtonsRL.setVisibility(View.GONE);
        }

        filterNotesB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showNoteFilters(getActivity());
			}
        });        

    }    
    
    /**
     * Hides the list and buttons and shows the filter list; the views are restored only when a
     * filter arrives through notesFilterHandler.
     */
    public void showNoteFilters(final Context context) {
		notesLV.setVisibility(View.GONE);
		topButtonsRL.setVisibility(View.GONE);
		notesFilterLV.setVisibility(View.VISIBLE);
    }

	/**
	 * Empty Savable implementation; nothing is persisted from this fragment.
	 */
	@Override
	public void save() {
		
	}

}
