/*
 * Lets the user type a place name and search for it, then moves on to the location list. onCreate
 * styles the screen, reads an optional app widget id, opens the soft keyboard, and sends both the
 * search key and the OK button to performSearch. performSearch runs the lookup on a new thread:
 * first with the capitalized input, then with its English translation if nothing usable came back.
 * It then refreshes LocationList and, through the handlers, updates the progress bar and toasts on
 * the UI thread. The static searching flag keeps a second search from starting while one is
 * running.
 */
package com.zennetor.android.weather;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;
import com.zennetor.android.weather.aweathermap.pojo.Translator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationInput extends SherlockActivity {
	public static LocationInput locationInputInstance;
	public static EditText cityValue;
	public static TextView cityLabel;
	/**
	 * App widget id from the launching intent, or -1 when the intent carries none.
	 */
	public static int widgetId;
	public static Toast toast;
	/**
	 * Set when a search thread starts and cleared by that thread in both outcomes.
	 */
	public static boolean searching = false;
	/**
	 * True from onCreate until onStop.
	 */
	public static boolean open = false;
	public ProgressBar progressBar;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		open = true;

		ActionBar actionBar = getSupportActionBar();
		// Called before any Forecast color resource is read below.
		LookAndFeelActivity.setColors();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(Forecast.titleBackgroundColor)));
		actionBar.setDisplayShowHomeEnabled(false);
		String title = getResources().getString(R.string.search_header);
		SpannableString s = new SpannableString(title);
		s.setSpan(new ForegroundColorSpan(getResources().getColor(Forecast.textColor1)), 0, title.length(), 0);
		actionBar.setTitle(s);
		
		widgetId = -1;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		}

		locationInputInstance = this;
		setContentView(R.layout.setlocation);
		RelativeLayout locationInputLayout = (RelativeLayout) this.findViewById(R.id.setLocationLayout);
		// setBackground needs API 16 or higher; older devices use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			locationInputLayout.setBackground(getResources().getDrawable(Forecast.gradient));
		else
			locationInputLayout.setBackgroundDrawable(getResources().getDrawable(Forecast.gradient));
		
		TextView searchLabel = (TextView) this.findViewById(R.id.searchlabel);
		searchLabel.setTextColor(getResources().getColor(Forecast.textColor1));

		progressBar = (ProgressBar) findViewById(R.id.marker_progress_setlocation);
		// Hides the bar at start. It must follow the assignment above, because the handler
		// dereferences progressBar.
		handleHideProgressDialog.sendEmptyMessage(0);

		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		// Opens the soft keyboard so typing can begin at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		cityValue = (EditText) findViewById(R.id.cityValue);
		cityValue.setTextColor(getResources().getColor(Forecast.textColor1));
		cityValue
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's search action starts a search; other actions return
						// false and get their default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							performSearch();
							return true;
						} else {
							return false;
						}
					}
				});

		Button okButton = (Button) findViewById(R.id.location_OK);
		okButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				performSearch();
			}
		});
		okButton.setTextColor(getResources().getColor(Forecast.textColor1));
		okButton.setBackgroundColor(getResources().getColor(Forecast.titleBackgroundColor));
		
		Button cancelButton = (Button) findViewById(R.id.location_Cancel);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		cancelButton.setTextColor(getResources().getColor(Forecast.textColor1));
		cancelButton.setBackgroundColor(getResources().getColor(Forecast.titleBackgroundColor));

		if (TrackerHelper.tracker != null)
			TrackerHelper.tracker.trackView("Location Input View");
	}

	/**
	 * Upper-cases the first character and every character that follows a non-letter, non-digit
	 * one. Example: "new york-city" becomes "New York-City". An empty string skips the loop and is
	 * returned unchanged.
	 */
	public static String capitalizeFirstLetters(String text) {
		for (int letter = 0; letter < text.length(); letter++) {
			if (letter == 0)
				text = String.format("%s%s", Character.toUpperCase(text
						.charAt(0)), text.substring(1));
			if (!Character.isLetterOrDigit(text.charAt(letter))
					&& letter + 1 < text.length())
				text = String.format("%s%s%s", text.subSequence(0, letter + 1),
						Character.toUpperCase(text.charAt(letter + 1)), text
								.substring(letter + 2));
		}
		return text;
	}

	/**
	 * Both handlers are created while the activity is constructed on the main thread, so the
	 * search thread can post to them and the bar changes there.
	 */
	public Handler handleShowProgressDialog = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception",
						"LocationInput.handleShowProgressDialog",
						TrackerHelper.getExceptionMessage(e), 1);
			}
		}
	};

	public Handler handleHideProgressDialog = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				progressBar.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				TrackerHelper.trackEvent("exception",
						"LocationInput.handleHideProgressDialog",
						TrackerHelper.getExceptionMessage(e), 1);
			}

		}
	};

	@Override
	protected void onStop() {
		open = false;
		super.onStop();
	}

	private void performSearch() {
		// A second call while a search runs is ignored.
		if (!searching) {
			searching = true;
			LocationHelper.autoLocate = false;
			Thread t = new Thread() {
				public void run() {
					handleShowProgressDialog.sendEmptyMessage(0);

					InputMethodManager imm = (InputMethodManager) LocationInput.this
							.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(cityValue
							.getApplicationWindowToken(), 0);

					String userCity = cityValue.getText().toString().trim();
					userCity = capitalizeFirstLetters(userCity);
					// The search call below runs with this city and an empty country.
					LocationHelper.newCountry = "";
					LocationHelper.newCity = userCity;
					boolean found = Forecast.searchPlacesFromYrNo(LocationInput.this.getBaseContext());
					// not found or no place page -> search again with the English name
					if (!found || !isCorrectPage()) {
						// Second attempt with the translated name; whether it succeeds is judged
						// by Forecast.forecastNotFound below, not by found.
						LocationHelper.newCity = Translator.translateToEnglish(userCity);
						found = Forecast.searchPlacesFromYrNo(LocationInput.this.getBaseContext());
					}

					// update the list also
					LocationList.updateListView(LocationInput.this);

					// Hidden in both outcomes before deciding where to go.
					handleHideProgressDialog.sendEmptyMessage(0);
					if (!Forecast.forecastNotFound) {
						Intent locationListIntent = new Intent(locationInputInstance, LocationList.class);
						LocationInput.this.startActivity(locationListIntent);
						// The flag is cleared before finishing, so a later LocationInput can
						// search again.
						searching = false;
						LocationInput.this.finish();
					} else {
						Message msg = new Message();
						msg.obj = "not_found";
						handleToast.sendMessage(msg);
						searching = false;
					}
				}
			};
			t.start();
		}
	}

	private boolean isCorrectPage() {
		boolean returnValue = false;
		// With no URLs the result is false.
		if (Forecast.originalUrlList != null
				&& Forecast.originalUrlList.size() > 0) {
			// Matches only URLs that contain at least five slashes.
			Pattern p = Pattern.compile(".*/.*/.*/.*/.*/.*");
			for (int i = 0; i < Forecast.originalUrlList.size(); i++) {
				String tempUrl = Forecast.originalUrlList.get(i);
				Matcher m = p.matcher(tempUrl);
				// Each pass overwrites the result, so only the last URL in the list decides it.
				if (m.matches())
					returnValue = true;
				else
					returnValue = false;
			}
			return returnValue;
		}
		return returnValue;
	}

	public Handler handleToast = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cancels the current toast so messages replace each other instead of queuing.
			if (toast != null) {
				toast.cancel();
			}
			if (((String) msg.obj).equals("no_connection")) {
				toast = Toast.makeText(
						LocationInput.this,
						getResources()
								.getText(R.string.no_connection), Toast.LENGTH_LONG);
			} else if (((String) msg.obj).equals("no_newer_forecast")) {
				toast = Toast.makeText(
						LocationInput.this,
						getResources().getText(
								R.string.no_newer_forecast), Toast.LENGTH_SHORT);
			} else if (((String) msg.obj).equals("not_found")) {
				// The not-found text quotes the searched city and country when a city is set, and
				// reports the search to TrackerHelper.
				if (LocationHelper.newCity != null) {
					toast = Toast.makeText(
							LocationInput.this,
							getResources().getText(R.string.not_found)
									+ " '" + LocationHelper.newCity
									+ " " + LocationHelper.newCountry + "'",
							Toast.LENGTH_LONG);
					TrackerHelper.trackEvent("forecastNotFound",
							"handleMessage", "country="
									+ LocationHelper.newCountry
									+ ", city=" + LocationHelper.newCity, 1);
				} else {
					toast = Toast.makeText(
							LocationInput.this,
							getResources().getText(
									R.string.not_found)
									+ " ''", Toast.LENGTH_LONG);
					TrackerHelper.trackEvent("forecastNotFound",
							"handleMessage", "country="
									+ LocationHelper.newCountry
									+ ", city=" + LocationHelper.newCity, 1);
				}
			} else if (((String) msg.obj).equals("autolocation_enabled")) {
				toast = Toast.makeText(LocationInput.this, getResources()
						.getText(R.string.autolocation_enabled),
						Toast.LENGTH_SHORT);
			} else if (((String) msg.obj).equals("geocoding_error")) {
				toast = Toast.makeText(
						LocationInput.this,
						getResources().getText(R.string.geocoding_error),
						Toast.LENGTH_LONG);
			} else {
				// Any other key falls back to the not-found text with the current city and
				// country.
				toast = Toast.makeText(
						LocationInput.this,
						getResources().getText(R.string.not_found)
								+ " '" + LocationHelper.newCity + " "
								+ LocationHelper.newCountry + "'",
						Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.TOP, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		}
	};
}
