package dk.zalvevan.dnature.config;

/**
 * Preference keys read by AppConfig. Renaming one leaves values stored under the old name unread,
 * and the default is used instead.
 */
public class ConfigKeys {
	//GPS Update freq. (in ms)
	public static final String mGpsUpdateFreqConfigString = "gpsUpdateFreq";

	//GPS Update min. distance (in m)
	public static final String mGpsUpdateMinDistance = "gpsUpdateMinDistance";

	//Sensor shutdown delay
	public static final String mSensorServiceShutdownDelay = "sensorServiceShutdownDelay";	
	
	//Movement Update freq.
	public static final String mMovementUpdateFreqConfigString = "movementUpdateFreq";

	//Max. distance to POIs
	public static final String mMaxDistanceToPoi = "poiMaxDistance";

	//Min. distance to POIs
	public static final String mMinDistanceToPoi = "poiMinDistance";

	//Force fallback movement sensors
	public static final String mMovementForceFallbackSensor = "movementForceFallbackSensor";

	//GPS: Use mock GPS
	public static final String mUseMockGpsConfigString = "useMockGps";
}
