/*
 * Waits 1.5 seconds, then asks VersionCheckHelper whether an app update is needed; only its
 * no-update callback leads on, starting DNatureActivity and closing this activity.
 */
package dk.oblarel.sydfyn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import helpers.VersionCheckHelper;

public class SplashActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for an app update after a short delay
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				checkForAppUpdate();
			}
		}, 1500);

	}
	
	private void startup(String dblatest, boolean needupdate) {
		Intent intent = new Intent(this, DNatureActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so pressing Back in DNatureActivity
		// does not return here.
		finish();
	}
	
	private void checkForAppUpdate() {
		VersionCheckHelper.checkVersion(this, new VersionCheckHelper.OnVersionReceived() {
			
			@Override
			public void onNoUpdate() {
				startup(null, false);
			}
			
			@Override
			public void onNeedUpdate() {
			}
		});
	} 
	
}
