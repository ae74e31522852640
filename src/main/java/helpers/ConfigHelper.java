package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Handles reading / saving properties via SharedPreferences
 */
public abstract class ConfigHelper {


	/**
	 * getConfiguration
	 * @param defaultValue value to be returned if a value is not found
	 * @return the value found for the key. etc "GUID" or defaultValue if not value is found.
	 */
	public static String getConfiguration(Context c, String key, String defaultValue) {
		// Reads from the app's default SharedPreferences, the same store that setConfiguration
		// writes to.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(c);

		String setting = settings.getString(key, defaultValue);

		return setting;
	}

	/**
	 * setConfiguration
	 * @return whether the value was committed
	 */
	public static boolean setConfiguration(Context c, String key, String value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(c);
		// commit writes synchronously, blocking the calling thread until the value is stored.
		return settings.edit().putString(key, value).commit();
	}
}
