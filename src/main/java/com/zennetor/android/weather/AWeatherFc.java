/*
 * Main daily-forecast screen: it restores the saved place, forecast text and look-and-feel
 * settings from preferences, can take its place from a home-screen widget, then loads a fresh
 * forecast in the background and shows it as a list of daily rows under a colored title. Most
 * state sits in static fields of this class, LocationHelper and Forecast, so other screens and
 * background threads read and write the same values. Background threads reach the screen only
 * through the Handler fields, which run their messages on the main thread. ForecastLoadTask drives
 * one refresh: show the progress bar and remove the tabs, refresh, then redraw, save preferences
 * and rebuild the tabs. onStop saves everything and restarts widget timing, while onResume raises
 * the flag that tells widget threads to stop.
 */
package com.zennetor.android.weather;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.ForecastForTimeInterval;
import com.zennetor.android.weather.aweathermap.pojo.HttpHelper;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.Parser;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;
import com.zennetor.android.weather.aweathermap.pojo.Translator;
import com.zennetor.android.weather.widget.WidgetForecastLoadTask;
import com.zennetor.android.weather.widget.WidgetPrefs;
import com.ijsbrandslob.appirater.Appirater;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements TabListener so the four action-bar tabs built by setTabs report their selection back
 * to this activity.
 */
public class AWeatherFc extends SherlockListActivity implements ActionBar.TabListener {

	/**
	 * The four salt parts are appended, in a fixed order, after the date string when onCreate
	 * builds the daily hash.
	 */
	private static final String secondHashSalt = "SALT_PART_2";
	public static final boolean DEBUG = false;
	public static final String GEOSERVERURL = "http://www.geoserver.example:8080/geonamesServer/nl?";
	private static final String thirdHashSalt = "SALT_PART_3";
	private static final String firstHashSalt = "SALT_PART_1";
	public static final String SOFTWARE_VERSION = "14.10";
	private static final String fourthHashSalt = "SALT_PART_4";

	public static final int THEME = R.style.Theme_MyTheme;
	/**
	 * Upper bound on the URL pairs that saveSharedPreferences writes under "urls"; older pairs
	 * beyond it are dropped on save.
	 */
	public static final int URL_CACHE_SIZE = 50;
	/**
	 * Reset in onCreate, onStart and onResume, so static helpers and background threads always
	 * reach the screen currently in use.
	 */
	public static AWeatherFc aWeatherFcInstance;
	private AdView adView;
	private static GestureDetector gestureDetector;
	private static View.OnTouchListener gestureListener;
	/**
	 * MD5 hex of the current date plus the salts, recomputed in each onCreate, so it changes when
	 * the calendar day changes.
	 */
	public static String hash;
	private static String loading;
	public static RelativeLayout mainLayout;
	public static ProgressBar progressBarMain;
	private static Toast toast; 
	private static String translating;
	public static ImageView todayIcon;
	public static TextView todayLabel;
	/**
	 * Shown by showFirstRunDialog when checkFirstRun sees a version different from the stored one.
	 */
	public static final String whatIsNewText = "14.10\n\n"
					+ "Boosted startup.\n"
					+ "\n";
	/**
	 * -1 means the screen was opened normally; any other value is the id of the widget that
	 * launched it, which switches off stored-place loading and auto-location.
	 */
	public static int widgetId;
	// Need handler for callbacks to the UI thread
	public static Handler mHandler = new Handler();

	/**
	 * True while the translation question is open; onCreate does not start auto-location until
	 * showTranslateDialog clears it.
	 */
	public static boolean waitForAnswer = false;
	/**
	 * When true, onStart starts one forecast load and clears it again; set by widget launch and by
	 * loading a stored place.
	 */
	public static boolean refresh = false;
	/**
	 * Set by the refresh menu item so Forecast.refresh can report an unchanged forecast;
	 * handleToast clears it after showing that message once.
	 */
	public static boolean giveNoNewerForecastToast = false;
	public Appirater appirater;
	/**
	 * Created on the thread that builds the activity, so tab changes asked for by ForecastLoadTask
	 * run on the main thread; failures are only tracked.
	 */
	public Handler handleRemoveTabs = new Handler() {
		@Override
		public void handleMessage(Message m) {
			try {
				aWeatherFcInstance.getSupportActionBar().removeAllTabs();
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception",
						"AWeatherFc.handleRemoveTabs",
						TrackerHelper.getExceptionMessage(e), 1);
			}
		}
	};
	/**
	 * Rebuilds the four tabs with the first one selected; it is posted rather than called so it
	 * can be queued from background code.
	 */
	public Handler handleSetTabs = new Handler() {
		@Override
		public void handleMessage(Message m) {
			try {
				setTabs(aWeatherFcInstance.getSupportActionBar(),
						aWeatherFcInstance, 1);
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception",
						"AWeatherFc.handleSetTabs",
						TrackerHelper.getExceptionMessage(e), 1);
			}
		}
	};
	/**
	 * Auto-location, used only for a normal launch with autoLocate on. A single Thread object can
	 * be started only once, so callers check isAlive before starting it.
	 */
	public Thread resolveLocationThread = new Thread() {
		@Override
		public void run() {
			if (LocationHelper.autoLocate && widgetId == -1) {
				LocationHelper.locationProvider = LocationManager.NETWORK_PROVIDER;
				Location lastKnownLocation = null;
				LocationHelper.locationManager = (LocationManager) aWeatherFcInstance
						.getSystemService(Context.LOCATION_SERVICE);
				// The provider was just set to the network one, so this asks for the network's
				// last known fix.
				lastKnownLocation = LocationHelper.locationManager
						.getLastKnownLocation(LocationHelper.locationProvider);
				if (lastKnownLocation == null
						&& LocationHelper.locationProvider
								.equals(LocationManager.GPS_PROVIDER)) {
					lastKnownLocation = LocationHelper.locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				// A cached fix gives a quick first forecast; the location is then resolved again
				// below and a second load follows, so the screen may update twice.
				if (lastKnownLocation != null) {
					Forecast.forecastData = new LocationData();
					LocationHelper.updateLocation(lastKnownLocation,
							getBaseContext());
					ForecastLoadTask loadTask = new ForecastLoadTask();
					loadTask.execute();
				}
				Forecast.forecastData = new LocationData();
				LocationHelper.resolveLocation(LocationHelper.useGps);
				ForecastLoadTask loadTask = new ForecastLoadTask();
				loadTask.execute();
			}
		}
	};
	/**
	 * Tapping a daily row opens DailyDetails for that row's day, passed as a zero-padded
	 * year-month-day string through a static field.
	 */
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			if (Forecast.forecastMainList != null) {
				// Guards against a tap on a row index the current list no longer has, for example
				// after a refresh shortened it.
				if (Forecast.forecastMainList.size() > position) {
					GregorianCalendar cal = Forecast.forecastMainList.get(position).fromTime;
					// GregorianCalendar months start at 0, so one is added; month 2 becomes "3"
					// and then "03", and day 7 becomes "07".
					String month = "" + (cal.get(GregorianCalendar.MONTH) + 1);
					if (month.length() < 2) {
						month = "0" + month;
					}
					String day = "" + cal.get(GregorianCalendar.DAY_OF_MONTH);
					if (day.length() < 2) {
						day = "0" + day;
					}
					DailyDetails.dateString = cal.get(GregorianCalendar.YEAR)
							+ "-" + month + "-" + day;
					Intent dailyDetailsActivity = new Intent(AWeatherFc.this,
							DailyDetails.class);
					startActivity(dailyDetailsActivity);
				}
			}
		}
	};
	/**
	 * The message object must be a String key; each key picks a text, and any unknown key falls
	 * back to the not-found text with the pending city and country.
	 */
	public Handler handleToast = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// Cancelling the previous toast keeps only one message on screen when several arrive
			// in quick succession.
			if (toast != null) {
				toast.cancel();
			}
			if (((String) m.obj).equals("no_connection")) {
				toast = Toast.makeText(aWeatherFcInstance,
						getResources().getText(R.string.no_connection),
						Toast.LENGTH_LONG);
			} else if (((String) m.obj).equals("no_newer_forecast")) {
				toast = Toast.makeText(aWeatherFcInstance, getResources()
						.getText(R.string.no_newer_forecast),
						Toast.LENGTH_SHORT);
				AWeatherFc.giveNoNewerForecastToast = false;
			} else if (((String) m.obj).equals("not_found")) {
				// With no pending city the message shows empty quotes, but the event is still
				// tracked with whatever country and city values are set.
				if (LocationHelper.newCity != null) {
					toast = Toast.makeText(aWeatherFcInstance, getResources()
							.getText(R.string.not_found)
							+ " '"
							+ LocationHelper.newCity
							+ " "
							+ LocationHelper.newCountry + "'",
							Toast.LENGTH_LONG);
					TrackerHelper.trackEvent("forecastNotFound", "handleMessage",
							"country=" + LocationHelper.newCountry + ", city=" + LocationHelper.newCity, 1);
				} else {
					toast = Toast.makeText(aWeatherFcInstance, getResources()
							.getText(R.string.not_found)
							+ " '" + "'", Toast.LENGTH_LONG);
					TrackerHelper.trackEvent("forecastNotFound", "handleMessage",
							"country=" + LocationHelper.newCountry + ", city=" + LocationHelper.newCity, 1);
				}
			} else if (((String) m.obj).equals("autolocation_enabled")) {
				toast = Toast.makeText(aWeatherFcInstance,
						getResources().getText(R.string.autolocation_enabled),
						Toast.LENGTH_SHORT);
			} else if (((String) m.obj).equals("geocoding_error")) {
				toast = Toast.makeText(aWeatherFcInstance,
						getResources().getText(R.string.geocoding_error),
						Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(aWeatherFcInstance, getResources()
						.getText(R.string.not_found)
						+ " '"
						+ LocationHelper.newCity
						+ " "
						+ LocationHelper.newCountry + "'", Toast.LENGTH_LONG);
			}
			// Toasts are moved to the top of the screen, with the default offsets halved.
			toast.setGravity(Gravity.TOP, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		}
	};
	/**
	 * Shows the loading indicator; any error, such as the bar not yet being found in the layout,
	 * is tracked instead of thrown.
	 */
	public Handler handleShowProgressBar = new Handler() {
		@Override
		public void handleMessage(Message m) {
			try {
				progressBarMain.setVisibility(ProgressBar.VISIBLE);
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception",
						"AWeatherFc.handleHideProgressBar",
						TrackerHelper.getExceptionMessage(e), 1);
			}
		}
	};
	public Handler handleHideProgressBar = new Handler() {
		@Override
		public void handleMessage(Message m) {
			try {
				progressBarMain.setVisibility(ProgressBar.INVISIBLE);
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception",
						"AWeatherFc.handleHideProgressBar",
						TrackerHelper.getExceptionMessage(e), 1);
			}
		}
	};
	/**
	 * Lets background code ask for a redraw; updateMainView itself switches to the UI thread as
	 * well.
	 */
	public Handler handleUpdateMainView = new Handler() {
		@Override
		public void handleMessage(Message m) {
			try {
				updateMainView();
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception",
						"AWeatherFc.handleUpdateMainView",
						TrackerHelper.getExceptionMessage(e), 1);
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Colors are loaded before the two tracking calls, which report the icon type and color
		// theme just read.
		super.onCreate(savedInstanceState);

		TrackerHelper.initTracker(getBaseContext());
		loadSharedPreferencesColors(getBaseContext());
		
		TrackerHelper.tracker.trackEvent("LookAndFeel", "IconType", ""+Forecast.iconType, Forecast.iconType);
		TrackerHelper.tracker.trackEvent("LookAndFeel", "ColorTheme", ""+LookAndFeelActivity.colorTheme, LookAndFeelActivity.colorTheme);

		// Raising the flag tells widget load threads to stop while the app is in front, and the
		// cancel drops any broadcast still pending for this intent.
		WidgetForecastLoadTask.stopThreads = true;
		PendingIntent.getBroadcast(this, 0, getIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT).cancel();
		// The instance must be set before resolveWidgetLaunch, which loads widget preferences and
		// translates the place through it.
		aWeatherFcInstance = this;
		resolveWidgetLaunch(getIntent(), getResources());
		// Initialize the hash key
		GregorianCalendar todayCal = new GregorianCalendar();
		// The month field is zero-based, so the string is day, month-from-zero and year joined by
		// "|".
		String today = todayCal.get(GregorianCalendar.DAY_OF_MONTH)+"|"+todayCal.get(GregorianCalendar.MONTH)+"|"+todayCal.get(GregorianCalendar.YEAR);
		hash = generateHash(today+firstHashSalt+secondHashSalt+thirdHashSalt+fourthHashSalt);
		
		// The layout must be set before any findViewById below, or the views come back null.
		setContentView(R.layout.main);
		progressBarMain = (ProgressBar) findViewById(R.id.marker_progress_main);
		aWeatherFcInstance = this;
		DailyDetails.initializeDailyDetails();

		LocationHelper.gcdUK = new Geocoder(aWeatherFcInstance, Locale.UK);

		// Runs after resolveWidgetLaunch because it skips the stored place and forecast when a
		// widget id was found.
		loadSharedPreferences(getBaseContext());
		Forecast.loadIcons();
		loading = "" + getResources().getText(R.string.loading);
		translating = "" + getResources().getText(R.string.translating);

		setTheme(R.style.Theme_MyTheme);
		aWeatherFcInstance.handleSetTabs.sendEmptyMessage(0);

		mainLayout = (RelativeLayout) findViewById(R.id.mainView);
		todayLabel = (TextView) findViewById(R.id.todaylabel);
		todayIcon = (ImageView) findViewById(R.id.todayicon);

		// Stored data is drawn at once only when both a city and forecast text were restored;
		// otherwise the screen waits for a load.
		if (LocationHelper.city != null
				&& Forecast.forecastData.forecastXml != null
				&& !LocationHelper.city.equals("")
				&& !Forecast.forecastData.forecastXml.equals("")) {
			updateMainView();
		}
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(listListener);

		// One detector serves the list, the icon and the label, so a long press on any of them
		// opens the saved locations.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		lv.setOnTouchListener(gestureListener);
		todayIcon.setOnTouchListener(gestureListener);
		todayLabel.setOnTouchListener(gestureListener);

		// Auto-location starts only for a normal launch with no translation question open; refresh
		// is then cleared so onStart does not start a second load.
		if (!waitForAnswer) {
			if (widgetId == -1) {
				if (!resolveLocationThread.isAlive()) {
					if (LocationHelper.autoLocate) {
						resolveLocationThread.start();
						refresh = false;
					}
				}
			}
		}
		
		checkLocationServicesEnabled();

		// Always called, because it also stores the current version; the dialog then appears once
		// per new version.
		boolean first = checkFirstRun();

		if (first) {
			showFirstRunDialog();
		}

		appirater = new Appirater(this);  
		appirater.appLaunched(true); 
		
		adView = (AdView)this.findViewById(R.id.adView);
		adView.setVisibility(View.VISIBLE);
		
		// The banner ad is made visible and loaded last, after the forecast work has been started.
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
	}
	
	/**
	 * Only the network provider is checked; if it is off, or the check throws, a dialog offers to
	 * open the location settings.
	 */
	public void checkLocationServicesEnabled() {
		boolean network_enabled = false;
		LocationManager locationManager = (LocationManager) aWeatherFcInstance.getSystemService(Context.LOCATION_SERVICE);
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {}

		if(!network_enabled) {
			// notify user
			AlertDialog.Builder dialog = new AlertDialog.Builder(aWeatherFcInstance);
			dialog.setMessage(aWeatherFcInstance.getResources().getString(R.string.gps_network_not_enabled));
			dialog.setPositiveButton(aWeatherFcInstance.getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					aWeatherFcInstance.startActivity(myIntent);
					// The screen closes after opening the settings, so location state is rebuilt
					// by a fresh onCreate on return.
					aWeatherFcInstance.finish();
				}
			});
			dialog.setNegativeButton(aWeatherFcInstance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.cancel();
				}
			});
			dialog.show();
		}
	}

	// DIALOGS
	public static void showFirstRunDialog() {
		// Not cancelable from outside, so it closes only through its OK button.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				aWeatherFcInstance);
		alertDialogBuilder.setTitle("What's new");
		alertDialogBuilder
				.setMessage(whatIsNewText)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
		((TextView)alertDialog.findViewById(android.R.id.message)).setTextSize(13);
	}

	/**
	 * Reports a first run when no version is stored or the stored one differs from
	 * SOFTWARE_VERSION; the current version is written either way.
	 */
	public boolean checkFirstRun() {
		boolean firstRun = false;
		String versionName = SOFTWARE_VERSION;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String storedVersionname = prefs.getString(
				"versionname", null);

		if (storedVersionname == null || (storedVersionname.length() == 0)) {
			firstRun = true;
		} else if (!storedVersionname.equals(versionName)) {
			firstRun = true;
		}

		prefs.edit().putString("versionname", versionName)
				.commit();

		return firstRun;
	}

	/**
	 * Reads the widget id from the launch intent and copies that widget's saved place and forecast
	 * into the shared static state.
	 */
	private static void resolveWidgetLaunch(Intent intent, Resources resources) {
		widgetId = -1;
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);
		if (widgetId != -1) {
			WidgetPrefs prefs = new WidgetPrefs(resources);
			prefs.load(aWeatherFcInstance, widgetId);
			LocationData data = prefs.prefsData;
			// Nulls are replaced by empty strings, and the same place is stored as new, current
			// and latest so every reader sees it.
			if (data != null) {
				LocationHelper.newCity = data.city;
				if (LocationHelper.newCity == null) {
					LocationHelper.newCity = "";
				}
				LocationHelper.newState = data.state;
				if (LocationHelper.newState == null) {
					LocationHelper.newState = "";
				}
				LocationHelper.newCountry = data.country;
				if (LocationHelper.newCountry == null) {
					LocationHelper.newCountry = "";
				}
				LocationHelper.newUrl = data.url;

				LocationHelper.city = LocationHelper.newCity;
				LocationHelper.state = LocationHelper.newState;
				LocationHelper.country = LocationHelper.newCountry;

				LocationHelper.latestCity = LocationHelper.newCity;
				LocationHelper.latestState = LocationHelper.newState;
				LocationHelper.latestCountry = LocationHelper.newCountry;

				Forecast.forecastData.forecastXml = data.forecastXml;
				Forecast.forecastData.forecast72hXml = data.forecast72hXml;
				Forecast.forecastData.lastUpdate = data.lastUpdate;
				Forecast.forecastData.nextUpdate = data.nextUpdate;
				// Widget data may be old, so refresh makes onStart load a fresh forecast.
				refresh = true;

				if (aWeatherFcInstance != null) {
					LocationHelper.translateLocation(LocationHelper.newCity,
							LocationHelper.newState, LocationHelper.newCountry,
							aWeatherFcInstance);
				}
				// The stored forecast text is parsed at once so the list can be drawn before the
				// fresh load finishes.
				Parser.parseForecastForMainView(Forecast.forecastData);
			} else {
				// A widget id with no saved data is treated as a normal launch.
				widgetId = -1;
			}
		}
	}

	/**
	 * The selected tab is one-based: 1 gives position 0 (daily) and 4 gives position 3 (map).
	 */
	public static void setTabs(ActionBar supportActionBar,
			ActionBar.TabListener thisInstance, int selectedTab) {
		// Existing tabs are removed first, so repeated calls never build duplicates.
		supportActionBar.removeAllTabs();
		supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int i = 0;
		int selectedPosition = selectedTab - 1;
		ActionBar.Tab tab = supportActionBar.newTab();
		tab.setText(R.string.daily);
		tab.setTabListener(thisInstance);
		tab.setTag("tab1");
		// A tab added as selected is reported to onTabSelected, which ignores the daily tab, so
		// rebuilding with 1 keeps this screen in front.
		supportActionBar.addTab(tab, i, i == selectedPosition);
		i++;
		tab = supportActionBar.newTab();
		tab.setText(R.string.hourly);
		tab.setTabListener(thisInstance);
		tab.setTag("tab2");
		supportActionBar.addTab(tab, i, i == selectedPosition);
		i++;
		tab = supportActionBar.newTab();
		tab.setText(R.string.menu_meteogram);
		tab.setTabListener(thisInstance);
		tab.setTag("tab3");
		supportActionBar.addTab(tab, i, i == selectedPosition);
		i++;
		tab = supportActionBar.newTab();
		tab.setText(R.string.map);
		tab.setTabListener(thisInstance);
		tab.setTag("tab4");
		supportActionBar.addTab(tab, i, i == selectedPosition);
		i++;
	}

	// APPLICATION LIFECYCLE
	@Override
	protected void onResume() {
		super.onResume();
		WidgetForecastLoadTask.stopThreads = true;
		TrackerHelper.tracker.trackView("Main View");
		aWeatherFcInstance = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		aWeatherFcInstance = this;
		// Starts the load asked for by a widget launch or a restored place, then clears the flag
		// so later restarts do not reload.
		if (refresh) {
			handleShowProgressBar.sendEmptyMessage(0);
			ForecastLoadTask loadTask = new ForecastLoadTask();
			loadTask.execute();
			refresh = false;
		}
		aWeatherFcInstance.handleSetTabs.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before the activity, and widget threads may run again once the
		// screen is gone.
		adView.destroy();
		super.onDestroy();
		WidgetForecastLoadTask.stopThreads = false;
	}

	public void onTabReselected(ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction fragmentTransaction) {
	}

	/**
	 * The daily tab is this screen, so only the other three start an activity, matched by the tags
	 * set in setTabs.
	 */
	public void onTabSelected(ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction fragmentTransaction) {
		if (tab.getTag().equals("tab1")) {
			// Do nothing
		} else if (tab.getTag().equals("tab2")) {
			Intent hourByHourActivity = new Intent(getBaseContext(),
					HourByHour.class);
			startActivity(hourByHourActivity);
		} else if (tab.getTag().equals("tab3")) {
			Intent meteogramActivity = new Intent(getBaseContext(),
					Meteogram.class);
			startActivity(meteogramActivity);
		} else if (tab.getTag().equals("tab4")) {
			Intent mapActivity = new Intent(getBaseContext(),
					WeatherMapActivity.class);
			startActivity(mapActivity);
		}
	}

	public void onTabUnselected(ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction fragmentTransaction) {
	}

	@Override
	protected void onStop() {
		// Widget threads are allowed to run again, the current state is saved, and every widget's
		// update timing is restarted.
		WidgetForecastLoadTask.stopThreads = false;
		saveSharedPreferences(this);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);
		WeatherFasterAppWidgetProvider.restartAllWidgetTimings(
				getApplicationContext(), appWidgetManager);

		super.onStop();
	}

	public void onTerminate() {
		// Pending analytics are sent on a separate thread so finish() is not held up by the
		// network.
		Thread thread = new Thread() {
			@Override
			public void run() {
				GAServiceManager.getInstance().dispatch();
			}
		};
		thread.start();
		finish();
	}

	// HANDLE ACTION BAR

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.weatherfc, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// Every case except the default counts as handled; unknown items go to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.source:
			createLocationDialog();
			break;
		case R.id.exit:
			onTerminate();
			break;
		case R.id.my_locations:
			Intent myLocationsIntent = new Intent(this, MyLocations.class);
			startActivity(myLocationsIntent);
			break;
		case R.id.refresh:
			// Lets the refresh report when nothing newer was found; location and forecast work run
			// off the UI thread.
			giveNoNewerForecastToast = true;
			Thread thread = new Thread() {
				@Override
				public void run() {

					LocationHelper.resolveLocation(LocationHelper.useGps);
					ForecastLoadTask loadTask = new ForecastLoadTask();
					loadTask.execute();
				}
			};
			thread.start();
			break;
		case R.id.autolocate:
			Thread autolocateThread = new Thread() {
				@Override
				public void run() {

					// The choice is saved before anything else, so auto-location survives a
					// restart even if the lookup below fails.
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("autoLocate", true);
					editor.commit();
					Message msg = new Message();
					msg.obj = "autolocation_enabled";
					aWeatherFcInstance.handleToast.sendMessage(msg);
					LocationHelper.autoLocate = true;
					// Auto-location replaces any widget-chosen place, and a blank LocationData
					// clears the previous forecast.
					widgetId = -1;
					Forecast.forecastData = new LocationData();

					try {
						Location lastKnownLocation = null;
						LocationHelper.locationManager = (LocationManager) aWeatherFcInstance
								.getSystemService(Context.LOCATION_SERVICE);
						lastKnownLocation = LocationHelper.locationManager
								.getLastKnownLocation(LocationHelper.locationProvider);
						// As in resolveLocationThread, a cached fix gives an early load, followed
						// by a full resolve and a second load.
						if (lastKnownLocation != null) {
							LocationHelper.updateLocation(lastKnownLocation,
									getBaseContext());
							ForecastLoadTask loadTask = new ForecastLoadTask();
							loadTask.execute();

						}

						LocationHelper
								.resolveLocation(LocationHelper.useGps);
						ForecastLoadTask loadTask = new ForecastLoadTask();
						loadTask.execute();
					} catch (Exception e) {
						TrackerHelper.trackEvent("exception",
								"AWeatherFc.case R.id.autolocate",
								TrackerHelper.getExceptionMessage(e), 1);
					}
				}
			};
			autolocateThread.start();

			break;
		case R.id.lookandfeel:
			Intent lookAndFeelIntent = new Intent(this, LookAndFeelActivity.class);
			startActivity(lookAndFeelIntent);
			break;
		case R.id.preferences:
			Intent settingsActivity = new Intent(getBaseContext(),
					Preferences.class);
			startActivity(settingsActivity);
			break;
		case R.id.help:
			Intent helpIntent = new Intent(this, Help.class);
			startActivity(helpIntent);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return (handled);
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			Intent myLocationsIntent = new Intent(AWeatherFc.this,
					MyLocations.class);
			startActivity(myLocationsIntent);
		}
	}

	/**
	 * Always runs on the UI thread, whoever calls it; when no forecast was found it leaves the
	 * screen as it is and only hides the bar.
	 */
	public void updateMainView() {
		aWeatherFcInstance.runOnUiThread(new Runnable() {
			public void run() {
				mainLayout.setBackgroundColor(getResources().getColor(
						Forecast.backgroundColorDay));
				if (!Forecast.forecastNotFound) {
					Parser.parseForecastForMainView(Forecast.forecastData);
					// The shallow copy, taken after the parse, gives the adapter its own list, so a
					// later refresh that changes forecastMainList does not alter rows already on screen.
					Forecast.forecastMainListUI = (ArrayList<ForecastForTimeInterval>) Forecast.forecastMainList
							.clone();
					// The today panel is filled by a runnable posted through mHandler, after the
					// list copy has been made.
					mHandler.post(Parser.mUpdateTodayForecast);

					// Without a stored title, one is built from the latest city, state and
					// country; a missing state gives "City, null, Country", which becomes "City,
					// Country".
					if (LocationHelper.translatedPlaceName == null
							|| LocationHelper.translatedPlaceName.length() == 0) {
						LocationHelper.translatedPlaceName = LocationHelper.latestCity
								+ ", "
								+ LocationHelper.latestState
								+ ", "
								+ LocationHelper.latestCountry;
						LocationHelper.translatedPlaceName = LocationHelper.translatedPlaceName.replace(", null",
								"");
					}
					ActionBar mSupportActionBar = getSupportActionBar();
					mSupportActionBar
							.setBackgroundDrawable(new ColorDrawable(
									getResources()
											.getColor(
													Forecast.titleBackgroundColor)));
					mSupportActionBar.setDisplayShowHomeEnabled(false);
					SpannableString spannable = new SpannableString(
							LocationHelper.translatedPlaceName);
					// The span covers the whole title so it takes textColor1 against the
					// titleBackgroundColor bar.
					spannable.setSpan(
							new ForegroundColorSpan(getResources().getColor(
									Forecast.textColor1)), 0,
							LocationHelper.translatedPlaceName.length(),
							0);
					mSupportActionBar.setTitle(spannable);
					// A new adapter is bound on each redraw, backed by the copied list.
					setListAdapter(new IconicAdapter());
				}
				handleHideProgressBar.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Only delegates; the colors are loaded separately through loadSharedPreferencesColors.
	 */
	public static void loadSharedPreferences(Context context) {
		loadSharedPreferencesPlain(context);
	}

	public static void loadSharedPreferencesColors(Context context) {
		// Locks on the context passed in, as the load and save methods also do, so reads and
		// writes on the same context do not interleave.
		synchronized (context) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"WeatherFaster", Context.MODE_PRIVATE);
			Forecast.iconType = sharedPreferences.getInt("icontype", Forecast.ICON_TYPE_DOTVOID);
			LookAndFeelActivity.colorTheme = sharedPreferences.getInt("colortheme", LookAndFeelActivity.COLORS_WEATHER_FASTER);
			LookAndFeelActivity.setColors();
		}
	}

	public static void loadSharedPreferencesPlain(Context context) {
		synchronized (context) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"WeatherFaster", Context.MODE_PRIVATE);

			// For a widget launch the stored place and forecast are skipped, because
			// resolveWidgetLaunch has already filled them.
			if (widgetId == -1) {
				Forecast.forecastData.forecastXml = sharedPreferences
						.getString("forecastXml", "");
				Forecast.forecastData.forecast72hXml = sharedPreferences
						.getString("forecast72hXml", "");
				LocationHelper.translatedPlaceName = sharedPreferences
						.getString("title", "");

				LocationHelper.city = sharedPreferences.getString(
						"city", "");
				LocationHelper.latestCity = LocationHelper.city;
				LocationHelper.country = sharedPreferences.getString(
						"country", "");
				LocationHelper.state = sharedPreferences.getString(
						"state", "");

				LocationHelper.latestCountry = LocationHelper.country;
				LocationHelper.latestState = LocationHelper.state;

				// A place already chosen in this process wins over the stored one.
				if (LocationHelper.newCountry != null) LocationHelper.latestCountry = LocationHelper.newCountry;
				if (LocationHelper.newState != null) LocationHelper.latestState = LocationHelper.newState;

				Forecast.forecastData.lastUpdate = sharedPreferences
						.getString("lastupdate", "");
				Forecast.forecastData.nextUpdate = sharedPreferences
						.getString("nextupdate", "");
				// A restored place asks onStart for a fresh load, unless onCreate clears this when
				// it starts auto-location.
				refresh = true;

			}

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// These settings are stored as strings; defaults are 1 day, 5 places and 30 existing
			// locations.
			WeatherMapActivity.daysNumber = Integer.parseInt(prefs.getString(
					"forecastdays", "1"));
			WeatherMapActivity.maxForecasts = Integer.parseInt(prefs
					.getString("placesnumber", "5"));
			WeatherMapActivity.maxLocations = Integer.parseInt(prefs
					.getString("existinglocations", "30"));
			LocationHelper.useGps = false;
			// The location limit is raised to at least the place count, so 40 places with 30
			// locations gives 40 for both.
			if (WeatherMapActivity.maxForecasts > WeatherMapActivity.maxLocations) {
				WeatherMapActivity.maxLocations = WeatherMapActivity.maxForecasts;
			}

			if (widgetId == -1) {
				LocationHelper.autoLocate = prefs.getBoolean(
						"autoLocate", true);
			}
			Translator.translate = prefs.getBoolean("translating",
					true);
			Forecast.maxmin = prefs.getBoolean("maxmin", false);
			Forecast.unitSystem = prefs.getString("unitSystem",
					"");
			Locale locale = Locale.getDefault();
			// An empty unit setting is filled from the device locale: "USA" for the US locale,
			// "METRIC1" for any other.
			if (Forecast.unitSystem.equals("") && locale.equals(Locale.US)) {
				Forecast.unitSystem = "USA";
			} else if (Forecast.unitSystem.equals("")) {
				Forecast.unitSystem = "METRIC1";
			}

			String number = prefs.getString("translationCount",
					"2");
			// A count that is not a number falls back to 1, not to the default of 2.
			try {
				LocationList.numberOfResultsToTranslate = Integer.parseInt(number);
			} catch (Exception e) {
				LocationList.numberOfResultsToTranslate = 1;
			}

			String urlPrefString = sharedPreferences.getString(
					"urls", "");
			String[] urlArray;
			LocationData.urlMap = new LinkedHashMap<String, String>();
			if (urlPrefString.length() > 0) {
				// The saved string alternates keys and values with a trailing "|", which split
				// drops, so "k1|v1|k2|v2|" gives two map entries in their saved order.
				urlArray = urlPrefString.split("\\|");
				int i = 0;
				while (i < urlArray.length) {
					LocationData.urlMap.put(urlArray[i], urlArray[i + 1]);
					i = i + 2;
				}
			}

			String bookmarkPrefString = sharedPreferences.getString(
					"bookmarks", "");
			String[] bookmarkArray;
			MyLocations.bookmarkList = new ArrayList<String>();
			if (bookmarkPrefString.length() > 0) {
				// Bookmarks are stored in the same flat form, and each pair is joined back into
				// one "a|b" entry, so "a|b|c|d" gives "a|b" and "c|d".
				bookmarkArray = bookmarkPrefString.split("\\|");
				int i = 0;
				while (i < bookmarkArray.length) {
					MyLocations.bookmarkList.add(bookmarkArray[i] + "|"
							+ bookmarkArray[i + 1]);
					i = i + 2;
				}
			}
		}
	}

	public static void saveSharedPreferences(Context context) {
		// Saves the forecast, place, title, update times, icon type and color theme, then the URL
		// cache, in one commit.
		synchronized (context) {
			try {
				SharedPreferences preferences = context.getSharedPreferences(
						"WeatherFaster", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("forecastXml",
						Forecast.forecastData.forecastXml);
				editor.putString("forecast72hXml",
						Forecast.forecastData.forecast72hXml);
				editor.putString("city", LocationHelper.city);
				editor.putString("state", LocationHelper.state);
				editor.putString("country",
						LocationHelper.country);
				editor.putString("title",
						LocationHelper.translatedPlaceName);
				editor.putString("lastupdate",
						Forecast.forecastData.lastUpdate);
				editor.putString("nextupdate",
						Forecast.forecastData.nextUpdate);
				editor.putInt("icontype", Forecast.iconType);
				editor.putInt("colortheme", LookAndFeelActivity.colorTheme);

				// A redraw is requested while saving, so the screen reflects the values just
				// stored.
				if (aWeatherFcInstance != null) {
					aWeatherFcInstance.handleUpdateMainView
							.sendEmptyMessage(0);
				}

				Iterator<Map.Entry<String, String>> it;

				it = LocationData.urlMap.entrySet().iterator();
				String urlPrefString = "";
				// Keep only the newest URL_CACHE_SIZE entries
				if (LocationData.urlMap.size() > URL_CACHE_SIZE) {
					// With 53 entries, the first three in insertion order are skipped and the last
					// 50 are written.
					int loopCount = LocationData.urlMap.size()
							- URL_CACHE_SIZE;
					int i = 0;
					while (i < loopCount) {
						if (it.hasNext()) {
							it.next();
						}
						i++;
					}
				}
				while (it.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry pairs = it.next();
					// Each pair is written as key, "|", value, "|", the form
					// loadSharedPreferencesPlain splits back into pairs.
					urlPrefString = urlPrefString + pairs.getKey() + "|"
							+ pairs.getValue() + "|";
				}
				editor.putString("urls", urlPrefString);

				editor.commit();
			} catch (Exception e) {
				// Any error skips the commit, so nothing from this save is stored, and the full
				// stack trace goes to the debug log.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw, true);
				e.printStackTrace(pw);
				pw.flush();
				sw.flush();
				Log.d("saveSharedPreferences", sw.toString());
			}
		}
	}

	public void createLocationDialog() {
		// The flag is raised before the location input screen starts, so it is already set when
		// that screen opens.
		LocationInput.open = true;
		Intent setLocationIntent = new Intent(this, LocationInput.class);
		startActivity(setLocationIntent);
	}

	public static void showTranslateDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			// Yes turns live translation on, "use English" turns it off; either answer is saved,
			// clears waitForAnswer and starts auto-location if it is not already running.
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(aWeatherFcInstance.getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Translator.translate = true;
					editor.putBoolean("translating", true);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					Translator.translate = false;
					editor.putBoolean("translating", false);
					break;
				}
				editor.commit();
				waitForAnswer = false;
				if (!aWeatherFcInstance.resolveLocationThread.isAlive()) {
					aWeatherFcInstance.resolveLocationThread.start();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(aWeatherFcInstance);
		builder.setMessage(
				aWeatherFcInstance.getResources().getText(
						R.string.real_time_translating)
						+ "?")
				.setPositiveButton(
						aWeatherFcInstance.getResources().getText(
								R.string.yes_slows), dialogClickListener)
				.setNegativeButton(
						aWeatherFcInstance.getResources().getText(
								R.string.use_english), dialogClickListener)
				.show();
	}

	/**
	 * Draws one list row per daily entry in forecastMainListUI, the copy made in updateMainView.
	 */
	@SuppressLint("NewApi")
	class IconicAdapter extends ArrayAdapter {

		IconicAdapter() {
			super(aWeatherFcInstance, R.layout.forecastrow,
					Forecast.forecastMainListUI);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			try {
				LayoutInflater inflater = getLayoutInflater();

				// A fresh row is inflated for each position; any failure is tracked and the row
				// built so far, or null, is returned.
				row = inflater.inflate(R.layout.forecastrow, parent, false);
				TextView label = (TextView) row.findViewById(R.id.label);

				ForecastForTimeInterval forecastObject;
				forecastObject = Forecast.forecastMainListUI.get(position);

				String dailyDetailsString;
				dailyDetailsString = Forecast.forecastMainListUI.get(position).dailyDetailsString;
				
				// With max/min on, a smaller second line with the extremes is appended to the
				// row's HTML, using the degree entity and the entry's unit.
				if (Forecast.maxmin) {
					dailyDetailsString = dailyDetailsString+ "<br /><small>max " + forecastObject.maxTemperature + "&deg;" + forecastObject.temperatureUnit;
					dailyDetailsString = dailyDetailsString	+ "&nbsp;&nbsp;&nbsp;&nbsp;min " + forecastObject.minTemperature + "&deg;" + forecastObject.temperatureUnit+ "</small>";
				}

				String color = getResources().getString(Forecast.textColor1);
				// substring(3) drops the "#" and the two alpha digits of an "#AARRGGBB" string, so
				// "#ff336699" becomes "#336699" for the HTML font tag.
				color = "#" + color.substring(3);

				label.setText(Html.fromHtml("<font color='" + color + "'>"
						+ dailyDetailsString + "</font>"));

				ImageView icon = (ImageView) row.findViewById(R.id.icon);
				try {
					String symbolNumber = Forecast.forecastMainListUI.get(position).symbol;
						// The symbol's first character is dropped and the rest is parsed as an
						// index into the day icon table, so a tail of "04" picks index 4; a bad
						// symbol leaves the row without an icon.
						icon.setImageResource(Forecast.smallWeatherIconsDay[Integer.parseInt(symbolNumber.substring(1))]);
				} catch (Exception e) {
					TrackerHelper.trackEvent("exception", "IconicAdapter",
							TrackerHelper.getExceptionMessage(e), 1);
				}
				
				// setBackground exists only from Jelly Bean on, so older devices use the older
				// call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					row.setBackground(getResources().getDrawable(Forecast.gradient));
				} else {
					row.setBackgroundDrawable(getResources().getDrawable(Forecast.gradient));					
				}
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception", "IconicAdapter1",
						TrackerHelper.getExceptionMessage(e), 1);
			}
			return row;
		}
	}

	/**
	 * One forecast refresh: the UI is prepared before the work, Forecast.refresh runs off the UI
	 * thread, and the result is shown and saved afterwards.
	 */
	private class ForecastLoadTask extends
			AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Show progress bar
			handleShowProgressBar.sendEmptyMessage(0);
			// Tabs are removed during the load so no other screen opens on half-loaded data;
			// onPostExecute puts them back.
			aWeatherFcInstance.handleRemoveTabs.sendEmptyMessage(0);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The returned string is not used; results reach the screen through the shared
			// Forecast.forecastData.
			Forecast.refresh(AWeatherFc.giveNoNewerForecastToast, aWeatherFcInstance, Forecast.forecastData);
			return "";
		}

		@Override
		protected void onPostExecute(String value) {
			// The no-connection toast is added to the normal finish; the redraw, save and tab
			// rebuild still run.
			if (HttpHelper.noConnection) {
				final Message msg = new Message();
				msg.obj = "no_connection";
				handleToast.sendMessage(msg);
			}
			handleUpdateMainView.sendEmptyMessage(0);
			handleHideProgressBar.sendEmptyMessage(0);
			saveSharedPreferences(getBaseContext());
			aWeatherFcInstance.handleSetTabs.sendEmptyMessage(0);
		}

	}

	/**
	 * Returns the MD5 of the text as 32 lowercase hex digits, or null if MD5 is not available.
	 */
	private static String generateHash(String plaintext) {
		MessageDigest m = null;
		String hashtext = null;
		try {
			m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(plaintext.getBytes());
			byte[] digest = m.digest();
			BigInteger bigInt = new BigInteger(1, digest);
			// BigInteger drops leading zeros, so a digest whose first byte is 0x0a yields 31
			// digits and one "0" is prepended by the loop below.
			hashtext = bigInt.toString(16);
			// Now we need to zero pad it if you actually want the full 32
			// chars.
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
		} catch (NoSuchAlgorithmException e) {
			TrackerHelper.trackEvent("exception", "generateHash", TrackerHelper.getExceptionMessage(e), 1);
		}
		return hashtext;
	}
}
