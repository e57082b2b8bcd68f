package com.zennetor.android.weather.aweathermap.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WeatherServer;

/** When a forecast is loaded again, and how a place is picked from yr.no's search results. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The shown place, and the place wanted the same. */
	private static void showing(String city, String state, String country) {
		LocationHelper.city = LocationHelper.newCity = city;
		LocationHelper.state = LocationHelper.newState = state;
		LocationHelper.country = LocationHelper.newCountry = country;
		LocationHelper.newUrl = null;
	}

	/** Refreshes a forecast loaded the given milliseconds ago; its files read "cached". */
	private LocationData refreshed(long age, String missing72h) {
		LocationData data = new LocationData();
		data.forecastXml = "cached";
		data.forecast72hXml = missing72h;
		data.lastUpdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - age));
		Forecast.forecastData = data;
		Forecast.refresh(false, context, data);
		return data;
	}

	private static void assertReloaded(String place, LocationData data) {
		assertFalse(Forecast.forecastNotFound);
		assertTrue(data.forecastXml, data.forecastXml.contains(place));
		assertTrue(data.forecast72hXml.contains(place));
		assertTrue(Math.abs(Parser.parseYrDateTime(data.lastUpdate).getTimeInMillis() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void aForecastIsLoadedAgainOnlyWhenStaleMissingOrMoved() {
		WeatherServer.start();
		Forecast.unitSystem = "METRIC1";
		LocationData.urlMap = new LinkedHashMap<String, String>();
		LocationData.urlMap.put("Norway*Oslo*Oslo", "http://www.yr.no/place/Norway/Oslo/Oslo/Oslo/forecast.xml");
		showing("Oslo", "Oslo", "Norway");
		assertEquals("cached", refreshed(0, "cached").forecastXml);
		assertEquals("cached", refreshed(Forecast.CACHE_TIME - 60000, "cached").forecastXml);
		assertReloaded("<name>Oslo</name>", refreshed(Forecast.CACHE_TIME + 60000, "cached"));
		assertReloaded("<name>Oslo</name>", refreshed(0, ""));

		// Another city: found by a search on yr.no, and then the shown place.
		LocationHelper.newCity = "Bergen";
		LocationHelper.newState = "Hordaland";
		assertReloaded("<name>Bergen</name>", refreshed(0, "cached"));
		assertEquals("Bergen", LocationHelper.city);

		// The same name in another country.
		showing("Birmingham", "England", "United Kingdom");
		LocationHelper.newCountry = "United States";
		LocationHelper.newState = "Alabama";
		assertReloaded("<country>United States</country>", refreshed(0, "cached"));

		// A URL handed on (a tapped result, a located place) is loaded once; one yr.no no longer
		// serves is replaced by a search for the place's name.
		showing("Oslo", "Oslo", "Norway");
		LocationHelper.newUrl = "http://www.yr.no/place/Finland/Uusimaa/Espoo/Espoo~660129/forecast.xml";
		assertReloaded("<name>Espoo</name>", refreshed(0, "cached"));
		assertNull(LocationHelper.newUrl);
		String gone = "http://www.yr.no/place/Norway/Oslo/Gone/forecast.xml";
		LocationHelper.newUrl = gone;
		assertReloaded("<name>Oslo</name>", refreshed(0, "cached"));
		// with that one search used, a URL that fails again is not found
		Forecast.executeForecastLoading(gone, context, new LocationData());
		assertTrue(Forecast.forecastNotFound);

		// A place yr.no does not know: not found, the old forecast stays.
		LocationHelper.newCity = "Atlantis";
		assertEquals("cached", refreshed(0, "cached").forecastXml);
		assertTrue(Forecast.forecastNotFound);
		assertEquals("Oslo", LocationHelper.city);
	}

	@Test
	public void searchResultsAndTheirMatchToCityStateAndCountry() {
		WeatherServer.start();
		LocationHelper.newCity = "Birmingham";
		assertTrue(Forecast.searchPlacesFromYrNo(context));
		assertEquals(Arrays.asList("/place/United_Kingdom/England/Birmingham~2655603/",
				"/place/United_States/Alabama/Birmingham~4049979/"), Forecast.originalUrlList);
		// The country, and the state when given, must start the path.
		assertMatch("Birmingham", null, "United States", "United_States/Alabama/Birmingham~4049979");
		assertMatch("Birmingham", "England", "United Kingdom", "United_Kingdom/England/Birmingham~2655603");
		assertEquals(Forecast.tempUrl, LocationData.urlMap.get("United Kingdom*England*Birmingham"));
		assertMatch("Birmingham", "England", "United States", null);
		assertMatch("Berlin", null, "United States", null);

		// A name with a space; the place's own spelling is taken from the URL.
		LocationHelper.newCity = "New York";
		assertTrue(Forecast.searchPlacesFromYrNo(context));
		assertMatch("new york", null, "united states", "United_States/New_York/New_York~5128581");
		assertEquals("New York, United States", LocationHelper.newCity + ", " + LocationHelper.newCountry);

		// A smaller place in a municipality of that name is not the municipality.
		LocationHelper.newCity = "Jessheim";
		assertTrue(Forecast.searchPlacesFromYrNo(context));
		assertMatch("Ullensaker", null, "Norway", null);
		assertMatch("Jessheim", null, "Norway", "Norway/Akershus/Ullensaker/Jessheim");

		LocationHelper.newCity = "Atlantis";
		assertFalse(Forecast.searchPlacesFromYrNo(context));
		assertTrue(Forecast.originalUrlList.isEmpty());
	}

	private static void assertMatch(String city, String state, String country, String url) {
		LocationHelper.newCity = city;
		LocationHelper.newState = state;
		LocationHelper.newCountry = country;
		Forecast.urlFound = false;
		Forecast.tempUrl = null;
		Forecast.parseForecastYrUrl();
		assertEquals(url != null, Forecast.urlFound);
		assertEquals(url == null ? null : "http://www.yr.no/place/" + url + "/forecast.xml", Forecast.tempUrl);
	}
}
