package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * My locations, from the main screen's menu or a long press, and the saved state it rests on.
 * The other menu jobs' tests use the helpers here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyLocationsTest {

	static final String HELSINKI = "Finland*Uusimaa*Helsinki|http://www.yr.no/place/Finland/Uusimaa/Helsinki/Helsinki~658225/forecast.xml";
	static final String FIXED = "Save current location as default / Add current location / ";

	/** The main screen near Oslo, started as Android starts it, once its loads are in. */
	static ActivityController<AWeatherFc> startMain() {
		AppSupport.startAt(59.91, 10.75);
		ActivityController<AWeatherFc> run = Robolectric.buildActivity(AWeatherFc.class).setup();
		loadsDone(run.get());
		return run;
	}

	/** Waits until the location thread and the forecast loads queued so far have run and shown. */
	static void loadsDone(AWeatherFc main) {
		AppSupport.waitUntil("the location thread", () -> !main.resolveLocationThread.isAlive());
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		AppSupport.waitUntil("the queued loads", () -> queued.getCount() == 0);
		AppSupport.waitUntil("the main list", () -> main.getListAdapter() != null);
	}

	/** Picks a menu item through the main screen's own menu and handler; returns what it started. */
	static Intent menu(AWeatherFc main, int id) {
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(id));
		return shadowOf(main).getNextStartedActivity();
	}

	/** Lets a frame pass, so a dialog just shown is on screen. */
	static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static String title(AWeatherFc main) {
		return String.valueOf(main.getSupportActionBar().getTitle());
	}

	static MyLocations openMyLocations(AWeatherFc main) {
		return Robolectric.buildActivity(MyLocations.class, menu(main, R.id.my_locations)).setup().get();
	}

	static String rows(ListActivity screen) {
		ListAdapter adapter = screen.getListView().getAdapter();
		String rows = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			rows += (i > 0 ? " / " : "") + adapter.getItem(i);
		}
		return rows;
	}

	static void tap(ListActivity screen, int position) {
		shadowOf(screen.getListView()).performItemClick(position);
	}

	@Test
	public void myLocationsJob() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences saved = app.getSharedPreferences("WeatherFaster", Context.MODE_PRIVATE);
		saved.edit().putString("bookmarks", HELSINKI + "|").commit();
		ActivityController<AWeatherFc> run = startMain();
		AWeatherFc main = run.get();
		assertEquals("Oslo, Norway", title(main));

		// a long press on today's panel opens it too
		long now = SystemClock.uptimeMillis();
		AWeatherFc.todayLabel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		frame();
		assertEquals(MyLocations.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		MyLocations places = openMyLocations(main);
		assertEquals(FIXED + "Helsinki, Finland", rows(places));

		// "add" bookmarks the current place, once
		tap(places, 1);
		assertTrue(places.isFinishing());
		tap(openMyLocations(main), 1);
		assertEquals(FIXED + "Helsinki, Finland / Oslo, Norway", rows(openMyLocations(main)));
		String bookmarks = saved.getString("bookmarks", "");
		assertTrue(bookmarks, bookmarks.startsWith(HELSINKI + "|") && bookmarks.endsWith("/Oslo/forecast.xml|"));

		// "save as default" keeps the place: autolocation goes off
		tap(openMyLocations(main), 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoLocate", true));

		// a bookmark loads its forecast into the main screen, named in the title
		tap(openMyLocations(main), 2);
		loadsDone(main);
		assertEquals("Helsinki, Finland", title(main));
		assertEquals("Helsinki", LocationHelper.city);

		// the context menu's delete (a long press on the row) removes a bookmark
		MyLocations list = openMyLocations(main);
		frame();
		list.getListView().getChildAt(3).performLongClick();
		frame();
		AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete", String.valueOf(contextMenu.getListView().getAdapter().getItem(0)));
		shadowOf(contextMenu.getListView()).performItemClick(0);
		assertEquals(FIXED + "Helsinki, Finland", rows(list));
		assertEquals(HELSINKI + "|", saved.getString("bookmarks", ""));

		// a restart (no bookmarks in memory) reads them back and shows the default place
		run.pause().stop().destroy();
		MyLocations.bookmarkList = new ArrayList<String>();
		AWeatherFc again = Robolectric.buildActivity(AWeatherFc.class).setup().get();
		loadsDone(again);
		assertEquals("Helsinki, Finland", title(again));
		assertEquals(FIXED + "Helsinki, Finland", rows(openMyLocations(again)));
	}

	/**
	 * What AWeatherFc keeps between runs: bookmarks and urls as flat key|value pairs, the newest
	 * 50 urls, the unit system from the locale until one is chosen.
	 */
	@Test
	public void savedStateReadsBack() {
		Context app = RuntimeEnvironment.getApplication();
		AWeatherFc.aWeatherFcInstance = null;
		AWeatherFc.widgetId = -1;
		SharedPreferences saved = app.getSharedPreferences("WeatherFaster", Context.MODE_PRIVATE);
		saved.edit().putString("bookmarks", "Norway*Oslo*Oslo|u1|Sweden*Stockholm|u2|")
				.putString("urls", "k1|v1|k2|v2|").commit();
		AWeatherFc.loadSharedPreferencesPlain(app);
		assertEquals(Arrays.asList("Norway*Oslo*Oslo|u1", "Sweden*Stockholm|u2"), MyLocations.bookmarkList);
		assertEquals("{k1=v1, k2=v2}", LocationData.urlMap.toString());

		// 2 + 55 urls are saved: the newest 50 read back, in order
		for (int i = 0; i < 55; i++) {
			LocationData.urlMap.put("key" + i, "url" + i);
		}
		AWeatherFc.saveSharedPreferences(app);
		AWeatherFc.loadSharedPreferencesPlain(app);
		assertEquals(50, LocationData.urlMap.size());
		assertEquals("key5", LocationData.urlMap.keySet().iterator().next());
		assertEquals("url54", LocationData.urlMap.get("key54"));

		// no unit system chosen: en_US gets USA, any other locale METRIC1; a chosen one stays
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			AWeatherFc.loadSharedPreferencesPlain(app);
			assertEquals("USA", Forecast.unitSystem);
			Locale.setDefault(Locale.UK);
			AWeatherFc.loadSharedPreferencesPlain(app);
			assertEquals("METRIC1", Forecast.unitSystem);
			settings.edit().putString("unitSystem", "BRITISH").commit();
			AWeatherFc.loadSharedPreferencesPlain(app);
			assertEquals("BRITISH", Forecast.unitSystem);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
