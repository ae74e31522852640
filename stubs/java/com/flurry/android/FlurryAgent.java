// Stand-in for Flurry's FlurryAgent (analytics): init does nothing; nothing is logged or sent.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
	}
}
