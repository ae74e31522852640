/*
 * Opens treasure screens of story 1 from the main map and sends faked GPS fixes. A fix close
 * enough logs the treasure: the test expects a found dialog, result code 203, a raised count in
 * the title and the story part's text. The story log opened from TreasureListActivity must show
 * the same count and part. Repeated finds must count each treasure once and never go past the
 * story's three parts.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import dk.zalvevan.dnature.logbook.TreasureListActivity;
import dk.zalvevan.dnature.userdata.UserDataDAL;

import helpers.ContentHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Treasure details from the map ("TreasureId") and a story's log ("STORYID"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreasureDetailsTest {
	/**
	 * Indexed by treasure id, so row 0 is empty and rows 1 to 3 hold the latitude and longitude
	 * that find() reports, exactly on each treasure.
	 */
	private static final double[][] TREASURES = { {}, { 55.0575, 10.6250 }, { 55.0905, 10.2480 }, { 55.0850, 10.2600 } };
	private static final String PART1 = "The pirate hid his treasure by the sound.";

	/** Opens a treasure of story 1 from the map and walks to it; returns its screen. */
	private static TreasureDetailsActivity find(DNatureActivity main, int treasureId) {
		ContentHelper.openTreasureDetails(main, treasureId);
		TreasureDetailsActivity t = DetailsRunner.next(main, TreasureDetailsActivity.class);
		// The fix is sent after the screen is open, so the screen sees the player arrive at the
		// treasure.
		Sensors.fix(TREASURES[treasureId][0], TREASURES[treasureId][1]);
		return t;
	}

	private static String title(TreasureDetailsActivity t) {
		return ((TextView) t.findViewById(R.id.poi_titleLabel)).getText().toString();
	}

	@Test
	public void treasureInRangeIsLoggedShowsItsPartAndReturns203() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		ContentHelper.openTreasureDetails(main, 1);
		TreasureDetailsActivity t = DetailsRunner.next(main, TreasureDetailsActivity.class);
		assertEquals("The pirate's treasure 0/3", title(t));
		// 0.0045 degrees north of treasure 1 is about 500 m, too far to log it; only the distance
		// label is checked here.
		Sensors.fix(55.0620, 10.6250);
		assertEquals(ContentHelper.formatDist(DetailsRunner.distance(55.0620, 10.6250, 55.0575, 10.6250)),
				((TextView) t.findViewById(R.id.poi_distanceLabel)).getText().toString());
		// The layout's buttons call viewClicked.
		t.findViewById(R.id.poi_detail_bigmap).performClick();
		t.findViewById(R.id.poi_takePictureButton).performClick();

		// 0.0001 degrees of longitude at latitude 55 is about 6.4 m, close enough to log the
		// treasure.
		Sensors.fix(55.0575, 10.6251);
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(found.isShowing());
		assertTrue(AppRunner.texts(found.getWindow().getDecorView()).contains(t.getString(R.string.treasureFoundTitle)));
		assertEquals(203, shadowOf(t).getResultCode());
		assertEquals("The pirate's treasure 1/3", title(t));
		assertEquals(PART1, ((TextView) t.findViewById(R.id.poi_descriptionLabel)).getText().toString().trim());
		found.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRunner.idle(200);
		// Hands 203 with no data intent to the main screen; the test only needs this not to throw.
		shadowOf(main).receiveResult(t.getIntent(), 203, null);
		AppRunner.idle(200);
	}

	@Test
	public void storyLogShowsThePartsFound() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		find(main, 1);
		TreasureListActivity list = Robolectric.buildActivity(TreasureListActivity.class).setup().get();
		ListView stories = list.getListView();
		// Clicks the first story row as a user would, which starts the log for story 1.
		stories.performItemClick(stories.getChildAt(0), 0, stories.getItemIdAtPosition(0));
		TreasureDetailsActivity log = DetailsRunner.next(list, TreasureDetailsActivity.class);
		assertEquals(1, log.getIntent().getIntExtra("STORYID", 0));
		assertEquals("The pirate's treasure 1/3", title(log));
		assertEquals(PART1, ((TextView) log.findViewById(R.id.poi_descriptionLabel)).getText().toString().trim());
	}

	@Test
	public void aTreasureCountsOnceAndTheCountStaysWithinTheParts() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		find(main, 1);
		// Finding treasure 1 a second time leaves the count at 1/3.
		assertEquals("The pirate's treasure 1/3", title(find(main, 1)));
		find(main, 2);
		assertEquals("The pirate's treasure 3/3", title(find(main, 3)));
		// After treasures 1, 2 and 3, finding 1 again keeps 3/3 rather than going past the number
		// of parts.
		assertEquals("The pirate's treasure 3/3", title(find(main, 1)));
		// Each treasure is stored once, in the order 1, 2, 3.
		assertEquals(List.of(1, 2, 3), new UserDataDAL(main).getTreasuresFoundIds());
	}
}
