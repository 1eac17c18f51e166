/*
 * Plays one clip full screen, the file video/<MEDIA>.mp4 under DemoActivity.FULL_PATH. When the
 * clip ends, it reports that clip number through DemoActivity.DidVideo and closes.
 * DemoActivity.context, MEDIA and FULL_PATH must already be set when this activity starts.
 */
package com.gallavel.aloneatwar2;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

public class VideoViewDemo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				((DemoActivity) DemoActivity.context).DidVideo(DemoActivity.MEDIA);
				// Closing the activity returns the player to DemoActivity.
				finish();
			}
		});
		video.setVideoPath(DemoActivity.FULL_PATH + "video/" + DemoActivity.MEDIA + ".mp4");
		video.start();
	}
}
