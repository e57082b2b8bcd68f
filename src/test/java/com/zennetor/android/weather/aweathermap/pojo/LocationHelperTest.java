package com.zennetor.android.weather.aweathermap.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WeatherServer;

/** Which fix is kept, and how a fix becomes a place: the own place server, else the Geocoder. */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void aFixReplacesTheBestOneWhenNewerOrMoreAccurate() {
		String net = LocationManager.NETWORK_PROVIDER, gps = LocationManager.GPS_PROVIDER;
		long now = System.currentTimeMillis(), minute = 60000;
		Location best = fix(net, now, 100);

		assertTrue(LocationHelper.isBetterLocation(best, null));
		// More than two minutes newer or older decides alone.
		assertTrue(LocationHelper.isBetterLocation(fix(gps, now + 3 * minute, 5000), best));
		assertFalse(LocationHelper.isBetterLocation(fix(net, now - 3 * minute, 1), best));
		// Within two minutes, accuracy decides; a newer fix may be a little less accurate from
		// the same provider only.
		assertTrue(LocationHelper.isBetterLocation(fix(gps, now - minute, 50), best));
		assertTrue(LocationHelper.isBetterLocation(fix(gps, now + minute, 100), best));
		assertTrue(LocationHelper.isBetterLocation(fix(net, now + minute, 300), best));
		assertFalse(LocationHelper.isBetterLocation(fix(gps, now + minute, 300), best));
		assertFalse(LocationHelper.isBetterLocation(fix(net, now + minute, 301), best));
		assertFalse(LocationHelper.isBetterLocation(fix(net, now - minute, 150), best));
	}

	@Test
	public void aFixBecomesThePlaceServersPlaceOrTheGeocodersOne() throws Exception {
		WeatherServer.start();
		Context context = RuntimeEnvironment.getApplication();
		LocationHelper.gcdUK = new Geocoder(context, Locale.UK);

		// Norwegian places have no id in their URL; others have, and spaces are escaped.
		assertPlace(context, 59.91, 10.75, "Oslo, Norway", "Norway/Oslo/Oslo/Oslo");
		assertPlace(context, 60.2, 24.65, "Espoo, Finland", "Finland/Uusimaa/Espoo/Espoo~660129");
		assertPlace(context, 40.7, -74.0, "New York, United States", "United_States/New_York/New%20York~5128581");

		// The place server out of reach: the Geocoder names the place, and yr.no is searched later.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertPlace(context, 60.39, 5.32, "Bergen, Norway", null);
	}

	private static void assertPlace(Context context, double lat, double lng, String place, String url) {
		Location location = fix(LocationManager.NETWORK_PROVIDER, System.currentTimeMillis(), 50);
		location.setLatitude(lat);
		location.setLongitude(lng);
		assertTrue(LocationHelper.updateLocation(location, context));
		assertEquals(location, LocationHelper.currentBestLocation);
		assertEquals(url == null ? null : "http://www.yr.no/place/" + url + "/forecast.xml", LocationHelper.newUrl);
		assertEquals(place, LocationHelper.newCity + ", " + LocationHelper.newCountry);
		assertEquals(place, LocationHelper.translatedPlaceName);
	}
}
