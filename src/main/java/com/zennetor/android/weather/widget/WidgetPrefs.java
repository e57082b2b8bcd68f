/*
 * Persists each widget's settings and last downloaded forecast in the private "WeatherWidget"
 * SharedPreferences file, one key per field with the widget id appended, so widget 7's day count
 * lives under "numdays7". load reads these keys into prefsData and store writes the same keys from
 * a LocationData, so key names must match between the two. A second, unsuffixed group of "latest"
 * keys holds the single most recent location.
 */
package com.zennetor.android.weather.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zennetor.android.weather.R;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;

public class WidgetPrefs {
	public static final String REFRESH_TIME_KEY = "refreshtime";
	public static final String BGCOLOR_KEY = "bgcolor";
	public static final String NUMDAYS_KEY = "numdays";
	public static final String PREFS_KEY = "WeatherWidget";
	/**
	 * Used only by load, to supply default colors.
	 */
	public Resources resources;
	/**
	 * Holds load's result; null until load has succeeded.
	 */
	public LocationData prefsData;
	
	public WidgetPrefs(Resources rs) {
		resources = rs;
	}
	
	/**
	 * Returns false only for a null context or preferences; missing keys fall back to 3 days, a
	 * 2-hour refresh, font size 12, the resource colors, false, or null.
	 */
	public boolean load(Context context, int widgetId) {
		if (context == null)
			return false;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_KEY, Context.MODE_PRIVATE);
	    if (prefs == null)
	    	return false;
		prefsData = new LocationData();
		prefsData.numdays = prefs.getInt(NUMDAYS_KEY + widgetId, 3);
		prefsData.refreshtime = prefs.getInt(REFRESH_TIME_KEY + widgetId, 2);
		prefsData.bgcolor = prefs.getInt(BGCOLOR_KEY + widgetId, 
				resources.getColor(R.color.widget_background));
		prefsData.fontColor = prefs.getInt("fontcolor" + widgetId, 
				resources.getColor(R.color.widget_text));
		prefsData.url = prefs.getString("url" + widgetId, null);
		prefsData.city = prefs.getString("city" + widgetId, null);
		prefsData.state = prefs.getString("state" + widgetId, null);
		prefsData.country = prefs.getString("country" + widgetId, null);
		prefsData.forecastXml = prefs.getString("forecastXml" + widgetId, null);
		prefsData.forecast72hXml = prefs.getString("forecast72hXml" + widgetId, null);
		prefsData.lastUpdate = prefs.getString("lastUpdate" + widgetId, null);
		prefsData.nextUpdate = prefs.getString("nextUpdate" + widgetId, null);
		prefsData.showUpdateTime = prefs.getBoolean("showupdatetime" + widgetId, false);
		prefsData.fontSize = prefs.getInt("fontsize" + widgetId, 12);
		return true;
	}
	
	/**
	 * Needs data.context set; commit writes synchronously before returning, overwriting every
	 * field for this widget id.
	 */
	public void store(LocationData data) {
		SharedPreferences prefs = data.context.getSharedPreferences(
		      PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		// Save the widget settings
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt(NUMDAYS_KEY + data.widgetId, data.numdays);
		editor.putInt(REFRESH_TIME_KEY + data.widgetId, data.refreshtime);
		editor.putInt(BGCOLOR_KEY + data.widgetId, data.bgcolor);
		editor.putInt("fontcolor" + data.widgetId, data.fontColor);
		editor.putString("url" + data.widgetId, data.url);
		editor.putString("city" + data.widgetId, data.city);
		editor.putString("state" + data.widgetId, data.state);
		editor.putString("country" + data.widgetId, data.country);
		editor.putString("forecastXml" + data.widgetId, data.forecastXml);
		editor.putString("forecast72hXml" + data.widgetId, data.forecast72hXml);
		editor.putString("lastUpdate" + data.widgetId, data.lastUpdate);
		editor.putString("nextUpdate" + data.widgetId, data.nextUpdate);
		editor.putBoolean("showupdatetime" + data.widgetId, data.showUpdateTime);
		editor.putInt("fontsize" + data.widgetId, data.fontSize);
		editor.commit();
	}
	
	/**
	 * Keys carry no widget id, so all widgets share one latest location and each call overwrites
	 * it.
	 */
	public void storeLatestLocation(LocationData data) {
		SharedPreferences prefs = data.context.getSharedPreferences(
				PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		// Save the latest location
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString("latestUrl", data.url);
		editor.putString("latestCity", data.city);
		editor.putString("latestState", data.state);
		editor.putString("latestCountry", data.country);
		editor.commit();
	}

	/**
	 * Returns null only when preferences are unavailable; otherwise fields are null when nothing
	 * has been stored yet.
	 */
	public LocationData loadLatestLocation(Context context) {
		LocationData result = null;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			result = new LocationData();
			result.url = prefs.getString("latestUrl", null);
			result.city = prefs.getString("latestCity", null);
			result.state = prefs.getString("latestState", null);
			result.country = prefs.getString("latestCountry", null);
		}
		return result;
	}
}
