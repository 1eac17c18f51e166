/*
 * Links the game to OpenFeint: initOpenFeint signs in, and GetScores fetches one leaderboard and
 * reports every entry and then a status through MoobGLSurface. With the OpenFeint code shown,
 * getScores fails until initialize has run, so GetScores called before initOpenFeint reports only
 * 0.
 */
package com.gallavel.aloneatwar2;

import android.content.Context;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.util.List;

class AllService {
	public static void initOpenFeint(Context context) {
		OpenFeint.initialize(context);
	}

	// Hands the entries of the leaderboard that MoobRenderer submits to back to the engine
	public static void GetScores(Context context) {
		// In the Leaderboard shown, the callback runs at once, on the caller's thread.
		new Leaderboard("1171987").getScores(new Leaderboard.GetScoresCB() {
			@Override
			public void onSuccess(List<Score> scores) {
				// Entries arrive best first, so the engine receives them in rank order (700 before
				// 500 in GameTest).
				for (Score score : scores)
					MoobGLSurface.ReturnScores(score.user.name, score.user.userID, (int) score.score);
				// Sent only after the last entry, so the engine can tell when the list is
				// complete.
				MoobGLSurface.SendResult(1);
			}
			@Override
			public void onFailure(String exceptionMessage) {
				// On failure no entries are sent, only the status 0.
				MoobGLSurface.SendResult(0);
			}
		});
	}
}
