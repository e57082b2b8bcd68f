/*
 * Fetches a URL as text with the Apache HTTP client after checking that the device has an active
 * connection. It returns null instead of content when offline, when the URL is malformed, when the
 * server still answers 404 after retries, or when reading fails. Exceptions from execute propagate
 * to the caller.
 */
package com.zennetor.android.weather.aweathermap.pojo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import com.zennetor.android.weather.AWeatherFc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {
	
	public static boolean noConnection = false;
	public static long noConnectionTime = 0;
	
	/**
	 * Lines are joined with the platform line separator, which is appended after every line
	 * including the last.
	 */
	public static String executeHttpGet (String originalUrl, Context context) throws Exception {
		String result = null; 
		if(isOnline(context)){
			noConnection = false;
	        BufferedReader in = null;
	        String rowSeparator = System.getProperty("line.separator");
	        boolean urlOK = true;
	       	try {
        		// Only validates the string; a malformed URL is tracked and yields null.
        		new URL(originalUrl);
			} catch (MalformedURLException e) {
				urlOK = false;
		        TrackerHelper.trackEvent("executeHttpGet", 
		                TrackerHelper.getExceptionMessage(e), 
		                originalUrl, 
		                1); 
			}
        	if(urlOK) {
		        StringBuilder sb = new StringBuilder("");
        		HttpClient client = null;
	            try {
	            	HttpGet get;
		            client = new DefaultHttpClient();
		            get = new HttpGet(originalUrl);
		            get.setHeader("Accept-Language", "en-us,en;q=0.5");
		            HttpResponse response = null;
		            response = client.execute(get);
					// Check if server response is valid
					StatusLine status = response.getStatusLine();
					int counter = 1;
					int max = 2;
					// A 404 is retried up to twice, so at most three requests are made.
					while(status.getStatusCode() == 404 && counter <= max) {
						get.abort();
						get = new HttpGet(originalUrl);
						response = client.execute(get);
						status = response.getStatusLine();
						counter++;
					}
					if(status.getStatusCode() == 404){
						sb = null;
					}
					if(sb != null) {
						// Read content
						in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"),4096);
						String line = null;
						try {
							while ((line = in.readLine()) != null) {
								sb.append(line).append(rowSeparator);
							}
						} catch (Exception e) {
					    	TrackerHelper.trackEvent("exception", 
					                "executeHttpGet", 
					                TrackerHelper.getExceptionMessage(e), 
					                1); 				            	       
							// A read error discards everything read so far, so the result is null.
							sb = null;
						}
						in.close();
						in = null;
					}
	            } finally {
	                // Closes the reader only when an exception skipped the close above.
	                if (in != null) {
	                    try {
	                        in.close();
	                    } catch (IOException e) {
					    	TrackerHelper.trackEvent("exception", 
					                "executeHttpGet", 
					                TrackerHelper.getExceptionMessage(e), 
					                1); 				            	       
	                    }
	                }
	            }
	        	if(sb != null) {
	        		result = sb.toString();
	        	}
        	}		
	        
		}
		else {
			// The no-connection toast is shown at most once per 10 seconds; calls inside that
			// window return null without a message.
			if(System.currentTimeMillis() - noConnectionTime > 10000) {
				noConnection = true;
				noConnectionTime = System.currentTimeMillis();
				Message msg = new Message();
		    	msg.obj = "no_connection";
		    	AWeatherFc.aWeatherFcInstance.handleToast.sendMessage(msg);
			}
		}
		return result;
    }
	
	// Check if we have network connection
	public static boolean isOnline(Context context) {
	    // Requires an active network that is both available and connected.
	    ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conMgr.getActiveNetworkInfo() != null
	            && conMgr.getActiveNetworkInfo().isAvailable()
	            && conMgr.getActiveNetworkInfo().isConnected()) {
	        return true;
	    }
	    return false;
	}
}
