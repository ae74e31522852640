package dk.zalvevan.dnature.maps;

/**
 * What a map marker stands for: built by GoogleMapLandscapeFragment.createMapMarkerInfo and kept
 * per marker so clicks and map updates can find the content behind it.
 */
public class MapMarkerInfo {
	private int mId;
	private int mMarkerType;
	private int mParentId;
	private int mExtraId;
	private String mName;
	private String mDescription;
	private String mImagePath;
	private double mLatitude;
	private double mLongitude;

	/**
	 * The id is the POI, route or treasure id. The parent id is the layer id, the route category id
	 * or -1 for treasures.
	 */
	public MapMarkerInfo(int id, int markerType, int parentId) {
		mId = id;
		mMarkerType = markerType;
		mParentId = parentId;
	}

	public int getId() {
		return mId;
	}

	public int getMarkerType() {
		return mMarkerType;
	}

	public int getParentId() {
		return mParentId;
	}

	/** For route start points the start point id; 0 otherwise. */
	public int getExtraId() {
		return mExtraId;
	}

	public void setExtraId(int extraId) {
		mExtraId = extraId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	/** Path of the marker icon image file. */
	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
}
