/*
 * Supplies the rows of a list of note filters, one plain single-line text row per filter, always
 * drawn with black text. Colour filters get a background looked up from the filter's value string.
 * Screen-name filters, and any filter whose value reads "My Blue Notes" in any letter case, get
 * the individual blue background. Every other filter keeps the row's default background.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

public class NotesFilterListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The list passed in by the caller, read by position and never modified by this adapter.
     */
    private ArrayList<NoteFilter> noteFilterItems;

    public NotesFilterListAdapter(Activity activity, ArrayList<NoteFilter> items, Handler refreshNotesLV) {
        this.activity = activity;
        this.noteFilterItems = items;
    }

    @Override
    public int getCount() {
        return noteFilterItems.size();
    }

    @Override
    public Object getItem(int position) {
        return noteFilterItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id only identifies a filter while the list
        // order stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NoteFilter noteFilter = noteFilterItems.get(position);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a new stock single-line row and does not reuse convertView.
        View v = inflater.inflate(android.R.layout.simple_list_item_1, null);
        TextView titleTV = (TextView) v.findViewById(android.R.id.text1);
        titleTV.setTextColor(activity.getResources().getColor(android.R.color.black));  // make sure text is always black
        titleTV.setText(noteFilter.getTitle());

        if (noteFilter.getType() == NoteFilter.Type.COLOR) {
            titleTV.setBackgroundColor(getColor(noteFilter.getValue()));
        }
        else if ((noteFilter.getType() == NoteFilter.Type.SCREENNAME) || (noteFilter.getValue().equalsIgnoreCase("My Blue Notes")) ) {
            titleTV.setBackgroundColor(activity.getResources().getColor(R.color.notes_individual_blue));
        }

        return v;
    }

    /**
     * Maps a colour name to a colour resource by exact, case-sensitive match: "blue" gives
     * notes_blue, while "Blue" or "purple" falls to the default and gives notes_pink.
     */
    private int getColor(String color) {
        int ret_Color = 0;
        switch (color) {
            case "pink":
                ret_Color = activity.getResources().getColor(R.color.notes_pink);
                break;
            case "green":
                ret_Color = activity.getResources().getColor(R.color.notes_green);
                break;
            case "yellow":
                ret_Color = activity.getResources().getColor(R.color.notes_yellow);
                break;
            case "blue":
                ret_Color = activity.getResources().getColor(R.color.notes_blue);
                break;
            default:
                ret_Color = activity.getResources().getColor(R.color.notes_pink);
                break;
        }
        return ret_Color;
    }
}
