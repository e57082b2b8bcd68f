package com.zennetor.android.weather.aweathermap.pojo;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Resources;
import android.widget.RemoteViews;

import java.util.LinkedHashMap;

/**
 * One place's forecast, and a widget's settings and views. urlMap keys a forecast URL by
 * "country*state*city" for every place the app has loaded.
 */
public class LocationData {
	public static LinkedHashMap<String, String> urlMap = new LinkedHashMap<String, String>();

	public String city;
	public String state;
	public String country;
	public String url;
	public String forecastXml;
	public String forecast72hXml;
	public String lastUpdate;
	public String nextUpdate;

	public int numdays;
	public int refreshtime;
	public int bgcolor;
	public int fontColor;
	public int fontSize;
	public boolean showUpdateTime;

	public int widgetId;
	public int widgetWidthPixels;
	public int widgetHeightPixels;
	public Context context;
	public Resources resources;
	public AppWidgetManager appWidgetManager;
	public RemoteViews remoteViews;
}
