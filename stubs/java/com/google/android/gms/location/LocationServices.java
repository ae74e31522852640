// Stand-in for Google Play services' LocationServices: the location Api for GoogleApiClient and
// the fused location provider (fed by Android's LocationManager).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
