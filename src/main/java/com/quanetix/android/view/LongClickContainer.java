package com.quanetix.android.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Makes a list row long-clickable: while pressed the row's background shows a top-to-bottom
 * gradient of the given colours, and a long press sends an empty message to the handler. A row
 * that is highlighted keeps the gradient.
 */
public class LongClickContainer {

	public LongClickContainer(LinearLayout ll, final RelativeLayout bg, final Handler longClickHandler,
			int topColor, int centerColor, int bottomColor, final boolean highlighted) {
		final Drawable normal = bg.getBackground();
		final GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {topColor, centerColor, bottomColor});
		if (highlighted)
			bg.setBackground(pressed);

		ll.setLongClickable(true);
		ll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bg.setBackground(pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (!highlighted)
						bg.setBackground(normal);
					break;
				}
				return false;
			}
		});
		ll.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (longClickHandler != null)
					longClickHandler.sendEmptyMessage(0);
				return true;
			}
		});
	}
}
