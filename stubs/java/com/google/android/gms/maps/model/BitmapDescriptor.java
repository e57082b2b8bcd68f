// Stand-in for the Google Maps Android API: the image a marker shows.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Holds the bitmap a marker draws. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
