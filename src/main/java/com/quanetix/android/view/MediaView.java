package com.quanetix.android.view;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.quanetix.android.UBActivity;

/**
 * A full-size player for one audio or video URL (a web address or a cached file), with the
 * standard media controls; playback starts when the view is shown.
 */
public class MediaView {
	private RelativeLayout mediaPlayerRL;
	private VideoView videoView;

	public MediaView(UBActivity activity, String url) {
		mediaPlayerRL = new RelativeLayout(activity);
		mediaPlayerRL.setBackgroundColor(0xFF000000);

		videoView = new VideoView(activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mediaPlayerRL.addView(videoView, lp);

		MediaController mc = new MediaController(activity);
		mc.setAnchorView(videoView);
		videoView.setMediaController(mc);
		if (url != null) {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
		}
	}

	public RelativeLayout getMediaPlayerRL() {
		return mediaPlayerRL;
	}

	public VideoView getVideoView() {
		return videoView;
	}
}
