/*
 * Sets up a mock GPS feed for testing: it builds Location objects from a flat table of doubles,
 * registers a test location provider with the system LocationManager and hands both to a
 * MockLocationProvider thread. That thread then pushes the same locations to the provider every
 * five seconds. The constructor does all the setup and starts the thread; stop() must be called to
 * end it and waits for it to finish.
 */
package dk.zalvevan.mockgps;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This Class contains default positions in Denmark that are put on a list
 * and fed to a mock GPS provider so the GPS can be emulated.
 * 
 */
public class MockGpsLocationUtil {
	private static final String TAG = "Nature/" + "GpsTestMockLoc";
	
	public static final String MOCLOCATIONPROVIDER = "MockGpsLocationProvider";
	
	/**
	 * POSITIONS holds one entry per location as latitude, longitude, altitude, so its length must
	 * be a multiple of three; the current table gives exactly one location.
	 */
	private static final int ENTRYSIZE = 3; // must corresponds to the number of doubles strung together in POSITIONS.
	private static final double[] POSITIONS =  {57.020686, 9.899297, 10};
	
	private List<Location> mLocationList = new ArrayList<Location>();
	
	private MockLocationProvider mMockLocationProvider;
	
	public MockGpsLocationUtil(Context context)
	{
		// Only checked when Java assertions are enabled; otherwise a bad table length shows up as
		// an ArrayIndexOutOfBoundsException in the loop below.
		assert POSITIONS.length % ENTRYSIZE == 0;
		
		for(int i = 0; i < POSITIONS.length; i+=ENTRYSIZE)
		{
			Location location = new Location(MOCLOCATIONPROVIDER);
			location.setAccuracy(5);//in meters
			location.setLatitude(POSITIONS[i]);
			location.setLongitude(POSITIONS[i + 1]);
			location.setAltitude(POSITIONS[i + 2]);
			// This timestamp is only provisional, because the provider thread restamps each
			// location before it publishes it.
			location.setTime(System.currentTimeMillis());
			
			Log.w(TAG, "Adding mock position: " + POSITIONS[i] + ", " + POSITIONS[i + 1] + ", " + POSITIONS[i + 2]);
			mLocationList.add(location);
		}
		
		final LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		
		// A provider of this name left from an earlier run is removed first, because
		// addTestProvider rejects a name that already exists. The IllegalArgumentException from
		// removing a missing provider is expected on a first run.
		try
		{
			locationManager.removeTestProvider(MOCLOCATIONPROVIDER);
		}
		catch(IllegalArgumentException e)
		{
			Log.w(TAG, MOCLOCATIONPROVIDER + " was not added. Ignoring.");
		}
		
		locationManager.addTestProvider(MOCLOCATIONPROVIDER, false,
				false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);

		locationManager.setTestProviderEnabled(MOCLOCATIONPROVIDER, true);
		

		// The last argument is the delay between published fixes in milliseconds, here 5000.
		mMockLocationProvider = new MockLocationProvider(locationManager,
				MOCLOCATIONPROVIDER, mLocationList, 5 * 1000);
		mMockLocationProvider.start();
		Log.w(TAG, "Started a mock gps provider..");
	}
	
	public void stop()
	{
		mMockLocationProvider.instructToStop();
		try {
			mMockLocationProvider.join();
		}
		catch (InterruptedException e) {
			Log.d(TAG, "MockGpsLocationUtil, stopping thread", e);
		}
	}

}
