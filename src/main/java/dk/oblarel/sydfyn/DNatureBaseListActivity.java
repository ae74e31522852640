package dk.oblarel.sydfyn;

import android.app.ListActivity;

/**
 * Common base of the app's screens that extend ListActivity.
 */
public class DNatureBaseListActivity extends ListActivity {
}
