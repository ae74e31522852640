/*
 * Starts CameraActivity with layers 1 and 3 in "LayerList", gives it a GPS fix and walks its view
 * tree. The walk collects every view tagged with a ResolvedPoi and the PARRadarView. The test
 * checks the label count, the first label's title and the radar's range. It then checks that
 * clicking a label opens PoiDetailsActivity for that POI.
 */
package dk.zalvevan.dnature.ar.panicar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dopanic.panicarkit.lib.PARRadarView;

import dk.oblarel.sydfyn.AppRunner;
import dk.oblarel.sydfyn.MainScreen;
import dk.oblarel.sydfyn.PoiDetailsActivity;
import dk.oblarel.sydfyn.R;
import dk.oblarel.sydfyn.Sensors;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanicArViewTest {
	@Test
	public void showsALabelPerPoiOfTheChosenLayersAndATapOpensItsDetails() throws Exception {
		Sensors.device();
		MainScreen.firstStart();
		// The intent the map's AR button sends when UsePanicAr is true: the selected layers 1 and 3.
		Intent i = new Intent().putIntegerArrayListExtra("LayerList", new ArrayList<Integer>(List.of(1, 3)));
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, i).setup().get();
		Sensors.fix(55.0562, 10.6395);
		View root = camera.getWindow().getDecorView();
		AppRunner.show("ar-CameraActivity", root);

		List<View> labels = new ArrayList<View>();
		PARRadarView radar = find(root, labels);
		// Layers 1 and 3 hold six open POIs.
		assertEquals(6, labels.size()); // not POI 5: closed
		TextView title = (TextView) labels.get(0).findViewById(android.R.id.text1);
		assertEquals("Christiansminde Beach", title.getText().toString());
		// radarRange is read by reflection; 5000 matches the 5 km limit.
		assertEquals(5000f, ReflectionHelpers.<Float>getField(radar, "radarRange"), 0f);

		labels.get(0).performClick();
		Intent tapped = shadowOf(camera).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(1, tapped.getIntExtra("PoiId", 0));
	}

	/** Collects the label views (tagged with their POI) and returns the radar. */
	private static PARRadarView find(View v, List<View> labels) {
		// The search returns as soon as it meets the radar without looking inside it, so views
		// within the radar are never collected as labels.
		if (v instanceof PARRadarView) return (PARRadarView) v;
		PARRadarView radar = null;
		// Labels are gathered depth-first in child order, so labels.get(0) is the first tagged
		// view in the tree.
		if (v.getTag() instanceof dk.zalvevan.dnature.ar.ResolvedPoi) labels.add(v);
		if (v instanceof ViewGroup)
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
				PARRadarView r = find(((ViewGroup) v).getChildAt(n), labels);
				// If more than one child subtree holds a radar, the last one found is returned.
				if (r != null) radar = r;
			}
		return radar;
	}
}
