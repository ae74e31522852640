/*
 * Exercises the POI details screen opened from the map screen. The first test walks POI 1's screen
 * through its labels, map, distance and compass arrow, contact buttons, big-map toggle and related
 * list. The second checks which contact buttons hide for empty fields, and that a screen started
 * without a PoiId ignores location fixes. The third taps the map-area marker on the small map and
 * expects nothing to happen. Each test starts the app, opens the details through ContentHelper and
 * takes the started screen from DetailsRunner.
 */
package dk.oblarel.sydfyn;

import static dk.oblarel.sydfyn.DetailsRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.MapView;

import helpers.ContentHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** POI details as the map, the list and related POIs open them ("PoiId"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiDetailsTest {
	@Test
	public void showsPoiWithRelatedPoisMapDistanceArrowAndContacts() throws Exception {
		// The device is set up with a rotation-vector sensor, which the compass part of this test
		// then feeds through Sensors.rotation.
		Sensors.device(Sensor.TYPE_ROTATION_VECTOR);
		DNatureActivity main = MainScreen.firstStart();
		ContentHelper.openPoiDetails(main, 1);
		PoiDetailsActivity poi = DetailsRunner.next(main, PoiDetailsActivity.class);
		assertEquals("Christiansminde Beach", text(poi, R.id.poi_titleLabel));
		assertEquals("Latitude: 55.0565 Longitude: 10.6395", text(poi, R.id.poi_locationLabel));
		assertEquals("Child-friendly beach with a jetty and woods behind.", text(poi, R.id.poi_descriptionLabel));
		assertEquals(3, ((GridLayout) poi.findViewById(R.id.poi_facilities_layout)).getChildCount());
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poi_galleryButton).getVisibility());
		// The map shows the POI and its related POIs.
		List<String> onMap = AppRunner.texts(poi.findViewById(R.id.detailsMap));
		// The list of texts is passed as the message, so a failure prints what the map did show.
		assertTrue(onMap.toString(), onMap.containsAll(List.of("Christiansminde Beach", "Svendborg Sound", "Svendborg Harbour")));

		// Distance and arrow follow the location and the compass.
		Sensors.fix(55.0600, 10.6395);
		// The expected text comes from the same distance and format helpers, so the check covers
		// the screen's wiring rather than a fixed string.
		assertEquals(ContentHelper.formatDist(DetailsRunner.distance(55.0600, 10.6395, 55.0565, 10.6395)),
				text(poi, R.id.poi_distanceLabel));
		assertEquals(90, DetailsRunner.arrowTurnNorthToEast((ImageView) poi.findViewById(R.id.poi_waypoint)));
		// Facing magnetic north, the arrow points to the POI due south, less the declination east.
		for (int n = 0; n < 8; n++) Sensors.rotation(0);
		// The declination is computed with the same geomagnetic model at run time, so the expected
		// angle holds whatever the current date; the one-degree tolerance absorbs rounding.
		float declination = new GeomagneticField(55.0600f, 10.6395f, 0, System.currentTimeMillis()).getDeclination();
		assertEquals(180 - declination, DetailsRunner.arrowAngle((ImageView) poi.findViewById(R.id.poi_waypoint)), 1);
		AppRunner.show("poi-details", poi.getWindow().getDecorView());

		// Each contact button sends its intent.
		poi.findViewById(R.id.poi_detail_address).performClick();
		// getNextStartedActivity removes the intent it returns, so each check below reads the one
		// started by the click just before it.
		assertEquals("google.navigation:q=55.0565,10.6395", shadowOf(poi).getNextStartedActivity().getDataString());
		poi.findViewById(R.id.poi_detail_mail).performClick();
		// The mail button starts a chooser; the mail intent itself is its EXTRA_INTENT, and the
		// scheme-specific part of that intent's data is the address.
		Intent mail = shadowOf(poi).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("strand@example.org", mail.getData().getSchemeSpecificPart());
		poi.findViewById(R.id.poi_detail_phone).performClick();
		Intent call = shadowOf(poi).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+4562000001", call.getDataString());
		poi.findViewById(R.id.poi_detail_url).performClick();
		assertEquals("http://example.org/strand", shadowOf(poi).getNextStartedActivity().getDataString());

		// The big-map toggle grows the map and shrinks it again.
		View map = poi.findViewById(R.id.mapContainer);
		int small = map.getHeight();
		poi.findViewById(R.id.poi_detail_bigmap).performClick();
		// The wait lets the map's resize run to its end before the height is read.
		AppRunner.idle(800);
		assertTrue(map.getHeight() > small);
		poi.findViewById(R.id.poi_detail_bigmap).performClick();
		AppRunner.idle(800);
		// The second tap must restore the exact first height, not just a smaller one.
		assertEquals(small, map.getHeight());

		// A tap on a related POI opens its details.
		ListView related = (ListView) poi.findViewById(R.id.poi_relatedPoiList);
		assertEquals(2, related.getCount());
		// Position 1 of the two related POIs is Svendborg Harbour, whose own details then list a
		// single related POI.
		related.performItemClick(related.getChildAt(1), 1, related.getItemIdAtPosition(1));
		PoiDetailsActivity harbour = DetailsRunner.next(poi, PoiDetailsActivity.class);
		assertEquals("Svendborg Harbour", text(harbour, R.id.poi_titleLabel));
		assertEquals(1, ((ListView) harbour.findViewById(R.id.poi_relatedPoiList)).getCount());
	}

	@Test
	public void contactButtonsAreHiddenWhereTheFieldIsEmpty() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		int[] buttons = { R.id.poi_detail_address, R.id.poi_detail_mail, R.id.poi_detail_phone, R.id.poi_detail_url };
		// POI 2: every contact field NULL; POI 4: only mail and web filled.
		ContentHelper.openPoiDetails(main, 2);
		PoiDetailsActivity none = DetailsRunner.next(main, PoiDetailsActivity.class);
		for (int b : buttons)
			assertEquals(View.GONE, none.findViewById(b).getVisibility());
		ContentHelper.openPoiDetails(main, 4);
		PoiDetailsActivity some = DetailsRunner.next(main, PoiDetailsActivity.class);
		// Same order as buttons: address, mail, phone, web. So for POI 4 only mail and web show.
		int[] expected = { View.GONE, View.VISIBLE, View.GONE, View.VISIBLE };
		for (int i = 0; i < buttons.length; i++)
			assertEquals(expected[i], some.findViewById(buttons[i]).getVisibility());
		// Without a PoiId the screen stays empty, also when a location arrives.
		PoiDetailsActivity empty = Robolectric.buildActivity(PoiDetailsActivity.class).setup().get();
		// Read before the fix, so any change the fix makes shows up as a mismatch.
		String distance = text(empty, R.id.poi_distanceLabel);
		Sensors.fix(55.0600, 10.6395);
		assertEquals(distance, text(empty, R.id.poi_distanceLabel));
	}

	@Test
	public void mapAreaMarkerInfoWindowTapIsIgnored() throws Exception {
		// The small map also shows the map-area marker that setMapOverlays draws; its info window does nothing.
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		ContentHelper.openPoiDetails(main, 1);
		PoiDetailsActivity poi = DetailsRunner.next(main, PoiDetailsActivity.class);
		// The small map's view is taken from its fragment so that the marker can be tapped on it.
		MapFragment fragment = (MapFragment) poi.getFragmentManager().findFragmentById(R.id.detailsMap);
		MainScreen.tapMarker((MapView) fragment.getView(), "Hent kortet Svendborg");
		assertFalse(poi.isFinishing());
		assertNull(shadowOf(poi).getNextStartedActivity());
	}
}
