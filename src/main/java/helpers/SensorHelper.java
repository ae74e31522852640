/*
 * Starts, stops, binds and unbinds the sensor service, and builds the connection that registers a
 * messenger with it. create and destroy do not use their connection argument.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Messenger;
import android.util.Log;

import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;

public abstract class SensorHelper {
	final static String TAG = "Nature/SensorHelper";

	public final static SensorServiceConnection createGpsServiceConnection(
			Messenger m, SensorSelector s) {
		SensorServiceConnection conn = new SensorServiceConnection(m, s);

		return conn;
	}

	public static void create(Context c, ServiceConnection conn) {
		Intent i = new Intent(c, SensorService.class);
		c.startService(i);
	}

	public static void destroy(Context c, ServiceConnection conn) {
		Intent i = new Intent(c, SensorService.class);
		c.stopService(i);
	}

	public static void bind(Context c, ServiceConnection conn) {
		Intent i = new Intent(c, SensorService.class);
		// The service is started before binding because bindService with flags 0 does not create
		// it, so the bind only attaches to a running service.
		c.startService(i);
		if (c.bindService(i, conn, 0))
			Log.i(TAG, "Sensor service bound");
		else
			Log.e(TAG, "Sensor service not bound");

	}

	public static void disconnect(SensorServiceConnection conn) {
		// Sends the unregister message, which only goes out once the connection has been
		// connected.
		conn.disconnect();
	}

	public static void unBind(Context c, ServiceConnection conn) {
		c.unbindService(conn);
	}
}
