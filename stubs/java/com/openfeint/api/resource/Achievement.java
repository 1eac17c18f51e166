/* Stand-in for an OpenFeint achievement (see OpenFeint): the unlocked ids are kept in the process. */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Achievement {
	public static final Set<String> unlocked = Collections.synchronizedSet(new HashSet<String>());
	private final String resourceID;

	public interface UnlockCB {
		void onSuccess(boolean newUnlock);
		void onFailure(String exceptionMessage);
	}

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
	}

	public void unlock(UnlockCB cb) {
		if (OpenFeint.currentUser == null) cb.onFailure("OpenFeint is not initialized");
		else cb.onSuccess(unlocked.add(resourceID));
	}
}
