// Stand-in for the Google Maps Android API: a marker on the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;

/**
 * One marker of a GoogleMap, made by GoogleMap.addMarker. The id ("m0", "m1", ...) is unique
 * within its map. getPosition, frameAt and draw serve the map's own view and tests.
 */
public final class Marker {
	private final GoogleMap map;
	private final String id;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;

	public Marker(GoogleMap map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		this.position = options.position;
		this.icon = options.icon;
		this.anchorU = options.anchorU;
		this.anchorV = options.anchorV;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	/**
	 * Takes this marker off its map.
	 */
	public void remove() {
		map.removeMarker(this);
	}

	/**
	 * Returns the rectangle the image covers when the position is at the given view point, or
	 * null when there is no image.
	 */
	public RectF frameAt(PointF point) {
		if (icon == null || icon.bitmap == null) {
			return null;
		}
		float left = point.x - anchorU * icon.bitmap.getWidth();
		float top = point.y - anchorV * icon.bitmap.getHeight();
		return new RectF(left, top, left + icon.bitmap.getWidth(), top + icon.bitmap.getHeight());
	}

	public void draw(Canvas canvas, PointF point) {
		RectF frame = frameAt(point);
		if (frame != null) {
			canvas.drawBitmap(icon.bitmap, frame.left, frame.top, null);
		}
	}
}
