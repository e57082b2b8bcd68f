// Stand-in for Google Analytics for Android v2: the dispatcher. It counts the hits made since the
// last dispatch and drops them; nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * One instance per process.
 */
public class GAServiceManager {
	private static GAServiceManager instance;

	private int pendingHits;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (instance == null) {
			instance = new GAServiceManager();
		}
		return instance;
	}

	synchronized void hitQueued() {
		pendingHits++;
	}

	/**
	 * Logs how many hits were made since the last dispatch and forgets them.
	 */
	public synchronized void dispatch() {
		Log.d(Tracker.TAG, "dispatch: " + pendingHits + " hits dropped, nothing sent");
		pendingHits = 0;
	}
}
