/* Stand-in for OpenFeint (sign-in, leaderboards, achievements), written from its callers here: no UI, no network,
   its state kept in the process. Until initialize signs in the local user, every request fails. */
package com.openfeint.api;

import android.content.Context;

import com.openfeint.api.resource.User;

public class OpenFeint {
	public static User currentUser;

	public static void initialize(Context context) {
		currentUser = new User("Player", "local");
	}
}
