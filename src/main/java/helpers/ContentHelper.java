/*
 * Static helpers for the content screens: they map a downloaded image id to its file, start the
 * detail, list and gallery activities with their intent extras, format distances for display, and
 * show a blocking wait dialog. The methods using startActivityForResult take an Activity so that
 * the result returns to it.
 */
package helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import dk.oblarel.sydfyn.DNatureActivity;
import dk.oblarel.sydfyn.GalleryActivity;
import dk.oblarel.sydfyn.IntentArgs;
import dk.oblarel.sydfyn.PoiDetailsActivity;
import dk.oblarel.sydfyn.PoiListActivity;
import dk.oblarel.sydfyn.R;
import dk.oblarel.sydfyn.RouteDetailsActivity;
import dk.oblarel.sydfyn.TreasureDetailsActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * ContentHelper provides various utility functions for dealing with content
 */
public abstract class ContentHelper {

	/**
	 * Return the image path of the input image id, or an empty string if
	 * nothing has been downloaded for the image
	 */
	public static String getImagePathById(Context c, int imageId) {
		// Images are stored by id in the app's internal files directory, e.g. id 42 maps to
		// "42.png" there.
		File imageFile = new File(c.getFilesDir(), Integer.toString(imageId)
				+ ".png");
		String absolutePath;
		if (imageFile.exists()) {
			absolutePath = imageFile.getAbsolutePath();
		} else  {
			Log.d("ContentHelper", "ImageID not found: " + imageId);
			// Callers get the empty string, not null, when the image has not been downloaded.
			absolutePath = "";
		}
		return absolutePath;
	}

	public static void openPoiDetails(Context c, int poiId) {
		Intent poiDetailsIntent = new Intent(c, PoiDetailsActivity.class);
		poiDetailsIntent.putExtra("PoiId", poiId);
		c.startActivity(poiDetailsIntent);
	}

	public static void openPoiList(Activity c,
			ArrayList<Integer> layerIds,
			ArrayList<Integer> routeCategoryIds, Location currentLocation) {

		Intent intent = new Intent(c, PoiListActivity.class);
		intent.putIntegerArrayListExtra(IntentArgs.LAYERLIST, layerIds);
		intent.putIntegerArrayListExtra("RouteCategoryIds", routeCategoryIds);
		intent.putExtra("CurrentLocation", currentLocation);

		// Request code 101 is the value the calling activity must match when it handles the
		// result.
		c.startActivityForResult(intent, 101);
	}

	public static void openRouteDetails(Activity c, int routeId, int startPointId) {
		Intent intent = new Intent(c, RouteDetailsActivity.class);
		intent.putExtra("RouteId", routeId);
		intent.putExtra("RouteStartPointId", startPointId);
		c.startActivityForResult(intent, DNatureActivity.ROUTE_DETAILS_REQUESTCODE);
	}
	
	public static void openGallery(Context c, int poiId, boolean isUserPhoto) {
		Intent intent = new Intent(c, GalleryActivity.class);
		intent.putExtra("PoiId", poiId);			
		intent.putExtra("isUserPhoto", isUserPhoto);
		c.startActivity(intent);

	}

	public static void openTreasureDetails(DNatureActivity c, int treasureId) {
		Intent intent = new Intent(c, TreasureDetailsActivity.class);
		intent.putExtra("TreasureId", treasureId);
		// Opens the same activity as openTreasureLog, but keyed by "TreasureId" and for a result.
		c.startActivityForResult(intent, TreasureDetailsActivity.TREASURE_DETAILS_REQUESTCODE);
	}

	public static void openTreasureLog(Context c, int storyId) {
		Intent intent = new Intent(c, TreasureDetailsActivity.class);
		// Passes a story id under "STORYID" and expects no result.
		intent.putExtra("STORYID", storyId);
		c.startActivity(intent);
	}
	
	/**
	 * formatDist formats a distance in meters as "m" below 1 km, with one
	 * decimal below 10 km and as whole km above
	 */
	public static String formatDist(float meters) {
		// Casts truncate: 999.9 m gives "999 m", 2345 m gives "2,3 km" and 12500 m gives "12 km".
		if (meters < 1000)
			return (int) meters + " m";
		else if (meters < 10000)
			return formatDec(meters / 1000f, 1) + " km";
		else
			return ((int) (meters / 1000f)) + " km";
	}

	/**
	 * formatDec formats val with a decimal comma and dec decimals
	 */
	private static String formatDec(float val, int dec) {
		int factor = (int) Math.pow(10, dec);

		int front = (int) (val);
		// Fractional digits are cut, not rounded: 2.345 with dec 1 gives factor 10 and back = 23 %
		// 10 = 3, so the result is "2,3".
		int back = (int) Math.abs(val * (factor)) % factor;

		return front + "," + back;
	}

	/**
	 * showStandardProgressDialog shows and returns a non-cancelable
	 * indeterminate progress dialog
	 */
	public static ProgressDialog showStandardProgressDialog(Context c) {
		ProgressDialog progressDlg = new ProgressDialog(c);
		progressDlg.setMessage(c.getResources().getString(
				R.string.WaitText));
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.show();

		// The user cannot cancel the dialog, so the caller must keep the returned instance and
		// dismiss it, e.g. with DialogHelper.DismissDialog.
		return progressDlg;
	}

}
