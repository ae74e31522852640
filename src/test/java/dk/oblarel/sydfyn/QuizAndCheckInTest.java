/*
 * Tests the quiz and check-in action bar items of the POI details screen. open() shows a POI's
 * details from the map screen; item() and shown() find a visible action bar item by its title;
 * answer() picks a quiz answer and confirms it. The tests run a three-question quiz and check the
 * score dialog and the stored quiz log. They check in near POI 1 and find the check-in in the
 * check-in list. They also check that both items follow the range to the POI and are absent for
 * POI 9.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dk.zalvevan.dnature.logbook.CheckinsListActivity;
import dk.zalvevan.dnature.logbook.QuizInfo;
import dk.zalvevan.dnature.userdata.UserDataDAL;

import helpers.ContentHelper;

import java.util.ArrayDeque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The quiz and check-in items of the POI details menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizAndCheckInTest {
	private static PoiDetailsActivity open(DNatureActivity main, int poiId) {
		ContentHelper.openPoiDetails(main, poiId);
		return DetailsRunner.next(main, PoiDetailsActivity.class);
	}

	/** The action bar item with that title, as shown on the screen, or null. */
	private static View item(Activity a, String title) {
		// Walks the view tree with a stack. An invisible view is skipped with all its children, so
		// an item counts as shown only if it and every parent are visible. Items are matched by
		// simple class name and by their text.
		ArrayDeque<View> views = new ArrayDeque<View>(List.of(a.getWindow().getDecorView()));
		while (!views.isEmpty()) {
			View v = views.pop();
			if (v.getVisibility() != View.VISIBLE) continue;
			if (v.getClass().getSimpleName().equals("ActionMenuItemView") && title.equals(((TextView) v).getText().toString()))
				return v;
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.push(((ViewGroup) v).getChildAt(i));
		}
		return null;
	}

	private static boolean shown(Activity a, String title) {
		return item(a, title) != null;
	}

	private static void answer(QuizActivity quiz, int position) {
		ListView answers = (ListView) quiz.findViewById(R.id.quiz_answers_listView);
		// The row view is passed with its position and id, as a real tap would. The OK button then
		// submits the answer, and the idle lets the next question or the result dialog appear.
		answers.performItemClick(answers.getChildAt(position), position, answers.getItemIdAtPosition(position));
		quiz.findViewById(R.id.quiz_okButton).performClick();
		AppRunner.idle(200);
	}

	@Test
	public void quizAsksEachQuestionCountsRightAnswersAndLogsTheScore() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		PoiDetailsActivity poi = open(main, 1);
		assertTrue(shown(poi, "Quiz"));
		item(poi, "Quiz").performClick();
		QuizActivity quiz = DetailsRunner.next(poi, QuizActivity.class);
		assertEquals(1, quiz.getIntent().getIntExtra("PoiId", 0));
		assertEquals("Beach quiz", quiz.getTitle().toString());
		TextView question = (TextView) quiz.findViewById(R.id.quiz_questionView);
		assertEquals("Which bird is seen most often on the beach?", question.getText().toString());
		AppRunner.show("quiz", quiz.getWindow().getDecorView());
		answer(quiz, 0); // right
		assertEquals("How salty is the water in the sound?", question.getText().toString());
		answer(quiz, 1); // wrong
		// Right, wrong, right: 2 of 3, the count that the dialog and the log must show.
		answer(quiz, 0); // right
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(result.isShowing());
		assertTrue(AppRunner.texts(result.getWindow().getDecorView()).contains("Rigtige svar: 2"));
		result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRunner.idle(100);
		assertTrue(quiz.isFinishing());
		QuizInfo log = new UserDataDAL(quiz).getQuizInfo();
		// The log holds one entry in parallel lists: POI 1 with 2 right answers.
		assertEquals(List.of(1), log.poiIds);
		assertEquals(List.of(2), log.currectAnswers);
	}

	@Test
	public void checkInWithinRangeIsStoredAndListed() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		PoiDetailsActivity poi = open(main, 1);
		// This fix is 0.0001° of latitude from the POI, about 11 m, so it is within range for
		// checking in.
		Sensors.fix(55.0566, 10.6395);
		assertTrue(shown(poi, "Tjek ind"));
		item(poi, "Tjek ind").performClick();
		assertTrue(new UserDataDAL(poi).isCheckedInAtPoi(1));
		// The check-in list screen is built on its own, so its row must come from stored data.
		CheckinsListActivity list = Robolectric.buildActivity(CheckinsListActivity.class).setup().get();
		AppRunner.idle(200);
		assertEquals(1, list.getListView().getCount());
		assertTrue(AppRunner.texts(list.getListView()).contains("Christiansminde Beach"));
	}

	@Test
	public void checkInNeedsRangeAndALayerWithUserActionsAndQuizNeedsAQuiz() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		PoiDetailsActivity poi = open(main, 1);
		assertFalse(shown(poi, "Tjek ind")); // no fix yet
		Sensors.fix(55.05704, 10.6395); // 60 m: out of range
		assertFalse(shown(poi, "Tjek ind"));
		Sensors.fix(55.0569, 10.6395); // 44 m: in range
		assertTrue(shown(poi, "Tjek ind"));
		Sensors.fix(55.05704, 10.6395); // and out again
		assertFalse(shown(poi, "Tjek ind"));
		// POI 9: layer 3 has user actions off, and no quiz.
		PoiDetailsActivity off = open(main, 9);
		// The fix is at POI 9 itself, so range alone cannot be what hides the items.
		Sensors.fix(55.0820, 10.2650);
		assertFalse(shown(off, "Tjek ind"));
		assertFalse(shown(off, "Quiz"));
		// A quiz screen for it all the same has nothing to ask, and closes.
		Intent quiz = new Intent(off, QuizActivity.class).putExtra("PoiId", 9);
		assertTrue(Robolectric.buildActivity(QuizActivity.class, quiz).setup().get().isFinishing());
	}
}
