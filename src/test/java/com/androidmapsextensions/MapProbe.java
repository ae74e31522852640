package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

/** Test access to what the map stand-in keeps: type, marker visibility, route lines, polygons, tile overlays, camera, info window. */
public final class MapProbe {
	private MapProbe() {
	}

	public static boolean visible(Marker marker) {
		return marker.isVisible();
	}

	public static List<Polygon> polygons(GoogleMap map) {
		return new ArrayList<Polygon>(map.polygons);
	}

	public static boolean visible(Polygon polygon) {
		return polygon.visible;
	}

	public static int fillColor(Polygon polygon) {
		return polygon.fillColor;
	}

	public static List<TileOverlay> tileOverlays(GoogleMap map) {
		return new ArrayList<TileOverlay>(map.tileOverlays);
	}

	public static boolean visible(TileOverlay overlay) {
		return overlay.visible;
	}

	public static TileProvider tileProvider(TileOverlay overlay) {
		return overlay.options.tileProvider;
	}

	public static int mapType(GoogleMap map) {
		return map.mapType;
	}

	/** The points of each polyline on the map. */
	public static List<List<LatLng>> polylines(GoogleMap map) {
		List<List<LatLng>> out = new ArrayList<List<LatLng>>();
		for (Polyline p : map.polylines) out.add(p.options.points);
		return out;
	}

	public static int polylineColor(GoogleMap map, int i) {
		return map.polylines.get(i).options.color;
	}

	public static CameraPosition camera(GoogleMap map) {
		return map.cameraPosition();
	}

	/** The info window now open (a tap on it is a tap on the window), or null. */
	public static View infoWindow(GoogleMap map) {
		return map.infoWindow;
	}
}
