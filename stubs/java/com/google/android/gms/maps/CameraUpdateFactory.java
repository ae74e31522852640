// Stand-in for Google Maps' CameraUpdateFactory: the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/** Fits the bounds into the map less padding; the map must have been laid out. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds, -1, -1, padding);
	}

	/** Fits the bounds into a map of width x height pixels less padding; usable before layout. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(bounds, width, height, padding);
	}
}
