/*
 * Checks the dialogs the main screen may show at start (what's new, location settings, the rate
 * prompt), the Help screen and the Exit menu item. shown() filters Robolectric's record of dialogs
 * shown during the test by title or message. That record keeps every dialog shown during the test,
 * so counts can only grow across restarts. restart() destroys the main screen and builds a new
 * one, so stored preferences alone decide what the next start shows.
 */
package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start-up dialogs (what's new, location settings, the rate prompt), Help and Exit. */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {

	/** The alert dialogs shown so far with this title or message. */
	private static List<AlertDialog> shown(String text) {
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Matches on either the title or the message; String.valueOf turns a missing one into
			// "null" instead of throwing.
			if (dialog instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
					|| text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) {
				found.add((AlertDialog) dialog);
			}
		}
		return found;
	}

	/** Stops the main screen and starts it again. */
	private static ActivityController<AWeatherFc> restart(ActivityController<AWeatherFc> run) {
		// The old screen is destroyed before the new one is built, and the new one is returned
		// only after MyLocationsTest.loadsDone.
		run.pause().stop().destroy();
		ActivityController<AWeatherFc> again = Robolectric.buildActivity(AWeatherFc.class).setup();
		MyLocationsTest.loadsDone(again.get());
		return again;
	}

	@Test
	public void whatsNewOnFirstStartOfAVersion() {
		ActivityController<AWeatherFc> run = MyLocationsTest.startMain();
		List<AlertDialog> whatsNew = shown("What's new");
		assertEquals(1, whatsNew.size());
		assertEquals(AWeatherFc.whatIsNewText, String.valueOf(shadowOf(whatsNew.get(0)).getMessage()));
		// The positive button is clicked, and the dialog must be closed once a frame has passed.
		whatsNew.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MyLocationsTest.frame();
		assertFalse(whatsNew.get(0).isShowing());

		run = restart(run);
		// Still one: a start with the same stored version adds no dialog.
		assertEquals(1, shown("What's new").size());

		// an update (another stored version) shows it again; so does an empty one
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Any other stored version counts as an update and adds a second dialog.
		settings.edit().putString("versionname", "14.9").commit();
		run = restart(run);
		assertEquals(2, shown("What's new").size());
		settings.edit().putString("versionname", "").commit();
		// An empty stored version counts as a first run once; the call stores SOFTWARE_VERSION, so
		// the next call returns false.
		assertTrue(run.get().checkFirstRun());
		assertFalse(run.get().checkFirstRun());
		assertEquals(AWeatherFc.SOFTWARE_VERSION, settings.getString("versionname", ""));
	}

	@Test
	public void locationSettingsWhenNetworkLocationIsOff() {
		AppSupport.startAt(59.91, 10.75);
		Context app = RuntimeEnvironment.getApplication();
		// Only the network provider is turned off; that alone triggers the location settings
		// question.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		AWeatherFc main = Robolectric.buildActivity(AWeatherFc.class).setup().get();
		MyLocationsTest.loadsDone(main);
		List<AlertDialog> asked = shown(app.getString(R.string.gps_network_not_enabled));
		assertEquals(1, asked.size());
		// Cleared so the next started activity can only come from the button.
		shadowOf(main).clearNextStartedActivities();
		asked.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MyLocationsTest.frame();
		// The button opens the system location settings and ends the main screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(main.isFinishing());
	}

	@Test
	public void ratePromptAfterTenLaunches() {
		Context app = RuntimeEnvironment.getApplication();
		// From a stored count of 8, the first start shows no prompt and the one after does.
		app.getSharedPreferences("appirater", Context.MODE_PRIVATE).edit().putInt("launchCount", 8).commit();
		ActivityController<AWeatherFc> run = MyLocationsTest.startMain();
		assertEquals(0, shown("Rate Weather").size());
		run = restart(run);
		assertEquals(1, shown("Rate Weather").size());
	}

	@Test
	public void helpAndExit() {
		// in the red theme, the help page's text and links are in its text colour
		RuntimeEnvironment.getApplication().getSharedPreferences("WeatherFaster", Context.MODE_PRIVATE).edit()
				.putInt("colortheme", LookAndFeelActivity.COLORS_RED).commit();
		AWeatherFc main = MyLocationsTest.startMain().get();
		Help help = Robolectric.buildActivity(Help.class, MyLocationsTest.menu(main, R.id.help)).setup().get();
		String page = shadowOf((WebView) help.findViewById(R.id.WebView01)).getLastLoadDataWithBaseURL().data;
		// red_text1 is stored as #AARRGGBB; dropping the first three characters leaves the RRGGBB
		// the page's body colours use.
		String text = main.getString(R.color.red_text1).substring(3);
		assertTrue(page, page.contains("link=\"#" + text + "\" vlink=\"#" + text + "\" alink=\"#" + text
				+ "\" text=\"#" + text + "\">" + main.getString(R.string.by) + " <a href="));
		help.findViewById(R.id.Help_OK).performClick();
		assertTrue(help.isFinishing());

		assertFalse(main.isFinishing());
		// The exit menu item alone finishes the main screen.
		MyLocationsTest.menu(main, R.id.exit);
		assertTrue(main.isFinishing());
	}
}
