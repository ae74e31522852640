package dk.oblarel.sydfyn;

import android.app.Activity;
import android.graphics.Matrix;
import android.location.Location;
import android.widget.ImageView;
import android.widget.TextView;

/** Test helper for the details screens: the screen opened next, its texts, distances and how the arrow turns. */
final class DetailsRunner {
	/** The screen that the given one started, after it has settled. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Activity a = AppRunner.follow(from);
		AppRunner.idle(300);
		return type.cast(a);
	}

	/** The text a screen's TextView shows. */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Distance in metres from lat, lon to the point. */
	static float distance(double lat, double lon, double toLat, double toLon) {
		float[] d = new float[1];
		Location.distanceBetween(lat, lon, toLat, toLon, d);
		return d[0];
	}

	/** How far (degrees, modulo 180) the arrow image turns while the compass turns from north to east. */
	static long arrowTurnNorthToEast(ImageView arrow) {
		for (int n = 0; n < 8; n++) Sensors.rotation(0);
		long north = arrowAngle(arrow);
		for (int n = 0; n < 8; n++) Sensors.rotation(90);
		return Math.abs(arrowAngle(arrow) - north) % 180;
	}

	/** The angle in degrees (0..360) that the arrow image is turned by. */
	static long arrowAngle(ImageView arrow) {
		float[] v = new float[9];
		arrow.getImageMatrix().getValues(v);
		return Math.round(Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])) + 360) % 360;
	}
}
