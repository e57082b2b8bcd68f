package com.zennetor.android.weather.aweathermap.pojo;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * The Class City.
 */
public class City {

	/** The geonameid. */
	public int geonameid;

	/** The name. */
	public String name;

	/** The lat. */
	public double lat;

	/** The lng. */
	public double lng;

	/** The country code. */
	public String countryCode;

	/** Yr url. */
	public String yrUrl;

	/** The marker. */
	public Marker marker;

	/** The forecast main list. */
	public ArrayList<ForecastForTimeInterval> forecastMainList = new ArrayList<ForecastForTimeInterval>();

	/** The forecast details list. */
	public ArrayList<ForecastForTimeInterval> forecastDetailsList = new ArrayList<ForecastForTimeInterval>();

	/** The forecast found. */
	public boolean forecastFound;
	
	/** The show forecast. */
	public boolean showForecast;
	
	/** The forecast marker. */
	public boolean forecastMarker;
	
	/** The time when forecast loading was created */
	public long loadingTime;
	
	/** The bmp. */
	public Bitmap bmp;

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Joins name, country code, longitude and latitude with single spaces, longitude before
		// latitude. Oslo would read like "Oslo NO 10.75 59.91". A null name or code prints as
		// "null".
		return name + " " + countryCode + " " + lng + " " + lat;
	}

}
