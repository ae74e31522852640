/*
 * Base for settings objects. It loads GPS, movement-sensor and POI-distance values from
 * SharedPreferences into protected fields, falling back to resource defaults. The ReadSpec passed
 * in decides whether all settings are read or just one. That choice is used both at construction
 * and again on every preference change. After each read, the subclass's setConfig runs, and after
 * a change, reconfigure also runs. A flag keeps the change listener from being registered twice or
 * unregistered when it is not registered.
 */
package dk.zalvevan.dnature.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import dk.oblarel.sydfyn.R;

public abstract class AppConfig {
	static final String TAG = "Nature/AppConfig";

	public enum ReadSpec {
		ALL,
		GPS_MOCK,
		GPS_UPDATE_FREQ,
		GPS_MIN_DISTANCE,
		SENSORSERVICE_SHUTDOWN_DELAY,
		MOV_UPDATE_FREQ,
		MOV_FORCE_FALLBACK,
		POI_MAX_DIST,
		POI_MIN_DIST,
	}
	
	/**
	 * Fixed at construction, this selects which settings every later change rereads.
	 */
	private ReadSpec mReadSpec;
	
	protected Context mContext;
	protected SharedPreferences mSharedPreferences;

	protected boolean mConfigUseMockGps;
	protected int mConfigGpsUpdateFreqInMs;
	protected int mConfigGpsMinDistanceInM;
	protected long mConfigSensorServiceShutdownDelay;

	protected int mConfigMovementUpdateFreq;
	protected boolean mConfigForceFallbackSensors;

	protected int mConfigMaxPoiDistance;
	protected int mConfigMinPoiDistance;

	private boolean mRegistered;
	
	public AppConfig(Context context, SharedPreferences sharedPreferences, ReadSpec readSpec) {
		mReadSpec = readSpec;
		mRegistered = false;
		mContext = context;
		mSharedPreferences = sharedPreferences;
		
		if(mReadSpec == ReadSpec.ALL) {
			// Looping over values() also passes ALL to readConfig, where it does nothing.
			for(ReadSpec r : ReadSpec.values()) readConfig(r);			
		} else {
			readConfig(mReadSpec);
		}
		
		// Runs from the constructor, before any subclass constructor body, so subclass fields set
		// there are not yet initialised.
		setConfig();
		
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		mRegistered = true;
	}

	/**
	 * Field initialisers run before the constructor body, so this listener exists when the
	 * constructor registers it. Keeping it in a field also keeps a strong reference, since
	 * SharedPreferences holds listeners weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Log.d(TAG, key + " changed.");
			// The same set of settings is reread whichever key changed.
			if(mReadSpec == ReadSpec.ALL) {				
				for(ReadSpec r : ReadSpec.values()) readConfig(r);
			} else {
				readConfig(mReadSpec);
			}

			setConfig();
			reconfigure();
		}
	};
	
	private void readConfig(ReadSpec what) {
		switch (what) {
			case ALL:
				break;
				
			case GPS_MOCK: 
				mConfigUseMockGps = mSharedPreferences.getBoolean(ConfigKeys.mUseMockGpsConfigString, mContext.getResources().getBoolean(R.bool.useMockGpsDefaultValue));
				Log.d(TAG, "useMockGps = "+ mConfigUseMockGps);
				break;
				
			case GPS_UPDATE_FREQ: 
				mConfigGpsUpdateFreqInMs = readConfigValue(mSharedPreferences, ConfigKeys.mGpsUpdateFreqConfigString, R.integer.gpsUpdateFreqDefaultValue);
				Log.d(TAG, "gpsUpdateFreq = "+ mConfigGpsUpdateFreqInMs);
				break;
				
			case GPS_MIN_DISTANCE: 
				mConfigGpsMinDistanceInM = readConfigValue(mSharedPreferences, ConfigKeys.mGpsUpdateMinDistance, R.integer.gpsUpdateMinDistanceDefaultValue);
				Log.d(TAG, "mMinDistanceInM = "+ mConfigGpsMinDistanceInM);
				break;
				
			case SENSORSERVICE_SHUTDOWN_DELAY:
				// The integer result is widened to long.
				mConfigSensorServiceShutdownDelay = readConfigValue(mSharedPreferences, ConfigKeys.mSensorServiceShutdownDelay, R.integer.sensorServiceShutdownDelayDefaultValue);
				Log.d(TAG, "mConfigSensorServiceShutdownDelay = "+ mConfigSensorServiceShutdownDelay);
				break;
				
			case MOV_UPDATE_FREQ: 
				mConfigMovementUpdateFreq = readConfigValue(mSharedPreferences, ConfigKeys.mMovementUpdateFreqConfigString, R.integer.movementUpdateFreqDefaultValue);
				Log.d(TAG, "movementUpdateFreq = "+ mConfigMovementUpdateFreq);
				break;
				
			case MOV_FORCE_FALLBACK: 
				mConfigForceFallbackSensors = mSharedPreferences.getBoolean(ConfigKeys.mMovementForceFallbackSensor, mContext.getResources().getBoolean(R.bool.movementForceFallbackSensorDefaultValue));
				Log.d(TAG, "mForceFallbackSensors = "+ mConfigForceFallbackSensors);
				break;
				
			case POI_MAX_DIST:
				mConfigMaxPoiDistance = readConfigValue(mSharedPreferences, ConfigKeys.mMaxDistanceToPoi, R.integer.poiMaxDistanceDefaultValue);
				Log.d(TAG, "mMaxPoiDistance = "+ mConfigMaxPoiDistance);
				break;
				
			case POI_MIN_DIST:
				mConfigMinPoiDistance = readConfigValue(mSharedPreferences, ConfigKeys.mMinDistanceToPoi, R.integer.poiMinDistanceDefaultValue);
				Log.d(TAG, "mMinPoiDistance = "+ mConfigMinPoiDistance);
			
				break;
				
			default:
				// Reached only by a ReadSpec constant that has no case above.
				throw new RuntimeException("Unhandled config ID "+ what.toString() +" ("+ what.ordinal() +")");
		}
	}
	
	protected abstract void setConfig();
	
	protected abstract void reconfigure();
	
	/**
	 * Starts from the integer resource default and replaces it only when the stored string parses.
	 * For example, "250" gives 250, while a missing, empty or non-numeric value such as "abc"
	 * keeps the default.
	 */
	private int readConfigValue(SharedPreferences sp, String key, int defValueId) {
		int ret = mContext.getResources().getInteger(defValueId);
		String valueStr = sp.getString(key, "");
		if(valueStr != "") {
			try {
				ret = Integer.parseInt(valueStr);
			} catch (NumberFormatException e) {
				Log.d(TAG, "Invalid input for "+ key +": '"+ valueStr +"'", e);
			}
		}
		return ret;
	}
	
	public void registerListener() {
		if (! mRegistered) {
			mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
			mRegistered = true;
		}
	}
	
	public void unregisterListener() {
		if (mRegistered) {
			mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
			mRegistered = false;
		}
	}
}
