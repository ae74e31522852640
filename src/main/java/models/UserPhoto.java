package models;

/**
 * A photo the user took at a POI: one row of the UserFoto table, as UserDataDAL reads it.
 */
public class UserPhoto {
	private int mPoiId;
	private String mDate;
	private String mPhotoPath;

	/**
	 * The date is the PhotoDate text as stored, the path the LocalPath of the image file.
	 */
	public UserPhoto(int poiId, String date, String photoPath) {
		mPoiId = poiId;
		mDate = date;
		mPhotoPath = photoPath;
	}

	public int getPoiId() {
		return mPoiId;
	}

	public String getDate() {
		return mDate;
	}

	public String getPhotoPath() {
		return mPhotoPath;
	}
}
