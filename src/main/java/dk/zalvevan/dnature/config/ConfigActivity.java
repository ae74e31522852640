/*
 * Preference screen built from the appconfig XML resource. onCreate logs an error and calls
 * finish, and the remaining statements still run afterwards.
 */
package dk.zalvevan.dnature.config;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import dk.oblarel.sydfyn.R;

public class ConfigActivity extends PreferenceActivity {
	private static final String TAG = "Nature/ConfigActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "Not showing config activity because debug is not enabled.");
		finish();
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.appconfig);
		// With false, defaults are applied only if they have not been applied before.
		PreferenceManager.setDefaultValues(this, R.xml.appconfig, false);
	}
}
