/*
 * Holds the app's current forecast state in static fields and fetches it over HTTP. refresh
 * decides whether the cached XML is stale or the location changed and, if so, calls loadForecast.
 * loadForecast either uses the given URL or resolves one by searching the place name on the
 * forecast site and matching the result links against the requested city and country.
 * executeForecastLoading downloads the main and hour-by-hour XML, retries, and on failure searches
 * once for a replacement URL. urlFound, tempUrl, forecastNotFound and the LocationHelper new*
 * fields pass results between these steps, so the order in which they are set and read matters.
 */
package com.zennetor.android.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Forecast {
	
	public static String forecastXml; // String where XML file is read to
	public static String forecast72hXml; // String where XML file is read to
	/**
	 * Parallel lists filled by searchPlacesFromYrNo, where the same index holds the lowercased and
	 * the original-case path of one search result; parseForecastYrUrl matches on the first and
	 * builds the URL from the second.
	 */
	public static ArrayList<String> lowerCaseUrlList; // List for URLs from YR.NO
	public static ArrayList<String> originalUrlList; // List for URLs from YR.NO
	public static ArrayList<ForecastForTimeInterval> forecastMainList = new ArrayList<ForecastForTimeInterval>(); // List to hold items read from XML file from YR.NO
	public static ArrayList<ForecastForTimeInterval> forecastDailyDetailsList = new ArrayList<ForecastForTimeInterval>();
	public static ArrayList<ForecastForTimeInterval> forecast72hList = new ArrayList<ForecastForTimeInterval>();	
	
	public static final String SEARCH_URL = "http://www.yr.no/soek/soek.aspx?sted="; // Place in www.yr.no to search for new locations

	public static String lastUpdate;
	public static String nextUpdate;
	public static String unitSystem;
	
	// Arrays store the resource IDs for weather symbols / icons
	public static int[] smallWeatherIconsDay = new int[] {android.R.drawable.ic_dialog_alert, R.drawable.w01d, R.drawable.w02d, R.drawable.w03d, R.drawable.w04, R.drawable.w05d, R.drawable.w06d, R.drawable.w07d, R.drawable.w08d, R.drawable.w09, R.drawable.w10, R.drawable.w11, R.drawable.w12, R.drawable.w13, R.drawable.w14, R.drawable.w15, R.drawable.w16, R.drawable.w17, R.drawable.w18, R.drawable.w19};
	public static int[] smallWeatherIconsNight = new int[] {android.R.drawable.ic_dialog_alert, R.drawable.w01n, R.drawable.w02n, R.drawable.w03n, R.drawable.w04, R.drawable.w05n, R.drawable.w06n, R.drawable.w07n, R.drawable.w08n, R.drawable.w09, R.drawable.w10, R.drawable.w11, R.drawable.w12, R.drawable.w13, R.drawable.w14, R.drawable.w15, R.drawable.w16, R.drawable.w17, R.drawable.w18, R.drawable.w19};

	/**
	 * Ten minutes in milliseconds (1000 * 60 * 10 = 600000); refresh reloads once the last update
	 * is older than this.
	 */
	public static long CACHE_TIME = 1000 * 60 * 10;
	/**
	 * Set while loadForecast runs, so a second call made during a load returns at once without
	 * doing anything.
	 */
	public static boolean loadingForecast = false;
	public static boolean forecastNotFound = false;
	/**
	 * parseForecastYrUrl sets urlFound and tempUrl, and callers read them right after it returns.
	 */
	public static boolean urlFound;
	public static String tempUrl;
	private static String brokenUrl;
	/**
	 * Allows one re-search for a replacement URL per loadForecast call; executeForecastLoading
	 * sets it before recursing, so the nested call cannot search again.
	 */
	private static boolean recursionDone = false;
	
	/**
	 * Reloads when the city or country changed, the data is older than CACHE_TIME, or either XML
	 * string is missing or empty; otherwise it can only show a toast. For example, a last update
	 * at 10:00:00 checked at 10:11:00 gives 660000 ms, which is above 600000, so it reloads.
	 */
	public static void refresh(boolean giveToast, Context context){
		GregorianCalendar lastUpdateTime;
		if(Forecast.lastUpdate != null && Forecast.lastUpdate != ""){
			lastUpdateTime = Parser.parseYrDateTime(Forecast.lastUpdate);
		}
		else {
			// With no previous update the age comes out as about zero, so only the other
			// conditions can trigger a reload.
			lastUpdateTime = new GregorianCalendar();
		}
		GregorianCalendar timeNow = new GregorianCalendar();
		long cachingTime = timeNow.getTimeInMillis()-lastUpdateTime.getTimeInMillis();

		if(LocationHelper.city == null) {
			// Blank rather than null, so the equals calls in the condition below cannot throw.
			LocationHelper.city = "";
		}
		if(LocationHelper.country == null) {
			LocationHelper.country = "";
		}
		if( (LocationHelper.newCity != null && LocationHelper.city.equals(LocationHelper.newCity) == false) || 
			cachingTime > CACHE_TIME || 
			forecastXml == null || 
			forecastXml.equals("") || 
			forecast72hXml == null || 
			forecast72hXml.equals("") || 
			(LocationHelper.newCountry != null && LocationHelper.country.equals(LocationHelper.newCountry) == false) ) {
			String url;
			// An explicit newUrl wins; otherwise the URL remembered under the key country*city is
			// used, and a null from the map makes loadForecast search for one.
			if(LocationHelper.newUrl == null) {
				String key = LocationHelper.newCountry + "*" + LocationHelper.newCity;
				url = AWeatherFc.urlMap.get(key);
			}
			else {
				url = LocationHelper.newUrl;
			}			
			Forecast.loadForecast(url, context);
			// .xml file reading success -> Forecast.forecastNotFound == false
			if(Forecast.forecastNotFound == false) {
				// The new location is adopted only when loading succeeded, so a failed load keeps
				// the old city and country.
				LocationHelper.city = LocationHelper.newCity;
				LocationHelper.country = LocationHelper.newCountry;
			}
			// The view and the saved preferences are updated even when the load failed.
			AWeatherFc.aWeatherFcInstance.updateMainView();
			AWeatherFc.saveSharedPreferences(AWeatherFc.aWeatherFcInstance.getBaseContext());
		}
		else {
			if(giveToast) {
				Message msg = new Message();
				msg.obj = "no_newer_forecast";
				AWeatherFc.aWeatherFcInstance.handleToast.sendMessage(msg);
			}
		}
		// Runs after both branches, so a new location whose data was still fresh is adopted too,
		// as long as the last load was not flagged as not found.
		if(LocationHelper.newCity != null && LocationHelper.newCountry != null && Forecast.forecastNotFound == false) {
			LocationHelper.city = LocationHelper.newCity;
			LocationHelper.country = LocationHelper.newCountry;
		}
	}
	
	// Resolve the forecast URL if needed and load the forecast
	public static void loadForecast(String url, Context context){
		// While a load is in progress this does nothing; otherwise it shows the progress dialog,
		// resolves the URL and loads, then dismisses the dialog and clears the flag.
		if(loadingForecast == false){
			Forecast.forecastNotFound = false;
			loadingForecast = true;
			if((AWeatherFc.myPd == null) || (AWeatherFc.myPd.isShowing() == false)) {
				AWeatherFc.aWeatherFcInstance.handleShowProgressDialog.sendEmptyMessage(0);
			}
	         
			// urlFound must be false before searching, because parseForecastYrUrl only loops while
			// it is false.
			urlFound = false;
			if(url == null || url.length() == 0) {
				getUrlFromYrNo(context);
			}
			else{
				urlFound = true;
				tempUrl = url;
			}
			if(urlFound == true){
				// Resets the one-retry allowance for this load.
				recursionDone = false;
				executeForecastLoading(tempUrl,context);
			}	
			else {
				forecastNotFound = true;
			}
			
	        // Errors from dismiss are only tracked, so the loading flag below is still cleared.
	        if (AWeatherFc.myPd != null) {
	           try {
	        	   AWeatherFc.myPd.dismiss();
	           } catch (Exception e) {  
	        	   TrackerHelper.trackEvent("exception", 
	        			   "dismiss_resolveForecast", 
	        			   TrackerHelper.getExceptionMessage(e), 
	        			   1); 	   	              
	           }   
	        }            
	        loadingForecast = false;        
		} 
	}
	
	// Read the forecast XML files from YR.NO
	public static void executeForecastLoading(String url, Context context) {
		// Fills forecastXml and forecast72hXml, and stamps lastUpdate with the current time
		// whether or not the download worked.
		Forecast.forecastNotFound = false;
		try {
 			Forecast.forecastXml = HttpHelper.executeHttpGet(url, context);
 			// The hour-by-hour URL is the main URL with its file name swapped; it is fetched once
 			// and its result is not checked.
 			Forecast.forecast72hXml = HttpHelper.executeHttpGet(url.replace("forecast.xml", "forecast_hour_by_hour.xml"), context);
 			// Retry the main forecast a couple of times if it failed
 			int retryCounter = 0;
 			// A body that is null, empty or contains "error" counts as a failure; up to two more
 			// attempts follow, three requests in all.
 			while ((Forecast.forecastXml == null || Forecast.forecastXml.contains("error") || Forecast.forecastXml.length() == 0) && retryCounter < 2) {
 				Forecast.forecastXml = HttpHelper.executeHttpGet(url, context);
 				retryCounter++;
 			}
 			if (Forecast.forecastXml != null && !Forecast.forecastXml.contains("error") && Forecast.forecastXml.length() != 0) {
 				Forecast.forecastNotFound = false;
 				// Remembers a working URL under country*city unless the map already holds that URL
 				// under some key.
 				if(AWeatherFc.urlMap.containsValue(url) == false) {
 					AWeatherFc.urlMap.put(LocationHelper.newCountry + "*" + LocationHelper.newCity, url);
 				}
			}
			else{
				// Clears urlFound so parseForecastYrUrl will scan the new results, and keeps the
				// failed URL for the tracking event.
				urlFound = false;
				brokenUrl = url;
				Forecast.forecastNotFound = true;
				// Only the first failure in a load searches again; the recursive call runs with
				// recursionDone true, so if its URL fails too it stops there.
				if(recursionDone == false) {
					getUrlFromYrNo(context);
					if(urlFound == true){
						recursionDone = true;
						executeForecastLoading(tempUrl,context);
						// The event pairing the broken and the replacement URL is sent only when
						// the replacement actually returned data.
						if (Forecast.forecastXml != null && !Forecast.forecastXml.contains("error") && Forecast.forecastXml.length() != 0) {
							// GAnalytics event to be tracked for broken urls	
							String eventValue = "broken=" + brokenUrl + " valid=" + tempUrl;
			   	        	TrackerHelper.trackEvent("brokenUrl", 
				   	        			"executeForecastLoading", 
				   	        			eventValue, 
				   	        			1);
						}
					}
					else {
						Forecast.forecastNotFound = true;
					}
				}
			}
		}
		catch (Exception e) {  		
   	    	TrackerHelper.trackEvent("exception", 
   	    			"executeForecastLoading", 
   	    			TrackerHelper.getExceptionMessage(e), 
   	    			1); 	 	    		
    		StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw, true);
    		e.printStackTrace(pw);
    		pw.flush();
    		sw.flush();
    		Forecast.forecastNotFound = true;
		}
		final GregorianCalendar now = new GregorianCalendar();
		SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeF = new SimpleDateFormat("HH:mm:ss");			
		// The stamp is the date, a literal T, then the time; refresh passes this string to
		// Parser.parseYrDateTime to measure the cache age.
		Forecast.lastUpdate = dateF.format(now.getTime()) + "T" + timeF.format(now.getTime());
	}
	
	// Get correct URL for forecast XML file from YR.NO
	private static void getUrlFromYrNo(Context context) {
		// Runs the search and then the link matching; any exception marks the forecast not found
		// and, unless the location input is open, shows a not-found toast and opens the location
		// dialog.
		try{
			searchPlacesFromYrNo(context);
			parseForecastYrUrl();
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", 
	    			"OK_resolveForecast", 
	    			TrackerHelper.getExceptionMessage(e), 
	    			1); 
    		Forecast.forecastNotFound = true;
    		if(LocationInput.open == false) {
    			Message msg = new Message();
    			msg.obj = "not_found";
    			AWeatherFc.aWeatherFcInstance.handleToast.sendMessage(msg);
    			AWeatherFc.aWeatherFcInstance.createLocationDialog();
    		}
		}	
	}
	
	// Parse place and URL information from YR.NO website
	public static void searchPlacesFromYrNo(Context context)
	{
		// Fetches the search results page for newCity and collects each result's link path into
		// the two lists, which are recreated on every fetch that returns a page.
		Forecast.forecastNotFound = false;
		String SearchSuffix = "&land=&sok=Search";
		// The name is percent-encoded as UTF-8, spaces as %20.
		String searchString = SEARCH_URL + Uri.encode(LocationHelper.newCity) + SearchSuffix; 
		searchString = searchString.replace(" ", "%20");
		String htmlPage = "";
		try {
			htmlPage = HttpHelper.executeHttpGet(searchString, context);
			lowerCaseUrlList = new ArrayList<String>();
			originalUrlList = new ArrayList<String>();
			int count = 1;
			// Result rows are numbered cells <td>1</td>, <td>2</td> and so on, and the next place
			// link after each cell is taken; if the first cell is missing, indexOf with -1 starts
			// from 0, so the first place link on the page is still used.
			String beginString = "<td>" + count + "</td>";
			int beginIndex = htmlPage.indexOf(beginString);
			String searchString2 = "<a href=\"/place/";
			beginIndex = htmlPage.indexOf(searchString2,beginIndex);
			while(beginIndex >= 0) {
				int endIndex = htmlPage.indexOf("\"",beginIndex+searchString2.length());
				// Skips the 9 characters of <a href=" so the kept path starts at /place/ and ends
				// before the closing quote, for example /place/Xland/Region/Town/.
				String tempUrl = htmlPage.substring(beginIndex+9,endIndex);
				// Paths containing this character are not collected.
				if(!tempUrl.contains("\u00a4")){
					lowerCaseUrlList.add(tempUrl.toLowerCase());
					originalUrlList.add(tempUrl);
				}
				count++;
				beginString = "<td>" + count + "</td>";
				// The loop ends as soon as the next numbered cell, or the link after it, is not
				// found.
				beginIndex = htmlPage.indexOf(beginString,beginIndex+searchString2.length());
				if(beginIndex >= 0) {
					beginIndex = htmlPage.indexOf(searchString2,beginIndex);
				}
			}
		} 
		catch (Exception e) {    		        		
    		TrackerHelper.trackEvent("exception", 
    				"OK_searchPlacesFromYrNo", 
    				TrackerHelper.getExceptionMessage(e), 
    				1); 
			Forecast.forecastNotFound = true;
    		if(LocationInput.open == false) {
    			Message msg = new Message();
    			msg.obj = "not_found";
    			AWeatherFc.aWeatherFcInstance.handleToast.sendMessage(msg);
    			AWeatherFc.aWeatherFcInstance.createLocationDialog();
    		}
		}
	}
	 
	// Parse the URL to be used to get XML file from YR.NO website
	public static void parseForecastYrUrl() {
		// Takes the first result whose lowercased path starts with /place/<country> and contains
		// /<city>, with spaces written as underscores, then rewrites newCountry and newCity from
		// that path in its original case and records the URL.
		String CityBeginString = "/" + LocationHelper.newCity.replace(" ", "_").toLowerCase();
		String CountryBeginString = "/place/" + LocationHelper.newCountry.replace(" ", "_").toLowerCase();
		int i = 0;
		while(i < lowerCaseUrlList.size() && urlFound == false) {
			String tUrl = lowerCaseUrlList.get(i);
			// check that the city name appears in the URL
			int beginIndex = tUrl.indexOf(CityBeginString);
			// Searching for a slash from the match returns the match position itself, which is
			// above 0 whenever the city was found; with no match the search starts at 0 and finds
			// the leading slash there, so the result is rejected. The city only has to begin a
			// path segment, so /town also matches /townsend.
			if(tUrl.indexOf("/",beginIndex) > 0){
				// Check that the URL starts with the country name
				beginIndex = tUrl.indexOf(CountryBeginString);
				if(beginIndex == 0) {
					tempUrl = "http://www.yr.no" + originalUrlList.get(i) + "forecast.xml";
					beginIndex = tempUrl.indexOf("place/");
					int endIndex = 0;
					beginIndex = beginIndex + 6;
					endIndex = tempUrl.indexOf("/", beginIndex);
					// The segment after place/ becomes the country, with underscores turned back
					// into spaces.
					String temp = tempUrl.substring(beginIndex, endIndex);
					temp = temp.replace("_", " ");
					LocationHelper.newCountry = temp;
					// Parse city information from the URL:
					endIndex = tempUrl.indexOf("/forecast.xml");
					beginIndex = tempUrl.lastIndexOf("/",endIndex-1);
					// A ~ inside the last segment ends the city name, so Town~123 gives Town;
					// without one, the whole segment is used.
					int endIndex2 = tempUrl.lastIndexOf("~",endIndex);
					if(endIndex2 > beginIndex) {
						endIndex = endIndex2;
					}
					LocationHelper.newCity = tempUrl.substring(beginIndex+1,endIndex);
					LocationHelper.newCity = LocationHelper.newCity.replace("_", " ");
					urlFound = true;
					// Stored under the site's spelling, which is the same key that refresh and
					// executeForecastLoading build from the updated new* fields.
					AWeatherFc.urlMap.put(LocationHelper.newCountry + "*" + LocationHelper.newCity, tempUrl);
				}
			}
			i++;
		}	
	}
	
}
