/* Stand-in for an OpenFeint leaderboard (see OpenFeint): its scores, best first, kept in the process. */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboard {
	public static final Map<String, List<Score>> boards = new HashMap<String, List<Score>>();
	private final String resourceID;

	public interface GetScoresCB {
		void onSuccess(List<Score> scores);
		void onFailure(String exceptionMessage);
	}

	public Leaderboard(String resourceID) {
		this.resourceID = resourceID;
	}

	/** Adds score in its rank; true when it is the board's new best. */
	boolean add(Score score) {
		synchronized (boards) {
			List<Score> scores = scores();
			int rank = 0;
			while (rank < scores.size() && scores.get(rank).score >= score.score) rank++;
			scores.add(rank, score);
			return rank == 0;
		}
	}

	public void getScores(GetScoresCB cb) {
		if (OpenFeint.currentUser == null) {
			cb.onFailure("OpenFeint is not initialized");
			return;
		}
		List<Score> scores;
		synchronized (boards) {
			scores = new ArrayList<Score>(scores());
		}
		cb.onSuccess(scores);
	}

	private List<Score> scores() {
		if (!boards.containsKey(resourceID)) boards.put(resourceID, new ArrayList<Score>());
		return boards.get(resourceID);
	}
}
