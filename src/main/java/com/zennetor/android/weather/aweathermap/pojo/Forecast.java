package com.zennetor.android.weather.aweathermap.pojo;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.zennetor.android.weather.AWeatherFc;
import com.zennetor.android.weather.LocationInput;
import com.zennetor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The Class Forecast.
 */
public class Forecast {

	/** The Constant SEARCH_URL. */
	public final static String SEARCH_URL = "http://www.yr.no/soek/soek.aspx?sted=";

	/** The yr url list. */
	public static ArrayList<String> lowerCaseUrlList;

	/** The yr url list. */
	public static ArrayList<String> originalUrlList;
	
	/** The temporary yr url. */
	public static String tempUrl;
	
	/** true if url around in yr.no */
	public static boolean urlFound;

	/** Forecast data. */
	public static LocationData forecastData = new LocationData();
	
	/** The forecast main list. */
	public static ArrayList<ForecastForTimeInterval> forecastMainList = new ArrayList<ForecastForTimeInterval>();

	/** The forecast main list ui. */
	public static ArrayList<ForecastForTimeInterval> forecastMainListUI = new ArrayList<ForecastForTimeInterval>();
	
	/** The forecast daily details list. */
	public static ArrayList<ForecastForTimeInterval> forecastDailyDetailsList = new ArrayList<ForecastForTimeInterval>();

	/** The forecast for every 72h list. */
	public static ArrayList<ForecastForTimeInterval> forecast72hList = new ArrayList<ForecastForTimeInterval>();
	
	/** The small weather icons (day). */
	public static int[] smallWeatherIconsDay;
	
	/** The small weather icons (night). */
	public static int[] smallWeatherIconsNight;

	/** The icon set types. */
	public static final int ICON_TYPE_DOTVOID = 1;
	public static final int ICON_TYPE_GIALLO = 2;
	public static final int ICON_TYPE_YR = 3;
	public static final int ICON_TYPE_SYMBOL = 4;
	public static final int ICON_TYPE_HELLQVIST = 5;

	/** The icon set to use in forecast symbol. */
	public static int iconType;

	public static int gradientfromnighttoday;

	public static int gradientfromdaytonight;

	/** The color of background. */
	public static int backgroundColorDay;

	/** The color of background at night. */
	public static int backgroundColorNight;

	/** The color of title background. */
	public static int titleBackgroundColor;

	/** The color of font 1 */
	public static int textColor1;

	/** The color of font 2 */
	public static int textColor2;

	/** The color of forecast gradient */
	public static int gradient;

	/** Max and Min shown in hourly details forecast list */
	public static boolean maxmin;

	/** Unit system to use */
	public static String unitSystem;

	/** The cache time of forecast */
	public static long CACHE_TIME = 10L * 60 * 1000L;

	/** Inform debug about broken link from cache */
	private static String brokenUrl;

	/** Is recursion already done */
	private static boolean recursionDone = false;

	/** Do we have forecast */
	public static boolean forecastNotFound = false;

	/**
	 * Load below defined icons. 1 = Dot-Void 2 = Giallo 3 = Yr.no 4 = Symbol 5
	 * = Hellqvist
	 */
	public static void loadIcons() {

		// Any iconType outside 1 to 5 takes the Dot-Void set, including the unset default of 0.
		if (iconType == ICON_TYPE_DOTVOID) {
			loadDotVoidIcons();
		} else if (iconType == ICON_TYPE_GIALLO) {
			loadGialloIcons();
		} else if (iconType == ICON_TYPE_YR) {
			loadYrIcons();
		} else if (iconType == ICON_TYPE_SYMBOL) {
			loadSymbolIcons();
		} else if (iconType == ICON_TYPE_HELLQVIST) {
			loadHellqvistIcons();
		} else {
			loadDotVoidIcons();
		}

	}

	/**
	 * Load dot void icons.
	 */
	public static void loadDotVoidIcons() {
		// Both arrays hold 20 entries indexed by symbol number. Index 0 is the platform alert
		// icon, and 1 to 19 map to w01 to w19. Numbers 04 and 09 to 19 use one drawable for both
		// day and night.
		smallWeatherIconsDay = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.w01d, R.drawable.w02d, R.drawable.w03d,
				R.drawable.w04, R.drawable.w05d, R.drawable.w06d,
				R.drawable.w07d, R.drawable.w08d, R.drawable.w09,
				R.drawable.w10, R.drawable.w11, R.drawable.w12, R.drawable.w13,
				R.drawable.w14, R.drawable.w15, R.drawable.w16, R.drawable.w17,
				R.drawable.w18, R.drawable.w19 };

		smallWeatherIconsNight = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.w01n, R.drawable.w02n, R.drawable.w03n,
				R.drawable.w04, R.drawable.w05n, R.drawable.w06n,
				R.drawable.w07n, R.drawable.w08n, R.drawable.w09,
				R.drawable.w10, R.drawable.w11, R.drawable.w12, R.drawable.w13,
				R.drawable.w14, R.drawable.w15, R.drawable.w16, R.drawable.w17,
				R.drawable.w18, R.drawable.w19 };
	}

	/**
	 * Load Giallo icons
	 */
	public static void loadGialloIcons() {
		// Same layout as the Dot-Void arrays: 20 entries, with the alert icon at index 0.
		smallWeatherIconsDay = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.s01d, R.drawable.s02d, R.drawable.s03d,
				R.drawable.s04, R.drawable.s05d, R.drawable.s06d,
				R.drawable.s07d, R.drawable.s08d, R.drawable.s09,
				R.drawable.s10, R.drawable.s11, R.drawable.s12, R.drawable.s13,
				R.drawable.s14, R.drawable.s15, R.drawable.s16, R.drawable.s17,
				R.drawable.s18, R.drawable.s19 };

		smallWeatherIconsNight = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.s01n, R.drawable.s02n, R.drawable.s03n,
				R.drawable.s04, R.drawable.s05n, R.drawable.s06n,
				R.drawable.s07n, R.drawable.s08n, R.drawable.s09,
				R.drawable.s10, R.drawable.s11, R.drawable.s12, R.drawable.s13,
				R.drawable.s14, R.drawable.s15, R.drawable.s16, R.drawable.s17,
				R.drawable.s18, R.drawable.s19 };
	}

	/**
	 * Load Yr icons
	 */
	public static void loadYrIcons() {
		smallWeatherIconsDay = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.yr01d, R.drawable.yr02d, R.drawable.yr03d,
				R.drawable.yr04, R.drawable.yr05d, R.drawable.yr06d,
				R.drawable.yr07d, R.drawable.yr08d, R.drawable.yr09,
				R.drawable.yr10, R.drawable.yr11, R.drawable.yr12, R.drawable.yr13,
				R.drawable.yr14, R.drawable.yr15, R.drawable.yr16, R.drawable.yr17,
				R.drawable.yr18, R.drawable.yr19 };

		smallWeatherIconsNight = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.yr01n, R.drawable.yr02n, R.drawable.yr03n,
				R.drawable.yr04, R.drawable.yr05n, R.drawable.yr06n,
				R.drawable.yr07n, R.drawable.yr08n, R.drawable.yr09,
				R.drawable.yr10, R.drawable.yr11, R.drawable.yr12, R.drawable.yr13,
				R.drawable.yr14, R.drawable.yr15, R.drawable.yr16, R.drawable.yr17,
				R.drawable.yr18, R.drawable.yr19 };
	}

	/**
	 * Load Symbol cloud icons
	 */
	public static void loadSymbolIcons() {
		smallWeatherIconsDay = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.sy01d, R.drawable.sy02d, R.drawable.sy03d,
				R.drawable.sy04, R.drawable.sy05d, R.drawable.sy06d,
				R.drawable.sy07d, R.drawable.sy08d, R.drawable.sy09,
				R.drawable.sy10, R.drawable.sy11, R.drawable.sy12,
				R.drawable.sy13, R.drawable.sy14, R.drawable.sy15,
				R.drawable.sy16, R.drawable.sy17, R.drawable.sy18,
				R.drawable.sy19 };

		smallWeatherIconsNight = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.sy01n, R.drawable.sy02n, R.drawable.sy03n,
				R.drawable.sy04, R.drawable.sy05n, R.drawable.sy06n,
				R.drawable.sy07n, R.drawable.sy08n, R.drawable.sy09,
				R.drawable.sy10, R.drawable.sy11, R.drawable.sy12,
				R.drawable.sy13, R.drawable.sy14, R.drawable.sy15,
				R.drawable.sy16, R.drawable.sy17, R.drawable.sy18,
				R.drawable.sy19 };
	}

	/**
	 * Load Hellqvist icons
	 */
	public static void loadHellqvistIcons() {
		smallWeatherIconsDay = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.hs01d, R.drawable.hs02d, R.drawable.hs03d,
				R.drawable.hs04, R.drawable.hs05d, R.drawable.hs06d,
				R.drawable.hs07d, R.drawable.hs08d, R.drawable.hs09,
				R.drawable.hs10, R.drawable.hs11, R.drawable.hs12,
				R.drawable.hs13, R.drawable.hs14, R.drawable.hs15,
				R.drawable.hs16, R.drawable.hs17, R.drawable.hs18,
				R.drawable.hs19 };

		smallWeatherIconsNight = new int[] { android.R.drawable.ic_dialog_alert,
				R.drawable.hs01n, R.drawable.hs02n, R.drawable.hs03n,
				R.drawable.hs04, R.drawable.hs05n, R.drawable.hs06n,
				R.drawable.hs07n, R.drawable.hs08n, R.drawable.hs09,
				R.drawable.hs10, R.drawable.hs11, R.drawable.hs12,
				R.drawable.hs13, R.drawable.hs14, R.drawable.hs15,
				R.drawable.hs16, R.drawable.hs17, R.drawable.hs18,
				R.drawable.hs19 };
	}

	/**
	 * Refresh.
	 *
	 * @param giveToast
	 *            true if by default no forecast
	 * @param context
	 *            application context
	 * @param data
	 *            forecast data
	 */
	public static void refresh(boolean giveToast, Context context,
			LocationData data) {

		// An empty or missing lastUpdate makes fileTime now, so timeDiff is about 0 and the
		// cache-age rule cannot fire.
		GregorianCalendar fileTime;
		if (data.lastUpdate != null && !data.lastUpdate.equals("")) {
			fileTime = Parser.parseYrDateTime(data.lastUpdate);
		} else {
			fileTime = new GregorianCalendar();
		}
		GregorianCalendar now = new GregorianCalendar();

		long timeDiff = now.getTimeInMillis() - fileTime.getTimeInMillis();
		// Refresh if:
		//
		// a) City not same
		// b) cache time too old
		// c) Forecast missing
		// d) Url not the same as before
		if (LocationHelper.city == null) {
			// Empty strings let the equals() calls below run without null checks on the current
			// place.
			LocationHelper.city = "";
		}
		if (LocationHelper.state == null) {
			LocationHelper.state = "";
		}
		if (LocationHelper.country == null) {
			LocationHelper.country = "";
		}

		boolean doRefresh = false;
		// A null newCity never forces a refresh by itself. Only the first matching reason below is
		// tested to the end.
		if (LocationHelper.newCity != null
				&& !LocationHelper.city.equals(LocationHelper.newCity)) {
			doRefresh = true;// a)
		} else if (timeDiff > CACHE_TIME) {
			// CACHE_TIME is 10 * 60 * 1000 = 600000 ms, so a forecast older than ten minutes is
			// reloaded.
			doRefresh = true;// b)
		} else if (data.forecastXml == null || data.forecastXml.equals("")) {
			doRefresh = true;// c)
		} else if (data.forecast72hXml == null
				|| data.forecast72hXml.equals("")) {
			doRefresh = true;// c)
		} else if (LocationHelper.newCountry != null
				&& !LocationHelper.country.equals(LocationHelper.newCountry)) {
			doRefresh = true;// d)
		} else if (LocationHelper.newState != null
				&& !LocationHelper.state.equals(LocationHelper.newState)) {
			doRefresh = true;// d)
		} else if (LocationHelper.newUrl != null) {
			doRefresh = true;// d)
		}

		if (doRefresh) {

			Log.d("testi","Refreshing forecast!");
			String url = null;
			if (LocationHelper.newUrl == null) {
				// No newUrl defined, try the cached url map
				if(LocationData.urlMap!=null)
				{
					// Keys join country, state and city with '*', and a null part becomes the text
					// "null". The lookup only matches keys built the same way in
					// executeForecastLoading() and parseForecastYrUrl().
					String urlKey = ""+LocationHelper.newCountry+"*"+LocationHelper.newState+"*"+LocationHelper.newCity;
					url = LocationData.urlMap.get(urlKey);
				}
			} else {
				// There URl is known
				url = LocationHelper.newUrl;
				// Clearing newUrl consumes it, so the next refresh() is not forced again by rule
				// d).
				LocationHelper.newUrl = null;
			}

			// A null url from the map makes loadForecast() search yr.no for one.
			loadForecast(url, context);

			if (forecastNotFound == false) {
				LocationHelper.city = LocationHelper.newCity;
				LocationHelper.state = LocationHelper.newState;
				LocationHelper.country = LocationHelper.newCountry;
			}

		} else if (giveToast) {

			// The toast is sent only when the main activity instance exists; otherwise nothing is
			// shown.
			Message msg1 = new Message();
			msg1.obj = "no_newer_forecast";
			if (AWeatherFc.aWeatherFcInstance != null) {
				AWeatherFc.aWeatherFcInstance.handleToast.sendMessage(msg1);
			}
		}

		// Skipped after a failed reload, so the next refresh() still sees the wanted place as a
		// change.
		if (LocationHelper.newCity != null && LocationHelper.newCountry != null
				&& forecastNotFound == false) {

			LocationHelper.city = LocationHelper.newCity;
			LocationHelper.state = LocationHelper.newState;
			LocationHelper.country = LocationHelper.newCountry;
		}
	}

	/**
	 * Loads forecast with given yr url. 1) Load forecast from parent program/
	 * 2) Get yrUrl from yr.no and retry forecast loading
	 *
	 * @param yrUrl
	 *            the yr url
	 * @param context
	 *            the context
	 */
	public static void loadForecast(String yrUrl, Context context) {
		Log.d("testi","url="+yrUrl);
		// Both flags are reset on each call. urlFound is then set either by accepting yrUrl as
		// given or by the yr.no search.
		forecastNotFound = false;
		urlFound = false;
		if (yrUrl == null || yrUrl.length() == 0) {
			// if yrUrl set to null or empty, get it again from yr.no
			getUrlFromYrNo(context);
		} else {
			// if yrUrl is set, we assume that it is valid
			urlFound = true;
			tempUrl = yrUrl;
		}

		// Try to load forecast one time or one more time
		if (urlFound) {
			// Resetting recursionDone gives executeForecastLoading() exactly one retry with a
			// newly searched URL.
			recursionDone = false;
			executeForecastLoading(tempUrl, context, forecastData);
		} else {
			forecastNotFound = true;
		}

	}

	/**
	 * Load forecast normally 1) Obtain 2 URLs (hour by hour) 2) If that fails
	 * then try to get new yrUrl 3) if that fails, notify user that no forecast
	 * available
	 *
	 * @param url
	 *            the forecast url
	 * @param context
	 *            the context
	 * @param data
	 *            the forecast data
	 */
	public static void executeForecastLoading(String url, Context context,
			LocationData data) {
		forecastNotFound = false;
		try {
			// The hour-by-hour file is fetched from the same URL with forecast.xml swapped for
			// forecast_hour_by_hour.xml.
			data.forecastXml = HttpHelper.executeHttpGet(url, context);
			data.forecast72hXml = HttpHelper.executeHttpGet(
					url.replace("forecast.xml", "forecast_hour_by_hour.xml"),
					context);

			// after 1st we give up to two more chances
			int counter = 0;
			// A null or empty body, or one containing "error" anywhere, counts as failed. Each
			// file gets at most 3 requests in total.
			while ((data.forecastXml == null
					|| data.forecastXml.contains("error")
					|| data.forecastXml.length() == 0) && counter < 2) {
				data.forecastXml = HttpHelper.executeHttpGet(url, context);
				counter++;
			}
			counter = 0;
			while ((data.forecast72hXml == null
					|| data.forecast72hXml.contains("error")
					|| data.forecast72hXml.length() == 0) && counter < 2) {
				data.forecast72hXml = HttpHelper.executeHttpGet(
						url.replace("forecast.xml", "forecast_hour_by_hour.xml"),
						context);
				counter++;
			}

			// Both files must be usable; one bad file discards the whole attempt.
			if (data.forecastXml == null || data.forecastXml.contains("error")
					|| data.forecastXml.length() == 0
					|| data.forecast72hXml == null
					|| data.forecast72hXml.contains("error")
					|| data.forecast72hXml.length() == 0) {
				urlFound = false;
				brokenUrl = url;
				forecastNotFound = true;
				// Only the outer call searches again. The nested call runs with recursionDone
				// true, so recursion goes at most one level deep.
				if (recursionDone == false) {
					// Sets urlFound and tempUrl only when a search result matches the new city and
					// country.
					getUrlFromYrNo(context);

					if (urlFound) {
						// if recursion done, then no need to return this
						recursionDone = true;
						executeForecastLoading(tempUrl, context, data);
						// If 2nd recursion came up, we lost brokenUrl once
						// more, thus record it again
						if (data.forecastXml != null
								&& !data.forecastXml.contains("error")
								&& data.forecastXml.length() != 0) {
							// Logged only when the nested attempt got a usable forecast.xml. It
							// pairs the failed URL with the working one.
							TrackerHelper.trackEvent("brokenUrl",
									"executeForecastLoading2", "broken="
											+ brokenUrl + " valid=" + tempUrl,
									1l);
						}
					} else {
						forecastNotFound = true;
					}
				}
			} else {
				forecastNotFound = false;
				// Save url
				if (LocationData.urlMap != null
						&& !LocationData.urlMap.containsValue(url)) {
					// Stores the working URL under country*state*city, unless some key already
					// maps to that URL.
					String urlKey = "" + LocationHelper.newCountry + "*" + LocationHelper.newState + "*" + LocationHelper.newCity;
					LocationData.urlMap.put(urlKey,url);
				}
			}

		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "executeForecastLoading1",
					TrackerHelper.getExceptionMessage(e), 1l);
			// On any exception the forecast is marked missing, and lastUpdate is still stamped
			// below.
			forecastNotFound = true;
		}
			// Stamped after success and failure alike, in the yyyy-MM-ddTHH:mm:ss form that
			// refresh() reads back through Parser.parseYrDateTime(). A nested call stamps it
			// first, then the outer call overwrites it.
			GregorianCalendar now = new GregorianCalendar();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			data.lastUpdate  = dateFormat.format(now.getTime()) + "T" + timeFormat.format(now.getTime());
	}

	/**
	 * 1) Get Yr.no url 1.1) Requires city, state and country 2) Parse url 2.1)
	 * Use only city and country 3) Update url to have now updated country,
	 * state and city
	 *
	 * @param context
	 *            the context
	 */
	private static void getUrlFromYrNo(Context context) {
		// Exceptions from either step set forecastNotFound. An example is a null newCity or
		// newCountry in parseForecastYrUrl().
		try {

			// 1)
			searchPlacesFromYrNo(context);
			// 2)
			parseForecastYrUrl();

		} catch (Exception e) {
			forecastNotFound = true;
		}

	}

	/**
	 * Search places from Yr.no (each row starts from <td></td>)
	 *
	 * @param context
	 *            the context
	 * @return found Yr.no url ok (true or false)
	 */
	public static boolean searchPlacesFromYrNo(Context context) {
		forecastNotFound = false;
		// The city name is percent-encoded as UTF-8, spaces as %20.
		String searchUrl = SEARCH_URL + Uri.encode(LocationHelper.newCity) + "&land=&sok=Search";
		searchUrl = searchUrl.replace(" ", "%20");
		String beginSearchUrl = "<a href=\"/place/";
		String response = "";

		try {
			response = HttpHelper.executeHttpGet(searchUrl, context);
			lowerCaseUrlList = new ArrayList<String>();
			originalUrlList = new ArrayList<String>();
			boolean returnValue = false;
			int fromIndex = 0;
			int tempNumber = 1;
			// Result rows are found by their numbered cells <td>1</td>, <td>2</td> and so on.
			// Scanning stops at the first number with no cell after the previous link.
			String tempString = "<td>"+tempNumber+"</td>";
			int j = response.indexOf(tempString,fromIndex);
			j = response.indexOf(beginSearchUrl,j);
			if(j>=0)
			{
				returnValue = true;
			}
			while (j >= 0) {
				int k = response.indexOf("\"", j + beginSearchUrl.length());
				// j + 9 skips the 9 characters of <a href=" so each entry starts at /place/ and
				// ends before the closing quote.
				String placePath = response.substring(j + 9, k);
				// Links containing U+00A4 are left out of both lists, which keeps the two lists
				// index-aligned.
				if(!placePath.contains("\u00a4"))
				{
					lowerCaseUrlList.add(placePath.toLowerCase());
					originalUrlList.add(placePath);	
				}
				tempNumber++;
				tempString = "<td>"+tempNumber+"</td>";
				j = response.indexOf(tempString,j+beginSearchUrl.length());
				if(j>=0)
				{
					j = response.indexOf(beginSearchUrl,j);
				}
			}

			// True when the first row has a link, even if every link was then filtered out.
			return returnValue;

		} catch (Exception e) {
			forecastNotFound = true;
			// No toast is sent while the location input screen is open.
			if (!LocationInput.open) {
				if (AWeatherFc.aWeatherFcInstance != null) {
					Message msg1 = new Message();
					msg1.obj = "not_found";
					AWeatherFc.aWeatherFcInstance.handleToast
							.sendMessage(msg1);
				}
			}
			return false;
		}
	}

	/**
	 * Parses the Yr.no url 1) Find correct url from a list of urls by comparing
	 * city and country 2) to get correct forecast.xml url
	 */
	public static void parseForecastYrUrl() {
		// Matching uses lower-cased strings with spaces as underscores. originalUrlList keeps the
		// same index in original case for building the URL.
		String city = "/" + LocationHelper.newCity.replace(" ", "_").toLowerCase();
		String country = "/place/" + LocationHelper.newCountry.replace(" ", "_").toLowerCase();
		
		// Some states are missing for some countries, avoid nullpointer here
		if(LocationHelper.newState !=null
				&& LocationHelper.newState.length()>0
				&& !LocationHelper.newState.equals("null"))
		{
			country += "/" + LocationHelper.newState.replace(" ","_").toLowerCase();
		}

		// Only the first matching entry is used. urlFound must be false on entry, which both
		// callers set.
		for (int i = 0; i < lowerCaseUrlList.size(); i++) {
			if (urlFound == false) {
				String lowerCaseUrl = lowerCaseUrlList.get(i);
				int cityIndex = lowerCaseUrl.lastIndexOf(city);
				// The / that closes the city's own segment must end the path: no more segments
				// (different, smaller municipals)
				// /place/Finland/Northern_Ostrobothnia/Muhos/Muhos is allowed
				// /place/Finland/Northern_Ostrobothnia/Kajaani/Hautio is not
				// allowed
				if (lowerCaseUrl.indexOf("/", cityIndex + 1) == lowerCaseUrl.length() - 1) {

					int j = lowerCaseUrl.indexOf(country);
					// The country prefix must start the path, as in /place/finland/...
					if (j == 0) {

						// Built from the original-case path, so the request keeps yr.no's casing.
						tempUrl = "http://www.yr.no" + originalUrlList.get(i) + "forecast.xml";
						
						// 1) update location info
						int cStart = tempUrl.indexOf("place/") + 6; 
						int cEnd = tempUrl.indexOf("/",cStart);
						String temp = tempUrl.substring(cStart, cEnd).replace("_", " ");
						LocationHelper.newCountry = temp;
						cEnd = tempUrl.indexOf("/forecast.xml");
						cStart = tempUrl.lastIndexOf("/",cEnd-1);
						// some villages have ~ on tail if villages have same name
						int tilde = tempUrl.lastIndexOf("~",cEnd);
						if(tilde>cStart)
						{
							cEnd=tilde;
						} 
						LocationHelper.newCity = tempUrl.substring(cStart+1, cEnd).replace("_", " ");
						// 2) Put to urlMap so that when location switched next time we get forecast fast										
						urlFound = true;
						if(LocationData.urlMap!=null)
						{
							// The key uses the corrected country and city but newState as given.
							String urlKey = ""+LocationHelper.newCountry+"*"+LocationHelper.newState+"*"+LocationHelper.newCity;
							LocationData.urlMap.put(urlKey,tempUrl);
						}
						
					}
				}

			}
		}
	}
}
