/*
 * Drives the main screen end to end under Robolectric against the stub server. Each test places
 * the device with AppSupport.startAt, starts the launcher through launch() and waits in
 * waitForTitle until the action bar names the place and the day list has rows. Helpers take the
 * screen an activity started (opened), run a search through the source menu into its result list
 * (search) and catch the toast an action raises (toastAfter). Because LocationHelper, Forecast and
 * AWeatherFc keep static fields that outlive a test, launch() must clear them before every start.
 */
package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The main flow as a user meets it: the launcher with autolocation, the menu items autolocate,
 * source and refresh, and a day's details, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFlowTest {

	/** Starts the launcher as in a new process (the tests share the app's statics). */
	private static ActivityController<AWeatherFc> launch() {
		// Clears the place and last best fix LocationHelper holds statically, so an earlier test's
		// place cannot decide this launch's title or location.
		LocationHelper.city = LocationHelper.newCity = LocationHelper.newState = LocationHelper.newCountry = null;
		LocationHelper.newUrl = LocationHelper.translatedPlaceName = null;
		LocationHelper.currentBestLocation = null;
		// Also drops the no-newer-toast flag and any forecast in memory: the screen starts with an
		// empty forecastData and main list, as a new process would.
		AWeatherFc.giveNoNewerForecastToast = false;
		Forecast.forecastData = new LocationData();
		Forecast.forecastMainList.clear();
		Context app = RuntimeEnvironment.getApplication();
		// The launcher's own intent, so the activity sees a real home-screen start; setup() then
		// runs create, start and resume.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(AWeatherFc.class, intent).setup();
	}

	private static AWeatherFc waitForTitle(AWeatherFc main, String title) {
		// Joining with "" turns a title not yet set into "null" instead of throwing; the adapter
		// checks make the wait also cover the day list being filled, not only the title.
		AppSupport.waitUntil("the title " + title, () -> ("" + main.getSupportActionBar().getTitle()).equals(title)
				&& main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
		return main;
	}

	/** A list row as the adapter draws it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate and fill a new row each call, so a row can
		// be read even if the ListView never laid out its children.
		return list.getAdapter().getView(position, null, list);
	}

	/** The screen the activity started last, started in turn. */
	private static <T extends Activity> T opened(Activity from, Class<T> screen) {
		// getNextStartedActivity consumes the intent, so each started screen can be opened once;
		// the class check fails the test if another screen was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Searches the name through the source menu; returns the result list it opens. */
	private static LocationList search(AWeatherFc main, String name) {
		shadowOf(main).clickMenuItem(R.id.source);
		LocationInput input = opened(main, LocationInput.class);
		((EditText) input.findViewById(R.id.cityValue)).setText(name);
		input.findViewById(R.id.location_OK).performClick();
		// The search runs off the main thread; peek waits for the result screen without consuming
		// its intent, which opened() then takes.
		AppSupport.waitUntil("the result list", () -> shadowOf(input).peekNextStartedActivity() != null);
		assertTrue(input.isFinishing());
		return opened(input, LocationList.class);
	}

	/** The text of the toast the action shows. */
	private static String toastAfter(Runnable action) {
		// The count before the action makes the wait ignore toasts that earlier steps already
		// showed.
		int shown = ShadowToast.shownToastCount();
		action.run();
		AppSupport.waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsTheLocatedPlaceAndIsRestored() throws Exception {
		AppSupport.startAt(59.91, 10.75);
		ActivityController<AWeatherFc> controller = launch();
		AWeatherFc main = waitForTitle(controller.get(), "Oslo, Norway");
		AppSupport.screenshot(main, "target/main.png");

		// getWeekdays is indexed by Calendar.DAY_OF_WEEK (1 is Sunday), so
		// weekdays[day.get(DAY_OF_WEEK)] is the name the screen should print for that day.
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);
		GregorianCalendar day = new GregorianCalendar();
		String today = AWeatherFc.todayLabel.getText().toString();
		// Today's panel: weekday and short date, sunrise and sunset, a period range and a
		// temperature with its unit; Pattern.quote keeps date separators such as "." from acting
		// as regex signs.
		assertTrue(today, today.matches(weekdays[day.get(Calendar.DAY_OF_WEEK)] + " " + Pattern.quote(date.format(day.getTime()))
				+ "\\sSunrise .+\\sSunset .+\\s+.+ - .+\\s-?\\d+°[CF]"));
		assertNotNull(AWeatherFc.todayIcon.getDrawable());

		ListView list = main.getListView();
		assertTrue(list.getCount() >= 7);
		// day moves one day per row, so row i must name the date i days after today; a list that
		// skipped a day fails here.
		for (int i = 0; i < list.getCount(); i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			String label = text(row(list, i), R.id.label);
			assertTrue(label, label.matches(weekdays[day.get(Calendar.DAY_OF_WEEK)] + "\\s+"
					+ Pattern.quote(date.format(day.getTime())) + "\\s+-?\\d+°[CF]"));
			assertNotNull(((ImageView) row(list, i).findViewById(R.id.icon)).getDrawable());
		}
		// Kept to compare with the first row the restored screen shows.
		String firstRow = text(row(list, 0), R.id.label);

		// Stopped, then started again with no location known: the saved forecast shows at once.
		controller.pause().stop().destroy();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// With no last known location the restarted screen cannot locate, so what it shows must
		// come from the saved forecast.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		AWeatherFc again = launch().get();
		// Checked at once after launch, with no wait, so title and row come from saved state
		// rather than a new load.
		assertEquals("Oslo, Norway", "" + again.getSupportActionBar().getTitle());
		assertEquals(firstRow, text(row(again.getListView(), 0), R.id.label));
	}

	@Test
	public void autolocateMenuTurnsAutolocationOnAndLoadsThePlace() throws Exception {
		AppSupport.startAt(60.17, 24.94);
		// commit writes synchronously, so the setting is in place before launch reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autoLocate", false).commit();
		AWeatherFc main = launch().get();
		shadowOf(main).clickMenuItem(R.id.autolocate);
		waitForTitle(main, "Helsinki, Finland");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("autoLocate", false));
		assertEquals("Autolocation enabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sourceMenuSearchesAndLoadsTheTappedPlace() throws Exception {
		AppSupport.startAt(59.91, 10.75);
		AWeatherFc main = waitForTitle(launch().get(), "Oslo, Norway");
		LocationList results = search(main, "birmingham");
		AppSupport.screenshot(results, "target/locationlist.png");
		ListView list = results.getListView();
		assertEquals(2, list.getCount());
		// Each row gives place and country, then a second line indented by two no-break spaces
		// with the full place including its state.
		assertEquals("Birmingham, United Kingdom\n\u00a0\u00a0Birmingham, England, United Kingdom",
				text(row(list, 0), android.R.id.text1));
		assertEquals("Birmingham, United States\n\u00a0\u00a0Birmingham, Alabama, United States",
				text(row(list, 1), android.R.id.text1));
		// Tapping the second row finishes the list and loads that place into the main screen still
		// open below it.
		shadowOf(list).performItemClick(1);
		assertTrue(results.isFinishing());
		waitForTitle(main, "Birmingham, United States");

		// A place named like its county: that county is its state, listed and once tapped.
		ListView oslo = search(main, "oslo").getListView();
		assertTrue(text(row(oslo, 0), android.R.id.text1).endsWith("Oslo, Oslo, Norway"));
		shadowOf(oslo).performItemClick(0);
		// The state is set on the tap itself, before the load finishes.
		assertEquals("Oslo", LocationHelper.newState);
		waitForTitle(main, "Oslo, Norway");

		// An unknown name and an empty field: the not-found toast, and the screen stays.
		for (String name : new String[] { "Atlantis", "" }) {
			shadowOf(main).clickMenuItem(R.id.source);
			LocationInput again = opened(main, LocationInput.class);
			EditText field = (EditText) again.findViewById(R.id.cityValue);
			field.setText(name);
			assertEquals("Location not found '" + name + " '",
					toastAfter(() -> field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)));
			// No result list was started and the input screen stays open for another try.
			assertNull(shadowOf(again).getNextStartedActivity());
			assertFalse(again.isFinishing());
		}
	}

	@Test
	public void refreshMenuReloadsOnlyAStaleForecast() throws Exception {
		AppSupport.startAt(59.91, 10.75);
		AWeatherFc main = waitForTitle(launch().get(), "Oslo, Norway");
		// Right after a load the forecast is fresh, so refresh only toasts.
		assertEquals("No newer forecast available", toastAfter(() -> shadowOf(main).clickMenuItem(R.id.refresh)));

		// Older than the cache time: loaded again, stamped now (ForecastTest has each reason).
		Forecast.forecastData.lastUpdate = "2000-01-01T00:00:00";
		shadowOf(main).clickMenuItem(R.id.refresh);
		AppSupport.waitUntil("the reload", () -> !Forecast.forecastData.lastUpdate.startsWith("2000"));
	}

	@Test
	public void tappedDayOpensItsDetails() throws Exception {
		AppSupport.startAt(59.91, 10.75);
		AWeatherFc main = waitForTitle(launch().get(), "Oslo, Norway");
		// Row 0 is today, so position 1 opens tomorrow's details.
		shadowOf(main.getListView()).performItemClick(1);
		DailyDetails details = opened(main, DailyDetails.class);
		AppSupport.screenshot(details, "target/details.png");
		assertEquals("Oslo, Norway", "" + details.getSupportActionBar().getTitle());

		GregorianCalendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String day = new DateFormatSymbols().getWeekdays()[tomorrow.get(Calendar.DAY_OF_WEEK)] + " "
				+ DateFormat.getDateInstance(DateFormat.SHORT).format(tomorrow.getTime());
		ListView periods = details.getListView();
		assertEquals(4, periods.getCount());
		for (int i = 0; i < periods.getCount(); i++) {
			View row = row(periods, i);
			String shown = text(row, R.id.datetime) + "|" + text(row, R.id.temperature) + "|"
					+ text(row, R.id.precipitation) + "|" + text(row, R.id.windspeed);
			// Each period row: tomorrow's date and a period range, a temperature, optional text
			// before the precipitation amount in mm or in, and wind in m/s, km/h or mph.
			assertTrue(shown, shown.matches(Pattern.quote(day)
					+ ".+ - .+\\|-?\\d+°[CF]\\|.*Precipitation [\\d.]+ (mm|in)\\|[\\d.]+ (m/s|km/h|mph)"));
			assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
			assertNotNull(((ImageView) row.findViewById(R.id.windicon)).getDrawable());
		}
	}
}
