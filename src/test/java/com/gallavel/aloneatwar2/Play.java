/*
 * Plays one whole session and prints what happened at each step. It installs a copy of the APK,
 * launches DemoActivity and waits for loading, plays the intro clip to its end, creates an 800×480
 * surface and draws a frame, taps once, then presses back. After each step, print() drains
 * Engine.heard(), so the output is grouped by step. No statics are reset, so it expects a fresh
 * process.
 */
package com.gallavel.aloneatwar2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import moob.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** README's start: the game run as Android runs it for a player, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		// Installs the app: LoadedData deletes the APK it unpacks, so its sourceDir is a copy
		Context app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		File apk = new File(app.getCacheDir(), "base.apk");
		Files.copy(Paths.get(info.sourceDir), apk.toPath());
		// LoadedData deletes the APK it unpacks, so the app is pointed at a disposable copy.
		info.sourceDir = apk.getPath();
		// Lets MediaPlayer accept every path the game sets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

		ActivityController<DemoActivity> launch = Robolectric.buildActivity(DemoActivity.class).create();
		DemoActivity game = launch.get();
		TextView title = game.findViewById(R.id.textView1), progress = game.findViewById(R.id.textView2);
		launch.start().postCreate(null).resume().visible();
		// Idling runs the loader's updates posted to the main thread until load_ok is set.
		while (!LoadedData.load_ok) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Loading screen: " + title.getText() + " " + progress.getText());
		print();

		// The clip activity DemoActivity started after loading.
		VideoViewDemo intro = Robolectric.buildActivity(VideoViewDemo.class, shadowOf(game).getNextStartedActivity()).setup().get();
		VideoView clip = (VideoView) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Intro clip: " + shadowOf(clip).getVideoPath());
		// Ends the clip by hand, which reports clip 1 to the engine and closes the activity.
		shadowOf(clip).getOnCompletionListener().onCompletion(null);
		System.out.println("Intro clip finished: " + intro.isFinishing());
		print();

		// The GL thread's part: Robolectric never creates the surface
		MoobRenderer renderer = DemoActivity.mGLView.getRender();
		renderer.onSurfaceCreated(null, null);
		// The first created and changed pair starts the engine, and the frame that follows
		// renders.
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		print();

		// A tap at (120, 300): down, then up 50 ms later, sent through the activity. The engine
		// receives it on the next frame.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 300, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 120, 300, 0));
		renderer.onDrawFrame(null);
		print();

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waits up to 5 seconds for back to close the game.
		for (int i = 0; i < 500 && !game.isFinishing(); i++) Thread.sleep(10);
		print();
		System.out.println("Game finishing: " + game.isFinishing());
	}

	/**
	 * Prints and clears everything the engine heard since the last call.
	 */
	private static void print() {
		for (String line : Engine.heard()) System.out.println("engine heard: " + line);
	}
}
