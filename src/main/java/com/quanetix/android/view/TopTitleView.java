package com.quanetix.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The record title shown above the record pane in tab mode: one line, cut with an ellipsis.
 */
public class TopTitleView extends TextView {

	public TopTitleView(Context context) {
		super(context);
		init();
	}

	public TopTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setTitle(String title) {
		setText(title == null ? "" : title);
	}
}
