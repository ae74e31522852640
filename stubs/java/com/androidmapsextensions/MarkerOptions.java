// Stand-in for android-maps-extensions' MarkerOptions: what a new marker looks like and carries.
// clusterGroup -1 means the marker is never clustered; by default markers are in group 0.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {
	String title;
	String snippet;
	LatLng position;
	float anchorU = 0.5f;
	float anchorV = 1.0f;
	BitmapDescriptor icon;
	boolean flat;
	Object data;
	int clusterGroup = 0;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/** The point of the icon (fractions of its width and height) that sits on the position. */
	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** Kept only: this plain map is never tilted or rotated. */
	public MarkerOptions flat(boolean flat) {
		this.flat = flat;
		return this;
	}

	public MarkerOptions data(Object data) {
		this.data = data;
		return this;
	}

	public MarkerOptions clusterGroup(int clusterGroup) {
		this.clusterGroup = clusterGroup;
		return this;
	}
}
