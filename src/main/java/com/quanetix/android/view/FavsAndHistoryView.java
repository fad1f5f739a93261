/*
 * Builds and drives a panel with three switchable record lists (favorites, notes, recent history)
 * plus a notes filter list, all placed in one ViewFlipper under a shared header. The constructor
 * inflates the pages, wires the header so it can flip between them, and replaces the caller's
 * container contents with the result. initialize must then be called: a full call creates and
 * binds each list adapter, and later calls with onlyUpdate true only reload them. Taps and long
 * presses on list rows are turned into messages for handlers that the caller supplies in a map
 * keyed by CallbackType. The notes filter and the notes sync report back through two handlers held
 * in fields.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.HistoryMedlineDB;
import com.quanetix.android.record.HistoryMedlineDBListModel;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

/**
 * Subclasses pick the look (backgrounds, mini or full layouts); this class owns the page order,
 * adapter setup and event routing that they share.
 */
public abstract class FavsAndHistoryView {

    /**
     * Keys of the caller's handler map; entries may be absent, and the long-press code checks for
     * that before using its two popup handlers.
     */
    public enum CallbackType { rec_click, view_all, fav_popup_dialog, clear_favs, clear_history,
                               exit, medline_click, note_click, notes_popup_dialog, filter_notes };
    /**
     * Names the three record pages; sent as Message.obj by the mini view's "view all" buttons and
     * used by initialize to choose the first page shown.
     */
    public enum ViewAllClickType { favorites, history, notes }

    protected HashMap<CallbackType, Handler> handlers;

    /**
     * Values expected in msg.arg1 of the header's switch message; any other value leaves the
     * current page showing.
     */
    public static final int SWITCH_TO_FAVS = 1;
    public static final int SWITCH_TO_HISTORY = 2;
    public static final int SWITCH_TO_NOTES = 3;

    /**
     * Resting and pressed text colours for the text buttons driven by
     * getTextButtonOnTouchListener.
     */
    protected static final int NORMAL_COLOR = Color.argb(255, 121, 122, 123);
    protected static final int HIGHLIGHTED_COLOR = Color.argb(255, 2, 115, 211);
    
    private FavsAndHistoryHeaderView headerView;
    protected ViewFlipper mainView;

    /**
     * Each holds a list, a top button bar and a "no content" block, found by the same ids in every
     * page, which is why one lookup pattern serves all three.
     */
    protected RelativeLayout favsRL;
    protected RelativeLayout notesRL;
    protected RelativeLayout historyRL;

    private Activity activity;

    /**
     * Created only by a full initialize; refreshRecents and the favorites row handler depend on it
     * being set.
     */
    private HistoryMedlineDBListModel historyMedlineDBLM = null;
    private NotesDB notesDB;

    /**
     * The ViewFlipper child order fixed here (favorites 0, notes 1, history 2, filter list 3) is
     * what showFavs, showNotes, showHistory and the filter handler rely on, so pages must not be
     * reordered without updating those indexes.
     */
    public FavsAndHistoryView(final UBActivity activity,
                              RelativeLayout containerRL,
                              HashMap<CallbackType, Handler> handlers,
                              int headerBGResId,
                              int bodyBGResId,
                              int footerBGResId,
                              ViewAllClickType initWith,
                              boolean miniView) {

        RelativeLayout favsHistoryRL;
        LayoutInflater li = activity.getLayoutInflater();
        this.activity = activity;
        this.handlers = handlers;

        // header view
        this.headerView = new FavsAndHistoryHeaderView(
                handlers,
                activity,
                li,
                new Handler(new Handler.Callback() {
                    public boolean handleMessage(Message msg){
                        Context c = activity;
                        // The header reports the page it wants through arg1 and this handler flips
                        // the body to match; returning false lets the Handler's own empty
                        // handleMessage run as well.
                        switch (msg.arg1) {
                            case SWITCH_TO_FAVS:
                                showFavs(c);
                                break;
                            case SWITCH_TO_HISTORY:
                                showHistory(c);
                                break;
                            case SWITCH_TO_NOTES:
                                showNotes(c);
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                }), (this instanceof FavsAndHistoryFullView) ? handlers.get(FavsAndHistoryView.CallbackType.exit) : null,
                headerBGResId,
                initWith,
                miniView);

        // main view (with multiple flipper children)
        this.mainView = new ViewFlipper(activity);

        // favorites
        if (miniView) {
            this.favsRL = (RelativeLayout) li.inflate(R.layout.favs_history_body_mini_rl, null);
        } else {
            this.favsRL = (RelativeLayout) li.inflate(R.layout.favs_history_body_rl, null);
        }
        RelativeLayout favsListRL = (RelativeLayout) this.favsRL.findViewById(R.id.list_rl);
        // -1 means no override, so the layout's own background is kept; the same rule applies to
        // the footer and to every page below.
        if (bodyBGResId != -1) {
            favsListRL.setBackgroundResource(bodyBGResId);
        }
        RelativeLayout favsTopButtonsRL = (RelativeLayout) this.favsRL.findViewById(R.id.top_buttons_rl);
        if (footerBGResId != -1) {
            favsTopButtonsRL.setBackgroundResource(footerBGResId);
        }
        this.mainView.addView(this.favsRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // notes
        if (miniView) {
            this.notesRL = (RelativeLayout) li.inflate(R.layout.favs_history_body_mini_rl, null);
        } else {
            this.notesRL = (RelativeLayout) li.inflate(R.layout.favs_history_body_rl, null);
        }
        RelativeLayout notesListRL = (RelativeLayout) this.notesRL.findViewById(R.id.list_rl);
        if (bodyBGResId != -1) {
            notesListRL.setBackgroundResource(bodyBGResId);
        }
        RelativeLayout notesTopButtonsRL = (RelativeLayout) this.notesRL.findViewById(R.id.top_buttons_rl);
        if (footerBGResId != -1) {
            notesTopButtonsRL.setBackgroundResource(footerBGResId);
        }
        this.mainView.addView(this.notesRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // history
        if (miniView) {
            this.historyRL = (RelativeLayout) li.inflate(R.layout.favs_history_body_mini_rl, null);
        } else {
            this.historyRL = (RelativeLayout) li.inflate(R.layout.favs_history_body_rl, null);
        }
        RelativeLayout historyListRL = (RelativeLayout) this.historyRL.findViewById(R.id.list_rl);
        if (bodyBGResId != -1) {
            historyListRL.setBackgroundResource(bodyBGResId);
        }
        RelativeLayout historyTopButtonsRL = (RelativeLayout) this.historyRL.findViewById(R.id.top_buttons_rl);
        if (footerBGResId != -1) {
            historyTopButtonsRL.setBackgroundResource(footerBGResId);
        }
        this.mainView.addView(this.historyRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // notes filter list
        NotesFilterListView nflv = new NotesFilterListView(this.activity, notesFilterHandler);
        // notesFilterHandler is a field initializer, so it is already built when the constructor
        // body runs, even though it is declared further down.
        this.mainView.addView(nflv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // put them all together
        favsHistoryRL = (RelativeLayout) li.inflate(R.layout.favs_history_rl, null);
        FrameLayout headerFL = (FrameLayout) favsHistoryRL.findViewById(R.id.favs_and_history_header_fl);
        headerFL.addView(this.headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        FrameLayout bodyFL = (FrameLayout) favsHistoryRL.findViewById(R.id.favs_and_history_fl);
        bodyFL.addView(this.mainView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // Whatever the container held before is dropped, so building a new panel on the same
        // container replaces the old one instead of adding a second.
        containerRL.removeAllViews();
        containerRL.addView(favsHistoryRL);

    }

    /**
     * With onlyUpdate false the method creates and binds all three adapters and row listeners;
     * with true it only reloads the existing ones, and the history and notes reloads are skipped
     * if no full call has set them up yet. Both paths update the empty-state texts and visibility,
     * then switch to initWith unless it is null.
     */
    public void initialize(final UBActivity activity, ViewAllClickType initWith, boolean onlyUpdate) {

        String creatorId = PropsLoader.getCreatorId(activity);
        // Only the favorites heading depends on the build's creator id: the cqfd string is used
        // when it equals "CQfd", the default string otherwise.
        String noFavsTextHeading = activity.getString(creatorId.equals("CQfd") ? R.string.no_favs_heading_cqfd : R.string.no_favs_heading_default);
        String noFavsTextBody = activity.getString(R.string.no_favs_body_nontab);
        String noHistoryTextHeading = activity.getString(R.string.no_history_heading);
        String noHistoryTextBody = activity.getString(R.string.no_history_body);
        String noNotesTextHeading = activity.getString(R.string.no_notes_heading);
        String noNotesTextBody = activity.getString(R.string.no_notes_body);
        TextView noContentHeadingTV;
        TextView noContentBodyTV;

        // no favs view
        noContentHeadingTV = (TextView) favsRL.findViewById(R.id.no_content_heading_tv);
        noContentBodyTV = (TextView) favsRL.findViewById(R.id.no_content_body_tv);
        // Html.fromHtml followed by toString keeps only the plain text, so tags in the string
        // resources are removed rather than styled.
        noContentHeadingTV.setText(Html.fromHtml(noFavsTextHeading).toString());
        noContentBodyTV.setText(Html.fromHtml(noFavsTextBody).toString());

        // no history view
        LinearLayout noContentLL = (LinearLayout) historyRL.findViewById(R.id.no_content_ll);
        noContentHeadingTV = (TextView) historyRL.findViewById(R.id.no_content_heading_tv);
        noContentBodyTV = (TextView) historyRL.findViewById(R.id.no_content_body_tv);
        // This field is replaced on every call, but an existing history adapter keeps the store it
        // was built with, because a new adapter is made only on a full call.
        historyMedlineDB = new HistoryMedlineDB(activity);
        // Shows the empty-state block when the store has zero entries and hides it otherwise;
        // favorites get the same check near the end of the method, after their model has been
        // refreshed.
        noContentLL.setVisibility(historyMedlineDB.size() <= 0 ? View.VISIBLE : View.GONE);
        noContentHeadingTV.setText(Html.fromHtml(noHistoryTextHeading).toString());
        noContentBodyTV.setText(Html.fromHtml(noHistoryTextBody).toString());

        // no notes view
        noContentLL = (LinearLayout) notesRL.findViewById(R.id.no_content_ll);
        noContentHeadingTV = (TextView) notesRL.findViewById(R.id.no_content_heading_tv);
        noContentBodyTV = (TextView) notesRL.findViewById(R.id.no_content_body_tv);
        notesDB = NotesDB.getInstance(activity);
        noContentLL.setVisibility(notesDB.size() <= 0 ? View.VISIBLE : View.GONE);
        noContentHeadingTV.setText(Html.fromHtml(noNotesTextHeading).toString());
        noContentBodyTV.setText(Html.fromHtml(noNotesTextBody).toString());

        if (onlyUpdate) {
            // favorites
            FavoritesAndMedlineModel.getInstance(activity).refreshFromDB(null, null);

            // history
            if (historyMedlineDBLM != null) {
                // Invalidate rather than notifyDataSetChanged makes the list treat its old rows as
                // stale and redraw them from the reloaded data.
                historyMedlineDBLM.refreshFromDB();
                historyMedlineDBLM.notifyDataSetInvalidated();
            }

            // notes
            if (notesDBLM != null) {
                notesDBLM.refresh();
                notesDBLM.notifyDataSetInvalidated ();
            }
            
        } else {
            
            // The three pages come from one layout, so the same id lookup works on each page's own
            // root and returns that page's list.
            final ListView favsLV = (ListView) favsRL.findViewById(R.id.records_lv);
            final ListView historyLV = (ListView) historyRL.findViewById(R.id.records_lv);
            final ListView notesLV = (ListView) notesRL.findViewById(R.id.records_lv);

            // favorites
            setUpListView(activity,
                          favsLV,
                          FavoritesAndMedlineModel.getInstance(activity),
                          new Handler(new Handler.Callback() {
                              // After a favorites row is tapped, the history selection is cleared
                              // and the other two lists are redrawn; this runs only once both of
                              // those adapters exist.
                              public boolean handleMessage(Message msg){
                                  historyMedlineDBLM.setCurSelectedItem(-1);
                                  historyMedlineDBLM.notifyDataSetInvalidated();
                                  notesDBLM.notifyDataSetInvalidated();
                                  return false;
                              }
                          }),
                          true,
                          false);

            // history
            historyMedlineDBLM = new HistoryMedlineDBListModel(activity, historyMedlineDB);
            // The history model is built from the store read above, so its rows start out matching
            // the count used for the empty-state check.
            setUpListView(activity,
                          historyLV,
                          historyMedlineDBLM,
                          new Handler(new Handler.Callback() {
                              public boolean handleMessage(Message msg){
                                  FavoritesAndMedlineModel.getInstance (activity).notifyDataSetInvalidated ();
                                  notesDBLM.notifyDataSetInvalidated ();
                                  return false;
                              }
                          }),
                          false,
                          false);
            
            // notes
            notesDBLM = new NotesListAdapter(activity, notesDB.getAllNotes(activity, false), null);
            // The small row style is chosen for this embedded notes list; the adapter starts with
            // every note and no filter.
            notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
            setUpListView(activity,
                          notesLV,
                          notesDBLM,
                          new Handler(new Handler.Callback() {
                              public boolean handleMessage(Message msg){
                                  return false;
                              }
                          }),
                          false,
                          true);
        }

        // favs 
        LinearLayout favsNoContentLL = (LinearLayout) favsRL.findViewById(R.id.no_content_ll);
        // Read after the refresh or first bind above, so the block reflects the favorites model's
        // current count.
        favsNoContentLL.setVisibility(FavoritesAndMedlineModel.getInstance(activity).getCount() <= 0 ? View.VISIBLE : View.GONE);

        // set initial visible list
        if (initWith != null) {
            // The switch goes through the header rather than straight to the flipper, so the
            // header's tab state stays in step; the header then calls back into showFavs,
            // showNotes or showHistory.
            switch (initWith) {
                case history:
                    this.headerView.switchToRecents();
                    break;
                case favorites:
                    this.headerView.switchToFavs();
                    break;
                case notes:
                    this.headerView.switchToNotes();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Binds an adapter to a list and routes row events: a tap becomes a record or medline message,
     * and a long press opens a popup for notes or favorites when the matching handler is present.
     */
    private void setUpListView(final Activity activity, final ListView lv, final BaseAdapter dblm, 
                               final Handler postItemClickHandler,
                               boolean favsView, boolean notesView) {
        final Handler recClickHandler = this.handlers.get(CallbackType.rec_click);
        final Handler medClickHandler = this.handlers.get(CallbackType.medline_click);

        lv.setAdapter(dblm);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                FavMedRecord rec;
                
                // Every row is turned into a FavMedRecord first, so the dispatch below needs only
                // one record type whatever the adapter holds.
                if (dblm instanceof NotesListAdapter) {
                    Note n = (Note) dblm.getItem(pos);
                    rec = n.toFavMedRec(activity);
                    // The anchor marks the record as coming from a specific note, for example
                    // "note-42" for the note with database id 42.
                    rec.setAnchor("note-" + n.getDBID());
                } else {
                    Object obj = dblm.getItem(pos);
                    if (obj instanceof MedlineDBSavable) {
                        rec = new FavMedRecord(activity, (MedlineDBSavable) obj);
                    } else if (obj instanceof Record) {
                        rec = new FavMedRecord(activity, (Record) obj);
                    } else {
                        // Any item that is neither type is expected to already be a FavMedRecord;
                        // anything else fails at this cast.
                        rec = (FavMedRecord) obj;
                    }
                }
                
                // A medline item takes priority over a plain record; if the record holds neither,
                // the tap does nothing.
                if (rec.getMedlineSavable() != null) {
                    Message msg = new Message();
                    msg.obj = rec.getMedlineSavable();
                    medClickHandler.sendMessage(msg);
                } else if (rec.getRecord() != null) {
                    Message msg = new Message();
                    msg.obj = rec.getRecord();
                    recClickHandler.sendMessage(msg);
                }
            }

        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                boolean handled = false;
                Handler favPopupDialogHandler = handlers.get(CallbackType.fav_popup_dialog);
                Handler notePopupDialogHandler = handlers.get(CallbackType.notes_popup_dialog);

                // The adapter type decides which popup applies; history rows match neither branch
                // and so get no popup.
                if ((dblm instanceof NotesListAdapter) && (notePopupDialogHandler != null)) {
                    NotesListAdapter nla = (NotesListAdapter)parent.getAdapter();
                    Note n = (Note) nla.getItem(position);
                    Message msg = new Message();
                    msg.obj = n;
                    notePopupDialogHandler.sendMessage(msg);
                    handled = true;
                } else if (favPopupDialogHandler != null && dblm instanceof FavoritesAndMedlineModel) {
                    FavoritesAndMedlineModel ldblm = (FavoritesAndMedlineModel) parent.getAdapter();
                    FavMedRecord r = (FavMedRecord) ldblm.getItem(position);
                    Message msg = new Message();
                    msg.obj = r;
                    favPopupDialogHandler.sendMessage(msg);
                    handled = true;
                }

                // Returning false leaves the long press unconsumed, so the list handles it as
                // usual.
                return handled;

            }

        });
    }

    /**
     * Index 0 is the favorites page added first in the constructor.
     */
    public void showFavs (Context context) {
        this.mainView.setDisplayedChild(0);
    }

    /**
     * Opening notes resets the filter button label to "all notes", then starts a sync whose
     * completion message reloads the notes list through notesRefreshHandler.
     */
    public void showNotes (Context context) {
        this.mainView.setDisplayedChild(1);
        if (filterNotesB != null) {
            updateFilterButton (new NoteFilter(NoteFilter.Type.ALL,
                                               activity.getString(R.string.filter_notes),
                                               activity.getString(R.string.filter_notes)));
        }
        SyncNotes.getSyncNotes(context).sync (notesRefreshHandler, false);

    }

    /**
     * Index 2, because notes were added to the flipper before history.
     */
    public void showHistory (Context context) {
        this.mainView.setDisplayedChild(2);
    }
    
    /**
     * Only the header adapts to a configuration change, using the width computed by getViewWidth.
     */
    public void onConfigChanged(UBActivity activity){
        headerView.onConfigChanged(getViewWidth(activity));

    }
    
    /**
     * In tab mode the width is a fixed multiple of the screen density, for example densityDpi 160
     * gives 1.9357 × 160 = 309.7, which the cast truncates to 309; otherwise it is the full screen
     * width in pixels.
     */
    public static int getViewWidth(UBActivity activity){
        int viewWidth;
        DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
        if(UBActivity.getTabMode()) {
            viewWidth = (int) (1.9357 * (float) dm.densityDpi);  // FullView width
        } else {
            viewWidth = dm.widthPixels;
        }
        return viewWidth;
    }

    /**
     * Gives a TextView button a pressed colour: down and move events highlight the text and return
     * true, so the view keeps getting the rest of the gesture. Up sends the click message and any
     * other action (such as cancel) only restores the normal colour.
     */
    public static View.OnTouchListener getTextButtonOnTouchListener(final Handler clickHandler) {
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = false;
                TextView tv = (TextView) v;
                if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
                    (event.getAction() == MotionEvent.ACTION_MOVE)) {
                    tv.setTextColor(HIGHLIGHTED_COLOR);
                    res = true;
                } else {
                    // The click fires on release, not on press, so the user sees the highlight
                    // before the action runs.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        clickHandler.sendEmptyMessage(0);
                    }
                    tv.setTextColor(NORMAL_COLOR);
                }
                return res;
            }
        };
    }

    /**
     * Must follow a full initialize, which is where the history adapter is created.
     */
    public void refreshRecents() {
        historyMedlineDBLM.refreshFromDB();
        historyMedlineDBLM.notifyDataSetInvalidated();
    }

    /**
     * Safe to call before setup: it does nothing until a full initialize has created the notes
     * adapter.
     */
    public void refreshNotes() {
        if (notesDBLM != null) {
            notesDBLM.refresh();
        }
    }

    /**
     * Passes the refresh request on to the header only; the lists are not reloaded here.
     */
    public void refreshFragments () {
        headerView.refresh ();
    }

    // ##### FILTER HANDLING #####

    protected HistoryMedlineDB historyMedlineDB;
    /**
     * Button whose label and colour show the active notes filter; while it stays null the filter
     * updates skip it.
     */
    private Button filterNotesB = null;
    protected NotesListAdapter notesDBLM = null;
    private boolean listTapped = false;

    /**
     * Receives a NoteFilter from the filter list page, applies it to the notes adapter and flips
     * back to the notes page (index 1). Returning true stops the Handler's own handleMessage from
     * running.
     */
    private Handler notesFilterHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            NoteFilter noteFilter = (NoteFilter) msg.obj;
            // Assumes a full initialize has already created the notes adapter.
            notesDBLM.filterNotes(noteFilter);
            mainView.setDisplayedChild(1);
            if (filterNotesB != null) {
                updateFilterButton(noteFilter);
            }
            return true;
        }
    });

    /**
     * Completion hook for the notes sync started in showNotes; it reloads the notes adapter
     * whatever the message holds.
     */
    private Handler notesRefreshHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            refreshNotes();
            return true;
        }
    });

    /**
     * Callers check filterNotesB for null before calling, since this method uses it directly.
     */
    public void updateFilterButton(NoteFilter noteFilter){
        // Every " - " is removed from the title, for example "Work - Home" becomes "WorkHome"; the
        // pattern has no regex special characters, so it matches literally.
        String title=noteFilter.getTitle().replaceAll(" - ","");
        filterNotesB.setText(title);
        filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(noteFilter, activity));
    }

}
