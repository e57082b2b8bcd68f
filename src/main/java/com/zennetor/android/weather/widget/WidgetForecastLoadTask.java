/*
 * Refreshes one home-screen forecast widget off the UI thread. doInBackground downloads the daily
 * and hour-by-hour XML into the given LocationData, builds a layout sized by numdays, and fills
 * the header and forecast rows from parseForecastForWidget. It then attaches tap actions and
 * re-arms the repeating update alarm, and onPostExecute pushes the views to AppWidgetManager and
 * saves the data through WidgetPrefs. The one LocationData object carries inputs, downloaded XML
 * and the built views between the two phases. Static state is shared with other code: stopThreads,
 * Forecast.forecastMainList and the icon arrays, Forecast.forecastNotFound and
 * LocationData.urlMap.
 */
package com.zennetor.android.weather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.RemoteViews;

import com.zennetor.android.weather.AWeatherFc;
import com.zennetor.android.weather.R;
import com.zennetor.android.weather.WeatherFasterAppWidgetProvider;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.ForecastForTimeInterval;
import com.zennetor.android.weather.aweathermap.pojo.HttpHelper;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.Parser;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;
import com.zennetor.android.weather.aweathermap.pojo.Translator;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WidgetForecastLoadTask extends AsyncTask<LocationData, Void, LocationData> {
	/**
	 * When true, doInBackground returns null at once, so onPostExecute changes nothing; being
	 * static, one assignment halts every task instance.
	 */
	public static boolean stopThreads = false;
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected synchronized LocationData doInBackground(LocationData... params) {
		LocationData data = null;
		// Exactly one LocationData is accepted; a null or differently sized argument list ends the
		// task with no update.
		if (params == null || params.length != 1 || stopThreads) {
			return null;
		}
		data = params[0];

		// Build the widget layout
		RemoteViews remoteViews = getRemoteViews(data);
		// Kept on data so onPostExecute, which only receives data, can hand these views to
		// AppWidgetManager.
		data.remoteViews = remoteViews;
		
		// Must run before parseForecastForWidget, which reads the forecast72hXml this call fills.
		executeForecastLoadingWidget(data.url, data.context, data);
		
		ArrayList<String> widgetList = parseForecastForWidget(data);
		String cityNameHead = "";
		if (data.city != null) {
			cityNameHead = translateLocationWithReturnValue(data.city, data.state, data.country, data.context);
		}
		// The timestamp is added when the user asked for it, and also when no forecast could be
		// parsed, so a failed load still shows when it was tried.
		if (widgetList == null || data != null && data.showUpdateTime) {
			Date today = new Date();
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			String updateTime = formatter.format(today);
			cityNameHead = cityNameHead + " " + updateTime;
		}
		// The header takes the stored size before it may be forced to 12 below, so with five or
		// more days the header and the rows can differ in size; the forced 12 is then saved by
		// onPostExecute.
		remoteViews.setFloat(R.id.widget_header, "setTextSize", data.fontSize);
		remoteViews.setTextViewText(R.id.widget_header, cityNameHead);
		if (data != null && data.fontColor != 0) {
			remoteViews.setTextColor(R.id.widget_header, data.fontColor);
		}
		if (widgetList != null) {
			if (data.numdays >= 5) {
				data.fontSize = 12;
			}
			remoteViews.setFloat(R.id.widget_text_1, "setTextSize", data.fontSize);
			// Set text of the first forecast entry
			remoteViews.setTextViewText(R.id.widget_text_1, Html.fromHtml(widgetList.get(0)));
			if (data != null && data.fontColor != 0) {
				remoteViews.setTextColor(R.id.widget_text_1, data.fontColor);
			}
			// A symbol string is one indicator character followed by an icon index: "d3" picks day
			// icon 3, and any other first character, as in "n3", picks night icon 3. A parse or
			// lookup failure is swallowed and leaves the first image as the layout has it.
			String imgStrWithDayNight = widgetList.get(1);
			int imgIndex = 0;
			try {
				String dayNightIndicator = imgStrWithDayNight.substring(0, 1);
				imgIndex = Integer.parseInt(imgStrWithDayNight.substring(1));
				if (dayNightIndicator.equals("d")) {
					remoteViews.setImageViewResource(R.id.widget_image_1, Forecast.smallWeatherIconsDay[imgIndex]);
				} else {
					remoteViews.setImageViewResource(R.id.widget_image_1, Forecast.smallWeatherIconsNight[imgIndex]);
				}				
			} catch (Exception e) {}

			// Rows 2 and 3 are drawn only when at least three pairs were parsed and the first
			// symbol gave an index above 0; a failed parse leaves imgIndex at 0 and skips them.
			if (widgetList != null && widgetList.size() > 5 && imgIndex > 0) {
				remoteViews.setFloat(R.id.widget_text_2, "setTextSize", data.fontSize);
				remoteViews.setTextViewText(R.id.widget_text_2, Html.fromHtml(widgetList.get(2)));
				if (data.fontColor != 0) {
					remoteViews.setTextColor(R.id.widget_text_2, data.fontColor);
				}
				// Later rows drop the indicator character and always use day icons.
				imgIndex = Integer.parseInt(widgetList.get(3).substring(1));
				if (Forecast.smallWeatherIconsDay == null) {
					Forecast.loadIcons();
				}
				remoteViews.setImageViewResource(R.id.widget_image_2, Forecast.smallWeatherIconsDay[imgIndex]);

				remoteViews.setFloat(R.id.widget_text_3, "setTextSize", data.fontSize);
				remoteViews.setTextViewText(R.id.widget_text_3, Html.fromHtml(widgetList.get(4)));
				if (data.fontColor != 0) {
					remoteViews.setTextColor(R.id.widget_text_3, data.fontColor);
				}
				imgIndex = Integer.parseInt(widgetList.get(5).substring(1));
				remoteViews.setImageViewResource(R.id.widget_image_3, Forecast.smallWeatherIconsDay[imgIndex]);

				// Row 4 reads items 6 and 7, and row 5 reads items 8 and 9. parseForecastForWidget
				// adds at most four pairs after the first, so the list holds at most ten items, and
				// fewer when the forecast has fewer later days.
				if (data.numdays >= 4 && widgetList.size() > 7) {
					remoteViews.setFloat(R.id.widget_text_4, "setTextSize", data.fontSize);
					remoteViews.setTextViewText(R.id.widget_text_4, Html.fromHtml(widgetList.get(6)));
					if (data.fontColor != 0) {
						remoteViews.setTextColor(R.id.widget_text_4, data.fontColor);
					}
					imgIndex = Integer.parseInt(widgetList.get(7).substring(1));
					remoteViews.setImageViewResource(R.id.widget_image_4, Forecast.smallWeatherIconsDay[imgIndex]);
				}

				if (data.numdays >= 5 && widgetList.size() > 9) {
					remoteViews.setFloat(R.id.widget_text_5, "setTextSize", data.fontSize);
					remoteViews.setTextViewText(R.id.widget_text_5, Html.fromHtml(widgetList.get(8)));
					if (data.fontColor != 0) {
						remoteViews.setTextColor(R.id.widget_text_5, data.fontColor);
					}
					imgIndex = Integer.parseInt(widgetList.get(9).substring(1));
					remoteViews.setImageViewResource(R.id.widget_image_5, Forecast.smallWeatherIconsDay[imgIndex]);
				}
			}
		}

		// Register an onClickListener
		Intent clickIntent = new Intent(data.context.getApplicationContext(), AppWidgetConfigure.class);
		// The widget id is the request code, so each widget gets its own PendingIntent;
		// FLAG_CANCEL_CURRENT replaces an earlier one so its extras are current.
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.widgetId);
		clickIntent.setAction(WeatherFasterAppWidgetProvider.ACTION_WIDGET_CONFIGURE);
		PendingIntent pendingIntent = PendingIntent.getActivity(data.context.getApplicationContext(), data.widgetId, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		remoteViews.setOnClickPendingIntent(R.id.widget_header, pendingIntent);
		
		Intent intent = new Intent(WeatherFasterAppWidgetProvider.FORCE_WIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.widgetId);
		PendingIntent pendingIntentUpd = PendingIntent.getBroadcast(data.context.getApplicationContext(), data.widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) data.context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// Cancels any alarm already set with a matching update intent for this widget, so repeated
		// runs never stack alarms.
		am.cancel(pendingIntentUpd);
		// Rebuilt without flags for the new alarm, since the one above was just used to cancel.
		pendingIntentUpd = PendingIntent.getBroadcast(data.context.getApplicationContext(), data.widgetId, intent, 0);
		// Without a city no alarm is set again, so the cancel above leaves this widget with no
		// scheduled update.
		if (data.city != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// refreshtime counts hours: with 2 the first fire is 120 minutes from now and the
			// repeat interval is 2*60*60*1000 = 7,200,000 ms.
			calendar.add(Calendar.MINUTE, (data.refreshtime * 60));
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), data.refreshtime * 60 * 60 * 1000, pendingIntentUpd);
		}
		return data;
	}
	
	/** This method is called after the doInBackground method. Here the widgets are updated with new forecasts retrieved in doInBackground method.
	 * 
	 */
	@Override
	protected synchronized void onPostExecute(LocationData result) {
		// A null result means the task was stopped or got bad arguments; without a manager there
		// is nothing to update.
		if (result == null || result.appWidgetManager == null) {
			return;
		}
		result.appWidgetManager.updateAppWidget(result.widgetId, result.remoteViews);
		// Saving after the update makes the freshly downloaded XML, lastUpdate and any adjusted
		// font size the widget's stored state.
		WidgetPrefs prefs = new WidgetPrefs(result.resources);
		prefs.store(result);
	}

	/**
	 * Builds the layout matching numdays, with a background color and a tap that opens AWeatherFc
	 * with the location extras; values other than 3, 4 or 5 fall back to the 3-day layout. Each
	 * layout has its own root id, so background and tap must target the root of the chosen layout.
	 */
	public static RemoteViews getRemoteViews(LocationData data) {
		Intent clickIntent = new Intent(data.context,AWeatherFc.class);

		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.widgetId);
		clickIntent.putExtra("city", data.city);
		clickIntent.putExtra("state", data.state);  
		clickIntent.putExtra("country", data.country);
		clickIntent.putExtra("url", data.url);
		PendingIntent pendingIntent = PendingIntent.getActivity(data.context, data.widgetId, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		RemoteViews remoteViews = null;
		switch (data.numdays) {
			case 3:
				remoteViews = new RemoteViews(data.context.getPackageName(), R.layout.weatherfaster_appwidget_3days);
				remoteViews.setInt(R.id.widgetlayout3, "setBackgroundColor", data.bgcolor);
				remoteViews.setOnClickPendingIntent(R.id.widgetlayout3, pendingIntent);
				break;
			case 4:
				remoteViews = new RemoteViews(data.context.getPackageName(), R.layout.weatherfaster_appwidget_4days);
				remoteViews.setInt(R.id.widgetlayout4, "setBackgroundColor", data.bgcolor);
				remoteViews.setOnClickPendingIntent(R.id.widgetlayout4, pendingIntent);
				break;
			case 5:
				remoteViews = new RemoteViews(data.context.getPackageName(), R.layout.weatherfaster_appwidget_5days);
				remoteViews.setInt(R.id.widgetlayout5, "setBackgroundColor", data.bgcolor);
				remoteViews.setOnClickPendingIntent(R.id.widgetlayout5, pendingIntent);
				break;
			default:
				remoteViews = new RemoteViews(data.context.getPackageName(), R.layout.weatherfaster_appwidget_3days);
				remoteViews.setInt(R.id.widgetlayout3, "setBackgroundColor", data.bgcolor);
				remoteViews.setOnClickPendingIntent(R.id.widgetlayout3, pendingIntent);
				break;
		}
		return remoteViews;
	}

	/**
	 * Returns alternating items of a display label ("<short weekday> <temperature>&deg;<unit>")
	 * and a symbol string. Returns null when the hourly XML is missing or at most one character
	 * long. The first pair comes from the first time element of the hourly XML. Up to four more
	 * pairs come from Forecast.forecastMainList, taking only entries whose weekday name differs
	 * from the first one's.
	 */
	public static ArrayList<String> parseForecastForWidget(LocationData data) {
		// Indexed by Calendar.DAY_OF_WEEK, whose values run from 1 (Sunday) to 7; index 0 is never
		// used here.
		String[] dayLocalizationStrings = new DateFormatSymbols().getShortWeekdays();
		ArrayList<String> returnList = new ArrayList<String>();
		if (data.forecast72hXml == null || data.forecast72hXml.length() <= 1) {
			return null;
		}
		String forecastString = Parser.parseElement(data.forecast72hXml, "<tabular", "</tabular>");
		// Only the first time element is parsed here; later days come from the main list below.
		String forecastFirstString = Parser.parseElement(forecastString, "<time", "</time>");
		ForecastForTimeInterval firstForecast = Parser.parseTimeElement(forecastFirstString);
		String dayString = dayLocalizationStrings[firstForecast.fromTime.get(Calendar.DAY_OF_WEEK)];
		String firstDay = dayString;
		dayString = dayString + " " + firstForecast.temperature + "&deg;" + firstForecast.temperatureUnit;
		returnList.add(dayString);
		returnList.add(firstForecast.symbol);
		// The loop below reads the static Forecast.forecastMainList after this call, so the result
		// depends on shared state.
		Parser.parseForecastIntoMainList(data);
		// A list with a single entry adds no further pairs.
		if (Forecast.forecastMainList != null && Forecast.forecastMainList.size() > 1) {
			int i = 0;
			int j = 0;
			// i counts pairs added, up to four, and j scans entries; only entries on the first
			// weekday are skipped, so two entries on the same later day both get added. With first
			// day Mon and entries Mon, Tue, Tue, Wed, Thu the pairs are Tue, Tue, Wed, Thu, giving
			// a list of 2 + 2*4 = 10 items.
			while ((i < 4) && (j < Forecast.forecastMainList.size())) {
				try {
					ForecastForTimeInterval fc = Forecast.forecastMainList.get(j);
					String day = dayLocalizationStrings[fc.fromTime.get(Calendar.DAY_OF_WEEK)];
					if (day != null && !day.equals(firstDay)) {
						returnList.add(day + " " + fc.temperature + "&deg;" + fc.temperatureUnit);
						returnList.add(fc.symbol);
						++i;
					}
				} 
				catch (Exception e) {}
				++j;
			}
		}
		return returnList;
	}
	
	public void executeForecastLoadingWidget(String url, Context context, LocationData data) {
		try {
			data.forecastXml = HttpHelper.executeHttpGet(url, context);
			// The hourly URL is the daily one with its file name swapped; a URL without
			// "forecast.xml" makes both requests fetch the same address.
			String url72h = url.replace("forecast.xml", "forecast_hour_by_hour.xml");
			data.forecast72hXml = HttpHelper.executeHttpGet(url72h, context);
			// Each download is retried at most twice, three attempts in all, while the body is
			// null, empty or contains "error" anywhere.
			for (int i = 0; (data.forecastXml == null || data.forecastXml.contains("error") || data.forecastXml.length() == 0) && i < 2; i++) {
				data.forecastXml = HttpHelper.executeHttpGet(url, context);
			}
			for (int i = 0; (data.forecast72hXml == null || data.forecast72hXml.contains("error") || data.forecast72hXml.length() == 0) && i < 2; i++) {
				data.forecast72hXml = HttpHelper.executeHttpGet(url72h, context);
			}
			// Only when both downloads look valid and the URL is not yet a value in the static map
			// is it recorded, keyed country*state*city from LocationHelper's static fields rather
			// than from data.
			if (data.forecastXml != null && !data.forecastXml.contains("error") && data.forecastXml.length() != 0 &&
					data.forecast72hXml != null && !data.forecast72hXml.contains("error") && data.forecast72hXml.length() != 0
					&& LocationData.urlMap != null && !LocationData.urlMap.containsValue(url)) {
				LocationData.urlMap.put(LocationHelper.newCountry + "*" + LocationHelper.newState + "*" + LocationHelper.newCity, url);
			}
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "executeForecastLoadingWidget", TrackerHelper.getExceptionMessage(e), 1L);
			Forecast.forecastNotFound = true;
		}
		GregorianCalendar gc = new GregorianCalendar();
		SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		// Local time in the form yyyy-MM-dd followed by "T" and HH:mm:ss, set even when the
		// downloads failed.
		data.lastUpdate = sdfDay.format(gc.getTime()) + "T" + sdfTime.format(gc.getTime());
	}
	
	/**
	 * Uses the translated name when translation is on and yields one; otherwise joins the parts
	 * with commas, skipping null or empty state and country, so "Oslo", "", "Norway" gives "Oslo,
	 * Norway".
	 */
	public static String translateLocationWithReturnValue(String newlyFetchedCity, String newlyFetchedState,
			String newlyFetchedCountry, Context context) {
		String translatedLocation = null;
		if (Translator.translate) {
			translatedLocation = Translator.translateLocationToDefaultLanguage(newlyFetchedCity, newlyFetchedState, newlyFetchedCountry, context);
		}
		if (translatedLocation == null) {
			translatedLocation = newlyFetchedCity;
			if (newlyFetchedState != null && newlyFetchedState.length() > 0) {
				translatedLocation += ", " + newlyFetchedState;
			}
			if (newlyFetchedCountry != null && newlyFetchedCountry.length() > 0) {
				translatedLocation += ", " + newlyFetchedCountry;
			}
		} else {
			// Removes any ", null" text left in the translated result.
			translatedLocation = translatedLocation.replace(", null", "");
		}
		return translatedLocation;
	}
}
