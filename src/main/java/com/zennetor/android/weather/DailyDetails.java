/*
 * Shows the forecast rows for one day as a list, under an action bar titled with the place name. A
 * caller sets the static dateString before starting the activity; onCreate then parses that day's
 * details from Forecast.forecastData and calls updateView. updateView styles the action bar and
 * attaches IconicAdapter, which builds each row from Forecast.forecastDailyDetailsList. Two
 * Handlers let other threads show a progress dialog or a toast on this activity. A long press on
 * the list opens MyLocations and closes this screen.
 */
package com.zennetor.android.weather;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.Parser;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DailyDetails extends SherlockListActivity {
	public static DailyDetails dailyDetailsInstance;
	private static View.OnTouchListener gestureListener;
	private static GestureDetector gestureDetector;
	public static String dateString;
	private static Toast toast;
	public static float density;
	private AdView adView;
	public static int scaledImageIndex;
	public static Handler dailyDetailsHandler = new Handler();
	/**
	 * Picks the toast text from the message's String payload, cancelling any toast still showing
	 * so only one is on screen, then pins it near the top with halved offsets.
	 */
	public Handler handleToast = new Handler() {
		public void handleMessage(Message msg) {
			if (toast != null)
				toast.cancel();
			if (((String)msg.obj).equals("no_connection"))
				toast = Toast.makeText(
					DailyDetails.this,
					DailyDetails.this.getResources().getText(R.string.no_connection),
					Toast.LENGTH_LONG);
			else if (((String)msg.obj).equals("no_newer_forecast"))
				toast = Toast.makeText(
					DailyDetails.this,
					DailyDetails.this.getResources().getText(R.string.no_newer_forecast),
					Toast.LENGTH_SHORT);
			toast.setGravity(
				Gravity.TOP,
				toast.getXOffset() / 2,
				toast.getYOffset() / 2
			);
			toast.show();
		}
	};
	/**
	 * Reads the screen density through the AWeatherFc instance's window manager, so that activity
	 * must already exist when this is called.
	 */
	public static void initializeDailyDetails() {
		DisplayMetrics metrics = new DisplayMetrics();
		AWeatherFc.aWeatherFcInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}
	public static ProgressDialog pd;
	/**
	 * Shows a cancelable, indeterminate loading dialog placed at the top and keeps it in the
	 * static pd; any failure is reported through TrackerHelper instead of being thrown.
	 */
	public Handler handleShowProgressDialog = new Handler() {
		public void handleMessage(Message msg) {
			try {
				pd = ProgressDialog.show(
					DailyDetails.this,
					"",
					DailyDetails.this.getResources().getText(R.string.loading),
					true,
					true
				);
				pd.getWindow().setGravity(Gravity.TOP);
			}
			catch (Exception e) {
				TrackerHelper.trackEvent("exception","DailyDetails.handleShowProgressDialog",TrackerHelper.getExceptionMessage(e),1L);
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailedview);
		dailyDetailsInstance = this;
		// Parsing must come before updateView, because the adapter it creates reads
		// Forecast.forecastDailyDetailsList straight away.
		Parser.parseDailyDetails(dateString, Forecast.forecastData);
		updateView();
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		ListView lv = getListView();
		lv.setOnTouchListener(gestureListener);
		adView = (AdView)findViewById(R.id.adView2);
		adView.setVisibility(View.VISIBLE);
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
		TrackerHelper.tracker.trackView("Daily Details View");
	}
	public void updateView() {
		// Runs on the UI thread so it can also be called from worker threads; any exception is
		// reported rather than thrown.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					DateFormatSymbols symbols = new DateFormatSymbols();
					String[] weekDays = symbols.getWeekdays();
					GregorianCalendar gregorianCalendar = Parser.parseYrDate(dateString);
					// getWeekdays is indexed by Calendar.DAY_OF_WEEK (1 is Sunday), so the value
					// from get() can index it directly, e.g. 2 gives the Monday name.
					String dateHeader = weekDays[gregorianCalendar.get(Calendar.DAY_OF_WEEK)];
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
					dateHeader += " " + dateFormat.format(gregorianCalendar.getTime());
					ActionBar mSupportActionBar = getSupportActionBar();
					mSupportActionBar.setBackgroundDrawable(
						new ColorDrawable(
							getResources().getColor(Forecast.titleBackgroundColor)));
					mSupportActionBar.setDisplayShowHomeEnabled(false);
					// The span covers the whole place name so the title is drawn in textColor1 on
					// the titleBackgroundColor bar.
					SpannableString spannableString = new SpannableString(LocationHelper.translatedPlaceName);
					spannableString.setSpan(
						new ForegroundColorSpan(
							getResources().getColor(Forecast.textColor1)),
						0,
						LocationHelper.translatedPlaceName.length(),
						0);
					mSupportActionBar.setTitle(spannableString);
					setListAdapter(new IconicAdapter());
				}
				catch (Exception e) {
					TrackerHelper.trackEvent("exception","DailyDetails.updateView",TrackerHelper.getExceptionMessage(e),1L);
				}
			}
		});
	}
	/**
	 * Inflates a new row on every call without reusing convertView, and reads each field by
	 * position from Forecast.forecastDailyDetailsList.
	 */
	class IconicAdapter extends ArrayAdapter {
		IconicAdapter() {
			super(DailyDetails.this, R.layout.hourlyforecastrow, Forecast.forecastDailyDetailsList);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			try {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.hourlyforecastrow, parent, false);
				LinearLayout linearLayout = (LinearLayout)row.findViewById(R.id.rowlayout);
				int fromHour = Forecast.forecastDailyDetailsList.get(position).fromTime.get(Calendar.HOUR_OF_DAY);
				int toHour = Forecast.forecastDailyDetailsList.get(position).toTime.get(Calendar.HOUR_OF_DAY);
				// Hours 7 to 19 inclusive count as day: a row within them is day-coloured, a row
				// after 19 or before 7 at both ends (including one wrapping past midnight, e.g. 22
				// to 1) is night-coloured, and a mixed row gets a night-to-day gradient if it ends
				// in daytime (e.g. 5 to 8) or a day-to-night gradient otherwise (e.g. 18 to 21).
				if (fromHour >= 7 && fromHour <= 19 && toHour >= 7 && toHour <= 19)
					linearLayout.setBackgroundColor(getResources().getColor(Forecast.backgroundColorDay));
				else if (fromHour > 19 && (toHour > 19 || toHour < 7) ||
						fromHour < 7 && toHour < 7)
					linearLayout.setBackgroundColor(getResources().getColor(Forecast.backgroundColorNight));
				else if (toHour <= 19 && toHour >= 7) {
					linearLayout.setBackgroundDrawable(
						getResources().getDrawable(Forecast.gradientfromnighttoday));
				}
				else
					linearLayout.setBackgroundDrawable(
						getResources().getDrawable(Forecast.gradientfromdaytonight));
				TextView label = (TextView)row.findViewById(R.id.datetime);
				String textString = Forecast.forecastDailyDetailsList.get(position).datetimeRow;
				if (textString != null && textString.length() > 0) {
					String accentColor = getResources().getString(Forecast.textColor1);
					// Drops the first three characters of the colour string (for an #AARRGGBB
					// value, the hash and alpha byte) and adds back a hash so the HTML font tag
					// gets a #RRGGBB colour.
					accentColor = "#" + accentColor.substring(3);
					label.setText(Html.fromHtml(
						"<font color='" + accentColor + "'>" + textString + "</font>"));
				}
				else
					label.setText("no data");
				ImageView icon = (ImageView)row.findViewById(R.id.icon);
				String symbol = Forecast.forecastDailyDetailsList.get(position).symbol;
				try {
					// The first character picks the day or night icon set and the rest is the
					// index, e.g. "d3" gives smallWeatherIconsDay[3]; a bad symbol only leaves the
					// icon unset.
					String dayOrNight = symbol.substring(0, 1);
					int iconIndex = Integer.parseInt(symbol.substring(1));
					if (dayOrNight.equals("d"))
						icon.setImageResource(Forecast.smallWeatherIconsDay[iconIndex]);
					else
						icon.setImageResource(Forecast.smallWeatherIconsNight[iconIndex]);
				}
				catch (Exception e) {
					TrackerHelper.trackEvent("exception","IconicAdapter",TrackerHelper.getExceptionMessage(e),1L);
				}
				String windDirection = Forecast.forecastDailyDetailsList.get(position).windDirection;
				double windDirectionValue = 0;
				// The degrees precede "&deg". If the marker is absent or parsing fails, the value
				// stays 0.
				int sliceIndex = windDirection.indexOf("&deg");
				try {
					windDirectionValue = Double.parseDouble(windDirection.substring(0, sliceIndex));
				}
				catch (Exception e) {
					TrackerHelper.trackEvent("exception","IconicAdapter:parseInt",TrackerHelper.getExceptionMessage(e),1L);
				}
				// Adds 180 degrees to the parsed direction and wraps it, e.g. 270 gives 450 and
				// then 90.
				double windDirectionInDegrees = 180 + windDirectionValue;
				if (windDirectionInDegrees > 360)
					windDirectionInDegrees -= 360;
				// Splits the circle into 24 steps of 15 degrees, with +7 rounding to the nearest
				// step, e.g. 90 gives 97 / 15 = 6; exactly 360 gives 24, which wraps back to 0.
				int windIconIndex = (int)((windDirectionInDegrees + 7.0) / 15.0);
				if (windIconIndex > 23)
					windIconIndex = 0;
				label = (TextView)row.findViewById(R.id.temperature);
				textString = Forecast.forecastDailyDetailsList.get(position).temperatureRow;
				if (textString != null && textString.length() > 0) {
					String accentColor = getResources().getString(Forecast.textColor1);
					accentColor = "#" + accentColor.substring(3);
					label.setText(Html.fromHtml(
						"<font color='" + accentColor + "'>" + textString + "</font>"));
				}
				else
					label.setText("no data");
				label = (TextView)row.findViewById(R.id.windspeed);
				textString = Forecast.forecastDailyDetailsList.get(position).windspeedRow;
				if (textString != null && textString.length() > 0) {
					String accentColor = getResources().getString(Forecast.textColor1);
					accentColor = "#" + accentColor.substring(3);
					label.setText(Html.fromHtml(
						"<font color='" + accentColor + "'>" + textString + "</font>"));
				}
				else
					label.setText("no data");
				label = (TextView)row.findViewById(R.id.precipitation);
				textString = Forecast.forecastDailyDetailsList.get(position).precipitationRow;
				if (textString != null && textString.length() > 0) {
					String accentColor = getResources().getString(Forecast.textColor1);
					accentColor = "#" + accentColor.substring(3);
					label.setText(Html.fromHtml(
						"<font color='" + accentColor + "'>" + textString + "</font>"));
				}
				else
					label.setText("no data");
				ImageView windIcon = (ImageView)row.findViewById(R.id.windicon);
				// The wind icon array is taken from HourByHour, so its length must cover indices 0
				// to 23.
				windIcon.setImageResource(HourByHour.smallWindIconsDay[windIconIndex]);
			}
			catch (Exception e) {
				// Any failure is reported, and the row built so far is still returned, so a single
				// bad row does not stop the list.
				TrackerHelper.trackEvent("exception","IconicAdapterDD",TrackerHelper.getExceptionMessage(e),1L);
			}
			return(row);
		}
	}
	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity is torn down.
		adView.destroy();
		super.onDestroy();
	}
	/**
	 * Only long presses are handled; other gestures fall through to the default listener.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		public void onLongPress(MotionEvent event) {
			Intent myLocationsIntent = new Intent(DailyDetails.this, MyLocations.class);
			DailyDetails.this.startActivity(myLocationsIntent);
			finish();
		}
	}
}
