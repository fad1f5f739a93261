/*
 * Shows the user profile's journal feeds as a list that has a header row, one row per journal and
 * an add/remove row at the end. onCreate reads the category and flags from the arguments, and
 * onCreateView inflates the layout and calls initView. initView shows a progress panel, asks the
 * profile to fetch itself from the web, and builds the adapter once the JSON reply arrives. Row
 * clicks go to handlers set through the two setters when they are present; otherwise a journal
 * click opens a Medline activity and the add/remove click opens a WebActivity.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

// Shows the profile's journal feeds in a list with a header and an add/remove row.
public class MedlJournalsFrag extends Fragment {

    private MedlineCategory mCat;
    private ResultsAdapter ra;
    private boolean hideFragToolbar = false;
    private RelativeLayout rl = null;
    /**
     * Holds a private copy of the profile's feeds; the adapter reads it for row count and binding,
     * so it must be replaced before a new adapter is attached.
     */
    private ArrayList<ForuJournal> journals = new ArrayList();
    /**
     * Read at click time, so it may be set or changed at any point; when null, a journal click
     * opens the Medline activity directly.
     */
    private Handler journalClickHandler = null;
    private Handler journalSubsHandler = null;

    /**
     * Argument keys read in onCreate.
     */
    public final static String PARAM_MEDL_CAT = "medlCat";
    public final static String PARAM_HIDE_FRAG_TOOLBAR = "hideFragToolbar";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            // The category is used by the journal-click fallback and to build the add/remove URL.
            mCat = args.getParcelable(PARAM_MEDL_CAT);
            hideFragToolbar = args.getBoolean(PARAM_HIDE_FRAG_TOOLBAR, false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity a = getActivity();

        // Stored in rl because initView looks up its progress panel and list through this root, so
        // this assignment must come before initView.
        rl = (RelativeLayout) a.getLayoutInflater().inflate(R.layout.medl_journals_frag, null);
        initView(a);
        return rl;
    }


    /**
     * Keeps the list hidden behind the progress panel until the profile reply has been parsed.
     */
    public void initView(Activity a)
    {
        final ForuProfile fp = ForuProfile.getInstance(a);
        final RelativeLayout pbrl = (RelativeLayout)rl.findViewById(R.id.pbrl);
        final RecyclerView rv = (RecyclerView) rl.findViewById(R.id.rv);
        pbrl.setVisibility(View.VISIBLE);
        rv.setVisibility(View.GONE);

        // Created on the thread running onCreateView, so its callback runs on that thread's
        // looper, which is where the views may be touched.
        Handler postThreadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The reply can arrive after the fragment is detached, when getContext would be
                // null, so the reply is dropped.
                if (!isAdded()) return false;
                // The JSON is parsed before getJournalFeeds is read, so the feeds reflect this
                // response. The list is copied: the profile clears and refills its own on the next
                // reply.
                fp.processJSON(MedlJournalsFrag.this.getContext(), (String) msg.obj);
                journals = new ArrayList<>(fp.getJournalFeeds());
                // A fresh adapter is built for each reply, so the list reflects the copied feeds
                // without further notify calls.
                ra = new ResultsAdapter();
                rv.setHasFixedSize(true);
                rv.setLayoutManager(new LinearLayoutManager(MedlJournalsFrag.this.getContext()));
                rv.setAdapter(ra);
                pbrl.setVisibility(View.GONE);
                rv.setVisibility(View.VISIBLE);
                return false;
            }
        });
        // The reply comes back through postThreadHandler with the JSON text in msg.obj.
        fp.getProfileFromWeb(postThreadHandler);
    }



    public void setJournalClickHandler(Handler journalClickHandler) {this. journalClickHandler =  journalClickHandler;  };
    public void setJournalSubsHandler(Handler journalSubsHandler) {this. journalSubsHandler =  journalSubsHandler;  };


    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        // Return the view type based on position.
        @Override
        public int getItemViewType(int position) {
            int vt = 1;  // Journal item.
            if (position == 0)
                vt = 0;
            else if (position == journals.size() + 1)
                vt = 2;
            return vt;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            View v;
            switch (viewType)
            {
                case 0:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_header_item, parent, false);
                    vh = new HeaderViewHolder((RelativeLayout) v);
                    break;
                case 2:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_add_remove_item, parent, false);
                    vh = new AddRemoveViewHolder((RelativeLayout) v);
                    break;
                // Covers view type 1, the journal rows.
                default:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_item, parent, false);
                    vh = new JournalItemViewHolder((RelativeLayout) v);
                    break;
            }
            return vh;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position) {
            if (holder instanceof JournalItemViewHolder)
            {
                JournalItemViewHolder jivh = (JournalItemViewHolder)holder;
                // The header occupies position 0, so position 1 binds journals[0].
                jivh.setStrings(position - 1);
            }
        }


        @Override
        public int getItemCount() {
            return journals.size() + 2;
        }
    }


    public class JournalItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RelativeLayout journalListItemRL;
        /**
         * Journal index of the last bind, read again by onClick so a recycled holder acts on its
         * current journal.
         */
        private int pos;


        public JournalItemViewHolder(RelativeLayout journalListItemRL) {
            super(journalListItemRL);
            this.journalListItemRL = journalListItemRL;
            journalListItemRL.setOnClickListener(this);
        }

        public void setStrings(int pos)
        {
            this.pos = pos;
            ForuJournal fj = journals.get(pos);

            TextView tv = (TextView)journalListItemRL.findViewById(R.id.journal_code_tv);
            String fgColorStr = fj.getString("jrnltextcolor");
            String bgColorStr = fj.getString("jrnlcolor");
            // Color.parseColor throws IllegalArgumentException for strings it cannot parse;
            // trimming removes surrounding whitespace first.
            if (fgColorStr != null)
                tv.setTextColor(Color.parseColor(fgColorStr.trim()));
            if (bgColorStr != null)
                tv.setBackgroundColor(Color.parseColor(bgColorStr.trim()));
            tv.setText(fj.getString("jrnlcode"));

            tv = (TextView)journalListItemRL.findViewById(R.id.journal_name_tv);
            tv.setText(fj.getString("name"));

            tv = (TextView)journalListItemRL.findViewById(R.id.journal_updated_count_tv);
            int updatedCount = fj.getInt("updatedcount");
            // The badge shows only for positive counts; zero or less hides it.
            if (updatedCount > 0)
            {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + updatedCount);
            }
            else
                tv.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            ForuJournal foruJournal = journals.get(pos);
            TextView tv = (TextView) journalListItemRL.findViewById(R.id.journal_updated_count_tv);
            if (journalClickHandler != null)
            {
                // The badge is cleared right away only on the handler path.
                tv.setVisibility(View.GONE);
                Message msg = new Message();
                Bundle b = new Bundle();
                // The receiver reads the journal from the data bundle under the key "foruJournal".
                b.putParcelable("foruJournal", foruJournal);
                msg.setData(b);
                journalClickHandler.sendMessage(msg);
            }
            else
            {
                UBActivity.openMedlineActivity(getActivity(), mCat, null, false, false, foruJournal, null, null);
            }
        }
    }

    public class AddRemoveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AddRemoveViewHolder(RelativeLayout rl)
        {
            super(rl);
            rl.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Activity a = getActivity();
            PropsLoader pl = PropsLoader.getProperties(a);
            // The category base URL, the "journal-feeds" path, the customer key as ck and the
            // platform as pl.
            String url = mCat.getBaseUrl() + "journal-feeds?ck=" + pl.getCustomerKey() + "&pl=" + UBActivity.getPlatform(false);
            if (journalSubsHandler != null)
            {
                Message msg = new Message();
                // The handler receives the URL in msg.obj rather than in a bundle.
                msg.obj = url;
                journalSubsHandler.sendMessage(msg);
            }
            else
            {
                Intent intent = new Intent();
                intent.putExtra(UBActivity.IntentExtraField.category.name(), mCat);
                intent.putExtra(UBActivity.IntentExtraField.url.name(), url);
                intent.setClass(a, WebActivity.class);
                // Started on the Activity with request code 0, so the result goes to the
                // activity's onActivityResult, not to this fragment.
                a.startActivityForResult(intent, 0);
            }
        }
    }


    /**
     * Static header layout; nothing is bound to it.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(RelativeLayout rl)
        {
            super(rl);
        }
    }

}
