/*
 * Drives DNatureActivity through its content download against the local content server that
 * AppRunner starts, then inspects the files dir, the stored LastDBUpdateString and the dialogs
 * Robolectric recorded. Each test binds the services before starting the activity. The update
 * tests first call seedDatabase, so the app finds an existing database stored as "old". Dialogs
 * are found by their text: shown looks at every dialog ever shown, showing only at one still
 * visible, and waitForDialog runs the looper until one appears. progressText and assertMapShows
 * read what the screens display.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dk.zalvevan.dnature.ar.ArActivity;

import helpers.ConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * DNatureActivity against the content server stand-in: first download, update (No / OK), and a
 * start without an answer from the server on a database that is already there.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
	/**
	 * The format of Image.Modified in the content database; images() parses it into milliseconds
	 * so that the tests can compare it with file modification times.
	 */
	private final SimpleDateFormat mModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Test
	public void firstStartDownloadsDatabaseAndImagesAndLoadsTheMap() throws Exception {
		// Without arguments the server serves its default content, and one already running with
		// the same arguments is reused.
		AppRunner.startServer();
		AppRunner.bindServices();
		DNatureActivity main = start();
		// This uses shown rather than showing, because the checking dialog may already have closed
		// by the time this runs.
		assertTrue(shown(main.getString(R.string.CheckingForUpdates)) != null);

		AlertDialog ask = waitForDialog(main.getString(R.string.DownloadMessageFirstTime));
		// The first-time question has no visible negative button, so the first download cannot be
		// declined.
		assertTrue(ask.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The same stamp the app fetches; the download counts as finished once the stored update
		// string equals it.
		String stamp = get("/GetDbDate.ashx?os=android&v=" + BuildConfig.VERSION_NAME);
		assertTrue(AppRunner.idleUntil(() -> stamp.equals(lastUpdate()), 30000));

		Map<String, Long> images = images();
		assertTrue(images.size() > 4);
		for (Map.Entry<String, Long> e : images.entrySet()) {
			File f = file(e.getKey() + ".png");
			assertTrue(f.getName(), f.length() > 0);
			// Each image file's modification time must equal its Image.Modified.
			assertEquals(f.getName(), (long) e.getValue(), f.lastModified());
		}
		// With n images the progress line ends as "100% - (n/n)", e.g. "100% - (7/7)" for seven.
		assertEquals("100% - (" + images.size() + "/" + images.size() + ")", progressText());
		assertMapShows(main, "Svendborg");
	}

	@Test
	public void firstDownloadThatGetsNoDatabaseSaysSoAndLetsGo() throws Exception {
		AppRunner.startServer();
		AppRunner.bindServices();
		DNatureActivity main = start();
		AlertDialog ask = waitForDialog(main.getString(R.string.DownloadMessageFirstTime));
		// The server stops after the question is shown but before OK, so the download gets no
		// answer.
		AppRunner.stopServer();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(100);
		// This is the wake lock taken by the download after OK; it must be released once the
		// download fails.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

		// After the failure the app shows the no-database message, and no dialog with the progress
		// bar may still be showing.
		AlertDialog none = waitForDialog(main.getString(R.string.no_db_dialog_message));
		assertFalse(lock.isHeld());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.findViewById(R.id.downloadProgressBar) != null && d.isShowing());
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(100);
		// OK on the no-database dialog closes the activity.
		assertTrue(main.isFinishing());
	}

	/** The AR-only build of the app: R.bool.AROnly is true. */
	public static class ArOnlyMain extends DNatureActivity {
		/**
		 * Built once on the first call and then reused, so every caller sees the same overriding
		 * Resources.
		 */
		private Resources mResources;

		@Override
		public Resources getResources() {
			if (mResources == null) mResources = AppRunner.overriding(super.getResources(), Map.of(R.bool.AROnly, true));
			return mResources;
		}
	}

	@Test
	public void arOnlyFirstDownloadOpensTheArViewOnTheDefaultLayers() throws Exception {
		AppRunner.startServer();
		AppRunner.bindServices();
		// This build has no starting intent, unlike start().
		DNatureActivity main = Robolectric.buildActivity(ArOnlyMain.class).setup().get();
		waitForDialog(main.getString(R.string.DownloadMessageFirstTime)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] ar = new Intent[1];
		assertTrue(AppRunner.idleUntil(() -> {
			// Each round drains every started intent and keeps the ArActivity one, because other
			// activities may be started before it.
			for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
				if (ArActivity.class.getName().equals(i.getComponent().getClassName())) ar[0] = i;
			return ar[0] != null;
		}, 30000));
		// The AR view must open on layers 1 and 3 exactly, in that order.
		assertEquals(List.of(1, 3), ar[0].getIntegerArrayListExtra("LayerList"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void updateNoKeepsTheContentAndOkFetchesOnlyNewerImages() throws Exception {
		// A fresh temporary folder, passed to the server as its --content folder.
		File content = Files.createTempDirectory("content").toFile();
		AppRunner.bindServices();
		// Seeding happens before extra.sql exists, so the device gets the content as it was before
		// the change.
		seedDatabase("--content", content.getPath());
		// Written after seeding, so the device's copy predates it: image 21 gets a Modified later
		// than its stored file, and map 1 gets a new name.
		Files.writeString(new File(content, "extra.sql").toPath(),
				"UPDATE Image SET Modified = '2030-01-01 12:00:00' WHERE Id = 21;\n"
				+ "UPDATE Map SET Name = 'Svendborg Syd' WHERE Id = 1;\n");

		DNatureActivity first = start();
		AlertDialog ask = waitForDialog(first.getString(R.string.DownloadMessageQuestion));
		// No keeps the old content, and the stored update string stays "old".
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertMapShows(first, "Svendborg");
		assertEquals("old", lastUpdate());

		// The stamp is still "old", so the second start asks again.
		DNatureActivity second = start();
		ask = waitForDialog(second.getString(R.string.DownloadMessageQuestion));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppRunner.idleUntil(() -> !"old".equals(lastUpdate()), 30000));
		// Image 21 is fetched again with the new Modified time, while 22.png keeps its seeded
		// "old" bytes. The progress counts only the one newer image, giving "1/1".
		assertEquals(mModified.parse("2030-01-01 12:00:00").getTime(), file("21.png").lastModified());
		assertNotEquals("old", new String(Files.readAllBytes(file("21.png").toPath()), StandardCharsets.ISO_8859_1));
		assertEquals("old", new String(Files.readAllBytes(file("22.png").toPath()), StandardCharsets.ISO_8859_1));
		assertEquals("100% - (1/1)", progressText());
		assertMapShows(second, "Svendborg Syd");
		// The old content's map area marker, drawn while the dialog was open, is gone.
		assertFalse(AppRunner.texts(second.getWindow().getDecorView()).contains(second.getString(R.string.map_download_text, "Svendborg")));
	}

	@Test
	public void updateWithoutChangedImagesLoadsTheNewContent() throws Exception {
		// A folder of its own, so the content from the other update test does not carry over.
		File content = Files.createTempDirectory("content").toFile();
		AppRunner.bindServices();
		seedDatabase("--content", content.getPath());
		DNatureActivity old = start();
		waitForDialog(old.getString(R.string.DownloadMessageQuestion)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The provider now reads the old file.
		assertMapShows(old, "Svendborg");

		// The content edited in place, as its editor would: the same statements, a map and a POI renamed.
		String sql = Files.readString(new File("stubs/contentserver/content/content.sql").toPath());
		// Only names change and no image does, so the update must load new content without
		// fetching images.
		Files.writeString(new File(content, "content.sql").toPath(), sql.replace("(1,'Svendborg',", "(1,'Svendborg Syd',")
				.replace("'Christiansminde Beach'", "'Christiansminde Bay'"));
		DNatureActivity main = start();
		waitForDialog(main.getString(R.string.DownloadMessageQuestion)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppRunner.idleUntil(() -> !"old".equals(lastUpdate()), 30000));
		assertMapShows(main, "Svendborg Syd");
		// The map was drawn from the old file while the dialog was open; now its markers are the new content's.
		java.util.function.Supplier<List<String>> titles = () -> MainScreen.map(main).getMarkers().stream().map(m -> m.getTitle()).toList();
		// The current titles serve as the failure message.
		assertTrue(titles.get().toString(), AppRunner.idleUntil(() -> titles.get().contains("Christiansminde Bay"), 10000));
		assertFalse(titles.get().contains("Christiansminde Beach"));
	}

	@Test
	public void noAnswerWithADatabaseStartsOnIt() throws Exception {
		AppRunner.bindServices();
		seedDatabase();
		// The database is seeded from the running server, which is then stopped so this start gets
		// no answer.
		AppRunner.stopServer();
		DNatureActivity main = start();
		assertMapShows(main, "Svendborg");
		assertFalse(main.isFinishing());
		// Neither the no-database message nor the update question may ever have been shown.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(texts(d).contains(main.getString(R.string.no_db_dialog_message)));
			assertFalse(texts(d).contains(main.getString(R.string.DownloadMessageQuestion)));
		}
	}

	/** DNatureActivity as SplashActivity starts it. */
	private static DNatureActivity start() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DNatureActivity.class);
		return Robolectric.buildActivity(DNatureActivity.class, i).setup().get();
	}

	/**
	 * A device that has the database and every image of the server (started with these arguments),
	 * the images as "old" files of their Modified time, stored under an older update string.
	 */
	private void seedDatabase(String... serverArgs) throws Exception {
		// This fetches the database and every image over the same requests the app uses.
		AppRunner.download(RuntimeEnvironment.getApplication(), serverArgs);
		for (Map.Entry<String, Long> e : images().entrySet()) {
			File f = file(e.getKey() + ".png");
			// The content "old" lets the update tests tell refetched files from kept ones.
			Files.writeString(f.toPath(), "old");
			// The modification time is set to Image.Modified, as after a real download; the first
			// test checks the same equality.
			f.setLastModified(e.getValue());
		}
		// The tests wait for this value to change to detect a finished update.
		ConfigHelper.setConfiguration(RuntimeEnvironment.getApplication(), "LastDBUpdateString", "old");
	}

	/** Image.Id -> Image.Modified in ms, read from the downloaded database. */
	private Map<String, Long> images() throws Exception {
		Map<String, Long> out = new HashMap<String, Long>();
		// The database is opened read-only and closed in finally even if a date fails to parse.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file("downloadeddb.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT Id, Modified FROM Image", null)) {
			while (c.moveToNext()) out.put(c.getString(0), mModified.parse(c.getString(1)).getTime());
		} finally {
			db.close();
		}
		return out;
	}

	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	private static String lastUpdate() {
		// This returns "" when nothing is stored.
		return ConfigHelper.getConfiguration(RuntimeEnvironment.getApplication(), "LastDBUpdateString", "");
	}

	private static String get(String path) throws Exception {
		// The base URL comes from the same string resource the app uses.
		try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.dnature_server_url) + path).openStream()) {
			// The answer is trimmed so that a trailing line break does not spoil the comparison
			// with the stored string.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	private static java.util.List<String> texts(Dialog d) {
		return AppRunner.texts(d.getWindow().getDecorView());
	}

	/** The showing dialog with this message, once it is there (other dialogs may show on top of it). */
	private static AlertDialog waitForDialog(String message) {
		// The message serves as the assertion text, and the wait lasts at most 10000 ms of real
		// time.
		assertTrue(message, AppRunner.idleUntil(() -> showing(message) != null, 10000));
		// The dialog is expected to be an AlertDialog, because callers press its buttons.
		return (AlertDialog) showing(message);
	}

	private static Dialog showing(String message) {
		Dialog d = shown(message);
		return d != null && d.isShowing() ? d : null;
	}

	/** The last dialog shown with this message, still showing or not. */
	private static Dialog shown(String message) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The loop does not stop at a match, so the last shown dialog with the message wins.
			if (texts(d).contains(message)) found = d;
		}
		return found;
	}

	/** The text of the download dialog's progress line. */
	private static String progressText() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only the download dialog has this view, and the first dialog that has it is used.
			TextView t = d.findViewById(R.id.download_progress_textview);
			if (t != null) return t.getText().toString();
		}
		return null;
	}

	/** The map screen shows the download marker of the named map area, read from the content. */
	private static void assertMapShows(Activity main, String mapName) {
		// The label is the map area marker text formatted with the map name, e.g. "Svendborg".
		String label = main.getString(R.string.map_download_text, mapName);
		assertTrue(label, AppRunner.idleUntil(() -> AppRunner.texts(main.getWindow().getDecorView()).contains(label), 10000));
	}
}
