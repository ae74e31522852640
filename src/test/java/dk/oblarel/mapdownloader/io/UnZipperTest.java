/*
 * Writes a zip into the Robolectric app's files dir, runs UnZipper on it and checks the result it
 * reports to its observer, the extracted file and what is left of the archive. Both tests share
 * the files dir and the map with id "7", so the archive is 7.zip and the target is 7/newmap.
 * unzip() registers the observer before it starts the work, then runs the main looper until a
 * result arrives.
 */
package dk.oblarel.mapdownloader.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dk.oblarel.mapdownloader.MapInformation;
import dk.oblarel.sydfyn.AppRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UnZipper: <mapId>.zip with z/x/y.png entries goes to <mapId>/newmap/; a broken zip reports RESULT_FAILED. */
@RunWith(RobolectricTestRunner.class)
public class UnZipperTest {
	/**
	 * The UnZipper gets this path as its base directory, and both the archive and the expected
	 * output are built under it.
	 */
	private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
	/**
	 * The file names in these tests depend only on the first argument, the id "7".
	 */
	private final MapInformation map = new MapInformation("7", "Test", "", "http://x/7.zip", null, "", "", "1", false);

	@Test
	public void tilesGoToTheMapsNewmapFolder() throws Exception {
		// The bytes are arbitrary; they are compared byte for byte after extraction.
		byte[] png = { 1, 2, 3 };
		// Closing the stream finishes the zip archive before unzip() reads it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "7.zip")))) {
			zip.putNextEntry(new ZipEntry("11/1082/646.png"));
			zip.write(png);
		}
		assertEquals(MapDownloadResult.RESULT_OK, unzip());
		assertArrayEquals(png, Files.readAllBytes(new File(dir, "7/newmap/11/1082/646.png").toPath()));
		// A successful unzip also removes the archive.
		assertFalse(new File(dir, "7.zip").exists());
	}

	@Test
	public void brokenZipFails() throws Exception {
		// A plain text file with the archive's name, not a zip.
		Files.writeString(new File(dir, "7.zip").toPath(), "not found\n");
		assertEquals(MapDownloadResult.RESULT_FAILED, unzip());
		assertFalse(new File(dir, "7/newmap/11").exists());
	}

	private int unzip() {
		// A one-element array, because the lambda can only capture effectively final locals but
		// must hand the result back.
		final MapDownloadResult[] result = new MapDownloadResult[1];
		UnZipper unZipper = new UnZipper(map, dir.getPath());
		// The observer is added before unzip() is called, so a result reported at any point after
		// the call is caught.
		unZipper.addObserver((o, data) -> result[0] = (MapDownloadResult) data);
		unZipper.unzip();
		// This runs the main looper with real pauses for background work for up to 5000 ms, and
		// fails if no result has arrived by then.
		assertTrue(AppRunner.idleUntil(() -> result[0] != null, 5000));
		return result[0].getResult();
	}
}
