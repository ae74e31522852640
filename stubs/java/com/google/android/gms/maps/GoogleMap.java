// Stand-in for Google Maps' GoogleMap: the camera part of the map. The map of
// android-maps-extensions' stand-in extends this class, so MapFragment.getMap() and
// getExtendedMap() are one and the same map. There is no animation: animateCamera jumps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public abstract class GoogleMap {
	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);

	protected GoogleMap() {
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final void moveCamera(CameraUpdate update) {
		setCamera(update.apply(camera, mapWidth(), mapHeight(), mapDensity()));
	}

	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	protected final CameraPosition camera() {
		return camera;
	}

	/** Zoom is kept within the levels a Google map offers. */
	protected final void setCamera(CameraPosition position) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		camera = new CameraPosition(position.target, zoom);
		onCameraMoved();
	}

	/** Size of the map on screen in pixels, 0 before layout. */
	protected abstract int mapWidth();

	protected abstract int mapHeight();

	/** Pixels per dp: a Google map draws 256 dp per world at zoom 0. */
	protected abstract float mapDensity();

	protected abstract void onCameraMoved();
}
