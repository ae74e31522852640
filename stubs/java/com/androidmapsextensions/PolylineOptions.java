// Stand-in for android-maps-extensions' PolylineOptions: the points, colour, width (pixels) and
// z-index of a line on the map.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10f;
	float zIndex;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
