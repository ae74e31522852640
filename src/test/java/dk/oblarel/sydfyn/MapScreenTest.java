/*
 * Tests the main screen's map against the sample content. The tests cover the default toggle
 * states, marker sets, camera and menu-opened toggle area, the row layout with two extra layers,
 * and which detail screens info-window taps start with which extras. They also check that toggling
 * keeps unaffected Marker objects and drops only that selection's markers, and which layer lists
 * reach ProximityService. MainScreen.serverArgs is static and read by the next start, so tests
 * that change it reset it in finally. Later starts pass NO_CHOOSER to skip the profile chooser.
 */
package dk.oblarel.sydfyn;

import static dk.oblarel.sydfyn.MainScreen.ids;
import static dk.oblarel.sydfyn.MainScreen.markers;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.graphics.drawable.*;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapProbe;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import dk.zalvevan.service.proximity.ProximityService;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The map: toggles, markers, camera, info-window taps, toggling, and what ProximityService is told. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstStartShowsTogglesMarkersAndCamera() throws Exception {
		DNatureActivity main = MainScreen.firstStart();
		GoogleMap map = MainScreen.map(main);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapProbe.mapType(map)); // google_map_type 0
		CameraPosition camera = MapProbe.camera(map);
		// The camera must start on these exact coordinates and zoom 10. The tolerance rules out
		// any drift.
		assertEquals(55.06, camera.target.latitude, 1e-9);
		assertEquals(10.45, camera.target.longitude, 1e-9);
		assertEquals(10f, camera.zoom, 0f);

		// No profile yet: the layers and categories marked DefaultSelected.
		assertEquals("Nature experiences+ Culture and history- Bird towers+", MainScreen.states(main, R.id.layersToggles));
		assertEquals("Hiking routes+ Cycle routes-", MainScreen.states(main, R.id.routesToggles));
		ToggleButton first = MainScreen.toggleRows(main, R.id.layersToggles).get(0).get(0);
		assertTrue(((StateListDrawable) first.getCompoundDrawables()[1]).getCurrent() instanceof BitmapDrawable);
		assertEquals(ids(1, 2, 3, 4, 9, 10), markers(main, 1).keySet()); // POI 5's window closed in 2019
		assertEquals(ids(1, 2, 4), markers(main, 2).keySet()); // start points of routes 1 and 3

		View toggles = MainScreen.fragment(main).getView().findViewById(R.id.toggleArea);
		// The toggle area exists but stays INVISIBLE until the openLayers menu item is clicked.
		assertEquals(View.INVISIBLE, toggles.getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_openLayers);
		AppRunner.idle(500);
		assertEquals(View.VISIBLE, toggles.getVisibility());
		AppRunner.show("map-with-toggles", main.getWindow().getDecorView());
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.065, 10.625), 12));
		AppRunner.idle(500);
		AppRunner.show("map-svendborg", main.getWindow().getDecorView());
	}

	@Test
	public void rowsHoldFourToggles() throws Exception {
		File extra = Files.createTempDirectory("content").toFile();
		// Adds two more layers, 4 and 5, and ties POIs 1 and 2 to them. That gives 3 sample layers
		// plus 2 = 5 toggles.
		Files.writeString(new File(extra, "extra.sql").toPath(),
				"INSERT INTO Layer VALUES (4,1,1,2,3,0,1,1),(5,2,4,5,6,0,1,1); INSERT INTO PoiLayer VALUES (1,4),(2,5);");
		MainScreen.serverArgs = new String[] { "--content", extra.getPath() };
		List<List<ToggleButton>> rows;
		try {
			rows = MainScreen.toggleRows(MainScreen.start(MainScreen.NO_CHOOSER), R.id.layersToggles);
		} finally {
			// Reset in finally so that a failed start does not leave the extra content for later
			// tests.
			MainScreen.serverArgs = new String[0];
		}
		// With at most four toggles to a row, 5 toggles fill one row of 4 and a second row of 1.
		assertEquals(2, rows.size());
		assertEquals(4, rows.get(0).size());
		assertEquals(1, rows.get(1).size());
	}

	@Test
	public void infoWindowTapsOpenPoiAndRouteDetails() throws Exception {
		DNatureActivity main = MainScreen.start(MainScreen.NO_CHOOSER);
		MainScreen.tapMarker(main, "Christiansminde Beach");
		Intent poi = shadowOf(main).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), poi.getComponent().getClassName());
		assertEquals(1, poi.getIntExtra("PoiId", 0));

		MainScreen.tapMarker(main, "The Fjord Trail");
		ShadowActivity.IntentForResult route = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RouteDetailsActivity.class.getName(), route.intent.getComponent().getClassName());
		assertEquals(DNatureActivity.ROUTE_DETAILS_REQUESTCODE, route.requestCode);
		assertEquals(3, route.intent.getIntExtra("RouteId", 0));
		// The route extras carry both the route id and the id of the tapped start point, here 3
		// and 4.
		assertEquals(4, route.intent.getIntExtra("RouteStartPointId", 0));
	}

	@Test
	public void togglingAddsAndRemovesOnlyThatSelectionsMarkers() throws Exception {
		DNatureActivity main = MainScreen.start(MainScreen.NO_CHOOSER);
		// POI 1's details show it on their own map with its related POIs 2 and 6 (layer 2, not shown here).
		helpers.ContentHelper.openPoiDetails(main, 1);
		DetailsRunner.next(main, PoiDetailsActivity.class).onBackPressed();
		// Snapshots taken before any toggle, keyed by id. The later checks compare them to the
		// very same Marker objects, not just the ids.
		Map<Integer, Marker> pois = markers(main, 1), starts = markers(main, 2);

		// Layer 1 has the id of the shown route category 1: its POIs stay, as do all route start points.
		MainScreen.toggle(main, "Culture and history");
		assertEquals(ids(1, 2, 3, 4, 6, 7, 8, 9, 10), markers(main, 1).keySet());
		// The entries must still match, so turning a layer on adds the new POIs without recreating
		// the markers already shown.
		assertTrue(markers(main, 1).entrySet().containsAll(pois.entrySet()));
		assertEquals(starts, markers(main, 2));

		MainScreen.toggle(main, "Bird towers");
		assertEquals(ids(1, 2, 3, 4, 6, 7, 8), markers(main, 1).keySet());
		// POI 9's old Marker must be gone from the map itself, not only from markerPoiRelation.
		assertFalse(MainScreen.map(main).getMarkers().contains(pois.get(9)));
		MainScreen.toggle(main, "Hiking routes");
		MainScreen.toggle(main, "Cycle routes");
		// With hiking now off and cycling now on, only start points 3 and 5 remain.
		assertEquals(ids(3, 5), markers(main, 2).keySet());
		assertSame(pois.get(1), markers(main, 1).get(1));
		// On the map: exactly the fragment's markers and the two map download markers.
		List<Marker> onMap = MainScreen.map(main).getMarkers();
		assertTrue(onMap.containsAll(GoogleMapLandscapeFragment.markerPoiRelation.keySet()));
		// The map holds exactly the fragment's markers plus two more, so no stale marker stays
		// behind.
		assertEquals(2 + GoogleMapLandscapeFragment.markerPoiRelation.size(), onMap.size());
	}

	@Test
	public void proximityServiceIsToldEverySelectedLayer() throws Exception {
		MainScreen.content(MainScreen.NO_CHOOSER);
		// What the service watches, by its messages: 3 sets the layer list, 4 drops layers, 5 clears.
		Set<Integer> watched = new TreeSet<Integer>();
		List<Integer> whats = new ArrayList<Integer>();
		// Stands in for the service's Messenger. Message 4 removes its layers from the watched
		// set. Any other message clears the set first, and message 3 then adds its list.
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				ArrayList<Integer> layers = m.getData().getIntegerArrayList(ProximityService.LAYER_ID_LIST);
				whats.add(m.what);
				if (m.what != 4) watched.clear();
				if (m.what == 3) watched.addAll(layers);
				if (m.what == 4) watched.removeAll(layers);
			}
		});
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Binding to ProximityService now yields this Messenger's binder, so the app's messages
		// reach the handler above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ProximityService.class),
				new ComponentName(app, ProximityService.class), service.getBinder());
		DNatureActivity main = MainScreen.launch();

		MainScreen.toggle(main, "Culture and history");
		// Turning on Culture and history sets the list to 1, 2, 3. Turning it off again leaves 1
		// and 3.
		assertEquals(ids(1, 2, 3), watched);
		MainScreen.toggle(main, "Culture and history");
		assertEquals(ids(1, 3), watched);

		// A profile whose layers are all on the map already: the list is cleared (5), and set again.
		whats.clear();
		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 4, 4);
		AppRunner.idle(300);
		ListView roles = ((AlertDialog) AppRunner.dialog()).getListView();
		assertEquals("Nature lover", roles.getAdapter().getItem(0).toString());
		roles.performItemClick(null, 0, 0);
		MainScreen.settle(main);
		// The first message after the profile is picked must be 5, the clear. The final set shows
		// that the list was sent again.
		assertEquals(5, (int) whats.get(0));
		assertEquals(ids(1, 3), watched);
	}
}
