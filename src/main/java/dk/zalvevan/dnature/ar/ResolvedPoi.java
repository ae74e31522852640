/*
 * Holds one POI for the AR overlay: its id, texts, location and icon path, plus the
 * viewer-relative distance and bearing that updateDistance and updateBearing refresh from the
 * viewer's location. ArView calls disable before each frame and enable with the screen rectangles
 * where it drew the POI, and selected hit-tests a touch against those rectangles only while the
 * POI is drawn.
 */
package dk.zalvevan.dnature.ar;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;

import helpers.ContentHelper;

import models.Poi;

public class ResolvedPoi {
	private final int mId;
	private final String mNameText;
	private final String mDescriptionText;
	private final Location mLocation;

	private int mDistance;
	private int mBearing;
	private final String mIkonImage;
	private final int maxDegrees = 360;
	private boolean mDrawn;
	private Rect mBitMapRect;
	private Rect mTextRect;

	public ResolvedPoi(Context c, Poi poi, String nameText) {
		this(c, poi, nameText, null);
	}

	public ResolvedPoi(Context c, Poi poi, String nameText, String descriptionText) {
		mId = poi.getId();
		mNameText = nameText;
		mDescriptionText = descriptionText;
		mLocation = poi.getLocation();

		// Distance to the POI (in meters)
		mDistance = Math.round(poi.getDistance());

		// [0;maxDegrees] degrees from North
		mBearing = 0;

		// Path to an image
		mIkonImage = ContentHelper.getImagePathById(c, poi.getIkonImageId());

		// Not drawn until enable is called, so selected returns false before the first draw.
		mDrawn = false;
		mBitMapRect = new Rect();
		mTextRect = new Rect();
	}
	
	public int getId() {
		return mId;
	}

	void enable(Rect bitmap, Rect text) {
		mDrawn = true;
		mBitMapRect.set(bitmap);
		mTextRect.set(text);
	}

	void disable() {
		mDrawn = false;
	}

	boolean selected(int x, int y) {
		return mDrawn && (mBitMapRect.contains(x, y) || mTextRect.contains(x, y));
	}

	public void updateDistance(Location target) {
		// Rounded to whole meters, from the stored POI location to the viewer.
		mDistance = Math.round(mLocation.distanceTo(target));
	}

	public int getDistance() {
		return mDistance;
	}

	public final String getImage() {
		return mIkonImage;
	}

	public final Location getLocation() {
		return mLocation;
	}

	public final String getText() {
		return mNameText;
	}

	public final String getDescriptionText() {
		return mDescriptionText;
	}

	@Override
	public final String toString() {
		return "id=" + mId + ",name=" + mNameText + ",distance=" + mDistance + ",bearing=" + mBearing
				+ ",image="+mIkonImage;
	}

	public void updateBearing(Location target) {
		// bearingTo gives degrees east of true north from the viewer to the POI in -180..180; e.g.
		// -30 becomes 330, matching the 0..360 range of ArView's window checks. The bearing stays
		// 0 until this is first called.
		mBearing = Math.round(target.bearingTo(mLocation));
		
		// Translate to [0;maxDegrees]
		if (mBearing < 0) 
			mBearing += maxDegrees;
	}

	public int getBearing() {
		return mBearing;
	}
}
