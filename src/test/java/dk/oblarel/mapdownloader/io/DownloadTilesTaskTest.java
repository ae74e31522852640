/*
 * Tests map downloads that run through MapsListActivity against AppRunner's local server. One test
 * lets the constructor download three zip maps, one of which fails, and waits for the list to
 * finish. The other two share downloadOne, which holds an MBTiles reply on a latch so that the
 * orientation lock and cancelling can be checked while the download is still running.
 */
package dk.oblarel.mapdownloader.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Looper;

import dk.oblarel.mapdownloader.MapDownloader;
import dk.oblarel.mapdownloader.MapInformation;
import dk.oblarel.mapdownloader.MapsListActivity;
import dk.oblarel.sydfyn.AppRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Map downloads as MapDownloader and the download manager start them: download-all, the orientation lock, cancel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTilesTaskTest {
	/** What a server sends for an MBTiles map: the manager only saves it. */
	private static final String MBTILES = "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\ntiles";
	private Activity host;
	private String server;

	private Activity start() throws Exception {
		AppRunner.startServer();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		server = host.getString(dk.oblarel.sydfyn.R.string.dnature_server_url);
		return host;
	}

	private MapInformation map(String id, String url, boolean mbTiles) {
		// Gives an empty area list, since these tests never draw the map.
		return new MapInformation(id, "Map " + id, "", url, null, "2024-05-01", "", "1", false, new ArrayList<>(), mbTiles);
	}

	/** Opens the download manager on one MBTiles map that the given server sends, and says yes to its download. */
	private Activity downloadOne(String url) throws Exception {
		start();
		ArrayList<MapInformation> maps = new ArrayList<MapInformation>();
		maps.add(map("1", url, true));
		new MapDownloader(host, maps).OpenDownloadManagerWithMapInformation(maps.get(0));
		// The download manager activity that MapDownloader started, where the dialogs and results
		// are found.
		Activity list = AppRunner.follow(host);
		AppRunner.pressOk();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void downloadAllUnpacksEachZipMapIntoItsOwnFolderAndEndsAlsoWhenOneFails() throws Exception {
		start();
		ArrayList<MapInformation> maps = new ArrayList<MapInformation>();
		maps.add(map("1", server + "/maps/1.zip", false));
		maps.add(map("9", server + "/maps/9.zip", false));
		maps.add(map("2", server + "/maps/2.zip", false));
		// Only the constructor is called, and no dialog is answered in this test, yet the activity
		// followed next is expected to finish by itself.
		new MapDownloader(host, maps, false, true);
		Activity list = AppRunner.follow(host);

		// Up to 20000 ms, because the three maps download and unpack in turn.
		assertTrue(AppRunner.idleUntil(list::isFinishing, 20000));
		// Svendborg's tiles lie in column 1084 at zoom 11, Faaborg's in 1082.
		assertTrue(new File(host.getFilesDir(), "1/newmap/11/1084").isDirectory());
		// Each zip lands in its own id folder, so map 1 holds none of map 2's columns.
		assertFalse(new File(host.getFilesDir(), "1/newmap/11/1082").exists());
		assertTrue(new File(host.getFilesDir(), "2/newmap/11/1082").isDirectory());
		// Only the two maps that installed are recorded, so map 9 is left out.
		assertEquals(Set.of("1", "2"), MapsListActivity.readSharedPreferences(host));
		// The batch's watcher has returned too.
		assertTrue(AppRunner.idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 5000));
	}

	@Test
	@Config(qualifiers = "land")
	public void downloadKeepsLandscapeUntilTheMapIsInstalled() throws Exception {
		CountDownLatch sent = new CountDownLatch(1);
		// The reply is tied to the latch, so the lock is checked while the download still waits on
		// countDown.
		Activity list = downloadOne(AppRunner.serve(sent, MBTILES));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, list.getRequestedOrientation());
		sent.countDown();

		String installed = list.getString(dk.oblarel.mapdownloader.R.string.the_map_is_installed_successfully);
		assertTrue(AppRunner.idleUntil(() -> AppRunner.dialog() != null && AppRunner.texts(AppRunner.dialog().getWindow().getDecorView()).contains(installed), 10000));
		// Once the installed text shows, the requested orientation is released again.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, list.getRequestedOrientation());
	}

	@Test
	public void cancelLeavesNoFileAndUnlocksTheScreen() throws Exception {
		CountDownLatch sent = new CountDownLatch(1);
		Activity list = downloadOne(AppRunner.serve(sent, MBTILES));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The negative button of the progress dialog cancels before the server has sent anything.
		progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The reply is released only after the cancel, so the test sees what happens to data that
		// arrives late.
		sent.countDown();

		AppRunner.idle(2000);
		assertFalse(progress.isShowing());
		// No 1.mbtiles file is left behind after the cancel.
		assertFalse(new File(host.getFilesDir(), "1.mbtiles").exists());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, list.getRequestedOrientation());
		// A cancelled map is not added to the stored set of installed maps.
		assertFalse(MapsListActivity.readSharedPreferences(host).contains("1"));
	}
}
