/*
 * Sets up a shared analytics tracker and sends events through it. initTracker must run first: it
 * builds the static tracker, logs the software version with the local time, and pushes queued hits
 * at once. trackEvent does nothing until then. getExceptionMessage builds short error labels to
 * pass to trackEvent.
 */
package com.zennetor.android.weather.aweathermap.pojo;

import android.content.Context;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.zennetor.android.weather.AWeatherFc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.GregorianCalendar;

public class TrackerHelper {
	/**
	 * Stays null until a TrackerHelper is constructed, so trackEvent calls made before initTracker
	 * are dropped.
	 */
	public static Tracker tracker = null;
	public static TrackerHelper trackerHelperInstance;

	/**
	 * Each construction replaces the static tracker and sets it as the analytics default.
	 */
	public TrackerHelper(Context context) {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context
				.getApplicationContext());
		TrackerHelper.tracker = analytics.getTracker("UA-00000000-0");
		analytics.setDefaultTracker(tracker);
	}

	public static void trackEvent(String category, String action, String label, long value) {
		if (tracker != null) {
			// Prefixes the label with the current place. For example, country "Finland", city
			// "Oulu" and label "9:5" give "Finland,Oulu:9:5". A null field appears as the text "null".
			label = LocationHelper.country + "," + LocationHelper.city + ":" + label;
			tracker.trackEvent(category, action, label, value);
		}
	}
	
	public static void initTracker(Context ctx) {
		TrackerHelper.trackerHelperInstance = new TrackerHelper(ctx);
		GregorianCalendar cal = new GregorianCalendar();
		// Hour and minute are not zero-padded, so 14:07 becomes "14:7".
		String time = cal.get(GregorianCalendar.HOUR_OF_DAY) + ":" + cal.get(GregorianCalendar.MINUTE);

		time = time.replaceAll(" ", "");
		TrackerHelper.trackEvent("programVersion", AWeatherFc.SOFTWARE_VERSION, time, 1);
		// Sends queued hits now instead of waiting for the next scheduled dispatch.
		GAServiceManager.getInstance().dispatch();
	}
	
	/**
	 * Returns the message plus the stack trace from the first frame in the app's package onward. A
	 * null exception, or one with a null or empty message, gives the fixed text without any trace.
	 */
	public static String getExceptionMessage(Exception e) {
		String returnMessage = "No exception message";
		if (e != null && (e.getMessage() != null && e.getMessage().length() > 0)) {
			returnMessage = e.getMessage();
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stackTraceString = result.toString();
			String searchString = "com.zennetor.android.weather";
			int ix = stackTraceString.indexOf(searchString);
			if (ix >= 0 && ix < stackTraceString.length()) {
				returnMessage += stackTraceString.substring(ix);
			}
		}
		
		return returnMessage;
	}	
}
