/* Stand-in for the Mobclix ad SDK, written from its callers here: it shows no ads. */
package com.mobclix.android.sdk;

import android.app.Activity;

public class Mobclix {
	public static void onCreate(Activity activity) {
	}
}
