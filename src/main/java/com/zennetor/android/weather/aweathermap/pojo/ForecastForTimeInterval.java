package com.zennetor.android.weather.aweathermap.pojo;

import java.util.GregorianCalendar;

/**
 * Out-of-range defaults: temperature and maxTemperature -100; precipitation, windspeed and
 * minTemperature 100. fromTime and toTime start as the one shared static cal, so changing it in
 * place changes every unset interval.
 */
public class ForecastForTimeInterval {

	/** The symbol to use in forecast symbol. */
	public String symbol = "d0";

	/** The temperature. */
	public double temperature = -100;

	/** The temperature unit, Fahrenheit/Celcius/Kelvin. */
	public String temperatureUnit = "C";

	/** The precipitation. */
	public double precipitation = 100;

	/** The precipitation unit. */
	public String precipitationUnit = "mm";

	/** The windspeed. */
	public double windspeed = 100;

	/** The windspeed unit. */
	public String windspeedUnit = "m/s";

	/** The wind direction. */
	public String windDirection;

	/** The cal. */
	public static final GregorianCalendar cal = new GregorianCalendar();

	/** The from time. */
	public GregorianCalendar fromTime = cal;

	/** The to time. */
	public GregorianCalendar toTime = cal;
	
	public String datetimeRow = "";
	public String temperatureRow = "";
	public String windspeedRow = "";
	public String precipitationRow = "";
	
	public String dailyDetailsString = "";

	/** The maximum temperature. */
	public double maxTemperature = -100;

	/** The minimum temperature. */
	public double minTemperature = 100;
	
	
}
