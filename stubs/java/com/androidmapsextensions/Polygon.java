// Stand-in for android-maps-extensions' Polygon: an area kept (and drawn) by the map until removed.
package com.androidmapsextensions;

public class Polygon {
	private final GoogleMap map;
	final PolygonOptions options;
	boolean visible = true;
	int fillColor;

	Polygon(GoogleMap map, PolygonOptions options) {
		this.map = map;
		this.options = options;
		this.fillColor = options.fillColor;
	}

	public void remove() {
		map.removeShape(this);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		map.shapesChanged();
	}

	public void setFillColor(int color) {
		this.fillColor = color;
		map.shapesChanged();
	}
}
