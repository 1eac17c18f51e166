/* Stand-in for an OpenFeint score (see OpenFeint): a submitted score joins its leaderboard in the process. */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Score {
	public final long score;
	public User user;

	public interface SubmitToCB {
		void onSuccess(boolean newHighScore);
		void onFailure(String exceptionMessage);
	}

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		if (OpenFeint.currentUser == null) {
			cb.onFailure("OpenFeint is not initialized");
			return;
		}
		user = OpenFeint.currentUser;
		cb.onSuccess(leaderboard.add(this));
	}
}
