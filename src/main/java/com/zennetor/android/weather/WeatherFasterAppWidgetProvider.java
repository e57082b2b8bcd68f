/*
 * Refreshes the home-screen widgets. Each update path loads colors, icons and app preferences,
 * then builds a LocationData from each widget's own saved prefs and starts a
 * WidgetForecastLoadTask for it. The two custom broadcast actions take the same path here, limited
 * to one widget when the intent carries its id. Resizing also recomputes a font size for the
 * resized widget. restartAllWidgetTimings cancels the refresh alarms and broadcasts an update for
 * all widgets. Exceptions in these paths are swallowed.
 */
package com.zennetor.android.weather;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.LocationData;
import com.zennetor.android.weather.widget.WidgetForecastLoadTask;
import com.zennetor.android.weather.widget.WidgetPrefs;

public class WeatherFasterAppWidgetProvider extends AppWidgetProvider 
{	
	public static String FORCE_WIDGET_UPDATE = "com.zennetor.android.weather.FORCE_WIDGET_UPDATE"; 
	public static String FORCE_WIDGET_UPDATE_NOLOAD = "com.zennetor.android.weather.FORCE_WIDGET_UPDATE_NOLOAD";
	
	public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";	
	
	public static boolean testSwitch = false;
	
	private int calledWidgetId;
	
	private PendingIntent service = null;
	
	@Override
  public void onReceive(Context context, Intent intent) 
	{	  
		 super.onReceive(context, intent);
		 
     AWeatherFc.loadSharedPreferencesColors(context);		
     Forecast.loadIcons();	     	     
     
     // -1 means the intent named no widget, so every widget is refreshed.
     calledWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
     
    try 
	  {
			if (FORCE_WIDGET_UPDATE.equals(intent.getAction()) || FORCE_WIDGET_UPDATE_NOLOAD.equals(intent.getAction())) 
			{
	    	ComponentName thisWidget = new ComponentName(context, WeatherFasterAppWidgetProvider.class);		                    	    	
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);	    	
	    	
	      AWeatherFc.loadSharedPreferences(context);		

	      int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	      for (int widgetId : allWidgetIds) 		
	      {		  	
	      	if (calledWidgetId == widgetId || calledWidgetId == -1)
	      	{
	      		LocationData locData = loadWidgetPrefs(context, widgetId);
	      		locData.appWidgetManager = appWidgetManager;
	      		
		      	WidgetForecastLoadTask loadTask = new WidgetForecastLoadTask();
	      		loadTask.execute(locData);
	      	}
	      }	    	    	
			}	
	  } 
    catch (Exception e) 
	  {  	
			
	  } 
  }
	
	//
	// Support methods
	//	

	private LocationData loadWidgetPrefs(Context context, int widgetId)
	{
  	// Reads this widget's saved prefs and attaches the id, context and resources the load task
  	// needs to render.
  	WidgetPrefs myWidgetPrefs = new WidgetPrefs(context.getResources());
  	myWidgetPrefs.load(context, widgetId);
		
		LocationData myPrefsData = myWidgetPrefs.prefsData;
		myPrefsData.widgetId = widgetId;
		myPrefsData.context = context;
		myPrefsData.resources = context.getResources();
		
		return(myPrefsData);
	}
	
	//
	// Override methods
	//	

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
  {
	  try
	  {
     AWeatherFc.loadSharedPreferencesColors(context);
     Forecast.loadIcons();     	     
     
     ComponentName thisWidget = new ComponentName(context, WeatherFasterAppWidgetProvider.class);		                    	    
     
     AWeatherFc.loadSharedPreferences(context);		
	  	
      int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
      for (int widgetId : allWidgetIds) 		
      {		  	
      	LocationData locData = loadWidgetPrefs(context, widgetId);
      	locData.appWidgetManager = appWidgetManager;
      	
        WidgetForecastLoadTask loadTask = new WidgetForecastLoadTask();
      	loadTask.execute(locData);
      }			
	  }
	  catch (Exception e)
	  {
		  
	  }
  }  
  
  @SuppressLint("NewApi")
  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
  {
     // Uses the midpoint of min and max; e.g. heights 80 and 110 give 95, which is under 100, so
     // the font is 12.
     int width = (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)+newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) /2;
     int height = (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)+newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) /2;
     int fontSize = 16;
     if (height < 100)
    	 fontSize = 12;     
     else 
    	 fontSize = 16;     

     Log.d("font", "Height=" + height + ", fontsize=" + fontSize);
     
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
    	// Need to call super only in Jelly Bean 4.1 and above     	      	
    	super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }		             

		  try
		  {
	     AWeatherFc.loadSharedPreferencesColors(context);
	     Forecast.loadIcons();     	     
	     
	     ComponentName thisWidget = new ComponentName(context, WeatherFasterAppWidgetProvider.class);		                    	    
	     
	     AWeatherFc.loadSharedPreferences(context);		
		  	
	      int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	      for (int widgetId : allWidgetIds) 		
	      {		  	
	      	// Every widget is reloaded, but only the resized one gets the new font size.
	      	LocationData locData = loadWidgetPrefs(context, widgetId);
	      	
	      	if (widgetId == appWidgetId)
	      	{
		      	locData.fontSize = fontSize;
	      	}
	      	
	      	locData.appWidgetManager = appWidgetManager;
	      	
	        WidgetForecastLoadTask loadTask = new WidgetForecastLoadTask();
	      	loadTask.execute(locData);
	      }			
		  }
		  catch (Exception e)
		  {
			  
		  }
  }  

  @Override
  public void onDisabled(Context context) 
  {
  	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
  	if (service != null)
  		alarmManager.cancel(service);
  }
  
  /**
   * Cancels the refresh alarms for each widget id and for request codes 0..50, then triggers a
   * refresh without a widget id.
   */
  public static void restartAllWidgetTimings(Context context, AppWidgetManager appWidgetManager) 
  {
  	ComponentName thisWidget = new ComponentName(context.getApplicationContext(), WeatherFasterAppWidgetProvider.class);
  	
    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    
    for (int widgetId : allWidgetIds)
    {  
    	Intent refreshIntent = new Intent(WeatherFasterAppWidgetProvider.FORCE_WIDGET_UPDATE);		
			// AlarmManager.cancel removes an alarm whose PendingIntent matches in request code and
			// action, so the widget id serves as the request code.
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), widgetId, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT); 			
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
			alarmManager.cancel(refreshPendingIntent);
    }        

    for (int i = 0; i < 51; i ++) // Also cancel the alarms for request codes 0..50
    {  
    	Intent refreshIntent = new Intent(WeatherFasterAppWidgetProvider.FORCE_WIDGET_UPDATE);		
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), i, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT); 			
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
			alarmManager.cancel(refreshPendingIntent);
    }        
                
		// This intent has no widget id extra, so onReceive refreshes every widget.
		context.sendBroadcast(new Intent(WeatherFasterAppWidgetProvider.FORCE_WIDGET_UPDATE_NOLOAD));			              
  }  
}
