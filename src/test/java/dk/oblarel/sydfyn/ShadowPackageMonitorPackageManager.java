package dk.oblarel.sydfyn;

import android.app.ApplicationPackageManager;
import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Test setup (robolectric.properties): Robolectric's package manager lacks
 * registerPackageMonitorCallback, which Android 14 and later reach from the framework's
 * ShareActionProvider (ActivityChooserModel registers a PackageMonitor). It is taken, as a device
 * would take it.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageMonitorPackageManager extends ShadowApplicationPackageManager {
	@Implementation(minSdk = 34)
	protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
	}
}
