/*
 * Backs a list of notes drawn either as large editable rows or as small summary rows, chosen by
 * setListType and defaulting to large. In the large style, tapping a note opens a NotesView dialog
 * on that same Note object, and its result comes back through notesHandler, which writes saves and
 * deletions to NotesDB and redraws the list. Deletions, whether from the row's own button or from
 * the dialog, also post an empty message to the optional refresh handler and finish the activity
 * once no notes remain. filterNotes and refresh replace the whole list with a fresh query, while
 * sort reorders it in place.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotesListAdapter extends BaseAdapter {

    /**
     * Selects which row builder getView uses.
     */
    public enum ListType {
        NOTES_LIST_LARGE,
        NOTES_LIST_SMALL,
    }

    private Activity activity;

    private ArrayList<Note> noteItems;

    private ListType listType;

    /**
     * Optional and may be null; when set, it receives an empty message with what 0 after each
     * deletion so another view can reload.
     */
    private Handler refreshNotesListView;

    public NotesListAdapter(Activity activity, ArrayList<Note> items, Handler refreshNotesLV) {
        this.activity = activity;
        this.noteItems = items;
        listType = ListType.NOTES_LIST_LARGE;
        refreshNotesListView = refreshNotesLV;
    }

    @Override
    public int getCount() {
        return noteItems.size();
    }

    @Override
    public Object getItem(int position) {
        return noteItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        switch (listType) {
            case NOTES_LIST_LARGE:
                v = getViewLarge(activity, position, convertView, parent);
                break;
            case NOTES_LIST_SMALL:
                v = getViewSmall(position, convertView, parent);
                break;
            default:
                v = getViewLarge(activity, position, convertView, parent);
                break;
        }
        return v;
    }

    /**
     * Builds the large row. Its listeners capture position and look the note up at click time, so
     * they act on whichever note then sits at that index.
     */
    public View getViewLarge(final Activity activity, final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.note_item_large_rl, null);
        final TextView tvEdit = (TextView) v.findViewById(R.id.note_tv);
        final ImageButton btEdit = (ImageButton) v.findViewById(R.id.bt_notes_edit);
        final ImageButton btDelete = (ImageButton) v.findViewById(R.id.bt_notes_delete);

        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog edits this list element directly, so its colour changes show once the
                // list redraws, and its save or delete result arrives in notesHandler.
                NotesView nv = new NotesView(activity, notesHandler, noteItems.get(position));
                nv.showNotesDialog(nv);
            }
        });

        btEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does the same as tapping the note text.
                NotesView nv = new NotesView(activity, notesHandler, noteItems.get(position));
                nv.showNotesDialog(nv);
            }
        });


        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final NotesDB ndb = new NotesDB(activity);
                // Captured before the dialog opens, so the database removal uses the note that was
                // on screen when delete was tapped.
                final Note noteToDelete = noteItems.get(position);

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(R.string.notes_delete_confirmation)
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ndb.removeNote(noteToDelete);
                                // Removes by index, so position must still point at noteToDelete;
                                // the notify calls that follow make every row, and its captured
                                // position, get rebuilt.
                                removeNote(position);
                                notifyDataSetChanged();
                                notifyDataSetInvalidated();
                                if (refreshNotesListView != null) {
                                    refreshNotesListView.sendEmptyMessage(0);
                                }

                                // Deleting the only remaining note makes getCount return 0, and
                                // the hosting activity is then finished.
                                if (getCount() == 0) {
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }

                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        // Disable delete and edit buttons if not editable.
        Note curNote = noteItems.get(position);
        // Read-only notes lose both buttons, but tapping the text still opens the dialog, where
        // NotesView hides its own editing controls.
        if (!curNote.isEditable()) {
            btDelete.setVisibility(View.GONE);
            btEdit.setVisibility(View.GONE);
        }

        // The same view as tvEdit, looked up again to set its colour and text.
        TextView noteTV = (TextView) v.findViewById(R.id.note_tv);

        noteTV.setBackgroundColor(getColor(noteItems.get(position).getColor()));
        noteTV.setText(noteItems.get(position).getNote());

        return v;
    }

    /**
     * Builds a summary row showing the category icon, the title, a snippet of the start location
     * and the note text, with the note's colour behind the snippet.
     */
    public View getViewSmall(int position, View convertView, ViewGroup parent) {

        Note note = noteItems.get(position);
        Category category;
        // Category code 364 gets a MedlineCategory with the citation icon instead of a lookup in
        // CategoriesDB.
        if (note.getCatcode() == 364) {
            category = new MedlineCategory(activity);
            ((MedlineCategory) category).setIconType(MedlineCategory.IconType.notes_citation);
        } else {
            CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);
            category = categoriesDB.getCategory(activity, note.getCatcode());
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.note_item_small_fl, null);
        ImageView iconIV = (ImageView) v.findViewById(R.id.icon_iv);
        iconIV.setVisibility(View.VISIBLE);

        TextView titleTV = (TextView) v.findViewById(R.id.title_tv);
        titleTV.setText(note.getTitle());

        TextView contentTV = (TextView) v.findViewById(R.id.content_tv);
        // When the length is under 50, only the first getLength characters of the start location
        // are shown; for example, a length of 12 shows its first 12 characters. At 50 or more, the
        // full start location is shown.
        contentTV.setText((note.getLength() < 50) ? note.getStartLocation().substring(0, note.getLength()) : note.getStartLocation());

        TextView noteTV = (TextView) v.findViewById(R.id.note_tv);
        noteTV.setText(note.getNote());

        CatImageCache catImageCache = CatImageCache.getCatImageCache();
        // Loads the icon into iconIV through the shared image cache.
        catImageCache.getCatIcon(activity, category, iconIV, false);

        contentTV.setBackgroundColor(getColor(note.getColor()));

        return v;
    }

    public void removeNote(int position) {
        // Removes by index without notifying; the row delete path notifies right after calling it.
        noteItems.remove(position);
    }

    public void addNote(Note note) {
        noteItems.add(note);
    }

    /**
     * Maps a note colour to its colour resource; any value without its own case gets notes_pink.
     */
    private int getColor(Note.Color color) {
        int ret_Color = 0;
        switch (color) {
            case pink:
                ret_Color = activity.getResources().getColor(R.color.notes_pink);
                break;
            case green:
                ret_Color = activity.getResources().getColor(R.color.notes_green);
                break;
            case yellow:
                ret_Color = activity.getResources().getColor(R.color.notes_yellow);
                break;
            case blue:
                ret_Color = activity.getResources().getColor(R.color.notes_blue);
                break;
            default:
                ret_Color = activity.getResources().getColor(R.color.notes_pink);
                break;
        }
        return ret_Color;
    }

    /**
     * Handle dialog data...
     */
    private Handler notesHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
             // Stays true for the three NotesView actions so the message counts as handled; any
             // other what sets it false, and Handler then falls back to its own handleMessage.
             boolean b = true;

            NotesDB ndb = NotesDB.getInstance(activity);

            Note note = (Note) msg.obj;

            switch (msg.what) {
                case NotesView.ACTION_CANCEL:
                    break;

                case NotesView.ACTION_SAVE:
                    // Blue notes are stored with type MBN and every other colour with FTD, so
                    // changing a note's colour in the dialog also changes its type.
                    if (note.getColor() == Note.Color.blue) {
                        note.setType(Note.Type.MBN);
                    } else {
                        note.setType(Note.Type.FTD);
                    }
                    // The edited Note is the list element itself, so only the database write and a
                    // redraw are needed.
                    ndb.updateNote(note);
                    notifyDataSetChanged();
                    break;

                case NotesView.ACTION_DELETE:
                    ndb.removeNote(note);
                    // Removed by object equality rather than by index, unlike the row's delete
                    // button.
                    noteItems.remove(note);
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                    if (refreshNotesListView != null) {
                        refreshNotesListView.sendEmptyMessage(0);
                    }
                    // Same rule as the row delete: an emptied list finishes the activity.
                    if (getCount() == 0 && activity != null) {
                        activity.finish();
                    }
                    break;

                default:
                    b = false;
            }
            return b;
        }
    });

    /**
     * Applies to rows built after this call; existing rows keep their style until the adapter is
     * notified.
     */
    public void setListType(ListType type) {
        listType = type;
    }

    /**
     * Show list of notes given filter.
     *
     * @param noteFilter
     */
    public void filterNotes(NoteFilter noteFilter) {
        NotesDB ndb = NotesDB.getInstance(activity);
        // Replaces the list reference, so the list given to the constructor no longer backs this
        // adapter.
        noteItems = ndb.getFilteredNotes(activity, noteFilter);
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public void refresh() {
        NotesDB ndb = NotesDB.getInstance(activity);
        // Reloads every note from the database, dropping any filter applied by filterNotes.
        noteItems = ndb.getAllNotes(activity, true);
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public void sort() {
        // Sorts in place by ascending getTime. The times are compared rather than subtracted, so
        // large values cannot overflow. Observers are not notified here.
        Collections.sort(noteItems, new Comparator<Note>() {
            @Override
            public int compare(Note one, Note two) {
                return (one.getTime() > two.getTime()) ? 1 : ((one.getTime() < two.getTime()) ? -1 : 0);
            }
        });
    }
}
