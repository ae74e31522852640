/*
 * Holds one downloadable map's metadata, fixed after construction, and passes it between Android
 * components as a Parcelable. Instances come from the public constructors, from a database Cursor
 * row through fromDb, or from a Parcel through CREATOR. writeToParcel and the Parcel constructor
 * must handle fields in the same order. The map area is kept as a list of LatLng corners. isOnline
 * and isDownloadable judge the URLs only by an http prefix.
 */
package dk.oblarel.mapdownloader;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapInformation implements Parcelable {


    private final String mId, mName, mDescription, mDownloadUrl, mOnlineUrl, mImageUrl, mChangeDate;
    private final String mSize;
    private final Boolean mForceDownload, mUseMbTiles;

    /**
     * Area outline. fromDb fills it with the four corners of a bounding box, while the list
     * constructors store the caller's list itself rather than a copy.
     */
    private final List<LatLng> mPoints;

    public MapInformation(String id, String name, String description, String downloadUrl, String online_url,
                          String changeDate, String imageUrl, String size, Boolean forceDownload,
                          List<LatLng> points) {

        // Delegates with useMbTiles false, so isMbTiles reports false for maps built this way.
        this(id, name, description, downloadUrl, online_url, changeDate, imageUrl, size, forceDownload, points, false);

    }

    public MapInformation(String id, String name, String description, String downloadUrl, String online_url,
                          String changeDate, String imageUrl, String size, Boolean forceDownload,
                          LatLng... points) {

        // The varargs corners are copied into a new ArrayList, so later changes to the list leave
        // the caller's array untouched. mbtiles is off, as in the constructor above.
        this(id, name, description, downloadUrl, online_url, changeDate, imageUrl, size, forceDownload, new ArrayList<LatLng>(Arrays.asList(points)), false);

    }

    public MapInformation(String id, String name, String description, String downloadUrl, String online_url,
                          String changeDate, String imageUrl, String size, Boolean forceDownload,
                          List<LatLng> points, boolean useMbTiles) {

        mId = id;
        mName = name;
        mDescription = description;
        mDownloadUrl = downloadUrl;
        mOnlineUrl = online_url;
        mChangeDate = changeDate;
        mImageUrl = imageUrl;
        mSize = size;
        mForceDownload = forceDownload;
        mPoints = points;
        mUseMbTiles = useMbTiles;

    }

    public static MapInformation fromDb(Cursor cursor) {

        return fromDb(cursor, false);
    }

    /**
     * Reads only the current row, so the cursor must already be positioned on it. useMbTiles
     * chooses the MbtilesUrl column over ZipUrl as the download URL, and it is stored so isMbTiles
     * later tells which file form was fetched.
     */
    public static MapInformation fromDb(Cursor cursor, boolean useMbTiles) {

        String id = cursor.getString(cursor.getColumnIndex("Id"));
        String name = cursor.getString(cursor.getColumnIndex("Name"));
        String downloadUrl;
        if (useMbTiles)
            downloadUrl = cursor.getString(cursor.getColumnIndex("MbtilesUrl"));
        else
            downloadUrl = cursor.getString(cursor.getColumnIndex("ZipUrl"));
        String online_url = null;
        // OnlineUrl is optional; when the column is absent the URL stays null and isOnline()
        // returns false.
        if (cursor.getColumnIndex("OnlineUrl") >= 0) {
            online_url = cursor.getString(cursor.getColumnIndex("OnlineUrl"));
        }
        String changeDate = cursor.getString(cursor.getColumnIndex("ChangeDate"));
        String imageUrl = "";
        String size = cursor.getString(cursor.getColumnIndex("Size"));
        // Any stored value other than 1, including 0, means the download is not forced.
        Boolean forceDownload = cursor.getInt(cursor.getColumnIndex("ForceDownload")) == 1;

        ArrayList<LatLng> points = new ArrayList<LatLng>();

        double latitudeNE = cursor.getDouble(cursor.getColumnIndex("LatitudeNE"));
        double longitudeNE = cursor.getDouble(cursor.getColumnIndex("LongitudeNE"));
        double latitudeSW = cursor.getDouble(cursor.getColumnIndex("LatitudeSW"));
        double longitudeSW = cursor.getDouble(cursor.getColumnIndex("LongitudeSW"));

        // Corners run NE, NW, SW, SE around the box. For example, NE (56, 12) and SW (55, 10) give
        // (56, 12), (56, 10), (55, 10), (55, 12).
        points.add(new LatLng(latitudeNE, longitudeNE));
        points.add(new LatLng(latitudeNE, longitudeSW));
        points.add(new LatLng(latitudeSW, longitudeSW));
        points.add(new LatLng(latitudeSW, longitudeNE));

        return new MapInformation(id, name, "", downloadUrl, online_url, changeDate, imageUrl, size, forceDownload, points, useMbTiles);


    }

    /**
     * Reads must match writeToParcel step for step: eight strings, then the mbtiles flag before
     * the force-download flag, then the corner list.
     */
    public MapInformation(Parcel in) {

        mId = in.readString();
        mName = in.readString();
        mDescription = in.readString();
        mDownloadUrl = in.readString();
        mOnlineUrl = in.readString();
        mChangeDate = in.readString();
        mImageUrl = in.readString();
        mSize = in.readString();
        // Flags travel as ints. 1 means true and any other value false.
        mUseMbTiles = (in.readInt() == 1);
        mForceDownload = (in.readInt() == 1);

        mPoints = new ArrayList<LatLng>();

        in.readTypedList(mPoints, LatLng.CREATOR);
    }

    public String getName() {
        return mName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getOnlineUrl() {
        return mOnlineUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getChangeDate() {
        return mChangeDate;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getMapId() {
        return mId;
    }

    public String getSize() {
        return mSize;
    }

    public Boolean getForceDownload() {
        return mForceDownload;
    }

    public List<LatLng> getAreaPoints() {
        return mPoints;
    }

    public boolean isOnline() {
        // The prefix test accepts both http and https URLs. A null URL or any other scheme counts
        // as not online.
        return mOnlineUrl != null && mOnlineUrl.startsWith("http");
    }

    public boolean isDownloadable() {
        // Only maps passing this test are listed by MapsListActivity. A null URL or any other
        // scheme excludes the map.
        return mDownloadUrl != null && mDownloadUrl.startsWith("http");
    }


    public Boolean isMbTiles() {
        return mUseMbTiles;
    }
    @Override
    public int describeContents() {

        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mDownloadUrl);
        dest.writeString(mOnlineUrl);
        dest.writeString(mChangeDate);
        dest.writeString(mImageUrl);
        dest.writeString(mSize);
        dest.writeInt(mUseMbTiles ? 1 : 0);
        dest.writeInt(mForceDownload? 1 : 0);

        dest.writeTypedList(mPoints);
    }

    public static final Creator<MapInformation> CREATOR = new Creator<MapInformation>() {

        @Override
        public MapInformation createFromParcel(Parcel in) {

            return new MapInformation(in);
        }

        @Override
        public MapInformation[] newArray(int size) {

            return new MapInformation[size];
        }
    };

}
