/*
 * Turns place names into display strings by looking them up with the Android Geocoder, either in
 * the device locale or in English. LocationHelper resolves the names from the geocoder results.
 * Any failure falls back to the names passed in. Both paths strip ", null" pieces before
 * returning.
 */
package com.zennetor.android.weather.aweathermap.pojo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

public class Translator {
	/**
	 * Shared by both methods and overwritten on every lookup, so it holds only the most recent
	 * geocoder result.
	 */
	public static List<Address> addresses = null;
	/**
	 * When false, the default-language lookup is skipped and the input names are returned as
	 * given.
	 */
	public static boolean translate = true;

	public Translator() {
	}

	public static String translateLocationToDefaultLanguage(String city,
			String state, String country, Context ctx) {
		String translation = city + ", " + country;
		String translatedState = "";

		Geocoder gcdDefaultLocale = new Geocoder(ctx, Locale.getDefault());

		// Now translate the location name to the current Locale
		if (translate) {
			try {
				addresses = null;
				// Retries up to 10 times only while the geocoder returns null. An empty list is
				// not null, so it ends the loop at once.
				for (int ii = 0; ii < 10 && addresses == null; ii++) {
					addresses = gcdDefaultLocale.getFromLocationName(
							city + " " + country, 5);
				}
				if (addresses != null) {
					String translatedCity = LocationHelper
							.resolvePlaceFromAddresses(addresses);
					// The state is resolved only when the caller passed a non-empty state.
					if (state != null && !state.equals("")) {
						translatedState = LocationHelper
								.resolveStateFromAddresses(addresses);
					}

					String translatedCountry = LocationHelper
							.resolveCountryFromAddresses(addresses);

					if (translatedCity != null && translatedState != null
							&& translatedCountry != null
							&& !translatedState.equals(""))
						translation = translatedCity + ", " + translatedState
								+ ", " + translatedCountry;

					// If either resolved city or country is null, the untranslated input names are
					// used.
					if (translatedCity != null && translatedCountry != null)
						translation = translatedCity + ", " + translatedCountry;
					else
						translation = city + ", " + country;
				} else {
					translation = city + ", " + country;
				}
			} catch (Exception e) {
				translation = city + ", " + country;
			}
		} else
			translation = city + ", " + country;

		return replaceNullsInTranslation(translation);
	}

	/**
	 * Looks the name up with LocationHelper.gcdUK. It logs a GeocoderError event when nothing
	 * resolves, logs exceptions with their trimmed stack trace, and returns placeName unchanged in
	 * both cases.
	 */
	public static String translateToEnglish(String placeName) {
		String translatedPlaceName = null;

		try {
			addresses = LocationHelper.gcdUK
					.getFromLocationName(placeName, 5);
			translatedPlaceName = LocationHelper
					.resolvePlaceFromAddresses(addresses);
			if (translatedPlaceName == null) {
				// Track geocoder failure
				TrackerHelper.trackEvent("GeocoderError", "translateToEnglish",
						placeName, 1);
			}
		} catch (Exception e) {
			TrackerHelper.trackEvent("exception", "translateToEnglish2", TrackerHelper.getExceptionMessage(e), 1);
		}
		if (translatedPlaceName == null) {
			translatedPlaceName = placeName;
		}
		return replaceNullsInTranslation(translatedPlaceName);
	}

	/**
	 * Drops every ", null" substring, so "Oulu, null" becomes "Oulu". A null input is returned as
	 * null.
	 */
	public static String replaceNullsInTranslation(String translation) {
		if (translation != null)
			translation = translation.replace(", null", "");

		return translation;
	}
}
