// Stand-in for Google Play services' FusedLocationProviderApi: asks Android's LocationManager (GPS
// and network providers) for fixes and hands them to the listener on the main thread, until the
// client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class FusedLocationProviderApi {
	private static final String TAG = "FusedLocationStandIn";

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return;
		android.location.LocationListener relay = listener::onLocationChanged;
		requestFromDevice(manager, request.interval, request.smallestDisplacement, relay);
		client.onDisconnect(() -> manager.removeUpdates(relay));
	}

	/**
	 * Asks the GPS and network providers for fixes on the main thread (also used by the map and
	 * PanicAR stand-ins) and returns the newest last known fix, or null.
	 */
	public static Location requestFromDevice(LocationManager manager, long interval, float displacement,
			android.location.LocationListener listener) {
		Location last = null;
		List<String> providers = manager.getAllProviders();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!providers.contains(provider)) continue;
			try {
				manager.requestLocationUpdates(provider, interval, displacement, listener, Looper.getMainLooper());
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
			} catch (SecurityException | IllegalArgumentException e) {
				Log.w(TAG, "no location from " + provider + ": " + e);
			}
		}
		return last;
	}
}
