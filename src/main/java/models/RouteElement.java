/*
 * RouteElement is an immutable coordinate point that belongs to a route. fromDb reads it from one
 * cursor row, and it is exposed either as a JSON object of id, latitude and longitude or as an
 * Android Location.
 */
package models;

import android.database.Cursor;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public final class RouteElement {

	private final int mId;
	private final int mRouteId;
	private final double mLatitude;
	private final double mLongitude;

	public RouteElement(int id, int routeId, double latitude, double longitude) {
		this.mId = id;
		this.mRouteId = routeId;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
	}

	public int getId() {
		return this.mId;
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
            // A JSON error yields null instead of a partial object.
            jsonObject = null;
        }
        return jsonObject;
    }


    public Location getLocation() {
        // The provider string only labels the Location. Only latitude and longitude are set, so
        // accuracy, time and altitude are left unset.
        final Location location = new Location("DB");
        location.setLongitude(this.mLongitude);
        location.setLatitude(this.mLatitude);
        return location;
    }

    /**
     * Reads the cursor's current row, and all four columns must be present in the projection.
     */
    public static RouteElement fromDb(Cursor c) {
        int id = c.getInt(c.getColumnIndex("Id"));
        int routeId = c.getInt(c.getColumnIndex("RouteId"));
        double latitude = c.getDouble(c.getColumnIndex("Latitude"));
        double longitude = c.getDouble(c.getColumnIndex("Longitude"));

        return new RouteElement(id, routeId, latitude, longitude);
    }
}
