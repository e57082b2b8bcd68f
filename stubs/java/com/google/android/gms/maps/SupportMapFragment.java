// Stand-in for the Google Maps Android API: the map fragment (support library). Its view draws no
// map tiles, only each marker's image at its point on a plain background, and passes a tap on a
// marker to the map's marker click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

/**
 * A fragment holding one GoogleMap, which exists from construction on, so getMap never gives null.
 */
public class SupportMapFragment extends Fragment {
	private static final int BACKGROUND_COLOR = 0xFFE3EAEE;

	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MapView view = new MapView(getActivity(), map);
		map.setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		map.setView(null);
		super.onDestroyView();
	}

	/**
	 * Draws the markers and finds the marker under a tap.
	 */
	static class MapView extends View {
		private final GoogleMap map;

		MapView(Context context, GoogleMap map) {
			super(context);
			this.map = map;
			setBackgroundColor(BACKGROUND_COLOR);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			map.draw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The tap is taken when the finger goes up, on the marker under that point.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				Marker marker = map.markerAt(event.getX(), event.getY());
				if (marker != null) {
					map.performMarkerClick(marker);
				}
			}
			return true;
		}
	}
}
