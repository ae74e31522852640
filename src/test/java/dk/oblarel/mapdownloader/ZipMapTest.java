/*
 * Follows one zip map from the download manager to the map. Map "2" is downloaded from the test
 * server, the install is confirmed, and the test waits for the success text. It then checks the
 * unpacked folder and the id in the activity's result. Last, it checks which tiles the overlay's
 * CombineTileProvider serves.
 */
package dk.oblarel.mapdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapProbe;
import com.androidmapsextensions.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import dk.oblarel.mapdownloader.tileprovider.CombineTileProvider;
import dk.oblarel.sydfyn.AppRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A map that is not MBTiles: downloaded as <mapId>.zip, unpacked by UnZipper, served by CombineTileProvider. */
@RunWith(RobolectricTestRunner.class)
public class ZipMapTest {
	@Test
	public void zipMapIsDownloadedUnpackedAndServedFromItsFolder() throws Exception {
		AppRunner.startServer();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		String server = host.getString(dk.oblarel.sydfyn.R.string.dnature_server_url);
		List<LatLng> area = List.of(new LatLng(55.13, 10.30), new LatLng(55.13, 10.20), new LatLng(55.07, 10.20), new LatLng(55.07, 10.30));
		ArrayList<MapInformation> maps = new ArrayList<MapInformation>();
		// The last argument is false, so this map goes the zip route rather than the MBTiles one.
		maps.add(new MapInformation("2", "Faaborg", "", server + "/maps/2.zip", null, "2024-05-01", "", "1", false, area, false));
		MapDownloader downloader = new MapDownloader(host, maps);

		downloader.OpenDownloadManagerWithMapInformation(maps.get(0));
		Activity list = AppRunner.follow(host);
		// Pressing the positive button of the latest dialog starts the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String installed = list.getString(R.string.the_map_is_installed_successfully);
		// Waits up to 10000 ms, since the download and unpacking run off the main thread.
		assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(installed), 10000));
		// UnZipper writes tiles to targetDirectory/<mapId>/newmap, which shows that the files
		// directory was the target.
		assertTrue(new File(host.getFilesDir(), "2/newmap").isDirectory());
		assertEquals("2", shadowOf(list).getResultIntent().getStringExtra(MapsListActivity.DOWNLOADED_MAP_EXTRA));

		GoogleMap map = new MapView(host, null).getExtendedMap();
		downloader.setMapOverlays(map);
		TileProvider provider = MapProbe.tileProvider(MapProbe.tileOverlays(map).get(0));
		assertTrue(provider instanceof CombineTileProvider);
		// The tile under the middle of the area at zoom 11, counted from the north as the map asks.
		assertNotSame(TileProvider.NO_TILE, provider.getTile(1082, 646, 11));
		// The row 2047 - 646 = 1401 is the south-counted row that MbTilesProvider would compute,
		// and here it gives NO_TILE, so this provider takes y as the map gives it.
		assertTrue(provider.getTile(1082, 2047 - 646, 11) == TileProvider.NO_TILE);
	}
}
