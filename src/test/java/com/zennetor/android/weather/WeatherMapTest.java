package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zennetor.android.weather.aweathermap.Cache;
import com.zennetor.android.weather.aweathermap.MapForecast;
import com.zennetor.android.weather.aweathermap.helpers.Parser;
import com.zennetor.android.weather.aweathermap.pojo.City;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.ForecastForTimeInterval;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The map tab: places of the visible box from the place server (gd), name and forecast
 * balloons, marker taps, its menu; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherMapTest {

	private ActivityController<AWeatherFc> mainCtl;

	/** The main screen near Oslo (3 forecast days, 2 forecasts, 4 places), then its map tab. */
	private WeatherMapActivity openMap() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forecastdays", "3")
				.putString("placesnumber", "2").putString("existinglocations", "4").commit();
		AppSupport.startAt(59.91, 10.75);
		mainCtl = Robolectric.buildActivity(AWeatherFc.class).setup();
		AWeatherFc main = mainCtl.get();
		AppSupport.waitUntil("the forecast", () -> main.getListAdapter() != null
				&& main.getListAdapter().getCount() > 0);
		main.getSupportActionBar().getTabAt(3).select();
		mainCtl.pause().stop();
		WeatherMapActivity map = Robolectric.buildActivity(WeatherMapActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// the map waits a second for the location before it loads
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForPlaces();
		return map;
	}

	private static void waitForPlaces() {
		AppSupport.waitUntil("the places", () -> WeatherMapActivity.forecastLoader == null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertOnMap(City city) {
		assertTrue(city.name, WeatherMapActivity.mMap.getMarkers().contains(city.marker));
	}

	@Test
	public void mapJob() throws Exception {
		WeatherMapActivity map = openMap();
		GoogleMap gmap = WeatherMapActivity.mMap;
		assertEquals(59.91, gmap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(10.75, gmap.getCameraPosition().target.longitude, 1e-9);
		assertEquals(9, gmap.getCameraPosition().zoom, 0);
		List<City> cities = WeatherMapActivity.cityList;
		assertEquals(4, cities.size());
		assertEquals(4, gmap.getMarkers().size());
		for (int i = 0; i < 4; i++) {
			City city = cities.get(i);
			assertOnMap(city);
			// forecast balloons: name and 3 days (rows and icons) for the first 2 places
			assertEquals(city.name, i < 2, city.forecastMarker);
			assertEquals(city.name, i < 2 ? 150 : 30, city.bmp.getHeight());
		}

		// a tap on a name balloon loads that forecast and redraws it
		City named = cities.get(2);
		assertTrue(gmap.performMarkerClick(named.marker));
		AppSupport.waitUntil("its forecast balloon", () -> named.marker != null && named.forecastMarker);
		assertOnMap(named);
		assertEquals(4, gmap.getMarkers().size());
		AppSupport.screenshot(map, "target/map.png");

		// refresh view: the places where the camera is now
		MenuBuilder menu = new MenuBuilder(map);
		map.onCreateOptionsMenu(menu);
		gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60.2, 24.9), 9));
		map.onOptionsItemSelected(menu.findItem(R.id.map_refresh_view));
		waitForPlaces();
		LatLngBounds box = WeatherMapActivity.visibleRegion.latLngBounds;
		assertEquals("Helsinki", cities.get(0).name);
		for (City city : cities) {
			assertOnMap(city);
			assertTrue(city.name, city.lat > box.southwest.latitude && city.lat < box.northeast.latitude
					&& city.lng > box.southwest.longitude && city.lng < box.northeast.longitude);
		}
		// an empty box
		gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 9));
		map.onOptionsItemSelected(menu.findItem(R.id.map_refresh_view));
		waitForPlaces();
		assertEquals(map.getString(R.string.no_place_for_current_area), ShadowToast.getTextOfLatestToast());
		assertEquals(0, gmap.getMarkers().size());

		// autolocate: back to the device
		map.onOptionsItemSelected(menu.findItem(R.id.map_autolocate));
		waitForPlaces();
		assertEquals(59.91, gmap.getCameraPosition().target.latitude, 1e-9);
		assertEquals("Oslo", cities.get(0).name);

		// a tap on a forecast balloon takes that place to the main screen
		City chosen = cities.get(1);
		assertTrue(chosen.forecastMarker);
		gmap.performMarkerClick(chosen.marker);
		assertTrue(map.isFinishing());
		mainCtl.restart().resume();
		AWeatherFc main = mainCtl.get();
		AppSupport.waitUntil("its forecast", () -> Forecast.forecastData.forecastXml
				.contains("<name>" + chosen.name + "</name>"));
		AppSupport.waitUntil("its title", () -> main.getSupportActionBar().getTitle().toString()
				.startsWith(chosen.name));
	}

	@Test
	public void placesFromGeoServer() {
		WeatherMapActivity map = openMap();
		WeatherMapActivity.maxForecasts = 1;
		WeatherMapActivity.maxLocations = 3;
		// corners given the wrong way round
		WeatherMapActivity.getPlacesFromGeoServer(60.1, 24.5, 60.4, 25.2);
		List<City> cities = WeatherMapActivity.cityList;
		assertEquals(3, cities.size());
		City helsinki = cities.get(0);
		assertEquals(658225, helsinki.geonameid);
		assertEquals("FI", helsinki.countryCode);
		assertEquals(60.16952, helsinki.lat, 1e-9);
		assertEquals(24.93545, helsinki.lng, 1e-9);
		// outside Norway the geonameid joins the name
		assertEquals("http://www.yr.no/place/Finland/Uusimaa/Helsinki/Helsinki~658225/forecast.xml", helsinki.yrUrl);
		assertTrue(helsinki.showForecast);
		assertFalse(cities.get(1).showForecast);
		assertFalse(cities.get(2).showForecast);

		WeatherMapActivity.getPlacesFromGeoServer(60, 10.8, 59.85, 10.7);
		assertEquals("http://www.yr.no/place/Norway/Oslo/Oslo/Oslo/forecast.xml", cities.get(0).yrUrl);
		// taken to the main screen, a place named like its county has that county as its state
		map.backToMainActivity(cities.get(0));
		assertEquals("Oslo", LocationHelper.newState);
		WeatherMapActivity.getPlacesFromGeoServer(41, -73.5, 40.5, -74.5);
		assertEquals(1, cities.size());
		assertEquals("http://www.yr.no/place/United_States/New_York/New%20York~5128581/forecast.xml",
				cities.get(0).yrUrl);
	}

	private static String period(String from, String to, int temperature, String symbol) {
		return "<time from=\"" + from + ":00:00\" to=\"" + to + ":00:00\"><symbol number=\""
				+ Integer.parseInt(symbol.substring(0, 2)) + "\" var=\"" + symbol + "\" />"
				+ "<precipitation value=\"0.0\" /><windSpeed mps=\"3.0\" />"
				+ "<temperature unit=\"celsius\" value=\"" + temperature + "\" /></time>";
	}

	@Test
	public void dayRows() {
		MapForecast.forecastXml = "<weatherdata><forecast><tabular>"
				+ period("2026-01-10T00", "2026-01-10T06", 9, "01n")
				+ period("2026-01-10T06", "2026-01-10T12", 3, "03d")
				+ period("2026-01-10T12", "2026-01-10T18", 5, "02d")
				+ period("2026-01-10T18", "2026-01-11T00", 2, "04")
				+ period("2026-01-11T00", "2026-01-11T06", 1, "01n")
				+ period("2026-01-11T06", "2026-01-11T12", -4, "13")
				+ period("2026-01-12T00", "2026-01-12T06", 0, "01n")
				+ "</tabular></forecast></weatherdata>";
		City city = new City();
		Forecast.unitSystem = "METRIC1";
		Parser.parseForecastIntoMainList(city);
		// one row a finished day: its daylight maximum (not the warmer night) with that symbol
		assertEquals(2, city.forecastMainList.size());
		ForecastForTimeInterval day = city.forecastMainList.get(0);
		assertEquals("10.01\n5\u00b0C\n", day.dailyDetailsString);
		assertEquals("d2", day.symbol);
		assertEquals("11.01\n-4\u00b0C\n", city.forecastMainList.get(1).dailyDetailsString);
		assertEquals("n13", city.forecastMainList.get(1).symbol);

		Forecast.unitSystem = "USA";
		Parser.parseForecastIntoMainList(city);
		assertEquals(2, city.forecastMainList.size());
		assertEquals("10.01\n41\u00b0F\n", city.forecastMainList.get(0).dailyDetailsString);
	}

	@Test
	public void oneReloadTakesNoOtherPlacesForecast() {
		Forecast.unitSystem = "METRIC2";
		String period = period("2026-01-10T06", "2026-01-10T12", 3, "03d");
		// wind from m/s to km/h; the day letter alone
		ForecastForTimeInterval p = Parser.parseTimeElement(period.replace("\"03d\"", "\"d\""));
		assertEquals("d3 10.8 km/h", p.symbol + " " + Parser.oneDecimalFormatter.format(p.windspeed) + " " + p.windspeedUnit);

		// while another place loads, the shared XML (another place's) is not taken for this one
		MapForecast.forecastXml = "<weatherdata><forecast><tabular>" + period
				+ period("2026-01-11T06", "2026-01-11T12", 1, "01d") + "</tabular></forecast></weatherdata>";
		City reloaded = new City();
		reloaded.forecastFound = true;
		MapForecast.loadingForecast = true;
		MapForecast.load(true, RuntimeEnvironment.getApplication(), reloaded);
		MapForecast.loadingForecast = false;
		assertFalse(reloaded.forecastFound);
		assertTrue(reloaded.forecastMainList.isEmpty());
	}

	@Test
	public void forecastCache() {
		AppSupport.startAt(59.91, 10.75);
		Application app = RuntimeEnvironment.getApplication();
		Forecast.unitSystem = "METRIC1";
		Cache.cache.clear();
		Cache.cacheOrder.clear();
		City oslo = new City();
		oslo.geonameid = 3143244;
		oslo.yrUrl = "http://www.yr.no/place/Norway/Oslo/Oslo/Oslo/forecast.xml";
		MapForecast.load(true, app, oslo);
		assertTrue(oslo.forecastFound);
		assertFalse(oslo.forecastMainList.isEmpty());

		// the same place again (here with a URL that finds nothing) comes from the cache
		City again = new City();
		again.geonameid = oslo.geonameid;
		again.yrUrl = "http://www.yr.no/place/Nowhere/Nowhere/Nowhere/forecast.xml";
		MapForecast.load(true, app, again);
		assertTrue(again.forecastFound);
		assertSame(oslo.forecastMainList, again.forecastMainList);

		// another place does not
		City other = new City();
		other.geonameid = 1;
		other.yrUrl = again.yrUrl;
		MapForecast.load(true, app, other);
		assertFalse(other.forecastFound);

		// after 30 minutes the place is loaded anew
		oslo.loadingTime -= 30 * 60 * 1000;
		MapForecast.load(true, app, again);
		assertFalse(again.forecastFound);

		// past MAX_ENTRIES the oldest place is dropped, not the one just loaded
		for (int id = 2; Cache.cacheOrder.size() < Cache.MAX_ENTRIES; id++) {
			City filler = new City();
			filler.geonameid = id;
			Cache.put(filler);
		}
		City newest = new City();
		newest.geonameid = 3161732;
		newest.yrUrl = oslo.yrUrl;
		MapForecast.load(true, app, newest);
		assertTrue(Cache.cache.containsKey(newest.geonameid));
		assertFalse(Cache.cache.containsKey(oslo.geonameid));
	}
}
