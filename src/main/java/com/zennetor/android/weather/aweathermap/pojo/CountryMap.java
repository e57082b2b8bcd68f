package com.zennetor.android.weather.aweathermap.pojo;

import java.util.HashMap;
import java.util.Locale;

/**
 * ISO country code, as the place server sends it ("NO"), to the English country name that
 * yr.no uses in its paths ("Norway").
 */
public class CountryMap {
	public static final HashMap<String, String> codeToName = new HashMap<String, String>();

	static {
		for (String code : Locale.getISOCountries()) {
			codeToName.put(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH));
		}
	}
}
