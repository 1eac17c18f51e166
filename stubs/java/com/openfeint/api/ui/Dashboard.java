/* Stand-in for OpenFeint's dashboard (see OpenFeint): it shows nothing and remembers the page asked for. */
package com.openfeint.api.ui;

public class Dashboard {
	public static String page;

	public static void open() {
		page = "dashboard";
	}

	public static void openLeaderboards() {
		page = "leaderboards";
	}

	public static void openAchievements() {
		page = "achievements";
	}
}
