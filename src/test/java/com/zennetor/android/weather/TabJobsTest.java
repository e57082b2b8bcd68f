/*
 * Opens the main screen near Oslo and waits for its forecast and four tabs. It then starts
 * HourByHour and Meteogram from the intents those tabs fire and checks their tabs, rows, colours,
 * wind icons and chart layout. select() clears the record of started activities before each
 * selection, so the intent it returns, or null, belongs to that selection alone. The row tests
 * change the first entry of the static Forecast.forecast72hList in place and rebuild row 0 through
 * the adapter. The parser test feeds Parser.parseForecast48h its own XML, with Forecast.unitSystem
 * deciding the units.
 */
package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.ForecastForTimeInterval;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.Parser;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The tab jobs: the main screen's tabs, HourByHour and Meteogram, each opened from the main
 * screen's tab as a user does, and the rules their rows and chart rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabJobsTest {

	/** The main screen near Oslo once its forecast and its four tabs are in. */
	private static AWeatherFc startMain() {
		// The device is placed near Oslo before the activity is built, so the first forecast is
		// for there.
		AppSupport.startAt(59.91, 10.75);
		AWeatherFc main = Robolectric.buildActivity(AWeatherFc.class).setup().get();
		// Four tabs is part of the condition: tests select tabs 1 to 3 by index.
		AppSupport.waitUntil("the forecast", () -> main.getListAdapter() != null
				&& main.getListAdapter().getCount() > 0
				&& main.getSupportActionBar().getTabCount() == 4);
		return main;
	}

	/** Selects tab i of the activity's action bar; returns the activity it started, or null. */
	private static Intent select(Activity activity, ActionBar bar, int i) {
		shadowOf(activity).clearNextStartedActivities();
		bar.selectTab(bar.getTabAt(i));
		// Null when the selection started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tabsOpenTheirScreens() {
		AWeatherFc main = startMain();
		ActionBar bar = main.getSupportActionBar();
		// Tab order the indices below rely on: 0 daily, 1 hourly, 2 meteogram, 3 map.
		assertEquals("Daily Hourly Meteogram Map", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText()
				+ " " + bar.getTabAt(2).getText() + " " + bar.getTabAt(3).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		// Map first, then meteogram, then hourly; each selection returns its own intent.
		assertEquals(WeatherMapActivity.class.getName(), select(main, bar, 3).getComponent().getClassName());
		Intent meteogram = select(main, bar, 2);
		assertEquals(Meteogram.class.getName(), meteogram.getComponent().getClassName());
		Intent hourly = select(main, bar, 1);
		assertEquals(HourByHour.class.getName(), hourly.getComponent().getClassName());

		// on each screen its own tab is selected and starts nothing; daily goes back to the main screen
		HourByHour hours = Robolectric.buildActivity(HourByHour.class, hourly).setup().get();
		Meteogram chart = Robolectric.buildActivity(Meteogram.class, meteogram).setup().get();
		ActionBar hoursBar = hours.getSupportActionBar();
		ActionBar chartBar = chart.getSupportActionBar();
		assertEquals(1, hoursBar.getSelectedNavigationIndex());
		assertEquals(2, chartBar.getSelectedNavigationIndex());
		// Reselecting a screen's own tab starts nothing.
		assertNull(select(hours, hoursBar, 1));
		assertNull(select(chart, chartBar, 2));
		assertEquals(Meteogram.class.getName(), select(hours, hoursBar, 2).getComponent().getClassName());
		assertEquals(HourByHour.class.getName(), select(chart, chartBar, 1).getComponent().getClassName());
		// Switching between hourly and meteogram starts the other screen but leaves both running.
		assertTrue(!hours.isFinishing() && !chart.isFinishing());
		// The daily tab starts nothing; it ends the screen, which uncovers the main screen.
		assertNull(select(hours, hoursBar, 0));
		assertNull(select(chart, chartBar, 0));
		assertTrue(hours.isFinishing() && chart.isFinishing());
	}

	@Test
	public void hourByHourListsTheHours() throws Exception {
		AWeatherFc main = startMain();
		HourByHour hours = Robolectric.buildActivity(HourByHour.class,
				select(main, main.getSupportActionBar(), 1)).setup().get();
		AppSupport.waitUntil("the rows", () -> hours.getListAdapter() != null);
		assertEquals(LocationHelper.translatedPlaceName, hours.getSupportActionBar().getTitle().toString());
		// 48 hourly rows, and each period starts where the one before ends, so the hours leave no
		// gaps.
		assertEquals(48, hours.getListAdapter().getCount());
		for (int i = 1; i < 48; i++) {
			assertEquals(Forecast.forecast72hList.get(i - 1).toTime.getTimeInMillis(),
					Forecast.forecast72hList.get(i).fromTime.getTimeInMillis());
		}
		View row = hours.getListAdapter().getView(0, null, hours.getListView());
		String when = text(row, R.id.datetime);
		// A weekday name, one more token, then the start and end times joined by " - ".
		assertTrue(when, when.matches("\\w+day \\S+\\W+\\d.* - \\d.*"));
		assertTrue(text(row, R.id.temperature).matches("-?\\d+°[CF]"));
		assertTrue(text(row, R.id.precipitation).matches(".*Precipitation \\d+\\.\\d (mm|in)"));
		assertTrue(text(row, R.id.windspeed).matches("\\d+\\.\\d (mph|m/s|km/h)"));
		assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
		assertTrue(((ImageView) row.findViewById(R.id.windicon)).getDrawable() != null);
		AppSupport.screenshot(hours, "target/hourbyhour.png");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void hourRowsTakeDayNightAndWindDirection() {
		AWeatherFc main = startMain();
		HourByHour hours = Robolectric.buildActivity(HourByHour.class,
				select(main, main.getSupportActionBar(), 1)).setup().get();
		AppSupport.waitUntil("the rows", () -> hours.getListAdapter() != null);
		// The adapter reads this object on each getView, so changing its fields in place shows in
		// the next row built.
		ForecastForTimeInterval period = Forecast.forecast72hList.get(0);
		// background: hours 7..19 are day
		int[][] spans = { { 12, 13 }, { 23, 0 }, { 6, 7 }, { 19, 20 } };
		int[] backgrounds = { Forecast.backgroundColorDay, Forecast.backgroundColorNight,
				Forecast.gradientfromnighttoday, Forecast.gradientfromdaytonight };
		for (int i = 0; i < spans.length; i++) {
			period.fromTime = new GregorianCalendar(2026, 11, 16, spans[i][0], 0);
			period.toTime = new GregorianCalendar(2026, 11, 17, spans[i][1], 0);
			View layout = hours.getListAdapter().getView(0, null, hours.getListView()).findViewById(R.id.rowlayout);
			// Day and night are plain colours compared by value; the two gradients are drawable
			// resources, compared by the id they were loaded from.
			if (i < 2) {
				assertEquals(hours.getResources().getColor(backgrounds[i]),
						((ColorDrawable) layout.getBackground()).getColor());
			} else {
				assertEquals(backgrounds[i], shadowOf(layout.getBackground()).getCreatedFromResId());
			}
		}
		// the wind icon points where the wind blows, to the nearest 15 degrees
		String[] directions = { "225&deg; SW", "170&deg; S", "175&deg; S", "N" };
		int[] icons = { R.drawable.wind45, R.drawable.wind345, R.drawable.wind0, R.drawable.wind180 };
		for (int i = 0; i < directions.length; i++) {
			period.windDirection = directions[i];
			ImageView icon = (ImageView) hours.getListAdapter().getView(0, null, hours.getListView())
					.findViewById(R.id.windicon);
			// The direction is the message, so a failure names the case.
			assertEquals(directions[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void meteogramDrawsAndSwitchesPeriod() throws Exception {
		AWeatherFc main = startMain();
		Meteogram chart = Robolectric.buildActivity(Meteogram.class,
				select(main, main.getSupportActionBar(), 2)).setup().get();
		TextView header = (TextView) chart.findViewById(R.id.meteogramheader);
		// First children of the left scale, the scrolling graph and the right scale containers.
		View units = ((ViewGroup) chart.findViewById(R.id.linearbase)).getChildAt(0);
		View graph = ((ViewGroup) chart.findViewById(R.id.meteoscroll)).getChildAt(0);
		View rainUnits = ((ViewGroup) chart.findViewById(R.id.linearbaseright)).getChildAt(0);
		// the temperature scale shows from the first frame on
		Bitmap bitmap = Bitmap.createBitmap(units.getWidth(), units.getHeight(), Bitmap.Config.ARGB_8888);
		units.draw(new Canvas(bitmap));
		assertTrue("temperature scale drawn", inked(bitmap));
		// both scales start where the grid starts
		int[] at = new int[2];
		// All three must share the same top in the window, or the scales sit off the grid lines.
		graph.getLocationInWindow(at);
		int graphTop = at[1];
		units.getLocationInWindow(at);
		assertEquals(graphTop, at[1]);
		rainUnits.getLocationInWindow(at);
		assertEquals(graphTop, at[1]);

		draw(chart, "target/meteogram-48h.png");
		assertEquals("Meteogram 48h", header.getText().toString());
		// Kept to compare after the switch back, when the same 48 periods must give the same
		// width.
		int width48h = graph.getWidth();
		MenuBuilder menu = new MenuBuilder(chart);
		// The activity fills a MenuBuilder itself, so its own item ids can be selected as a user
		// would.
		chart.onCreateOptionsMenu(menu);
		assertTrue(chart.onOptionsItemSelected(menu.findItem(R.id.met7d)));
		draw(chart, "target/meteogram-7d.png");
		assertEquals("Meteogram 7d", header.getText().toString());
		// After 7d the list holds one entry per <time element in the stored XML; split gives one
		// piece more than there are matches.
		assertEquals(Forecast.forecastData.forecastXml.split("<time").length - 1, Forecast.forecast72hList.size());
		// back to 48h: the chart is laid out for the 48 periods again
		assertTrue(chart.onOptionsItemSelected(menu.findItem(R.id.met48h)));
		draw(chart, "target/meteogram-48h-again.png");
		assertEquals("Meteogram 48h", header.getText().toString());
		// Back at 48h the list is cut to 48 entries again, and the chart's width matches the first
		// layout.
		assertEquals(48, Forecast.forecast72hList.size());
		assertEquals(width48h, ((ViewGroup) chart.findViewById(R.id.meteoscroll)).getChildAt(0).getWidth());
	}

	/** The chart sets its header while it draws: lay it out, draw it, then take the picture. */
	private static void draw(Activity activity, String file) throws Exception {
		AppSupport.waitUntil("layout", () -> true);
		// The first picture draws the chart, which sets the header; the second catches the header
		// it set.
		AppSupport.screenshot(activity, file);
		AppSupport.screenshot(activity, file);
	}

	private static boolean inked(Bitmap bitmap) {
		// Returns at the first non-zero pixel; a fully transparent bitmap gives false.
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (bitmap.getPixel(x, y) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void parseForecast48hReadsThePeriods() {
		// Only run to load the app state; the test then parses its own XML.
		startMain();
		// Two periods: 12 to 13 on 16 December with symbol 01d, and 23 to 0 into 17 December with
		// 16n.
		String xml = "<weatherdata><forecast><tabular>"
				+ period("2026-12-16T12:00:00", "2026-12-16T13:00:00", "01d", "3", "0.4", "225.0", "SW")
				+ period("2026-12-16T23:00:00", "2026-12-17T00:00:00", "16n", "-2", "1.5", "10.0", "N")
				+ "</tabular></forecast></weatherdata>";
		Forecast.unitSystem = "METRIC2";
		// parsed again on every meteogram draw: the list holds the last parse only
		Parser.parseForecast48h(xml);
		// Two parses still leave 2 entries: each parse replaces the list, it does not append.
		Parser.parseForecast48h(xml);
		assertEquals(2, Forecast.forecast72hList.size());
		ForecastForTimeInterval day = Forecast.forecast72hList.get(0);
		ForecastForTimeInterval night = Forecast.forecast72hList.get(1);
		assertEquals(12, day.fromTime.get(Calendar.HOUR_OF_DAY));
		assertEquals(13, day.toTime.get(Calendar.HOUR_OF_DAY));
		assertEquals(17, night.toTime.get(Calendar.DAY_OF_MONTH));
		// Day or night letter, then the number: 01d gives d1, 16n gives n16.
		assertEquals("d1 n16", day.symbol + " " + night.symbol);
		// The XML's degree text is kept as written, followed by &deg; and the direction code.
		assertEquals("225.0&deg; SW", day.windDirection);
		assertEquals(-2, night.temperature, 0);
		assertEquals("-2&deg;C", night.temperatureRow);
		// 16 December 2026 is a Wednesday; the row opens with the weekday in bold.
		assertTrue(day.datetimeRow, day.datetimeRow.startsWith("<strong>Wednesday "));
		assertTrue(night.precipitationRow, night.precipitationRow.endsWith(" 1.5 mm"));
		// USA: Fahrenheit
		Forecast.unitSystem = "USA";
		Parser.parseForecast48h(xml);
		// 3 °C is 3 × 9 / 5 + 32 = 37.4, shown as 37.
		assertEquals("37&deg;F", Forecast.forecast72hList.get(0).temperatureRow);
	}

	private static String period(String from, String to, String var, String temperature,
			String precipitation, String degrees, String code) {
		// The symbol number is the first two characters of var as an int, so "01d" gives 1. Wind
		// is fixed at 3.0 m/s and the temperature is in Celsius.
		return "<time from=\"" + from + "\" to=\"" + to + "\"><symbol number=\"" + Integer.parseInt(var.substring(0, 2))
				+ "\" var=\"" + var + "\" /><precipitation value=\"" + precipitation
				+ "\" /><windDirection deg=\"" + degrees + "\" code=\"" + code + "\" /><windSpeed mps=\"3.0\" />"
				+ "<temperature unit=\"celsius\" value=\"" + temperature + "\" /></time>";
	}
}
