package dk.oblarel.sydfyn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Test helper: a device with location and camera permission, GPS fixes fed through
 * ShadowLocationManager and compass readings through ShadowSensorManager.
 */
public final class Sensors {
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants location and camera and adds the given sensor types (before the services are bound). */
	public static void device(int... sensorTypes) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA);
		SensorManager sm = app().getSystemService(SensorManager.class);
		for (int type : sensorTypes) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
	}

	/**
	 * One fix at lat, lon from both providers that the location stand-in listens to, after the 1 s
	 * update interval since the last one has passed.
	 */
	public static void fix(double lat, double lon) {
		AppRunner.idle(1100);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(p);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
		}
		AppRunner.idle(300);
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
}
