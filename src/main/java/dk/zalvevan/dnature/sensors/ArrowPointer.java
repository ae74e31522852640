/*
 * Computes the rotation for an on-screen arrow that points from the device towards a fixed point
 * of interest. The update overloads take the view size, the current location and the sensor
 * azimuth. A location or azimuth change sets a shared dirty flag, and a new location also rebuilds
 * the magnetic field model used for declination. calcRotation turns this state into a Matrix
 * rotated about the view centre and clears the flag, so callers update, call calcRotation, and
 * read getRotationMatrix when it returns true. A static helper maps a whole-degree azimuth to a
 * compass label.
 */
package dk.zalvevan.dnature.sensors;

import android.graphics.Matrix;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.Log;

public final class ArrowPointer {
	// ===========================================================
	// Constants
	// ===========================================================
	private static final String TAG = "Nature/ArrowPointer";

	// ===========================================================
	// Fields
	// ===========================================================
	private int mWidth;
	/**
	 * mWidth and mHeight hold half the view size, which is the pivot of the rotation, not the full
	 * size.
	 */
	private int mHeight;

	private Location mPoiLocation;
	private Location mCurrentLocation;
	private GeomagneticField mGeomagneticField;

	private float mAzimuth;
	private Matrix mMatrix;

	private boolean mLog = false;
	/**
	 * Set by location or azimuth changes and cleared only by a successful calcRotation; it starts
	 * true so the first call computes a matrix.
	 */
	private boolean mChanged;

	// ===========================================================
	// Constructors
	// ===========================================================
	
	public ArrowPointer(int width, int height, Location poi) {
		// Halving gives the centre: a 200 by 300 view pivots at (100, 150).
		this.mWidth = width / 2;
		this.mHeight = height / 2;

		this.mPoiLocation = poi;
		this.mCurrentLocation = new Location("undefined");
		// Built from the initial location object so declination can be read before any fix
		// arrives; update(Location) replaces it.
		this.mGeomagneticField = new GeomagneticField((float) this.mCurrentLocation
				.getLatitude(), (float) this.mCurrentLocation
				.getLongitude(), (float) this.mCurrentLocation
				.getAltitude(), this.mCurrentLocation.getTime());

		this.mAzimuth = 0.0f;

		this.mMatrix = new Matrix();

		this.mChanged = true;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public void setLog(boolean log){
		this.mLog = log;
	}

	public void update(int width, int height) {
		this.mWidth = width / 2;
		this.mHeight = height / 2;
	}

	public void update(Location currentLocation) {
		if (!this.mCurrentLocation.equals(currentLocation)) {
			if (mLog) Log.d(TAG, "Location changed.");

			this.mCurrentLocation = currentLocation;
			// The field model depends on position and time, so it is rebuilt with every new
			// location.
			this.mGeomagneticField = new GeomagneticField((float) this.mCurrentLocation
					.getLatitude(), (float) this.mCurrentLocation
					.getLongitude(), (float) this.mCurrentLocation
					.getAltitude(), this.mCurrentLocation.getTime());

			this.mChanged = true;
		}
	}

	public void update(float azimuth) {
		// Exact float comparison: any difference, however small, marks a recompute.
		if (this.mAzimuth != azimuth) {
			if (mLog) Log.d(TAG, "Bearing changed.");

			this.mAzimuth = azimuth;
			this.mChanged = true;
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public boolean calcRotation() {
		boolean result = false;

		// With a zero size nothing is computed and the flag stays set, so the pending change is
		// applied on a later call once a non-zero size is set.
		if (this.mChanged && this.mWidth != 0 && this.mHeight != 0) {
			if (this.mLog) Log.d(TAG, "mAzimuth: " + this.mAzimuth);
			float decl = this.mGeomagneticField.getDeclination();
			if (this.mLog) Log.d(TAG, "decl: " + decl);

			// The sensor azimuth is turned into a true heading by adding the local declination
			// (east positive) before it is compared with bearingTo, which is measured from true
			// north.
			float azimuth = this.mAzimuth + decl;

			float bearTo = this.mCurrentLocation.bearingTo(this.mPoiLocation);
			if (this.mLog) Log.d(TAG, "bearTo: " + bearTo);

			// bearingTo gives -180 to 180; shifting negatives puts it on the same 0 to 360 scale
			// as the azimuth.
			if (bearTo < 0) {
				bearTo = bearTo + 360;
			}

			// Example: azimuth 10 plus declination 2 gives 12; a bearing of -90 becomes 270, so
			// the arrow turns 258 degrees clockwise.
			float direction = bearTo - azimuth;
			if (this.mLog) Log.d(TAG, "Direction: " + direction);

			// If the direction is smaller than 0,
			// add 360 to get the rotation clockwise.
			if (direction < 0) {
				// For instance a bearing of 5 against a heading of 12 gives -7, which becomes 353.
				direction = direction + 360;
			}
			// Rounded to whole degrees, so the matrix changes in one-degree steps.
			direction = Math.round(direction);

			// Reset first so the new rotation replaces the old one instead of adding to it.
			this.mMatrix.reset();
			this.mMatrix.postRotate(direction, this.mWidth, this.mHeight);

			this.mChanged = false;

			result = true;
		}

		return result;
	}

	/**
	 * Returns the same Matrix instance each time; every successful calcRotation rewrites it in
	 * place.
	 */
	public Matrix getRotationMatrix() {
		return this.mMatrix;
	}

	public float getDegreesToTrueNorth() {
		return mGeomagneticField.getDeclination();
	}

	/**
	 * Splits the circle into eight 45-degree sectors centred on the compass points, so 30 gives NE
	 * and 350 gives N. Because the input is an int, the .5 boundaries are never hit exactly;
	 * values below 0 or above 360 fall through to "?".
	 */
	public static String getDirectionDescription(int azimuth)
    {
        String bearingText;
         if ((360 >= azimuth && azimuth >= 337.5) ||
                (azimuth >= 0 && azimuth <= 22.5))
            bearingText = "N";
        else if (azimuth > 22.5 && azimuth < 67.5)
            bearingText = "NE";
        else if (azimuth >= 67.5 && azimuth <= 112.5)
            bearingText = "E";
        else if (azimuth > 112.5 && azimuth < 157.5)
            bearingText = "SE";
        else if (azimuth >= 157.5 && azimuth <= 202.5)
            bearingText = "S";
        else if (azimuth > 202.5 && azimuth < 247.5)
            bearingText = "SW";
        else if (azimuth >= 247.5 && azimuth <= 292.5)
            bearingText = "W";
        else if (azimuth > 292.5 && azimuth < 337.5)
            bearingText = "NW";
        else
            bearingText = "?";
        return bearingText;
    }
}
