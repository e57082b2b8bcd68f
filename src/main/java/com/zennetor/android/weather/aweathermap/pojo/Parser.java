/*
 * Turns weather forecast XML text into ForecastForTimeInterval objects using plain string searches
 * (indexOf and substring), with no XML parser, and stores the results in static state: the lists
 * on Forecast and the todayForecast and todaySymbolString fields here. parseTimeElement handles
 * one <time> element, relying on parseElement to cut out text and parseYrDateTime for timestamps,
 * then converts units according to Forecast.unitSystem. The list builders clear their Forecast
 * list and then walk every <time> element in the tabular section. parseForecastForNextHour fills
 * the two static strings, and mUpdateTodayForecast reads them afterwards to update the activity's
 * views. Most failures are reported through TrackerHelper.trackEvent instead of being thrown.
 */
package com.zennetor.android.weather.aweathermap.pojo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
import android.widget.RelativeLayout;

import com.zennetor.android.weather.AWeatherFc;
import com.zennetor.android.weather.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Parser {

	/**
	 * Four decimals with at least one integer digit, used for inch amounts, e.g. 0.0984 stays
	 * "0.0984".
	 */
	public static NumberFormat fourDecimalFormatter = new DecimalFormat("#0.0000");
	/**
	 * Two decimals; used only for non-inch precipitation in the meteogram.
	 */
	public static NumberFormat twoDecimalFormatter = new DecimalFormat("#0.00");
	/**
	 * One decimal; used for millimetres and wind speed, e.g. 18.0 km/h gives "18.0".
	 */
	public static NumberFormat oneDecimalFormatter = new DecimalFormat("#0.0");
	/**
	 * HTML text for the first interval of the 72-hour data, written by parseForecastForNextHour;
	 * mUpdateTodayForecast replaces it with a version wrapped in a font tag.
	 */
	public static String todayForecast;
	/**
	 * Symbol code: "d" or "n" followed by the symbol number, e.g. "d3"; mUpdateTodayForecast uses
	 * it to pick the icon.
	 */
	public static String todaySymbolString;

	
	/**
	 * Each parser runs only when its own XML has more than one character, so either one can run
	 * without the other.
	 */
	public static void parseForecastForMainView(LocationData locData) {
		
		if (locData.forecastXml != null && locData.forecastXml.length() > 1) {
			parseForecastIntoMainList(locData);
		}
		
		if (locData.forecast72hXml != null && locData.forecast72hXml.length() > 1) {
			parseForecastForNextHour(locData);
		}
	}
	
	/**
	 * Builds one row per day from consecutive <time> intervals. For each day, the row object is
	 * the warmest interval within the qualifying hours, and it carries that day's minimum and
	 * maximum over every interval. A day's row is added only when an interval with a different day
	 * of month follows it.
	 */
	public static void parseForecastIntoMainList(LocationData locData) {
		String dailyDetailsString;
		ForecastForTimeInterval forecastObject = null;
		// dateInt starts at 0, which no day of month equals, and the i > 0 check also keeps the
		// first interval from closing a day.
		int dateInt = 0;
		int fromCals;
		if (locData.forecastXml != null && locData.forecastXml.length() > 1) {
			
			try {
				// Get next update time
				locData.nextUpdate = parseElement(locData.forecastXml, "<nextupdate>", "</nextupdate>");

				// Get the forecast data (between <tabular tags>)
				String tabData = parseElement(locData.forecastXml, "<tabular", "</tabular>");
				
				// Get the whole time section 
				int beginIndex = tabData.indexOf("<time");
				// If there is no "<time" at all, beginIndex is -1 and the loop body never runs.
				int endIndex = tabData.indexOf("</time>");
				
				
				// Get the weekday names as String 
		        DateFormatSymbols symbols = new DateFormatSymbols();
		        // getWeekdays returns an array indexed by Calendar.DAY_OF_WEEK (1 = Sunday ... 7 =
		        // Saturday), with index 0 empty.
		        String dayNames[] = symbols.getWeekdays();
				
		        // Prepare the temporary forecast objects 
				// Initialize it with minimum temperature (Integer.MIN_VALUE)
				ForecastForTimeInterval tempForecastObject = new ForecastForTimeInterval();
				// Integer.MIN_VALUE marks "no qualifying interval yet". If a day ends still at
				// this value, it gets no row, and its running min and max are not reset, so they
				// carry into the next day.
				tempForecastObject.temperature = Integer.MIN_VALUE;

				// Holds the fromTime of the previous interval. At a date change the current
				// interval already belongs to the new day, so the label for the closed day is
				// taken from this value.
				GregorianCalendar previousFromCalendar = new GregorianCalendar();
				int i = 0;
				// Starting at the opposite extremes lets the first interval of a day replace both
				// the min and the max.
				double forecastedMinTemperature = Integer.MAX_VALUE;
				double forecastedMaxTemperature = Integer.MIN_VALUE;
				// The list is cleared before parsing, so an exception in the loop leaves only the
				// days added so far.
				Forecast.forecastMainList.clear();
				
				while (beginIndex >= 0) {
					
					// Get time tag element
					String timeString = tabData.substring(beginIndex, endIndex);
					
					// Parse time element
					forecastObject = parseTimeElement(timeString);
					
					// Days are compared by day of month only, not by full date.
					fromCals = forecastObject.fromTime.get(Calendar.DAY_OF_MONTH);

					// Add forecast row to the list if the date was different than what it was on the 
					// previous hour 
					if (fromCals != dateInt && i > 0 && tempForecastObject.temperature > Integer.MIN_VALUE) {

						// Create date string
						DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
						// Produces, for example, "Monday" followed by two spaces and the short
						// locale date of the previous interval.
						dailyDetailsString = dayNames[previousFromCalendar.get(Calendar.DAY_OF_WEEK)] + "  " + dateFormat.format(previousFromCalendar.getTime());
						// Temperatures at or below -90 are treated as missing and shown as
						// not_found text; min and max are set only in the found case.
						if (tempForecastObject.temperature > -90) {
							// Add data to temperature string						
							dailyDetailsString += "<br><b><big>" + Math.round(tempForecastObject.temperature) + "&deg;" + tempForecastObject.temperatureUnit + "</big></b>";
							tempForecastObject.dailyDetailsString = dailyDetailsString;
							tempForecastObject.minTemperature = forecastedMinTemperature;
							tempForecastObject.maxTemperature = forecastedMaxTemperature;
						} else {
							if (AWeatherFc.aWeatherFcInstance != null) {
								// Without an activity instance, the not-found row keeps whatever
								// dailyDetailsString it already had.
								tempForecastObject.dailyDetailsString = "<b><big>" + AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.not_found) + "</big></b>";
							}
						}
																						
						// The object added is the one returned by parseTimeElement, so its
						// dailyDetailsString and min/max fields now describe the whole day.
						Forecast.forecastMainList.add(tempForecastObject);
						// A fresh sentinel object and reset extremes start the new day, which
						// already includes the current interval below.
						tempForecastObject = new ForecastForTimeInterval();
						tempForecastObject.temperature = Integer.MIN_VALUE;
						forecastedMinTemperature = Integer.MAX_VALUE;
						forecastedMaxTemperature = Integer.MIN_VALUE;
					}// Date changed
					
					// Take the max temperature of the date, counting only the intervals that end at 10 o'clock or later
					// or start between 6 and 18 o'clock
					if (forecastObject.temperature > tempForecastObject.temperature) 
						if ((forecastObject.toTime.get(Calendar.HOUR_OF_DAY) >= 10 && forecastObject.toTime.get(Calendar.HOUR_OF_DAY) < 24)
							||
							(forecastObject.fromTime.get(Calendar.HOUR_OF_DAY) >= 6 && forecastObject.fromTime.get(Calendar.HOUR_OF_DAY) < 18))
							tempForecastObject = forecastObject;
					// Get min and max values of the date 
					if (forecastObject.temperature < forecastedMinTemperature) {
						// Unlike the warmest-interval pick above, which skips 00:00-06:00 (ends at
						// 6, starts at 0) and 18:00-00:00 (toTime hour 0, starts at 18), min and
						// max count every interval.
						forecastedMinTemperature = forecastObject.temperature;
					}
					if (forecastObject.temperature > forecastedMaxTemperature) {
						forecastedMaxTemperature = forecastObject.temperature;
					}
					
					// Remember the date for the date change check
					dateInt = fromCals;
					// Stores the same calendar object, not a copy.
					previousFromCalendar = forecastObject.fromTime;
					

					// Increase index to find next time element
					beginIndex = tabData.indexOf("<time", beginIndex + 5);
					// A beginIndex of -1 makes indexOf search from 0, but the loop ends anyway.
					endIndex = tabData.indexOf("</time>", beginIndex);
					i ++;
					
				}// while more time nodes
					
				
			} catch (Exception e) {
				// For example, a failed parseTimeElement leaves fromTime null, and the
				// NullPointerException at the day-of-month lookup ends up here.
				TrackerHelper.trackEvent("exception", "parseForecastIntoMainList", TrackerHelper.getExceptionMessage(e), 1);			
			}
		}
	}

	
	/**
	 * Uses only the first <time> element of the 72-hour XML plus the <sun> rise and set times.
	 * There is no try block, so an exception, such as one from a null fromTime, reaches the
	 * caller.
	 */
	public static void parseForecastForNextHour(LocationData locData) {
		
		ForecastForTimeInterval forecastObject = null;
		
		String sunElement = parseElement(locData.forecast72hXml, "<sun", "/>");
		// Both attributes are read from the <sun .../> text, e.g. rise="..." and set="...", and an
		// empty result is returned when one is missing.
		String sunriseString = parseElement(sunElement, "rise=\"", "\"");
		String sunsetString = parseElement(sunElement, "set=\"", "\"");
		
		
		// Get the forecast data (between <tabular tags>)
		String tabData = parseElement(locData.forecast72hXml, "<tabular", "</tabular>");
		
		// Get the weekday names as String 
        DateFormatSymbols symbols = new DateFormatSymbols();
        String dayNames[] = symbols.getWeekdays();

        // A missing or malformed sun time falls back to the current time, which is
        // parseYrDateTime's default.
        GregorianCalendar sunset = parseYrDateTime(sunsetString);
        GregorianCalendar sunrise = parseYrDateTime(sunriseString);
        
        // Parse the first time element
        String timeString = parseElement(tabData, "<time", "</time>");
				
		// Parse time element
        forecastObject = parseTimeElement(timeString);

		// Create date string
		String forecastTime;
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		
		String dayOfWeek = dayNames[forecastObject.fromTime.get(Calendar.DAY_OF_WEEK)];

		// The header is built as bold weekday and date, sunrise and sunset in small text, then the
		// interval's start and end times.
		if (AWeatherFc.aWeatherFcInstance != null) {
			forecastTime = "<b>" + dayOfWeek + " " + dateFormat.format(forecastObject.fromTime.getTime()) + "</b><br><small>"
					+ AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.sunrise) + " " + timeFormat.format(sunrise.getTime()) +  "<br>"
					+ AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.sunset) + " " + timeFormat.format(sunset.getTime()) + "</small><br><br>" 
					+ timeFormat.format(forecastObject.fromTime.getTime()) + " - " + timeFormat.format(forecastObject.toTime.getTime());
		} else {
			forecastTime = "";
		}
		// The symbol is set even when the temperature is treated as missing.
		todaySymbolString = forecastObject.symbol;
				
		// Create the forecast string for today
		if (forecastObject.temperature > -90) {
			// For example, 4.6 with unit "C" appends "<br><b><big>5&deg;C</big></b>", because
			// Math.round(4.6) is 5.
			todayForecast = forecastTime + "<br><b><big>" + Math.round(forecastObject.temperature) + "&deg;" + forecastObject.temperatureUnit + "</big></b>";
		} else {
			// When there is no activity instance and the temperature is missing, todayForecast
			// keeps its previous value.
			if (AWeatherFc.aWeatherFcInstance != null) {
				todayForecast = "<b><big>" + AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.not_found) + "</big></b>";
			}
		}

	}

	/**
	 * Reads todayForecast and todaySymbolString and updates views through
	 * AWeatherFc.aWeatherFcInstance without a null check first, so it must run on the UI thread
	 * while the activity exists. NewApi is suppressed for the setBackground call, which is guarded
	 * by the SDK check.
	 */
	@SuppressLint("NewApi")
	public static Runnable mUpdateTodayForecast = new Runnable() {
	   public void run() {

		   int todaySymbolNumber;
	       RelativeLayout todayDetails;			
		    
	    	
	       todayDetails = (RelativeLayout) AWeatherFc.aWeatherFcInstance.findViewById(R.id.today);
	       // setBackground exists from API 16 (Jelly Bean); older versions use
	       // setBackgroundDrawable.
	       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
	    	   todayDetails.setBackground(AWeatherFc.aWeatherFcInstance.getResources().getDrawable(Forecast.gradient));
	       else
	    	   todayDetails.setBackgroundDrawable(AWeatherFc.aWeatherFcInstance.getResources().getDrawable(Forecast.gradient));
	       
			
			// A null value means no today forecast was parsed, so the text falls back to not_found
			// plus the requested city and country, the symbol becomes "d0", and the miss is
			// tracked.
			if (Parser.todayForecast == null) {
				if (AWeatherFc.aWeatherFcInstance != null)  {
					Parser.todayForecast = AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.not_found)+ " " + LocationHelper.newCity
								+ " " + LocationHelper.newCountry;
				}
					Parser.todaySymbolString = "d0";
					
					TrackerHelper.trackEvent("forecastNotFound", "mUpdateTodayForecast", "country="+LocationHelper.newCountry+", city="+LocationHelper.newCity, 1);

			}
			
			try {
				// Symbol string is "d" or "n" followed by the symbol number
				todaySymbolNumber = Integer.parseInt(Parser.todaySymbolString.substring(1));
				
				if (Parser.todaySymbolString.substring(0, 1).equals("d")) {
					AWeatherFc.todayIcon.setImageResource(Forecast.smallWeatherIconsDay[todaySymbolNumber]);
				} else {
					AWeatherFc.todayIcon.setImageResource(Forecast.smallWeatherIconsNight[todaySymbolNumber]);
				}
				
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception", "mUpdateTodayForecast", TrackerHelper.getExceptionMessage(e), 1);						
			}
						
			String hexColor = AWeatherFc.aWeatherFcInstance.getResources().getString(Forecast.textColor1);
			// Expects the #AARRGGBB form of a color resource, e.g. "#FF336699"; dropping the first
			// three characters and adding "#" gives "#336699", which a font tag accepts.
			hexColor = "#" + hexColor.substring(3);
			
			// The wrapped text replaces the static field itself.
			Parser.todayForecast = "<font color='" + hexColor + "'>" + Parser.todayForecast + "</font>";
				
			AWeatherFc.todayLabel.setText(Html.fromHtml(Parser.todayForecast));

	   }
	};

	
	/**
	 * Collects the intervals whose from attribute starts with dateToParse, so a "yyyy-MM-dd"
	 * prefix selects one day. Each collected interval gets both a multi-line detail string and the
	 * separate row strings used for tabular display. Without an activity instance, nothing is
	 * added.
	 */
	public static void parseDailyDetails(String dateToParse, LocationData locData) {
		
		String fromTimeString, dailyDetailsString;
		int fromBegin, fromEnd;
		ForecastForTimeInterval forecastObject;
		
		if (locData.forecastXml != null && locData.forecastXml.length() > 1) {
			
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	        DateFormatSymbols symbols = new DateFormatSymbols();
	        String dayNames[] = symbols.getWeekdays();
	        
	        Forecast.forecastDailyDetailsList.clear();
			
			try {
				// Adding 8 skips "<tabular". If it is missing, indexOf gives -1, substring throws,
				// and the exception is tracked with the list left empty.
				int beginIndex = locData.forecastXml.indexOf("<tabular") + 8;
				int endIndex = locData.forecastXml.indexOf("</tabular>");
				String tabData = locData.forecastXml.substring(beginIndex, endIndex);
				
				// Get the whole time section 
				beginIndex = tabData.indexOf("<time");
				endIndex = tabData.indexOf("</time>");
				
				DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	
				
				// tabData begins right after "<tabular", normally with ">", so a <time> element is
				// not at index 0 and the > 0 test behaves like >= 0.
				while (beginIndex > 0) {
					
					// Get time tag element
					String timeString = tabData.substring(beginIndex, endIndex);
					
					// from date: from="yyyy-MM-ddTHH:mm:ss"
					fromBegin = timeString.indexOf("from=\"") + 6;
					fromEnd = timeString.indexOf("\"", fromBegin);
					fromTimeString = timeString.substring(fromBegin, fromEnd);
					
					// Check date
					if (fromTimeString.startsWith(dateToParse)) {
						
						if (AWeatherFc.aWeatherFcInstance != null) {
							
							// Parse time element
							forecastObject = parseTimeElement(timeString);
		
							// Create time string
							timeString = timeFormat.format(forecastObject.fromTime.getTime());
							timeString += " - " + timeFormat.format(forecastObject.toTime.getTime());
							
							dailyDetailsString = timeString;
							
							// Add data to temperature string
							dailyDetailsString += "<br><b><big>" + Math.round(forecastObject.temperature) + "&deg;" + forecastObject.temperatureUnit + "</big></b>";
							
							// Precipitation is formatted to four decimals for inches or one
							// decimal otherwise, and wind shows one decimal plus the degree and
							// compass code, e.g. "146.143&deg; SSO".
							dailyDetailsString += "<br>" + AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.precipitation) + " " + getFormattedPrecipitation(forecastObject) + 
									" " + forecastObject.precipitationUnit;
							dailyDetailsString += "<br>" + AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.wind) + " " + oneDecimalFormatter.format(forecastObject.windspeed) + 
									" " + forecastObject.windspeedUnit + " " + forecastObject.windDirection;											
		
							forecastObject.dailyDetailsString = dailyDetailsString;
							
							String datetimeRow, temperatureRow, precipitationRow, windspeedRow;
							// Row strings for tabular display: the bold weekday and date, then the
							// time range, separated by two non-breaking spaces.
							datetimeRow = "<strong>" + dayNames[forecastObject.fromTime.get(Calendar.DAY_OF_WEEK)] + "  " + dateFormat.format(forecastObject.fromTime.getTime()) + "</strong>&nbsp;&nbsp;";
							datetimeRow += timeFormat.format(forecastObject.fromTime.getTime()) + " - " + timeFormat.format(forecastObject.toTime.getTime());
		
							temperatureRow = "" + Math.round(forecastObject.temperature) + "&deg;" + forecastObject.temperatureUnit;
							precipitationRow = "&nbsp;&nbsp;" + AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.precipitation) + " " + getFormattedPrecipitation(forecastObject) + 
									" " + forecastObject.precipitationUnit;
							windspeedRow = "" + oneDecimalFormatter.format(forecastObject.windspeed) + " " + forecastObject.windspeedUnit;
	
							forecastObject.datetimeRow = datetimeRow;
							forecastObject.temperatureRow = temperatureRow;
							forecastObject.precipitationRow = precipitationRow;
							forecastObject.windspeedRow = windspeedRow;
		
							Forecast.forecastDailyDetailsList.add(forecastObject);
							
						}// aWeatherFcInstance
						
					}// Date match
					
					// Set index to find next time element
					beginIndex = tabData.indexOf("<time", beginIndex + 5);
					endIndex = tabData.indexOf("</time>", beginIndex);
					
				}// while more time nodes
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception", "parseDailyDetails", TrackerHelper.getExceptionMessage(e), 1);						
			}
			
		}// if
		
	}// parseDailyDetails


	
	/**
	 * Fills forecast72hList with every <time> element of the given XML, adding both the combined
	 * detail string and the separate row strings.
	 */
	public static void parseForecast48h(String forecast48Xml) {
		
		String tempXml, timeString;
		ForecastForTimeInterval forecastObject = null;
		
		int count = 0;
		String datetimeRow, temperatureRow, precipitationRow, windspeedRow, dailyDetailsString;
				
		tempXml = parseElement(forecast48Xml, "<tabular", "</tabular>");
		
		// Get the weekday names as String 
        DateFormatSymbols symbols = new DateFormatSymbols();
        String dayNames[] = symbols.getWeekdays();
        
        // Cleared before the try, so a failure part way through leaves only the intervals parsed
        // so far.
        Forecast.forecast72hList.clear();
        
		try {
			// Get the whole time section 
			int beginIndex = tempXml.indexOf("<time");
			
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			
			
			while (beginIndex >= 0) {
				
				int endIndex = tempXml.indexOf("</time>", beginIndex);
				
				// Get time tag element
				timeString = tempXml.substring(beginIndex, endIndex);
				
				forecastObject = parseTimeElement(timeString);
				
				// Each object gets the shared row fields, but the text parts that need resources
				// are set only when the activity instance exists.
				if (forecastObject != null) {
					
					// Create date string
					datetimeRow = dateFormat.format(forecastObject.fromTime.getTime()) + "<br>";
					datetimeRow += timeFormat.format(forecastObject.fromTime.getTime()) + " - " + timeFormat.format(forecastObject.toTime.getTime());
		
					temperatureRow = "<br><b><big>" + Math.round(forecastObject.temperature) + "&deg;" + forecastObject.temperatureUnit + "</big></b>";
					// Without an activity instance, precipitationRow and dailyDetailsString are
					// left unset on the object.
					if (AWeatherFc.aWeatherFcInstance != null) {
						precipitationRow = "<br>" + AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.precipitation) + " " + getFormattedPrecipitation(forecastObject) + 
								" " + forecastObject.precipitationUnit;
						windspeedRow = "<br>" + AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.wind) + " " + oneDecimalFormatter.format(forecastObject.windspeed) + 
								" " + forecastObject.windspeedUnit+ " " + forecastObject.windDirection;
						dailyDetailsString = datetimeRow +  temperatureRow + precipitationRow + windspeedRow;

						forecastObject.dailyDetailsString = dailyDetailsString;
					}
					forecastObject.datetimeRow = "<strong>" + dayNames[forecastObject.fromTime.get(Calendar.DAY_OF_WEEK)] + "  " + dateFormat.format(forecastObject.fromTime.getTime()) + "</strong>&nbsp;&nbsp;";
					forecastObject.datetimeRow += timeFormat.format(forecastObject.fromTime.getTime()) + " - " + timeFormat.format(forecastObject.toTime.getTime());

					forecastObject.temperatureRow = "" + Math.round(forecastObject.temperature) + "&deg;" + forecastObject.temperatureUnit;
					if (AWeatherFc.aWeatherFcInstance != null) {
						forecastObject.precipitationRow = "&nbsp;&nbsp;" + AWeatherFc.aWeatherFcInstance.getResources().getText(R.string.precipitation) + " " + getFormattedPrecipitation(forecastObject) + 
								" " + forecastObject.precipitationUnit;
					}
					forecastObject.windspeedRow = "" + oneDecimalFormatter.format(forecastObject.windspeed) + " " + forecastObject.windspeedUnit;
					
					Forecast.forecast72hList.add(forecastObject);
	
				}// if forecastObject
				
				// Set index to find next time element
				tempXml = tempXml.substring(endIndex);
				beginIndex = tempXml.indexOf("<time");
				
				count++;
				
			}// while more time nodes
			
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "parseForecast72h", TrackerHelper.getExceptionMessage(e), 1);						
		}
		
	}// parseForecast48h
	
	
	/**
	 * Each sub-element is looked up anywhere in the given <time> text, and a missing part gives an
	 * empty string. For example, symbol number="3" var="d" becomes "d3". The object is created
	 * before the numeric parsing, so a non-null object is returned.
	 */
	public static ForecastForTimeInterval parseTimeElement(String timeElement) {
		
		String temperatureElement, temperatureString, precipitationElement, precipitationString, windspeedString, windDirection;
		String fromTimeString, unitString, toTimeString, numberString, varString, elementString;
		GregorianCalendar fromTime, toTime;
		ForecastForTimeInterval forecastObject = null;

		// Get temperature element <temperature unit="celsius" value="-9"></temperature>
		temperatureElement = parseElement(timeElement, "<temperature", "/>");
		// A missing value yields "", which makes Double.parseDouble throw below.
		temperatureString = parseElement(temperatureElement, "value=\"", "\"");				
				
		// Get precipitation element <precipitation value="0.3"></precipitation>
		precipitationElement = parseElement(timeElement, "<precipitation", "/>");
		precipitationString = parseElement(precipitationElement, "value=\"", "\"");

		// Get time elements <time datatype="forecast" from="..." to="...">
		fromTimeString = parseElement(timeElement, "from=\"", "\"");
		elementString = parseElement(timeElement, "<symbol", "/>"); //<symbol number="3" var="d" name="Light cloud"></symbol>
		toTimeString = parseElement(timeElement, "to=\"", "\"");
		
		// Parse times
		fromTime = parseYrDateTime(fromTimeString);					
		toTime = parseYrDateTime(toTimeString);

		// Get temperature unit element <temperature unit="celsius" value="-9"></temperature>
		unitString = parseElement(temperatureElement, "unit=\"", "\"");
		
	
		// Get symbol element <symbol number="1" var="d" name="Clear sky"></symbol>
		numberString = parseElement(elementString, "number=\"", "\"");
		varString = parseElement(elementString, "var=\"", "\"");
		
		// Any var containing "d" counts as day; an empty or other var gives the "n" prefix.
		if (varString.indexOf("d") >= 0) {
			numberString = "d" + numberString;
		} else {
			numberString = "n" + numberString;					
		}
		
		elementString = parseElement(timeElement, "<windSpeed", "/>"); //<windSpeed mps="..."></windSpeed>
		windspeedString = parseElement(elementString, "mps=\"", "\"");
		
		elementString = parseElement(timeElement, "<windDirection", "/>"); //<windDirection deg="146.143" code="SSO" name="South-southeast"></windDirection>
		// For example, deg="146.143" code="SSO" becomes "146.143&deg; SSO".
		windDirection = parseElement(elementString, "deg=\"", "\"") + "&deg; ";
		windDirection += parseElement(elementString, "code=\"", "\"");
		
		forecastObject = new ForecastForTimeInterval();
		
		// The temperature may be an integer or decimal string such as "-9" or "-9.5". On any
		// failure the exception is only tracked and the object is still returned, holding only
		// the fields set before the failing step, and the unit conversions do not run.
		try {
			double temperature = Double.parseDouble(temperatureString);
			double precipitation = Double.parseDouble(precipitationString);
			double windspeed = Double.parseDouble(windspeedString);
			
			forecastObject.temperature = temperature;
			forecastObject.precipitation = precipitation;
			forecastObject.toTime = toTime;
			forecastObject.fromTime = fromTime;
			// The unit letter must be set before temperatureUnitConversion, which checks it.
			// lengthConversion must run before any display, because it sets precipitationUnit,
			// which getFormattedPrecipitation reads.
			forecastObject.temperatureUnit = resolveUnit(unitString);
			forecastObject.symbol = numberString;
			forecastObject.windspeed = windspeed;
			forecastObject.windDirection = windDirection;
			
			temperatureUnitConversion(forecastObject);
			lengthConversion(forecastObject);
			speedConversion(forecastObject);

		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "parseTimeElementMain", TrackerHelper.getExceptionMessage(e), 1);						
		}

		return forecastObject;	
	}
	
	
	
	
	/**
	 * Returns the text between the first fromElementString and the next toElementString after it.
	 * For example, ("<a x=\"5\"/>", "x=\"", "\"") gives "5". The result is "" on null arguments, a
	 * missing start, a missing end or empty content, so callers can chain lookups without null
	 * checks.
	 */
	public static String parseElement(String xmlString, String fromElementString, String toElementString) {
		int beginIndex = 0;
		int endIndex = 0;
		String returnValue;
		
		if (xmlString != null && fromElementString != null && toElementString != null) {
			// Start "from" element
			beginIndex = xmlString.indexOf(fromElementString);
			if (beginIndex >= 0) {
				beginIndex += fromElementString.length();
				endIndex = xmlString.indexOf(toElementString, beginIndex);
			}
		}
		
		// With null input both indexes stay 0, and a missing end gives -1; both fail endIndex >
		// beginIndex.
		if (beginIndex >= 0 && endIndex > beginIndex) {
			returnValue = xmlString.substring(beginIndex, endIndex);
		} else {
			returnValue = "";
		}
		
		return returnValue;
	}
	 
	
	/**
	 * Parses "yyyy-MM-dd" by splitting on "-". Anything other than three numeric parts leaves the
	 * current date and time as the result.
	 */
	public static GregorianCalendar parseYrDate(String dateString) {
		
		GregorianCalendar returnCal = new GregorianCalendar();

		try {
			String[] dateArray = dateString.split("-");
			
			if (dateArray.length == 3) {
				try {
					int year, month, day;
					
					year = Integer.parseInt(dateArray[0]);
					month = Integer.parseInt(dateArray[1]);
					day = Integer.parseInt(dateArray[2]);
						
					// Calendar months are zero-based, so "07" becomes 6.
					returnCal = new GregorianCalendar(year, month - 1, day);
					
				} catch (Exception e) {
					TrackerHelper.trackEvent("exception", "parseYrDate", TrackerHelper.getExceptionMessage(e), 1);						
				}
			}

			
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "parseYrDate", TrackerHelper.getExceptionMessage(e), 1);						
		}
		
		return returnCal;
	}

	/**
	 * Reads fixed positions of "yyyy-MM-ddTHH:mm:ss": year 0-4, month 5-7, day 8-10, hour 11-13,
	 * minute 14-16, second 17-19. Any suffix is ignored, and the fields are taken in the device's
	 * default time zone. A shorter or non-numeric string is tracked together with the city and
	 * falls back to the current time.
	 */
	public static GregorianCalendar parseYrDateTime(String dateString) {
		
		GregorianCalendar returnCal = new GregorianCalendar();
		int year, month, day, hour, minute, second;
		
		try {
			year = Integer.parseInt(dateString.substring(0, 4));
			month = Integer.parseInt(dateString.substring(5, 7));
			day = Integer.parseInt(dateString.substring(8, 10));
			
			hour = Integer.parseInt(dateString.substring(11, 13));
			minute = Integer.parseInt(dateString.substring(14, 16));
			second = Integer.parseInt(dateString.substring(17, 19));
			
			returnCal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
			
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "parseYrDateTime2", TrackerHelper.getExceptionMessage(e), 1);						
			TrackerHelper.trackEvent("exception", "parseYrDateTime2", LocationHelper.city + ":" + dateString, 1);										
			
		}
		
		return returnCal;
	}
	
	
	/**
	 * Maps "kelvin" to "K" and "fahrenheit" to "F"; null or any other text gives "C".
	 */
	public static String resolveUnit(String unitString) {
		
		String unitVar;
		
		if (unitString != null && unitString.equals("kelvin")) {
			unitVar = "K";
		} else if (unitString != null && unitString.equals("fahrenheit")) {
			unitVar = "F";
		} else {
			unitVar = "C";
		}
		
		return unitVar;
	}

	public static void lengthConversion(ForecastForTimeInterval forecastObject) {
		
		// Only "BRITISH" switches to inches, e.g. 2.5 mm times 0.039370078 gives about 0.0984 in.
		if (Forecast.unitSystem.equals("BRITISH")) {
			forecastObject.precipitation *= 0.039370078; // mm->in
			forecastObject.precipitationUnit = "in";
		} else {
			forecastObject.precipitationUnit = "mm";
		}	
	}
	
	public static void speedConversion(ForecastForTimeInterval forecastObject) {

		// 1 m/s = 3.6 km/h = 2.236936 mph
		if (Forecast.unitSystem.equals("METRIC1")) {
			forecastObject.windspeedUnit = "m/s";
		} else if (Forecast.unitSystem.equals("METRIC2")) {
			forecastObject.windspeed *= 3.6; // m/s->km/h
			forecastObject.windspeedUnit = "km/h";
		} else {
			forecastObject.windspeed *= 2.236936; // m/s->mph
			forecastObject.windspeedUnit = "mph";
		}
				
	}


	/**
	 * Converts between C and F only. A "K" unit, or a unit system outside these four names, leaves
	 * the value untouched. Converted values are whole numbers because CtoF and FtoC return int.
	 */
	public static void temperatureUnitConversion(ForecastForTimeInterval forecastObject) {

		if (Forecast.unitSystem.equals("METRIC1") || Forecast.unitSystem.equals("METRIC2") || Forecast.unitSystem.equals("BRITISH")) {
			if (forecastObject.temperatureUnit != null && forecastObject.temperatureUnit.equals("F")) {
				forecastObject.temperature = FtoC(forecastObject.temperature);
				forecastObject.temperatureUnit = "C";
			}
		} else if (Forecast.unitSystem.equals("USA")) {
			if (forecastObject.temperatureUnit != null && forecastObject.temperatureUnit.equals("C")) {
				forecastObject.temperature = CtoF(forecastObject.temperature);
				forecastObject.temperatureUnit = "F";
			}
		}// USA			
		
	}
	
	public static int CtoF (double celsius) {

		// Rounded to the nearest degree: -9 °C gives 15.8, returned as 16.
		double fahrenheit = (9.0/5.0 * celsius) + 32.0;
		return (int) Math.round(fahrenheit);
	}

	public static int FtoC (double fahrenheit) {

		double temp = (fahrenheit - 32.0) / 1.8;
		
		// Rounded to the nearest degree: 20 °F gives -6.67, returned as -7, while 50 °F gives
		// exactly 10.
		return (int) Math.round(temp);

	}
	
	/**
	 * Four decimals for inches, one otherwise. A null unit, which happens when parseTimeElement
	 * failed before lengthConversion, also gets one decimal.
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
	 * Same rule as above, applied to a value and unit passed separately.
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
	 * Like getFormattedPrecipitation, but non-inch amounts keep two decimals, so 0.27 shows as
	 * "0.27" here instead of "0.3".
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

}// Parser
