package dk.zalvevan.dnature.ar.panicar;

import java.util.ArrayList;

import android.app.Activity;
import android.os.Bundle;

import dk.oblarel.sydfyn.IntentArgs;

/**
 * Hosts the PanicAR CameraFragment full screen. The layer ids in the launching intent's
 * "LayerList" extra become the fragment's "LayerList" argument.
 */
public class CameraActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a restart the fragment manager brings the fragment back by itself.
		if (savedInstanceState == null) {
			CameraFragment fragment = new CameraFragment();
			ArrayList<Integer> layerIds = getIntent().getIntegerArrayListExtra(IntentArgs.LAYERLIST);
			// Without the extra no arguments are set, so the fragment uses an empty layer list.
			if (layerIds != null) {
				Bundle args = new Bundle();
				args.putIntegerArrayList(IntentArgs.LAYERLIST, layerIds);
				fragment.setArguments(args);
			}
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
