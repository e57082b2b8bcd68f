/*
 * Runs the widget settings screen end to end under Robolectric. A widget is placed, and its
 * configure activity is opened with that widget's id. The place field hands off to LocationInput
 * and LocationList through searchAndPick, and the spinners, the checkbox and pickColour set the
 * remaining values before OK. The checks then read the settings back through WidgetPrefs for that
 * id, and wait until the widget manager's view for the id shows the picked place. The settings
 * controller is paused and stopped during the search and resumed after it, and the place text is
 * checked only once the screen is back in front.
 */
package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.widget.AppWidgetConfigure;
import com.zennetor.android.weather.widget.WidgetPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The forecast widget's settings screen as a launcher opens it for a newly placed widget: place
 * through LocationInput, days, refresh time, update time and colours; OK updates the widget.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetConfigureTest {

	/** Taps a colour button, sets the picker's alpha, red, green and blue sliders, taps OK. */
	static void pickColour(Activity screen, int button, int argb) throws Exception {
		screen.findViewById(button).performClick();
		// The cast holds only if the latest dialog Robolectric recorded is an AlertDialog, so the
		// colour button must open its picker as one.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		List<SeekBar> sliders = new ArrayList<SeekBar>();
		collectSliders(picker.getWindow().getDecorView(), sliders);
		// Slider i takes the byte at bit 24 - 8i, so sliders are used in layout order as alpha,
		// red, green, blue; for 0xff204080 they get 0xff, 0x20, 0x40 and 0x80. The picker must
		// hold at least four SeekBars, or get(i) throws.
		for (int i = 0; i < 4; i++) {
			sliders.get(i).setProgress((argb >>> (24 - 8 * i)) & 0xff);
		}
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the OK click finish before the caller reads
		// the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the view tree depth first in child order, so the list follows the layout order that
	 * pickColour relies on.
	 */
	private static void collectSliders(View view, List<SeekBar> sliders) {
		if (view instanceof SeekBar) {
			sliders.add((SeekBar) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectSliders(((ViewGroup) view).getChildAt(i), sliders);
			}
		}
	}

	/** Searches the name in the LocationInput that the intent opens and taps the first result. */
	static void searchAndPick(Intent search, String name) {
		LocationInput input = Robolectric.buildActivity(LocationInput.class, search).setup().get();
		((EditText) input.findViewById(R.id.cityValue)).setText(name);
		input.findViewById(R.id.location_OK).performClick();
		// The search result arrives asynchronously, so this polls; peeking leaves the started
		// intent queued for getNextStartedActivity below.
		AppSupport.waitUntil("the result list", () -> shadowOf(input).peekNextStartedActivity() != null);
		LocationList results = Robolectric.buildActivity(LocationList.class,
				shadowOf(input).getNextStartedActivity()).setup().get();
		// Row 0 is the first search result; the list is expected to finish itself once it is
		// tapped.
		shadowOf(results.getListView()).performItemClick(0);
		assertTrue(results.isFinishing());
	}

	@Test
	public void settingsPickedThereAreStoredAndShownByTheWidget() throws Exception {
		// These coordinates are the ones LocationHelperTest resolves to Oslo, so a Stockholm
		// header later can come only from the search.
		AppSupport.startAt(59.91, 10.75);
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = ForecastWidgetTest.place(app, manager);
		Intent open = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, AppWidgetConfigure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<AppWidgetConfigure> controller = Robolectric.buildActivity(AppWidgetConfigure.class, open).setup();
		AppWidgetConfigure settings = controller.get();

		// The place field opens the search for this widget; the place picked there shows back.
		EditText place = (EditText) settings.findViewById(R.id.widgetLocationInput);
		place.performClick();
		Intent search = shadowOf(settings).getNextStartedActivity();
		assertEquals(LocationInput.class.getName(), search.getComponent().getClassName());
		// The search intent must carry this widget's id, or the picked place could not be tied to
		// this widget.
		assertEquals(id, search.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		controller.pause().stop();
		searchAndPick(search, "stockholm");
		controller.restart().start().resume();
		// The field shows the name together with its country, not the bare search text.
		assertEquals("Stockholm, Sweden", place.getText().toString());

		((Spinner) settings.findViewById(R.id.confSpinner)).setSelection(2);
		((Spinner) settings.findViewById(R.id.confTimeSpinner)).setSelection(3);
		// One click must leave the box checked, since showUpdateTime is expected to be stored as
		// true.
		settings.findViewById(R.id.updateTimeCheckBox).performClick();
		pickColour(settings, R.id.bgcolorButton, 0xff204080);
		pickColour(settings, R.id.fontcolorButton, 0xffffee00);
		AppSupport.screenshot(settings, "target/widget-settings.png");

		// OK: the result the host needs, the settings kept for this widget, and the widget redrawn.
		settings.findViewById(R.id.confOkButton).performClick();
		// A launcher keeps a newly configured widget only when the activity returns RESULT_OK with
		// the widget id in its result.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(settings.isFinishing());
		WidgetPrefs stored = new WidgetPrefs(app.getResources());
		stored.load(app, id);
		LocationData kept = stored.prefsData;
		// Spinner position 2 is expected to be stored as 5 days and position 3 as refresh time 4.
		// The colours come back as the exact ARGB values set through the sliders.
		assertEquals(Arrays.asList(5, 4, true, 0xff204080, 0xffffee00, "Stockholm",
				"http://www.yr.no/place/Sweden/Stockholm/Stockholm/Stockholm~2673730/forecast.xml"), Arrays.asList(
				kept.numdays, kept.refreshtime, kept.showUpdateTime, kept.bgcolor, kept.fontColor, kept.city, kept.url));
		// The widget is redrawn asynchronously; the trailing space in the prefix requires more
		// header text after the place name.
		AppSupport.waitUntil("the widget", () -> ((TextView) shadowOf(manager).getViewFor(id)
				.findViewById(R.id.widget_header)).getText().toString().startsWith("Stockholm, Sweden "));
		View widget = shadowOf(manager).getViewFor(id);
		assertTrue(((TextView) widget.findViewById(R.id.widget_text_5)).getText().length() > 0);
		ForecastWidgetTest.draw(widget, "target/configured-widget.png");
	}
}
