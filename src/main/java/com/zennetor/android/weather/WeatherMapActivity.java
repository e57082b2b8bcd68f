/*
 * Shows a weather map screen that places forecast markers for places inside the visible map area
 * and lets the user pick one as the active location. Startup finds a map centre, either a matching
 * entry in the previous city list or the device's last known location, then polls every second
 * until a centre exists before zooming and starting the forecast loader. getPlacesFromGeoServer
 * fills the shared static cityList from a text reply, and the handlers run map, marker and toast
 * work on the main thread. Clicking a marker twice hands that city to the main screen, stores it
 * for the widget and closes this screen.
 */
package com.zennetor.android.weather;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.zennetor.android.weather.aweathermap.ForecastLoader;
import com.zennetor.android.weather.aweathermap.LoadSingleCityForecastTask;
import com.zennetor.android.weather.aweathermap.pojo.City;
import com.zennetor.android.weather.aweathermap.pojo.CountryMap;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.HttpHelper;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;
import com.zennetor.android.weather.widget.WidgetPrefs;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

public class WeatherMapActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Prefix for forecast URLs that the place server returns as relative paths.
	 */
	private static final String YR_PREFIX = "http://www.yr.no/place/";
	public static GoogleMap mMap;
	/**
	 * -1 means the centre is not yet known; the polling task and onCreate test for exactly this
	 * value.
	 */
	public static double myLatitude = -1;
	public static double myLongitude;
	public static boolean reload = false;
	public static boolean waitForAnswer = false;
	/**
	 * Set once the polling task has zoomed and started the first load; setUpMapIfNeeded clears it.
	 */
	private static boolean zoomDone = false;
	/**
	 * Set in onStop so the polling task stops rescheduling itself.
	 */
	private static boolean stopUpdating;
	public static ForecastLoader forecastLoader;
	public static WeatherMapActivity currentInstance;
	private static Toast toast;
	public static VisibleRegion visibleRegion;
	/**
	 * Shared with the forecast loader, so the marker click handler locks it while scanning.
	 */
	public static Vector<City> cityList;
	public static HashMap<String, String> routeColorMap;
	public static int maxForecasts;
	public static int maxLocations;
	public static ProgressBar progressBar;
	private static final String geoserverUrl = "http://geoserver.example:8080/geonamesServer/gd?";
	public static View mapFragment;
	/**
	 * Interval, in milliseconds, between checks of the polling task.
	 */
	public static final int TIME_TO_WAIT_IN_MS = 1000;
	public static final String SOFTWARE_VERSION = "13.06";
	public static final boolean DEBUG = false;
	public static int daysNumber;
	private static String hash;
	public static float zoomLevel;
	public static final int ZOOM_LEVEL = 9;
	public static int animateZoomLevel;
	/**
	 * City named in the "forecast_load_failed" toast.
	 */
	public static City failedCity;
	public static ProgressDialog myPd;
	private final static String hashSaltA = "HASH_SALT_A";
	private final static String hashSaltB = "HASH_SALT_B";
	private final static String hashSaltC = "HASH_SALT_C";
	private final static String hashSaltD = "HASH_SALT_D";
	private AdView adView;

	/**
	 * Reposts itself every TIME_TO_WAIT_IN_MS while the centre is -1 and stopUpdating is false.
	 * Once a centre exists it zooms, records the visible region and zoom that the query uses, and
	 * starts one loader, guarded by zoomDone.
	 */
	public Runnable waitForMapTimeTask = new Runnable() {
		@Override
		public void run() {
			if (myLatitude == -1) {

				if (!stopUpdating) {
					mapFragment.postDelayed(this, TIME_TO_WAIT_IN_MS);
				}

			} else {
				if (!zoomDone) {
					zoomToMyLocation();
					zoomDone = true;
					visibleRegion = mMap.getProjection().getVisibleRegion();
					zoomLevel = mMap.getCameraPosition().zoom;
					forecastLoader = new ForecastLoader();
					forecastLoader.execute("");
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Set first because the static handlers and getPlacesFromGeoServer use this instance for
		// resources and toasts.
		WeatherMapActivity.currentInstance = this;
		setTheme(R.style.Theme_MyTheme);
		setContentView(R.layout.activity_map);

		// Set up the action bar to show tabs.
		ActionBar mSupportActionBar = getSupportActionBar();
		mSupportActionBar
				.setBackgroundDrawable(new ColorDrawable(getResources()
						.getColor(Forecast.titleBackgroundColor)));
		mSupportActionBar.setDisplayShowHomeEnabled(false);

		String label = getResources().getString(R.string.app_name);
		SpannableString spannable = new SpannableString(label);
		spannable.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						Forecast.textColor1)), 0, label.length(), 0);
		mSupportActionBar.setTitle(spannable);

		AWeatherFc.setTabs(getSupportActionBar(), this, 4);

		GregorianCalendar todayCal = new GregorianCalendar();
		// Day, month and year joined by "|". The month is counted from zero, as GregorianCalendar
		// counts it. The hash sent with each place query therefore changes every day.
		String today = todayCal.get(GregorianCalendar.DAY_OF_MONTH) + "|"
				+ todayCal.get(GregorianCalendar.MONTH) + "|"
				+ todayCal.get(GregorianCalendar.YEAR);
		hash = generateHash(today + hashSaltA + hashSaltB + hashSaltC
				+ hashSaltD);

		// A city chosen earlier on the main screen becomes the map centre if it is in the previous
		// list. The list is then replaced with an empty one.
		if (cityList != null && cityList.size() > 0) {
			for (int i = 0; i < cityList.size(); i++) {
				City city = cityList.get(i);

				if (city.name != null && LocationHelper.newCity != null
						&& city.name.equals(LocationHelper.newCity)) {
					// Map centre
					myLatitude = city.lat;
					myLongitude = city.lng;
					break;
				}
			}
		}
		// The device location is used only when no matching city gave a centre.
		if (myLatitude == -1) {
			// Resolve my location
			resolveLocation();
		}
		cityList = new Vector<City>();
		setUpMapIfNeeded();

		// Add ad
		adView = (AdView) this.findViewById(R.id.adView);
		adView.setVisibility(View.VISIBLE);
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);

	}

	/**
	 * Asks for an enabled provider that gives coarse accuracy at low power, and takes its last
	 * known fix. A null fix leaves the coordinates unchanged, and any failure is reported to the
	 * tracker rather than thrown.
	 */
	private void resolveLocation() {
		// Resolve my location
		try {

			LocationManager positionManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Pick the best enabled provider and use its last known location.
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			String locationProvider = positionManager.getBestProvider(criteria,
					true);

			Location location = positionManager
					.getLastKnownLocation(locationProvider);
			updateLocation(location);

			zoomToMyLocation();
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception","resolveLocation", TrackerHelper.getExceptionMessage(e), 1);
		}
	}

	/**
	 * Fetches the map from the map fragment and, if available, clears it,
	 * sets the marker click listener, zooms to the current location and
	 * schedules the initial forecast load. If the map is not available the
	 * activity is finished.
	 */
	private void setUpMapIfNeeded() {

		// Reset so the polling task zooms and loads again each time the activity starts or
		// resumes.
		zoomDone = false;
		progressBar = (ProgressBar) findViewById(R.id.marker_progress);
		mapFragment = findViewById(R.id.positionMap);

		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.positionMap)).getMap();

		if (mMap != null) {
			mMap.clear();

			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {

					boolean markerFound = false;
					City city = null;
					// Held so that the loader cannot empty the list between size() and get().
					synchronized (cityList) {
						// Matches the tapped marker to its city by marker id and stops at the
						// first match.
						for (int i = 0; ((i < cityList.size()) && !markerFound); i++) {
							city = cityList.get(i);
							if (city != null && city.marker != null
									&& city.marker.getId().equals(marker.getId())) {
								markerFound = true;
							}
						}
					}
					if (markerFound) {
						// The first tap loads and shows the city's forecast. A second tap on a
						// city that shows one selects it and leaves the map.
						if (!city.showForecast) {
							city.showForecast = true;
							refreshCity(city);
						} else {
							city.showForecast = false;
							backToMainActivity(city);
						}

					}
					// Returning true consumes the click, so the map's default marker behaviour
					// does not run.
					return true;
				}
			});

			zoomDone = false;
			zoomToMyLocation();
			stopUpdating = false;
			// Removing any pending run first keeps only one polling task queued, since both
			// onStart and onResume call this method.
			mapFragment.removeCallbacks(waitForMapTimeTask);
			mapFragment.postDelayed(waitForMapTimeTask, TIME_TO_WAIT_IN_MS);
		} else {
			Toast.makeText(this,
					getResources().getText(R.string.map_not_working), Toast.LENGTH_LONG).show();
			// Without a map nothing on this screen can work, so the user is told and the screen
			// closes.
			this.finish();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {

		// The tabs map to the other screens. tab1 returns by finishing, and tab4 is this screen,
		// so it does nothing.
		if (tab.getTag().equals("tab1")) {
			finish();
		} else if (tab.getTag().equals("tab2")) {
			Intent intent = new Intent(this.getBaseContext(), HourByHour.class);
			startActivity(intent);
		} else if (tab.getTag().equals("tab3")) {
			Intent intent = new Intent(this.getBaseContext(), Meteogram.class);
			startActivity(intent);
		} else if (tab.getTag().equals("tab4")) {
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the polling task from posting itself again while the screen is hidden.
		stopUpdating = true;
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		setUpMapIfNeeded();
	}

	@Override
	protected void onResume() {

		super.onResume();

		setUpMapIfNeeded();

		TrackerHelper.tracker.trackView("Map View");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.mapactivity, menu);
		return true;
	}

	/**
	 * Moves the camera at once, with no animation, to the current centre at ZOOM_LEVEL 9.
	 */
	private void zoomToMyLocation() {

		LatLng latLng = new LatLng(myLatitude, myLongitude);
		mMap.moveCamera(CameraUpdateFactory
				.newLatLngZoom(latLng, ZOOM_LEVEL));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {

		case R.id.map_refresh_view:

			refreshMapView();

			break;

		case R.id.map_autolocate:

			// Recentres on the device's location, then reloads places around the new centre.
			resolveLocation();

			refreshMapView();

			break;

		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	private void updateLocation(Location location) {

		if (location != null) {
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	public static void getPlacesFromGeoServer(double northLat, double eastLng,
			double southLat, double westLng) {

		// The map camera is read through the handler on the main thread, since this method does
		// network I/O. The zoom of this request was read where the visible region was taken.
		getZoomLevelHandler.sendEmptyMessage(0);

		try {
			// The swaps ensure south <= north and west <= east, whatever order the corners were
			// passed in.
			if (southLat > northLat) {
				double tmp = southLat;
				southLat = northLat;
				northLat = tmp;
			}

			if (westLng > eastLng) {
				double tmp = westLng;
				westLng = eastLng;
				eastLng = tmp;
			}

			// The bounds are sent as a1/a2 for south/north and b1/b2 for west/east. The zoom is
			// cast to int, so 9.7 is sent as 9; maxLocations is the place limit, and the daily
			// hash goes in h.
			String queryString = "a1=" + southLat + "&a2=" + northLat + "&b1="
					+ westLng + "&b2=" + eastLng + "&z=" + ((int) zoomLevel)
					+ "&l=" + maxLocations;

			queryString += "&h=" + hash;

			String url = geoserverUrl + queryString;

			String cityData = HttpHelper.executeHttpGet(url,
					WeatherMapActivity.currentInstance);

			// The list is emptied only after the reply arrives, so it stays filled during the
			// request.
			cityList.clear();

			// Parse data into fields
			int index = cityData.indexOf("<br>");
			int forecastCount = 0;
			while (index >= 0) {
				City city = new City();
				String oneCity = cityData.substring(0, index);
				String[] tempArray = oneCity.split("\\|");

				if (tempArray.length == 6) {
					city.geonameid = Integer.parseInt(tempArray[0]);
					city.name = tempArray[1];
					city.countryCode = tempArray[5];
					city.lat = Double.parseDouble(tempArray[2]);
					city.lng = Double.parseDouble(tempArray[3]);
					String tempUrl = tempArray[4];

					if (tempUrl.contains("forecast.xml")) {
						city.yrUrl = tempUrl;
					} else {
						// A relative path gets the prefix and the city name, and outside Norway
						// also "~" plus the id. For example, "United_States/New_York/New_York"
						// with name "New York" and id 456 becomes prefix +
						// "United_States/New_York/New_York/New York~456/forecast.xml". The step
						// below then turns its spaces into "%20".
						city.yrUrl = YR_PREFIX + tempUrl + "/" + city.name;

						// Add geonameid if city's country is not Norway
						if (city.countryCode != null
								&& !city.countryCode.equalsIgnoreCase("NO")) {
							city.yrUrl += "~" + city.geonameid;
						}

						city.yrUrl += "/forecast.xml";
					}
					city.yrUrl = city.yrUrl.replaceAll("\\s", "%20");

					// Only the first maxForecasts parsed cities start with their forecast shown.
					// The others appear until tapped without one.
					if (forecastCount < maxForecasts) {
						city.showForecast = true;
						forecastCount++;
					}

					cityList.add(city);
				}
				cityData = cityData.substring(index + 4);
				index = cityData.indexOf("<br>");
			}

			// An empty result is reported through the handler because this method runs off the
			// main thread.
			if (cityList != null && cityList.size() == 0) {
				Message msg = new Message();
				msg.obj = "no_place_for_current_area";
				handleToast.sendMessage(msg);
			}

		} catch (Exception e) {
			TrackerHelper.trackEvent("exception","getPlacesFromGeoServer", TrackerHelper.getExceptionMessage(e), 1);
		}
	}

	/**
	 * Removes the city's current marker and reloads its forecast with a
	 * background task.
	 */
	public static void refreshCity(City city) {
		// The old marker is removed first so that the marker added after the reload does not sit
		// on top of it.
		if (city.marker != null) {
			city.marker.remove();
			city.marker = null;
		}

		LoadSingleCityForecastTask cityForecastLoader = new LoadSingleCityForecastTask();
		cityForecastLoader.execute(city);
	}

	/*
	 * Shows a toast for the message key given in msg.obj.
	 */
	public static Handler handleToast = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cancelling the previous toast keeps only the newest message on screen.
			if (toast != null) {
				toast.cancel();
			}
			if (((String) msg.obj).equals("no_connection")) {
				toast = Toast.makeText(currentInstance,
						currentInstance.getResources().getText(R.string.no_connection), Toast.LENGTH_LONG);
			} else if (((String) msg.obj).equals("forecast_load_failed")) {
				toast = Toast.makeText(currentInstance,
						currentInstance.getResources().getText(R.string.not_found).toString().trim() + " " + failedCity.name, Toast.LENGTH_LONG);
				
			} else if (((String) msg.obj).equals("no_place_for_current_area")) {
				toast = Toast.makeText(currentInstance,
						currentInstance.getResources().getText(R.string.no_place_for_current_area).toString().trim(), Toast.LENGTH_LONG);
			}

			// Show toast on top of screen
			toast.setGravity(Gravity.TOP, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		}
	};

	public static Handler handleMapAnimation = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	public static Handler getZoomLevelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Do additional handling in main thread. Does not block for long
			// time.
			WeatherMapActivity.zoomLevel = mMap.getCameraPosition().zoom;
		}
	};

	public static Handler addMarkerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Do additional handling in main thread. Does not block for long
			// time.

			City city = ((City) msg.obj);
			// Replaces any earlier marker for the city with one built from its current bitmap. The
			// anchor (0.5, 1.0) puts the bitmap's bottom centre on the coordinate.
			LatLng location = new LatLng(city.lat, city.lng);
			if (city.marker != null) {
				city.marker.remove();
				city.marker = null;
			}

			city.marker = mMap.addMarker(new MarkerOptions()
					.position(location)
					.icon(BitmapDescriptorFactory.fromBitmap(city.bmp))
					.anchor(0.5f, 1.0f));
		}
	};

	/**
	 * Clears every marker and takes the current camera centre, region and zoom as the new query
	 * area. If a loader already exists it only sets reload. Otherwise it starts a new loader on
	 * the UI thread, so it can be called from any thread.
	 */
	public static void refreshMapView() {

		// Redraw all point markers
		mMap.clear();

		LatLng latlng = mMap.getCameraPosition().target;

		myLatitude = latlng.latitude;
		myLongitude = latlng.longitude;
		WeatherMapActivity.visibleRegion = mMap.getProjection()
				.getVisibleRegion();
		WeatherMapActivity.zoomLevel = mMap.getCameraPosition().zoom;

		if (WeatherMapActivity.forecastLoader != null) {
			WeatherMapActivity.reload = true;
		} else {

			WeatherMapActivity.currentInstance.runOnUiThread(new Runnable() {
				public void run() {

					WeatherMapActivity.forecastLoader = new ForecastLoader();
					WeatherMapActivity.forecastLoader.execute("");
				}
			});
		}
	}

	/**
	 * Publishes the city through LocationHelper for the main screen. The country code is turned
	 * into a name through CountryMap.
	 */
	public void backToMainActivity(City city) {
		LocationHelper.newCity = city.name;
		LocationHelper.newCountry = CountryMap.codeToName.get(city.countryCode);

		String tempUrl = city.yrUrl;
		// The state is the segment just after the country, with underscores turned into spaces.
		// For ".../place/Finland/Uusimaa/Espoo~123/forecast.xml" this gives "Uusimaa".
		int begin = tempUrl.indexOf("/", tempUrl.indexOf("place/") + 6) + 1;
		int end = tempUrl.indexOf("/", begin);
		String tempState = tempUrl.substring(begin, end);
		tempState = tempState.replace("_", " ");
		LocationHelper.newState = tempState;

		LocationHelper.translateLocation(LocationHelper.newCity,
				LocationHelper.newState, LocationHelper.newCountry,
				currentInstance);

		// The URL is set after translateLocation, so it is the city's own forecast URL.
		LocationHelper.newUrl = city.yrUrl;

		// Store the latest location for the widget
		LocationData latestLocationData = new LocationData();
		latestLocationData.city = LocationHelper.newCity;
		latestLocationData.state = LocationHelper.newState;
		latestLocationData.country = LocationHelper.newCountry;
		latestLocationData.url = LocationHelper.newUrl;
		latestLocationData.context = this;
		WidgetPrefs prefs = new WidgetPrefs(WeatherMapActivity.currentInstance.getResources());
		prefs.storeLatestLocation(latestLocationData);

		// Tells the main screen to reload when it returns to the front.
		AWeatherFc.refresh = true;

		finish();
	}

	/**
	 * Returns the MD5 of the text as 32 lowercase hex digits, or null if MD5 is unavailable.
	 */
	private static String generateHash(String plaintext) {
		String hashtext = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(plaintext.getBytes());
			byte[] digest = md.digest();
			BigInteger bigInt = new BigInteger(1, digest);
			hashtext = bigInt.toString(16);
			// BigInteger drops leading zeros, so a digest starting with byte 0x0a gives 31 digits,
			// and one "0" is put back.
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
		} catch (NoSuchAlgorithmException e) {
			TrackerHelper.trackEvent("exception","generateHash", TrackerHelper.getExceptionMessage(e), 1);
		}

		return hashtext;
	}

}
