/*
 * RouteStartPoint is a mutable list item for the start of a route, implementing DNatureListItem.
 * fromDb fills its id, route id and coordinates from a cursor row into an existing instance, so
 * one object can be reused across rows. The title text id and icon image id are looked up lazily
 * through the content resolver and cached in the object. Distance is set from outside through
 * setDistance.
 */
package models;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import dk.zalvevan.db.NatureContentProviderHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class RouteStartPoint implements DNatureListItem {

 	private int mId;
	private int mRouteId;
	private double mLatitude;
	private double mLongitude;
	private float mDistance;
    private int mTitleTextId;
    private int mIconImageId;
    /**
     * Marks the id and route id of an instance that fromDb has not yet filled.
     */
    private static final int INVALID_ID = -1;

    /**
     * The title and icon ids are left at 0, which the lazy getters treat as not yet loaded.
     */
    public RouteStartPoint() {
        mRouteId = INVALID_ID;
        mId = INVALID_ID;
        mLatitude = 0;
        mLongitude = 0;
        mDistance = 0;
    }

	public RouteStartPoint(int id, int routeId, double latitude, double longitude, int iconImageId) {
		this.mRouteId = routeId;
        this.mId = id;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
        this.mDistance = 0;
        this.mIconImageId = iconImageId;
	}

    @Override
	public int getId() {
		return this.mId;
	}

    @Override
    public int getParentId() {
        return this.mRouteId;
    }

    public int getRouteId() {
        return this.mRouteId;
    }

    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Id", this.mId);
            jsonObject.put("Latitude", this.mLatitude);
            jsonObject.put("Longitude", this.mLongitude);
        }
        catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public Location getLocation() {
        final Location location = new Location("DB");
        location.setLongitude(this.mLongitude);
        location.setLatitude(this.mLatitude);
        return location;
    }

    /**
     * Sets only these four fields. Distance and any cached title or icon ids keep their previous
     * values when an instance is reused for another row.
     */
    public static void fromDb(Cursor c, RouteStartPoint routeStartPoint) {
        routeStartPoint.mId = c.getInt(c.getColumnIndex("Id"));
        routeStartPoint.mRouteId = c.getInt(c.getColumnIndex("RouteId"));
        routeStartPoint.mLatitude = c.getDouble(c.getColumnIndex("Latitude"));
        routeStartPoint.mLongitude = c.getDouble(c.getColumnIndex("Longitude"));
    }

    @Override
    public int getTitleTextId(Context context) {
        int titleTextId = 0;
        if (this.mTitleTextId == 0) {
            NatureContentProviderHelper natureContentProviderHelper = new NatureContentProviderHelper(context);
            Uri routeUri = natureContentProviderHelper.GETROUTEBYROUTEID.buildUpon()
                    .appendPath(Integer.toString(this.getRouteId())).build();

            String[] projection = natureContentProviderHelper.GETROUTEBYROUTEID_PROJECTION;
             final Cursor c = context.getContentResolver().query(
                    routeUri, projection, null, null, null);
            c.moveToFirst();
            titleTextId = c.getInt(c.getColumnIndex("NameTextId"));
            c.close();
            this.mTitleTextId = titleTextId;
        }
        else
            titleTextId = this.mTitleTextId;
        return titleTextId;
    }

    @Override
    public float getDistance() {
        return this.mDistance;
    }

    @Override
    public void setDistance(float distance) {
        this.mDistance = distance;
    }

    @Override
    public int getIconImageId(Context context) {
        int iconImageId = 0;
        if (this.mIconImageId == 0) {
            NatureContentProviderHelper natureContentProviderHelper = new NatureContentProviderHelper(context);
            Uri routeUri = natureContentProviderHelper.GETROUTEBYROUTEID.buildUpon()
                    .appendPath(Integer.toString(this.getRouteId())).build();

            String[] projection = {"*"};
            Cursor c = context.getContentResolver().query(
                    routeUri, projection, null, null, null);
            c.moveToFirst();
            final int categoryId = c.getInt(c.getColumnIndex("CategoryId"));
            c.close();
            Uri routeCategoryUri = natureContentProviderHelper.GETROUTECATEGORYBYROUTECATEGORYID.buildUpon()
                    .appendPath(Integer.toString(categoryId)).build();
            c = context.getContentResolver().query(
                    routeCategoryUri, projection, null, null, null);
            c.moveToFirst();
            iconImageId = c.getInt(c.getColumnIndex("ToggleButtonEnabledImageId"));
            c.close();
            this.mIconImageId = iconImageId;
        }
        else
            iconImageId = this.mIconImageId;
        return iconImageId;
    }

    @Override
    public int getType() {
        return TYPE_ROUTESTART;
    }

    @Override
    public int getAlertRadius() {
        return -1;
    }

    @Override
    public int getBackgroundImageIdForListView() {
        return 0;
    }

    @Override
    public int getLayerId() {
        return 0;
    }
}
