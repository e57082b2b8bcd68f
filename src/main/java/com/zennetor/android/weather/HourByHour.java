/*
 * Shows the forecast of the current place as a scrolling list of hourly rows, one per entry of
 * Forecast.forecast72hList. onCreate parses the stored 72h XML, styles the action bar with the
 * place name, installs the list adapter through updateView, wires the tabs, and loads an ad.
 * IconicAdapter builds each row: a day, night or transition background, the date, temperature,
 * wind speed and precipitation texts, a weather icon and a wind arrow. A long press on the list
 * opens MyLocations, and the two handlers let other code show a toast or a loading dialog on this
 * screen.
 */
package com.zennetor.android.weather;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

import java.util.Calendar;

public class HourByHour extends SherlockListActivity implements ActionBar.TabListener {
	private AdView adView;
	/**
	 * Assigned in onCreate before updateView runs, because the IconicAdapter constructor passes it
	 * to ArrayAdapter as the context.
	 */
	public static HourByHour hourByHourInstance;
	public static ProgressDialog pd;
	private static Toast toast;
	public static String dateString;
	/**
	 * Wind arrows in 15-degree steps: index i is the icon for i*15 degrees, so the adapter picks
	 * an index from 0 to 23.
	 */
	public static int smallWindIconsDay[] = { R.drawable.wind0,
			R.drawable.wind15, R.drawable.wind30, R.drawable.wind45,
			R.drawable.wind60, R.drawable.wind75, R.drawable.wind90,
			R.drawable.wind105, R.drawable.wind120, R.drawable.wind135,
			R.drawable.wind150, R.drawable.wind165, R.drawable.wind180,
			R.drawable.wind195, R.drawable.wind210, R.drawable.wind225,
			R.drawable.wind240, R.drawable.wind255, R.drawable.wind270,
			R.drawable.wind285, R.drawable.wind300, R.drawable.wind315,
			R.drawable.wind330, R.drawable.wind345 };

	public static Handler hourByHourHandler = new Handler();
	private static GestureDetector gestureDetector;
	private static View.OnTouchListener gestureListener;

	/**
	 * Cancels any toast still on screen, then shows the text for the key in msg.obj on the
	 * AWeatherFc activity's context, placed at the top at half the default offsets.
	 */
	public Handler handleToast = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (toast != null) {
				toast.cancel();
			}
			if (((String) msg.obj).equals("no_connection")) {
				toast = Toast.makeText(
						AWeatherFc.aWeatherFcInstance,
						getResources()
								.getText(R.string.no_connection), Toast.LENGTH_LONG);
			} else if (((String) msg.obj).equals("no_newer_forecast")) {
				toast = Toast.makeText(
						AWeatherFc.aWeatherFcInstance,
						getResources().getText(
								R.string.no_newer_forecast), Toast.LENGTH_SHORT);
			}
			toast.setGravity(Gravity.TOP, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		}
	};
	
	/**
	 * Shows a cancelable, indeterminate loading dialog at the top of this activity and keeps it in
	 * the static pd; a failure is reported to TrackerHelper rather than thrown.
	 */
	public Handler handleShowProgressDialog = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				pd = ProgressDialog.show(HourByHour.this, "",
					getResources().getText(R.string.loading), true, true);
				pd.getWindow().setGravity(Gravity.TOP);
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception",
						"HourByHour.handleShowProgressDialog",
						TrackerHelper.getExceptionMessage(e), 1);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before updateView below, whose adapter reads this field as its context.
		hourByHourInstance = this;

		// parse the 72h forecast (uses same XML as 48h forecast)
		Parser.parseForecast48h(Forecast.forecastData.forecast72hXml);

		setContentView(R.layout.hourbyhourview);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(Forecast.titleBackgroundColor)));
		actionBar.setDisplayShowHomeEnabled(false);
		SpannableString s = new SpannableString(LocationHelper.translatedPlaceName);
		// The span covers the whole translated place name, so the entire title uses textColor1.
		s.setSpan(new ForegroundColorSpan(getResources().getColor(Forecast.textColor1)), 0, LocationHelper.translatedPlaceName.length(), 0);
		actionBar.setTitle(s);
		// Runs after the 72h parse above, so the adapter is built over the list that parse call
		// leaves in Forecast.
		this.updateView();

		// Marks this screen as tab index 2; clicks on the other tabs arrive in onTabSelected.
		AWeatherFc.setTabs(getSupportActionBar(), this, 2);

		// The detector only reacts to a long press, routed from list touches through
		// gestureListener.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		ListView lv = getListView();
		lv.setOnTouchListener(gestureListener);

		adView = (AdView) this.findViewById(R.id.adView3);
		adView.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		TrackerHelper.tracker.trackView("Hour By Hour View");
	}

	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity itself is destroyed.
		adView.destroy();
		super.onDestroy();
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// tab1 finishes this screen, tab2 is this screen, tab3 opens the meteogram and tab4 the
		// weather map.
		if (tab.getTag().equals("tab1")) {
			finish(); // return to previous activity
		} else if (tab.getTag().equals("tab2")) {
			// do nothing
		} else if (tab.getTag().equals("tab3")) {
			Intent activityStarter = new Intent(this.getBaseContext(),Meteogram.class);
			this.startActivity(activityStarter);
		} else if (tab.getTag().equals("tab4")) {
			Intent activityStarter = new Intent(this.getBaseContext(),WeatherMapActivity.class);
			this.startActivity(activityStarter);
		}
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void updateView() {
		// Does nothing while AWeatherFc.aWeatherFcInstance is null; otherwise the adapter swap is
		// posted to that activity's UI thread, so callers on any thread can use it.
		if (AWeatherFc.aWeatherFcInstance != null) {
			AWeatherFc.aWeatherFcInstance.runOnUiThread(new Runnable() {
				public void run() {
					setListAdapter(new IconicAdapter());
				}
			});
		}
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(MotionEvent e) {
			Intent myLocationsIntent = new Intent(HourByHour.this, MyLocations.class);
			HourByHour.this.startActivity(myLocationsIntent);
			// This screen is finished after MyLocations starts, so it is no longer on the back
			// stack.
			HourByHour.this.finish();
		}
	}
	
	class IconicAdapter extends ArrayAdapter {
		IconicAdapter() {
			super(hourByHourInstance, R.layout.hourlyforecastrow, Forecast.forecast72hList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			try {
				LayoutInflater inflater = getLayoutInflater();
				// A fresh row is inflated on every call and convertView is never reused, so no
				// values carry over from an earlier row.
				row = inflater.inflate(R.layout.hourlyforecastrow, parent, false);

				// For a position outside the list, the bare inflated row is returned.
				if (position >= 0 && position < Forecast.forecast72hList.size()) {
					
					LinearLayout layout = (LinearLayout)row.findViewById(R.id.rowlayout);
					
					int fromHour = Forecast.forecast72hList.get(position).fromTime.get(Calendar.HOUR_OF_DAY);
					int toHour = Forecast.forecast72hList.get(position).toTime.get(Calendar.HOUR_OF_DAY);
					// Both hours between 7 and 19 give a day background (8 to 14). 20 to 2 or 3 to
					// 5 give night. 5 to 8 ends in daytime and gets the night-to-day gradient. 18
					// to 21 falls through to day-to-night.
					if(fromHour >= 7 && fromHour <= 19 && toHour >= 7 && toHour <= 19) {
						// full day
						layout.setBackgroundColor(getResources().getColor(Forecast.backgroundColorDay));
					} else if((fromHour > 19 && (toHour > 19 || toHour < 7)) || (fromHour < 7 && toHour < 7)) {
						// full night
						layout.setBackgroundColor(getResources().getColor(Forecast.backgroundColorNight));
					} else if(toHour <= 19 && toHour >= 7) {
						// night -> day
						layout.setBackgroundDrawable(getResources().getDrawable(Forecast.gradientfromnighttoday));
					} else {
						// day -> night
						layout.setBackgroundDrawable(getResources().getDrawable(Forecast.gradientfromdaytonight));
					}
					
					TextView label=(TextView)row.findViewById(R.id.datetime); 
					String textRow = Forecast.forecast72hList.get(position).datetimeRow;
					if(textRow != null && textRow.length()>0) {
						String color = getResources().getString(Forecast.textColor1);
						// Expects an "#AARRGGBB" string: dropping three characters and adding "#"
						// again leaves "#RRGGBB" for the font tag, e.g. "#ff112233" becomes
						// "#112233".
						color = "#"+color.substring(3);
						label.setText(Html.fromHtml("<font color='"+color+"'>"+textRow+"</font>"));
					} else 
						label.setText("no data");
										
					ImageView icon=(ImageView)row.findViewById(R.id.icon);
					String symbolNumber = Forecast.forecast72hList.get(position).symbol;
					try { 
						// The first character selects the icon set ("d" for day, anything else for
						// night), and the rest is the array index. A bad string or out-of-range
						// index is reported and leaves the layout's default icon.
						String dayOrNight = symbolNumber.substring(0, 1);
						int iconIndex = Integer.parseInt(symbolNumber.substring(1));
						if (dayOrNight.equals("d"))
							icon.setImageResource(Forecast.smallWeatherIconsDay[iconIndex]);
						else
							icon.setImageResource(Forecast.smallWeatherIconsNight[iconIndex]);
					} catch(Exception e) {
						
						TrackerHelper.trackEvent("exception",
								"IconicAdapter",
								TrackerHelper.getExceptionMessage(e),
								1);
					}
					
					String windString = Forecast.forecast72hList.get(position).windDirection;
					// The direction text is degrees followed by an HTML degree entity, as in
					// "225&deg;", and only the part before the entity is parsed. If the entity is
					// missing or the number does not parse, the direction stays 0.
					int endIndex = windString.indexOf("&deg");
					int windIconIndex = 0;
					double windDirection = 0;
					try {
						windDirection = Double.parseDouble(windString.substring(0, endIndex));
					} catch(Exception e) {
						TrackerHelper.trackEvent("exception",
								"IconicAdapter:parseInt",
								TrackerHelper.getExceptionMessage(e),
								1);
					}
					// the icon points to where the wind blows, 24 icons in 15 degree steps
					windDirection += 180.0f;
					// After the 180-degree turn the value lies in 180..540, and this folds it back
					// into 0..360. Example: 225 gives 405, then 45.
					if(windDirection > 360) windDirection -= 360.0f;
					// Adding 7 rounds to the nearest 15-degree step. Example: 45 gives 52/15 = 3,
					// the wind45 icon; 0 gives 187/15 = 12, the wind180 icon.
					windIconIndex = (int)((windDirection + 7) / 15);
					// Values near 360 round to 24, which wraps to the 0-degree icon; for example,
					// 176 gives 356, then 363/15 = 24.
					if(windIconIndex > 23) windIconIndex = 0;
					
					// Temperature, wind speed and precipitation follow the same pattern as the
					// date: colored HTML when text exists, otherwise "no data".
					label=(TextView)row.findViewById(R.id.temperature);
					textRow = Forecast.forecast72hList.get(position).temperatureRow;
					if(textRow != null && textRow.length()>0) {
						String color = getResources().getString(Forecast.textColor1);
						color = "#"+color.substring(3);
						label.setText(Html.fromHtml("<font color='"+color+"'>"+textRow+"</font>"));
					} else 
						label.setText("no data");
					
					label=(TextView)row.findViewById(R.id.windspeed); 
					textRow = Forecast.forecast72hList.get(position).windspeedRow;
					if(textRow != null && textRow.length()>0) {
						String color = getResources().getString(Forecast.textColor1);
						color = "#"+color.substring(3);
						label.setText(Html.fromHtml("<font color='"+color+"'>"+textRow+"</font>"));
					} else 
						label.setText("no data");
					
					label=(TextView)row.findViewById(R.id.precipitation); 
					textRow = Forecast.forecast72hList.get(position).precipitationRow;
					if(textRow != null && textRow.length()>0) {
						String color = getResources().getString(Forecast.textColor1);
						color = "#"+color.substring(3);
						label.setText(Html.fromHtml("<font color='"+color+"'>"+textRow+"</font>"));
					} else 
						label.setText("no data");

					ImageView windIcon = (ImageView)row.findViewById(R.id.windicon);
					windIcon.setImageResource(HourByHour.smallWindIconsDay[windIconIndex]);
					
				}
			} catch (Exception e) {
				// Any failure while filling the row is reported, and the partly filled row is
				// still returned.
				TrackerHelper.trackEvent("exception", "IconicAdapterHH", TrackerHelper.getExceptionMessage(e), 1);
			}
			return (row);
		}
	}
}
