// Stand-in for Google Analytics for Android v2: hands out trackers. Nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;

/**
 * One instance per process; one Tracker per tracking id.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
	private Tracker defaultTracker;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	public synchronized void setDefaultTracker(Tracker tracker) {
		defaultTracker = tracker;
	}
}
