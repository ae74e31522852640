/*
 * Checks how MapDownloader.setMapOverlays reacts to camera moves on two MBTiles maps, with map "1"
 * marked under MapsListActivity.CONFIG_KEY. A table of zooms is walked in rising order, and after
 * each move the test reads the first marker, both polygons and the first tile overlay through
 * MapProbe. It then checks that zooms outside the min and max levels are moved back. The Host
 * activity supplies levels 9 and 11, so each threshold can be seen between two neighbouring cases.
 */
package dk.oblarel.mapdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapProbe;
import com.androidmapsextensions.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import dk.oblarel.sydfyn.AppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MapDownloader's zoom rules: each overlay shows only above its min_zoom_* level; the zoom is kept in min/max. */
@RunWith(RobolectricTestRunner.class)
public class MapDownloaderZoomTest {
	/** Polygon and tile overlay levels 9 and 11 (the app's are 0, which turns those rules off). */
	public static class Host extends Activity {
		private Resources mResources;

		@Override
		public Resources getResources() {
			// Built once and cached, so every getResources call returns the same overridden
			// Resources.
			if (mResources == null)
				mResources = AppRunner.overriding(super.getResources(), Map.of(R.integer.min_zoom_polygon_level, 9, R.integer.min_zoom_tileoverlay_level, 11));
			return mResources;
		}
	}

	@Test
	public void overlaysShowAboveTheirLevelsAndZoomIsClamped() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		// Written before setMapOverlays runs, so the stored set is already in place when the
		// overlays are built.
		host.getSharedPreferences(MapsListActivity.class.toString(), 0).edit().putStringSet(MapsListActivity.CONFIG_KEY, Set.of("1")).commit();
		ArrayList<MapInformation> maps = new ArrayList<MapInformation>();
		maps.add(new MapInformation("1", "A", "", "http://x/1.mbtiles", null, "", "", "1", false, area(55.0), true));
		maps.add(new MapInformation("2", "B", "", "http://x/2.mbtiles", null, "", "", "1", false, area(56.0), true));
		GoogleMap map = new MapView(host, null).getExtendedMap();
		new MapDownloader(host, maps).setMapOverlays(map);

		// zoom, then whether the download marker, the polygons and the tile overlay show
		float[][] cases = { { 8f, 0, 0, 0 }, { 8.5f, 1, 0, 0 }, { 9f, 1, 0, 0 }, { 9.5f, 1, 1, 0 }, { 11f, 1, 1, 0 }, { 11.5f, 1, 1, 1 } };
		// Polygons appear at 9.5 but not at 9, and tiles at 11.5 but not at 11, so each level must
		// be strictly exceeded.
		for (float[] c : cases) {
			float zoom = move(map, c[0]);
			assertEquals("zoom " + c[0], c[0], zoom, 0.001f);
			assertEquals("marker at " + zoom, c[1] == 1, MapProbe.visible(map.getMarkers().get(0)));
			assertEquals("polygons at " + zoom, c[2] == 1, MapProbe.visible(MapProbe.polygons(map).get(0)) && MapProbe.visible(MapProbe.polygons(map).get(1)));
			assertEquals("tiles at " + zoom, c[3] == 1, MapProbe.visible(MapProbe.tileOverlays(map).get(0)));
		}
		// min_zoom_level 6 and max_zoom_level 18 compare whole levels; outside them the camera goes to level + 0.6.
		assertEquals(6.6f, move(map, 5.9f), 0.001f);
		// A zoom exactly at the minimum level is kept as it is, while 5.9 falls below it and
		// becomes 6.6.
		assertEquals(6f, move(map, 6f), 0.001f);
		assertEquals(18.9f, move(map, 18.9f), 0.001f);
		// At 19 the whole level is above 18, so the camera goes to 18.6, which is lower than the
		// 18.9 that was kept just before.
		assertEquals(18.6f, move(map, 19f), 0.001f);
	}

	private static float move(GoogleMap map, float zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55, 10), zoom));
		// Runs the tasks posted to the main looper, so the map's reaction to the move is done
		// before the zoom is read.
		shadowOf(Looper.getMainLooper()).idle();
		return MapProbe.camera(map).zoom;
	}

	private static List<LatLng> area(double south) {
		// The area is a 0.1 degree square with the given south edge, so maps at 55.0 and 56.0 lie
		// apart.
		return List.of(new LatLng(south + 0.1, 10.1), new LatLng(south + 0.1, 10), new LatLng(south, 10), new LatLng(south, 10.1));
	}
}
