/*
 * Shows the preference screen from XML under an action bar tinted with Forecast's colors. When the
 * screen stops, it reloads the settings into the main activity and asks it to redraw.
 */
package com.zennetor.android.weather;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;

public class Preferences extends SherlockPreferenceActivity  
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        addPreferencesFromResource(R.xml.preferences);
        
				ActionBar mSupportActionBar = getSupportActionBar();
	    	// Forecast.titleBackgroundColor and Forecast.textColor1 are color resource ids
	    	// resolved here.
	    	mSupportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(Forecast.titleBackgroundColor))); // The color behind title text
	    	mSupportActionBar.setDisplayShowHomeEnabled(false); // Don't show application icon
	    	
        final String preferencesStr = getResources().getString(R.string.preferences); 
				final SpannableString actionBarTitle = new SpannableString(preferencesStr); 
				// The span covers the whole title string, from 0 to its length.
				actionBarTitle.setSpan(new ForegroundColorSpan(getResources().getColor(Forecast.textColor1)), 0, preferencesStr.length(), 0); 
				mSupportActionBar.setTitle(actionBarTitle);   

				setTheme(R.style.Theme_Sherlock);
									        
        TrackerHelper.tracker.trackView("Preferences View");    
    }

    @Override 
    protected void onStop() 
    {
    	if (AWeatherFc.aWeatherFcInstance != null)
    	{
    		// Reloading comes before the redraw message so the redraw sees the new values; both
    		// are skipped without the main activity.
    		AWeatherFc.loadSharedPreferences(this.getBaseContext());
      	AWeatherFc.aWeatherFcInstance.handleUpdateMainView.sendEmptyMessage(0);
    	}
    	
    	super.onStop();
    }
}
