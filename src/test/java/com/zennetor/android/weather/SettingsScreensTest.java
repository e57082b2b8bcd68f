/*
 * Drives the look-and-feel and preferences screens as a user would and checks that the main screen
 * shows each choice once the screen is left. The helpers read what is actually on screen: a pixel
 * of the drawn window, a background drawable's colour, the first foreground span of styled text,
 * and the resource name behind an icon. Both job tests start the main screen through
 * MyLocationsTest, build the settings screen from the intent its menu item starts, change
 * settings, end the screen with pause, stop and destroy, then call MyLocationsTest.frame() before
 * checking. themeChoice calls setColors directly on the static theme fields it shares with the
 * app.
 */
package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennetor.android.weather.aweathermap.pojo.Forecast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screens from the main screen's menu: look and feel (icon set, colour theme) and
 * preferences (every setting), each applied to the main screen on return.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

	/**
	 * Casts whatever view has this id to RadioButton, so an id of another widget kind throws
	 * instead of reading false.
	 */
	private static boolean checked(LookAndFeelActivity screen, int button) {
		return ((RadioButton) screen.findViewById(button)).isChecked();
	}

	/**
	 * Resolves a colour resource id to its ARGB int, so expectations compare directly with pixels
	 * and span colours.
	 */
	private static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	/**
	 * Only the first ForegroundColorSpan over the whole text counts; plain text fails the cast and
	 * text without such a span fails on index 0, so uncoloured text can never pass.
	 */
	private static int textColor(CharSequence text) {
		Spanned spanned = (Spanned) text;
		return spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	/**
	 * The Robolectric shadow remembers which resource the drawable was loaded from; its entry name
	 * lets icon sets be checked by name pattern.
	 */
	private static String iconName(ImageView icon) {
		return icon.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** The main screen as drawn: title bar, background, title and row text colours, icons. */
	private static void assertLooks(AWeatherFc main, int titleBar, int background, int text, String icons)
			throws Exception {
		View decor = main.getWindow().getDecorView();
		// The window must already be laid out: a zero width or height makes createBitmap throw.
		Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(drawn));
		// Pixel (5, 5) lies in the title bar at the top left, so it is compared with the title bar
		// colour.
		assertEquals(color(titleBar), drawn.getPixel(5, 5));
		assertEquals(color(background), ((ColorDrawable) AWeatherFc.mainLayout.getBackground()).getColor());
		assertEquals(color(text), textColor(main.getSupportActionBar().getTitle()));
		assertEquals(color(text), textColor(AWeatherFc.todayLabel.getText()));
		// Row 0 is built afresh with no view to recycle, so it reflects the current colours rather
		// than an older row.
		View row = main.getListAdapter().getView(0, null, main.getListView());
		assertEquals(color(text), textColor(((TextView) row.findViewById(R.id.label)).getText()));
		// The drawn icon's name is the message, so a failure shows which set was used instead.
		assertTrue(iconName(AWeatherFc.todayIcon), iconName(AWeatherFc.todayIcon).matches(icons));
		assertTrue(iconName((ImageView) row.findViewById(R.id.icon)).matches(icons));
	}

	@Test
	public void lookAndFeelJob() throws Exception {
		ActivityController<AWeatherFc> run = MyLocationsTest.startMain();
		AWeatherFc main = run.get();
		// Standard theme and the icon set whose names start with w and a digit.
		assertLooks(main, R.color.title_background, R.color.background_day, R.color.text_normal, "w\\d.*");

		// The intent the menu item starts builds the screen, so it opens exactly as from the menu.
		ActivityController<LookAndFeelActivity> screen = Robolectric.buildActivity(LookAndFeelActivity.class,
				MyLocationsTest.menu(main, R.id.lookandfeel)).setup();
		assertTrue(checked(screen.get(), R.id.dotvoidIconsButton) && checked(screen.get(), R.id.standardColorsButton));
		screen.get().findViewById(R.id.gialloIconsButton).performClick();
		screen.get().findViewById(R.id.colors6Button).performClick();
		// Ending the screen is what applies the choice; the checks come after
		// MyLocationsTest.frame().
		screen.pause().stop().destroy();
		MyLocationsTest.frame();
		// Theme 6 and the icon set whose names start with s and a digit.
		assertLooks(main, R.color.red_base1, R.color.red_base3, R.color.red_text1, "s\\d.*");

		// a restart (nothing in memory) keeps the choice
		run.pause().stop().destroy();
		// With both statics back at 0, the restarted main screen can only show the red theme and s
		// icons by reading the stored choice.
		Forecast.iconType = LookAndFeelActivity.colorTheme = 0;
		AWeatherFc again = Robolectric.buildActivity(AWeatherFc.class).setup().get();
		MyLocationsTest.loadsDone(again);
		assertLooks(again, R.color.red_base1, R.color.red_base3, R.color.red_text1, "s\\d.*");
		LookAndFeelActivity shown = Robolectric.buildActivity(LookAndFeelActivity.class,
				MyLocationsTest.menu(again, R.id.lookandfeel)).setup().get();
		// The radio buttons are also set from the stored choice.
		assertTrue(checked(shown, R.id.gialloIconsButton) && checked(shown, R.id.colors6Button));
	}

	/** The eight resources setColors sets. */
	private static String colors() {
		// Eight resource ids joined into one string, so a HashSet can count how many distinct sets
		// the themes give.
		return Forecast.gradient + " " + Forecast.textColor1 + " " + Forecast.textColor2 + " "
				+ Forecast.titleBackgroundColor + " " + Forecast.gradientfromdaytonight + " "
				+ Forecast.gradientfromnighttoday + " " + Forecast.backgroundColorDay + " " + Forecast.backgroundColorNight;
	}

	/**
	 * setColors: each theme its own set; any other value all of the standard set, even after
	 * another theme; every text colour in the #AARRGGBB form the screens cut to #RRGGBB.
	 */
	@Test
	public void themeChoice() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Set<String> themes = new HashSet<String>();
		// Every constant from COLORS_WEATHER_FASTER to COLORS_BLUE inclusive is tried; seven
		// distinct sets below mean the range holds seven themes with no two identical.
		for (int theme = LookAndFeelActivity.COLORS_WEATHER_FASTER; theme <= LookAndFeelActivity.COLORS_BLUE; theme++) {
			LookAndFeelActivity.colorTheme = theme;
			LookAndFeelActivity.setColors();
			themes.add(colors());
			// Alpha ff then six lowercase hex digits, so dropping the first three characters
			// leaves the #RRGGBB part, as helpAndExit does.
			assertTrue(res.getString(Forecast.textColor1).matches("#ff[0-9a-f]{6}"));
		}
		assertEquals(7, themes.size());
		// 0 is set after the loop stopped on COLORS_BLUE, so matching COLORS_WEATHER_FASTER below
		// shows none of the blue values are left over.
		LookAndFeelActivity.colorTheme = 0;
		LookAndFeelActivity.setColors();
		String other = colors();
		LookAndFeelActivity.colorTheme = LookAndFeelActivity.COLORS_WEATHER_FASTER;
		LookAndFeelActivity.setColors();
		assertEquals(colors(), other);
	}

	/**
	 * Setting keys in screen order; set() taps the position of a key in this list, so reordering
	 * the screen means reordering this string.
	 */
	private static final String KEYS = "forecastdays placesnumber existinglocations autoLocate translating maxmin unitSystem translationCount";

	private static ActivityController<Preferences> open(AWeatherFc main) {
		return Robolectric.buildActivity(Preferences.class, MyLocationsTest.menu(main, R.id.preferences)).setup();
	}

	/** Taps a setting as a user does; a list setting's dialog then gets the value picked. */
	private static void set(ActivityController<Preferences> screen, String key, String value) {
		ListView settings = (ListView) screen.get().findViewById(android.R.id.list);
		// The tap position is the key's index in KEYS; a key not listed gives -1.
		shadowOf(settings).performItemClick(Arrays.asList(KEYS.split(" ")).indexOf(key));
		// With a null value the tap alone is the change, as for the two on/off settings
		// preferencesJob turns.
		if (value != null) {
			MyLocationsTest.frame();
			ListPreference setting = (ListPreference) screen.get().findPreference(key);
			// The dialog's row is found by the value's index among the ListPreference's entry
			// values.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView())
					.performItemClick(setting.findIndexOfValue(value));
			MyLocationsTest.frame();
		}
	}

	private static void leave(ActivityController<Preferences> screen) {
		screen.pause().stop().destroy();
		MyLocationsTest.frame();
	}

	private static String firstDay(AWeatherFc main) {
		return ((TextView) main.getListAdapter().getView(0, null, main.getListView()).findViewById(R.id.label))
				.getText().toString();
	}

	/** Wind and precipitation of the first period, in the day's details opened by tapping its first row. */
	private static String firstPeriod(AWeatherFc main) {
		// Tapping row 0 starts the day's details; that recorded intent builds DailyDetails.
		shadowOf(main.getListView()).performItemClick(0);
		DailyDetails details = Robolectric.buildActivity(DailyDetails.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		MyLocationsTest.frame();
		ListView periods = details.getListView();
		// Row 0 is period 0; wind and precipitation are joined with " / " so one string can be
		// matched.
		View period = periods.getAdapter().getView(0, null, periods);
		return ((TextView) period.findViewById(R.id.windspeed)).getText() + " / "
				+ ((TextView) period.findViewById(R.id.precipitation)).getText();
	}

	@Test
	public void preferencesJob() throws Exception {
		// Helsinki becomes the one bookmark before start-up, so My Locations later lists it after
		// the fixed rows.
		RuntimeEnvironment.getApplication().getSharedPreferences("WeatherFaster", Context.MODE_PRIVATE).edit()
				.putString("bookmarks", MyLocationsTest.HELSINKI + "|").commit();
		AWeatherFc main = MyLocationsTest.startMain().get();
		String day = firstDay(main);
		// Before any change the first day is in Fahrenheit, without max and min labels.
		assertTrue(day, day.contains("°F") && !day.contains("max"));

		ActivityController<Preferences> screen = open(main);
		ListAdapter settings = ((ListView) screen.get().findViewById(android.R.id.list)).getAdapter();
		String keys = "";
		// Every setting must show a non-empty title and summary; the joined keys fix both the
		// count and the order against KEYS.
		for (int i = 0; i < settings.getCount(); i++) {
			Preference setting = (Preference) settings.getItem(i);
			assertTrue(setting.getTitle().length() > 0 && setting.getSummary().length() > 0);
			keys += (i > 0 ? " " : "") + setting.getKey();
		}
		assertEquals(KEYS, keys);

		// metric units, max and min, no translating
		set(screen, "unitSystem", "METRIC2");
		set(screen, "maxmin", null);
		set(screen, "translating", null);
		leave(screen);
		day = firstDay(main);
		// METRIC2 plus the toggles: Celsius, with max and min labelled.
		assertTrue(day, day.contains("°C") && day.contains("max ") && day.contains("min "));
		String period = firstPeriod(main);
		assertTrue(period, period.contains(" km/h / "));
		// Changing settings leaves the stored bookmarks as they were.
		assertEquals(MyLocationsTest.FIXED + "Helsinki, Uusimaa, Finland",
				MyLocationsTest.rows(MyLocationsTest.openMyLocations(main)));

		// British units: inches
		screen = open(main);
		set(screen, "unitSystem", "BRITISH");
		leave(screen);
		period = firstPeriod(main);
		// BRITISH gives precipitation in inches.
		assertTrue(period, period.endsWith(" in"));

		// US units: Fahrenheit
		screen = open(main);
		set(screen, "unitSystem", "USA");
		leave(screen);
		day = firstDay(main);
		// USA goes back to Fahrenheit.
		assertTrue(day, day.contains("°F"));
	}
}
