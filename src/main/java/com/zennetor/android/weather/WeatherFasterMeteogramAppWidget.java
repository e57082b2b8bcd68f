/*
 * Refreshes every placed instance of the meteogram home-screen widget. A forced-update broadcast,
 * the system's periodic update and a resize all follow the same path: they look up this provider's
 * widget ids, build a LocationData per widget from its stored settings, attach the manager and a
 * pixel size from resolveSize, and hand it to a new MeteogramWidgetForecastLoadTask. Shared app
 * preferences are loaded through AWeatherFc before any widget is processed.
 * restartAllWidgetTimings cancels scheduled update alarms and then broadcasts the no-load action,
 * which onReceive treats like a forced update of all widgets.
 */
package com.zennetor.android.weather;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.widget.MeteogramWidgetForecastLoadTask;
import com.zennetor.android.weather.widget.WidgetPrefs;

/**
 * Fast Meteogram weather widget
 */
public class WeatherFasterMeteogramAppWidget extends AppWidgetProvider {

    public static String FORCE_WIDGET_UPDATE = "com.zennetor.android.weather.FORCE_WIDGET_UPDATE";
    public static boolean testSwitch = false;

    /**
     * Widget id taken from the last received broadcast; -1 when the intent carried none, which
     * onReceive reads as a request to update every instance.
     */
    private int calledWidgetId;


    private PendingIntent service = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still dispatches the standard update, options-changed and
        // disabled broadcasts to the overrides below; the custom actions are handled by the check
        // that follows.
        super.onReceive(context, intent);

        calledWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // One try wraps the whole loop, so an exception from any widget silently stops processing
        // of the widgets after it in the list.
        try {
            // Both custom actions take exactly the same path here.
            if (FORCE_WIDGET_UPDATE.equals(intent.getAction()) || FORCE_WIDGET_UPDATE_NOLOAD.equals(intent.getAction())) {
                // Get appwidgetmanager, most importantly loads widget size

                ComponentName thisWidget = new ComponentName(context, WeatherFasterMeteogramAppWidget.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                // Loaded once per broadcast, before any widget's settings are read or a load task
                // is started.
                AWeatherFc.loadSharedPreferences(context);

                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                for (int widgetId : appWidgetIds) {
                    // Update only the requested widget, or all widgets when no id was given
                    if (calledWidgetId == widgetId || calledWidgetId == -1) {
                        LocationData locationData = loadWidgetPrefs(context, widgetId);
                        locationData.appWidgetManager = appWidgetManager;
                        // Must come after loadWidgetPrefs, because resolveSize reads the context
                        // stored in locationData.
                        resolveSize(locationData, appWidgetManager, widgetId);

                        MeteogramWidgetForecastLoadTask loadTask = new MeteogramWidgetForecastLoadTask();
                        // A fresh task is created per widget, and each one receives its own
                        // LocationData.
                        loadTask.execute(locationData);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are ignored
        }
    }

    /**
     * Load settings for a given widget
     */
    private LocationData loadWidgetPrefs(Context context, int widgetId) {
        WidgetPrefs widgetPrefs = new WidgetPrefs(context.getResources());
        widgetPrefs.load(context, widgetId);
        // prefsData is the object filled by load. It is returned with the widget id, context and
        // resources attached, so callers get the settings and what the load task needs in one
        // object.
        LocationData locationData = widgetPrefs.prefsData;
        locationData.widgetId = widgetId;
        locationData.context = context;
        locationData.resources = context.getResources();

        return locationData;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // The ids passed in by the system are not used; every instance found for this provider
            // is refreshed instead.
            ComponentName thisWidget = new ComponentName(context, WeatherFasterMeteogramAppWidget.class);

            AWeatherFc.loadSharedPreferences(context);

            // Loop through all instances of the widget, loading prefsData and updating them against API forecast
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            for (int widgetId : allWidgetIds) {
                LocationData locationData = loadWidgetPrefs(context, widgetId);

                locationData.appWidgetManager = appWidgetManager;
                resolveSize(locationData, appWidgetManager, widgetId);

                MeteogramWidgetForecastLoadTask loadTask = new MeteogramWidgetForecastLoadTask();
                loadTask.execute(locationData);
            }
        } catch (Exception e) {
            // Errors are ignored
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The base method exists only from Jelly Bean on, so the super call is skipped on older
        // systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        }

        try {
            ComponentName thisWidget = new ComponentName(context, WeatherFasterMeteogramAppWidget.class);

            AWeatherFc.loadSharedPreferences(context);

            // Loop through all instances of the widget, loading prefsData and updating them against API forecast
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // Every instance is reloaded, not only the appWidgetId whose options changed.
            for (int widgetId : appWidgetIds) {

                // Retrieve config from preferences
                LocationData locationData = loadWidgetPrefs(context, widgetId);

                locationData.appWidgetManager = appWidgetManager;
                resolveSize(locationData, appWidgetManager, widgetId);

                MeteogramWidgetForecastLoadTask loadTask = new MeteogramWidgetForecastLoadTask();
                loadTask.execute(locationData);
            }
        } catch (Exception e) {
            // Errors are ignored
        }
    }

    /**
     * Based on api level and screen density determine what kind of size we need to use
     */
    @SuppressLint("NewApi")
    public void resolveSize(LocationData locationData, AppWidgetManager appWidgetManager, int widgetId) {

        // Check for AppWidget state of Android 4+ systems
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Retrieve widget size
            Bundle bundleOfSize = appWidgetManager.getAppWidgetOptions(widgetId);
            // These options are sizes in dp. getInt yields 0 when a key is absent, which gives a
            // zero size after scaling.
            locationData.widgetWidthPixels = bundleOfSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            locationData.widgetHeightPixels = bundleOfSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        } else {
            // Use a fixed default size
            locationData.widgetWidthPixels = 250;
            // A 250 x 40 dp fallback, scaled below in the same way as a measured size.
            locationData.widgetHeightPixels = 40;
        }

        // All we can do is the best effort estimate
        float multiplier = locationData.context.getResources().getDisplayMetrics().densityDpi / 160.0f;

                // this should really give us an actual value but whatever
        locationData.widgetWidthPixels = (int) (locationData.widgetWidthPixels * multiplier);
        // Converts dp to pixels with 160 dpi as the 1:1 baseline, and the int cast truncates. For
        // example, at 240 dpi the multiplier is 1.5, so the 250 x 40 fallback becomes 375 x 60
        // pixels.
        locationData.widgetHeightPixels =  (int) (locationData.widgetHeightPixels * multiplier);

    }


    @Override
    public void onDisabled( Context context ) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (service != null) {
            alarmManager.cancel( service );
        }
    }

    /**
     * Second forced-update action. onReceive handles it exactly like FORCE_WIDGET_UPDATE, and it
     * is what restartAllWidgetTimings broadcasts.
     */
    public static String FORCE_WIDGET_UPDATE_NOLOAD = "com.zennetor.android.weather.FORCE_WIDGET_UPDATE_NOLOAD";

    /**
     * Cancels all widget update alarms and requests a widget update
     */
    public static void restartAllWidgetTimings(Context context, AppWidgetManager appWidgetManager) {

        // Turn off all active timers
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), WeatherFasterMeteogramAppWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : appWidgetIds) {
            Intent intent = new Intent(FORCE_WIDGET_UPDATE);
            // A broadcast PendingIntent matches an existing one when its action and request code
            // are equal. Rebuilding it with the widget id as the request code therefore reaches
            // any alarm registered that way, and FLAG_CANCEL_CURRENT drops the old PendingIntent
            // before cancel removes its alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }

        // Also cancel timers registered with request codes 0..50
        for(int i  = 0; i < 51; i++) {

            Intent intent = new Intent(FORCE_WIDGET_UPDATE);
            // Covers request codes 0 through 50 inclusive, 51 in all, whether or not a widget with
            // that id still exists.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    i, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

        }

        // Broadcast the no-load update request
        Intent requestUpdateIntent = new Intent(FORCE_WIDGET_UPDATE_NOLOAD);
        // Sent without a widget id extra, so onReceive sees -1 and refreshes every instance.
        context.sendBroadcast(requestUpdateIntent);
    }

}
