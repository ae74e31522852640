// Stand-in for Google Maps' UiSettings: which on-map controls are shown. The map stand-in shows a
// my-location button when it is enabled; it has no zoom buttons (the app turns them off).
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled = true;
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
