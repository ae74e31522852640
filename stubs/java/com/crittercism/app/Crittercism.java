// Stand-in for Crittercism (crash reporting): does nothing; nothing is logged or sent.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {
	private Crittercism() {
	}

	public static void initialize(Context context, String appId) {
	}

	public static void logHandledException(Throwable exception) {
	}
}
