/*
 * Lets the user configure one meteogram home-screen widget: its refresh interval, background and
 * text colours, and location, then saves them and returns the widget id to the host. onCreate
 * seeds the fields from the most recent location and then from the widget's stored preferences,
 * fills the form and wires the listeners. The location field opens LocationInput; onResume then
 * reloads the location from the latest-location store instead of the widget's own preferences. The
 * colour dialog writes into bgColor or fontColor depending on which button opened it. The OK
 * button copies all fields into a LocationData, stores it and restarts every widget's timing.
 */
package com.zennetor.android.weather.widget;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennetor.android.weather.AWeatherFc;
import com.zennetor.android.weather.LocationInput;
import com.zennetor.android.weather.R;
import com.zennetor.android.weather.WeatherFasterAppWidgetProvider;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;

public class MeteogramWidgetConfigure extends Activity {

  /**
   * Read from the launching intent; stays 0 when there are no extras, and updateLocationWidget
   * then skips the per-widget preferences.
   */
  private int mAppWidgetId;
  
  private Spinner refreshtimeSpinner;
  private TextView btnBgcolor;
  private TextView btnFontcolor;
  private Button btnSubmit; 
  private EditText locationInput;

  /**
   * Set by the two colour buttons just before the dialog opens, so the dialog's OK handler knows
   * which colour to replace; exactly one is true after either click.
   */
  private boolean background;
  private boolean font;
  private int pickedColor;

  private int refreshTime;
  private int bgColor;
  private int fontColor;
  private String widgetLocationUrl;
  private String city;
  private String state;
  private String country;
  /**
   * Once set it is never cleared, so every later onResume takes the location from the
   * latest-location store rather than from this widget's preferences.
   */
  private boolean locationInputCalled;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    locationInputCalled = false;
    AWeatherFc.loadSharedPreferences(getBaseContext());
    WidgetPrefs widgetPrefs = new WidgetPrefs(getResources());
    // The latest location is only a starting value; it is overwritten from the widget preferences
    // at 85-88 and checked again in updateLocationWidget.
    LocationData latestLocation = widgetPrefs.loadLatestLocation(getBaseContext());
    widgetLocationUrl = latestLocation.url;
    city = latestLocation.city;
    state = latestLocation.state;
    country = latestLocation.country;
    // The theme must be set before super.onCreate and setContentView inflate the views, or the
    // layout is built with the default theme.
    setTheme(R.style.Theme_MyTheme);
    setTitle(getResources().getString(R.string.widget_preferences));
    
    // Defaults that are replaced right away by the stored preferences at 82-84.
    refreshTime = 2;
    bgColor = getResources().getColor(R.color.widget_meteogram_background);
    fontColor = getResources().getColor(R.color.widget_meteogram_text);
    
    super.onCreate(savedInstanceState);

    setContentView(R.layout.meteogramwidgetconfigure);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    
    // Read preferences stored for this widget
    widgetPrefs.load(getBaseContext(), mAppWidgetId);
    
    refreshTime = widgetPrefs.prefsData.refreshtime;
    bgColor = widgetPrefs.prefsData.bgcolor;
    fontColor = widgetPrefs.prefsData.fontColor;
    widgetLocationUrl = widgetPrefs.prefsData.url;
    city = widgetPrefs.prefsData.city;
    state = widgetPrefs.prefsData.state;
    country = widgetPrefs.prefsData.country;

    refreshtimeSpinner = (Spinner) findViewById(R.id.confTimeSpinner);
    // The listener is attached before setSelection, so the selection made below also flows back
    // into refreshTime from the item's text.
    refreshtimeSpinner.setOnItemSelectedListener(new RefrehTimeSelectedListener());

    // Refresh time spinner
    switch(refreshTime){
      case 1:
        refreshtimeSpinner.setSelection(0);
      break;
      case 2:
        refreshtimeSpinner.setSelection(1);
      break;
      case 3:
        refreshtimeSpinner.setSelection(2);
      break;
      case 4:
        refreshtimeSpinner.setSelection(3);
      break;
      case 5:
        refreshtimeSpinner.setSelection(4);
      break;
      case 6:
        refreshtimeSpinner.setSelection(5);
      break;   
    }

    btnSubmit = (Button) findViewById(R.id.confOkButton);  
    btnBgcolor = (TextView) findViewById(R.id.bgcolorButton);
    btnFontcolor = (TextView) findViewById(R.id.fontcolorButton);
    locationInput  = (EditText)findViewById(R.id.widgetLocationInput);
    
    // This text is replaced straight away by updateLocationWidget with the translated place name.
    if (state != null && state.length()>0) {
      locationInput.setText(city + ", " + state + ", " + country);
    } else {
      locationInput.setText(city + ", " + country);
    }
    
    updateLocationWidget();

    // Click listeners
    btnSubmit.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        final Context context = MeteogramWidgetConfigure.this;
        // Get app widget manager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MeteogramWidgetConfigure.this);
        // Construct widget data class
        LocationData locationData = new LocationData();
        locationData.widgetId = mAppWidgetId;
        locationData.refreshtime = refreshTime;
        locationData.bgcolor = bgColor;
        locationData.fontColor = fontColor;
        locationData.city = city;
        locationData.state = state;
        locationData.country = country;
        locationData.url = widgetLocationUrl;
        Log.d("widgetconf", "Got url " + locationData.url);
        locationData.appWidgetManager = appWidgetManager;
        locationData.context = context;
        locationData.resources = getResources();
        // When the button is clicked, return RESULT_OK to the widget host.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The widget host needs RESULT_OK with the widget id in the result intent; it takes effect
        // when finish is called below.
        setResult(RESULT_OK, resultValue);
        // Persist widget preferences
        WidgetPrefs widgetPrefs = new WidgetPrefs(getResources());
        widgetPrefs.store(locationData);

        // Track configuration view
        TrackerHelper.initTracker(getBaseContext());
        if (TrackerHelper.tracker != null) {
          TrackerHelper.tracker.trackView("Widget Configure View");
        }

        // Restart timings for all widgets
        WeatherFasterAppWidgetProvider.restartAllWidgetTimings(locationData.context, appWidgetManager);
        
        // Close the configuration screen
        finish();
      }
    });
    
    btnBgcolor.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        font = false;
        background = true;
        onClickColorPickerDialog();
      }
    });

    btnFontcolor.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        font = true;
        background = false;
        onClickColorPickerDialog();
      }
    });
    
    locationInput.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent myIntent = new Intent(getBaseContext(), LocationInput.class);
        myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        startActivity(myIntent);
        // startActivity returns before the user enters anything, so this reads the latest location
        // as it is now; onResume reads it again once LocationInput closes.
        updateLocationWidgetAfterLocationInput();
        locationInputCalled = true;
      }
    });

    // Find the widget id from the intent. 
    Intent intent2 = getIntent();
    Bundle extras2 = intent2.getExtras();
    if (extras2 != null) {
        mAppWidgetId = extras2.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, 
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // After LocationInput the new place is in the latest-location store, so that store is read;
    // otherwise the widget's own stored location is used.
    if (locationInputCalled) {
      updateLocationWidgetAfterLocationInput();
    } else {
      updateLocationWidget();
    }
    // Both buttons preview the pair together: background colour behind, text colour on top.
    btnBgcolor.setBackgroundColor(bgColor);
    btnBgcolor.setTextColor(fontColor);
    btnFontcolor.setTextColor(fontColor);
    btnFontcolor.setBackgroundColor(bgColor);

  }

  
  /**
   * Initialize editfield for location input.
   */
  @SuppressWarnings("deprecation")
  private void updateLocationWidget() {
    WidgetPrefs widgetPrefs = new WidgetPrefs(getResources());
    // Falls back in three steps: the widget's stored location when the id is positive, then the
    // latest location if city is still null, then a fixed default URL with city cleared and empty
    // state and country.
    if (mAppWidgetId > 0) {
      widgetPrefs.load(this, mAppWidgetId);
      widgetLocationUrl = widgetPrefs.prefsData.url;
      city = widgetPrefs.prefsData.city;
      state = widgetPrefs.prefsData.state;
      country = widgetPrefs.prefsData.country;
    }
    if (city == null) {
      LocationData latestLocation = widgetPrefs.loadLatestLocation(this);
      widgetLocationUrl = latestLocation.url;
      city = latestLocation.city;
      state = latestLocation.state;
      country = latestLocation.country;
    }
    if (widgetLocationUrl == null) {
      widgetLocationUrl = "http://www.yr.no/place/United_Kingdom/England/London/";
      city = null;
      state = "";
      country = "";
    }
    // Translate the place name
    LocationHelper.translateLocation(city, state, country, this);
    locationInput.setText(LocationHelper.translatedPlaceName); 
  }

  
  /**
   * Same fallback as updateLocationWidget minus the per-widget step, so the place picked in
   * LocationInput wins over the widget's saved one.
   */
  private void updateLocationWidgetAfterLocationInput() {
    WidgetPrefs widgetPrefs = new WidgetPrefs(getResources());
    LocationData latestLocation = widgetPrefs.loadLatestLocation(this);
    widgetLocationUrl = latestLocation.url;
    city = latestLocation.city;
    state = latestLocation.state;
    country = latestLocation.country;
    if (widgetLocationUrl == null) {
      widgetLocationUrl = "http://www.yr.no/place/United_Kingdom/England/London/";
      city = null;
      state = "";
      country = "";
    }
    // Translate the place name
    LocationHelper.translateLocation(city, state, country, this);
    locationInput.setText(LocationHelper.translatedPlaceName); 
  }

  public void onClickColorPickerDialog() {
    // initialColor is the initially-selected color to be shown in the rectangle on the left of the arrow.
    // for example, 0xff000000 is black, 0xff0000ff is blue. Please be aware of the initial 0xff which is the alpha.
    int initialColor = PreferenceManager.getDefaultSharedPreferences(this).getInt("color_2", 0xff000000);
    final ColorPickerDialog colorDialog = new ColorPickerDialog(this, initialColor);
    colorDialog.setAlphaSliderVisible(true);
    colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            pickedColor = colorDialog.getColor();
            // If neither flag is set the picked colour is dropped; the buttons set exactly one
            // before opening the dialog.
            if (background) {
              bgColor = pickedColor;
            } else if (font) {
              fontColor= pickedColor;
            }
            // We need to be in UI thread to be able to update
            runOnUiThread(new Runnable() {
              public void run() {
                btnBgcolor.setBackgroundColor(bgColor);
                btnBgcolor.setTextColor(fontColor);
                btnFontcolor.setTextColor(fontColor);
                btnFontcolor.setBackgroundColor(bgColor);
              }
            });
          }
        });
    // Cancel does nothing, so both colours keep their previous values.
    colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        });
    colorDialog.show();
  }
  
  private String colorToHexString(int color) {
    // %06X pads to at least six hex digits, but an opaque colour keeps its alpha byte: 0xFF336699
    // formats as "#FF336699".
    return String.format("#%06X", (0xFFFFFFFF & color));
  }

  private class RefrehTimeSelectedListener implements AdapterView.OnItemSelectedListener {

    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
      // Record what's selected
      refreshTime = Integer.parseInt(parent.getItemAtPosition(pos).toString());
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }
  }

}
