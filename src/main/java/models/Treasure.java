/*
 * Treasure holds a treasure's id, name text id, coordinates, story id and a distance that is set
 * from outside. It is loaded from a cursor row either into a new object or into an existing one
 * for reuse. The static getJSONObject works on a cursor row directly rather than on an instance:
 * it looks up the treasure's story, picks the found or unfound icon from it by checking the list
 * of found ids, and takes the name from the story. Latitude and longitude are stored as text and
 * parsed to doubles.
 */
package models;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import dk.zalvevan.db.NatureContentProviderHelper;

import helpers.ContentHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Treasure {

    /**
     * Ids start at -1 until the reusing fromDb fills them.
     */
    public Treasure() {
        this.mId = -1;
        this.mNameTextId = -1;
        this.mLatitude = 0;
        this.mLongitude = 0;
        this.mDistance = 0;
        this.mTreasureStoryId = -1;
    }

	public Treasure(int id, int nameId, double latitude, double longitude, int treasureStoryId) {
		this.mId = id;
		this.mNameTextId = nameId;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
        this.mDistance = 0;
        this.mTreasureStoryId = treasureStoryId;
	}
	
	private int mId;
	private int mNameTextId;
	private double mLatitude;
	private double mLongitude;
	private float mDistance;
    private int mTreasureStoryId;

    /**
     * The Latitude and Longitude columns are parsed from strings, so unparseable text throws
     * NumberFormatException out of this method.
     */
    public static Treasure fromDb(Cursor c) {
        int id = c.getInt(c.getColumnIndex("Id"));
        int nameId = c.getInt(c.getColumnIndex("NameTextId"));
        double latitude = Double.parseDouble(c.getString(c.getColumnIndex("Latitude")));
        double longitude = Double.parseDouble(c.getString(c.getColumnIndex("Longitude")));
        int treasureStoryId = c.getInt(c.getColumnIndex("TreasureStoryId"));

        Treasure treasure = new Treasure(id, nameId, latitude, longitude, treasureStoryId);
        return treasure;
    }

    /**
     * Overwrites every field of an existing instance, including resetting distance to 0, so a
     * reused object carries nothing over from the previous row.
     */
    public static void fromDb(Treasure treasure, Cursor c) {
        treasure.mId = c.getInt(c.getColumnIndex("Id"));
        treasure.mNameTextId = c.getInt(c.getColumnIndex("NameTextId"));
        treasure.mLatitude = Double.parseDouble(c.getString(c.getColumnIndex("Latitude")));
        treasure.mLongitude = Double.parseDouble(c.getString(c.getColumnIndex("Longitude")));
        treasure.mDistance = 0;
        treasure.mTreasureStoryId = c.getInt(c.getColumnIndex("TreasureStoryId"));
    }

	public int getId() {
		return this.mId;
	}

	public int getNameTextId() {
		return this.mNameTextId;
	}
	
	public double getLatitude() {
		return this.mLatitude;
	}
	
	public double getLongitude() {
		return this.mLongitude;
	}
	
	public float getDistance() {
		return this.mDistance;
	}

    public void setDistance(float distance) {
        this.mDistance = distance;
    }
	
	public int getTreasureStoryId() {
		return this.mTreasureStoryId;
	}

    /**
     * Reads the current row of treasuresCursor, which the caller must have positioned. It opens
     * its own cursor for the story, and the finally block closes it on every path, including the
     * null return.
     */
    public static JSONObject getJSONObject(Context context,
                                           NatureContentProviderHelper contentProviderHelper,
                                           Cursor treasuresCursor, List<Integer> foundTreasureIds) {

        Cursor cursor = null;
        JSONObject jsonObject = new JSONObject();

        try {
            int id = treasuresCursor.getInt(treasuresCursor.getColumnIndex("Id"));
            jsonObject.put("Id", id);
            int storyId = treasuresCursor.getInt(
                    treasuresCursor.getColumnIndex("TreasureStoryId"));
            Uri treasureStoryUri =
                    contentProviderHelper.GETTREASURESTORYBYID.buildUpon()
                            .appendPath(Integer.toString(storyId)).build();
            String[] projection = {"*"};
            cursor = context.getContentResolver().query(
                    treasureStoryUri, projection, null, null, null);
            cursor.moveToFirst();
            // A linear scan of the found ids. For id 7 and found ids [3, 7], the story's
            // FoundIkonImageId is used; otherwise its IkonImageId is used.
            boolean found = foundTreasureIds.indexOf(id) != -1;
            String ikonImageColumn = "";
            if (found)
                ikonImageColumn = "FoundIkonImageId";
            else
                ikonImageColumn = "IkonImageId";
            int imageId = cursor.getInt(cursor.getColumnIndex(ikonImageColumn));
            String imagePath = ContentHelper.getImagePathById(context, imageId);
            jsonObject.put("IkonImage", imagePath);


            // The name comes from the story's NameTextId, not the treasure's own, and is shortened
            // by the same minus-two rule as route names.
            final String NAME = "Name";
            String name = contentProviderHelper.getLocalizedStringById(
                    cursor.getInt(cursor.getColumnIndex("NameTextId")));
            jsonObject.put(NAME, name);
            if (name.length() > LengthSettings.SHORTNAMELENGTH)
                jsonObject.put("ShortName", name.substring(0, LengthSettings.SHORTNAMELENGTH - 2));
            else
                jsonObject.put("ShortName", name);
            // Coordinates are stored as text; skip them if they do not parse
            try {
                // Each put happens before the next parse, so if Latitude parses but Longitude does
                // not, the object keeps Latitude alone.
                jsonObject.put("Latitude", Double.parseDouble(
                        treasuresCursor.getString(treasuresCursor.getColumnIndex("Latitude"))));
                jsonObject.put("Longitude", Double.parseDouble(
                        treasuresCursor.getString(treasuresCursor.getColumnIndex("Longitude"))));
            }
            catch (Exception ignored) {}
        }
        catch (JSONException e) {
            return null;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return jsonObject;
    }

    public Location getLocation() {
        final Location location = new Location("DB");
        location.setLongitude(this.mLongitude);
        location.setLatitude(this.mLatitude);
        return location;
    }
}
