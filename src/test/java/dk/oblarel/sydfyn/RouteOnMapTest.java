/*
 * Taps a route's marker on the main screen, builds the route details screen from the intent that
 * tap started for a result, and presses its poi_galleryButton, which must finish the details
 * screen with ROUTE_DETAILS_RESULTCODE. The result is then handed back to the main screen by hand.
 * The map is read through MapProbe to check the single polyline drawn, its points and colour, and
 * where the camera points.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapProbe;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** "Show on map" in route details returns 201 and the map draws that route (drawRoute). */
@RunWith(RobolectricTestRunner.class)
public class RouteOnMapTest {
	@Test
	public void showOnMapDrawsTheRoutesLine() throws Exception {
		DNatureActivity main = MainScreen.start(MainScreen.NO_CHOOSER);
		MainScreen.tapMarker(main, "The Fjord Trail");
		// The request holds the intent the marker tap started; the details screen is built from
		// it, and the same intent goes back with the result.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		Activity details = Robolectric.buildActivity(RouteDetailsActivity.class, request.intent).setup().get();
		AppRunner.idle(500);
		details.findViewById(R.id.poi_galleryButton).performClick();
		assertTrue(details.isFinishing());
		assertEquals(DNatureActivity.ROUTE_DETAILS_RESULTCODE, shadowOf(details).getResultCode());
		// Robolectric does not carry a finished activity's result back by itself, so receiveResult
		// runs the main screen's result handling with the request's intent, the code and the
		// result intent.
		shadowOf(main).receiveResult(request.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		AppRunner.idle(500);

		// Route 3's elements, in its category's stroke colour; the camera on the route.
		GoogleMap map = MainScreen.map(main);
		List<List<LatLng>> lines = MapProbe.polylines(map);
		assertEquals(1, lines.size());
		assertEquals(4, lines.get(0).size());
		assertEquals(55.0955, lines.get(0).get(0).latitude, 1e-9);
		assertEquals(10.2650, lines.get(0).get(3).longitude, 1e-9);
		assertEquals(Color.parseColor("#2E7D32"), MapProbe.polylineColor(map, 0));
		LatLng centre = MapProbe.camera(map).target;
		// The expected centre is the midpoint of the route's extreme points, e.g. (55.0955 +
		// 55.0820) / 2 = 55.08875 and (10.2440 + 10.2650) / 2 = 10.2545; the 0.002 tolerance
		// leaves room for how the camera is fitted.
		assertEquals((55.0955 + 55.0820) / 2, centre.latitude, 0.002);
		assertEquals((10.2440 + 10.2650) / 2, centre.longitude, 0.002);
	}
}
