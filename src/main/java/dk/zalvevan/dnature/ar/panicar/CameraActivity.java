package dk.zalvevan.dnature.ar.panicar;

import java.util.ArrayList;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the PanicAR CameraFragment full screen. The layer ids in the launching intent's
 * "LayerList" extra become the fragment's "LayerList" argument.
 */
public class CameraActivity extends Activity {
	public static final String EXTRA_LAYER_LIST = "LayerList";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a restart the fragment manager brings the fragment back by itself.
		if (savedInstanceState == null) {
			CameraFragment fragment = new CameraFragment();
			ArrayList<Integer> layerIds = getIntent().getIntegerArrayListExtra(EXTRA_LAYER_LIST);
			// Without the extra no arguments are set, so the fragment uses an empty layer list.
			if (layerIds != null) {
				Bundle args = new Bundle();
				args.putIntegerArrayList(EXTRA_LAYER_LIST, layerIds);
				fragment.setArguments(args);
			}
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
