/*
 * Runs the first-start intro under Robolectric. MainScreen.firstStart() runs the splash and the
 * main screen and collects the screens the main screen opened; the first of these must be
 * IntroActivity. The test builds that activity from the collected intent and walks the ViewPager
 * with the Next button, checking the counter, the heading and the start button on each page. It
 * then checks that the last page's own button also finishes a freshly built intro.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The intro on the first start: pages in SortIndex order, "i af n", Next, and the last page's button. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
	private static View page(FragmentActivity intro, int i) {
		// The tag is the one the support library's FragmentPagerAdapter gives each page: the pager
		// id plus the position.
		return intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i).getView();
	}

	@Test
	public void firstStartShowsThePagesInOrderAndNextWalksToTheEnd() throws Exception {
		MainScreen.firstStart();
		assertEquals(IntroActivity.class.getName(), MainScreen.opened.get(0).getComponent().getClassName());
		FragmentActivity intro = Robolectric.buildActivity(IntroActivity.class, MainScreen.opened.get(0)).setup().get();
		AppRunner.idle(300);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewPager);
		TextView count = (TextView) intro.findViewById(R.id.introCountTextView);
		// Next is found by position as the counter's sibling at index 1, so a change to that
		// layout order breaks the lookup.
		View next = ((android.view.ViewGroup) count.getParent()).getChildAt(1); // "Næste"
		String[] headings = { "Welcome", "The map", "Routes", "Treasure hunt" };
		for (int i = 0; i < 4; i++) {
			assertEquals(i, pager.getCurrentItem());
			assertEquals((i + 1) + " af 4", count.getText().toString());
			assertEquals(headings[i], ((TextView) page(intro, i).findViewById(R.id.introHeadingTextView)).getText().toString());
			// Only page index 3, the fourth and last, shows the start button; the other pages hide
			// it with GONE.
			assertEquals(i == 3 ? View.VISIBLE : View.GONE, page(intro, i).findViewById(R.id.introStartAppButton).getVisibility());
			next.performClick();
			AppRunner.idle(500);
			// Next on pages 0 to 2 only advances the pager. On page 3 it finishes the intro.
			assertEquals(i == 3, intro.isFinishing());
		}

		// Swiped to the last page, its own button closes the intro too.
		FragmentActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
		((ViewPager) again.findViewById(R.id.viewPager)).setCurrentItem(3);
		// Idling lets the pager create page 3 before page() looks up its fragment.
		AppRunner.idle(500);
		page(again, 3).findViewById(R.id.introStartAppButton).performClick();
		assertTrue(again.isFinishing());
	}
}
