// Stand-in for android-maps-extensions' ClusteringSettings: whether markers are clustered, how
// many must lie within clusterSize pixels of each other to form a cluster, and who gives a
// cluster its look.
package com.androidmapsextensions;

public class ClusteringSettings {
	boolean enabled = true;
	int minMarkersCount = 2;
	double clusterSize = 180.0;
	boolean addMarkersDynamically;
	ClusterOptionsProvider clusterOptionsProvider;

	public ClusteringSettings enabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public ClusteringSettings minMarkersCount(int minMarkersCount) {
		this.minMarkersCount = minMarkersCount;
		return this;
	}

	/** In pixels on screen. */
	public ClusteringSettings clusterSize(double clusterSize) {
		this.clusterSize = clusterSize;
		return this;
	}

	/** Kept only: this map makes views for the markers on screen anyway. */
	public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
		this.addMarkersDynamically = addMarkersDynamically;
		return this;
	}

	public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
		this.clusterOptionsProvider = provider;
		return this;
	}
}
