/*
 * Header for the favorites, history and notes panels, built in one of two modes. In full mode it
 * connects a ViewPager with a decor tab strip to a savables pager adapter and opens it on the
 * requested page. In mini mode it uses three clickable tab layouts whose icons and text colors
 * mark the current tab. A MoveMarker runnable slides a marker drawable between tab positions,
 * which are given as percentages of the view width. Each switchTo method updates the tab flags and
 * reports the choice to the switch handler through arg1.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.SavablesFragmentPagerAdapter;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

public class FavsAndHistoryHeaderView extends RelativeLayout {
	private static final String TAG = "FavsAndHistoryHeaderView";
	/**
	 * Exactly one tab is current: favorites when showingFavs is true, notes when showingNotes is
	 * true, and history when both are false.
	 */
	private boolean showingFavs = true, showingNotes = false;
	private Handler switchHandler, moveMarkerHandler;
	private MoveMarker mmRunnable = null;
	/**
	 * markerLeftX and markerRightX are insets. They are subtracted from the usable width and added
	 * to each marker position.
	 */
	private int markerX, markerY, markerLeftX = 0, markerRightX = 0, markerW, markerH, viewH = -1, viewW;
	private Drawable markerD;
	private ImageView favsIV, historyIV, notesIV;
	private TextView favsTV, historyTV, notesTV;
	/**
	 * Marker centers as percentages of viewW. Favorites is 15 and history 85 when a notes resource
	 * exists, otherwise 25 and 75. Notes is always 50.
	 */
	private int FAVORITES_MARKER;
	private final int NOTES_MARKER = 50;
	private int HISTORY_MARKER;

	private HashMap<FavsAndHistoryView.CallbackType, Handler> handlers;
	private SavablesFragmentPagerAdapter savablesFragmentPagerAdapter = null;
	private Activity activity;
	private boolean miniView = false;
	
	public FavsAndHistoryHeaderView(Context ctx) { 
		super(ctx); 
		FAVORITES_MARKER = UBActivity.hasNotesResource(ctx) ? 15 : 25;
		HISTORY_MARKER = UBActivity.hasNotesResource(ctx) ? 85 : 75;
	}
	public FavsAndHistoryHeaderView(HashMap<FavsAndHistoryView.CallbackType, Handler> handlers, 
									final UBActivity activity,
									LayoutInflater li, 
									Handler switchHandler, 
									Handler exitHandler,
									int bgId,
									FavsAndHistoryView.ViewAllClickType initWith,
									final boolean miniView){
		super(activity);
		FAVORITES_MARKER = UBActivity.hasNotesResource(activity) ? 15 : 25;
		HISTORY_MARKER = UBActivity.hasNotesResource(activity) ? 85 : 75;
		// Clears the view group's skip-drawing flag so invalidate() leads to this layout being
		// drawn while the marker moves.
		setWillNotDraw(false);
		
		this.switchHandler = switchHandler;
		this.handlers = handlers;
		this.activity = activity;
		this.miniView = miniView;
		
		final ViewGroup vg = (ViewGroup)li.inflate(miniView ? R.layout.favs_history_header_rl_tab : R.layout.favs_history_header_ll, null);
		vg.setBackgroundResource(bgId);
		
		addView(vg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		if(!miniView) {
			savablesFragmentPagerAdapter = new SavablesFragmentPagerAdapter(activity.getSupportFragmentManager(), activity);
			final ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);

			PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
	        ViewPager.LayoutParams params = (ViewPager.LayoutParams) pagerTabStrip.getLayoutParams();
	        // isDecor makes the ViewPager lay out the tab strip as a fixed decoration rather than
	        // as a page.
	        params.isDecor = true;
	        mViewPager.setAdapter(savablesFragmentPagerAdapter);
	        mViewPager.setCurrentItem(getInitPosition(initWith));
		} else {
			// The tab views are only looked up in mini mode. In full mode they stay null, which is
			// why each switchTo touches them only when miniView is true.
			final LinearLayout favsLL = (LinearLayout)vg.findViewById(R.id.favs_header_ll);
			favsIV = (ImageView)favsLL.findViewById(R.id.favs_iv);
			favsTV = (TextView)favsLL.findViewById(R.id.favs_tv);
			favsTV.setText(PropsLoader.getCreatorId(activity).equals("CQfd") ? R.string.favorites_cqfd : R.string.favorites_default); 
			// Each tab click is ignored when that tab is already current, so no duplicate switch
			// message is sent.
			favsLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!showingFavs) switchToFavs();
				}
			});
			final LinearLayout historyLL = (LinearLayout)vg.findViewById(R.id.history_header_ll);
			historyIV = (ImageView)historyLL.findViewById(R.id.history_iv);
			historyTV = (TextView)historyLL.findViewById(R.id.history_tv);
			historyLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(showingFavs || showingNotes) switchToRecents();
				}
			});
			

			final LinearLayout notesLL = (LinearLayout)vg.findViewById(R.id.notes_header_ll);
			notesIV = (ImageView)notesLL.findViewById(R.id.notes_iv);
			notesTV = (TextView)notesLL.findViewById(R.id.notes_tv);
			notesLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!showingNotes) switchToNotes();
				}
			});
			// Without a notes resource, the notes tab is hidden, matching the two-tab marker
			// percentages.
			if(!UBActivity.hasNotesResource(activity)) {
				notesLL.setVisibility(View.GONE);
			}
			moveMarkerHandler = new Handler();
			markerD = activity.getResources().getDrawable(R.drawable.favs_history_marker); 
			markerW = markerD.getIntrinsicWidth();
			markerH = markerD.getIntrinsicHeight();
			// Width available for marker positions. Outside tab mode, the full display width is
			// used instead.
			final int w = (FavsAndHistoryView.getViewWidth(activity) - markerLeftX - markerRightX);
			viewW = !UBActivity.getTabMode() ? (UBActivity.getDisplayMetrics(activity).widthPixels) : w; 
			markerX = getFavsMarkerX(); //start on favs
			// The runnable starts idle with its destination at the favorites position, so
			// getMarkerX returns that spot until a switch.
			mmRunnable = new MoveMarker(markerX);
			
			favsIV.setImageResource(R.drawable.favs_highlighted);
			favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);

			historyIV.setImageResource(R.drawable.history_normal);
			historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			
			notesIV.setImageResource(R.drawable.notes_normal);
			notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			}
	}
	/**
	 * Example with viewW 1000 and markerW 40: when a notes resource exists, favorites is 0 + 150 -
	 * 20 = 130, notes is 480 and history is 830. Without notes, favorites is 230 and history is
	 * 730. Multiplying before dividing by 100 keeps the percentage from truncating to 0.
	 */
	private int getFavsMarkerX() { return markerLeftX + (FAVORITES_MARKER * viewW / 100) - (markerW / 2); }
	private int getNotesMarkerX() { return markerLeftX + (NOTES_MARKER * viewW / 100) - (markerW / 2); }
	private int getHistoryMarkerX() { return markerLeftX + (HISTORY_MARKER * viewW / 100) - (markerW / 2); }
	public void switchToFavs() {
		if(miniView) {
			// A pending post is dropped and the marker's current, possibly mid-slide, position
			// becomes the new start, so a quick second tap slides from where the marker is.
			moveMarkerHandler.removeCallbacks(mmRunnable);
			markerX = mmRunnable.getMarkerX();
			mmRunnable.init(markerX, getFavsMarkerX());
			moveMarkerHandler.post(mmRunnable);
			favsIV.setImageResource(R.drawable.favs_highlighted);
			favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
			historyIV.setImageResource(R.drawable.history_normal);
			historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			notesIV.setImageResource(R.drawable.notes_normal);
			notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		}
		// arg1 tells the switch handler which tab was picked: 1 for favorites, 2 for history, 3
		// for notes.
		if(switchHandler != null) { Message msg = new Message(); msg.arg1 = 1; switchHandler.sendMessage(msg); }
		showingNotes = false;
		showingFavs = true;
    }
	public void switchToRecents() { 
		if(miniView) {
			moveMarkerHandler.removeCallbacks(mmRunnable);
			markerX = mmRunnable.getMarkerX();
			mmRunnable.init(markerX, getHistoryMarkerX());
			moveMarkerHandler.post(mmRunnable);
			// Only the history tab is highlighted. The other two are reset to their normal icons
			// and color.
			favsIV.setImageResource(R.drawable.favs_normal);
			favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			historyIV.setImageResource(R.drawable.history_highlighted);
			historyTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
			notesIV.setImageResource(R.drawable.notes_normal);
			notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		}
		if(switchHandler != null) { Message msg = new Message(); msg.arg1 = 2; switchHandler.sendMessage(msg); }
		showingNotes = false;
		showingFavs = false;
    }
	public void switchToNotes() { 
		if(miniView) {
			moveMarkerHandler.removeCallbacks(mmRunnable);
			markerX = mmRunnable.getMarkerX();
			mmRunnable.init(markerX, getNotesMarkerX());
			moveMarkerHandler.post(mmRunnable);
			favsIV.setImageResource(R.drawable.favs_normal);
			favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			historyIV.setImageResource(R.drawable.history_normal);
			historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			notesIV.setImageResource(R.drawable.notes_highlighted);
			notesTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
		}
		if(switchHandler != null) { Message msg = new Message(); msg.arg1 = 3; switchHandler.sendMessage(msg); }
		showingFavs = false;
		showingNotes = true;
    }

	/**
	 * Takes the new width in pixels and retargets the marker from its last stored x to the current
	 * tab's position under that width. It posts nothing and only requests a redraw.
	 */
	public void onConfigChanged(final int viewW) {
		this.viewW = viewW;
		// The marker is sent to the position of the tab that is showing.
		if(miniView) mmRunnable.init(markerX, showingFavs ? getFavsMarkerX() : showingNotes ? getNotesMarkerX() : getHistoryMarkerX());
		invalidate();
	}
	private class MoveMarker implements Runnable {
		/**
		 * running is true from the first run() until getMarkerX finds the duration has passed.
		 */
		private boolean running = false; private int destX, startX;
		private long startTime; static final long DURATION_MS = 300;
		MoveMarker(int destX) { this.destX = destX; }
		void init(int startX, int destX) { this.destX = destX; this.startX = startX; }
		boolean getIsRunning() { return running; }
		@Override
		public void run() { 
			// run() only records the start time and requests a redraw. The position is computed on
			// demand by getMarkerX, so another post while running changes nothing.
			if(!running) { 
				startTime = System.currentTimeMillis();
				running = true;  
				FavsAndHistoryHeaderView.this.invalidate(); } }
		// linear interpolation from startX to destX over DURATION_MS
		int getMarkerX() { 
			if(!running)
				return destX;
			else {
				// Example: startX 130, destX 830 and 150 ms elapsed give 130 + 700 * 150 / 300 =
				// 480. From 300 ms on it returns 830 and stops running. The product is a long, so
				// it does not overflow an int.
				final long now = System.currentTimeMillis() - startTime;
				if(now >= DURATION_MS) { running = false; return destX; }
				return startX + (int) ((destX - startX) * now / DURATION_MS);
			}
		}
	}
	
	/**
	 * Maps the requested panel to a pager index. Notes sits at 1 and pushes history to 2 when a
	 * notes resource exists; without it, history is 1.
	 */
	private int getInitPosition(FavsAndHistoryView.ViewAllClickType vact) {
		switch(vact) {
			case favorites: return 0;
			case notes: return 1;
			case history: return UBActivity.hasNotesResource(activity) ? 2 : 1;
			default: return 0;
		}
	}

	/**
	 * Only full mode has an adapter, so in mini mode this does nothing.
	 */
	public void refresh() { if(savablesFragmentPagerAdapter != null) savablesFragmentPagerAdapter.refresh(); }
}
