/*
 * Checks under Robolectric, on hand-built yr.no-style XML, that both widget load tasks turn an
 * hourly and a daily forecast into the pairs of day label and symbol a widget shows. It also
 * checks that a four-day widget puts a later day in its third text view. Finally it checks that
 * WidgetPrefs keeps each widget id's settings apart from the latest place, and gives defaults for
 * an id never stored.
 */
package com.zennetor.android.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennetor.android.weather.R;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.ForecastForTimeInterval;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the widgets rest on: the day list a widget shows, and its settings kept per widget id.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	/**
	 * Builds one tabular period; var is "0" plus the symbol, so symbol 3 gives "03d", and only
	 * symbols 1..9 get two digits.
	 */
	private static String time(String from, String to, int symbol, int celsius) {
		return "<time from=\"" + from + "\" to=\"" + to + "\"><symbol number=\"" + symbol + "\" var=\"0" + symbol
				+ "d\" /><precipitation value=\"0.0\" /><windDirection deg=\"90.0\" code=\"E\" />"
				+ "<windSpeed mps=\"2.0\" /><temperature unit=\"celsius\" value=\"" + celsius + "\" /></time>";
	}

	/** One midday period a day from Wednesday 16th to the given day, which gives no row. */
	private static String daily(int last) {
		StringBuilder daily = new StringBuilder("<tabular>");
		for (int day = 16; day <= last; day++) {
			// Symbol is day-15 and temperature day-10, so the 17th gives symbol 2 at 7 °C and the
			// 18th symbol 3 at 8 °C.
			daily.append(time("2026-12-" + day + "T12:00:00", "2026-12-" + day + "T18:00:00", day - 15, day - 10));
		}
		return daily.append("</tabular>").toString();
	}

	@Test
	public void dayListTakesTheFirstHourThenUpToFourLaterDays() throws Exception {
		// The expected labels below carry Celsius with one decimal under this unit system.
		Forecast.unitSystem = "METRIC1";
		LocationData data = new LocationData();
		// Both a location with no forecast XML and one whose XML cannot be parsed are expected to
		// give null.
		assertNull(WidgetForecastLoadTask.parseForecastForWidget(data));
		data.forecast72hXml = "x";
		assertNull(WidgetForecastLoadTask.parseForecastForWidget(data));

		// Wednesday 16th 09:00 in the hourly forecast; Wed 16th to Tue 22nd in the daily one.
		data.forecast72hXml = "<tabular>" + time("2026-12-16T09:00:00", "2026-12-16T10:00:00", 3, -2)
				+ time("2026-12-16T10:00:00", "2026-12-16T11:00:00", 4, -1) + "</tabular>";
		data.forecastXml = daily(22);
		// Wednesday comes from the first hourly period (symbol 3, -2 °C), not from the daily one
		// for the 16th. Thursday 17th to Sunday 20th follow from daily(), and the 21st and 22nd
		// are left out, so there are four later days at most.
		List<String> days = Arrays.asList("Wed -2.0&deg;C", "d3", "Thu 7.0&deg;C", "d2", "Fri 8.0&deg;C", "d3",
				"Sat 9.0&deg;C", "d4", "Sun 10.0&deg;C", "d5");
		assertEquals(days, WidgetForecastLoadTask.parseForecastForWidget(data));

		// The meteogram widget's list passes over an entry without a start time.
		ForecastForTimeInterval noStart = new ForecastForTimeInterval();
		noStart.fromTime = null;
		// The entry goes at the front of the static list read by the meteogram parse, ahead of the
		// entries left by the call above. The expected list stays the same, so the entry must be
		// skipped, not shown or failed on.
		Forecast.forecastMainList.add(0, noStart);
		data.forecastXml = null;
		// Running on its own thread with a 10-second limit turns a hang into a TimeoutException.
		// Any exception from the parse comes back wrapped in an ExecutionException, which fails
		// the test.
		assertEquals(days, Executors.newSingleThreadExecutor()
				.submit(() -> MeteogramWidgetForecastLoadTask.parseForecastForWidget(data)).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void fourDayWidgetWithTwoLaterDaysShowsThem() {
		Context context = RuntimeEnvironment.getApplication();
		LocationData data = new LocationData();
		data.context = context;
		data.numdays = 4;
		data.forecast72hXml = "<tabular>" + time("2026-12-16T09:00:00", "2026-12-16T10:00:00", 3, -2) + "</tabular>";
		// The daily periods run from the 16th to the 19th, so Thursday to Saturday are the later
		// days.
		data.forecastXml = daily(19);
		// Loaded as the widget's last fetch left them.
		WidgetForecastLoadTask task = new WidgetForecastLoadTask() {
			@Override
			public void executeForecastLoadingWidget(String url, Context context, LocationData data) {
			}
		};
		// apply inflates the RemoteViews into a real view tree, so the shown text can be read
		// back.
		View widget = task.doInBackground(data).remoteViews.apply(context, null);
		// The label's "&deg;" entity shows as the degree sign once rendered.
		assertEquals("Fri 8.0°C", ((TextView) widget.findViewById(R.id.widget_text_3)).getText().toString());
	}

	@Test
	public void settingsAreKeptPerWidgetAndTheLatestPlaceApart() {
		Context context = RuntimeEnvironment.getApplication();
		LocationData widget = new LocationData();
		widget.context = context;
		widget.widgetId = 7;
		widget.numdays = 5;
		widget.refreshtime = 6;
		// The alpha byte 0x80 sets the sign bit, so this colour is the negative int -2145369984,
		// and it must come back unchanged.
		widget.bgcolor = 0x80204080;
		widget.fontColor = 0xffffee00;
		widget.fontSize = 16;
		widget.showUpdateTime = true;
		widget.city = "Bergen";
		widget.state = "Hordaland";
		widget.country = "Norway";
		widget.url = "http://www.yr.no/place/Norway/Hordaland/Bergen/Bergen/forecast.xml";
		widget.forecastXml = "<daily/>";
		widget.lastUpdate = "2026-12-16T09:00:00";
		WidgetPrefs prefs = new WidgetPrefs(context.getResources());
		prefs.store(widget);
		LocationData latest = new LocationData();
		latest.context = context;
		latest.city = "Oslo";
		latest.url = "http://www.yr.no/place/Norway/Oslo/Oslo/Oslo/forecast.xml";
		// The latest place is stored after widget 7, so the check below on Bergen shows that it
		// did not overwrite the widget's own entry.
		prefs.storeLatestLocation(latest);

		assertTrue(prefs.load(context, 7));
		LocationData back = prefs.prefsData;
		assertEquals(Arrays.asList(5, 6, 0x80204080, 0xffffee00, 16),
				Arrays.asList(back.numdays, back.refreshtime, back.bgcolor, back.fontColor, back.fontSize));
		assertTrue(back.showUpdateTime);
		assertEquals(Arrays.asList(widget.city, widget.state, widget.country, widget.url, widget.forecastXml,
				widget.lastUpdate), Arrays.asList(back.city, back.state, back.country, back.url, back.forecastXml,
				back.lastUpdate));

		// Another widget has only the defaults: 3 days, every 2 hours, 12 sp, the widget colours.
		assertTrue(prefs.load(context, 17));
		back = prefs.prefsData;
		assertEquals(Arrays.asList(3, 2, context.getResources().getColor(R.color.widget_background),
				context.getResources().getColor(R.color.widget_text), 12),
				Arrays.asList(back.numdays, back.refreshtime, back.bgcolor, back.fontColor, back.fontSize));
		assertFalse(back.showUpdateTime);
		assertNull(back.city);

		LocationData latestBack = prefs.loadLatestLocation(context);
		assertEquals("Oslo", latestBack.city);
		assertEquals(latest.url, latestBack.url);
	}
}
