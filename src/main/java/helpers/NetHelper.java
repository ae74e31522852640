/*
 * Reports whether a network is connected and reads the server address from resources.
 */
package helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dk.oblarel.sydfyn.R;

/**
 * NetHelper provides various network related features
 */
public abstract class NetHelper {
	private static final String TAG = "Nature/NetHelper";

	public static boolean isConnectedToInternet(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network means no connection; otherwise the active network's state decides.
		if (ni == null) {
			return false;
		} else {
			return ni.isConnected();
		}
	}

	public static String getServerUrl(Context c) {
		return c.getResources().getString(R.string.dnature_server_url);
	}
}
