package stubs;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the device's geocoding service behind android.location.Geocoder (a Robolectric
 * shadow, registered with shadows=stubs.ShadowGeocoder in robolectric.properties). Name and
 * position look-ups are answered at once from the places file stubs.WeatherServer reads.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {
	private Locale locale = Locale.UK;

	@Implementation
	protected void __constructor__(Context context, Locale locale) {
		if (locale != null)
			this.locale = locale;
	}

	/** A place name, or a place name followed by its country ("Espoo Finland"). */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		String query = locationName == null ? "" : locationName.trim();
		for (WeatherServer.Place p : WeatherServer.places()) {
			if (found.size() < maxResults
					&& (WeatherServer.sameName(p.name, query) || WeatherServer.sameName(p.name + " " + p.country(), query)))
				found.add(address(p));
		}
		return found;
	}

	/** The nearest place, when it lies within 50 km. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		WeatherServer.Place p = WeatherServer.nearest(latitude, longitude);
		if (p != null && maxResults > 0 && WeatherServer.distance(latitude, longitude, p.lat, p.lng) < 50)
			found.add(address(p));
		return found;
	}

	private Address address(WeatherServer.Place p) {
		String[] path = p.path.replace('_', ' ').split("/");
		Address a = new Address(locale);
		a.setFeatureName(p.name);
		a.setLocality(p.name);
		a.setSubAdminArea(path[path.length - 1]);
		a.setAdminArea(path.length > 1 ? path[1] : null);
		a.setCountryName(path[0]);
		a.setCountryCode(p.cc);
		a.setLatitude(p.lat);
		a.setLongitude(p.lng);
		return a;
	}
}
