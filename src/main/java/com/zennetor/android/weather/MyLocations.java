/*
 * Lists saved locations after two fixed rows, "save as default" and "add", with one row per
 * bookmark, and acts on the row the user taps. Bookmarks live in a static list shared with the
 * rest of the app. They are written as one joined string to the "WeatherFaster" preferences, but
 * only while the main activity instance exists. Tapping a bookmark sets LocationHelper's
 * new-location fields, clears the forecast data and starts a background load that reports to the
 * main activity's handlers. Every tap closes this screen. A context menu deletes a bookmark and
 * rewrites both the list and the preferences.
 */
package com.zennetor.android.weather;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.HttpHelper;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;
import com.zennetor.android.weather.aweathermap.pojo.Translator;
import com.zennetor.android.weather.widget.WidgetForecastLoadTask;

import java.util.ArrayList;
import java.util.Arrays;

public class MyLocations extends ListActivity 
{
	/**
	 * Set in onCreate and passed as the context to the translate calls.
	 */
	private static MyLocations instance;
	
	/**
	 * Each entry is "country*state*city|url" or "country*city|url", where the part before "|" is
	 * also the key into LocationData.urlMap.
	 */
	public static ArrayList<String> bookmarkList = new ArrayList<String>();

	/**
	 * Row positions: rows 0 and 1 are fixed, and bookmark i is shown at row i + 2.
	 */
	private static final int SET_DEFAULT_INDEX = 0;
	private static final int ADD_INDEX = 1;	
	private static final int LOCATIONS_INDEX = 2; 		
	
	private static ListView listview;

	/** The rows as listed, before any text filter. */
	private String[] values;
	
 	/**
 	 * Shared progress dialog that the handler below replaces each time it shows a new one.
 	 */
 	public static ProgressDialog myInputPd;
 	
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      
      instance = this;
      
		setTitle(getResources().getText(R.string.menu_my_locations));      
      
  	listview = getListView(); 
  	
      // Fills values and sets the adapter; the click and context-menu handlers look rows up in
      // values, so this must run first.
      refreshList();
      
  		registerForContextMenu(listview);
  		  		
    	// With filtering on, visible positions can differ from row indexes, which is why both
    	// handlers map through values.
    	listview.setTextFilterEnabled(true);
    	listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// The adapter's item id is the position among the rows the text filter shows,
					// so the row is looked up among all rows.
					id = Arrays.asList(values).indexOf(parent.getItemAtPosition(position));
					// indexOf gives -1 when the text is not found, so no branch runs and only
					// finish() does; with duplicate display texts the first match wins.
					if (id == SET_DEFAULT_INDEX)
					{
						// Turns off auto location both in the static flag and in the default
						// preferences under "autoLocate".
						LocationHelper.autoLocate = false;					
				        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyLocations.this.getBaseContext());				        
				        SharedPreferences.Editor editor = prefs.edit();
				        editor.putBoolean("autoLocate", false);
				        editor.commit();						
					}
					else if (id == ADD_INDEX)
					{
						String newBookmark = null;
						
						// Takes the first known location: the newly chosen one, then the current
						// one, then the latest. A null state concatenates as "null", e.g.
						// "FI*null*Helsinki".
						if (LocationHelper.newCity != null)
							newBookmark = LocationHelper.newCountry + "*" + LocationHelper.newState + "*" + LocationHelper.newCity;						
						else if (LocationHelper.city != null)
							newBookmark = LocationHelper.country + "*" + LocationHelper.state + "*" + LocationHelper.city;
						else
							newBookmark = LocationHelper.latestCountry + "*" + LocationHelper.latestState + "*" + LocationHelper.latestCity;
												
						// A missing url is appended as "|null" by string concatenation.
						String url = LocationData.urlMap.get(newBookmark);
						newBookmark += "|" + url;

						// The whole entry, url included, must match exactly, so the same place
						// with another url is added again.
						if (!containsBookmark(newBookmark))
						{
							bookmarkList.add(newBookmark);
							storeIntoSharedPreferences();	
						}		
						
						
					}
					else if (id >= LOCATIONS_INDEX)
					{
						// Row 2 maps to bookmark 0; urlData[1] is the url stored after "|".
						String[] urlData  = bookmarkList.get((int)id - LOCATIONS_INDEX).split("\\|");
						String[] locationData  = urlData[0].split("\\*");
						
						// Three parts are country, state and city. Two parts are country and city,
						// with no state.
						if (locationData.length == 3)
						{
							LocationHelper.newCountry = locationData[0];
							LocationHelper.newState = locationData[1];
							LocationHelper.newCity = locationData[2];
						}
						else
						{
							LocationHelper.newCountry = locationData[0];
							LocationHelper.newState = "";
							LocationHelper.newCity = locationData[1];						
						}
						
						LocationHelper.translateLocation(LocationHelper.newCity, LocationHelper.newState, LocationHelper.newCountry, instance);
						
						// Puts the stored url back only when the map lacks the key, so a url
						// already in the map wins.
						if (! LocationData.urlMap.containsKey(urlData[0]))
							LocationData.urlMap.put(urlData[0], urlData[1]);
												
						// Set the location
						LocationHelper.newUrl = null; // The url is taken from the url map
						// A fresh LocationData means the refresh starts without the previous
						// location's data.
						Forecast.forecastData = new LocationData();

						// Show the forecast
				       	
				  		ForecastLoadTask loadTask = new ForecastLoadTask();
						// The task outlives this activity, since finish() follows; all its results
						// go to the main activity.
						loadTask.execute();	
						
						TrackerHelper.tracker.trackView("My Locations View");						
					}

					finish();
				}
    	});
  }
  
  //
  // Support methods
  //
  
  private void refreshList()
  {
  	// One slot per bookmark plus the two fixed rows; an entry with fewer than two parts leaves its
  	// row null.
  	values = new String[bookmarkList.size()+LOCATIONS_INDEX];
		values[SET_DEFAULT_INDEX] = (String) getResources().getText(R.string.save_as_default);
		values[ADD_INDEX] = (String) getResources().getText(R.string.add);
  	
		for (int i = 0; i < bookmarkList.size(); i ++)
  	{
			String completeLocationStr = bookmarkList.get(i);
			String[] urlData = completeLocationStr.split("\\|");
			String[] locationData = urlData[0].split("\\*");
			
  			if (locationData.length >= 2)
  			{
  				// Translated names are built from city, state and country in that argument order.
  				if (Translator.translate)
  				{
  					if (locationData.length == 3)
  						values[i + LOCATIONS_INDEX] = WidgetForecastLoadTask.translateLocationWithReturnValue(locationData[2], locationData[1], locationData[0], instance);
  					else
  						values[i + LOCATIONS_INDEX] = WidgetForecastLoadTask.translateLocationWithReturnValue(locationData[1], "", locationData[0], instance);
  				}
  				else
  				{
  					// Displayed as "city, state, country", skipping empty or "null" parts; e.g.
  					// "FI*null*Helsinki" shows "Helsinki, FI".
  					if (locationData.length == 3 && locationData[1] != null)
  					{
  						values[i + LOCATIONS_INDEX] = locationData[2];
  						
  						if (locationData[1] != null && locationData[1].length() > 0 && !locationData[1].equals("null"))
  							values[i + LOCATIONS_INDEX] += ", " + locationData[1];
  						
  						if (locationData[0] != null && locationData[0].length() > 0 && !locationData[0].equals("null"))
  							values[i + LOCATIONS_INDEX] += ", " + locationData[0];
  					}
  					else
  					{
  						// Two-part entries show "city, country", e.g. "FI*Helsinki" shows
  						// "Helsinki, FI".
  						values[i + LOCATIONS_INDEX] = locationData[1];
  						
							if (locationData[0] != null && locationData[0].length() > 0 && !locationData[0].equals("null"))
								values[i + LOCATIONS_INDEX] += ", " + locationData[0];
  					}  				
  				}
  			}
  	}  	
  	
    	try
    	{
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		      android.R.layout.simple_list_item_1, values);
		    setListAdapter(adapter);
    	}
    	catch (Exception e) 
    	{
        	// On failure the previous adapter stays and the error goes to the tracker.
        	TrackerHelper.trackEvent("exception", "MyLocations.refreshList", TrackerHelper.getExceptionMessage(e), 1L);    		
			}  	
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
      super.onCreateContextMenu(menu, v, menuInfo);

      menu.add(getResources().getText(R.string.delete));
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) 
  {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      
      // Maps the visible position back to a full row index; fixed rows and unmatched text (-1)
      // fail the check and nothing is removed.
      int index = Arrays.asList(values).indexOf(listview.getItemAtPosition(info.position));
      
      if (index >= LOCATIONS_INDEX && index - LOCATIONS_INDEX < bookmarkList.size())
      {
	      bookmarkList.remove(index - LOCATIONS_INDEX);
	      // Rebuilds the rows before storing so the screen and the saved string agree.
	      refreshList();
	      storeIntoSharedPreferences();
    	}
      
      return true;
  }  

	/**
	 * Linear scan for an exact string match that stops at the first hit; returns false for an
	 * empty list.
	 */
	public static boolean containsBookmark(String newBookmark)
	{
		boolean contains = false;
		
		for (int i = 0; i < bookmarkList.size() && !contains; i ++ )
		{
			String oldBookmark = bookmarkList.get(i);
			
			if (oldBookmark.equals(newBookmark))
					contains = true;
		}
		
		return contains;
	}
	
	public static void storeIntoSharedPreferences()
	{
		// With no main activity the change stays only in memory.
		if (AWeatherFc.aWeatherFcInstance != null)
		{
		    SharedPreferences sharedPreferences = AWeatherFc.aWeatherFcInstance.getSharedPreferences("WeatherFaster", Context.MODE_PRIVATE);  
		    android.content.SharedPreferences.Editor editor = sharedPreferences.edit(); 
		
	    	String storedBookmarks = "";
	    	
	  		// Every entry gets a trailing "|", e.g. ["A*B*C|u1", "D*E|u2"] becomes
	  		// "A*B*C|u1|D*E|u2|".
	  		for (int  i = 0; i < bookmarkList.size(); i ++)
	  			storedBookmarks += bookmarkList.get(i) + "|";
	  				  						  				
			editor.putString("bookmarks", storedBookmarks); 
	 		editor.commit();
		}
	}      
	
	/**
	 * Dismisses any existing dialog, then posts the text to the handler, which creates the new
	 * dialog.
	 */
	private void showProgressDialog(String message)
	{
		if (myInputPd != null)
		{
			try
			{
				myInputPd.dismiss();
				
			}
			catch (Exception e) 
			{	
	      	TrackerHelper.trackEvent("exception", "dismiss_showProgressDialog_ML", TrackerHelper.getExceptionMessage(e), 1L);	
			}
		}
		
		if (myInputPd == null || !myInputPd.isShowing())
		{
  		Message msg = new Message();
			msg.obj = message;
			handleShowProgressDialog.sendMessage(msg); 	
		}
  }    	    	
 	
  /**
   * "loading" and "translating" pick the dialog text, and a null message shows loading; any other
   * text leaves myInputPd as it was before the gravity is set. Errors go to the tracker.
   */
  public Handler handleShowProgressDialog = new Handler() 
  {
  	@Override
  	public void handleMessage(Message msg) 
      { 	       		    	
    		try
    		{
    			if (msg != null)
    			{
				    	if (msg.obj.equals("loading"))
				    		myInputPd = ProgressDialog.show(MyLocations.this, "", getResources().getText(R.string.loading), true, true);
				    	else if (msg.obj.equals("translating"))
				    		myInputPd = ProgressDialog.show(MyLocations.this, "", getResources().getText(R.string.translating), true, true);					    	
    			}
    			else
					myInputPd = ProgressDialog.show(MyLocations.this, "", getResources().getText(R.string.loading), true, true);    					    				
					
    			myInputPd.getWindow().setGravity(Gravity.TOP);    			     
    		}
    		catch (Exception e)
    		{
  	      	TrackerHelper.trackEvent("exception", "MyLocations.handleShowProgressDialog", TrackerHelper.getExceptionMessage(e), 1L);    			
    		}		            	
      }
  };	    	
  
  //
  // Background tasks
  //
  
  // Load the forecast and show with a progress bar    
  private class ForecastLoadTask extends AsyncTask<Void, Void, String> 
  {
      @Override
      protected void onPreExecute() 
      {
      	if (AWeatherFc.aWeatherFcInstance != null)
    			AWeatherFc.aWeatherFcInstance.handleShowProgressBar.sendEmptyMessage(0);
      }
    	
      @Override
      protected String doInBackground(final Void... unused) 
      {
      	if (AWeatherFc.aWeatherFcInstance != null)
          Forecast.refresh(true, AWeatherFc.aWeatherFcInstance, Forecast.forecastData);
          
          return("");
      }

      @Override
      protected void onPostExecute(final String unused) 
      {
          if (AWeatherFc.aWeatherFcInstance != null)
          {
          	if (HttpHelper.noConnection)
          	{
          		Message msg = new Message();
                
              msg.obj = "no_connection";
      			
              AWeatherFc.aWeatherFcInstance.handleToast.sendMessage(msg);
          	}
              
  			AWeatherFc.aWeatherFcInstance.handleUpdateMainView.sendEmptyMessage(0);
                        
  			AWeatherFc.aWeatherFcInstance.handleHideProgressBar.sendEmptyMessage(0);

  			
  			AWeatherFc.saveSharedPreferences(AWeatherFc.aWeatherFcInstance.getBaseContext());
  			

  			if (Forecast.forecastNotFound && (Forecast.originalUrlList == null || Forecast.originalUrlList.size() == 0))
          {
          	Message msg = new Message();
              
              msg.obj = "not_found";
      			
              AWeatherFc.aWeatherFcInstance.handleToast.sendMessage(msg);
          }
          }
      }
  }
}
