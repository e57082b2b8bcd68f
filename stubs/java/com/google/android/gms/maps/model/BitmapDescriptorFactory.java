// Stand-in for the Google Maps Android API: makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Wraps bitmaps as marker images.
 */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
