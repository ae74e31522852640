// Stand-in for Google Maps' BitmapDescriptor: an image for a marker, either a Bitmap or a drawable
// resource. toDrawable is how the map stand-in gets it on screen.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/**
	 * A bitmap is shown pixel for pixel, as Google Maps does; a resource is loaded for the
	 * screen's density.
	 */
	public Drawable toDrawable(Resources res) {
		if (bitmap != null) {
			BitmapDrawable d = new BitmapDrawable(res, bitmap);
			d.setTargetDensity(bitmap.getDensity());
			return d;
		}
		return res.getDrawable(resourceId, null);
	}
}
