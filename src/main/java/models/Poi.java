/*
 * Point of interest loaded from a database row and exposed as a DNatureListItem. fromDb fills
 * every field, but parceling carries only the first nine: ids, coordinates, distance, layer and
 * icon. A Poi rebuilt from a Parcel therefore has default dates, contact strings, flags, texts and
 * notification radius. Distance is not read from the database: fromDb sets it to 0, and
 * setDistance is the only way to change it afterwards.
 */
package models;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

public final class Poi implements Parcelable, DNatureListItem {
	/**
	 * Marker for unset ids and coordinates; getParentId returns it for every Poi.
	 */
	private static final int INVALIDVALUE = -1;
	private int mId;
	private int mNameTextId;
	private int mDescriptionTextId;
	private int mThumbImageId;
	private double mLatitude;
	private double mLongitude;
	private float mDistance;
	private int mLayerId;
	private int mIkonImageId;
	private int mNotifikationRadius;
	private Date mFromDate;
	private Date mToDate;
	private int mBackgroundImageId;
	private String mAddress;
	private String mMailAddress;
	private String mPhoneNumber;
	private String mInternetAddress;
	private int mPoiTypeId;
	private boolean mDisableProximity;
	private boolean mHideOnMapAndList;
	private boolean mRecurring;
	
	private String mNameText;
	private String mDescText;

	/**
	 * Default constructor
	 */
	public Poi () {
		// Coordinates also start at -1, so a row with an empty Latitude or Longitude keeps -1
		// rather than 0. Fields not listed here keep Java defaults (0, false, null).
		this.mId = INVALIDVALUE;
		this.mNameTextId = INVALIDVALUE;
		this.mDescriptionTextId = INVALIDVALUE;
		this.mThumbImageId = INVALIDVALUE;
		this.mLatitude = INVALIDVALUE;
		this.mLongitude = INVALIDVALUE;
		this.mDistance = INVALIDVALUE;
		this.mLayerId = INVALIDVALUE;
		this.mIkonImageId = INVALIDVALUE;

	}

	/**
	 * Constructor with parameters
	 * 
	 * @param id
	 * @param nameTextId
	 * @param descriptionTextId
	 * @param thumbImageId
	 * @param latitude
	 * @param longitude
	 * @param distance
	 * @param layerId
	 * @param ikonImageId
	 */
	public Poi ( int id,
			int nameTextId,
			int descriptionTextId,
			int thumbImageId,
			double latitude,
			double longitude,
			float distance,
			int layerId,
			int ikonImageId,
			int typeId,
			Date fromDate,
			Date toDate,
			boolean recurring ) {
		// Address, contact strings, notification radius and the two visibility flags are not set
		// here and stay at null, 0 or false.
		this.mId = id;
		this.mNameTextId = nameTextId;
		this.mDescriptionTextId = descriptionTextId;
		this.mThumbImageId = thumbImageId;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.mDistance = distance;
		this.mLayerId = layerId;
		this.mIkonImageId = ikonImageId;
		this.mPoiTypeId = typeId;
		this.mFromDate = fromDate;
		this.mToDate = toDate;
		this.mRecurring = recurring;

	}

	public String getAddress() {
		return mAddress;
	}

	public String getMailAddress() {
		return mMailAddress;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getInternetAddress() {
		return mInternetAddress;
	}

	public int getPoiTypeId() {
		return mPoiTypeId;
	}

	public boolean isHiddenOnMapAndList() {
		return mHideOnMapAndList;
	}

	public boolean isDisabledInProximity() {
		return mDisableProximity;
	}

	public boolean isRecurring() {
		return mRecurring;
	}

	/**
	 * 
	 * @param in
	 *            Parcel from which to read the values
	 */
	public Poi ( Parcel in ) {
		// Only the nine parceled fields are restored; every other field keeps its Java default.
		readFromParcel( in );
	}

	public static final Parcelable.Creator<Poi> CREATOR = new Parcelable.Creator<Poi>() {
		@Override
		public Poi createFromParcel ( Parcel in ) {
			return new Poi( in );
		}

		@Override
		public Poi[] newArray ( int size ) {
			return new Poi[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel ( Parcel dest, int flags ) {
		// Parcel values are positional, so this write order must match readFromParcel field for
		// field, or the rebuilt object gets shifted values.
		dest.writeInt( this.mId );
		dest.writeInt( this.mNameTextId );
		dest.writeInt( this.mDescriptionTextId );
		dest.writeInt( this.mThumbImageId );
		dest.writeDouble( this.mLatitude );
		dest.writeDouble( this.mLongitude );
		dest.writeFloat( this.mDistance );
		dest.writeInt( this.mLayerId );
		dest.writeInt( this.mIkonImageId );
	}

	/**
	 * Read values from parcel into local fields of object class.
	 * 
	 * @param in
	 *            Parcel from which to read the values
	 */
	private void readFromParcel ( Parcel in ) {
		mId = in.readInt();
		mNameTextId = in.readInt();
		mDescriptionTextId = in.readInt();
		mThumbImageId = in.readInt();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mDistance = in.readFloat();
		mLayerId = in.readInt();
		mIkonImageId = in.readInt();
	}
	
	public String getNameText () {
		return mNameText;
	}
	
	public String getDescText () {
		return mDescText;
	}

	/**
	 * Fills the given Poi in place from the current cursor row. The one-argument overload below
	 * creates a fresh instance and delegates here.
	 */
	public static void fromDb ( Poi poi, Cursor c ) {
		poi.mId = c.getInt( c.getColumnIndex( "Id" ) );
		poi.mNameTextId = c.getInt( c.getColumnIndex( "NameTextId" ) );
		poi.mDescriptionTextId = c.getInt( c.getColumnIndex( "DescriptionTextId" ) );
		poi.mThumbImageId = c.getInt( c.getColumnIndex( "ThumbImageId" ) );
		// Coordinates are read as text and parsed only when non-empty, so a NULL or empty value
		// keeps the previous value (-1 for a new Poi). A non-numeric string makes
		// Double.parseDouble throw NumberFormatException.
		String temp = c.getString( c.getColumnIndex( "Latitude" ) );
		if ( temp != null && temp.length() > 0 ) {
			poi.mLatitude = Double.parseDouble( temp );
		}
		temp = c.getString( c.getColumnIndex( "Longitude" ) );
		if ( temp != null && temp.length() > 0 ) {
			poi.mLongitude = Double.parseDouble( temp );
		}
		poi.mDistance = 0;
		poi.mLayerId = c.getInt( c.getColumnIndex( "LayerId" ) );
		poi.mIkonImageId = c.getInt( c.getColumnIndex( "IkonImageId" ) );
		poi.mNotifikationRadius = c.getInt( c.getColumnIndex( "NotifikationRadius" ) );

		// new Date(long) treats each column as milliseconds since the epoch. A failure is logged
		// and swallowed, and if FromDate fails, ToDate is not read and both dates stay as they
		// were.
		try {
			poi.mFromDate = new Date( c.getLong( c.getColumnIndex( "FromDate" ) ) );
			poi.mToDate = new Date( c.getLong( c.getColumnIndex( "ToDate" ) ) );
		} catch (Exception e) {

			Log.d( "Poi", "Error in Dates. PoiId = " + poi.getId() );
		}

		poi.mBackgroundImageId = c.getInt( c.getColumnIndex( "BackgroundImageId" ) );
		poi.mAddress = c.getString( c.getColumnIndex( "Address" ) );
		poi.mMailAddress = c.getString( c.getColumnIndex( "MailAddress" ) );
		poi.mPhoneNumber = c.getString( c.getColumnIndex( "PhoneNumber" ) );
		poi.mInternetAddress = c.getString( c.getColumnIndex( "InternetAddress" ) );
		poi.mPoiTypeId = c.getInt( c.getColumnIndex( "PoiTypeId" ) );
		// DisableProximity and HideOnMap are optional: each flag changes only when its column
		// exists, and becomes true only for exactly 1.
		int i = c.getColumnIndex( "DisableProximity" );
		if ( i >= 0 ) {
			poi.mDisableProximity = c.getInt( i ) == 1;
		}
		i = c.getColumnIndex( "HideOnMap" );
		if ( i >= 0 ) {
			poi.mHideOnMapAndList = c.getInt( i ) == 1;
		}
		
		// optional columns holding the plain name and description texts
		int col = c.getColumnIndex( "PoiName" );
		// A missing column leaves the text unchanged, which is null for a Poi created by the
		// one-argument fromDb.
		if ( col > -1 ) {
			poi.mNameText = c.getString( col );
		}
		col = c.getColumnIndex( "PoiDesc" );
		if ( col > -1 ) {
			poi.mDescText = c.getString( col );
		}
				
	}

	/**
	 * Starting from the default constructor means coordinates left empty in the row stay -1.
	 */
	public static Poi fromDb ( Cursor c ) {
		Poi poi = new Poi();
		fromDb( poi, c );
		return poi;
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

	public int getThumbImageId() {
		return mThumbImageId;
	}



	public float getDistance() {
		return mDistance;
	}

	public void setDistance ( float distance ) {
		this.mDistance = distance;
	}

	public int getLayerId() {
		return mLayerId;
	}

	public int getIkonImageId() {
		return mIkonImageId;
	}

	/**
	 * Builds a new Location on every call, with provider "DB", and sets only latitude and
	 * longitude.
	 */
	public Location getLocation() {
		Location location = new Location( "DB" );
		location.setLongitude( mLongitude );
		location.setLatitude( mLatitude );
		return location;
	}

	@Override
	public String toString() {
		return "mId=" + mId + ",LONG=" + mLongitude + ",LAT=" + mLatitude;
	}

	@Override
	public int getTitleTextId ( Context c ) {
		return getNameTextId();
	}

	@Override
	public int getIconImageId ( Context c ) {
		return getIkonImageId();
	}

	@Override
	public int getType() {
		return DNatureListItem.TYPE_POI;
	}

	@Override
	public int getAlertRadius() {
		return mNotifikationRadius;
	}

	@Override
	public int getBackgroundImageIdForListView() {
		return mBackgroundImageId;
	}

	@Override
	public int getParentId() {
		return INVALIDVALUE;
	}

}
