/*
 * Turns the forecast XML text held in MapForecast.forecastXml into ForecastForTimeInterval lists
 * on a City, using plain string searches rather than an XML parser. parseForecastForMainView runs
 * parseForecastIntoMainList, which builds one entry per day with its highest daytime temperature,
 * and then parseDetails, which builds one entry per forecast period with ready-made HTML strings.
 * Both walk the <time> elements inside <tabular> and pass each to parseTimeElement. That method
 * pulls attributes with parseElement, reads timestamps with parseYrDateTime and converts units
 * according to Forecast.unitSystem. Failures are reported through TrackerHelper and swallowed, so
 * a list may end up only partly filled.
 */
package com.zennetor.android.weather.aweathermap.helpers;

import com.zennetor.android.weather.R;
import com.zennetor.android.weather.WeatherMapActivity;
import com.zennetor.android.weather.aweathermap.MapForecast;
import com.zennetor.android.weather.aweathermap.pojo.City;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.ForecastForTimeInterval;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Parser {

	public static String todayForecast;
	public static String todaySymbolString;

	/**
	 * DecimalFormat built without a locale uses the device default, so the decimal separator
	 * follows it; each pattern keeps at least one integer digit and a fixed count of decimals,
	 * e.g. 0.03937 gives "0.0394" with the four-digit form.
	 */
	public static NumberFormat fourDecimalFormatter = new DecimalFormat("#0.0000");
	public static NumberFormat twoDecimalFormatter = new DecimalFormat("#0.00");
	public static NumberFormat oneDecimalFormatter = new DecimalFormat("#0.0");

	/**
	 * Runs only when some text is present; the daily list is built before the period list, and
	 * each method clears its own list first.
	 */
	public static void parseForecastForMainView(City loadCity) {
		if (MapForecast.forecastXml != null && MapForecast.forecastXml.length() > 1) {
			Parser.parseForecastIntoMainList(loadCity);
			Parser.parseDetails(loadCity);
		}
	}

	public static void parseForecastIntoMainList(City loadCity) {
		if (MapForecast.forecastXml != null && MapForecast.forecastXml.length() > 1) {
			// Day labels come out as a two-digit day, a dot, then a two-digit month.
			DateFormat formatter = new SimpleDateFormat("dd.MM");
			String timeElement;
			String endMarkerTime = "</time>";
			String beginMarkerTime = "<time";

			String dayLabel = "";
			try {
				String endMarkerNextUpdate = "</nextupdate>";
				String beginMarkerNextUpdate = "<nextupdate>";
				// Left as "" when the tag is absent.
				MapForecast.nextUpdate = parseElement(MapForecast.forecastXml, beginMarkerNextUpdate, endMarkerNextUpdate);

				// Take out the entire Tabular-element
				String tabularData = parseElement(MapForecast.forecastXml, "<tabular", "</tabular>");
				//bi:begin index, ei:end index 
				int bi = tabularData.indexOf(beginMarkerTime);
				int ei = tabularData.indexOf(endMarkerTime);

				int periodCount = 0;
				ForecastForTimeInterval maxTemperatureObject = new ForecastForTimeInterval();
				maxTemperatureObject.temperature = Integer.MIN_VALUE;
				double minTemperature = Integer.MAX_VALUE;
				GregorianCalendar previousFromTime = new GregorianCalendar();

				// The list is rebuilt from scratch on each parse.
				loadCity.forecastMainList.clear();
				int previousDayOfMonth = 0;
				while (bi >= 0) {
					// Spans from "<time" up to, but not including, "</time>"; if the closing tag
					// is missing, ei is -1, substring throws, and the catch ends the walk with the
					// days added so far.
					timeElement = tabularData.substring(bi, ei);
					// parseTimeElement assigns fromTime only when the numbers in the element
					// parse.
					ForecastForTimeInterval forecastObject = parseTimeElement(timeElement);

					// Days are told apart by day of month only. previousDayOfMonth starts at 0,
					// which matches no date, but periodCount > 0 stops the first period from
					// emitting anything.
					int dayOfMonth = forecastObject.fromTime.get(Calendar.DATE);

					// Insert highest temperature of the day for each new day.
					// but not for the first iteration to avoid errors
					if (dayOfMonth != previousDayOfMonth && periodCount > 0 && maxTemperatureObject.temperature > Integer.MIN_VALUE) {
						// A day's entry is written when the first period of a later day appears,
						// so the last day in the data never gets an entry. The label and fromTime
						// use the finished day's last period.
						dayLabel = formatter.format(previousFromTime.getTime());
						// Reached only when some daytime period raised the maximum, so a day with
						// none is not listed; fromTime gets a fresh calendar holding the finished
						// day's last period start, e.g. periods at 00, 06, 12 and 18 give the
						// 18:00 time.
						maxTemperatureObject.fromTime = new GregorianCalendar();
						maxTemperatureObject.fromTime.setTime(previousFromTime.getTime());
						// The label, then the rounded maximum with a degree sign and unit such as
						// "12°C", each followed by a newline.
						maxTemperatureObject.dailyDetailsString = dayLabel + "\n" + Math.round(maxTemperatureObject.temperature) + (char) 0x00B0
								+ maxTemperatureObject.temperatureUnit + "\n";
						loadCity.forecastMainList.add(maxTemperatureObject);
						// A fresh object and fresh sentinels for the new day, since the old object
						// now belongs to the list.
						maxTemperatureObject = new ForecastForTimeInterval();
						maxTemperatureObject.temperature = Integer.MIN_VALUE;
						minTemperature = Integer.MAX_VALUE;
					}

					// Are there higher numbers in this?

					if (forecastObject.temperature > maxTemperatureObject.temperature) {
						// only take into account periods inside daylight hours
						if ((forecastObject.toTime.get(Calendar.HOUR_OF_DAY) >= 10 && forecastObject.toTime.get(Calendar.HOUR_OF_DAY) < 24)
								|| (forecastObject.fromTime.get(Calendar.HOUR_OF_DAY) >= 6 && forecastObject.fromTime.get(Calendar.HOUR_OF_DAY) < 18))
						{
							// HOUR_OF_DAY never reaches 24, so a period counts when it ends at
							// 10:00 or later or starts between 06:00 and 17:59. For example,
							// 00:00-06:00 is skipped, 06:00-12:00 counts, and 18:00-00:00 is
							// skipped because it ends at hour 0. The strict comparison above keeps
							// the earliest of equal maxima.
							maxTemperatureObject = forecastObject;
						}
					}

					// Are there lower numbers?
					if (forecastObject.temperature < minTemperature) {
						minTemperature = forecastObject.temperature;
					}
					// Prepare next loop
					periodCount++;
					previousDayOfMonth = dayOfMonth;
					// remember previous period forecast datetime
					previousFromTime = forecastObject.fromTime;
					// Searching from bi + 5 steps past the current "<time"; with no further match
					// bi becomes -1 and the loop stops.
					bi = tabularData.indexOf(beginMarkerTime, bi + 5);
					ei = tabularData.indexOf(endMarkerTime, bi);

				}

			} catch (Exception e) {
				// Stops the walk; entries already added stay in the list.
				TrackerHelper.trackEvent("exception", "parseForecastIntoMainList", TrackerHelper.getExceptionMessage(e), 1);
			}
		}

	}

	public static void parseDetails(City loadCity) {
		if (MapForecast.forecastXml != null && MapForecast.forecastXml.length() > 1) {
			DateFormat timeFormatter;
			String timeElement;
			String endMarkerTime = "</time>";
			String beginMarkerTime = "<time";

			// Localise weekdays array
			DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
			DateFormatSymbols dfs = new DateFormatSymbols();
			// The array is indexed by Calendar.DAY_OF_WEEK values 1 to 7, and slot 0 is empty.
			String[] weekdays = dfs.getWeekdays();

			// Cleared before the try, so a failure leaves the list empty or partly filled.
			loadCity.forecastDetailsList.clear();

			try {
				// Take out the entire Tabular-element
				int tiStart = MapForecast.forecastXml.indexOf("<tabular") + 8;
				int tiEnd = MapForecast.forecastXml.indexOf("</tabular>");
				String tabularData = MapForecast.forecastXml.substring(tiStart, tiEnd);
				//bi:begin index, ei:end index 
				int bi = tabularData.indexOf(beginMarkerTime);
				int ei = tabularData.indexOf(endMarkerTime);

				timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
				while (bi > 0) {
					timeElement = tabularData.substring(bi, ei);
					// From time
					int fti = timeElement.indexOf("from=\"");
					fti += 6;
					int fte = timeElement.indexOf("\"", fti);
					String fromTimeString = timeElement.substring(fti, fte);

					ForecastForTimeInterval forecastObject = parseTimeElement(timeElement);

					// First line: the weekday name, two spaces, the short date, then an HTML
					// break.
					String tempString = weekdays[forecastObject.fromTime.get(Calendar.DAY_OF_WEEK)] + "  "
							+ formatter.format(forecastObject.fromTime.getTime()) + "<br>";
					tempString += timeFormatter.format(forecastObject.fromTime.getTime()) + " - " + timeFormatter.format(forecastObject.toTime.getTime());

					// An HTML block with the dates and time range, a bold, large rounded
					// temperature, then precipitation and wind lines whose labels come from string
					// resources. WeatherMapActivity.currentInstance must be non-null, or the
					// exception ends the loop in the catch below.
					forecastObject.dailyDetailsString = tempString + "<br><b><big>" + Math.round(forecastObject.temperature) + "&deg;"
							+ forecastObject.temperatureUnit + "</big></b><br>" + WeatherMapActivity.currentInstance.getResources().getText(R.string.precipitation) + " "
							+ getFormattedPrecipitation(forecastObject) + " " + forecastObject.precipitationUnit
							+ "<br>" + WeatherMapActivity.currentInstance.getResources().getText(R.string.wind) + " "
							+ oneDecimalFormatter.format(forecastObject.windspeed) + " " + forecastObject.windspeedUnit + " " + forecastObject.windDirection;

					// dates
					String tempTimeString = "<strong>" + weekdays[forecastObject.fromTime.get(Calendar.DAY_OF_WEEK)] + "  "
							+ formatter.format(forecastObject.fromTime.getTime()) + "</strong>";
					tempTimeString += "<br>&nbsp;&nbsp;" + timeFormatter.format(forecastObject.fromTime.getTime()) + " - "
							+ timeFormatter.format(forecastObject.toTime.getTime());
					// The same values are also split into separate row strings so each can be
					// placed on its own.
					forecastObject.datetimeRow = tempTimeString;
					forecastObject.temperatureRow = Math.round(forecastObject.temperature) + "&deg;" + forecastObject.temperatureUnit;
					forecastObject.precipitationRow = "&nbsp;&nbsp;" + WeatherMapActivity.currentInstance.getResources().getText(R.string.precipitation) + " "
							+ getFormattedPrecipitation(forecastObject) + " " + forecastObject.precipitationUnit;

					forecastObject.windspeedRow = oneDecimalFormatter.format(forecastObject.windspeed) + " " + forecastObject.windspeedUnit;

					loadCity.forecastDetailsList.add(forecastObject);

					bi = tabularData.indexOf(beginMarkerTime, bi + 5);
					ei = tabularData.indexOf(endMarkerTime, bi);
				}

			} catch (Exception e) {
				// Parsing stops at the first failure; periods already added stay in the list.
				TrackerHelper.trackEvent("exception", "parseDetails", TrackerHelper.getExceptionMessage(e), 1);
			}
		}
	}

	/**
	 * If any numeric text fails to parse, no field is assigned and the object keeps its defaults.
	 * Temperature may be decimal text such as "12.5".
	 */
	public static ForecastForTimeInterval parseTimeElement(String timeElement) {

		// Temperature
		String temperatureElement = parseElement(timeElement, "<temperature", "/>");
		// Each lookup yields "" when its tag or attribute is absent, and parsing that empty text
		// below then throws.
		String temperatureString = parseElement(temperatureElement, "value=\"", "\"");

		// Precipitation
		String precipitationElement = parseElement(timeElement, "<precipitation", "/>");
		String precipitationString = parseElement(precipitationElement, "value=\"", "\"");

		// From time
		String fromTime = parseElement(timeElement, "from=\"", "\"");

		// Symbol
		String symbolElement = parseElement(timeElement, "<symbol", "/>");

		// To time
		String toTime = parseElement(timeElement, "to=\"", "\"");

		// A malformed timestamp becomes the current time rather than a failure.
		GregorianCalendar fromTimeCal = parseYrDateTime(fromTime);
		GregorianCalendar toTimeCal = parseYrDateTime(toTime);

		String tempUnit = parseElement(temperatureElement, "unit=\"", "\"");
		String symbolString = parseElement(symbolElement, "number=\"", "\"");
		String symbolVarString = parseElement(symbolElement, "var=\"", "\"");
		// A 'd' anywhere counts. For example, var "03d" or "d" with number "3" gives "d3";
		// anything else gets the "n" prefix.
		if (symbolVarString.indexOf("d") >= 0) {
			symbolString = "d" + symbolString;
		} else {
			symbolString = "n" + symbolString;
		}

		// Windspeed
		String windspeedElement = parseElement(timeElement, "<windSpeed", "/>");
		String windspeedString = parseElement(windspeedElement, "mps=\"", "\"");

		// Wind direction
		String windDirectionElement = parseElement(timeElement, "<windDirection", "/>");
		String windDirectionDegString = parseElement(windDirectionElement, "deg=\"", "\"");
		String windDirectionCodeString = parseElement(windDirectionElement, "code=\"", "\"");
		// For example, deg "225" and code "SW" give "225&deg; SW".
		String windDirectionString = windDirectionDegString + "&deg; " + windDirectionCodeString;

		ForecastForTimeInterval forecastObject = new ForecastForTimeInterval();

		// Fill all this information into objects
		try {
			// Convert text to data
			double temperature = Double.parseDouble(temperatureString);
			double precipitation = Double.parseDouble(precipitationString);
			double windspeed = Double.parseDouble(windspeedString);

			forecastObject.temperature = temperature;
			forecastObject.precipitation = precipitation;
			forecastObject.toTime = toTimeCal;
			forecastObject.fromTime = fromTimeCal;
			// The unit code is set before the conversions, which decide by "C" or "F". The
			// conversions run inside the try, so a null Forecast.unitSystem throws there and is
			// caught, leaving the fields already set.
			forecastObject.temperatureUnit = resolveUnit(tempUnit);
			forecastObject.symbol = symbolString;
			forecastObject.windspeed = windspeed;
			forecastObject.windDirection = windDirectionString;

			// Do unit conversions

			// Convert temperature to the unit of the selected unit system
			temperatureUnitConversion(forecastObject);

			// Precipitation conversion
			lengthConversion(forecastObject);

			// Windspeed conversion
			speedConversion(forecastObject);

		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "parseTimeElement", TrackerHelper.getExceptionMessage(e), 1);
		}

		return forecastObject;
	}

	/**
	 * Returns the text between the first beginTagStr and the next endTagStr after it; for example,
	 * value="12.5" unit="celsius" with the markers value=" and a quote gives 12.5. The result is
	 * "" when an argument is null, either marker is missing, or nothing lies between them.
	 */
	public static String parseElement(String rawData, String beginTagStr, String endTagStr) {
		int beginIndex = 0;
		int endIndex = 0;
		if (rawData != null && beginTagStr != null && endTagStr != null) {

			beginIndex = rawData.indexOf(beginTagStr);
			if (beginIndex >= 0) {
				beginIndex += beginTagStr.length();
				endIndex = rawData.indexOf(endTagStr, beginIndex);
			}
		}
		String returnValue = "";
		if (beginIndex >= 0 && endIndex > beginIndex) {
			returnValue = rawData.substring(beginIndex, endIndex);
		}
		return returnValue;

	}

	/**
	 * Expects year, month and day separated by hyphens. The month is reduced by one because
	 * Calendar months start at 0, and the time is midnight in the default time zone. Null text, or
	 * text that is not three numeric parts, yields the current date and time.
	 */
	public static GregorianCalendar parseYrDate(String fromDate) {
		GregorianCalendar cal = new GregorianCalendar();
		try {
			String[] dateArray = fromDate.split("-");
			if (dateArray.length == 3) {
				try {
					cal = new GregorianCalendar(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]));
				} catch (Exception e) {
					TrackerHelper.trackEvent("exception", "parseYrDate", TrackerHelper.getExceptionMessage(e), 1);
				}
			}
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "parseYrDate", TrackerHelper.getExceptionMessage(e), 1);
		}
		return cal;
	}

	/**
	 * Reads fixed character positions, so each field needs two digits (four for the year);
	 * anything after position 19 is ignored, and the value is taken in the device time zone.
	 * Short, null or non-numeric text yields the current time.
	 */
	public static GregorianCalendar parseYrDateTime(String fromTime) {
		// expected format: yyyy-mm-ddThh:mm:ss

		GregorianCalendar cal = new GregorianCalendar();

		try {
			cal = new GregorianCalendar(Integer.parseInt(fromTime.substring(0, 4)), Integer.parseInt(fromTime.substring(5, 7)) - 1, Integer.parseInt(fromTime
					.substring(8, 10)), Integer.parseInt(fromTime.substring(11, 13)), Integer.parseInt(fromTime.substring(14, 16)), Integer.parseInt(fromTime
					.substring(17, 19)));
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "parseYrDateTime1", TrackerHelper.getExceptionMessage(e), 1);
		}
		return cal;
	}

	/**
	 * Anything other than exactly "kelvin" or "fahrenheit", including null, "celsius" or "", is
	 * taken as Celsius.
	 */
	public static String resolveUnit(String unit) {
		String unitString;
		if (unit != null && unit.equals("kelvin"))
			unitString = "K";
		else if (unit != null && unit.equals("fahrenheit"))
			unitString = "F";
		else
			unitString = "C";
		return unitString;
	}

	/**
	 * Only BRITISH converts, so 10 mm becomes about 0.3937 in; any other unitSystem value,
	 * including an unknown one, keeps millimetres.
	 */
	public static void lengthConversion(ForecastForTimeInterval forecastObject) {
		// Precipitation conversion
		if (Forecast.unitSystem.equals("BRITISH")) {
			// millimeter to inch
			forecastObject.precipitation *= 0.039370078;
			forecastObject.precipitationUnit = "in";
		} else { // METRIC1, METRIC2 and USA
			forecastObject.precipitationUnit = "mm";
		}
	}

	/**
	 * The value is in m/s. METRIC1 keeps it; METRIC2 gives km/h and any other unitSystem mph.
	 * For example, 10 becomes 36 km/h or 22.36936 mph.
	 */
	public static void speedConversion(ForecastForTimeInterval forecastObject) {
		if (Forecast.unitSystem.equals("METRIC1")) { // SI
			forecastObject.windspeedUnit = "m/s";
		} else if (Forecast.unitSystem.equals("METRIC2")) { // METRIC
			// m/s to km/h
			forecastObject.windspeed *= 3.6;
			forecastObject.windspeedUnit = "km/h";
		} else { // BRITISH and USA, both mph
			// m/s to mph
			forecastObject.windspeed *= 2.236936;
			forecastObject.windspeedUnit = "mph";
		}

	}

	/**
	 * Kelvin values are never converted, USA leaves Fahrenheit as it is, and unit systems other
	 * than the four named here leave the value untouched. Converted values are whole degrees; for
	 * example, 12.5 °C under USA gives 54.5, which rounds to 55 °F.
	 */
	public static void temperatureUnitConversion(ForecastForTimeInterval forecastObject) {
		// Convert temperature to the unit of the selected unit system
		if (Forecast.unitSystem.equals("METRIC1") || Forecast.unitSystem.equals("METRIC2") || Forecast.unitSystem.equals("BRITISH")) {
			if (forecastObject.temperatureUnit != null && forecastObject.temperatureUnit.equals("F")) {
				forecastObject.temperature = Parser.FtoC(forecastObject.temperature);
				forecastObject.temperatureUnit = "C";
			}
		} else // Imperial/USA
		{
			if (Forecast.unitSystem.equals("USA") && forecastObject.temperatureUnit != null && forecastObject.temperatureUnit.equals("C")) {
				forecastObject.temperature = Parser.CtoF(forecastObject.temperature);
				forecastObject.temperatureUnit = "F";
			}
		}
	}

	/**
	 * Rounds to the nearest degree: 21 °C gives 69.8, which becomes 70.
	 */
	public static int CtoF(double C) {
		return (int) Math.round(C * 1.8 + 32);
	}

	/**
	 * Rounds to the nearest degree: 33 °F gives 0.55, which becomes 1, and -1 °F gives -18.3,
	 * which becomes -18.
	 */
	public static int FtoC(double F) {
		return (int) Math.round((F - 32) / 1.8);
	}

	/**
	 * Inches keep four decimals and any other unit keeps one, e.g. 0.3937 in gives "0.3937" and
	 * 2.34 mm gives "2.3".
	 */
	public static String getFormattedPrecipitation(ForecastForTimeInterval forecastObject) {
		String returnValue;
		if (forecastObject.precipitationUnit != null && forecastObject.precipitationUnit.equals("in")) {
			returnValue = fourDecimalFormatter.format(forecastObject.precipitation);
		} else {
			returnValue = oneDecimalFormatter.format(forecastObject.precipitation);
		}
		return returnValue;
	}

	/**
	 * The same rule, for callers that hold the value and the unit separately.
	 */
	public static String getFormattedPrecipitation(double precipitation, String precipitationUnit) {
		String returnValue;
		if (precipitationUnit != null && precipitationUnit.equals("in")) {
			returnValue = fourDecimalFormatter.format(precipitation);
		} else {
			returnValue = oneDecimalFormatter.format(precipitation);
		}
		return returnValue;
	}

	/**
	 * Differs only in showing two decimals for units other than inches, e.g. 1.234 gives "1.23".
	 */
	public static String getFormattedPrecipitationForMeteogram(double precipitation, String precipitationUnit) {
		String returnValue;
		if (precipitationUnit != null && precipitationUnit.equals("in")) {
			returnValue = fourDecimalFormatter.format(precipitation);
		} else {
			returnValue = twoDecimalFormatter.format(precipitation);
		}
		return returnValue;
	}

}
