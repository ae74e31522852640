/*
 * Route is an immutable record of id references (name text, description text, category, icon and
 * image) plus estimated time and distance, built from one cursor row by fromDb. getJSONObject
 * turns it into a JSON object in three steps: it resolves the text ids to localized strings
 * through the content provider helper, turns the icon id into an image path, and queries the
 * route's start points, loading each into one reused RouteStartPoint and serializing it. Identity
 * for equals and hashCode is the id alone.
 */
package models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import dk.zalvevan.db.NatureContentProviderHelper;

import helpers.ContentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Route {
	private final int mId;
	private final int mNameTextId;
	private final int mDescriptionTextId;
	private final int mCategoryId;
	private final int mIkonImageId;
	private final int mImageId;
	private final int mEstimatedTime;
	private final int mDistance;

	public Route(int id, int nameId, int descriptionId, int categoryId, int ikonImageId,
            int imageId, int estimatedTime, int distance) {

		this.mId = id;
		this.mNameTextId = nameId;
		this.mDescriptionTextId = descriptionId;
		this.mCategoryId = categoryId;
		this.mIkonImageId = ikonImageId;
		this.mImageId = imageId;
        this.mEstimatedTime = estimatedTime;
        this.mDistance = distance;
	}

    public int getEstimatedTime() {
        return mEstimatedTime;
    }

    public int getDistance() {
        return mDistance;
    }

    public int getId() {
		return mId;
	}

	public int getNameTextId() {
		return mNameTextId;
	}

	public int getDescriptionTextId() {
		return mDescriptionTextId;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public int getIkonImageId() {
		return mIkonImageId;
	}

	public int getImageId() {
		return mImageId;
	}

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first. The six id
	 * columns are read unconditionally. EstimatedTime and Distance are read only when
	 * getColumnIndex finds them and otherwise stay 0, so a projection without them still yields a
	 * Route.
	 */
	public static Route fromDb(Cursor c) {
		int id = c.getInt(c.getColumnIndex("Id"));
		int descriptionId = c.getInt(c.getColumnIndex("DescriptionTextId"));
		int nameId = c.getInt(c.getColumnIndex("NameTextId"));
		int categoryId = c.getInt(c.getColumnIndex("CategoryId"));
        int iconImageId = c.getInt(c.getColumnIndex("IkonImageId"));
		int imageId = c.getInt(c.getColumnIndex("ImageId"));

        // Optional columns, not present in every query
        int estimatedTime = 0;
        int distance = 0;
        int col = c.getColumnIndex("EstimatedTime");
        if (col > -1)
            estimatedTime = c.getInt(col);
        col = c.getColumnIndex("Distance");
        if (col > -1)
            distance = c.getInt(col);

		return new Route(id, nameId, descriptionId, categoryId, iconImageId, imageId,
                estimatedTime, distance);
	}

	@Override
	public boolean equals(Object o) {
		boolean same = false;
		// Only the id is compared, so two Routes with the same id are equal even if every other
		// field differs.
		if (o != null && o.getClass() == Route.class) {
            Route otherRoute = (Route) o;
            if (otherRoute.mId == this.mId)
                same = true;
		}
		return same;
	}

	/**
	 * By id, as equals is.
	 */
	@Override
	public int hashCode() {
		return this.mId;
	}



    public JSONObject getJSONObject(Context context, NatureContentProviderHelper contentProviderHelper) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Id", this.mId);
            jsonObject.put("IkonImage",
                ContentHelper.getImagePathById(context, getIkonImageId()));
            final String NAME = "Name";
            String name = contentProviderHelper.getLocalizedStringById(this.mNameTextId);
            jsonObject.put(NAME, name);
            // Names longer than the limit are cut to their first SHORTNAMELENGTH - 2 characters.
            // With a limit of 20, a 25-character name becomes its first 18 characters, while a
            // name of exactly 20 characters is kept whole.
            if (name.length() > LengthSettings.SHORTNAMELENGTH)
                jsonObject.put("ShortName", name.substring(0, LengthSettings.SHORTNAMELENGTH - 2));
            else
                jsonObject.put("ShortName", name);
            // Only the shortened description goes into the JSON, under ShortDescription, cut by
            // the same minus-two rule as the name.
            String description = contentProviderHelper.getLocalizedStringById(this.mDescriptionTextId);
            if (description.length() > LengthSettings.SHORTDESCRIPTIONLENGTH) {
                jsonObject.put("ShortDescription", description.substring(0, LengthSettings.SHORTDESCRIPTIONLENGTH - 2));
            }
            else
                jsonObject.put("ShortDescription", description);

            JSONArray startPoints = new JSONArray();
            final Uri getRouteStartPointsUri = contentProviderHelper.GETROUTESTARTPOINTSFROMROUTEID.buildUpon()
                    .appendPath(Integer.toString(this.mId)).build();
            final Cursor routeStartPointsCursor = context.getContentResolver().query(
                getRouteStartPointsUri,
                contentProviderHelper.GETROUTESTARTPOINTSFROMROUTEID_PROJECTION, null, null, null);
            // One instance is reused for every row: fromDb overwrites its fields and getJSONObject
            // builds a fresh JSONObject each time, so the array never holds the shared object
            // itself.
            RouteStartPoint startPoint = new RouteStartPoint();
            while (routeStartPointsCursor.moveToNext()) {
                RouteStartPoint.fromDb(routeStartPointsCursor, startPoint);
                startPoints.put(startPoint.getJSONObject());
            }
            routeStartPointsCursor.close();

            final JSONArray elements = new JSONArray();
            jsonObject.put("Elements", elements);

            jsonObject.put("StartPoints", startPoints);
        }
        catch (JSONException e) {
            // Any JSON error makes the whole result null rather than a partial object, so callers
            // must handle null.
            jsonObject = null;
        }
        return jsonObject;
    }
}
