/*
 * Runs as a background thread that cycles endlessly through a list of locations and publishes each
 * one to a named test provider, sleeping a fixed delay between them. The Location objects are
 * updated in place, so they are shared with whoever built the list. instructToStop() clears the
 * running flag and interrupts any sleep, and the loop then exits before publishing another fix.
 */
package dk.zalvevan.mockgps;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * Simple thread that runs a mock location provider for testing.
 *
 */
public class MockLocationProvider extends Thread {
	private static final String TAG = "Nature/" + "MockLocationProvider";
	private boolean mVerbose = false;
	private boolean mRunning = false;
	
	private LocationManager mLocationManager;
	private String mMocLocationProvider;
	private List<Location> mData;
	private int mDelayInMs; // ms
	
	public MockLocationProvider(LocationManager locationManager, String mocLocationProvider, List<Location> data, int delayInMs) {
		this.mLocationManager = locationManager;
		this.mMocLocationProvider = mocLocationProvider;
		this.mData = data;
		this.mDelayInMs = delayInMs;
	}
	
	@Override
	public void start() {
		// The flag is set before the thread begins so that the first check in run() sees true and
		// the loop does not exit at once.
		mRunning = true;
		super.start();
	}
	
	public void instructToStop() {
		mRunning = false;
		this.interrupt(); // snap out of possible sleep sitatuion where instructToStop() was called.
	}

	@Override
	public void run() {
		while(mRunning) {
			for(Location location : mData)
			{
				// The flag is checked before every location, not just once per pass, so a stop
				// takes effect mid-list instead of after the whole list.
				if(mRunning) {
					if (mVerbose)
						Log.e(TAG, "Using location: " + location.toString());
					
					location.setTime(System.currentTimeMillis()); 		
					// Android's setTestProviderLocation rejects a location that lacks an
					// elapsed-realtime timestamp, so both clocks are refreshed on every push.
					location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
					mLocationManager.setTestProviderLocation(mMocLocationProvider, location);		
					try
					{
						Thread.sleep(mDelayInMs);
					} catch (InterruptedException e) {
						// An interrupt sent by instructToStop() has already cleared the flag, so
						// only unexpected interrupts are logged.
						if (mRunning)
							Log.e(TAG, "Normal sleep interrupted.");
					}
				}
				else
					break;
			}
		}
	}

}
