package com.zennetor.android.weather.aweathermap;

import com.zennetor.android.weather.aweathermap.pojo.City;

import java.util.ArrayList;
import java.util.HashMap;

public class Cache {

	public static HashMap<Integer, City> cache = new HashMap<Integer, City>();
	public static ArrayList<Integer> cacheOrder = new ArrayList<Integer>();
	public static final int MAX_ENTRIES = 100;
	
	public static void put(City city) {
		cacheOrder.remove(Integer.valueOf(city.geonameid));
		cacheOrder.add(city.geonameid);
		cache.put(city.geonameid, city);		
    }
	
	/**
	 * Trims cacheOrder from its start (the oldest id) until it holds at most MAX_ENTRIES ids,
	 * removing each dropped id from the map too.
	 */
	public static void cleanup() {
		int i = cacheOrder.size();
		while (i>MAX_ENTRIES) {
			int entry = cacheOrder.get(0);
			cache.remove(entry);
			cacheOrder.remove(0);
			i = cacheOrder.size();
		}
    }
	
}
