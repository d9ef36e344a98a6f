package com.dorlanor.nextlive;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

// Plays the live stream that MainActivity serves on its local port; Back returns to MainActivity.
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("com.dorlanor.webrtccallee.VideoActivity.location")));
		videoView.start();
	}
}
