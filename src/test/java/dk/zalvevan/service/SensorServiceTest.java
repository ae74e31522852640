/*
 * Tests SensorService through the screens that bind to it. Each Screen binds through SensorHelper
 * with a Messenger whose main-looper handler keeps a copy of every message. The Sensors helper
 * feeds position fixes and rotation readings. Messages with what 1 carry a LOCATION parcelable and
 * those with what 2 a DIRECTION-AZIMUTH int. The tests check delivery to a bound screen, silence
 * after it leaves and the service stopping itself, repeated starts leaving one wake lock that
 * destroy releases, and averaging of the azimuth across the ±180 wrap.
 */
package dk.zalvevan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import dk.oblarel.sydfyn.AppRunner;
import dk.oblarel.sydfyn.Sensors;

import helpers.SensorHelper;
import helpers.SensorServiceConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
	/** A screen's end of the connection: what it has received. */
	static class Screen {
		final List<Message> got = new ArrayList<Message>();
		final SensorServiceConnection conn;

		Screen(SensorSelector s) {
			Messenger m = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Android recycles a message once handleMessage returns, so a copy is kept,
					// not msg itself.
					got.add(Message.obtain(msg));
				}
			});
			conn = SensorHelper.createGpsServiceConnection(m, s);
			SensorHelper.bind(RuntimeEnvironment.getApplication(), conn);
			// The idle gives the bind and the service's first replies time to run on the main
			// looper before the test feeds sensors.
			AppRunner.idle(200);
		}

		void leave() {
			SensorHelper.disconnect(conn);
			SensorHelper.unBind(RuntimeEnvironment.getApplication(), conn);
			AppRunner.idle(200);
		}

		int azimuth() {
			// Searches from the newest message back, so the latest azimuth is returned; with none
			// received it fails with the number of messages seen.
			for (int i = got.size() - 1; i >= 0; i--)
				if (got.get(i).what == 2) return got.get(i).getData().getInt("DIRECTION-AZIMUTH");
			throw new AssertionError("no azimuth among " + got.size());
		}
	}

	/** Only SensorService, as Android would bind it, with no ProximityService client. */
	private SensorService sensorServiceAlone() {
		// The rotation vector sensor is set up before binding, so it is in place when the service
		// starts.
		Sensors.device(Sensor.TYPE_ROTATION_VECTOR);
		return (SensorService) AppRunner.bindServices(SensorService.class);
	}

	@Test
	public void screenGetsLocationAndAzimuthUntilItLeavesThenServiceStopsAndALaterScreenGetsTheCompass() {
		SensorService service = sensorServiceAlone();
		Screen screen = new Screen(new SensorSelector(true, true, SensorSelector.CompassType.COMPASS_2D));
		Sensors.fix(55.0565, 10.6395);
		// The same angle is fed six times, so an average over recent readings settles on exactly
		// 90.
		for (int n = 0; n < 6; n++) Sensors.rotation(90);
		Location l = null;
		// The last location message wins. If none came, l stays null and the next line fails with
		// a NullPointerException.
		for (Message m : screen.got) if (m.what == 1) l = m.getData().getParcelable("LOCATION");
		assertEquals(55.0565, l.getLatitude(), 1e-9);
		assertEquals(90, screen.azimuth());

		screen.leave();
		// The size is taken after leave, so the new fix and rotations below must add no message at
		// all.
		int before = screen.got.size();
		Sensors.fix(55.06, 10.64);
		for (int n = 0; n < 6; n++) Sensors.rotation(45);
		assertEquals(before, screen.got.size());
		// Leaving was the service's last binding, so it must have called stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf());

		// The next screen binds the same service object again (as Robolectric hands it out) and asks for the compass.
		Screen second = new Screen(new SensorSelector(false, true, SensorSelector.CompassType.COMPASS_2D));
		// The second screen's selector differs from the first only in its first flag, and it still
		// gets the compass.
		for (int n = 0; n < 6; n++) Sensors.rotation(-30);
		assertEquals(-30, second.azimuth());
	}

	@Test
	public void eachStartByABindingScreenKeepsTheOneWakeLockThatDestroyReleases() {
		ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create();
		service.startCommand(0, 1);
		// The lock is taken after the first start. The second start must reuse it, not leave a
		// different lock held, or destroy would release this one and the test still pass only by
		// chance of which lock is latest.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 2);
		service.destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void azimuthIsAveragedAcrossTheWrapAndFollowsTheLatestReadings() {
		sensorServiceAlone();
		Screen screen = new Screen(new SensorSelector(false, true, SensorSelector.CompassType.COMPASS_2D));
		// 178 and -178 are 4° apart across the wrap, but a plain arithmetic mean of them would
		// give 0. Averaged on the circle they give 180, which may come out as 180 or -180, hence
		// abs.
		for (int n = 0; n < 6; n++) Sensors.rotation(n % 2 == 0 ? 178 : -178);
		assertEquals(180, Math.abs(screen.azimuth()));
		for (int n = 0; n < 4; n++) Sensors.rotation(-100);
		// After four readings of -100 the earlier ±178 readings no longer pull the result, so the
		// azimuth is exactly -100.
		assertEquals(-100, screen.azimuth());
	}
}
