/*
 * Fetches a City's forecast XML over HTTP and hands it to Parser, using a cache and a flag that
 * allows one load at a time. load reuses the cached lists when the entry is under 30 minutes old.
 * Otherwise resolveForecast runs executeForecastLoading, which retries the download and stores the
 * text in the static forecastXml. Parser then reads that static field, so parsing must directly
 * follow the fetch that filled it.
 */
package com.zennetor.android.weather.aweathermap;

import android.content.Context;

import com.zennetor.android.weather.R;
import com.zennetor.android.weather.WeatherMapActivity;
import com.zennetor.android.weather.aweathermap.helpers.Parser;
import com.zennetor.android.weather.aweathermap.pojo.City;
import com.zennetor.android.weather.aweathermap.pojo.HttpHelper;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class MapForecast {

	public static long CACHE_TIME = 1000 * 60 * 10; // 10 minutes

	public static final String SEARCH_URL = "http://www.yr.no/soek/soek.aspx?sted=";
	public static ArrayList<String> originalUrlList;
	public static ArrayList<String> lowerCaseUrlList;

	/**
	 * Indexed by symbol number, with 20 slots; slot 0 is the platform alert icon, and slots that
	 * name the same drawable in both arrays look the same by day and by night.
	 */
	public static int[] smallWeatherIconsDay = { android.R.drawable.ic_dialog_alert, R.drawable.w01d, R.drawable.w02d, R.drawable.w03d, R.drawable.w04,
			R.drawable.w05d, R.drawable.w06d, R.drawable.w07d, R.drawable.w08d, R.drawable.w09, R.drawable.w10, R.drawable.w11, R.drawable.w12,
			R.drawable.w13, R.drawable.w14, R.drawable.w15, R.drawable.w16, R.drawable.w17, R.drawable.w18, R.drawable.w19 };

	public static int[] smallWeatherIconsNight = { android.R.drawable.ic_dialog_alert, R.drawable.w01n, R.drawable.w02n, R.drawable.w03n, R.drawable.w04,
			R.drawable.w05n, R.drawable.w06n, R.drawable.w07n, R.drawable.w08n, R.drawable.w09, R.drawable.w10, R.drawable.w11, R.drawable.w12,
			R.drawable.w13, R.drawable.w14, R.drawable.w15, R.drawable.w16, R.drawable.w17, R.drawable.w18, R.drawable.w19 };

	public static String forecastXml;
	public static String forecast72hXml;
	/**
	 * While this is true, resolveForecast returns at once without fetching.
	 */
	public static boolean loadingForecast = false;

	public static String lastUpdate;
	public static String nextUpdate;

	public static void load(boolean giveToast, Context calledFrom, City loadCity) {

		// Keyed by geonameid; a miss gives null and forces a fetch.
		City cachedCity = Cache.cache.get(loadCity.geonameid);
		long now = (new GregorianCalendar()).getTimeInMillis();
		// Cached forecasts are reused for 30 minutes
		if ((cachedCity == null || (cachedCity != null && now - cachedCity.loadingTime >= 1800000L))) {
			// Returns without fetching if another load is already running. In that case
			// loadCity.forecastFound stays false, so another city's XML is not parsed for it.
			loadCity.forecastFound = false;
			resolveForecast(calledFrom, loadCity);

			// parse and map the data
			if (loadCity.forecastFound) {
				Parser.parseForecastForMainView(loadCity);
				// Only successful fetches reach the cache.
				Cache.put(loadCity);
				Cache.cleanup();
			}
		} else {
			// The lists are assigned by reference, so both City objects share the same list
			// instances.
			loadCity.forecastFound = cachedCity.forecastFound;
			loadCity.forecastDetailsList = cachedCity.forecastDetailsList;
			loadCity.forecastMainList = cachedCity.forecastMainList;
		}
	}

	public static void resolveForecast(Context calledFrom, City loadCity) {
		if (loadingForecast == false) {
			loadingForecast = true;
			executeForecastLoading(calledFrom, loadCity);
			// A failure to dismiss the dialog is tracked, and the flag is still reset below.
			if (WeatherMapActivity.myPd != null) {
				try {
					WeatherMapActivity.myPd.dismiss();
				} catch (Exception e) {
					TrackerHelper.trackEvent("exception", "resolveForecast: dismiss", TrackerHelper.getExceptionMessage(e), 1);
				}
			}
			loadingForecast = false;
		}
	}

	public static void executeForecastLoading(Context calledFrom, City loadCity) {
		try {
			// If the first request throws, the field keeps this failure text instead of an earlier
			// city's XML.
			forecastXml = "error";
			forecastXml = HttpHelper.executeHttpGet(loadCity.yrUrl, calledFrom);
			// Up to two retries, so three requests in all; a reply fails when it is empty or
			// contains "error" anywhere, and a null reply makes contains throw into the catch.
			for (int i = 0; (forecastXml.contains("error") || forecastXml.length() == 0) && i < 2; i++)
				forecastXml = HttpHelper.executeHttpGet(loadCity.yrUrl, calledFrom);
			if (forecastXml.contains("error") || forecastXml.length() == 0)
				loadCity.forecastFound = false;
			else {
				loadCity.forecastFound = true;
			}
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "executeForecastLoading", TrackerHelper.getExceptionMessage(e), 1);

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			e.printStackTrace(pw);
			pw.flush();
			sw.flush();

			loadCity.forecastFound = false;
		}

		GregorianCalendar currentCal = new GregorianCalendar();
		// Stamped after success and failure alike; load measures cache age from it.
		loadCity.loadingTime = currentCal.getTimeInMillis();
	}

}
