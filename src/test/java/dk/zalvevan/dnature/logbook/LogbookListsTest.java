/*
 * Tests the three logbook list screens (check-ins, quiz log and treasure log) under Robolectric.
 * Each test downloads content, writes user data through the UserDataDAL field, and only then
 * starts its screen. The start helper also drains the main looper, so work the screen posts while
 * starting has run before any row is read. Rows are looked up by their text1 title and by how
 * often that title has occurred, never by position, so the order of rows in a list is not
 * asserted. Tapping a row goes through the list's item-click path, and the activity this starts is
 * checked.
 */
package dk.zalvevan.dnature.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import dk.oblarel.sydfyn.AppRunner;
import dk.oblarel.sydfyn.PoiDetailsActivity;
import dk.oblarel.sydfyn.R;
import dk.oblarel.sydfyn.TreasureDetailsActivity;
import dk.zalvevan.dnature.userdata.UserDataDAL;

/** The logbook lists, started by intent on the downloaded sample content and user data the app writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogbookListsTest {
	/**
	 * Robolectric gives each test a fresh Application and JUnit a new instance of this class, so
	 * these fields and the data written through them are not shared between tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final UserDataDAL user = new UserDataDAL(app);
	/** SQLite's CURRENT_DATE, the date a check-in gets when it is written. */
	private final String today = LocalDate.now(ZoneOffset.UTC).toString();

	@Test
	public void checkinsListShowsEachPoiWithItsOwnDateAndLayerIconAndOpensItsDetails() throws Exception {
		AppRunner.download(app);
		user.poiCheckIn(6);
		user.poiCheckIn(2);
		// Only POI 6's check-in gets the old date, which is how the two rows are told apart: the
		// 2024-05-01 row must be Svendborg Harbour and the row with today's date Svendborg Sound.
		backdate(6, "2024-05-01");
		Activity a = start(CheckinsListActivity.class);
		ListView list = a.findViewById(android.R.id.list);
		AppRunner.show("CheckinsListActivity", a.getWindow().getDecorView());
		assertEquals(2, list.getCount());
		assertRow(row(list, "Svendborg Harbour", 0), "2024-05-01", 4);
		assertRow(row(list, "Svendborg Sound", 0), today, 1);

		tap(list, row(list, "Svendborg Harbour", 0));
		// The services are bound between the tap and following its result, here and in the quiz
		// test, but not in the treasure test, which opens no POI details.
		AppRunner.bindServices();
		Activity details = AppRunner.follow(a);
		assertTrue(details instanceof PoiDetailsActivity);
		assertEquals("Svendborg Harbour", details.getTitle().toString());
	}

	@Test
	public void aPoiInTwoLayersShowsItsOwnDateInEachLayersRow() throws Exception {
		File extra = Files.createTempDirectory("content").toFile();
		// The extra SQL adds one more PoiLayer pair for POI 6, so the check-in list gives that POI
		// a row in each of its two layers.
		Files.writeString(new File(extra, "extra.sql").toPath(), "INSERT INTO PoiLayer VALUES (6,1);\n");
		AppRunner.download(app, "--content", extra.getPath());
		user.poiCheckIn(6);
		user.poiCheckIn(2);
		backdate(6, "2024-05-01");
		ListView list = start(CheckinsListActivity.class).findViewById(android.R.id.list);
		// Three rows from two check-ins: one for Svendborg Sound and two for Svendborg Harbour.
		assertEquals(3, list.getCount());
		assertRow(row(list, "Svendborg Sound", 0), today, 1);
		View first = row(list, "Svendborg Harbour", 0), second = row(list, "Svendborg Harbour", 1);
		assertEquals("2024-05-01", text(first, android.R.id.text2));
		assertEquals("2024-05-01", text(second, android.R.id.text2));
		// Both Harbour rows carry the backdated date because the date belongs to the POI's
		// check-in, not to a layer. Either pairing of icons 1 and 4 passes, since the order of the
		// two rows is left open.
		assertTrue(iconIs(first, 1) && iconIs(second, 4) || iconIs(first, 4) && iconIs(second, 1));
	}

	@Test
	public void quizLogShowsTheLatestTryOfEachPoiAndOpensItsDetails() throws Exception {
		AppRunner.download(app);
		// POI 1 is logged twice. Its single row must show the later try (3 correct), so three
		// entries give only two rows.
		user.quizLog(6, 1);
		user.quizLog(1, 2);
		user.quizLog(1, 3);
		Activity a = start(QuizLogListActivity.class);
		ListView list = a.findViewById(android.R.id.list);
		AppRunner.show("QuizLogListActivity", a.getWindow().getDecorView());
		assertEquals(2, list.getCount());
		assertRow(row(list, "Christiansminde Beach", 0), a.getString(R.string.QuizCorrectAnswersText, 3), 1);
		assertRow(row(list, "Svendborg Harbour", 0), a.getString(R.string.QuizCorrectAnswersText, 1), 4);

		tap(list, row(list, "Christiansminde Beach", 0));
		AppRunner.bindServices();
		Activity details = AppRunner.follow(a);
		assertTrue(details instanceof PoiDetailsActivity);
		assertEquals("Christiansminde Beach", details.getTitle().toString());
	}

	@Test
	public void treasureLogCountsEachStorysFindsAndOpensThatStorysLog() throws Exception {
		AppRunner.download(app);
		// The second argument groups finds by story: story 1 gets two finds (the last two calls)
		// and story 2 gets one, which is why its rows read 2 and 1.
		user.treasureLog(4, 2);
		user.treasureLog(1, 1);
		user.treasureLog(2, 1);
		Activity a = start(TreasureListActivity.class);
		ListView list = a.findViewById(android.R.id.list);
		AppRunner.show("TreasureListActivity", a.getWindow().getDecorView());
		assertEquals(2, list.getCount());
		assertRow(row(list, "The skipper's chest", 0), a.getString(R.string.TreasureLogFoundCount, 1), 94);
		assertRow(row(list, "The pirate's treasure", 0), a.getString(R.string.TreasureLogFoundCount, 2), 93);

		tap(list, row(list, "The pirate's treasure", 0));
		Activity log = AppRunner.follow(a);
		assertTrue(log instanceof TreasureDetailsActivity);
		// Story 1 is the one whose row showed two finds, so the tap must hand its id on under the
		// STORYID extra.
		assertEquals(1, log.getIntent().getIntExtra("STORYID", 0));
		assertEquals("The pirate's treasure 2/3", text(log.getWindow().getDecorView(), R.id.poi_titleLabel));
	}

	/**
	 * Rewrites a check-in that already exists, so a test calls it after the poiCheckIn it changes;
	 * with no matching row the UPDATE changes nothing. It closes the database handle it took from
	 * the DAL.
	 */
	private void backdate(int poiId, String date) {
		// A check-in made on an earlier day: the date the app's own insert would then have written.
		android.database.sqlite.SQLiteDatabase db = user.getDb();
		db.execSQL("UPDATE UserPoiCheckIn SET CheckInDate = ? WHERE PoiId = ?", new Object[] { date, poiId });
		db.close();
	}

	private <T extends Activity> T start(Class<T> c) {
		// setup() takes the activity through create, start and resume, so its list is attached
		// before the looper is drained.
		T a = Robolectric.buildActivity(c, new Intent(app, c)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The n-th row (from 0) whose title is name. */
	private static View row(ListView list, String name, int n) {
		// Only the child views laid out now are searched, not every adapter item. n is decremented
		// only on a title match, so n = 1 skips the first "Svendborg Harbour" and returns the
		// second. Without enough matches, an AssertionError lists the texts that are shown.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (name.equals(text(v, android.R.id.text1)) && n-- == 0) return v;
		}
		throw new AssertionError("no row " + name + " in " + AppRunner.texts(list));
	}

	private static String text(View v, int id) {
		// A row without a view of that id gives null here, and the getText call then fails with a
		// NullPointerException.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, View row) {
		// Position and item id are taken from the list itself, so the activity's item-click
		// listener gets the same arguments a real tap would give it.
		int p = list.getPositionForView(row);
		list.performItemClick(row, p, list.getItemIdAtPosition(p));
	}

	private static void assertRow(View row, String text2, int iconImageId) throws Exception {
		assertEquals(text2, text(row, android.R.id.text2));
		assertTrue("icon " + iconImageId, iconIs(row, iconImageId));
	}

	private static boolean iconIs(View row, int imageId) throws Exception {
		return DownloadedContent.shows(row.findViewById(android.R.id.icon), imageId);
	}
}
