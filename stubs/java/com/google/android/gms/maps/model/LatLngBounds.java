// Stand-in for Google Maps' LatLngBounds: a latitude/longitude rectangle given by its south-west
// and north-east corners. Builder.build() throws IllegalStateException when nothing was included
// (the app relies on that). Rectangles across the 180th meridian are not handled.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * No check is made that the south-west latitude is not above the north-east one, whereas the
	 * real constructor throws IllegalArgumentException then.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2.0,
				(southwest.longitude + northeast.longitude) / 2.0);
	}

	public boolean contains(LatLng point) {
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LatLngBounds)) return false;
		LatLngBounds other = (LatLngBounds) o;
		return southwest.equals(other.southwest) && northeast.equals(other.northeast);
	}

	@Override
	public int hashCode() {
		return 31 * southwest.hashCode() + northeast.hashCode();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder() {
		}

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (Double.isInfinite(south)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
