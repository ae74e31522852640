// Stand-in for android-maps-extensions' Marker: a point on the map with an icon, title, snippet
// and app data. The object addMarker returns is the one every listener gets (the app keys a
// Hashtable with it), so equality is identity.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private final String snippet;
	final float anchorU;
	final float anchorV;
	final int clusterGroup;
	private final Object data;
	private BitmapDescriptor icon;
	private boolean visible = true;
	private boolean removed;

	Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.anchorU = options.anchorU;
		this.anchorV = options.anchorV;
		this.clusterGroup = options.clusterGroup;
		this.data = options.data;
		this.icon = options.icon;
	}

	public void remove() {
		if (!removed) {
			removed = true;
			map.removeMarker(this);
		}
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		map.markerChanged(this);
	}

	BitmapDescriptor getIcon() {
		return icon;
	}

	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			if (!visible) map.hideInfoWindowOf(this);
			map.markerChanged(this);
		}
	}

	boolean isVisible() {
		return visible;
	}

	public LatLng getPosition() {
		return position;
	}

	public Object getData() {
		return data;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.isInfoWindowShown(this);
	}

	@Override
	public String toString() {
		return "Marker{" + title + " at " + position + "}";
	}
}
