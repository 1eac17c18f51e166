/* Java handle on the stand-in for libmoob, the game's engine (stubs/moob/moob.c): a driver plays the game's part
   with ask, and reads with heard what the Java side handed the engine. */
package moob;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine {
	/** The queues that MoobRenderer polls once a frame. */
	public static final int PLAY_SOUND = 0, PLAY_SOUND_LOOP = 1, STOP_SOUND = 2, ACHIEVEMENT = 3, SCORE_L1 = 4, AD_HIDE = 5, VOID_CALL = 6;

	static {
		System.loadLibrary("moob");
	}

	/** Appends id to queue; its native hands it out at a later poll. */
	public static native void ask(int queue, int id);

	private static native String take();

	/** The lines recorded since the last call, oldest first, e.g. "nativeTouch 1 120 300 0". */
	public static List<String> heard() {
		String lines = take();
		return lines.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(lines.split("\n"));
	}
}
