package com.zennetor.android.weather.aweathermap;

import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import com.zennetor.android.weather.WeatherMapActivity;
import com.zennetor.android.weather.aweathermap.pojo.City;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;

/**
 * Rebuilds one city's marker off the UI thread. With showForecast set, it loads the forecast and
 * draws the forecast balloon; otherwise, or when no forecast is found, it draws the name balloon.
 * onPostExecute then posts the City to addMarkerHandler.
 */
public class LoadSingleCityForecastTask extends AsyncTask<City, Integer, City> {
	
	@Override
	protected void onPreExecute() {
		WeatherMapActivity.progressBar.setVisibility(View.VISIBLE);		
	}
	
	@Override
	protected City doInBackground(City... cities) {
		City city = cities[0];
		// Only the first City passed to execute is processed.
		if (city.showForecast) {
			ForecastLoader.loadSingleCityForecast(city);
			if (city.forecastFound) {
				CustomMarker.drawCustomMarkerWithForecast(city);
			} else {
				CustomMarker.drawCustomMarkerNameOnly(city);
				city.showForecast = false;
				Message msg = new Message();
				msg.obj = "forecast_load_failed";
				// failedCity is set before the toast message is sent, so the handler can read the
				// city when it processes that message.
				WeatherMapActivity.failedCity = city;
				WeatherMapActivity.handleToast.sendMessage(msg);
				TrackerHelper.trackEvent("forecastLoadFailed", "SingleForecastLoader", city.name + ": " + city.yrUrl, 1L);
			}
		} else {
			CustomMarker.drawCustomMarkerNameOnly(city);
		}
		return city;
	}

	@Override
	protected void onPostExecute(City city) {
		WeatherMapActivity.progressBar.setVisibility(View.INVISIBLE);
	
		Message msg = new Message();
		msg.obj = city;
		WeatherMapActivity.addMarkerHandler.sendMessage(msg);		
	}


}
