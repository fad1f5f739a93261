/*
 * Full-size favorites and history view that reuses FavsAndHistoryView setup with a fixed gradient
 * background. After the superclass initialize runs, it hides the favorites top-button bar and
 * empties the history bar and aligns it to the left.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.HashMap;

public class FavsAndHistoryFullView extends FavsAndHistoryView {
	private UBActivity activity;
	
	public FavsAndHistoryFullView(UBActivity activity, RelativeLayout containerRL,
			HashMap<CallbackType, Handler> handlers,
			ViewAllClickType initWith) { 
		super(activity, containerRL, handlers, R.drawable.bg_white_to_gray_gradient, -1, -1, initWith, false);
	}
	
	/**
	 * Overload for a full initialize, with refreshOnly false.
	 */
	public void initialize(UBActivity activity, ViewAllClickType init) { this.initialize(activity, init, false); }
	@Override
	public void initialize(UBActivity activity, ViewAllClickType init, boolean refreshOnly) {
		super.initialize(activity, init, refreshOnly);
		this.activity = activity;
		{
			RelativeLayout topButtonsRL = (RelativeLayout)favsRL.findViewById(R.id.top_buttons_rl);
			topButtonsRL.removeAllViews();
			topButtonsRL.setVisibility(View.GONE);
		}
		{
			RelativeLayout topButtonsRL = (RelativeLayout)historyRL.findViewById(R.id.top_buttons_rl);
			topButtonsRL.removeAllViews();
			topButtonsRL.setGravity(Gravity.LEFT);
		}
		// On a refresh-only pass, the fragments are reloaded after the bars are reset.
		if(refreshOnly) refreshFragments();
	}
}
