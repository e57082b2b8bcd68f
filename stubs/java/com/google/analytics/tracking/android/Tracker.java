// Stand-in for Google Analytics for Android v2: a tracker. Each hit is written to the log and
// counted for GAServiceManager; nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Logs event and view hits under the tag "Analytics".
 */
public class Tracker {
	static final String TAG = "Analytics";

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void trackEvent(String category, String action, String label, long value) {
		Log.d(TAG, trackingId + " event " + category + "/" + action + "/" + label + "/" + value);
		GAServiceManager.getInstance().hitQueued();
	}

	public void trackView(String appScreen) {
		Log.d(TAG, trackingId + " view " + appScreen);
		GAServiceManager.getInstance().hitQueued();
	}
}
