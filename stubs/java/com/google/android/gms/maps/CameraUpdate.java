// Stand-in for Google Maps' CameraUpdate: a camera move, either to a point and zoom or so that a
// LatLngBounds fits a map of a given (or the map's own) size less padding, using Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int width;
	private final int height;
	private final int padding;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = null;
		this.width = -1;
		this.height = -1;
		this.padding = 0;
	}

	/** width and height -1: the map's own size, known only after layout. */
	CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
		this.target = null;
		this.zoom = 0;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
		if (bounds == null) return new CameraPosition(target, zoom);
		int w = width;
		int h = height;
		if (w < 0) {
			if (mapWidth <= 0 || mapHeight <= 0) {
				throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
			}
			w = mapWidth;
			h = mapHeight;
		}
		double west = mercatorX(bounds.southwest.longitude);
		double east = mercatorX(bounds.northeast.longitude);
		double north = mercatorY(bounds.northeast.latitude);
		double south = mercatorY(bounds.southwest.latitude);
		double spanX = east - west;
		double spanY = south - north;
		double freeW = Math.max(1, w - 2 * padding) / density;
		double freeH = Math.max(1, h - 2 * padding) / density;
		double fitZoom = GoogleMap.MAX_ZOOM;
		if (spanX > 0) fitZoom = Math.min(fitZoom, log2(freeW / (256.0 * spanX)));
		if (spanY > 0) fitZoom = Math.min(fitZoom, log2(freeH / (256.0 * spanY)));
		LatLng center = new LatLng(latitudeOf((north + south) / 2), (west + east) / 2 * 360.0 - 180.0);
		return new CameraPosition(center, (float) fitZoom);
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}

	/** 0 at 180 W, 1 at 180 E. */
	static double mercatorX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** 0 at the top of the Mercator world, 1 at its bottom. */
	static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	static double latitudeOf(double mercatorY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
	}
}
