package com.zennetor.android.weather.aweathermap.pojo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;

import com.zennetor.android.weather.AWeatherFc;
import com.zennetor.android.weather.LocationInput;

import java.util.List;

public class LocationHelper {
	// Keep one city and country from previous successfull fetch to preserve
	// functionality if geocoder fails
	public static String latestCity;
	public static String latestCountry;
	public static String latestState;
	public static String city;
	public static String newCity;
	public static String state;
	public static String newState;
	public static String country;
	public static String newCountry;
	public static String translatedPlaceName;
	public static Geocoder gcdUK;
	public static String locationProvider = LocationManager.NETWORK_PROVIDER;
	// How many times is location acquisition retried...
	public static final int AUTOLOCATE_RESUME_TIMES = 5;
	// Autolocated place by GPS or wifi derived location
	public static boolean autoLocate = true;
	// Resolve by the GPS provider instead of locationProvider
	public static boolean useGps = false;
	// Main locationRequestCounter
	private static int locationRequestCounter;
	// Widget locationRequestCounter
	public static int widgetLocationRequestCounter;
	// Current location URL derived from coordinates
	public static String newUrl;
	public static Location currentBestLocation;
	// Location manager to handle updates
	public static LocationManager locationManager;
	// Time difference after which a location counts as significantly newer
	// or older
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	// Base URL for yr.no place forecasts
	private static final String YR_PREFIX = "http://www.yr.no/place/";
	// Listener for location updates
	public static LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			// Called when a new location is found by the network location
			// provider.
			if (isBetterLocation(location, currentBestLocation)) {
				if (location != null) {
					boolean success = updateLocation(location, AWeatherFc.aWeatherFcInstance);
					if (success) {
						// Updates are removed only after a successful update. A failed geocode
						// keeps the listener registered, so the next fix retries.
						locationManager.removeUpdates(locationListener);
					}
				}
			}
		}

		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
		}

		public void onProviderEnabled(final String provider) {
		}

		public void onProviderDisabled(final String provider) {
		}
	};

	public static void resolveLocation(final boolean useGps) {
		if (LocationHelper.autoLocate) {
			locationManager = (LocationManager) AWeatherFc.aWeatherFcInstance
					.getSystemService(Context.LOCATION_SERVICE);
			// Resetting here gives each resolve its own retry budget in updateLocation.
			locationRequestCounter = 0;
			AWeatherFc.aWeatherFcInstance.runOnUiThread(new Runnable() {
				public void run() {
					// Register the listener with the Location Manager to receive
					// location updates
					locationManager.requestLocationUpdates(
							useGps ? LocationManager.GPS_PROVIDER : LocationHelper.locationProvider, 0l, 0f,
							locationListener);
				}
			});
		}
	}

	/**
	 * Returns true when the first argument should replace the current best fix. A fix more than
	 * TWO_MINUTES (120000 ms) newer always wins and one more than that older always loses. For
	 * example, a delta of 150000 ms returns true before accuracy is compared.
	 */
	public static boolean isBetterLocation(final Location location,
			final Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Accuracy is in meters, so a fix more than 200 m less accurate only counts as better by
		// the first two rules, never by the same-provider rule.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());
		boolean isBetter = false;
		if (isMoreAccurate) {
			isBetter = true;
		} else if (isNewer && !isLessAccurate) {
			isBetter = true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			isBetter = true;
		}
		return isBetter;
	}

	public static boolean isSameProvider(final String provider1,
			final String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	// Called after new location is received by onLocationChanged
	public static boolean updateLocation(final Location location, final Context context) {
		boolean returnValue = true;
		// Store new location as best location
		currentBestLocation = location;
		// first try custom geoname server
		newUrl = resolveNearestPlace(location, context);
		if (newUrl != null) {
			translateLocation(newCity, newState, newCountry, context);
		}
		// If geoname nearby coords resolve failed, try google geocoder
		if (newUrl == null) {
			try {
				List<Address> addresses = gcdUK.getFromLocation(
						location.getLatitude(), location.getLongitude(), 5);
				newCountry = resolveCountryFromAddresses(addresses);
				newCity = resolveCityFromAddresses(addresses);
				translateLocation(newCity, newState, newCountry, context);
				if (newCity == null) {
					TrackerHelper
							.trackEvent("GeocoderError", "MissingCity",
									location.getLatitude() + ","
											+ location.getLongitude(), 1);
				}
				if (newCountry == null) {
					TrackerHelper
							.trackEvent("GeocoderError", "MissingCountry",
									location.getLatitude() + ","
											+ location.getLongitude(), 1);
				}
			} catch (Exception ex) {
				// If GPS geocoding fails, notify user, but get
				// data for previous known location
				if (locationRequestCounter > AUTOLOCATE_RESUME_TIMES) {
					TrackerHelper.trackEvent("exception", "updateLocation",
							TrackerHelper.getExceptionMessage(ex), 1);
					// If location input screen is not displayed
					// show error
					if (!LocationInput.open) {
						Message msg = new Message();
						msg.obj = "geocoding_error";
						AWeatherFc.aWeatherFcInstance.handleToast
								.sendMessage(msg);
						// Set location back to default
						city = latestCity;
						country = latestCountry;
						// Recreate location dialog with default settings
						AWeatherFc.aWeatherFcInstance.createLocationDialog();
					}
					// Giving up counts as success so the caller removes the listener.
					returnValue = true;
				} else {
					locationRequestCounter++;
					returnValue = false;
				}
			}
		}
		return returnValue;
	}

	private static String resolveNearestPlace(final Location location, final Context context) {
		String newUrl = null;
		if (location != null) {
			String queryString = "a1=" + location.getLatitude() + "&a2="
					+ location.getLongitude() + "&h=" + AWeatherFc.hash;
			String url = "http://geonames.example:8080/geonamesServer/nl"
					+ "?" + queryString;
			try {
				String response = HttpHelper.executeHttpGet(url,
						context);
				newUrl = parseOwnGeocoder(response);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return newUrl;
	}

	/**
	 * Expects exactly six pipe-separated fields; any other count returns null. Field 0 must be an
	 * integer and field 5 must be at least two characters long, otherwise an exception is thrown
	 * and resolveNearestPlace catches it. newCity and newCountry are set as a side effect, and
	 * newCountry is null for codes missing from CountryMap.
	 */
	private static String parseOwnGeocoder(final String oneCity) {
		String[] fields = oneCity.split("\\|");
		String newUrl = null;
		if (fields.length == 6) {
			int geonameid = Integer.parseInt(fields[0]);
			String name = fields[1];
			newCity = name;
			String countryCode = fields[5].substring(0, 2);
			newCountry = CountryMap.codeToName.get(countryCode);
			String tempUrl = fields[4];
			if (tempUrl.contains("forecast.xml")) {
				newUrl = tempUrl;
			} else {
				newUrl = YR_PREFIX + tempUrl + "/" + name;
				if (countryCode != null && !countryCode.equalsIgnoreCase("NO")) {
					newUrl = newUrl + "~" + geonameid;
				}
				newUrl = newUrl + "/forecast.xml";
			}
			newUrl = newUrl.replaceAll("\\s", "%20");
		}
		return newUrl;
	}

	public static void translateLocation(final String city, final String state,
			final String country, final Context context) {
		// Try get translated place name from database
		translatedPlaceName = Translator.translateLocationToDefaultLanguage(
				city, state, country, context);
		// If place is not found in database
		if (translatedPlaceName == null) {
			// Fallback label, for example "Oslo, Norway", or the bare city when the country is
			// null or empty.
			if (country != null && country.length() > 0) {
				translatedPlaceName = city + ", " + country;
			} else {
				translatedPlaceName = city;
			}
		}
	}

	public static String resolveCountryFromAddresses(
			final List<Address> addresses) {
		String country = null;
		// An empty list returns null. At most the first five addresses are checked.
		if (addresses.size() > 0) {
			Address userAddress = addresses.get(0);
			country = userAddress.getCountryName();
		}
		// If country is not found
		int i = 0;
		while (country == null && i < 5 && i < addresses.size()) {
			country = addresses.get(i).getCountryName();
			i++;
		}
		return country;
	}

	public static String resolveStateFromAddresses(
			final List<Address> addresses) {
		String state = null;
		int i = 0;
		while (state == null && i < 5 && i < addresses.size()) {
			state = addresses.get(i).getAdminArea();
			i++;
		}
		return state;
	}

	public static String resolveCityFromAddresses(final List<Address> addresses) {
		String city = null;
		if (addresses.size() > 0) {
			Address userAddress = addresses.get(0);
			city = userAddress.getLocality();
		}
		// If city is not found, try with subadmin area
		int i = 0;
		while (city == null && i < 5 && i < addresses.size()) {
			city = addresses.get(i).getSubAdminArea();
			i++;
		}
		// Or use feature-name, if above exceptional
		// measures fail to find adequate data
		i = 0;
		while (city == null && i < 5 && i < addresses.size()) {
			city = addresses.get(i).getFeatureName();
			try {
				Integer.parseInt(city);
				city = null;
			} catch (Exception ex) {
				i = 5;
			}
			i++;
		}
		return city;
	}

	public static String resolvePlaceFromAddresses(final List<Address> addresses) {
		String place = null;
		int i = 0;
		// Try to extract feature name
		while (place == null && i < 5 && i < addresses.size()) {
			place = addresses.get(i).getFeatureName();
			i++;
		}
		// If place is not found, try with subadmin area
		i = 0;
		while (place == null && i < 5 && i < addresses.size()) {
			place = addresses.get(i).getSubAdminArea();
			try {
				Integer.parseInt(place);
				place = null;
			} catch (Exception ex) {
				i = 5;
			}
			i++;
		}
		return place;
	}

	/*
	 * Updates location for widget
	 */
	public static boolean updateLocationForWidget(final Location location) {
		boolean returnValue = true;
		// Store new location as best location
		currentBestLocation = location;
		// first try custom geoname server
		newUrl = resolveNearestPlace(location, AWeatherFc.aWeatherFcInstance);
		if (newUrl != null) {
			translateLocation(newCity, newState, newCountry, AWeatherFc.aWeatherFcInstance);
		}
		// If geoname nearby coords resolve failed, try google geocoder
		if (newUrl == null) {
			try {
				List<Address> addresses = gcdUK.getFromLocation(
						location.getLatitude(), location.getLongitude(), 5);
				newCountry = resolveCountryFromAddresses(addresses);
				newCity = resolveCityFromAddresses(addresses);
				translatedPlaceName = null;
				if (translatedPlaceName == null) {
					if (newCountry != null && newCountry.length() > 0) {
						translatedPlaceName = newCity + ", " + newCountry;
					} else {
						translatedPlaceName = newCity;
					}
				}
			} catch (Exception ex) {
				// If geocoding fails, retry a limited number of times
				if (widgetLocationRequestCounter > AUTOLOCATE_RESUME_TIMES) {
					returnValue = true;
				} else {
					widgetLocationRequestCounter++;
					returnValue = false;
				}
			}
		}
		return returnValue;
	}
}
