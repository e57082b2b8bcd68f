package com.zennetor.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.widget.AppWidgetConfigure;
import com.zennetor.android.weather.widget.WidgetPrefs;

import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The forecast widget as the host drives it: placed through the AppWidgetManager, updated by
 * APPWIDGET_UPDATE and by its own refresh alarm, then tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForecastWidgetTest {

	/** The settings the configure screen leaves for a widget. */
	private static void configure(Context context, int id, String city, String state) {
		LocationData data = new LocationData();
		data.context = context;
		data.widgetId = id;
		data.numdays = 4;
		data.refreshtime = 3;
		data.bgcolor = 0xff204080;
		data.fontColor = 0xffffee00;
		data.fontSize = 12;
		data.city = city;
		data.state = state;
		data.country = "Norway";
		data.url = "http://www.yr.no/place/Norway/" + state + "/" + city + "/" + city + "/forecast.xml";
		new WidgetPrefs(context.getResources()).store(data);
	}

	/** Places a 3-day forecast widget; the placing update finds no place yet and stores its defaults. */
	static int place(Application app, AppWidgetManager manager) {
		int id = shadowOf(manager).createWidget(WeatherFasterAppWidgetProvider.class,
				R.layout.weatherfaster_appwidget_3days);
		AppSupport.waitUntil("the first update", () -> app.getSharedPreferences(WidgetPrefs.PREFS_KEY, 0)
				.contains(WidgetPrefs.NUMDAYS_KEY + id));
		return id;
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void updateFillsTheWidgetSetsItsAlarmAndTapsOpenTheApp() throws Exception {
		AppSupport.startAt(59.91, 10.75);
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = place(app, manager);
		configure(app, id, "Bergen", "Hordaland");

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		AppSupport.waitUntil("the widget", () -> text(shadowOf(manager).getViewFor(id), R.id.widget_header)
				.equals("Bergen, Norway"));
		View widget = shadowOf(manager).getViewFor(id);
		assertEquals(0xff204080, ((ColorDrawable) widget.findViewById(R.id.widgetlayout4).getBackground()).getColor());
		assertEquals(0xffffee00, ((TextView) widget.findViewById(R.id.widget_header)).getCurrentTextColor());
		// Four days from today, one text and icon each.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		Calendar day = Calendar.getInstance();
		int[] texts = { R.id.widget_text_1, R.id.widget_text_2, R.id.widget_text_3, R.id.widget_text_4 };
		int[] images = { R.id.widget_image_1, R.id.widget_image_2, R.id.widget_image_3, R.id.widget_image_4 };
		for (int i = 0; i < 4; i++) {
			String dayText = text(widget, texts[i]);
			assertTrue(dayText, dayText.matches(weekdays[day.get(Calendar.DAY_OF_WEEK)] + " -?\\d+\\.0°[CF]"));
			assertTrue(shadowOf(((ImageView) widget.findViewById(images[i])).getDrawable()).getCreatedFromResId() > 0);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		draw(widget, "target/forecast-widget.png");

		// The forecast is kept for the widget, and its refresh alarm is set for every 3 hours.
		WidgetPrefs stored = new WidgetPrefs(app.getResources());
		stored.load(app, id);
		assertTrue(stored.prefsData.forecastXml.contains("<tabular>"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(3 * 3600 * 1000L, alarm.getIntervalMs());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - alarm.getIntervalMs()) < 60000);

		// The alarm (FORCE_WIDGET_UPDATE with the id) reloads the widget from its settings.
		configure(app, id, "Drammen", "Buskerud");
		shadowOf(alarms).fireAlarm(alarm);
		AppSupport.waitUntil("the refresh", () -> text(shadowOf(manager).getViewFor(id), R.id.widget_header)
				.equals("Drammen, Norway"));
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// A tap opens the main screen at the widget's place; the header opens its settings.
		widget = shadowOf(manager).getViewFor(id);
		widget.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(AWeatherFc.class.getName(), main.getComponent().getClassName());
		assertEquals(id, main.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("Drammen", main.getStringExtra("city"));
		assertEquals("http://www.yr.no/place/Norway/Buskerud/Drammen/Drammen/forecast.xml", main.getStringExtra("url"));
		// Started from that tap (the device being near Oslo), the main screen shows the widget's place.
		AWeatherFc app2 = Robolectric.buildActivity(AWeatherFc.class, main).setup().get();
		AppSupport.waitUntil("the widget's place", () -> String.valueOf(app2.getSupportActionBar().getTitle())
				.startsWith("Drammen") && app2.getListAdapter() != null);
		widget.findViewById(R.id.widget_header).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(AppWidgetConfigure.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// Removing the last widget disables the provider.
		new WeatherFasterAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
	}

	/** The widget as a 250 x 110 dp home-screen cell shows it. */
	static void draw(View widget, String file) throws Exception {
		float density = widget.getResources().getDisplayMetrics().density;
		int w = (int) (250 * density);
		int h = (int) (110 * density);
		widget.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		widget.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
