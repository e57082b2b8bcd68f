/*
 * Places the meteogram widget on a fresh install, sets it up from its configure screen and checks
 * the bitmap its update draws. The widget is created through the shadow AppWidgetManager with
 * fixed 250 x 110 dp size options, and the test waits for the placing update to store default
 * settings before the configure screen opens. There a place is searched and picked through
 * WidgetConfigureTest's helpers, refresh time and font colour are set, and OK stores them and
 * leads to the update. count() judges the drawing by how many pixels carry the temperature, grid
 * and label colours; last, the size options are withdrawn to check the fallback size.
 */
package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennetor.android.weather.widget.MeteogramWidgetConfigure;
import com.zennetor.android.weather.widget.WidgetPrefs;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The meteogram widget on a fresh install (the app never opened): placed at 250 x 110 dp, its
 * place searched from its settings screen, then drawn from the place's 48 h forecast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeteogramWidgetTest {

	/** Pixels of the colour (within 3 a channel, any opacity: thin lines are half covered). */
	private static int count(Bitmap bitmap, int colour) {
		// Counts pixels whose red, green and blue each lie within 3 of the colour, alpha ignored;
		// only the all-zero pixel (fully transparent black) is skipped, so empty background never
		// counts. Example: 0x80ff7e02 matches 0xffff8000, its channels differing by 0, 2 and 2.
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				n += pixel != 0 && Math.abs(Color.red(pixel) - Color.red(colour)) <= 3
						&& Math.abs(Color.green(pixel) - Color.green(colour)) <= 3
						&& Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 3 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void settingsThenUpdateDrawTheMeteogram() throws Exception {
		AppSupport.startAt(59.91, 10.75);
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(WeatherFasterMeteogramAppWidget.class,
				R.layout.weatherfaster_meteogram_appwidget);
		// Minimum and maximum set equal, so the widget's size is exactly 250 x 110 dp whichever
		// bound it reads.
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
		manager.updateAppWidgetOptions(id, size);
		// Waiting for the stored numdays key lets the configure screen read the defaults the
		// placing update wrote, instead of racing it.
		AppSupport.waitUntil("the first update", () -> app.getSharedPreferences(WidgetPrefs.PREFS_KEY, 0)
				.contains(WidgetPrefs.NUMDAYS_KEY + id));

		// The settings screen as the launcher opens it; the place is searched there; refresh time and text colour.
		ActivityController<MeteogramWidgetConfigure> controller = Robolectric.buildActivity(MeteogramWidgetConfigure.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MeteogramWidgetConfigure.class)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		MeteogramWidgetConfigure settings = controller.get();
		TextView place = (TextView) settings.findViewById(R.id.widgetLocationInput);
		place.performClick();
		// While the search screen is in front the settings screen is paused and stopped, as
		// Android would do; restarting it afterwards lets it show the picked place.
		controller.pause().stop();
		WidgetConfigureTest.searchAndPick(shadowOf(settings).getNextStartedActivity(), "Turku");
		controller.restart().start().resume();
		assertEquals("Turku, Finland", place.getText().toString());
		((Spinner) settings.findViewById(R.id.confTimeSpinner)).setSelection(5);
		WidgetConfigureTest.pickColour(settings, R.id.fontcolorButton, 0xffff8000);
		AppSupport.screenshot(settings, "target/meteogram-settings.png");
		settings.findViewById(R.id.confOkButton).performClick();
		// OK gives RESULT_OK, and the stored settings hold position 5 of the spinner as a refresh
		// time of 6, the colour and the city.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		WidgetPrefs stored = new WidgetPrefs(app.getResources());
		stored.load(app, id);
		assertEquals(Arrays.asList(6, 0xffff8000, "Turku"),
				Arrays.asList(stored.prefsData.refreshtime, stored.prefsData.fontColor, stored.prefsData.city));
		// The widget gets its place and forecast with AWeatherFc never created.
		assertNull("the app's main screen was never created", AWeatherFc.aWeatherFcInstance);

		// The update: header and the meteogram bitmap at the widget's size.
		AppSupport.waitUntil("the meteogram", () -> ((ImageView) shadowOf(manager).getViewFor(id)
				.findViewById(R.id.meteoimageview)).getDrawable() != null);
		TextView header = (TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_header);
		assertEquals("Turku, Finland", header.getText().toString());
		assertEquals(0xffff8000, header.getCurrentTextColor());
		Bitmap meteogram = ((BitmapDrawable) ((ImageView) shadowOf(manager).getViewFor(id)
				.findViewById(R.id.meteoimageview)).getDrawable()).getBitmap();
		float density = app.getResources().getDisplayMetrics().density;
		// The bitmap is sized in pixels as dp times density, truncated: at density 1.5 it is 375 x
		// 165.
		assertEquals((int) (250 * density), meteogram.getWidth());
		assertEquals((int) (110 * density), meteogram.getHeight());
		try (FileOutputStream out = new FileOutputStream("target/meteogram.png")) {
			meteogram.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ForecastWidgetTest.draw(shadowOf(manager).getViewFor(id), "target/meteogram-widget.png");
		// More than 100 pixels of each line colour show the curve and grid were drawn, not just a
		// blank bitmap.
		assertTrue("temperature curve", count(meteogram, app.getResources().getColor(R.color.meteogram_temperature)) > 100);
		assertTrue("grid", count(meteogram, app.getResources().getColor(R.color.meteogram_grid)) > 100);
		// The scale labels use the chosen font colour.
		assertTrue("scale labels", count(meteogram, 0xffff8000) > 20);

		// The header opens this widget's settings.
		shadowOf(manager).getViewFor(id).findViewById(R.id.widget_header).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MeteogramWidgetConfigure.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// While the host tells no size, the meteogram is drawn at 250 x 40, its curve inside.
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
		manager.updateAppWidgetOptions(id, size);
		AppSupport.waitUntil("the default size", () -> ((BitmapDrawable) ((ImageView) shadowOf(manager).getViewFor(id)
				.findViewById(R.id.meteoimageview)).getDrawable()).getBitmap().getHeight() == 40);
		meteogram = ((BitmapDrawable) ((ImageView) shadowOf(manager).getViewFor(id)
				.findViewById(R.id.meteoimageview)).getDrawable()).getBitmap();
		// The temperature curve is still drawn within the smaller bitmap.
		assertTrue("curve", count(meteogram, app.getResources().getColor(R.color.meteogram_temperature)) > 100);
	}
}
