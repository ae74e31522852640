// Stand-in for PanicARKit's PARController: the one shared list of POIs that the AR view shows, and
// the device location it measures them from.
package com.dopanic.panicarkit.lib;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class PARController {
	private static final PARController INSTANCE = new PARController();
	private static Context sContext;

	private final List<PARPoi> pois = new ArrayList<PARPoi>();
	private Runnable listener;
	private Location deviceLocation;

	private PARController() {
	}

	public static PARController getInstance() {
		return INSTANCE;
	}

	public void clearObjects() {
		pois.clear();
		changed();
	}

	public void addPoi(PARPoi poi) {
		pois.add(poi);
		changed();
	}

	static void setContext(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	static Context context() {
		if (sContext == null) throw new IllegalStateException("PanicAR stand-in has no context: no PARApplication and no PARFragment yet");
		return sContext;
	}

	List<PARPoi> pois() {
		return new ArrayList<PARPoi>(pois);
	}

	Location deviceLocation() {
		return deviceLocation;
	}

	void setDeviceLocation(Location location) {
		deviceLocation = location;
		changed();
	}

	/** The shown fragment listens, so it can show changes. */
	void setListener(Runnable listener) {
		this.listener = listener;
	}

	Runnable listener() {
		return listener;
	}

	private void changed() {
		if (listener != null) listener.run();
	}
}
