// Stand-in for the Google Maps Android API: the area of the earth the map view shows.
package com.google.android.gms.maps.model;

/**
 * The visible area, as the box it covers.
 */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
