/*
 * Renders map marker bitmaps for City objects: a small name balloon, or a taller balloon with one
 * weather symbol and one text line per forecast day. The result is stored in city.bmp, and
 * city.forecastMarker records which kind it is. The static initializer decodes every symbol
 * drawable, builds the day and night lookup tables and reads the screen density, so
 * WeatherMapActivity.currentInstance must already be set when the class is first touched. Both
 * drawing methods size the bitmap from density, fill and outline a rounded box, add a pointer tip
 * at the bottom centre and then draw text. The forecast variant calls drawFromSource once per day
 * to place symbols and collect text lines, and all markers share lazily created paints.
 */
package com.zennetor.android.weather.aweathermap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Message;
import android.util.DisplayMetrics;

import com.zennetor.android.weather.R;
import com.zennetor.android.weather.WeatherMapActivity;
import com.zennetor.android.weather.aweathermap.pojo.City;
import com.zennetor.android.weather.aweathermap.pojo.ForecastForTimeInterval;

import java.util.ArrayList;

public class CustomMarker {
	static public ArrayList<Bitmap> arrowsList;
	
    static public ArrayList<String> visibleRoutes;
    
    static private int info_window_width;
    static private int info_window_height;
    static private int name_window_height;
    
    public static boolean drawRouteLines = false;
    
    /**
     * Screen density of the default display, set once in the static initializer; every pixel size
     * below is a density-independent constant multiplied by it.
     */
    private static float density;
    
    /**
     * BALLOON_RADIUS times density; only a seventh of it is used, as the half-width of the pointer
     * tip. Example: density 2 gives 40, so the tip spans 2*5 = 10 pixels.
     */
    private static int balloon_width;
    private static int balloon_height;
    
    private static Paint innerPaint, nonOpaqueInnerPaint, borderPaint, textPaint, textPaint2, paint, mPaint;
     
    public Location location;
	public static boolean drawForecasts = false;
	public static boolean showNames = true;
	
	
	/**
	 * Sizes in density-independent units: INFO_WINDOW_LINE_HEIGHT is added once for each day after
	 * the first, and TIP_HEIGHT is the height of the pointer below the box.
	 */
	private static final int BALLOON_RADIUS = 20;
	private static final int INFO_WINDOW_WIDTH = 100;
	private static final int INFO_WINDOW_LINE_HEIGHT = 40;
	private static final int INFO_WINDOW_BASE_HEIGHT = 60;
	private static final int TIP_HEIGHT = 10;
	
	/**
	 * Source rectangle size for symbol bitmaps, multiplied by density in the static initializer
	 * before drawFromSource uses it.
	 */
	private static int symbolWidth = 38;
	private static int symbolHeight = 38;
	
	public static Bitmap errorImage;
	public static Bitmap yr01d;
	public static Bitmap yr01n;
	public static Bitmap yr02n;
	public static Bitmap yr03n;
	public static Bitmap yr02d;
	public static Bitmap yr03d;
	public static Bitmap yr04;
	public static Bitmap yr05d;
	public static Bitmap yr05n;
	public static Bitmap yr06d;
	public static Bitmap yr06n;
	public static Bitmap yr07d;
	public static Bitmap yr07n;
	public static Bitmap yr08d;
	public static Bitmap yr08n;
	public static Bitmap yr09;
	public static Bitmap yr10;
	public static Bitmap yr11;
	public static Bitmap yr12;
	public static Bitmap yr13;
	public static Bitmap yr14;
	public static Bitmap yr15;
	public static Bitmap yr16;
	public static Bitmap yr17;
	public static Bitmap yr18;
	public static Bitmap yr19;
	public static Bitmap yr20d;
	public static Bitmap yr20n;
	public static Bitmap yr21d;
	public static Bitmap yr21n;
	public static Bitmap yr22;
	public static Bitmap yr23;
   	/**
   	 * Lookup tables indexed by the number that follows the d/n letter of a forecast symbol;
   	 * symbols with a single drawable hold the same bitmap in both tables.
   	 */
   	public static Bitmap[] smallWeatherBitmapsDay;
   	public static Bitmap[] smallWeatherBitmapsNight;
	
	static {
        // Every decode goes through WeatherMapActivity.currentInstance, so loading this class
        // before that field is set fails here, during class initialisation.
        yr01d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr01d);
        yr01n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr01n);
        
        yr02d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr02d);
        yr02n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr02n);
        yr03d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr03d);
        yr03n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr03n);
        yr04 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr04);
        yr05d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr05d);
        yr05n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr05n);
        yr06d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr06d);
        yr06n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr06n);
        yr07d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr07d);
        yr07n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr07n);
        yr08d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr08d);
        yr08n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr08n);
        yr09 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr09);
        yr10 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr10);
        yr11 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr11);
        yr12 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr12);
        yr13 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr13);
        yr14 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr14);
        yr15 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr15);
        yr16 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr16);
        yr17 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr17);
        yr18 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr18);
        yr19 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr19);
        yr20d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr20d);
        yr20n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr20n);
        yr21d = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr21d);
        yr21n = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr21n);
        yr22 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr22);
        yr23 = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), R.drawable.yr23);
        errorImage = BitmapFactory.decodeResource(WeatherMapActivity.currentInstance.getResources(), android.R.drawable.alert_light_frame);
        
		// The 24 slots cover symbol numbers 0 to 23; slot 0 has no symbol drawable and shows the
		// platform alert frame instead.
		smallWeatherBitmapsDay = new Bitmap[24];
        
        smallWeatherBitmapsDay[0] = errorImage;// fallback for symbol 0
        smallWeatherBitmapsDay[1] = yr01d;
        smallWeatherBitmapsDay[2] = yr02d;
        smallWeatherBitmapsDay[3] = yr03d;
        smallWeatherBitmapsDay[4] = yr04;
        smallWeatherBitmapsDay[5] = yr05d;
        smallWeatherBitmapsDay[6] = yr06d;
        smallWeatherBitmapsDay[7] = yr07d;
        smallWeatherBitmapsDay[8] = yr08d;
        smallWeatherBitmapsDay[9] = yr09;
        smallWeatherBitmapsDay[10] = yr10;
        smallWeatherBitmapsDay[11] = yr11;
        smallWeatherBitmapsDay[12] = yr12;
        smallWeatherBitmapsDay[13] = yr13;
        smallWeatherBitmapsDay[14] = yr14;
        smallWeatherBitmapsDay[15] = yr15;
        smallWeatherBitmapsDay[16] = yr16;
        smallWeatherBitmapsDay[17] = yr17;
        smallWeatherBitmapsDay[18] = yr18;
        smallWeatherBitmapsDay[19] = yr19;
        smallWeatherBitmapsDay[20] = yr20d;
        smallWeatherBitmapsDay[21] = yr21d;
        smallWeatherBitmapsDay[22] = yr22;
        smallWeatherBitmapsDay[23] = yr23;
        
        smallWeatherBitmapsNight = new Bitmap[24];
        
        smallWeatherBitmapsNight[0] = errorImage;// fallback for symbol 0
        smallWeatherBitmapsNight[1] = yr01n;
        smallWeatherBitmapsNight[2] = yr02n;
        smallWeatherBitmapsNight[3] = yr03n;
        smallWeatherBitmapsNight[4] = yr04;
        smallWeatherBitmapsNight[5] = yr05n;
        smallWeatherBitmapsNight[6] = yr06n;
        smallWeatherBitmapsNight[7] = yr07n;
        smallWeatherBitmapsNight[8] = yr08n;
        smallWeatherBitmapsNight[9] = yr09;
        smallWeatherBitmapsNight[10] = yr10;
        smallWeatherBitmapsNight[11] = yr11;
        smallWeatherBitmapsNight[12] = yr12;
        smallWeatherBitmapsNight[13] = yr13;
        smallWeatherBitmapsNight[14] = yr14;
        smallWeatherBitmapsNight[15] = yr15;
        smallWeatherBitmapsNight[16] = yr16;
        smallWeatherBitmapsNight[17] = yr17;
        smallWeatherBitmapsNight[18] = yr18;
        smallWeatherBitmapsNight[19] = yr19;
        smallWeatherBitmapsNight[20] = yr20n;
        smallWeatherBitmapsNight[21] = yr21n;
        smallWeatherBitmapsNight[22] = yr22;
        smallWeatherBitmapsNight[23] = yr23;
        		
		 // Must run before the size fields below, which all multiply by density.
		 final DisplayMetrics metrics = new DisplayMetrics();
	     WeatherMapActivity.currentInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	     density = metrics.density;
	     
	     
	     balloon_width = (int) (density * BALLOON_RADIUS);
	     balloon_height = (int) (density * BALLOON_RADIUS);
	     // Compound assignment multiplies by the float density and truncates back to int, e.g. 38
	     // at density 1.5 becomes 57.
	     symbolWidth *= density;
	     symbolHeight *= density;
		
		 textPaint = new Paint();	     
		 textPaint.setARGB(250, 255, 255, 255);
	     textPaint.setAntiAlias(true);
	     textPaint.setStyle(Paint.Style.FILL);
	     textPaint.setTextSize(24);   

		paint = new Paint();
		paint.setAntiAlias(true);
	   	paint.setFakeBoldText(true); 
		paint.setStrokeWidth(1);
	    paint.setARGB(255, 0, 147, 95);
	    paint.setStyle(Paint.Style.STROKE);  
	    
	    mPaint = new Paint();
	    mPaint.setDither(true);
	    mPaint.setColor(Color.RED);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeJoin(Paint.Join.ROUND);
	    mPaint.setStrokeCap(Paint.Cap.ROUND);
	    mPaint.setStrokeWidth(3);
	}
	/**
	 * Scratch point shared across calls of drawCustomMarkerNameOnly; drawCustomMarkerWithForecast
	 * uses its own local Point instead.
	 */
	private static Point point = new Point();

	/**
	 * Re-renders every city in WeatherMapActivity.cityList as a name-only balloon and posts each
	 * City in a Message to addMarkerHandler, which handles it on that handler's thread. The null
	 * check sits in the loop condition, so it is re-evaluated on every iteration.
	 */
	public static void drawLocationsWithNames() {
	
		//Send the modified markers
		for (int i = 0; (WeatherMapActivity.cityList != null && i < WeatherMapActivity.cityList.size()); i++) {
			City city = WeatherMapActivity.cityList.get(i);
			CustomMarker.drawCustomMarkerNameOnly(city);
            
			Message msg = new Message();
			msg.obj = city;
			WeatherMapActivity.addMarkerHandler.sendMessage(msg);	
		}	
		
	}
	
	public static void drawCustomMarkerNameOnly(City city) {

		// A null name becomes an empty label, which still yields a box 100*2/17 = 11 pixels wide
		// at density 1.
		String text = city.name != null ? city.name : "";
		if (text!=null && text.length()>15) {
			text = text.substring(0,15) + "..";
		}
		
		// Width grows with label length: 100*density*(length+2)/17. Example: "Oslo" at density 1
		// gives 100*6/17 = 35.29, truncated to 35 pixels; a cut name of 17 characters gives
		// 100*19/17 = 111.
		info_window_width = (int) (INFO_WINDOW_WIDTH * ((text.length()*1.0+2.0)/17.0) * density);
		name_window_height = (int) (20 * density);

		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		// Height is the 20*density box plus TIP_HEIGHT*density for the pointer below it.
		Bitmap bmp = Bitmap.createBitmap(info_window_width, (int) (name_window_height+TIP_HEIGHT*density), conf); 
		Canvas canvas = new Canvas(bmp); 

		RectF infoWindowRect = new RectF(0, 0, info_window_width, name_window_height); 
		int infoWindowOffsetX = 0;
		int infoWindowOffsetY = 0;

		infoWindowRect.offset(infoWindowOffsetX, infoWindowOffsetY);

		// Fill first, then stroke the same rectangle, so the border lies on top of the translucent
		// fill.
		canvas.drawRoundRect(infoWindowRect, 5, 5, getInnerPaint());
		canvas.drawRoundRect(infoWindowRect, 5, 5, getBorderPaint());

		// Filled triangle from the bottom-centre point up to two corners balloon_width/7 either
		// side. The corners sit (TIP_HEIGHT+1)*density above the point, one density unit inside
		// the box, so the opaque fill covers the box's bottom border between them and the tip
		// looks joined to the box.
		Path balloonTip = new Path();
		point.x = info_window_width/2;
		point.y = name_window_height + (int) (TIP_HEIGHT*density);
		balloonTip.moveTo(point.x, point.y);
		balloonTip.lineTo(point.x + (balloon_width)/7, point.y - (int) ((TIP_HEIGHT+1)*density));
		balloonTip.lineTo(point.x - (balloon_width)/7, point.y - (int) ((TIP_HEIGHT+1)*density));
		balloonTip.lineTo(point.x, point.y);

		canvas.drawPath(balloonTip, getNonOpaqueInnerPaint());

		// Strokes only the two slanted sides, ending at the box edge TIP_HEIGHT*density above the
		// point, which leaves the top of the triangle open.
		Path balloonTip2 = new Path();
		balloonTip2.moveTo(point.x + (balloon_width)/7, point.y - (int) (TIP_HEIGHT*density));
		balloonTip2.lineTo(point.x, point.y);
		balloonTip2.lineTo(point.x - (balloon_width)/7, point.y - (int) (TIP_HEIGHT*density));

		canvas.drawPath(balloonTip2, getBorderPaint());

		// The text baseline sits 15*density below the top and 5*density from the left edge.
		int TEXT_OFFSET_X = (int) (5 * density); 
		int TEXT_OFFSET_Y = (int) (15 * density); 


		canvas.drawText(text, infoWindowOffsetX + TEXT_OFFSET_X, 
                (infoWindowOffsetY + TEXT_OFFSET_Y*1), 
                getTextPaint());

		// The bitmap is handed back through the City object; forecastMarker false marks it as the
		// name-only variant.
		city.bmp = bmp;
		
		city.forecastMarker = false;
		
	}
	
	
	/**
	 * Builds the forecast balloon: a fixed-width box holding one symbol and one text line per day.
	 * It is synchronized, so calls to it run one at a time, but it still writes the static size
	 * fields that drawCustomMarkerNameOnly also uses.
	 */
	public static synchronized void drawCustomMarkerWithForecast(City city) {
		Point point = new Point();
		Path balloonTip = new Path();

		// Height is 60*density plus 40*density for each day after the first. Example: daysNumber 3
		// at density 1 gives 60+40+40 = 140, and the bitmap is 150 high including the tip.
		info_window_width = (int) (INFO_WINDOW_WIDTH * density);
		info_window_height = (int) (INFO_WINDOW_BASE_HEIGHT * density);
		for (int i=1; i<WeatherMapActivity.daysNumber; i++) {
			info_window_height += (int) (INFO_WINDOW_LINE_HEIGHT*density); 
		}

		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		Bitmap bmp = Bitmap.createBitmap(info_window_width, (int) (info_window_height+TIP_HEIGHT*density), conf); 
		Canvas canvas = new Canvas(bmp); 

		RectF infoWindowRect = new RectF(0, 0, info_window_width, info_window_height); 
		int infoWindowOffsetX = 0; 
		int infoWindowOffsetY =  0;
		    
		infoWindowRect.offset(infoWindowOffsetX, infoWindowOffsetY);

		canvas.drawRoundRect(infoWindowRect, 5, 5, getInnerPaint());
		canvas.drawRoundRect(infoWindowRect, 5, 5, getBorderPaint());
		
		point.x = info_window_width/2;
		point.y = info_window_height + (int) (TIP_HEIGHT*density);
		balloonTip.moveTo(point.x, point.y);
		balloonTip.lineTo(point.x + (balloon_width)/7, point.y - (int) ((TIP_HEIGHT+1)*density));
		balloonTip.lineTo(point.x - (balloon_width)/7, point.y - (int) ((TIP_HEIGHT+1)*density));
		balloonTip.lineTo(point.x, point.y);
		    
		canvas.drawPath(balloonTip, getNonOpaqueInnerPaint());
		    
		Path balloonTip2 = new Path();
		balloonTip2.moveTo(point.x + (balloon_width)/7, point.y - (int) (TIP_HEIGHT*density));
		balloonTip2.lineTo(point.x, point.y);
		balloonTip2.lineTo(point.x - (balloon_width)/7, point.y - (int) (TIP_HEIGHT*density));
		    
		canvas.drawPath(balloonTip2, getBorderPaint());
		    
		int TEXT_OFFSET_X = (int) (5 * density); 
		int TEXT_OFFSET_Y = (int) (15 * density); 

		// Lines are joined with newlines and split later; the name is followed by an empty line,
		// because drawFromSource prefixes each day with another newline.
		String text = city.name + "\n";
		
	
		// With no forecast entries, only the box and tip are drawn; not even the name is written.
		if (city.forecastMainList!=null && city.forecastMainList.size()>0) {
			// Days beyond the size of forecastMainList are skipped inside drawFromSource.
			for (int i=1; i<=WeatherMapActivity.daysNumber; i++) {
				text = drawFromSource(city, text, infoWindowOffsetX, infoWindowOffsetY, i, canvas);
			}
			
			//Draw text
			String[] lineTable = text.split("\\\n");
			float rowPos = 1;
			// Lines longer than 15 characters are cut like the name-only label, and an empty line
			// moves the baseline by 0.3 rows instead of one full row. Example: the name sits at
			// row 1 (15*density), the empty line after it moves rowPos from 2 to 2.3, so the first
			// day's details sit at 34.5*density.
			for (int i=0; i<lineTable.length; i++) {
				if (lineTable[i] != null && lineTable[i].length()>15) {
					lineTable[i] = lineTable[i].substring(0,15) + "..";
				}
				
				canvas.drawText(lineTable[i], infoWindowOffsetX + TEXT_OFFSET_X, 
	                    (infoWindowOffsetY + TEXT_OFFSET_Y*rowPos), 
	                    getTextPaint());
				if (lineTable[i].length() == 0) {
					rowPos += 0.3; //Hack to make linefeeds and empty lines smaller
				} else {
					rowPos ++;
				}
			}
		}
		// forecastMarker true marks the bitmap as the forecast variant; it is set whether or not
		// any forecast lines were drawn.
		city.bmp = bmp;
		city.forecastMarker = true;
	}
	
	
	/**
	 * day is the 1-based day number. Days beyond the end of forecastMainList add no text and no
	 * symbol.
	 */
	private static String drawFromSource(City city, String text, int infoWindowOffsetX, int infoWindowOffsetY, int day, Canvas canvas) {
		//Draw only if there is a forecast for this position
		if (city.forecastMainList.size() >=day) {
			
			// day is 1-based, while the list index is 0-based.
			ForecastForTimeInterval fc = city.forecastMainList.get(day-1);
			
			// The day's details go on a new line of the accumulated text, which is returned so the
			// caller can draw all lines after the symbols.
			text += "\n" + fc.dailyDetailsString;
			
			// Symbol box: x runs from 48 to 86 density units, and y from 20+33*(day-1) to
			// 20+33*day+5. Example at density 1: day 1 covers 20..58 and day 2 covers 53..91, so
			// each symbol is 38 high and consecutive symbols overlap by 5 pixels.
			RectF symbolRect = new RectF(infoWindowOffsetX + 48*density, 
					infoWindowOffsetY + 20*density + (day-1)*33*density, 
					infoWindowOffsetX + 48*density + 38*density, 
					infoWindowOffsetY + 20*density + day*33*density + 5*density);
			
			// The whole source area, sized by the density-scaled symbolWidth and symbolHeight, is
			// scaled into symbolRect.
			Rect srcImage = new Rect(0, 0, symbolWidth, symbolHeight);

			Bitmap sourceBitmap;
			// The first character of fc.symbol picks the table: "d" selects day bitmaps and
			// anything else selects night bitmaps. The remainder must parse as an integer from 0
			// to 23.
			String dayOrNight = fc.symbol.substring(0, 1);
			int symnum = Integer.parseInt(fc.symbol.substring(1));
			if (dayOrNight.equals("d")) {
				sourceBitmap = CustomMarker.smallWeatherBitmapsDay[symnum];
			} else {
				sourceBitmap = CustomMarker.smallWeatherBitmapsNight[symnum];
			}
			
			canvas.drawBitmap(sourceBitmap, srcImage, symbolRect,  paint);
		}
		return text;
	}		
    

    /**
     * Each paint getter creates its Paint on the first call and then returns that same shared
     * instance to every marker.
     */
    public static Paint getInnerPaint(){
    	if( innerPaint == null ){
    		innerPaint = new Paint();
    		innerPaint.setARGB(225, Integer.parseInt("d8", 16), 
    							   Integer.parseInt("e5", 16), 
    							   Integer.parseInt("f0", 16));
    		innerPaint.setAntiAlias(true);
    	}
    	return innerPaint;
    }

    /**
     * Same colour as getInnerPaint but with alpha 255, used for the pointer tip so the border line
     * under it is fully covered.
     */
    public static Paint getNonOpaqueInnerPaint(){
    	if( nonOpaqueInnerPaint == null ){
    		nonOpaqueInnerPaint = new Paint();
    		nonOpaqueInnerPaint.setARGB(255, Integer.parseInt("d8", 16), 
    											 Integer.parseInt("e5", 16), 
    											 Integer.parseInt("f0", 16));
    		nonOpaqueInnerPaint.setAntiAlias(true);
    	}
    	return nonOpaqueInnerPaint;
    }
    
    /**
     * Outline paint with a one-pixel stroke, used for both the box and the tip sides.
     */
    public static Paint getBorderPaint(){
    	if( borderPaint == null ){
    		borderPaint = new Paint();
    		borderPaint.setARGB(255, 50, 50, 150);
    		borderPaint.setAntiAlias(true);
    		borderPaint.setStyle(Paint.Style.STROKE);
    		borderPaint.setStrokeWidth(1);
    	}
    	return borderPaint;
    }
    
    /**
     * Builds textPaint2 rather than reusing the static initializer's textPaint; its text size is
     * 11*density, taken on the first call.
     */
    public static Paint getTextPaint(){
    	if( textPaint2 == null ){
    		textPaint2 = new Paint();
    		textPaint2.setARGB(255, 0, 0, 0);
    		textPaint2.setAntiAlias(true);
    		textPaint2.setTextSize(11 * density);
    	}
    	return textPaint2;
    }

		
}
