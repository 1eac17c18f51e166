/*
 * Runs each game flow under Robolectric. Before every test, the statics are reset to the values a
 * fresh process starts with, and a copy of the APK is installed. A test then launches
 * DemoActivity, and Engine.heard shows what the Java side passed to the native engine. Robolectric
 * drives no GL surface, so surface() calls the renderer callbacks itself. frame() queues requests
 * with Engine.ask and draws one frame, and MoobRenderer polls those requests during that frame.
 * heard() drains both the main looper and the GL view's event queue first, so lines from both
 * threads are included.
 */
package com.gallavel.aloneatwar2;

import static com.gallavel.aloneatwar2.MoobRenderer.SoundList.*;
import static com.gallavel.aloneatwar2.MoobRenderer.VoidCallList.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.ui.Dashboard;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import moob.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the game, each started as Android starts it, with the engine stand-in playing the game's part. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Set by launch(). Tests use it later to pause and resume the activity.
	 */
	private ActivityController<DemoActivity> controller;
	private DemoActivity game;
	/**
	 * Found right after create. On a launch where data.zip_loaded already exists, title is null
	 * (see laterLaunchGoesStraightToTheIntro).
	 */
	private TextView title, progress;
	/**
	 * The installed app's info; newProcess points its sourceDir at a copy of the APK.
	 */
	private ApplicationInfo app;

	@Before
	public void newProcess() throws Exception {
		// the statics a new process starts with: Robolectric keeps them from test to test
		LoadedData.set_content = LoadedData.load_ok = false;
		LoadedData.maxSize = 0;
		MoobGLSurface.bLoadRender = DemoActivity.demo = DemoActivity.void_InitJava = false;
		DemoActivity.mGLView = null;
		OpenFeint.currentUser = null;
		Leaderboard.boards.clear();
		Achievement.unlocked.clear();
		// Throws away lines left over from the previous test.
		Engine.heard();
		// installs the app: LoadedData deletes the APK that it unpacks, so its sourceDir is a copy
		Context context = RuntimeEnvironment.getApplication();
		app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
		File apk = new File(context.getCacheDir(), "base.apk");
		Files.copy(Paths.get(app.sourceDir), apk.toPath());
		app.sourceDir = apk.getPath();
		// Gives every data source empty media info, so Robolectric's MediaPlayer accepts any sound
		// path the game sets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	private void launch() throws Exception {
		controller = Robolectric.buildActivity(DemoActivity.class).create();
		game = controller.get();
		title = game.findViewById(R.id.textView1);
		progress = game.findViewById(R.id.textView2);
		controller.start().postCreate(null).resume().visible();
		// Checks up to 1000 times, 5 ms apart, until loading succeeds or an error dialog appears.
		// Idling the main looper runs the progress updates posted to it.
		for (int i = 0; i < 1000 && !LoadedData.load_ok && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(LoadedData.load_ok || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	// the GL thread's part, which Robolectric never starts
	private MoobRenderer surface() throws Exception {
		launch();
		MoobRenderer renderer = DemoActivity.mGLView.getRender();
		// Same order as a real surface: created, then sized. The first pair of calls starts the
		// engine (see firstSurfaceStartsTheEngineAndANewOneReinitsGl).
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 320);
		// Drops the startup lines, so callers hear only what they caused.
		Engine.heard();
		return renderer;
	}

	/**
	 * Queues every id on the same queue, then draws one frame, during which the renderer polls the
	 * queues. With no ids, as in achievementsUnlockTheirOpenFeintIds, it only draws a frame for
	 * requests that were asked earlier.
	 */
	private static List<String> frame(MoobRenderer renderer, int queue, int... ids) throws Exception {
		for (int id : ids) Engine.ask(queue, id);
		renderer.onDrawFrame(null);
		return heard();
	}

	// what the engine heard once the main thread and the view's GL thread have run their events
	private static List<String> heard() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		// GL events run in order, so once this countdown runs, every event queued earlier has also
		// run. If it doesn't run within 5 seconds, the test fails.
		DemoActivity.mGLView.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return Engine.heard();
	}

	private VideoViewDemo startedClip() {
		// peek checks the intent without using it up; getNextStartedActivity then takes it, and
		// setup runs the clip activity up to resume.
		assertEquals(VideoViewDemo.class.getName(), shadowOf(game).peekNextStartedActivity().getComponent().getClassName());
		return Robolectric.buildActivity(VideoViewDemo.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	@Test
	public void launchTellsTheEngineAndLoadsIntoTheExternalFilesDir() throws Exception {
		launch();
		assertEquals("nativeSetJNI", Engine.heard().get(0));
		// Files unpack into the assets folder under the external files directory.
		assertEquals(game.getExternalFilesDir(null) + "/assets/", DemoActivity.FULL_PATH);
		assertNotNull(game.load_data);
	}

	@Test
	public void firstLaunchUnpacksTheApksAssetsThenStartsTheIntro() throws Exception {
		launch();
		assertEquals("Unpacking...", title.getText().toString());
		// The counter stops at its total, with every counted entry written.
		assertEquals("Progress 100% (24 / 24)", progress.getText().toString());
		File data = game.getExternalFilesDir(null);
		// Only the unpacked folder and the marker file that records a finished unpack are left.
		assertEquals(Set.of("assets", "data.zip_loaded"), Set.of(data.list()));
		assertTrue(new File(data, "assets/video/1.mp4").exists());
		// Clip 1 is the intro, played from video/1.mp4.
		assertEquals(1, DemoActivity.MEDIA);
		startedClip();
	}

	@Test
	public void laterLaunchGoesStraightToTheIntro() throws Exception {
		// If the marker already exists, launch skips unpacking, so the APK copy is not deleted.
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data.zip_loaded").createNewFile();
		launch();
		assertNull(title);
		assertTrue(new File(app.sourceDir).exists());
		startedClip();
	}

	@Test
	public void unpackingErrorShowsTheErrorAndItsOkClosesTheGame() throws Exception {
		// Overwriting the APK copy with bytes that are not a zip makes unpacking fail.
		Files.write(Paths.get(app.sourceDir), "not a zip".getBytes());
		launch();
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(error).getTitle());
		assertEquals("Can not connect to server", shadowOf(error).getMessage());
		assertFalse(new File(game.getExternalFilesDir(null), "data.zip_loaded").exists());
		// Waits and idles again to show nothing happens later: loading never completes and no clip
		// starts.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LoadedData.load_ok);
		assertNull(shadowOf(game).getNextStartedActivity());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void introClipPlaysAndTellsTheEngineWhenItEnds() throws Exception {
		launch();
		Engine.heard();
		VideoViewDemo intro = startedClip();
		// The activity's content holds a single child, the VideoView built in onCreate.
		ShadowVideoView clip = shadowOf((VideoView) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(DemoActivity.FULL_PATH + "video/1.mp4", clip.getVideoPath());
		clip.getOnCompletionListener().onCompletion(null);
		assertEquals(List.of("nativeDidVideo 1"), Engine.heard());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void firstSurfaceStartsTheEngineAndANewOneReinitsGl() throws Exception {
		launch();
		Engine.heard();
		MoobRenderer renderer = DemoActivity.mGLView.getRender();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 320);
		assertEquals(List.of("nativeInit " + DemoActivity.FULL_PATH, "nativeResize 480 320"), Engine.heard());
		// A second created surface, as after a lost GL context, brings InitGL and DidBecomeActive
		// rather than a second nativeInit.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 320, 480);
		renderer.onDrawFrame(null);
		// Compared as a set because main-thread and GL-thread lines may come in either order.
		assertEquals(Set.of("nativeInitGL", "nativeDidBecomeActive", "nativeResize 320 480", "nativeRender"), new HashSet<>(heard()));
	}

	@Test
	public void touchesReachTheEngineOnTheNextFrameInOrder() throws Exception {
		MoobRenderer renderer = surface();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL};
		// Event i is at x = 120 + i. It reaches the engine with action code DOWN→1, MOVE→2, UP→3,
		// CANCEL→3 and pointer 0.
		for (int i = 0; i < actions.length; i++)
			DemoActivity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 120 + i, 300, 0));
		// Nothing is sent until the renderer's next frame. The frame then sends the touches in
		// their order, before nativeRender.
		assertEquals(List.of(), heard());
		assertEquals(List.of("nativeTouch 1 120 300 0", "nativeTouch 2 121 300 0", "nativeTouch 3 122 300 0", "nativeTouch 3 123 300 0", "nativeRender"),
				frame(renderer, Engine.VOID_CALL));
	}

	@Test
	public void backAsksTheEngineWhichClosesTheGameOtherKeysGoToAndroid() throws Exception {
		launch();
		Engine.heard();
		// A key other than back returns false, so Android handles it.
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(List.of(), heard());
		assertFalse(game.isFinishing());
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(List.of("nativeBack"), heard());
		assertTrue(game.isFinishing());
	}

	@Test
	public void fastMovementShakesSlowMovementDoesNot() throws Exception {
		launch();
		Engine.heard();
		// The sleeps space the readings 200 ms apart. A change of 1 on x is ignored, while a jump
		// to 100 sends nativeShake.
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {0, 0, 10});
		Thread.sleep(200);
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {1, 0, 10});
		assertEquals(List.of(), heard());
		Thread.sleep(200);
		game.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {100, 0, 10});
		assertEquals(List.of("nativeShake"), heard());
	}

	@Test
	public void pauseStopsTheMusicAndResumePlaysItAgain() throws Exception {
		MoobRenderer renderer = surface();
		// Music is a looped sound. Its id is the enum ordinal, which indexes MoobRenderer.sounds.
		frame(renderer, Engine.PLAY_SOUND_LOOP, SND_Night_Cave_96.ordinal());
		MediaPlayer music = MoobRenderer.sounds[SND_Night_Cave_96.ordinal()];
		assertEquals(DataSource.toDataSource(DemoActivity.FULL_PATH + "music/Night_Cave_96.mp3"), shadowOf(music).getDataSource());
		assertTrue(music.isPlaying());
		controller.pause();
		// Pausing tells the engine WillResignActive before Pause, and stops the music. Resuming
		// plays it again.
		assertEquals(List.of("nativeWillResignActive", "nativePause"), heard());
		assertFalse(music.isPlaying());
		controller.resume();
		assertTrue(music.isPlaying());
	}

	@Test
	public void soundsPlayLoopAndStopOnTheEnginesRequest() throws Exception {
		MoobRenderer renderer = surface();
		int hit = SND_arrow_hit.ordinal(), dog = SND_dog1.ordinal();
		// Queued before the frame, so that one frame serves both the loop queue and the play
		// queue.
		Engine.ask(Engine.PLAY_SOUND_LOOP, dog);
		frame(renderer, Engine.PLAY_SOUND, hit);
		MediaPlayer sound = MoobRenderer.sounds[hit];
		assertEquals(DataSource.toDataSource(DemoActivity.FULL_PATH + "sound/arrow_hit.wav"), shadowOf(sound).getDataSource());
		assertTrue(sound.isPlaying());
		assertFalse(sound.isLooping());
		assertTrue(MoobRenderer.sounds[dog].isLooping());
		frame(renderer, Engine.STOP_SOUND, hit);
		assertFalse(sound.isPlaying());
	}

	@Test
	public void nameDialogHandsTheNameEmptyOrErrorToTheEngineAndCancelNothing() throws Exception {
		MoobRenderer renderer = surface();
		// Each pair is the typed text and the reply the engine should get; null means Cancel is
		// pressed and nothing is sent. Empty text is sent as empty, while non-Latin text is sent
		// as "error".
		String[][] answers = {{"Bob", "Bob"}, {"", ""}, {"Жук", "error"}, {"Bob", null}};
		for (String[] answer : answers) {
			frame(renderer, Engine.VOID_CALL, VCL_OpenDialogName.ordinal());
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Enter your name", shadowOf(dialog).getTitle());
			((EditText) dialog.findViewById(R.id.username_edit)).setText(answer[0]);
			dialog.getButton(answer[1] == null ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(answer[1] == null ? List.of() : List.of("nativeReturnName " + answer[1]), heard());
		}
	}

	@Test
	public void namesAllowLatinLettersDigitsAndPunctuationOnly() {
		// ASCII letters, digits, spaces and punctuation pass. Accented letters fail, and so does
		// empty text.
		assertTrue(DemoActivity.LatinCharsOnly("Bob-42 \"ok\" {~}?"));
		assertFalse(DemoActivity.LatinCharsOnly("Bobé"));
		assertFalse(DemoActivity.LatinCharsOnly(""));
	}

	@Test
	public void achievementsUnlockTheirOpenFeintIds() throws Exception {
		MoobRenderer renderer = surface();
		// InitJava signs in to OpenFeint; without it, every unlock fails.
		frame(renderer, Engine.VOID_CALL, VCL_InitJava.ordinal());
		for (MoobRenderer.AchivList achievement : MoobRenderer.AchivList.values())
			if (achievement.ordinal() > 0) Engine.ask(Engine.ACHIEVEMENT, achievement.ordinal());
		frame(renderer, Engine.ACHIEVEMENT);
		assertEquals(25, Achievement.unlocked.size());
		assertTrue(Achievement.unlocked.containsAll(List.of("1672552", "1672792")));
	}

	@Test
	public void leaderboardScoreGoesToOpenFeint() throws Exception {
		MoobRenderer renderer = surface();
		frame(renderer, Engine.VOID_CALL, VCL_InitJava.ordinal());
		// On this queue the id is the score itself, here 500.
		frame(renderer, Engine.SCORE_L1, 500);
		assertEquals(500, Leaderboard.boards.get("1171987").get(0).score);
	}

	@Test
	public void openFeintPagesOpenOnTheEnginesRequest() throws Exception {
		MoobRenderer renderer = surface();
		frame(renderer, Engine.VOID_CALL, VCL_OpenOF.ordinal());
		assertEquals("dashboard", Dashboard.page);
		frame(renderer, Engine.VOID_CALL, VCL_OpenLeaderboards.ordinal());
		assertEquals("leaderboards", Dashboard.page);
		frame(renderer, Engine.VOID_CALL, VCL_OpenAchievements.ordinal());
		assertEquals("achievements", Dashboard.page);
	}

	@Test
	public void scoresGoBackToTheEngineThenTheResult() throws Exception {
		MoobRenderer renderer = surface();
		// Before InitJava, fetching scores fails, and the engine hears only the status 0.
		assertTrue(frame(renderer, Engine.VOID_CALL, VCL_GetScores.ordinal()).contains("nativeSendResult 0"));
		frame(renderer, Engine.VOID_CALL, VCL_InitJava.ordinal());
		frame(renderer, Engine.SCORE_L1, 500);
		// Queued together with GetScores, yet 700 is already listed, so within one frame SCORE_L1
		// is handled before VOID_CALL.
		Engine.ask(Engine.SCORE_L1, 700);
		List<String> heard = new ArrayList<>(frame(renderer, Engine.VOID_CALL, VCL_GetScores.ordinal()));
		// Removed because its position among the other lines is not under test.
		heard.remove("nativeRender");
		assertEquals(List.of("nativeReturnScores Player local 700", "nativeReturnScores Player local 500", "nativeSendResult 1"), heard);
	}

	@Test
	public void engineStartSetsTheDemoFlagAndInitJavaStartsOpenFeint() throws Exception {
		// Set before start, so the test can show that starting the engine clears it.
		DemoActivity.demo = true;
		MoobRenderer renderer = surface();
		assertFalse(DemoActivity.demo);
		assertTrue(DemoActivity.void_InitJava);
		assertNull(OpenFeint.currentUser);
		frame(renderer, Engine.VOID_CALL, VCL_InitJava.ordinal());
		assertNotNull(OpenFeint.currentUser);
	}

	@Test
	public void adRequestOneShowsTheBannerAnyOtherHidesIt() throws Exception {
		MoobRenderer renderer = surface();
		// On AD_HIDE, id 1 shows the banner and any other id hides it.
		frame(renderer, Engine.AD_HIDE, 2);
		assertEquals(View.GONE, DemoActivity.adview_banner.getVisibility());
		frame(renderer, Engine.AD_HIDE, 1);
		assertEquals(View.VISIBLE, DemoActivity.adview_banner.getVisibility());
	}

	@Test
	public void onlyEntriesUnderTheTopLevelAssetsFolderAreCountedAndUnpacked() throws Exception {
		launch();
		File zip = new File(game.getCacheDir(), "data.zip"), out = new File(game.getCacheDir(), "out");
		try (ZipOutputStream entries = new ZipOutputStream(new FileOutputStream(zip))) {
			// Five empty entries, of which only two begin with the top-level assets/.
			for (String name : new String[] {"assets/a.txt", "assets/d/b.txt", "res/assets/c.txt", "x/assets/d.txt", "top.txt"}) {
				entries.putNextEntry(new ZipEntry(name));
				entries.closeEntry();
			}
		}
		out.mkdir();
		// Points the loader at the cache directory instead of the real locations.
		LoadedData.PATH = out + "/";
		LoadedData.apkFilePath = zip.getPath();
		assertEquals(2, game.load_data.getSize());
		game.load_data.UnzipFile(zip.getPath());
		// The marker file is written into PATH as well.
		assertEquals(Set.of("assets", "data.zip_loaded"), Set.of(out.list()));
		assertEquals(Set.of("a.txt", "d"), Set.of(new File(out, "assets").list()));
		assertTrue(new File(out, "assets/d/b.txt").exists());
	}
}
