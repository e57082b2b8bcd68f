// Stand-in for the Google Maps Android API: a box given by its south-west and north-east corners.
package com.google.android.gms.maps.model;

/**
 * The box between two corners. The map's projection makes it from the visible area.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
