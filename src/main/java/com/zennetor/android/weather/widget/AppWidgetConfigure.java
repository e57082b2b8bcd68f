/*
 * Configuration screen for a home-screen weather widget: forecast days, refresh interval,
 * background and font colors, an update-time checkbox, and the location. Fields start from the
 * last chosen location and are then overridden by any settings already saved for this widget id.
 * Tapping the location field opens LocationInput. The flag it sets makes onResume re-read the
 * latest stored location. The OK button packs all fields into a LocationData, stores it, returns
 * RESULT_OK with the widget id, restarts all widget timings and closes.
 */
package com.zennetor.android.weather.widget;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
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

public class AppWidgetConfigure extends Activity {

	/**
	 * mAppWidgetId keeps its default 0, equal to INVALID_APPWIDGET_ID, when the launching intent
	 * has no extras.
	 */
	private int mAppWidgetId, numdays, refreshTime;
	private int bgColor, fontColor, fontSize;
	private String city, state, country, widgetLocationUrl;

	private int pickedColor;
	/**
	 * font and background choose which color the picker dialog sets. locationInputCalled tells
	 * onResume to read the latest location instead of this widget's saved one.
	 */
	private boolean font, background, locationInputCalled;
	private TextView btnBgcolor, btnFontcolor;
	private EditText locationInput;
	private Button btnSubmit;
	private CheckBox showUpdateTime;

	/**
	 * The spinner entries must be numeric strings, because parseInt throws on anything else.
	 */
	private class CustomOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			numdays = Integer.parseInt(parent.getItemAtPosition(pos).toString());
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	private class RefrehTimeSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			refreshTime = Integer
					.parseInt(parent.getItemAtPosition(pos).toString());
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	private Spinner numdaysSpinner, refreshtimeSpinner;

	@Override
	public void onCreate(Bundle icicle) {
		// Reset on each create so onResume reloads the widget's saved location unless the location
		// screen was opened.
		locationInputCalled = false;
		AWeatherFc.loadSharedPreferences(this.getBaseContext());
		// Defaults come from the last chosen location, so a widget with no saved settings still
		// shows a place.
		WidgetPrefs widgetPrefs = new WidgetPrefs(getResources());
		LocationData latestLocation = widgetPrefs
				.loadLatestLocation(this.getBaseContext());
		this.widgetLocationUrl = latestLocation.url;
		this.city = latestLocation.city;
		this.state = latestLocation.state;
		this.country = latestLocation.country;

		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		this.setTheme(R.style.Theme_MyTheme);
		this.setTitle(getResources().getString(R.string.widget_preferences));
		super.onCreate(icicle);

		// Set the view layout resource to use.
		setContentView(R.layout.appwidgetconfigure);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		this.showUpdateTime = (CheckBox) findViewById(R.id.updateTimeCheckBox);

		// A null prefsData means nothing is saved for this id, and the defaults above are kept.
		widgetPrefs.load(this.getBaseContext(), mAppWidgetId);
		if (widgetPrefs.prefsData != null) {
			numdays = widgetPrefs.prefsData.numdays;
			refreshTime = widgetPrefs.prefsData.refreshtime;
			bgColor = widgetPrefs.prefsData.bgcolor;
			fontColor = widgetPrefs.prefsData.fontColor;
			this.widgetLocationUrl = widgetPrefs.prefsData.url;
			this.city = widgetPrefs.prefsData.city;
			this.state = widgetPrefs.prefsData.state;
			this.country = widgetPrefs.prefsData.country;
			this.showUpdateTime.setChecked(widgetPrefs.prefsData.showUpdateTime);
			fontSize = widgetPrefs.prefsData.fontSize;
		}

		numdaysSpinner = (Spinner) findViewById(R.id.confSpinner);
		numdaysSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
		// Maps days to spinner index, 3 to 0, 4 to 1, 5 to 2. Any other value leaves the spinner's
		// current selection.
		switch (numdays) {
		case 3:
			numdaysSpinner.setSelection(0);
			break;
		case 4:
			numdaysSpinner.setSelection(1);
			break;
		case 5:
			numdaysSpinner.setSelection(2);
			break;
		}

		refreshtimeSpinner = (Spinner) findViewById(R.id.confTimeSpinner);
		refreshtimeSpinner
				.setOnItemSelectedListener(new RefrehTimeSelectedListener());
		// The spinner index is the refresh value minus one, for values 1 to 6.
		switch (refreshTime) {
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

		// Location input box
		locationInput = (EditText) findViewById(R.id.widgetLocationInput);
		// Shows "city, state, country" or "city, country", for example "Oulu, Finland". onResume
		// replaces this text with the translated name.
		if (state != null && state.length() > 0)
			this.locationInput.setText(city + ", " + state + ", " + country);
		else
			this.locationInput.setText(city + ", " + country);

		// With no city from either the latest location or the saved settings, resolve a location
		// right away.
		if (this.city == null)
			updateLocationWidget();

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set the output intent
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(AppWidgetConfigure.this);

				LocationData locationData = new LocationData();

				locationData.widgetId = mAppWidgetId;
				locationData.numdays = numdays;
				locationData.refreshtime = refreshTime;
				locationData.bgcolor = bgColor;
				locationData.fontColor = fontColor;
				locationData.city = city;
				locationData.state = state;
				locationData.country = country;
				locationData.url = widgetLocationUrl;
				locationData.showUpdateTime = showUpdateTime.isChecked();
				locationData.appWidgetManager = appWidgetManager;
				locationData.context = AppWidgetConfigure.this;
				locationData.resources = getResources();
				locationData.fontSize = fontSize;

				// The launcher places the widget only when the result is RESULT_OK and carries the
				// same widget id.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				AppWidgetConfigure.this.setResult(RESULT_OK, resultValue);

				WidgetPrefs widgetPrefs = new WidgetPrefs(getResources());
				widgetPrefs.store(locationData);

				// Initializing here sends a programVersion event and a dispatch each time OK is
				// pressed.
				TrackerHelper.initTracker(AppWidgetConfigure.this
						.getBaseContext());

				if (TrackerHelper.tracker != null) {
					TrackerHelper.tracker.trackView("Widget Configure View");
				}

				// Restarts the timings of all widgets, not only this one, so the new refresh
				// settings take effect.
				WeatherFasterAppWidgetProvider.restartAllWidgetTimings(
						locationData.context, appWidgetManager);

				AppWidgetConfigure.this.finish();
			}
		});

		btnBgcolor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppWidgetConfigure.this.font = false;
				AppWidgetConfigure.this.background = true;
				onClickColorPickerDialog();
			}
		});

		btnFontcolor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppWidgetConfigure.this.font = true;
				AppWidgetConfigure.this.background = false;
				onClickColorPickerDialog();
			}
		});

		// startActivity returns at once, so the update that follows reads the location stored
		// before LocationInput finishes. The flag makes onResume read it again on return.
		locationInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openLocationInput = new Intent(getBaseContext(),
						LocationInput.class);
				openLocationInput.putExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				startActivity(openLocationInput);
				updateLocationWidgetAfterLocationInput();
				locationInputCalled = true;
			}
		});

		extras = getIntent().getExtras();

		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After the location screen, take the latest chosen location. Otherwise reload this
		// widget's saved location.
		if (this.locationInputCalled) {
			this.updateLocationWidgetAfterLocationInput();
		} else
			this.updateLocationWidget();

		// Both buttons preview the pair together: background color behind, font color on the text.
		btnBgcolor.setBackgroundColor(this.bgColor);
		btnBgcolor.setTextColor(this.fontColor);
		btnFontcolor.setTextColor(this.fontColor);
		btnFontcolor.setBackgroundColor(this.bgColor);
	}

	/**
	 * Resolves the location in this order: this widget's saved settings when the id is positive,
	 * then the latest location if the city is still null, then the fixed default URL. The result
	 * is then translated into the field.
	 */
	private void updateLocationWidget() {
		// Find the input widget and refresh it accordingly

		WidgetPrefs widgetPrefs = new WidgetPrefs(getResources());

		if (mAppWidgetId > 0) {
			widgetPrefs.load(AppWidgetConfigure.this, mAppWidgetId);
			this.widgetLocationUrl = widgetPrefs.prefsData.url;
			this.city = widgetPrefs.prefsData.city;
			this.state = widgetPrefs.prefsData.state;
			this.country = widgetPrefs.prefsData.country;
		}

		if (this.city == null) {
			LocationData latestLocation = widgetPrefs
					.loadLatestLocation(AppWidgetConfigure.this);
			this.widgetLocationUrl = latestLocation.url;
			this.city = latestLocation.city;
			this.state = latestLocation.state;
			this.country = latestLocation.country;
		}

		// Without any URL, use the default URL with a null city and empty state and country.
		if (this.widgetLocationUrl == null) {
			this.widgetLocationUrl = "http://www.yr.no/place/United_Kingdom/England/London/";
			this.city = null;
			this.state = "";
			this.country = "";
		}

		LocationHelper.translateLocation(this.city, this.state, this.country,
				AppWidgetConfigure.this);
		// translateLocation leaves its result in the static LocationHelper.translatedPlaceName,
		// which is read here.
		this.locationInput.setText(LocationHelper.translatedPlaceName);
	}

	/**
	 * Same as updateLocationWidget, but it always takes the latest stored location and ignores
	 * this widget's saved settings.
	 */
	private void updateLocationWidgetAfterLocationInput() {
		// Find the input widget and refresh it accordingly

		WidgetPrefs widgetPrefs = new WidgetPrefs(getResources());

		LocationData latestLocation = widgetPrefs
				.loadLatestLocation(AppWidgetConfigure.this);
		this.widgetLocationUrl = latestLocation.url;
		this.city = latestLocation.city;
		this.state = latestLocation.state;
		this.country = latestLocation.country;

		if (this.widgetLocationUrl == null) {
			this.widgetLocationUrl = "http://www.yr.no/place/United_Kingdom/England/London/";
			this.city = null;
			this.state = "";
			this.country = "";
		}

		LocationHelper.translateLocation(this.city, this.state, this.country,
				AppWidgetConfigure.this);
		this.locationInput.setText(LocationHelper.translatedPlaceName);
	}

	private String colorToHexString(int color) {
		return String.format("#%06X", 0xFFFFFFFF & color);
	}

	/**
	 * The dialog starts from the int stored under "color_2" in the default shared preferences, or
	 * opaque black 0xFF000000. It does not start from the current bgColor or fontColor.
	 */
	public void onClickColorPickerDialog() {
		int initialColor = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("color_2", 0xFF000000);

		final ColorPickerDialog colorDialog = new ColorPickerDialog(this,
				initialColor);
		// With the alpha slider, picked colors can include transparency in the ARGB int.
		colorDialog.setAlphaSliderVisible(true);

		colorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When neither flag is set, the picked color is kept only in pickedColor
						// and changes nothing.
						pickedColor = colorDialog.getColor();
						if (background)
							bgColor = pickedColor;
						else if (font)
							fontColor = pickedColor;

						// Repaints both preview buttons so the new color shows at once.
						AppWidgetConfigure.this.runOnUiThread(new Runnable() {

							public void run() {
								btnBgcolor.setBackgroundColor(bgColor);
								btnBgcolor.setTextColor(fontColor);
								btnFontcolor.setTextColor(fontColor);
								btnFontcolor.setBackgroundColor(bgColor);

							}

						});
					}
				});

		// Cancel leaves both colors unchanged.
		colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		colorDialog.show();
	}
}
