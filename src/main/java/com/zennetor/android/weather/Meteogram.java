/*
 * Shows a forecast as a meteogram: a horizontally scrolling canvas chart with precipitation bars
 * and a temperature curve, framed by two fixed side views that label the temperature and
 * precipitation scales. onCreate sets up the action bar, portrait screen sizes and paint. onStart,
 * and each menu mode switch, rebuild the three views through doLayouting. MeteogramView.onDraw
 * re-parses the forecast, recomputes the vertical layout and draws headers, grid, times and bars
 * in a fixed order. The three views share outer-class fields such as scale, min and max
 * temperature, cell sizes and the label step.
 */
package com.zennetor.android.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zennetor.android.weather.aweathermap.pojo.Forecast;
import com.zennetor.android.weather.aweathermap.pojo.ForecastForTimeInterval;
import com.zennetor.android.weather.aweathermap.pojo.LocationHelper;
import com.zennetor.android.weather.aweathermap.pojo.Parser;
import com.zennetor.android.weather.aweathermap.pojo.TrackerHelper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Meteogram extends SherlockActivity implements ActionBar.TabListener {
	/**
	 * Selects the 48h layout (true) or the 7d layout (false). It is set only in onCreate and in
	 * the menu handler.
	 */
	private boolean use48h;
	/**
	 * Forecast intervals, one grid column each; every calculation and drawing step indexes this
	 * list.
	 */
	private ArrayList<ForecastForTimeInterval> sourceList;
	private View baseView;
	private DateFormat formatter;
	private DateFormat formatter2;
	private String previousDateString;
	/**
	 * First index that gets a vertical grid line and an hour label. drawGrid sets it and
	 * drawDateTimes reads it, so drawGrid must run first.
	 */
	private int start;
	private TextView meteogramHeader;
	/**
	 * Degrees between labelled horizontal grid lines: 1 when the chart fits the display, otherwise
	 * 5. UnitsView and RainUnitsView step by the same value so their labels line up with the grid.
	 */
	private int gridCellTemperatureSkip;
	
	private float screenHeight; // Portrait view
	private float screenWidth; // Portrait view
	private float density;
	/** A margin for top of grid in pixels. Might include date label row if it is displayed. */
	private float topMargin;
	/** A margin for left side of the grid in pixels */
	private float leftMargin;
	
	private float borderLabelWidth; // Left side (temperature)
	private float rightBorderLabelWidth; // Right side (precipitation)
	private FrameLayout linearBase;
	private HorizontalScrollView meteoscroll;
	private LinearLayout linearBaseRight;
	
	private Paint textPaint;
	private int fontSize;
	private float gridCellWidth;
	private float gridCellHeight;
	private float displayHeight;
	private int maxTemperature;
	private int minTemperature;
	/**
	 * Number of degrees spanned vertically, including the padding added above and below the data.
	 */
	private int scale;

	/**
	 * Largest precipitation in sourceList. It sets the bar scale and the right-hand labels.
	 */
	private double maxPrecipitation;
	/**
	 * Pixel height of the temperature grid. writeHeaders sets it before drawGrid and drawDateTimes
	 * use it.
	 */
	private static float meteogramHeight;
	private static float meteogramWidth;
	public static final int METEOGRAM_HEIGHT = 100;
	public static int x = 0;
	public static int y = 0;
	public static int w = 100;
	public static int h = 200;
	public static final int SCREEN_WIDTH_7D = 2000;
	/**
	 * Pixels per precipitation unit. calculateDimensions sets it so that the largest value is
	 * three cells tall.
	 */
	public static double precipitationFactor = 100;
	/**
	 * Extra degrees kept below the coldest and above the warmest value. The four lower degrees
	 * leave room for the precipitation bars and labels.
	 */
	public static final int LOWER_DEGREE_SPACE = 4;
    public static final int UPPER_DEGREE_SPACE = 1;
    /**
     * X coordinate of the grid's right edge, set in drawGrid. drawBarsAndCurve ends the
     * temperature curve there.
     */
    private float precipitationXcoord;
    private float mScaleFactor = 1.f;
	MeteogramView meteogramView;
	/**
	 * Static handle to the current activity, which the inner views use to read colour resources.
	 */
	private static Meteogram meteogramInstance;

    @Override
    @SuppressLint("NewApi")
 	public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.meteogram);
 		meteogramInstance = this;
 		
 		final com.actionbarsherlock.app.ActionBar actionBar = getSupportActionBar();
 		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
 				.getColor(Forecast.titleBackgroundColor)));
 		actionBar.setDisplayShowHomeEnabled(false);
 		// Need to use SpannableString if you want to change title color/font etc
 		SpannableString span = new SpannableString(LocationHelper.translatedPlaceName);
 		span.setSpan(new ForegroundColorSpan(
 				getResources().getColor(Forecast.textColor1)), 0,
 				LocationHelper.translatedPlaceName.length(), 0);
 		actionBar.setTitle(span);
 		AWeatherFc.setTabs(getSupportActionBar(), this, 3);
 		baseView = this.findViewById(R.id.meteogrambase);
 		// After Android 4.1
 		if(baseView != null) {
 			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
 				baseView.setBackground(getResources().getDrawable(Forecast.gradient));
 			else
 				baseView.setBackgroundDrawable(getResources().getDrawable(Forecast.gradient));
 		}
 		meteogramHeader = ((TextView)findViewById(R.id.meteogramheader));
    	density = getResources().getDisplayMetrics().density;
     	Display display = getWindowManager().getDefaultDisplay();
     	// Label column widths are in density-independent pixels. The right column is wider for
     	// BRITISH units, for example 45dp instead of 40dp.
     	borderLabelWidth = 30 * density;
    	if (Forecast.unitSystem.equals("BRITISH")) {
    		rightBorderLabelWidth = 45 * density;
    	}
    	else {
    		rightBorderLabelWidth = 40 * density;
    	}
    	screenHeight = display.getHeight(); // Portrait view
    	screenWidth = display.getWidth(); // Portrait view
		// Swaps the values when the device is in landscape, so that screenWidth always holds the
		// shorter side and cell widths do not depend on orientation.
		if (screenHeight < screenWidth) {
			float myTemp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = myTemp;
		}
		// On wide screens the right label column grows by half after truncation, for example 80.0
		// becomes 120.0.
		if (screenWidth >= 800) {
			rightBorderLabelWidth = ((int) (rightBorderLabelWidth)) * 1.5f;
		}
    	topMargin = 30 * density;
    	// Raw pixels, not scaled by density, unlike topMargin.
    	leftMargin = 10;
    	displayHeight = display.getHeight();
    	textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(1);
		// Color.parseColor throws on an unparsable colour string. The failure is reported and a
		// fixed colour is used instead.
		try {
			textPaint.setColor(Color.parseColor("" + meteogramInstance.getResources().getText(Forecast.textColor1)));
		}
		catch (Exception e) {
			TrackerHelper.trackEvent("exception", "textPaint.setColor",
					TrackerHelper.getExceptionMessage(e),1L);			
			textPaint.setColor(Color.parseColor("#ff345c84"));
		}
		
		// Use defaults here, will be overwritten in onStart
    	use48h = true;
    	if (use48h)
    		Parser.parseForecast48h(Forecast.forecastData.forecast72hXml);
    	else
    		Parser.parseForecast48h(Forecast.forecastData.forecastXml);
		sourceList = Forecast.forecast72hList;
		TrackerHelper.tracker.trackView("Meteogram View");
    }
    
 	@Override
 	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
 	}
 	
 	@Override
 	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
 		// Tags are compared as strings. tab1 closes this activity, tab3 does nothing, and the
 		// other two tabs start their activities on top of this one.
 		if (tab.getTag().equals("tab1")) {
 			finish();
 		}
 		else if (tab.getTag().equals("tab2")) {
 			Intent launchIntentTab2 = new Intent(getBaseContext(), HourByHour.class);
 			startActivity(launchIntentTab2);
 		}
 		else if (tab.getTag().equals("tab3")) {
 			// Already showing the meteogram
 		}
 		else if (tab.getTag().equals("tab4")) {
 			Intent launchIntentTab4 = new Intent(getBaseContext(), WeatherMapActivity.class);
 			startActivity(launchIntentTab4);
 		}
 	}

 	@Override
 	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
 	}
 	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Do the layouting
	    calculateDimensions();
	    // calculateDimensions must run before the text size is set, because fontSize is derived
	    // there.
	    textPaint.setTextSize(fontSize);
	    doLayouting();
	}
	
	/**
	 * Replaces the chart and both label views with fresh instances. It sizes the scroll viewport
	 * to the visible width left between the label columns, but never wider than the chart content.
	 */
	private void doLayouting() {
		// METEOGRAM
		meteogramView = new MeteogramView(this);
		meteoscroll = (HorizontalScrollView)findViewById(R.id.meteoscroll);
		// Remove previously rendered views before adding new ones
		meteoscroll.removeAllViews();
		meteoscroll.addView(meteogramView);
		// Overlays for left UnitsView and right RainUnitsView
		Display display = getWindowManager().getDefaultDisplay();
		float screenWidth = display.getWidth();
		// Uses the current display width, not the portrait screenWidth field. It subtracts both
		// label columns and three 5dp margins. For example, with width 720, density 2 and labels
		// of 60 and 80, the result is 720 - 140 - 30 = 550.
		int meteoscrollWidth = (int) (screenWidth - (borderLabelWidth + rightBorderLabelWidth) - (3 * 5) * density);
		calculateGridCellWidth();
		meteogramWidth = sourceList.size() * gridCellWidth + leftMargin;
		// Shrinks the viewport to the content width when the chart is narrower than the available
		// space.
		if (meteoscrollWidth > meteogramWidth) {
			meteoscrollWidth = (int)meteogramWidth;
		}
		LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(meteoscrollWidth, meteoscroll.getLayoutParams().height);
		linearparams.setMargins((int)(5 * density), (int)(20 * density), (int)(5 * density), 0);
		meteoscroll.setLayoutParams(linearparams);
		meteoscroll.postInvalidate();
		meteogramView.postInvalidate();
		// UNITS LEFT
		UnitsView unitsView = new UnitsView(this);
    	linearBase = (FrameLayout) findViewById(R.id.linearbase);
    	linearBase.removeAllViews();
    	linearBase.addView(unitsView);
    	linearBase.postInvalidate();
    	unitsView.postInvalidate();
    	// UNITS RIGHT
    	RainUnitsView rainUnitsView = new RainUnitsView(this);
    	linearBaseRight = (LinearLayout) findViewById(R.id.linearbaseright);
    	linearBaseRight.removeAllViews();
    	linearBaseRight.addView(rainUnitsView);
    	linearBaseRight.postInvalidate();
    	rainUnitsView.postInvalidate();
	}
	
	/**
	 * Derives the vertical layout from sourceList: the precipitation maximum, the padded
	 * temperature range, the label step, the cell height and the precipitation scale.
	 * MeteogramView.onDraw calls it on every draw, so these values track the current data.
	 */
	private void calculateDimensions() {
		Display display = getWindowManager().getDefaultDisplay();
		displayHeight = display.getHeight();
		fontSize = (int)(11 * density); // Any smaller than 11 is too small to read
		if (screenWidth <= 320) {
			fontSize = (int)(11 * density); // Any smaller than 11 is too small to read
		}
    	if (use48h)
    		;
    	else
    		;
    	// PRECIPITATION
    	maxPrecipitation = 0;
    	int i;
    	for (i = 0; i < sourceList.size(); i++) {
    		double precipitation = sourceList.get(i).precipitation;
    		if (precipitation > maxPrecipitation)
    			maxPrecipitation = precipitation;
    	}
    	// TEMPERATURE
    	maxTemperature = Integer.MIN_VALUE;
    	minTemperature = Integer.MAX_VALUE;
    	for (i = 0; i < sourceList.size(); i++) {
    		int temperature = (int)sourceList.get(i).temperature;
    		if (temperature > maxTemperature) {
    			maxTemperature = temperature;
    		}
    		if (temperature < minTemperature) {
    			minTemperature = temperature;
    		}
    	}
    	// For example, data from 2 to 10 degrees gives maxTemperature 11, minTemperature -2 and
    	// scale 13.
    	maxTemperature = maxTemperature + UPPER_DEGREE_SPACE;
    	minTemperature = minTemperature - LOWER_DEGREE_SPACE;
    	scale = maxTemperature - minTemperature;
		display = getWindowManager().getDefaultDisplay();
    	// Fits to screen
    	float meteoGramHeight = scale * (20 * density) + topMargin + (150 * density);
    	if (meteoGramHeight < display.getHeight()) {
        		gridCellTemperatureSkip = 1;
        		gridCellHeight = (displayHeight - (320 * density)) / scale;
    	}
    	else {
        		gridCellTemperatureSkip = 5;
        		gridCellHeight = (displayHeight - (230 * density)) / scale;
    	}
    	// Makes the wettest interval's bar exactly three grid cells tall.
    	precipitationFactor = ((gridCellHeight * 3) / maxPrecipitation);
	}

	/**
	 * In 48h mode all intervals share one portrait width minus the label columns. In 7d mode each
	 * cell is four times wider, so the chart scrolls across four such widths. For example, 580
	 * pixels over 48 intervals gives about 12.08 pixels per cell.
	 */
	private void calculateGridCellWidth() {
		if (!use48h) {
			gridCellWidth = (4 * (screenWidth - (borderLabelWidth + rightBorderLabelWidth))) / sourceList.size();
		}
	    else {
	    	gridCellWidth = (screenWidth - (borderLabelWidth + rightBorderLabelWidth)) / sourceList.size();
	    }		
	}

	/**
	 * Meteogram graph showing temperature and precipitation.
	 */
	private class MeteogramView extends View {
		
		public MeteogramView(Context context) {
			super(context);
			
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
		    // Consumes every touch so that events are not passed to the parent.
		    return true;
		}
		
		/**
		 * The width is four cells more than the data in 48h mode, and a fixed 42 cells in 7d mode.
		 * The cell width is truncated to int before multiplying.
		 */
		@Override 
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  {
		    calculateGridCellWidth();
		    if (use48h) {
		    	setMeasuredDimension(((sourceList.size() + 4) * ((int)gridCellWidth)), (int)displayHeight);
		    }
		    else {
		    	setMeasuredDimension((((int)gridCellWidth) * 42), (int)displayHeight);
		    }
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Parses again on every draw and rebinds sourceList, so the chart always renders the
			// latest forecast data.
			if (use48h)
		    	Parser.parseForecast48h(Forecast.forecastData.forecast72hXml);
		    else
		    	Parser.parseForecast48h(Forecast.forecastData.forecastXml);
			sourceList = Forecast.forecast72hList;
		    	
			super.onDraw(canvas);
			calculateDimensions();
		    try {
				canvas.save();
				// mScaleFactor is 1 throughout this class, so the scale call leaves the drawing
				// unchanged.
				canvas.scale(mScaleFactor, mScaleFactor);
				formatter = DateFormat.getDateInstance(DateFormat.SHORT);
				formatter2 = DateFormat.getTimeInstance(DateFormat.SHORT);
				// The empty string makes drawGrid treat the first interval as a new date.
				previousDateString = "";
				Paint paint = new Paint();
			
				paint.setStyle(Paint.Style.FILL);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
			
				// The order matters. writeHeaders sets meteogramHeight, and drawGrid sets start
				// and precipitationXcoord, which the later steps read.
				writeHeaders(paint, canvas);
				drawGrid(paint, canvas);
				drawDateTimes(paint, canvas);
				drawBarsAndCurve(paint, canvas);
			
		    	canvas.restore();
			}
			catch (Exception e) {
				TrackerHelper.trackEvent("exception", "onDraw",
						TrackerHelper.getExceptionMessage(e),1L);
			}
		}
		
		/**
		 * Writes hour labels below the grid, every timeSkip intervals starting at start. It then
		 * writes a date label above the grid wherever an interval's date differs from the previous
		 * one's.
		 */
		private void drawDateTimes(Paint paint, Canvas canvas) {
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setColor(Color.parseColor("" + meteogramInstance.getResources().getText(Forecast.textColor1)));
			paint.setTextSize(fontSize);
			paint.setTextAlign(Paint.Align.CENTER);
			
			// In 48h mode a list of 48 or more intervals gets every fourth hour labelled;
			// otherwise every second hour is labelled.
			int timeSkip = 2;
			if (use48h == false) {
				timeSkip = 2;
			}
			else if (sourceList.size() >= 48) {
				
				timeSkip = 4;
			}
			else
				timeSkip = 2;
			// Show hours
			for (int i = start; i < sourceList.size(); i = i + timeSkip) {
				GregorianCalendar fromTime = sourceList.get(i).fromTime;
				int hour = fromTime.get(Calendar.HOUR_OF_DAY);
				String showHour = "" + hour;
				canvas.drawText(showHour, (((i) * gridCellWidth)) + leftMargin, meteogramHeight + topMargin + 30, paint);
			}

			String dateString;
			DateFormatSymbols dfs = new DateFormatSymbols();
			String weekdays[] = dfs.getWeekdays();
			paint.setTextAlign(Paint.Align.LEFT);
	    	// Seeding with the first date means no label is drawn for the first day. Labels appear
	    	// only where a date change starts.
	    	GregorianCalendar fromTime0 = sourceList.get(0).fromTime;
	    	previousDateString = formatter.format(fromTime0.getTime());
			for (int i = start; i < sourceList.size(); i = i + 1) {
		    	GregorianCalendar fromTime = sourceList.get(i).fromTime;
		    	dateString = formatter.format(fromTime.getTime());
		    	if (dateString.equals(previousDateString) == false) {
		    		// DAY_OF_WEEK runs from 1 to 7, matching getWeekdays, whose index 0 is unused.
		    		// The weekday name is blanked in 7d mode.
		    		String dow = weekdays[fromTime.get(Calendar.DAY_OF_WEEK)];
		    		if (use48h == false)
		    			dow = "";
		    		canvas.drawText("" + dow + " " + dateString, (((i) * gridCellWidth)) + leftMargin, topMargin - 20, paint);
		    	}						
		    	previousDateString = dateString;
			}
		}

		/**
		 * Fills one precipitation bar per interval, rising from the bottom of the temperature
		 * grid. It then strokes the temperature through every interval's left edge, with rounded
		 * corners.
		 */
		private void drawBarsAndCurve(Paint paint, Canvas canvas) {
			float bottomYCoord = topMargin + (maxTemperature - minTemperature) * gridCellHeight;
			float leftXCoord = leftMargin;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("" + meteogramInstance.getResources().getText(R.color.meteogram_rain)));
			paint.setPathEffect(null);
			int i;
			for (i = 0; i < sourceList.size(); i++) {
				// Drawing full width rectangle 
				double precipitation = sourceList.get(i).precipitation;
				// Each bar is one pixel narrower than its cell, leaving a gap between neighbours.
				canvas.drawRect(leftXCoord,
					(float) (bottomYCoord - (precipitationFactor * precipitation)),
					(leftXCoord + gridCellWidth - 1),
					bottomYCoord,
					paint);
				leftXCoord = leftXCoord + gridCellWidth;
			}
			// Draw temp. curve
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(4);
		    paint.setPathEffect(new CornerPathEffect(25));
		    Path path = new Path();
		    float yCoord;
		    float xCoord;
		    float nextYCoord = 0;
		    float nextXCoord = 0;
		    i = 0;
			double temperature = sourceList.get(i).temperature;
	        // Higher temperatures sit closer to topMargin. For example, with max 11, t = 5, cell
	        // height 49.2 and topMargin 60, y = 6 × 49.2 + 60 = 355.2.
	        yCoord = (int)(((temperature - maxTemperature) * -1 * gridCellHeight) + topMargin);
	        xCoord = (int)(((i) * gridCellWidth) + (leftMargin));
	        paint.setColor(Color.parseColor("" + meteogramInstance.getResources().getText(R.color.meteogram_temperature)));
	        path.moveTo(xCoord, yCoord);
			for (i = 1; i < sourceList.size(); i = i + 1) {
				temperature = sourceList.get(i).temperature;
				nextYCoord = (float)(((temperature - maxTemperature) * -1 * gridCellHeight) + topMargin);
				nextXCoord = (float)(((i) * gridCellWidth) + (leftMargin));
				path.lineTo(nextXCoord, nextYCoord);
			}
	        // Extends the curve horizontally at the last temperature to the grid's right edge, so
	        // it spans the final interval too.
	        yCoord = (int)(((temperature - maxTemperature) * -1 * gridCellHeight) + topMargin);
	        xCoord = precipitationXcoord;
	        path.lineTo(xCoord, yCoord);
			canvas.drawPath(path, paint);
		}

		/**
		 * Draws the grid's outer edges, vertical lines from start every per intervals and
		 * horizontal lines every gridCellTemperatureSkip degrees. It also records start,
		 * precipitationXcoord and meteogramWidth for later steps.
		 */
		private void drawGrid(Paint paint, Canvas canvas) {
			int gridColor;
			int gridColor2;
			gridColor = Color.parseColor("" + meteogramInstance.getResources().getText(R.color.meteogram_grid));
			gridColor2 = Color.parseColor("" + meteogramInstance.getResources().getText(R.color.meteogram_grid2));
			paint.setColor(gridColor);
			// Vertical line at first
			canvas.drawLine((0 * gridCellWidth) + leftMargin, topMargin, (0 * gridCellWidth) + leftMargin, topMargin + meteogramHeight, paint);
			// Vertical line at last
			canvas.drawLine((sourceList.size() * gridCellWidth) + leftMargin, topMargin, (sourceList.size() * gridCellWidth) + leftMargin, topMargin + meteogramHeight, paint);
			// Vertical lines
	    	GregorianCalendar fromTime;
	  		int hourNumber;
	    	precipitationXcoord = (sourceList.size() * gridCellWidth) + leftMargin;
			int per = 0;
	    	// Start from an even hour
	    	start = 0;
	    	boolean go = false;
	    	// For lists of 48 or more intervals, skips ahead to the first even hour. Calendar.HOUR
	    	// has the same parity as the 24-hour value, so 13:00 (HOUR 1) is skipped and 14:00
	    	// (HOUR 2) is kept.
	    	if (sourceList.size() >= 48) {
	    		while (start < sourceList.size() && !go) {
	    	    	fromTime = sourceList.get(start).fromTime;
	    			hourNumber = fromTime.get(Calendar.HOUR);
	    			if (hourNumber % 2 != 0) {
	    				start = start + 1;
	    			}
	    			else {
	    				go = true;
	    			}
	    		}
	    	}
	    	paint.setColor(gridColor);
	    	// 48h mode draws every second interval and 7d mode draws every interval.
	    	per = 2;
	    	if (use48h == false) {
	    		per = 1;
	    	}
	    	int i;
			for (i = start; i < sourceList.size(); i = i + per) {
				int lineWidth = 1;
				fromTime = null;
				if ((i < sourceList.size())) {
					fromTime = sourceList.get(i).fromTime;
					String dateString = formatter.format(fromTime.getTime());
					hourNumber = fromTime.get(Calendar.HOUR_OF_DAY);
					// Date start line
					if ((use48h == false) && (dateString.equals(previousDateString) == false)) {
						paint.setColor(gridColor);
						int tempColor = gridColor;
						gridColor = gridColor2;
						gridColor2 = tempColor;
					}
					
					// Midnight lines are three pixels wide in 48h mode; all other lines are one
					// pixel.
					if ((use48h == true) && (hourNumber == 0)) {// Wider for start of the day (midnight)
						lineWidth = 3;
						paint.setStrokeWidth(lineWidth);
					}
					else {
			        	lineWidth = 1;
			        	paint.setStrokeWidth(lineWidth);
					}
		        	
					previousDateString = dateString;
				}

				canvas.drawLine((i * gridCellWidth) + leftMargin, topMargin, (i * gridCellWidth) + leftMargin, topMargin + meteogramHeight, paint);
			}
	        paint.setStrokeWidth(1);
	        // i is the first index past the loop, so with per = 2 this width can exceed the last
	        // data column.
	        meteogramWidth = (i) * gridCellWidth + leftMargin;
		    int meteogramHorizontalGridColor = Color.parseColor("" + meteogramInstance.getResources().getText(R.color.meteogram_grid));
		    // Horizontal lines run from degree 0 to scale, matching the labels that UnitsView
		    // draws.
		    paint.setColor(meteogramHorizontalGridColor);
		    // Horizontal lines
		    for (int j = 0; (j <= scale); j = j + gridCellTemperatureSkip) {
				canvas.drawLine(leftMargin, (j * gridCellHeight) + topMargin, (sourceList.size() * gridCellWidth) + leftMargin, (j * gridCellHeight) + topMargin, paint);
	    	}
		}

		/**
		 * Sets meteogramHeight from the cell height and scale. It then sets the header TextView to
		 * the meteogram title, suffixed with the current mode.
		 */
		private void writeHeaders(Paint paint, Canvas canvas) {
	    	meteogramHeight = (int)(gridCellHeight * scale);

			String period = formatter.format(sourceList.get(0).fromTime.getTime()) + " " + formatter2.format(sourceList.get(0).fromTime.getTime()) 
					+ " - " +
	    			formatter.format(sourceList.get(sourceList.size() - 1).toTime.getTime()) + " "
	    			+ formatter2.format(sourceList.get(sourceList.size() - 1).toTime.getTime());
			paint.setColor(
					Color.parseColor("" + meteogramInstance.getResources().getText(Forecast.textColor2)));
            paint.setTextSize(25);
			paint.setTextAlign(Paint.Align.LEFT);
			String headerText = "" + meteogramInstance.getResources().getText(R.string.menu_meteogram);
			if (use48h)
				headerText = headerText + " 48h";
			else
				headerText = headerText + " 7d";
			meteogramHeader.setText(Html.fromHtml(headerText));
		}
		
	}

	  /**
	   * The SimpleOnGestureListener captures the gesture of long pressing which opens
	   * the location list.
	   * We do not implement the rest of the actions so simply extended the SimpleOnGestureListener
	   */
	  private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		  @Override
		  public void onLongPress(MotionEvent e) {
			  // Finishing removes this activity from the back stack once the location list opens.
			  Intent myIntent = new Intent(Meteogram.this, MyLocations.class);
			  Meteogram.this.startActivity(myIntent);
			  Meteogram.this.finish();
	      }
	  }
		
	private class UnitsView extends View {
		public UnitsView(Context context) {
			super(context);
			
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}

		/**
		 * Width is the left label column; height is the full display height.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension((int)borderLabelWidth, (int)displayHeight);
		}

		@Override
		protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);
	        try { 
	        	canvas.save();
	        	// textPaint is shared with RainUnitsView, whose drawing also sets its style, colour
	        	// and size.
	        	drawTemperatures(textPaint, canvas);
	        	canvas.restore();
	        } 
	        catch (Exception e) { 
	        	TrackerHelper.trackEvent("exception", "onDraw_UnitsView",
	        			TrackerHelper.getExceptionMessage(e),1L); 
	        } 
		}

		/**
		 * Writes one label per horizontal grid line, counting down from maxTemperature. Each label
		 * is shifted a third of a cell down, so the text sits just under its line.
		 */
		private void drawTemperatures(Paint paint, Canvas canvas) {
			paint.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i <= scale; i = i + gridCellTemperatureSkip) {
				// For example, with max 11 and step 1, the labels read 11°, 10°, and so on, each
				// followed by the first interval's unit.
				canvas.drawText("" +  (maxTemperature - i) + (char) 0x00B0 + sourceList.get(0).temperatureUnit, 0, topMargin + (i) * gridCellHeight + gridCellHeight / 3, paint);
			}		
		}

	}

	private class RainUnitsView extends View {
		public RainUnitsView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
		
		/**
		 * Width is the right label column; height is the full display height.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension((int)rightBorderLabelWidth, (int)displayHeight);
		}

		@Override
		protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);
	        try { 
	        	canvas.save();
	        	drawRainUnits(textPaint, canvas);
	        	canvas.restore();
	        } 
	        catch (Exception e) { 
	        	TrackerHelper.trackEvent("exception", "onDraw_UnitsView",
	        			TrackerHelper.getExceptionMessage(e),1L); 
	        } 
		}
		
		/**
		 * Resets the shared paint's style, colour and size, then labels the precipitation scale.
		 * Nothing is drawn when no interval has precipitation.
		 */
		private void drawRainUnits(Paint paint, Canvas canvas) {
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setColor(Color.parseColor("" + meteogramInstance.getResources().getText(Forecast.textColor1)));
			paint.setTextSize(fontSize);
			paint.setTextAlign(Paint.Align.LEFT);
			if (maxPrecipitation > 0) {
				// Up to three labels for the precipitation bars below the temperature grid
				for (int i = 1; i <= 3; i = i + gridCellTemperatureSkip) {
					// Label i sits 4 - i cells above the grid bottom and shows maxPrecipitation ×
					// (4 - i) / 3, matching the three-cell bar scale. For a maximum of 6, the
					// labels read 6, 4 and 2. With a step of 5, only the top label is drawn.
					canvas.drawText("" + Parser.getFormattedPrecipitationForMeteogram(maxPrecipitation * (4 - i) / 3.0, sourceList.get(0).precipitationUnit) + sourceList.get(0).precipitationUnit,
							0, topMargin + (maxTemperature - minTemperature - LOWER_DEGREE_SPACE) * gridCellHeight + (i) * gridCellHeight + gridCellHeight / 3, paint);	
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu provides the two mode items handled in onOptionsItemSelected.
		getSupportMenuInflater().inflate(R.menu.meteogram, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     // Each menu item switches the mode, parses that mode's forecast into sourceList and
	     // rebuilds the views with the new cell width.
	     case R.id.met48h:
	        // The temperature range and cell heights are not recomputed here; calculateDimensions
	        // refreshes them when MeteogramView draws.
	        use48h = true;
	        Parser.parseForecast48h(Forecast.forecastData.forecast72hXml);
	    	calculateGridCellWidth();
	        doLayouting();
	        return true;
	     case R.id.met7d:
	        use48h = false;
	        Parser.parseForecast48h(Forecast.forecastData.forecastXml);
	    	calculateGridCellWidth();
	        doLayouting();
	        return true;
	     default:
	        return super.onOptionsItemSelected(item);
	     }
	}
	
}
