// Stand-in for the Google Maps Android API: where the map camera looks and how far it is zoomed.
package com.google.android.gms.maps.model;

/**
 * The point in the middle of the map view and the zoom level (0 shows the whole world in
 * 256 dp; each level doubles that).
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
