/*
 * Builds a panel holding a list of every note filter, read from the notes database once at
 * construction, and reports taps to the caller. Selecting a row posts a Message to the given
 * handler whose obj is the tapped NoteFilter and whose what is left at 0. The list is not reloaded
 * afterwards, so filters added later only appear in a newly built view.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.R;

import java.util.ArrayList;

public class NotesFilterListView extends LinearLayout {

    private ListView noteLV = null;
    private LinearLayout ll;
    private Activity activity;

    public NotesFilterListView(final Activity a, final Handler notesFilterHandler) {
        super(a);
        activity = a;
        LayoutInflater li = activity.getLayoutInflater();
        NotesDB ndb = NotesDB.getInstance(a);

        ArrayList<NoteFilter> filterList = ndb.getAllFilters(a);

        ll = (LinearLayout) li.inflate(R.layout.notes_filter_list_ll, null);
        noteLV = (ListView) ll.findViewById(R.id.lv);

        // No refresh handler is passed; the adapter keeps only the activity and the filter list.
        final NotesFilterListAdapter nfla = new NotesFilterListAdapter(a, filterList, null);

        noteLV.setAdapter(nfla);

        addView(ll);

        noteLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NoteFilter nf = (NoteFilter) nfla.getItem(position);
                // Guards the send so the handler only ever receives a non-null filter in obj.
                if (nf != null) {
                    Message msg = new Message();
                    msg.obj = nf;
                    notesFilterHandler.sendMessage(msg);
                }
            }
        });
    }
}
