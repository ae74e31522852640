package dk.oblarel.sydfyn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import models.DNatureListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The list (menu_openlist): the selection's POIs and route start points, nearest first once a location arrives. */
@RunWith(RobolectricTestRunner.class)
public class PoiListTest {
	/** "P<id>" for a POI, "S<id>" for a route start point, in list order. */
	private static List<String> rows(ListActivity list) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list.getListAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			DNatureListItem item = (DNatureListItem) a.getItem(i);
			out.add((item.getType() == DNatureListItem.TYPE_POI ? "P" : "S") + item.getId());
		}
		return out;
	}

	@Test
	public void listsTheSelectionNearestFirstAndOpensDetails() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.start(MainScreen.NO_CHOOSER);
		shadowOf(main).clickMenuItem(R.id.menu_openlist);
		ListActivity list = (ListActivity) AppRunner.follow(main);
		assertTrue(list instanceof PoiListActivity);
		assertTrue(AppRunner.idleUntil(() -> list.getListAdapter() != null, 5000));
		// Layers 1 and 3, then the start points of category 1's routes, in query order.
		assertEquals(List.of("P1", "P2", "P3", "P4", "P9", "P10", "S1", "S2", "S4"), rows(list)); // not P5: closed

		Sensors.fix(55.0880, 10.2560); // at Faaborg Fjord (POI 4)
		assertTrue(AppRunner.idleUntil(() -> rows(list).get(0).equals("P4"), 5000));
		assertEquals(List.of("P4", "P9", "S4", "P2", "S1", "P10", "P1", "S2", "P3"), rows(list));

		ListView lv = list.getListView();
		lv.performItemClick(null, 0, 0);
		Intent poi = shadowOf(list).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), poi.getComponent().getClassName());
		assertEquals(4, poi.getIntExtra("PoiId", 0));
		lv.performItemClick(null, 2, 2);
		Intent route = shadowOf(list).getNextStartedActivity();
		assertEquals(RouteDetailsActivity.class.getName(), route.getComponent().getClassName());
		assertEquals(3, route.getIntExtra("RouteId", 0));
		assertEquals(4, route.getIntExtra("RouteStartPointId", 0));

		// The map screen got the fix too, and hands it to the next list.
		shadowOf(main).clickMenuItem(R.id.menu_openlist);
		Location at = shadowOf(main).getNextStartedActivity().getParcelableExtra("CurrentLocation");
		assertEquals(55.0880, at.getLatitude(), 1e-9);
	}

	@Test
	public void withNothingSelectedTheToastShowsInstead() throws Exception {
		DNatureActivity main = MainScreen.start(MainScreen.NO_CHOOSER);
		for (String name : new String[] { "Nature experiences", "Bird towers", "Hiking routes" }) MainScreen.toggle(main, name);
		shadowOf(main).clickMenuItem(R.id.menu_openlist);
		assertEquals(main.getString(R.string.NoPoisSelected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
