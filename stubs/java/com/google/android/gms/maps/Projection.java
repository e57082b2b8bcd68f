// Stand-in for the Google Maps Android API: turns map points into view points and back.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A Web Mercator projection for one camera and view size. At zoom z the whole world is
 * 256 * 2^z dp wide (and as high); the camera target is in the middle of the view. Latitudes are
 * held within the Mercator limit and longitudes within -180..180, so the visible box never wraps.
 */
public final class Projection {
	private static final double MAX_LATITUDE = 85.05112878;

	private final int width;
	private final int height;
	private final double worldSize;
	private final double centreX;
	private final double centreY;

	Projection(LatLng target, float zoom, int width, int height, float density) {
		this.width = width;
		this.height = height;
		this.worldSize = 256 * density * Math.pow(2, zoom);
		this.centreX = worldX(target.longitude);
		this.centreY = worldY(target.latitude);
	}

	/**
	 * Returns the area the view shows: south-west is its bottom left corner, north-east its top
	 * right corner.
	 */
	public VisibleRegion getVisibleRegion() {
		LatLng southwest = fromScreen(0, height);
		LatLng northeast = fromScreen(width, 0);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	PointF toScreen(LatLng point) {
		return new PointF((float) (width / 2.0 + worldX(point.longitude) - centreX),
				(float) (height / 2.0 + worldY(point.latitude) - centreY));
	}

	LatLng fromScreen(float x, float y) {
		double wx = Math.max(0, Math.min(worldSize, centreX + x - width / 2.0));
		double wy = Math.max(0, Math.min(worldSize, centreY + y - height / 2.0));
		double longitude = wx / worldSize * 360 - 180;
		double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / worldSize) * 2 * Math.PI))
				- Math.PI / 2);
		return new LatLng(latitude, longitude);
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	private double worldY(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize;
	}
}
