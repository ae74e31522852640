// Stand-in for android-maps-extensions' ClusterOptionsProvider: the app's choice of how a cluster
// of the given markers looks.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
	ClusterOptions getClusterOptions(List<Marker> markers);
}
