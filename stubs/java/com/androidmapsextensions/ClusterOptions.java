// Stand-in for android-maps-extensions' ClusterOptions: the icon of a cluster and its anchor.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 0.5f;

	public ClusterOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public ClusterOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}
}
