/*
 * Lets the user pick an icon set and a color theme with two radio groups. The choices live in
 * static fields: Forecast.iconType and colorTheme. onCreate checks the buttons that match the
 * current values. onStop reads the checked buttons back, loads the chosen icons, and calls
 * setColors to copy the theme's resource ids into Forecast. It then saves the preferences and has
 * the main activity update its view.
 */
package com.zennetor.android.weather;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;

public class LookAndFeelActivity extends Activity {

	private RadioGroup iconRadioGroup, colorThemeRadioGroup;
	/**
	 * Holds one of the COLORS_ constants below; any other value, such as the default 0, checks no
	 * theme button in onCreate, and setColors applies the same resources as COLORS_WEATHER_FASTER.
	 */
	public static int colorTheme;
	public static final int COLORS_WEATHER_FASTER = 1;
	public static final int COLORS_SAND = 2;
	public static final int COLORS_QUIET = 3;
	public static final int COLORS_PISTACHIO = 4;
	public static final int COLORS_DREAMS = 5;
	public static final int COLORS_RED = 6;
	public static final int COLORS_BLUE = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_and_feel);

		iconRadioGroup = (RadioGroup) findViewById(R.id.iconRadioGroup);
		colorThemeRadioGroup = (RadioGroup) findViewById(R.id.colorthemeRadioGroup);
		
		// If iconType matches no case, no button is checked, and onStop then leaves iconType as it
		// is.
		switch(Forecast.iconType){
		case Forecast.ICON_TYPE_DOTVOID :
			final RadioButton dotvoidIconsButton = (RadioButton) findViewById(R.id.dotvoidIconsButton);
			dotvoidIconsButton.setChecked(true);
			break;
		case Forecast.ICON_TYPE_GIALLO :
			final RadioButton gialloIconsButton = (RadioButton) findViewById(R.id.gialloIconsButton);
			gialloIconsButton.setChecked(true);
			break;
		case Forecast.ICON_TYPE_SYMBOL :
			final RadioButton symbolIconsButton = (RadioButton) findViewById(R.id.symbolIconsButton);
			symbolIconsButton.setChecked(true);
			break;
		case Forecast.ICON_TYPE_HELLQVIST :
			final RadioButton hellqvistButton = (RadioButton) findViewById(R.id.hellqvistIconsButton);
			hellqvistButton.setChecked(true);
			break;
		}
		
		switch(colorTheme){
		case COLORS_WEATHER_FASTER :
			final RadioButton colors1Button = (RadioButton) findViewById(R.id.standardColorsButton);
			colors1Button.setChecked(true);
			break;
		case COLORS_SAND :
			final RadioButton colors2Button = (RadioButton) findViewById(R.id.colors2Button);
			colors2Button.setChecked(true);
			break;
		case COLORS_QUIET :
			final RadioButton colors3Button = (RadioButton) findViewById(R.id.colors3Button);
			colors3Button.setChecked(true);
			break;
		case COLORS_PISTACHIO :
			final RadioButton colors4Button = (RadioButton) findViewById(R.id.colors4Button);
			colors4Button.setChecked(true);
			break;
		case COLORS_DREAMS :
			final RadioButton colors5Button = (RadioButton) findViewById(R.id.colors5Button);
			colors5Button.setChecked(true);
			break;
		case COLORS_RED :
			final RadioButton colors6Button = (RadioButton) findViewById(R.id.colors6Button);
			colors6Button.setChecked(true);
			break;
		case COLORS_BLUE :
			final RadioButton colors7Button = (RadioButton) findViewById(R.id.colors7Button);
			colors7Button.setChecked(true);
			break;
		}
		TrackerHelper.tracker.trackView("LookAndFeel View");
	}

	@Override
	protected void onStop() {
		// -1 means no button is checked, in which case the icon type and its loaded icons stay
		// unchanged.
		if (iconRadioGroup.getCheckedRadioButtonId() != -1) {
			int id = iconRadioGroup.getCheckedRadioButtonId();
			if (id == R.id.dotvoidIconsButton) {
				Forecast.iconType = Forecast.ICON_TYPE_DOTVOID;
				// The set is loaded again on every stop, even when the choice did not change.
				Forecast.loadDotVoidIcons();
			} else if (id == R.id.gialloIconsButton) {
				Forecast.iconType = Forecast.ICON_TYPE_GIALLO;
				Forecast.loadGialloIcons();
			} else if (id == R.id.symbolIconsButton){
				Forecast.iconType = Forecast.ICON_TYPE_SYMBOL;
				Forecast.loadSymbolIcons();
			} else if (id == R.id.hellqvistIconsButton){
				Forecast.iconType = Forecast.ICON_TYPE_HELLQVIST;
				Forecast.loadHellqvistIcons();
			}
		}
		
		// As with the icons, no checked button keeps the current colorTheme.
		if (colorThemeRadioGroup.getCheckedRadioButtonId() != -1) {
			int id = colorThemeRadioGroup.getCheckedRadioButtonId();
			if (id == R.id.standardColorsButton) {
				colorTheme = COLORS_WEATHER_FASTER;
			} else if (id == R.id.colors2Button) {
				colorTheme = COLORS_SAND;
			} else if (id == R.id.colors3Button){
				colorTheme = COLORS_QUIET;
			} else if (id == R.id.colors4Button){
				colorTheme = COLORS_PISTACHIO;
			} else if (id == R.id.colors5Button){
				colorTheme = COLORS_DREAMS;
			} else if (id == R.id.colors6Button){
				colorTheme = COLORS_RED;
			} else if (id == R.id.colors7Button){
				colorTheme = COLORS_BLUE;
			}
		}
		
		// Runs even if nothing changed, which reapplies the current theme's resource ids.
		setColors();
		
		// Comes after the static fields are set, so the saved preferences hold the new choices.
		AWeatherFc.saveSharedPreferences(getApplicationContext());
		
		//Update mainview
		AWeatherFc.aWeatherFcInstance.updateMainView();
		super.onStop();
	}

	/**
	 * Every branch sets the same eight Forecast fields, so a theme switch never leaves a resource
	 * from the previous theme; for example, COLORS_SAND (2) gives gradient sand_gradient and
	 * titleBackgroundColor sand_beach_ocean_base2.
	 */
	public static void setColors(){
		if(colorTheme == COLORS_WEATHER_FASTER){
			Forecast.gradient = R.drawable.gradient;
			Forecast.textColor1 = R.color.text_normal;
			Forecast.textColor2 = R.color.title_text;
			Forecast.titleBackgroundColor = R.color.title_background;
			Forecast.gradientfromdaytonight = R.drawable.gradientfromdaytonight;
			Forecast.gradientfromnighttoday = R.drawable.gradientfromnighttoday;
			Forecast.backgroundColorDay = R.color.background_day;
			Forecast.backgroundColorNight = R.color.background_night;
		} else if (colorTheme == COLORS_SAND){
			Forecast.gradient = R.drawable.sand_gradient;
			Forecast.textColor1 = R.color.sand_beach_ocean_text1;
			Forecast.textColor2 = R.color.sand_beach_ocean_text2;
			Forecast.titleBackgroundColor = R.color.sand_beach_ocean_base2;
			Forecast.gradientfromdaytonight = R.drawable.sand_gradientfromdaytonight;
			Forecast.gradientfromnighttoday = R.drawable.sand_gradientfromnighttoday;
			Forecast.backgroundColorDay = R.color.sand_beach_ocean_base3;
			Forecast.backgroundColorNight = R.color.sand_beach_ocean_base2;
		} else if (colorTheme == COLORS_QUIET){
			Forecast.gradient = R.drawable.quiet_gradient;
			Forecast.textColor1 = R.color.quiet_cry_text1;
			Forecast.textColor2 = R.color.quiet_cry_text2;
			Forecast.titleBackgroundColor = R.color.quiet_cry_base3;
			Forecast.gradientfromdaytonight = R.drawable.quiet_gradientfromdaytonight;
			Forecast.gradientfromnighttoday = R.drawable.quiet_gradientfromnighttoday;
			Forecast.backgroundColorDay = R.color.quiet_cry_base3;
			Forecast.backgroundColorNight = R.color.quiet_cry_base1;
		} else if (colorTheme == COLORS_PISTACHIO){
			Forecast.gradient = R.drawable.pistachio_gradient;
			Forecast.textColor1 = R.color.pistachio_text1;
			Forecast.textColor2 = R.color.pistachio_text2;
			Forecast.titleBackgroundColor = R.color.pistachio_base1;
			Forecast.gradientfromdaytonight = R.drawable.pistachio_gradientfromdaytonight;
			Forecast.gradientfromnighttoday = R.drawable.pistachio_gradientfromnighttoday;
			Forecast.backgroundColorDay = R.color.pistachio_base1;
			Forecast.backgroundColorNight = R.color.pistachio_base2;
		} else if (colorTheme == COLORS_DREAMS){
			Forecast.gradient = R.drawable.dreams_gradient;
			Forecast.textColor1 = R.color.dreams_text1;
			Forecast.textColor2 = R.color.dreams_text2;
			Forecast.titleBackgroundColor = R.color.dreams_base3;
			Forecast.gradientfromdaytonight = R.drawable.dreams_gradientfromdaytonight;
			Forecast.gradientfromnighttoday = R.drawable.dreams_gradientfromnighttoday;
			Forecast.backgroundColorDay = R.color.dreams_base3;
			Forecast.backgroundColorNight = R.color.dreams_base1;
		} else if (colorTheme == COLORS_RED){
			Forecast.gradient = R.drawable.red_gradient;
			Forecast.textColor1 = R.color.red_text1;
			Forecast.textColor2 = R.color.red_text2;
			Forecast.titleBackgroundColor = R.color.red_base1;
			Forecast.gradientfromdaytonight = R.drawable.red_gradientfromdaytonight;
			Forecast.gradientfromnighttoday = R.drawable.red_gradientfromnighttoday;
			Forecast.backgroundColorDay = R.color.red_base3;
			Forecast.backgroundColorNight = R.color.red_base1;
		} else if (colorTheme == COLORS_BLUE){
			Forecast.gradient = R.drawable.blue_gradient;
			Forecast.textColor1 = R.color.blue_text1;
			Forecast.textColor2 = R.color.blue_text2;
			Forecast.titleBackgroundColor = R.color.blue_base1;
			Forecast.gradientfromdaytonight = R.drawable.blue_gradientfromdaytonight;
			Forecast.gradientfromnighttoday = R.drawable.blue_gradientfromnighttoday;
			Forecast.backgroundColorDay = R.color.blue_base3;
			Forecast.backgroundColorNight = R.color.blue_base1;
		}else{
			Forecast.gradient = R.drawable.gradient;
			Forecast.textColor1 = R.color.text_normal;
			Forecast.textColor2 = R.color.title_text;
			Forecast.titleBackgroundColor = R.color.title_background;
			Forecast.gradientfromdaytonight = R.drawable.gradientfromdaytonight;
			Forecast.gradientfromnighttoday = R.drawable.gradientfromnighttoday;
			Forecast.backgroundColorDay = R.color.background_day;
			Forecast.backgroundColorNight = R.color.background_night;
		}
	}
	
}
