/*
 * Downloads the forecast XML for one app widget in the background and builds the widget's
 * RemoteViews: a location header, a drawn meteogram bitmap (a temperature curve over precipitation
 * bars on a grid), click intents and a repeating refresh alarm. onPostExecute then pushes the
 * views to AppWidgetManager and stores the widget's settings. doInBackground writes the static
 * remoteViews and currentData, and the drawing methods read them instead of taking parameters.
 * Drawing must run in this order: drawMeteogramForWidget, calculateDimensions, doLayouting,
 * drawMeteogram. drawGrid sets start and precipitationXcoord, which drawDateTimes and
 * drawBarsAndCurve read later.
 */
package com.zennetor.android.weather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Code related to AsyncTask to load XML forecast to be used to paint the widget bitmap.
 * 
 */
public class MeteogramWidgetForecastLoadTask extends AsyncTask<LocationData, Void, LocationData> {

	public static final int METEOGRAM_HEIGHT = 100;

	/**
	 * Used by getFormattedPrecipitationForMeteogram: four decimals for inch values, two for
	 * others. Both use the default locale's decimal separator.
	 */
	public static NumberFormat fourDecimalFormatter = new DecimalFormat("#0.0000");
	public static NumberFormat twoDecimalFormatter = new DecimalFormat("#0.00");

	/**
	 * Display density, set in doInBackground before any drawing; every margin, label width and
	 * font size is multiplied by it so the layout scales with the screen.
	 */
	public static float density;
	/**
	 * When true, doInBackground skips all work and returns null, so onPostExecute updates nothing.
	 */
	public static boolean stopThreads = false;
	/**
	 * Whole degrees added below the minimum and above the maximum temperature in
	 * calculateDimensions, so the curve never lies on the grid's top or bottom edge.
	 */
	public static final int LOWER_DEGREE_SPACE = 1;
	public static final int UPPER_DEGREE_SPACE = 1;

	public static int x = 0;
	public static int y = 0;

	public static int w = 100;
	public static int h = 200;

	private View baseView;
	private RemoteViews linearBase;
	private RemoteViews linearBaseRight;
	private TextView meteogramHeader;
	private RemoteViews meteoscroll;

	private float rightBorderLabelWidth;
	private float borderLabelWidth;
	private float gridCellWidth;
	private float gridCellHeight;
	/**
	 * Number of whole degrees between the padded maximum and minimum; the grid has scale + 1 rows.
	 */
	private int scale;
	private int maxTemperature;
	private int minTemperature;
	private float displayHeight;
	private int gridCellTemperatureSkip;
	private int fontSize;
	private ArrayList<ForecastForTimeInterval> sourceList;
	private double maxPrecipitation;
	private Paint textPaint;
	private float topMargin;
	private float bottomMargin;
	private float leftMargin;
	private float mScaleFactor = 1.f;
	/**
	 * Pixels per unit of precipitation. calculateDimensions sets it so that the largest
	 * precipitation value fills four grid rows.
	 */
	public static double precipitationFactor = 100d;
	private String previousDateString;
	private DateFormat formatter;
	private DateFormat formatter2;
	private boolean use48h;
	/**
	 * X coordinate of the right end of the last cell, set by drawGrid and used by drawBarsAndCurve
	 * to extend the curve to that border.
	 */
	private float precipitationXcoord;
	/**
	 * Index of the first item that gets a vertical line and an hour label; drawGrid sets it and
	 * drawDateTimes reads it.
	 */
	private int start;
	private static float meteogramWidth;
	private static float meteogramHeight;
	private float screenWidth;
	private float screenHeight;

	/**
	 * Static, so these are shared by every task instance: the drawing methods use the views and
	 * data of whichever task last ran doInBackground.
	 */
	private static RemoteViews remoteViews;
	private static LocationData currentData;

	@Override
	protected void onPreExecute() {
		// Do nothing for now.
	}

	@Override
	protected synchronized LocationData doInBackground(LocationData... params) {
		LocationData returnValue = null;

		// Expects exactly one LocationData. Any other count, or stopThreads, returns null.
		if (params != null && params.length == 1 && !stopThreads) {
			LocationData data = params[0];
			// Must be set before drawing, because the drawing methods read currentData rather than
			// the parameter.
			currentData = data;

			remoteViews = MeteogramWidgetForecastLoadTask.getRemoteViews(data);

			// Kept on the data object so onPostExecute can push these views to the widget.
			data.remoteViews = remoteViews;

			density = data.context.getResources().getDisplayMetrics().density;

			executeForecastLoadingWidget(data.url, data.context, data);

			// Null when the hourly XML is missing; the header then gets the current short date and
			// time appended in place of forecast content.
			ArrayList<String> widgetList = parseForecastForWidget(data);

			String header = "";
			if (data.city != null) {
				header = translateLocationWithReturnValue(data.city, data.state, data.country, data.context);
			}

			if (widgetList == null) {
				// No forecast data found.
				Date today = new Date();
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				String date = formatter.format(today);
				header += " " + date;
			}

			remoteViews.setTextViewText(R.id.widget_header, header);

			// A colour of 0 is treated as unset and leaves the layout's own header colour; this
			// means fully transparent black cannot be chosen.
			if (data != null && data.fontColor != 0) {
				remoteViews.setTextColor(R.id.widget_header, data.fontColor);
			}

			drawMeteogramForWidget(data);

			// Configure activity click:
			Intent configIntent = new Intent(data.context.getApplicationContext(), MeteogramWidgetConfigure.class);
			// The widget id is used as the request code, so each widget gets its own
			// PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with stale extras.
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.widgetId);
			configIntent.setAction(WeatherFasterAppWidgetProvider.ACTION_WIDGET_CONFIGURE);
			PendingIntent configPendingIntent = PendingIntent.getActivity(data.context.getApplicationContext(),
					data.widgetId, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_header, configPendingIntent);

			// Alarm for periodic update:
			Intent intent = new Intent(WeatherFasterAppWidgetProvider.FORCE_WIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.widgetId);

			PendingIntent pending = PendingIntent.getBroadcast(data.context.getApplicationContext(), data.widgetId,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager myAlarmManager = (AlarmManager) data.context.getApplicationContext().getSystemService(
					Context.ALARM_SERVICE);

			// Removes any alarm already set for this widget's refresh broadcast, so repeated runs
			// do not stack alarms.
			myAlarmManager.cancel(pending);

			pending = PendingIntent.getBroadcast(data.context.getApplicationContext(), data.widgetId, intent,
					0);

			// A refresh alarm is scheduled only when a city is set. refreshtime is in hours: with
			// 3, the first broadcast comes 180 minutes from now and repeats every 10,800,000 ms.
			if (data.city != null) {
				Calendar cal = Calendar.getInstance();

				cal.setTimeInMillis(System.currentTimeMillis());
				cal.add(Calendar.MINUTE, data.refreshtime * 60);
				myAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), data.refreshtime * 60 * 60 * 1000,
						pending);
			}

			returnValue = data;
		}

		return returnValue;
	}

	@Override
	protected synchronized void onPostExecute(LocationData data) {
		if (data != null && data.appWidgetManager != null) {
			data.appWidgetManager.updateAppWidget(data.widgetId, data.remoteViews);

			WidgetPrefs prefs = new WidgetPrefs(data.resources);

			prefs.store(data);
		}
	}

	/**
	 * Builds fresh views from the meteogram layout with the configured background colour. A tap on
	 * the layout opens AWeatherFc with this widget's location and URL. The widget id is the
	 * request code, so each widget keeps its own click intent.
	 */
	public static RemoteViews getRemoteViews(LocationData data) {
		Intent intent = new Intent(data.context, AWeatherFc.class);

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.widgetId);

		intent.putExtra("city", data.city);
		intent.putExtra("state", data.state);
		intent.putExtra("country", data.country);
		intent.putExtra("url", data.url);

		PendingIntent pendingIntent = PendingIntent.getActivity(data.context, data.widgetId, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		RemoteViews views = new RemoteViews(data.context.getPackageName(),
				R.layout.weatherfaster_meteogram_appwidget);

		views.setInt(R.id.widgetlayoutmeteogram, "setBackgroundColor", data.bgcolor);

		views.setOnClickPendingIntent(R.id.widgetlayoutmeteogram, pendingIntent);

		return views;
	}

	/**
	 * Returns alternating header and symbol entries. The first pair comes from the first time
	 * element of the hourly XML. Up to four more pairs come from the main forecast list, taken
	 * from items whose weekday differs from the first one. Returns null when the hourly XML is
	 * null or at most one character long.
	 */
	public static ArrayList<String> parseForecastForWidget(LocationData data) {

		String[] weekDays = new DateFormatSymbols().getShortWeekdays();

		ArrayList<String> widgetList = new ArrayList<String>();
		if (data.forecast72hXml != null && data.forecast72hXml.length() > 1) {
			String listSection = Parser.parseElement(data.forecast72hXml, "<tabular", "</tabular>");
			// The first time element gives the current day.
			String timeElement = Parser.parseElement(listSection, "<time", "</time>");
			ForecastForTimeInterval fi = Parser.parseTimeElement(timeElement);

			// getShortWeekdays is indexed by Calendar.DAY_OF_WEEK, from 1 (Sunday) to 7; index 0
			// is unused.
			String day = weekDays[fi.fromTime.get(Calendar.DAY_OF_WEEK)];
			String firstDay = day;
			String header = day + " " + fi.temperature + "&deg;" + fi.temperatureUnit;

			widgetList.add(header);
			widgetList.add(fi.symbol);

			// Loop other days.
			Parser.parseForecastIntoMainList(data);

			if (Forecast.forecastMainList != null && Forecast.forecastMainList.size() > 1) {
				int loops = 0;
				Calendar cal = null;
				// i counts pairs added and loops counts items examined, so the scan stops after
				// four additions or at the end of the list. Several items from the same later day
				// can each be added.
				for (int i = 0; i < 4 && loops < Forecast.forecastMainList.size();) {
					try {
						fi = Forecast.forecastMainList.get(loops);
						cal = fi.fromTime;
						day = weekDays[cal.get(Calendar.DAY_OF_WEEK)];
						if (day != null && !day.equals(firstDay)) {
							header = day + " " + fi.temperature + "&deg;" + fi.temperatureUnit;

							widgetList.add(header);
							widgetList.add(fi.symbol);
							i++;
						}
					} catch (Exception e) {

					}
					// Advanced outside the try, so an item that throws is skipped and the scan
					// still moves on.
					loops++;
				}
			}
		} else {
			widgetList = null;
		}

		return widgetList;

	}

	/**
	 * Fetches the daily and the hourly XML, retrying each up to two more times (three attempts in
	 * all) while the result is null, empty or contains "error". After both succeed, the URL is
	 * cached in urlMap under country*state*city, taken from LocationHelper's static fields.
	 * lastUpdate is set even when loading fails.
	 */
	public void executeForecastLoadingWidget(String url, Context context, LocationData data) {

		try {
			data.forecastXml = HttpHelper.executeHttpGet(url, context);
			// The hourly feed URL comes from swapping the file name; a URL without "forecast.xml"
			// fetches the same document twice.
			data.forecast72hXml = HttpHelper.executeHttpGet(
					url.replace("forecast.xml", "forecast_hour_by_hour.xml"), context);

			// Try up to two more times to download xml if not found or empty.
			int i = 0;
			while ((data.forecastXml == null || data.forecastXml.contains("error") || data.forecastXml.length() == 0)
					&& i < 2) {
				data.forecastXml = HttpHelper.executeHttpGet(url, context);
				i++;
			}

			i = 0;
			while ((data.forecast72hXml == null || data.forecast72hXml.contains("error")
					|| data.forecast72hXml.length() == 0)
					&& i < 2) {
				data.forecast72hXml = HttpHelper.executeHttpGet(
						url.replace("forecast.xml", "forecast_hour_by_hour.xml"), context);
				i++;
			}

			// Store correct url after successful download.
			if (data.forecastXml != null && !data.forecastXml.contains("error") && data.forecastXml.length() != 0
					&& data.forecast72hXml != null && !data.forecast72hXml.contains("error")
					&& data.forecast72hXml.length() != 0) {
				// Only adds the URL when no key already maps to it, so an existing entry is not
				// overwritten.
				if (LocationData.urlMap != null && !LocationData.urlMap.containsValue(url)) {
					LocationData.urlMap.put(LocationHelper.newCountry + "*" + LocationHelper.newState + "*"
							+ LocationHelper.newCity, url);
				}
			}
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "executeForecastLoadingWidget",
					TrackerHelper.getExceptionMessage(e), 1L);
			// Flags the failure globally; the XML fields keep whatever the failed calls left in
			// them.
			Forecast.forecastNotFound = true;
		}

		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");

		// Local time formatted as yyyy-MM-dd'T'HH:mm:ss with no zone offset.
		data.lastUpdate = date.format(cal.getTime()) + "T" + time.format(cal.getTime());

	}

	/**
	 * Uses Translator when translation is enabled. If it is disabled or returns null, it joins the
	 * parts with ", " and skips a null or empty state or country, so ("Bergen", "", "Norway")
	 * gives "Bergen, Norway".
	 */
	public static String translateLocationWithReturnValue(String newCity, String newState, String newCountry,
			Context context) {

		String returnValue = null;

		if (Translator.translate) {
			returnValue = Translator.translateLocationToDefaultLanguage(newCity, newState, newCountry, context);
		}

		if (returnValue == null) {
			returnValue = newCity;
			if (newState != null && newState.length() > 0) {
				returnValue += ", " + newState;
			}
			if (newCountry != null && newCountry.length() > 0) {
				returnValue += ", " + newCountry;
			}
		} else {
			// The translated text can contain literal ", null" for missing parts; these are
			// removed.
			returnValue = returnValue.replace(", null", "");
		}

		return returnValue;
	}

	/**
	 * Sets the label widths, margins and text paint, parses the hourly XML into
	 * Forecast.forecast72hList, computes the scales, and then draws the bitmap in doLayouting.
	 */
	public void drawMeteogramForWidget(LocationData data) {

		// Justify right border width based on forecast  unit system:

		borderLabelWidth = 20 * density;

		// The imperial setting gets a wider right border to fit four-decimal inch labels.
		if (Forecast.unitSystem.equals("BRITISH")) {
			rightBorderLabelWidth = 40 * density;
		} else {
			rightBorderLabelWidth = 30 * density;
		}

		// Until the real widget size is known, a 250 by 40 pixel default is written into the data,
		// and both the grid and the bitmap use it.
		if (data.widgetWidthPixels <= 0) {
			// Default size until the actual widget size is known. The grid below is computed from
			// it.
			data.widgetWidthPixels = 250;
			data.widgetHeightPixels = 40;
		}

		screenHeight = (data.widgetHeightPixels);
		screenWidth = (data.widgetWidthPixels);

		topMargin = 3 * density;
		bottomMargin = 20 * density;
		leftMargin = 30 * density;
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		textPaint.setStrokeWidth(1);

		try {
			textPaint.setColor(data.fontColor);
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "MeteogramWidget/textPaint.setColor",
					TrackerHelper.getExceptionMessage(e), 1L);
			textPaint.setColor(Color.parseColor("#ff345c84"));
		}

		textPaint.setTextSize(fontSize);
		Parser.parseForecast48h(data.forecast72hXml);
		sourceList = Forecast.forecast72hList;

		calculateDimensions(data);

		// With no precipitation there are no rain labels, so the right border shrinks; doLayouting
		// then gives the freed width to the grid cells.
		if (maxPrecipitation == 0) {
			rightBorderLabelWidth = 10 * density;
		}

		doLayouting();
	}

	/**
	 * Scans the hourly list for the largest precipitation and the integer temperature range, then
	 * pads the range. Example: temperatures 3.7 to 12.2 become 3 and 12, are padded to 2 and 13,
	 * and give scale 11.
	 */
	public void calculateDimensions(LocationData data) {
		displayHeight = data.widgetHeightPixels;

		fontSize = (int) (11.0f * density);

		maxPrecipitation = 0;
		for (int i = 0; i < sourceList.size(); i++) {
			double tempPrecipitation = sourceList.get(i).precipitation;
			if (tempPrecipitation > maxPrecipitation) {
				maxPrecipitation = tempPrecipitation;
			}
		}

		maxTemperature = Integer.MIN_VALUE;
		minTemperature = Integer.MAX_VALUE;

		for (int i = 0; i < sourceList.size(); i++) {
			// The int cast truncates toward zero: 12.9 becomes 12 and -2.7 becomes -2.
			int tempTemperature = (int) sourceList.get(i).temperature;
			if (tempTemperature > maxTemperature) {
				maxTemperature = tempTemperature;
			}

			if (tempTemperature < minTemperature) {
				minTemperature = tempTemperature;
			}
		}

		// Add upper and lower spaces:
		maxTemperature += UPPER_DEGREE_SPACE;
		minTemperature -= LOWER_DEGREE_SPACE;
		scale = maxTemperature - minTemperature; // Scale must be number of ints between max and min, without
													// half degrees.

		int tempHeight = (int) (data.widgetHeightPixels - topMargin - bottomMargin);
		gridCellTemperatureSkip = 2;
		// Integer division, so the cell height rounds down. With density 1 and a 40 px widget,
		// tempHeight is 40 - 3 - 20 = 17, and with scale 11 the cell height is 17 / 12 = 1.
		gridCellHeight = tempHeight / (scale + 1); // Actual height in pixels is one greater due to upper and
															// lower spaces.
		meteogramHeight = tempHeight;

		// Scales bars so the largest value is four grid rows tall.
		precipitationFactor = 4 * gridCellHeight / maxPrecipitation;

	}

	/**
	 * Draws only when the list has items; otherwise no bitmap is set. Example cell width: 250 px
	 * wide, density 1, labels 20 + 30 = 50, 48 items gives (250 - 50) / 50 = 4.0 px, and
	 * meteogramWidth is 192.
	 */
	private void doLayouting() {
		if (sourceList != null && sourceList.size() > 0) {
			Bitmap bmp = Bitmap.createBitmap(currentData.widgetWidthPixels, currentData.widgetHeightPixels,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bmp);

			gridCellWidth = ((currentData.widgetWidthPixels - (borderLabelWidth + rightBorderLabelWidth))
					/ (sourceList.size() + 2));

			meteogramWidth = (gridCellWidth * (sourceList.size()));

			// Must come before the labels, because drawGrid inside it sets start and
			// precipitationXcoord.
			drawMeteogram(canvas);

			if (sourceList != null && sourceList.size() > 0) {

				Paint mPaint = new Paint();
				mPaint.setStyle(Style.FILL);
				mPaint.setStyle(Style.STROKE);
				mPaint.setAntiAlias(true);
				drawTemperatures(mPaint, canvas);
				if (maxPrecipitation > 0) {
					drawRainUnits(mPaint, canvas);
				}
				// drawMeteogram has already drawn the hour labels, so they are painted a second
				// time at the same positions.
				drawDateTimes(mPaint, canvas);
			}

			remoteViews.setImageViewBitmap(R.id.meteoimageview, bmp);
		}
	}

	/**
	 * Labels every second degree row, or every fourth when scale exceeds 11, starting one row
	 * below the padded maximum. movingPos right-aligns the text by 4 dp per missing character:
	 * "5°" shifts 8 dp and "-12°" shifts none.
	 */
	private void drawTemperatures(Paint mPaint, Canvas canvas) {
		mPaint.setStyle(Style.FILL);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(currentData.fontColor);
		mPaint.setTextSize(fontSize);
		mPaint.setTextAlign(Align.LEFT);
		mPaint.setTextAlign(Align.LEFT);
		int skip = gridCellTemperatureSkip;
		if (scale > 11) {
			skip = 4;
		}
		for (int i = 1; i <= scale - 1; i = i + skip) { // Start from index 1, as first line is max
			// temperature.
			String tempStr = (maxTemperature - i) + "°";
			float movingPos = (4 - tempStr.length()) * 4 * density;
			canvas.drawText(tempStr, (2 * density) + movingPos, topMargin + ((i + 1) * gridCellHeight) + (3 * density),
					mPaint);
		}
	}

	/**
	 * Draws two labels to the right of the grid: the maximum precipitation at the height of the
	 * tallest bar, and half of it lower down by half that bar's height. Both use the first item's
	 * unit.
	 */
	private void drawRainUnits(Paint mPaint, Canvas canvas) {
		mPaint.setStyle(Style.FILL);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(currentData.fontColor);
		mPaint.setTextSize(fontSize);
		mPaint.setTextAlign(Align.LEFT);

		float bottomYcoord = (scale + 1) * (gridCellHeight) + topMargin;

		if (maxPrecipitation > 0) {
			for (int i = 0; i <= 1; i++) { // Label max and half of max precipitation.
				float additiveFactor = 0;
				if (i > 0) {
					additiveFactor = (float) (maxPrecipitation * precipitationFactor / 2);
				}
				canvas.drawText(
						getFormattedPrecipitationForMeteogram(maxPrecipitation / (1 + i),
								sourceList.get(0).precipitationUnit), leftMargin + meteogramWidth + (3 * density),
						topMargin + (float) (bottomYcoord - (maxPrecipitation * precipitationFactor)) + additiveFactor
								+ (3 * density), mPaint);
			}
		}
	}

	/**
	 * Resets the date formatters and previousDateString that drawGrid reads, then draws the grid,
	 * hour labels, bars and curve. An exception is reported, and the remaining steps are skipped.
	 */
	private void drawMeteogram(Canvas canvas) {
		try {

			formatter = DateFormat.getDateInstance(DateFormat.SHORT);
			formatter2 = DateFormat.getTimeInstance(DateFormat.SHORT);

			previousDateString = "";

			Paint mPaint = new Paint();
			mPaint.setStyle(Style.FILL);
			mPaint.setStyle(Style.STROKE);
			mPaint.setAntiAlias(true);

			drawGrid(mPaint, canvas);
			drawDateTimes(mPaint, canvas);
			drawBarsAndCurve(mPaint, canvas);

			canvas.restore();

		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "onDraw", TrackerHelper.getExceptionMessage(e), 1L);
		}

	}

	/**
	 * The counter starts high so the first item from start is labelled. With 48 or more items,
	 * timeInterval 2 labels every fourth item. With fewer, timeInterval 0 labels one item and
	 * skips one. Labels are centred on each vertical line, 15 dp below the grid.
	 */
	private void drawDateTimes(Paint mPaint, Canvas canvas) {
		// Hour labels below the grid.
		mPaint.setStyle(Style.FILL);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(currentData.fontColor);
		mPaint.setTextSize(fontSize);
		mPaint.setTextAlign(Align.CENTER);

		int counter = 20; // Starts high so the first hour is labelled.
		// Label every fourth hour for 48 or more items, otherwise every second hour.
		int timeInterval = 2;
		if (sourceList.size() < 48) {
			timeInterval = 0;
		}
		for (int i = start; i < sourceList.size(); i++) {
			ForecastForTimeInterval f = sourceList.get(i);
			Calendar cal = f.fromTime;
			int hourValue = cal.get(Calendar.HOUR_OF_DAY);

			if (counter > timeInterval) {
				String hourLabel = hourValue + "";
				canvas.drawText(hourLabel, leftMargin + ((i) * gridCellWidth), meteogramHeight + topMargin + 15 * density,
						mPaint);
				counter = 0;
			} else {
				counter++;
			}
		}
	}

	/**
	 * Draws one bar per item, one pixel narrower than its cell and rising from the grid bottom by
	 * precipitation × precipitationFactor. It then draws the temperature path, where y =
	 * (maxTemperature - temperature) × cellHeight + topMargin; for example, max 13, temperature 10
	 * and cell 1 place the point 3 px below the top margin.
	 */
	private void drawBarsAndCurve(Paint mPaint, Canvas canvas) {
		float bottomYcoord = (scale + 1) * (gridCellHeight) + topMargin;
		float topXcoord = topMargin;
		float leftXcoord = leftMargin + (0 * gridCellWidth);

		// Rain bars:
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(Color.parseColor(currentData.context.getResources().getText(R.color.meteogram_rain) + ""));
		mPaint.setPathEffect(null);
		for (int i = 0; i < sourceList.size(); i++) {
			double precipitation = sourceList.get(i).precipitation;
			canvas.drawRect(leftXcoord, (float) (bottomYcoord - (precipitationFactor * precipitation)), leftXcoord
					+ gridCellWidth - 1, bottomYcoord, mPaint);
			leftXcoord += gridCellWidth;
		}
		// Temperature curve:
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(2);
		// Joints are rounded with a 25 px radius.
		CornerPathEffect cornerPathEffect = new CornerPathEffect(25); // Corner path effect affects corners and
																					// vertices of lines.
		mPaint.setPathEffect(cornerPathEffect);
		Path curve = new Path();
		int i = 0;
		double temperature = sourceList.get(i).temperature;
		float temperatureYcoord = (int) (((temperature - maxTemperature) * -1) * gridCellHeight + topMargin);
		float temperatureXcoord = (int) (leftMargin + (i * gridCellWidth));
		mPaint.setColor(Color.parseColor(currentData.context.getResources().getText(R.color.meteogram_temperature) + ""));
		// Move to init pos for curve
		curve.moveTo(temperatureXcoord, temperatureYcoord);
		for (i = 1; i < sourceList.size(); i++) {
			temperature = sourceList.get(i).temperature;
			temperatureYcoord = (float) (((temperature - maxTemperature) * -1) * gridCellHeight + topMargin);
			temperatureXcoord = (i * gridCellWidth + leftMargin);
			curve.lineTo(temperatureXcoord, temperatureYcoord);
		}
		// Extend the curve to the right border.
		temperatureYcoord = (int) (((temperature - maxTemperature) * -1) * gridCellHeight + topMargin);
		temperatureXcoord = precipitationXcoord;
		curve.lineTo(temperatureXcoord, temperatureYcoord);

		canvas.drawPath(curve, mPaint);

	}

	/**
	 * Draws the borders, finds the start item, and draws vertical lines every second item (every
	 * fourth at 48 or more items) from start. Horizontal lines are drawn every
	 * gridCellTemperatureSkip rows from 0 through scale + 1.
	 */
	private void drawGrid(Paint mPaint, Canvas canvas) {

		int gridColor = Color.parseColor(currentData.context.getResources().getText(R.color.meteogram_grid) + "");
		int gridColor2 = Color.parseColor(currentData.context.getResources().getText(R.color.meteogram_grid2) + "");
		mPaint.setColor(gridColor);

		// Draw left border:
		canvas.drawLine(leftMargin, topMargin, leftMargin, topMargin + meteogramHeight, mPaint);

		// Draw right border:
		int count = sourceList.size();
		canvas.drawLine(leftMargin + (meteogramWidth), topMargin, leftMargin + (meteogramWidth), topMargin
				+ meteogramHeight, mPaint);
		precipitationXcoord = leftMargin + (count * gridCellWidth);

		// Find the first item whose hour is divisible by four.
		boolean exitLoop = false;
		start = 0;
		int time = 0;

		// Only long lists search for an aligned start; shorter ones start at item 0.
		if (sourceList.size() >= 48) {
			while (start < sourceList.size() && !exitLoop) {
				ForecastForTimeInterval f = sourceList.get(start);
				// Calendar.HOUR is the 0 to 11 field, so % 4 == 0 matches the 24-hour hours 0, 4,
				// 8, 12, 16 and 20.
				time = f.fromTime.get(Calendar.HOUR);
				if (time % 4 == 0) {
					exitLoop = true;
				} else {
					start++;
				}
			}
		}

		// Draw x lines:
		mPaint.setColor(gridColor);
		int xLineSkip = 2;
		if (sourceList.size() >= 48)
			xLineSkip = 4;
		count = start;
		while (count < sourceList.size()) {

			if (count < sourceList.size()) {
				Calendar cal = sourceList.get(count).fromTime;
				String currentDateString = formatter.format(cal.getTime());
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				// On each new date the paint takes the current colour before the swap, so the
				// lines of successive days alternate between the two grid colours.
				if (!use48h && !currentDateString.equals(previousDateString)) {
					mPaint.setColor(gridColor);
					int temp = gridColor;
					gridColor = gridColor2;
					gridColor2 = temp;
				}

				mPaint.setStrokeWidth(1);
				previousDateString = currentDateString;
			}

			canvas.drawLine(leftMargin + (count * gridCellWidth), topMargin, leftMargin + (count * gridCellWidth),
					topMargin + ((scale + 1) * gridCellHeight), mPaint);
			count = count + xLineSkip;
		}

		// Draw y lines:
		mPaint.setStrokeWidth(1);
		int lineColor = Color.parseColor(currentData.context.getResources().getText(R.color.meteogram_grid) + "");
		mPaint.setColor(lineColor);
		int skip = gridCellTemperatureSkip;

		// Rows 0, 2, 4 and so on. With scale 11 this ends at row 12, the bottom line; with scale
		// 10 it ends at row 10, and row 11 gets no line.
		for (count = 0; count <= scale + 1; count += skip) {
			canvas.drawLine(leftMargin, topMargin + (count * gridCellHeight), leftMargin + (sourceList.size()
					* gridCellWidth), topMargin + (count * gridCellHeight), mPaint);
		}

	}

	/**
	 * "in" values keep four decimals and all others two, so 0.0394 gives "0.0394" and 1.5 gives
	 * "1.50". A null unit takes the two-decimal branch.
	 */
	public static String getFormattedPrecipitationForMeteogram(double precipitation, String precipitationUnit) {
		String returnValue = null;

		if (precipitationUnit != null && precipitationUnit.equals("in")) {
			returnValue = fourDecimalFormatter.format(precipitation);
		} else {
			returnValue = twoDecimalFormatter.format(precipitation);
		}

		return returnValue;
	}

}
