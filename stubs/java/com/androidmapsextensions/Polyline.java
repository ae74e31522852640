// Stand-in for android-maps-extensions' Polyline: a line kept (and drawn) by the map until removed.
package com.androidmapsextensions;

public class Polyline {
	private final GoogleMap map;
	final PolylineOptions options;

	Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.removeShape(this);
	}
}
