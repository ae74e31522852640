package dk.oblarel.sydfyn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Test helper for the details screens: the main screen with the sample content downloaded as on a
 * first start, location fixes fed to the location stand-in and compass readings to the sensors.
 */
final class DetailsRunner {
	private static Sensor sRotation;

	/** The main screen after the first download of the stand-in content (OK pressed in its dialog). */
	static DNatureActivity mainWithContent() throws Exception {
		AppRunner.startServer();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		// A compass: the sensor service looks for a rotation vector sensor when it is created.
		sRotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sRotation);
		AppRunner.bindServices();
		DNatureActivity.mapDownloader = null;
		DNatureActivity main = Robolectric.buildActivity(DNatureActivity.class).setup().get();
		AppRunner.pressOk();
		if (!AppRunner.idleUntil(() -> DNatureActivity.mapDownloader != null && AppRunner.dialog() == null, 30000))
			throw new IllegalStateException("content not downloaded");
		while (shadowOf(main).getNextStartedActivity() != null) { } // the intro of a first start
		return main;
	}

	/** The screen that the given one started, after it has settled. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Activity a = AppRunner.follow(from);
		AppRunner.idle(300);
		return type.cast(a);
	}

	/** Feeds one fix at lat, lon to both providers the location stand-in listens to. */
	static void at(double lat, double lon) {
		AppRunner.idle(1100); // the stand-in asks for one fix a second
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(p);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
		AppRunner.idle(300);
	}

	/** Distance in metres from lat, lon to the point. */
	static float distance(double lat, double lon, double toLat, double toLon) {
		float[] d = new float[1];
		Location.distanceBetween(lat, lon, toLat, toLon, d);
		return d[0];
	}

	/** Turns the device to the given heading (degrees about the vertical axis) for the compass. */
	static void compass(double degrees) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		double half = Math.toRadians(degrees) / 2;
		for (int i = 0; i < 8; i++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sRotation)
					.setValues(new float[] { 0, 0, (float) Math.sin(half), (float) Math.cos(half) })
					.setTimestamp(System.nanoTime()).build());
		AppRunner.idle(300);
	}

	/** The angle in degrees (0..360) that the arrow image is turned by. */
	static long arrowAngle(ImageView arrow) {
		float[] v = new float[9];
		arrow.getImageMatrix().getValues(v);
		return Math.round(Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])) + 360) % 360;
	}
}
