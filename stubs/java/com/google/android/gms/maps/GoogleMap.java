// Stand-in for the Google Maps Android API: the map of a SupportMapFragment, with its camera,
// projection, markers and marker click listener. It draws no tiles: its view shows the markers'
// images at their points on a plain background.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map. Its camera starts at 0,0, zoom 2. While its view has no size yet (not laid out), the
 * projection assumes a view of 320x470 dp. Call it from the main thread.
 */
public final class GoogleMap {
	private static final int DEFAULT_WIDTH_DP = 320;
	private static final int DEFAULT_HEIGHT_DP = 470;

	/**
	 * Told when a marker is tapped. Returning true consumes the tap.
	 */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private OnMarkerClickListener markerClickListener;
	private View view;

	GoogleMap() {
	}

	public void clear() {
		markers.clear();
		redraw();
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
		zoom = update.zoom;
		redraw();
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	public Projection getProjection() {
		float density = view != null ? view.getResources().getDisplayMetrics().density
				: Resources.getSystem().getDisplayMetrics().density;
		int width = view != null && view.getWidth() > 0 ? view.getWidth()
				: Math.round(DEFAULT_WIDTH_DP * density);
		int height = view != null && view.getHeight() > 0 ? view.getHeight()
				: Math.round(DEFAULT_HEIGHT_DP * density);
		return new Projection(target, zoom, width, height, density);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, "m" + nextMarkerId++, options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/**
	 * Used by Marker.remove.
	 */
	public void removeMarker(Marker marker) {
		markers.remove(marker);
		redraw();
	}

	/**
	 * The markers on the map now, oldest first. For tests.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/**
	 * Hands a marker to the click listener, as a tap on it does. Returns the listener's answer, or
	 * false without a listener.
	 */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	void setView(View view) {
		this.view = view;
	}

	void draw(Canvas canvas) {
		Projection projection = getProjection();
		for (Marker marker : markers) {
			marker.draw(canvas, projection.toScreen(marker.getPosition()));
		}
	}

	/**
	 * Returns the topmost (latest added) marker whose image covers the view point, or null.
	 */
	Marker markerAt(float x, float y) {
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			RectF frame = marker.frameAt(projection.toScreen(marker.getPosition()));
			if (frame != null && frame.contains(x, y)) {
				return marker;
			}
		}
		return null;
	}

	private void redraw() {
		if (view != null) {
			view.postInvalidate();
		}
	}
}
