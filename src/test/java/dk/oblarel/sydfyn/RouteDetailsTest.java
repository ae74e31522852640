/*
 * Tests the route details screen opened for a route and a start point. open() asks ContentHelper
 * to open it from the map screen and takes the started screen. The first test checks the labels,
 * the single route line and the POI markers on the map. It also checks the distance and arrow to
 * start point 2, and the 201 result that the show-on-map button returns. The second checks the
 * time format on each side of an hour, and that start point 0 leaves the distance untouched.
 */
package dk.oblarel.sydfyn;

import static dk.oblarel.sydfyn.DetailsRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.widget.ImageView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;

import helpers.ContentHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Route details as the map and the list open them ("RouteId", "RouteStartPointId"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteDetailsTest {
	private static RouteDetailsActivity open(DNatureActivity main, int routeId, int startPointId) {
		ContentHelper.openRouteDetails(main, routeId, startPointId);
		return DetailsRunner.next(main, RouteDetailsActivity.class);
	}

	@Test
	public void showsRouteLineDistanceArrowAndShowOnMapReturns201() throws Exception {
		Sensors.device(Sensor.TYPE_ROTATION_VECTOR);
		DNatureActivity main = MainScreen.firstStart();
		RouteDetailsActivity route = open(main, 1, 2);
		assertEquals("The Sound Trail", text(route, R.id.poi_titleLabel));
		assertEquals("A walk along Svendborg Sound.", text(route, R.id.poi_descriptionLabel));
		assertEquals("Ca. 1 timer og 15 min.", text(route, R.id.poi_timeLabel));
		assertEquals("4,2 km", text(route, R.id.poi_totalDistanceLabel));
		// The map holds the route's line (its four elements) and a marker for each of its POIs.
		GoogleMap map = ((MapFragment) route.getFragmentManager().findFragmentById(R.id.detailsMap)).getExtendedMap();
		// The map's lines and markers are read by reflection from its fields named polylines and
		// markers, and the line's points from its options.
		List<Object> lines = ReflectionHelpers.getField(map, "polylines");
		assertEquals(1, lines.size());
		Object options = ReflectionHelpers.getField(lines.get(0), "options");
		assertEquals(4, ((List<?>) ReflectionHelpers.getField(options, "points")).size());
		List<String> titles = new ArrayList<String>();
		for (Marker m : ReflectionHelpers.<List<Marker>>getField(map, "markers")) titles.add(m.getTitle());
		assertTrue(titles.toString(), titles.containsAll(List.of("Christiansminde Beach", "Svendborg Sound")));

		// Distance and arrow to start point 2 (55.0560, 10.6400).
		Sensors.fix(55.0590, 10.6400);
		// The expected text comes from the same distance and format helpers, so the check follows
		// their formatting.
		assertEquals(ContentHelper.formatDist(DetailsRunner.distance(55.0590, 10.6400, 55.0560, 10.6400)),
				text(route, R.id.poi_distanceLabel));
		assertEquals(90, DetailsRunner.arrowTurnNorthToEast((ImageView) route.findViewById(R.id.poi_waypoint)));
		AppRunner.show("route-details", route.getWindow().getDecorView());

		// "Show on map" hands the route back to the map with 201.
		route.findViewById(R.id.poi_galleryButton).performClick();
		assertTrue(route.isFinishing());
		assertEquals(201, shadowOf(route).getResultCode());
		Intent back = shadowOf(route).getResultIntent();
		assertEquals(1, back.getIntExtra("RouteId", 0));
		// The result carries the route and start point the screen was opened with.
		assertEquals(2, back.getIntExtra("RouteStartPointId", 0));
		// The result goes back to the map screen as it would on return, and the idle lets the map
		// screen handle it.
		shadowOf(main).receiveResult(route.getIntent(), 201, back);
		AppRunner.idle(300);
	}

	@Test
	public void timeIsInMinutesUpToAnHourAndInHoursAndMinutesAbove() throws Exception {
		Sensors.device(Sensor.TYPE_ROTATION_VECTOR);
		DNatureActivity main = MainScreen.firstStart();
		// Route 4 takes under an hour and shows minutes only. Route 3 takes over an hour and shows
		// hours and minutes with a trailing full stop.
		assertEquals("Ca. 55 min", text(open(main, 4, 5), R.id.poi_timeLabel));
		assertEquals("Ca. 1 timer og 40 min.", text(open(main, 3, 4), R.id.poi_timeLabel));
		// Without a start point the map stays empty, and a location or compass reading changes nothing.
		RouteDetailsActivity none = open(main, 3, 0);
		String distance = text(none, R.id.poi_distanceLabel);
		Sensors.fix(55.0590, 10.6400);
		// A compass reading of 90 is fed as well, so neither the fix nor the compass may change
		// the label.
		Sensors.rotation(90);
		assertEquals(distance, text(none, R.id.poi_distanceLabel));
	}
}
