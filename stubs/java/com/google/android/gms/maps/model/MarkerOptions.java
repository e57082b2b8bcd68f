// Stand-in for the Google Maps Android API: the description of a marker before it is added.
package com.google.android.gms.maps.model;

/**
 * Position, image and anchor of a marker. Each setter returns this, so calls chain. The anchor is
 * the point of the image that sits on the position, as fractions of its width and height; the
 * default is the middle of the bottom edge.
 */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1.0f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}
}
