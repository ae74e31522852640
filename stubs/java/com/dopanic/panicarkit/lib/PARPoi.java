// Stand-in for PanicARKit's PARPoi: a place in the AR view, with the dot that marks it on the radar.
package com.dopanic.panicarkit.lib;

import android.location.Location;

public class PARPoi {
	final Location location;
	final int radarDotResId;
	boolean altitudeEnabled;

	public PARPoi(Location location, int radarDotResId) {
		this.location = location;
		this.radarDotResId = radarDotResId;
	}

	public Location getLocation() {
		return location;
	}

	/** Kept only: the stand-in places nothing by height. */
	public void setIsAltitudeEnabled(boolean enabled) {
		altitudeEnabled = enabled;
	}
}
