package com.zennetor.android.weather.aweathermap;

import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import com.google.android.gms.maps.model.VisibleRegion;
import com.zennetor.android.weather.WeatherMapActivity;
import com.zennetor.android.weather.aweathermap.pojo.City;

/**
 * Runs in the background to refresh the map for the visible region. It fetches place names and
 * redraws every city as a name balloon, then loads and renders forecasts for the cities flagged
 * showForecast, posting each finished City to WeatherMapActivity.addMarkerHandler. It repeats
 * while WeatherMapActivity.reload is set, and the progress bar stays visible for the task's whole
 * run.
 */
public class ForecastLoader extends AsyncTask<String, Void, String> {

	
	@Override
	protected String doInBackground(String... args) {
		
		load();
		// load clears reload at its start, so another pass runs only if reload became true during
		// the previous one; afterwards the static forecastLoader reference is cleared.
		while (WeatherMapActivity.reload) {
			load();
		}
		WeatherMapActivity.forecastLoader = null;
		return "";
	}
	
	
	private void load() {

		//Clear flag
		WeatherMapActivity.reload = false;
		// Without a visible region, nothing is fetched or drawn in this pass.
		VisibleRegion vr = WeatherMapActivity.visibleRegion;
		if (vr != null) {
			double left = vr.latLngBounds.southwest.longitude;
			double right = vr.latLngBounds.northeast.longitude;
			double top = vr.latLngBounds.northeast.latitude;
			double bottom = vr.latLngBounds.southwest.latitude;

			//Get place names
			WeatherMapActivity.getPlacesFromGeoServer(top, right, bottom, left);
			
			//Make new forecast for all places on the list

			//Clean the old symbols
			CustomMarker.drawForecasts = false;
			CustomMarker.drawLocationsWithNames();
			CustomMarker.drawForecasts = true;
			
			
			
			//Send the modified markers
			if (WeatherMapActivity.cityList != null && WeatherMapActivity.cityList.size()>0 && !WeatherMapActivity.reload) {
				// Checking reload in the loop condition stops forecast loading as soon as a new
				// pass is requested; the outer while in doInBackground then starts over.
				for (int i = 0; (i < WeatherMapActivity.cityList.size() && !WeatherMapActivity.reload); i++) {
					City city = WeatherMapActivity.cityList.get(i);
					if (city.showForecast) {
						//Load the forecast for this city
						loadSingleCityForecast(city);
						if (city.forecastFound) {
							city.showForecast = true;
							CustomMarker.drawCustomMarkerWithForecast(city);

							Message msg = new Message();
							msg.obj = city;
							WeatherMapActivity.addMarkerHandler.sendMessage(msg);	
							publishProgress(null);
						}
					}
				}	
			}
		}
	}
	
	public static void loadSingleCityForecast(City city) {

		MapForecast.load(true, WeatherMapActivity.currentInstance, city);
		
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
	}

	@Override
	protected void onPostExecute(String result) {
		WeatherMapActivity.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPreExecute() {
		WeatherMapActivity.progressBar.setVisibility(View.VISIBLE);		
	}
}
