/*
 * Builds and shows a list of place search results and acts on the one the user taps. The static
 * updateListView must run first: it turns the paths in Forecast.originalUrlList into display lines
 * in namesArray and the matching paths in namesUrlList, and the adapter and click listener both
 * read these. A tap parses country, state and city out of the chosen path and stores them in
 * LocationHelper, LocationData.urlMap and the latest-location preference. When no widget is being
 * configured, it then starts a background forecast load that signals the main activity through its
 * handlers. Handlers show and hide the progress bar.
 */
package com.zennetor.android.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;
import com.zennetor.android.weather.widget.WidgetForecastLoadTask;
import com.zennetor.android.weather.widget.WidgetPrefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationList extends SherlockListActivity {
	
	/**
	 * namesList and namesUrlList are parallel: index i in both refers to the same result, and
	 * namesArray is the array copy of namesList.
	 */
	public static ArrayList<String> namesList, namesUrlList;
	public static String[] namesArray;
	public static TextView header;
	/**
	 * Only the first this many URLs that match in updateListView get a translation lookup.
	 */
	public static int numberOfResultsToTranslate;
	public static String tempUrl;
	public static ProgressBar progressBar;
	/**
	 * Set in onCreate; the background task passes it to Forecast.refresh, even after finish() has
	 * closed the list.
	 */
	public static LocationList locationListInstance;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        ActionBar mSupportActionBar = getSupportActionBar();
        mSupportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(Forecast.titleBackgroundColor)));
        mSupportActionBar.setDisplayShowHomeEnabled(false);
        String label = getResources().getString(R.string.search_header);
        SpannableString spannable = new SpannableString(label);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(Forecast.textColor1)),0,label.length(),0);
        mSupportActionBar.setTitle(spannable);
	    
	    try{
	    	// Errors from the main activity's handler are recorded as tracker events, not
	    	// rethrown, so the list still opens.
	    	if(AWeatherFc.aWeatherFcInstance!=null) AWeatherFc.aWeatherFcInstance.handleHideProgressBar.sendEmptyMessage(0);
	    } catch (Exception ex){
			TrackerHelper.trackEvent("exception", "dismiss_onCreate_LL", TrackerHelper.getExceptionMessage(ex), 1L);
		}
        locationListInstance = this;
	    setContentView(R.layout.locationlist);
	    
	    LinearLayout locationListLayout = (LinearLayout) findViewById(R.id.locationlist);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) locationListLayout.setBackground(getResources().getDrawable(Forecast.gradient));
	    else locationListLayout.setBackgroundDrawable(getResources().getDrawable(Forecast.gradient));
	    
	    progressBar=(ProgressBar) findViewById(R.id.marker_progress_locationlist);
	    // The bar starts hidden and is shown only once an item is tapped.
	    this.handleHideProgressDialog.sendEmptyMessage(0);

	    header = (TextView) findViewById(R.id.locationlistlabel);
	    String color = getResources().getString(Forecast.textColor1);
   	    // Drops the first three characters and puts "#" back, so a value like "#ff336699" becomes
   	    // "#336699".
   	    color = "#" + color.substring(3);
		String headerHtml = "<big><b><font color=\"" + color + "\"> " + getResources().getText(R.string.search_results) + "</font></b></big><br>";
		header.setText(Html.fromHtml(headerHtml));		
	    
	    ListView lv = getListView();
	    lv.setTextFilterEnabled(true);
	    lv.setOnItemClickListener(listListener);
	   
	    // The adapter reads namesArray when it is built, so updateListView must already have
	    // filled it.
	    LocationList.IconicAdapter iconic = new IconicAdapter();
	    setListAdapter(iconic);
	    
	    if(TrackerHelper.tracker!=null) TrackerHelper.tracker.trackView("Location List View");
	}
	
	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener(){
	
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			
			String countryTemp, stateTemp, cityTemp, cityTempTrans;
			handleShowProgressDialog.sendEmptyMessage(0);

			// The stored path must start and end with "/", for example
			// "/place/United_Kingdom/England/New_Town/", giving country "United Kingdom", state
			// "England" and city "New Town".
			tempUrl = "http://www.yr.no" + namesUrlList.get(position) + "forecast.xml";

			// Adding 6 skips the length of "place/", so the country is the segment right after it,
			// with underscores turned into spaces.
			int startPos = tempUrl.indexOf("place/")+6;
			int endPos = tempUrl.indexOf("/",startPos);
			countryTemp = tempUrl.substring(startPos, endPos).replace("_", " ");
			LocationHelper.newCountry = countryTemp;
			LocationHelper.country = countryTemp;
			
			endPos = tempUrl.indexOf("/forecast.xml");
			// A "~" in the segment before "/forecast.xml" ends the city there, so "Bergen~x" yields
			// "Bergen".
			int tempEndPos = tempUrl.lastIndexOf("~",endPos);
			// The "~" counts only when it lies after the last "/" before "/forecast.xml", that is,
			// inside the city segment.
			if(tempEndPos>tempUrl.lastIndexOf("/",endPos-1)) endPos = tempEndPos;
			startPos = tempUrl.lastIndexOf("/",endPos-1);
			String citySegment = tempUrl.substring(startPos+1, endPos);
			cityTemp = citySegment.replace("_"," ");
			LocationHelper.newCity = cityTemp;
			LocationHelper.city = cityTemp;
			
			// The state is the segment just after the country.
			startPos = tempUrl.indexOf("/",tempUrl.indexOf("place/")+6)+1;
			endPos = tempUrl.indexOf("/",startPos);
			stateTemp = tempUrl.substring(startPos, endPos).replace("_", " ");
			LocationHelper.newState = stateTemp;
			
		    // Put the location's url last in the city and url map
		    String urlEntry = LocationHelper.newCountry+"*"+LocationHelper.newState+"*"+LocationHelper.newCity;
		    // Removing the key first moves an existing entry to the end of the LinkedHashMap's
		    // insertion order, since put alone keeps a key in its old position.
		    if(LocationData.urlMap!=null && LocationData.urlMap.containsKey(urlEntry)) LocationData.urlMap.remove(urlEntry);
		    if(LocationData.urlMap==null) LocationData.urlMap = new LinkedHashMap<String,String>();
		    LocationData.urlMap.put(urlEntry, tempUrl);
			
			LocationHelper.newUrl = tempUrl;
			
		    // Store data in latest location feature
			LocationData latestLocationData = new LocationData();
			latestLocationData.city = LocationHelper.newCity;
			latestLocationData.state = LocationHelper.newState;
			latestLocationData.country = LocationHelper.newCountry;
			latestLocationData.url = LocationHelper.newUrl;
			latestLocationData.context = LocationList.this;
			WidgetPrefs store = new WidgetPrefs(LocationList.this.getResources());
			store.storeLatestLocation(latestLocationData);
			
			// Take the translated place name from the selected list entry
			String lineStr = namesArray[position];
			// Translated entries carry the name between <b> and </b>. Plain entries hold "city,
			// state, country" after the last "&nbsp;", whose six characters are skipped.
			startPos = lineStr.indexOf("<b>");
			// For "<font ...><b>Nuevo</b></font><br>&nbsp;&nbsp;New Town, England, United Kingdom"
			// this gives "Nuevo"; for "&nbsp;&nbsp;New Town, England, United Kingdom" it gives
			// "New Town, England, United Kingdom".
			if(startPos>=0) {
				startPos+=3;
				endPos = lineStr.indexOf("</b>");
				cityTempTrans = lineStr.substring(startPos, endPos);
			} else {
				startPos = lineStr.lastIndexOf("&nbsp;")+6;
				cityTempTrans = lineStr.substring(startPos);
			}
			LocationHelper.translatedPlaceName = cityTempTrans;
			
			// Without a widget id, load the forecast for the main view
			if(LocationInput.widgetId==-1){
				Forecast.forecastData = new LocationData();
				ForecastLoadTask task = new ForecastLoadTask();
				task.execute();
			}
			handleHideProgressDialog.sendEmptyMessage(0);
			// The list closes at once, while any started ForecastLoadTask keeps running.
			finish();
		}
	};
	
	/**
	 * Handlers created without a looper bind to the constructing thread, the main thread for an
	 * activity, so these messages touch the view from there.
	 */
	public Handler handleShowProgressDialog = new Handler(){
		public void handleMessage(Message msg){
			try{
				// progressBar is null until onCreate has set it; the exception is then only
				// tracked.
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex){
				TrackerHelper.trackEvent("exception", "LocationList.handleShowProgressDialog", TrackerHelper.getExceptionMessage(ex), 1L);
			}
		}
	};
	
	public Handler handleHideProgressDialog = new Handler(){
		public void handleMessage(Message msg){
			try{
				// INVISIBLE keeps the bar's space in the layout.
				progressBar.setVisibility(View.INVISIBLE);
			} catch (Exception ex){
				TrackerHelper.trackEvent("exception", "LocationList.handleHideProgressDialog", TrackerHelper.getExceptionMessage(ex), 1L);
			}
		}
	};
	
	/**
	 * doInBackground refreshes the forecast off the main thread, and onPostExecute on the main
	 * thread signals the update again and hides the main progress bar, only when no widget is
	 * being configured.
	 */
	private class ForecastLoadTask extends AsyncTask<Void, Void, String> {

		
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			// Fetch forecast data and update the main view
			Forecast.forecastData = new LocationData();
			Forecast.refresh(true, LocationList.locationListInstance, Forecast.forecastData);
			// The view update is posted as a handler message because views may not be changed from
			// this background thread.
			if(AWeatherFc.aWeatherFcInstance!=null) AWeatherFc.aWeatherFcInstance.handleUpdateMainView.sendEmptyMessage(0);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if(LocationInput.widgetId==-1){
				if(AWeatherFc.aWeatherFcInstance!=null) AWeatherFc.aWeatherFcInstance.handleUpdateMainView.sendEmptyMessage(0);
				if(AWeatherFc.aWeatherFcInstance!=null) AWeatherFc.aWeatherFcInstance.handleHideProgressBar.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Splits each matching URL into city (last segment, cut at "~"), country (after "place/") and
	 * state (the next segment). It adds one display line and its URL per distinct "city, state,
	 * country" text. It sets Forecast.forecastNotFound when nothing was added.
	 */
	public static void updateListView(Context context){
	    
	    namesList = new ArrayList<String>();
	    namesUrlList = new ArrayList<String>();
	    if(Forecast.originalUrlList!=null && Forecast.originalUrlList.size()>0){
		    Pattern pattern;
		    Matcher matcher;
	   		// Matches any string with at least five "/" characters; URLs with fewer are skipped.
	   		pattern = Pattern.compile(".*/.*/.*/.*/.*/.*");
	   		String cityTempTrans = null;
	   		int translations = 0;
	   		for(int i=0;i<Forecast.originalUrlList.size();i++){
	   			tempUrl = Forecast.originalUrlList.get(i);
	   			matcher = pattern.matcher(tempUrl);
	   			if(matcher.matches()){
	   				// This counts every matching URL, listed or not, against
	   				// numberOfResultsToTranslate.
	   				translations++;
	   				// These URLs have no "forecast.xml" suffix, so for
	   				// "/place/United_Kingdom/England/New_Town/" the city lies between the last two
	   				// slashes: "New_Town".
	   				int endPos = tempUrl.lastIndexOf("/");
	    			int startPos = tempUrl.lastIndexOf("/",endPos-1);
	    			int tempEndPos = tempUrl.lastIndexOf("~",endPos);
	    			if(tempEndPos>startPos) endPos = tempEndPos;
	    			String citySegment = "";
	    			// The checks leave the city empty when the segment is empty, as with "//" at
	    			// the end.
	    			if(((startPos+1)<tempUrl.length()) && (endPos<tempUrl.length()) && endPos>(startPos+1)) citySegment = tempUrl.substring(startPos+1, endPos);
	    			String cityTemp = citySegment.replace("_"," ");
	    			LocationHelper.newCity = cityTemp;
	    			
	    			startPos = tempUrl.indexOf("place/")+6;
	    			endPos = tempUrl.indexOf("/", startPos);
	    			String countryTemp = tempUrl.substring(startPos, endPos).replace("_", " ");
	    			LocationHelper.newCountry = countryTemp;
	    			
	    			// The state is the segment just after the country.
	    			startPos = endPos+1;
	    			endPos = tempUrl.indexOf("/",startPos);
	    			String stateTemp = tempUrl.substring(startPos, endPos).replace("_", " ");
	    			LocationHelper.newState = stateTemp;
	    			
	    			String lineStr = cityTemp + ", " + stateTemp + ", " + countryTemp;
	    			// Every entry ends in its plain text, so one already listed is shown once.
	    			boolean listed = false;
	    			for(String name : namesList) listed = listed || name.endsWith("&nbsp;" + lineStr);
	    			// cityTempTrans stays null unless a lookup ran, and it is reset after use, so
	    			// a later entry that has no lookup never reuses an earlier translation.
	    			if(translations<=numberOfResultsToTranslate && !listed) cityTempTrans = WidgetForecastLoadTask.translateLocationWithReturnValue(cityTemp, stateTemp, countryTemp, context);
	    			
	    			if(cityTempTrans!=null && (!listed)){
	    				// The click listener relies on this format: the translation inside <b> and
	    				// </b>, and the plain text after the last "&nbsp;".
	    				String temp = "<font color=\"" + context.getResources().getText(R.color.font_normal) + "\"><b>" + cityTempTrans + "</b></font><br>";
	    				temp += "&nbsp;&nbsp;" + lineStr;
	    				namesList.add(temp);
	    				namesUrlList.add(tempUrl);
	    				cityTempTrans = null;
	    			} else if(lineStr!=null && (!listed)){
	    				namesList.add("&nbsp;&nbsp;" + lineStr);
	    				namesUrlList.add(tempUrl);
	    			}
	   			}
	   		}
		}
		// With an empty list, toArray fills the given one-slot array with null, so namesArray
		// becomes {null}, which the next line reads as no results.
		if(namesList!=null) namesArray = namesList.toArray(new String[1]);
	    else Forecast.forecastNotFound = true;
	    if(namesArray!=null && namesArray[0]==null) Forecast.forecastNotFound = true;
	}
	
	/**
	 * Each call builds a new row rather than reusing convertView, and wraps the entry's own HTML
	 * in the theme text color.
	 */
	class IconicAdapter extends ArrayAdapter{

		IconicAdapter() {
			super(LocationList.this, R.layout.simple_list_item_1, namesArray);
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View row = null;
			try{
				row = getLayoutInflater().inflate(R.layout.simple_list_item_1, parent, false);
				TextView label = (TextView) row.findViewById(android.R.id.text1);
				String color = getResources().getString(Forecast.textColor1);
			   	color = "#" + color.substring(3);
				// The entry's inner font tag, where present, overrides this outer color for the
				// translated name.
				String htmlLabel = "<font color='" + color + "'>" + namesArray[position] + "</font>";
				label.setText(Html.fromHtml(htmlLabel));
			    // setBackground exists only from Jelly Bean; older versions use
			    // setBackgroundDrawable.
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) row.setBackground(getResources().getDrawable(Forecast.gradient));
			    else row.setBackgroundDrawable(getResources().getDrawable(Forecast.gradient));
			} catch(Exception ex){
				TrackerHelper.trackEvent("exception", "IconicAdapterLL", TrackerHelper.getExceptionMessage(ex), 1L);
			}
		    return row;
		}
	}
}
