/*
 * Checks that MockGpsLocationUtil publishes positions through a LocationManager test provider,
 * that a position can be read back, and that it stops sending on stop(). The TestProviders shadow
 * is registered through @Config, so LocationManager's test-provider calls in this test reach
 * ShadowLocationManager's simulated providers. Positions sent that way show up both in
 * getLastKnownLocation and in registered listeners. The test polls the main looper with time
 * limits, first for the initial fix, then for a repeated send, then for silence after stop.
 */
package dk.zalvevan.mockgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import dk.oblarel.sydfyn.AppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MockGpsLocationUtilTest.TestProviders.class)
public class MockGpsLocationUtilTest {
	/**
	 * Robolectric's LocationManager keeps no test providers: their calls (after Android's own
	 * checks of the arguments) go to its simulated providers here, as a device would route them.
	 */
	@Implements(LocationManager.class)
	public static class TestProviders extends ShadowLocationManager {
		@Implementation
		protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties, Set<String> tags) {
			// Copies each property into the shadow's own ProviderProperties, in the order its
			// constructor takes them; the tags argument is not used.
			setProviderProperties(provider, new ProviderProperties(properties.hasNetworkRequirement(),
					properties.hasSatelliteRequirement(), properties.hasCellRequirement(), properties.hasMonetaryCost(),
					properties.hasAltitudeSupport(), properties.hasSpeedSupport(), properties.hasBearingSupport(),
					properties.getPowerUsage(), properties.getAccuracy()));
		}

		@Implementation
		protected void removeTestProvider(String provider) {
			removeProvider(provider);
		}

		@Implementation
		protected void setTestProviderEnabled(String provider, boolean enabled) {
			setProviderEnabled(provider, enabled);
		}

		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			// Keeps the check LocationManager makes on a device, so a location missing, for
			// example, its time or accuracy fails here too instead of being delivered.
			if (!location.isComplete()) throw new IllegalArgumentException("incomplete location: " + location);
			simulateLocation(provider, location);
		}
	}

	@Test
	public void feedsItsPositionThroughATestProviderUntilStopped() {
		Application app = RuntimeEnvironment.getApplication();
		// getLastKnownLocation and requestLocationUpdates need a location permission, so it is
		// granted before the util starts sending.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = app.getSystemService(LocationManager.class);
		MockGpsLocationUtil mock = new MockGpsLocationUtil(app);
		assertTrue(AppRunner.idleUntil(() -> lm.getLastKnownLocation(MockGpsLocationUtil.MOCLOCATIONPROVIDER) != null, 2000));
		Location first = lm.getLastKnownLocation(MockGpsLocationUtil.MOCLOCATIONPROVIDER);
		assertEquals(57.020686, first.getLatitude(), 1e-9);
		assertEquals(9.899297, first.getLongitude(), 1e-9);

		List<Location> got = new ArrayList<Location>();
		// Zero minimum time and distance deliver every simulated location. The listener is added
		// after the first fix, so got only holds sends made after that.
		lm.requestLocationUpdates(MockGpsLocationUtil.MOCLOCATIONPROVIDER, 0, 0, got::add, Looper.getMainLooper());
		assertTrue(AppRunner.idleUntil(() -> got.size() > 0, 40000)); // sent again every 5 s
		mock.stop();
		// The short idle lets any delivery already queued on the main looper land before the count
		// is taken.
		AppRunner.idle(100);
		int sent = got.size();
		// 6000 ms is longer than the 5 s period between sends, so one more send after stop would
		// show up here.
		assertFalse(AppRunner.idleUntil(() -> got.size() > sent, 6000)); // none in the next 6 s
	}
}
