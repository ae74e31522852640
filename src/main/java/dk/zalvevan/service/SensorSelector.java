/*
 * Value object that records whether GPS and compass are enabled and which compass type is used,
 * and can be passed through a Parcel. writeToParcel and readFromParcel must keep the same order:
 * the boolean array first, then the compass type as its enum ordinal. On reading, an ordinal past
 * the last enum constant falls back to NONE.
 */
package dk.zalvevan.service;

import android.os.Parcel;
import android.os.Parcelable;

public final class SensorSelector implements Parcelable {
	public final static String KEY = "SENSORSELECTOR";
	private final static int GPS_INDEX = 0;
	private final static int COMPASS_INDEX = 1;
	private final static int INDEX_MAX = 2;
	/**
	 * The array is allocated at construction because readBooleanArray fills an existing array and
	 * fails if the parcelled length differs from it.
	 */
	private boolean[] mSupportedSensors = new boolean[INDEX_MAX];
	
	
	public static enum CompassType { NONE, COMPASS_2D, COMPASS_3D};
	private CompassType mCompassType;
	
	public SensorSelector() {
		// The default enables GPS only, with the compass off and its type set to NONE.
		this(true, false, CompassType.NONE); // default for testing
	}
	
	public SensorSelector(boolean gps_enabled, boolean compass_enabled, CompassType ct) {
		mSupportedSensors[GPS_INDEX] = gps_enabled;
		mSupportedSensors[COMPASS_INDEX] = compass_enabled;
		mCompassType = ct;
	}
	
	public boolean supportsGps() {
		return mSupportedSensors[GPS_INDEX];
	}
	
	public boolean supportsCompass() {
		return mSupportedSensors[COMPASS_INDEX];
	}
	
	public CompassType getCompassType() {
		return mCompassType;
	}
	
	public SensorSelector(Parcel in) {
		readFromParcel(in);
	}
	
	public SensorSelector(SensorSelector ss) {
		this(ss.supportsGps(), ss.supportsCompass(), ss.getCompassType());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(mSupportedSensors);
		// Only the ordinal is stored, so COMPASS_3D travels as 2, and reordering the enum changes
		// what older parcels decode to.
		int val = this.mCompassType.ordinal();
		dest.writeInt(val);
	}
	
	private void readFromParcel(Parcel in) {
		in.readBooleanArray(mSupportedSensors);
		CompassType[] values = CompassType.values();
		int val = in.readInt();
		// For example, a stored value of 5 is not below the three enum constants, so the type
		// becomes NONE.
		if (val < values.length)
			this.mCompassType = CompassType.values()[val];
		else
			this.mCompassType = CompassType.NONE;
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SensorSelector> CREATOR = new Parcelable.Creator<SensorSelector>() {
		@Override
		public SensorSelector createFromParcel(Parcel in) {
			return new SensorSelector(in);
		}
		
		@Override
		public SensorSelector[] newArray(int size) {
			return new SensorSelector[size];
		}
	};
}
