package dk.oblarel.sydfyn;

import android.app.Activity;

/**
 * Common base of the app's screens that extend Activity.
 */
public class DNatureBaseActivity extends Activity {
}
