/*
 * Shows a help screen: a WebView loads an HTML page built in code over the theme gradient, and an
 * OK button closes the activity. The page text and link colours come from the current Forecast
 * theme, and its strings come from resources.
 */
package com.zennetor.android.weather;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;

public class Help extends SherlockActivity {
	private static Help helpInstance;
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before getHelpPage runs, because that static method reads all its resources
		// through helpInstance.
		helpInstance = Help.this;
		setContentView(R.layout.help);
		RelativeLayout helpLayout = (RelativeLayout)findViewById(R.id.helpLayout);
		// setBackground exists only from Jelly Bean on; older versions fall back to the deprecated
		// setBackgroundDrawable with the same gradient.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			helpLayout.setBackground(getResources().getDrawable(Forecast.gradient));
		else
			helpLayout.setBackgroundDrawable(getResources().getDrawable(Forecast.gradient));
		ActionBar mSupportActionBar = getSupportActionBar();
		mSupportActionBar.setBackgroundDrawable(
			new ColorDrawable(
				getResources().getColor(Forecast.titleBackgroundColor)));
		WebView helpWebView = (WebView)findViewById(R.id.WebView01);
		helpWebView.setBackgroundColor(Color.TRANSPARENT); // so the layout gradient shows through
		// A null base URL loads the generated HTML directly, with no page to resolve relative
		// links against.
		helpWebView.loadDataWithBaseURL(null, getHelpPage(), "text/html", "utf-8", null);
		Button okButton = (Button)findViewById(R.id.Help_OK);
		okButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			}
		);
		// Colours the button to match the action bar theme.
		okButton.setTextColor(getResources().getColor(Forecast.textColor1));
		okButton.setBackgroundColor(getResources().getColor(Forecast.titleBackgroundColor));
	}
	/**
	 * Builds the page from localized strings plus fixed credit links and returns it as one HTML
	 * string.
	 */
	public static String getHelpPage() {
		// Each colour attribute drops the first three characters of the textColor1 resource text
		// and adds a hash, giving #RRGGBB for an #AARRGGBB resource, so link, visited, active and
		// body text all share the theme colour.
		String templateHead = "<html><head></head><body style=\"background-color:#ff000000\" " +
			"link=\"#" + ("" + helpInstance.getResources().getText(Forecast.textColor1)).substring(3) + "\" " +
			"vlink=\"#" + ("" + helpInstance.getResources().getText(Forecast.textColor1)).substring(3) + "\" " +
			"alink=\"#" + ("" + helpInstance.getResources().getText(Forecast.textColor1)).substring(3) + "\" " +
			"text=\"#" + ("" + helpInstance.getResources().getText(Forecast.textColor1)).substring(3) + "\">";
		CharSequence byText = helpInstance.getResources().getText(R.string.by);
		CharSequence fromBeginningText = helpInstance.getResources().getText(R.string.from_beginning);
		CharSequence fromEndText = helpInstance.getResources().getText(R.string.from_end);
		CharSequence launcherIconText = helpInstance.getResources().getText(R.string.launcher_icon);
		CharSequence weatherIconsText = helpInstance.getResources().getText(R.string.weather_icons);
		CharSequence translateInstructionText = helpInstance.getResources().getText(R.string.translate_instruction);
		String template =
			templateHead +
			byText + " <a href=\"http://www.consulting.example\">Example Consulting</a></p>" +
			"<p>" + fromBeginningText + " <a href=\"http://www.yr.no\">yr.no</a>, " + fromEndText + "</p>" +
			"<p>" + launcherIconText + " Sam Sample</p>" +
			"<p>" + weatherIconsText +
				"<dl>" +
				"<dt>Symbol</dt><dd><a href=\"http://iconset-one.example\">Robin Roe</a>, mod.</dd>" +
				"<dt>Yr</dt><dd><a href=\"http://www.yr.no\">yr.no</a></dd>" +
				"<dt>Kestrel</dt><dd><a href=\"http://kestrel-icons.example/weather-icons\">Kim Kestrel</a></dd>" +
				"<dt>Pinewood</dt><dd><a href=\"http://www.pinewood.example/icons.en.html\">Pinewood AB</a>, Pat Pine.</dd>" +
				"<dt>Azure</dt><dd><a href=\"http://graphicriver.net/item/photo-realistic-weather-icons-set-/2938495?ref=Azure\">Avery Azure</a>, mod.</dd>" +
				"</dl>" +
			"</p>" +
			"<p><a href=\"https://docs.google.com/spreadsheet/viewform?formkey=FORM_KEY_PLACEHOLDER\">" +
			translateInstructionText +
			"</a></p>" +
			"<p>" +
			"</font></body></html>";
		return(template);
	}
}
