package dk.oblarel.sydfyn;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the app's screens that extend FragmentActivity.
 */
public class DNatureBaseFragmentActivity extends FragmentActivity {
}
