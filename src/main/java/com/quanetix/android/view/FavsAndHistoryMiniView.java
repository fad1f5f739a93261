/*
 * Builds the compact variant of the favorites, notes and history panel by handing the parent class
 * a fixed set of header, body and footer drawables, with the favorites page shown first. After the
 * parent fills in the lists, initialize adds a "view all" text button to each of the three pages,
 * but only when that page has entries. A tap on any of these buttons reaches the view_all handler
 * supplied by the caller, as a message whose obj is the matching ViewAllClickType. Each list also
 * gets a one-pixel light-grey divider.
 */
package com.quanetix.android.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.HistoryDB;

import java.util.HashMap;

public class FavsAndHistoryMiniView extends FavsAndHistoryView {

    /**
     * Passes true for the mini flag, so the parent inflates the mini body layout for each page,
     * and sets favorites as the first page shown.
     */
    public FavsAndHistoryMiniView(UBActivity activity, RelativeLayout containerRL,
            HashMap<CallbackType, Handler> handlers) {

        super(activity, containerRL, handlers,

              // header bg
              R.drawable.bg_favs_history_header,

              // list bg
              R.drawable.bg_favs_history_body,

              // top buttons bg
              R.drawable.bg_favs_history_footer,

              // initialize the view to show
              ViewAllClickType.favorites,

              true);
    }

    /**
     * Convenience form for a first setup, which has the parent create the list adapters rather
     * than only refresh them.
     */
    public void initialize(UBActivity activity, ViewAllClickType initWith) {
        initialize(activity, initWith, false);
    }
    
    /**
     * The parent must run first: it creates the notes adapter that the notes button check reads,
     * and it binds every list before the dividers below are set.
     */
    @Override
    public void initialize(final UBActivity activity, ViewAllClickType initWith, boolean onlyUpdate) {
        super.initialize(activity, initWith, onlyUpdate);
        
        // Looked up once per call and captured by all three button handlers, so a handler swapped
        // into the map later is not seen until initialize runs again.
        final Handler viewAllClickHandler = handlers.get(CallbackType.view_all);
        
        // favorites
        RelativeLayout favsTopButtonsRL = (RelativeLayout) favsRL.findViewById(R.id.top_buttons_rl);
        // initialize can run several times on the same pages (for example with onlyUpdate true),
        // so the old button is cleared first; otherwise each call would stack one more "view all"
        // button.
        favsTopButtonsRL.removeAllViews();
        // The favorites model is a shared instance, so this count matches the list the parent just
        // bound; with no favorites the button area stays empty.
        if (FavoritesAndMedlineModel.getInstance(activity).getCount() > 0) {
            favsTopButtonsRL.setGravity(Gravity.RIGHT);
            TextView viewAllTV = (TextView) activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
            viewAllTV.setTextColor(NORMAL_COLOR);
            viewAllTV.setPadding(10, 10, 10, 10);
            viewAllTV.setTextSize(18);
            viewAllTV.setText(R.string.view_all);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Pairs with the right gravity set above to keep the button 10 px in from the right
            // edge.
            rllp.rightMargin = 10;
            favsTopButtonsRL.addView(viewAllTV, rllp);
            // Bridges the tap to the caller: every tap produces a fresh Message carrying the
            // section type for the view_all handler, and returning false lets the Handler's own
            // empty handleMessage run as well.
            final Handler clickHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    Message newmsg = new Message();
                    newmsg.obj = ViewAllClickType.favorites;
                    viewAllClickHandler.sendMessage(newmsg);
                    return false;
                }
            });
            // Click and touch-up both end in clickHandler, so keyboard or accessibility clicks
            // work too, while the touch listener also handles the pressed colour.
            viewAllTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickHandler.sendEmptyMessage(0);
                }
            });
            viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
        }        
        // The divider is set on each pass, so it also covers the case where the parent has just
        // rebound the adapter.
        ListView favsLV = (ListView) favsRL.findViewById(R.id.records_lv);
        favsLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
        favsLV.setDividerHeight(1);

        // history
        RelativeLayout historyTopButtonsRL = (RelativeLayout) historyRL.findViewById(R.id.top_buttons_rl);
        historyTopButtonsRL.removeAllViews();
        // Built fresh here only to count history entries for the button; the parent reads its own
        // history store for the list itself.
        HistoryDB historyDB = new HistoryDB(activity);
        if (historyDB.size() > 0) {
            historyTopButtonsRL.setGravity(Gravity.RIGHT);
            TextView viewAllTV = (TextView) activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
            viewAllTV.setTextColor(NORMAL_COLOR);
            viewAllTV.setPadding(10, 10, 10, 10);
            viewAllTV.setTextSize(18);
            viewAllTV.setText(R.string.view_all);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.rightMargin = 10;
            historyTopButtonsRL.addView(viewAllTV, rllp);
            final Handler clickHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    Message newmsg = new Message();
                    newmsg.obj = ViewAllClickType.history;
                    viewAllClickHandler.sendMessage(newmsg);
                    return false;
                }
            });
            viewAllTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickHandler.sendEmptyMessage(0);
                }
            });
            viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
        }        
        ListView historyLV = (ListView) historyRL.findViewById(R.id.records_lv);
        historyLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
        historyLV.setDividerHeight(1);

        // notes
        RelativeLayout notesTopButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
        notesTopButtonsRL.removeAllViews();
        // notesDBLM is null until the parent has done a full setup, so this guard keeps the notes
        // button hidden on an update-only call made before the first full setup.
        if (notesDBLM != null && notesDBLM.getCount() > 0) {
            notesTopButtonsRL.setGravity(Gravity.RIGHT);
            TextView viewAllTV = (TextView) activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
            viewAllTV.setTextColor(NORMAL_COLOR);
            viewAllTV.setPadding(10, 10, 10, 10);
            viewAllTV.setTextSize(18);
            viewAllTV.setText(R.string.view_all);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.rightMargin = 10;
            notesTopButtonsRL.addView(viewAllTV, rllp);
            final Handler clickHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    Message newmsg = new Message();
                    newmsg.obj = ViewAllClickType.notes;
                    viewAllClickHandler.sendMessage(newmsg);
                    return false;
                }
            });
            viewAllTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickHandler.sendEmptyMessage(0);
                }
            });
            viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
        }        
        ListView notesLV = (ListView) notesRL.findViewById(R.id.records_lv);
        notesLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
        notesLV.setDividerHeight(1);
            
    }

}
