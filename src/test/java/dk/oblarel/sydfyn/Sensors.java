package dk.oblarel.sydfyn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;



import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Test helper: a device with location permission, GPS fixes fed through ShadowLocationManager,
 * compass readings through ShadowSensorManager, and the main screen after its first download.
 */
public final class Sensors {
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants location, adds the given sensor types and lets bindService reach the app's services. */
	public static void device(int... sensorTypes) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		SensorManager sm = app().getSystemService(SensorManager.class);
		for (int type : sensorTypes) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
		AppRunner.bindServices();
	}

	/** A GPS fix at lat, lon; then idles past the 1 s update interval. */
	public static void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
		AppRunner.idle(1100);
	}

	/** One reading of the rotation vector sensor for a phone lying flat, pointing at azimuth degrees. */
	public static void rotation(double azimuth) {
		double half = Math.toRadians(-azimuth) / 2;
		send(Sensor.TYPE_ROTATION_VECTOR, new float[] { 0, 0, (float) Math.sin(half), (float) Math.cos(half) });
	}

	/**
	 * One accelerometer and one magnetic field reading of a phone held upright, its camera pointing
	 * at azimuth degrees.
	 */
	public static void upright(double azimuth) {
		double a = Math.toRadians(azimuth);
		send(Sensor.TYPE_ACCELEROMETER, new float[] { 0, 9.81f, 0 });
		send(Sensor.TYPE_MAGNETIC_FIELD, new float[] { (float) (-20 * Math.sin(a)), -40, (float) (-20 * Math.cos(a)) });
	}

	private static void send(int type, float[] values) {
		SensorManager sm = app().getSystemService(SensorManager.class);
		Sensor s = sm.getDefaultSensor(type);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values)
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		AppRunner.idle(50);
	}

	/** The main screen with its map, after the user accepted the first download of the content. */
	public static DNatureActivity mainScreen() throws Exception {
		AppRunner.startServer();
		DNatureActivity main = Robolectric.buildActivity(DNatureActivity.class).setup().get();
		AppRunner.pressOk();
		assertTrue(AppRunner.idleUntil(() -> main.getFragmentManager().findFragmentByTag("landscape") != null
				&& GoogleMapLandscapeFragment.markerPoiRelation != null
				&& !GoogleMapLandscapeFragment.markerPoiRelation.isEmpty(), 30000));
		return main;
	}
}
