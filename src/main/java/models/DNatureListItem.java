/*
 * Contract for list items that carry a location, a mutable distance, a layer, text and image ids,
 * an alert radius and a parent id.
 */
package models;

import android.content.Context;
import android.location.Location;

public interface DNatureListItem {
	/**
	 * Possible results of getType; Poi returns TYPE_POI.
	 */
	public static final int TYPE_POI = 0;
	public static final int TYPE_ROUTESTART = 1;

	public abstract float getDistance();

	public abstract void setDistance ( float distance );

	public abstract Location getLocation();

	public abstract int getLayerId();

	public abstract int getId();

	public abstract int getTitleTextId ( Context context );

	public abstract int getIconImageId ( Context context );

	public abstract int getBackgroundImageIdForListView();

	public abstract int getType();

	public abstract int getAlertRadius();

	public abstract int getParentId();

}
