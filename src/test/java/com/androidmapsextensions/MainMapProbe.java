package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Test access to what the map stand-in keeps for the main screen: type, camera, route lines, info window. */
public final class MainMapProbe {
	private MainMapProbe() {
	}

	public static int mapType(GoogleMap map) {
		return map.mapType;
	}

	public static CameraPosition camera(GoogleMap map) {
		return map.cameraPosition();
	}

	public static List<Marker> markers(GoogleMap map) {
		return new ArrayList<Marker>(map.markers);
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

	/** The info window now open (a tap on it is a tap on the window), or null. */
	public static View infoWindow(GoogleMap map) {
		return map.infoWindow;
	}
}
