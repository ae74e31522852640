// Stand-in for android-maps-extensions' TileOverlay: a tile layer kept by the map until removed.
// This plain map does not draw tiles.
package com.androidmapsextensions;

public class TileOverlay {
	private final GoogleMap map;
	final TileOverlayOptions options;
	boolean visible = true;

	TileOverlay(GoogleMap map, TileOverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.removeShape(this);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
