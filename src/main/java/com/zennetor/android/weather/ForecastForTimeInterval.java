/*
 * Plain data holder for one forecast period, filled in elsewhere; its defaults are placeholder
 * values until then.
 */
package com.zennetor.android.weather;

import java.util.GregorianCalendar;

public class ForecastForTimeInterval {										
	public static final GregorianCalendar cal = new GregorianCalendar();
	public String symbol = "d0";
	public double temperature = -100.0;
	public String temperatureUnit = "C";
	public double precipitation = 100.0;
	public String precipitationUnit = "mm";
	public double windspeed = 100.0;
	public String windspeedUnit = "m/s";
	public String windDirection;
	/**
	 * Both times default to the one shared static calendar, so changing it in place would affect
	 * every object still holding the default.
	 */
	public GregorianCalendar fromTime = cal;
	public GregorianCalendar toTime = cal;
	public String datetimeRow = "";
	public String temperatureRow = "";
	public String windspeedRow = "";
	public String precipitationRow = "";
	public String dailyDetailsString = "";
}
