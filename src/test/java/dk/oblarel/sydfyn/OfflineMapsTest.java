/*
 * Tests offline maps on the main screen: the downloadable areas in MapsListActivity, installing
 * and deleting them, a map flagged ForceDownload, and the map's area polygons and download
 * markers. It also covers the layer toggle and the zoom limits with cluster icons. Robolectric
 * only records startActivityForResult, so each test builds MapsListActivity from the recorded
 * intent, drives its dialogs through ok(), and hands the result back with receiveResult. Installed
 * maps are checked through offlineTiles(), which asks each MbTilesProvider overlay for the tile
 * under a point.
 */
package dk.oblarel.sydfyn;

import static dk.oblarel.sydfyn.MainScreen.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapProbe;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.TileOverlay;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import dk.oblarel.mapdownloader.MapsListActivity;
import dk.oblarel.mapdownloader.tileprovider.MbTilesProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Offline maps as the main screen joins them: the download manager, forced maps, map areas, zoom rules and clusters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapsTest {
	/**
	 * Centres of the two sample map areas, compared with assertNear's 0.02 degree tolerance.
	 */
	private static final LatLng SVENDBORG = new LatLng(55.06, 10.62);
	private static final LatLng FAABORG = new LatLng(55.10, 10.25);

	@Test
	public void managerDownloadsMapWithProgressAndMapZoomsToIt() throws Exception {
		DNatureActivity main = MainScreen.firstStart();
		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 3, 3);
		// Drawer item 3 opens the download manager for a result. The recorded intent is needed
		// both to build the list screen and to return its result.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		MapsListActivity list = Robolectric.buildActivity(MapsListActivity.class, started.intent).setup().get();
		assertEquals(List.of("Svendborg - 1 MB", "Faaborg - 1 MB"), AppRunner.texts(list.getListView()));

		tapRow(list, 0);
		// Entry 0 of dialogTexts is the dialog's title and entry 1 its message.
		assertEquals(list.getString(R.string.this_map_i_not_currently_installed_would_you_like_to_download_and_install_it), dialogTexts().get(1));
		ok();
		// While the download runs, a ProgressDialog naming the map is showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && AppRunner.texts(d.getWindow().getDecorView()).contains("Svendborg")));
		// The download is asynchronous. This polls for up to 10 seconds until the success message
		// appears.
		assertTrue(AppRunner.idleUntil(() -> dialogTexts().contains(list.getString(R.string.the_map_is_installed_successfully)), 10000));
		ok();
		// The installed file is named after the map's id, here 1.
		assertTrue(new File(main.getFilesDir(), "1.mbtiles").isFile());
		AppRunner.show("maps-manager", list.getWindow().getDecorView());

		list.onBackPressed();
		// Back from the list returns result code 100 with the id of the map just downloaded.
		assertEquals(100, shadowOf(list).getResultCode());
		assertEquals("1", shadowOf(list).getResultIntent().getStringExtra(MapsListActivity.DOWNLOADED_MAP_EXTRA));
		shadowOf(main).receiveResult(started.intent, 100, shadowOf(list).getResultIntent());
		AppRunner.idle(500);
		GoogleMap map = map(main);
		// After the result, the camera must centre on the installed area and zoom in past the
		// start zoom of 10.
		assertNear(SVENDBORG, MapProbe.camera(map).target);
		assertTrue(MapProbe.camera(map).zoom > 10);
		assertTrue(offlineTiles(map, SVENDBORG));
		AppRunner.show("map-installed-area", main.getWindow().getDecorView());
	}

	@Test
	public void deletingInstalledMapRemovesItsFile() throws Exception {
		DNatureActivity main = MainScreen.firstStart();
		// The deletion test starts with the first row's map installed, so tapping that row offers
		// deletion instead.
		install(main, 0);
		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 3, 3);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		MapsListActivity list = Robolectric.buildActivity(MapsListActivity.class, started.intent).setup().get();
		tapRow(list, 0);
		assertEquals(list.getString(R.string.this_map_is_already_installed_do_you_want_to_delete_it), dialogTexts().get(1));
		ok();
		File file = new File(main.getFilesDir(), "1.mbtiles");
		// Deletion is asynchronous, so this polls for up to 5 seconds for the file to go. Its id
		// must also be gone from the list's preferences.
		assertTrue(AppRunner.idleUntil(() -> !file.exists(), 5000));
		assertFalse(MapsListActivity.readSharedPreferences(main).contains("1"));

		list.onBackPressed();
		shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		AppRunner.idle(500);
		assertFalse(offlineTiles(map(main), SVENDBORG));
		// Once the map is deleted, its area offers a download again through the download marker.
		assertNotNull(marker(map(main), "Hent kortet Svendborg"));
	}

	@Test
	public void forcedMapAsksAtStartAndItsOkDownloadsIt() throws Exception {
		File content = Files.createTempDirectory("forced").toFile();
		// Flags map 2 for forced download. The dialog below names it Faaborg.
		Files.writeString(new File(content, "extra.sql").toPath(), "UPDATE Map SET ForceDownload = 1 WHERE Id = 2;\n");
		MainScreen.serverArgs = new String[] { "--content", content.getPath() };
		DNatureActivity main;
		try {
			main = MainScreen.firstStart();
		} finally {
			MainScreen.serverArgs = new String[0];
		}
		AlertDialog forced = (AlertDialog) showing();
		assertEquals(List.of("Faaborg", main.getString(R.string.forcedownload_description), "OK"), dialogTexts());
		// The forced dialog has only OK and cannot be cancelled.
		assertFalse(shadowOf(forced).isCancelable());
		ok();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		MapsListActivity list = Robolectric.buildActivity(MapsListActivity.class, started.intent).setup().get();
		assertTrue(AppRunner.idleUntil(() -> dialogTexts().contains(list.getString(R.string.the_map_is_installed_successfully)), 10000));
		ok();
		// In the forced flow, the list finishes itself after the success dialog. The other tests
		// press back instead.
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		AppRunner.idle(500);
		assertNear(FAABORG, MapProbe.camera(map(main)).target);
		assertTrue(offlineTiles(map(main), FAABORG));
	}

	@Test
	public void mapAreaMarkerOpensManagerAndInstalledAreaShowsTilesThatToggleHides() throws Exception {
		DNatureActivity main = MainScreen.firstStart();
		GoogleMap map = map(main);
		// One polygon for each of the two map areas. Each area also has a download marker that
		// carries the size as its snippet.
		assertEquals(2, MapProbe.polygons(map).size());
		Marker download = marker(map, "Hent kortet Faaborg");
		assertEquals("1 MB", download.getSnippet());

		// Tapping the marker's own view opens its info window. Tapping that window opens the
		// manager straight on the Faaborg dialog.
		find(main, "Hent kortet Faaborg").performClick();
		AppRunner.idle(200);
		View window = MapProbe.infoWindow(map);
		assertEquals(List.of("Hent kortet Faaborg", "1 MB"), AppRunner.texts(window));
		window.performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		MapsListActivity list = Robolectric.buildActivity(MapsListActivity.class, started.intent).setup().get();
		assertEquals("Faaborg", dialogTexts().get(0));
		ok();
		assertTrue(AppRunner.idleUntil(() -> dialogTexts().contains(list.getString(R.string.the_map_is_installed_successfully)), 10000));
		ok();
		shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		AppRunner.idle(500);
		// The area polygons stay after installing. Tiles for Faaborg are added on top.
		assertEquals(2, MapProbe.polygons(map).size());
		assertTrue(offlineTiles(map, FAABORG));

		View toggle = main.findViewById(R.id.map_layer_toggle);
		toggle.performClick();
		// The layer toggle removes every polygon and tile overlay at once. A second click brings
		// both back.
		assertEquals(0, MapProbe.polygons(map).size());
		assertEquals(0, MapProbe.tileOverlays(map).size());
		toggle.performClick();
		assertEquals(2, MapProbe.polygons(map).size());
		assertTrue(offlineTiles(map, FAABORG));
	}

	@Test
	public void zoomStaysInItsLimitsAndPoiClustersShowTheirCount() throws Exception {
		DNatureActivity main = MainScreen.firstStart();
		MainScreen.toggle(main, "Culture and history");
		GoogleMap map = map(main);
		List<String> counts = new ArrayList<String>();
		List<Bitmap> icons = new ArrayList<Bitmap>();
		ViewGroup view = (ViewGroup) main.findViewById(R.id.googleMapView);
		for (int i = 0; i < view.getChildCount(); i++) {
			View item = view.getChildAt(i);
			// Cluster views are the ones whose content description is all digits, namely the count
			// they stand for.
			if (item.getContentDescription() != null && item.getContentDescription().toString().matches("\\d+")) {
				counts.add(item.getContentDescription().toString());
				icons.add(((BitmapDrawable) ((ImageView) item.findViewById(android.R.id.icon)).getDrawable()).getBitmap());
			}
		}
		// Sorted, since the order of the map's child views is not relied on.
		assertEquals(List.of("4", "8"), counts.stream().sorted().toList());
		Bitmap background = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_cluster);
		// The count is drawn into each icon, so an icon differs from the bare cluster background
		// and from the icon with the other count.
		assertFalse(icons.get(0).sameAs(background));
		assertFalse(icons.get(0).sameAs(icons.get(1)));

		Marker download = marker(map, "Hent kortet Svendborg");
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(SVENDBORG, 4));
		AppRunner.idle(200);
		// A requested zoom of 4 is raised to 6.6 and zoom 20 is lowered to 18.6. The download
		// marker is hidden at the low zoom and visible at the high one.
		assertEquals(6.6f, MapProbe.camera(map).zoom, 0.01f);
		assertFalse(MapProbe.visible(download));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(SVENDBORG, 20));
		AppRunner.idle(200);
		assertEquals(18.6f, MapProbe.camera(map).zoom, 0.01f);
		assertTrue(MapProbe.visible(download));
	}

	/** Installs a map through the download manager, as job 1 does, and hands its result back. */
	static void install(DNatureActivity main, int row) {
		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 3, 3);
		// Same steps as the manager test: open the list, tap the row, OK, wait for success, OK,
		// back, and return the result to the main screen.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		MapsListActivity list = Robolectric.buildActivity(MapsListActivity.class, started.intent).setup().get();
		tapRow(list, row);
		ok();
		assertTrue(AppRunner.idleUntil(() -> dialogTexts().contains(list.getString(R.string.the_map_is_installed_successfully)), 10000));
		ok();
		list.onBackPressed();
		shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		AppRunner.idle(500);
	}

	static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			// Returns the first marker with that title, or null when the map has none.
			if (title.equals(m.getTitle())) return m;
		}
		return null;
	}

	/** The view the map shows for a marker, found by its title. */
	static View find(DNatureActivity main, String title) {
		ViewGroup view = (ViewGroup) main.findViewById(R.id.googleMapView);
		for (int i = 0; i < view.getChildCount(); i++) {
			// The map renders each marker as a child view whose content description is the
			// marker's title.
			if (title.equals(view.getChildAt(i).getContentDescription())) return view.getChildAt(i);
		}
		return null;
	}

	/** True when an offline overlay on the map serves the tile under the point at zoom 11. */
	static boolean offlineTiles(GoogleMap map, LatLng point) {
		// Standard XYZ tile numbering at zoom 11, with 2048 tiles per side. For Svendborg (55.06,
		// 10.62), x = 190.62 / 360 * 2048 ≈ 1084.4 → 1084 and y ≈ 0.316 * 2048 ≈ 647.2 → 647.
		int z = 11;
		int n = 1 << z;
		int x = (int) ((point.longitude + 180) / 360 * n);
		double lat = Math.toRadians(point.latitude);
		int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
		for (TileOverlay overlay : MapProbe.tileOverlays(map)) {
			TileProvider provider = MapProbe.tileProvider(overlay);
			// Only MbTilesProvider overlays count, and only if they return a real tile rather than
			// TileProvider.NO_TILE.
			if (provider instanceof MbTilesProvider && provider.getTile(x, y, z) != TileProvider.NO_TILE) return true;
		}
		return false;
	}

	static void assertNear(LatLng expected, LatLng actual) {
		assertEquals(expected.latitude, actual.latitude, 0.02);
		assertEquals(expected.longitude, actual.longitude, 0.02);
	}

	static void tapRow(MapsListActivity list, int row) {
		ListView lv = list.getListView();
		// The row's child view is passed so that the click acts like a tap on that visible row.
		lv.performItemClick(lv.getChildAt(row), row, row);
		AppRunner.idle(100);
	}

	/** The dialog shown last of those still showing, or null. */
	static Dialog showing() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog back, skipping dialogs that were dismissed.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	static List<String> dialogTexts() {
		// Empty when no dialog is showing, so the callers' contains checks can poll safely.
		return showing() == null ? List.of() : AppRunner.texts(showing().getWindow().getDecorView());
	}

	static void ok() {
		((AlertDialog) showing()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(100);
	}
}
