/*
 * Tests the profile chooser dialog of the map screen. chooser() fetches the open dialog and checks
 * its title. choose() clicks the role with a given label and lets the map screen settle. The tests
 * check the roles offered, and the stored profile id with the layer and route selection it leaves.
 * They check that choosing and toggling still apply when the proximity service cannot be bound.
 * They also check that the don't-show-again button is stored and stops the chooser at the next
 * start, while drawer item 4 still opens it without that button.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import dk.zalvevan.service.proximity.ProximityService;

import helpers.ConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Profiles: the LayerRole chooser at start and from drawer item 4, CONFIG_PROFILE_ID and the reselection it makes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private static AlertDialog chooser() {
		AlertDialog d = (AlertDialog) AppRunner.dialog();
		assertEquals("Vælg profil", AppRunner.texts(d.getWindow().getDecorView()).get(0));
		return d;
	}

	private static void choose(DNatureActivity main, ListView roles, String name) {
		for (int i = 0; i < roles.getCount(); i++) {
			// Every row with a matching label is clicked, not just the first. The settle
			// afterwards lets the map screen apply the choice before callers check it.
			if (name.equals(roles.getAdapter().getItem(i).toString())) roles.performItemClick(null, i, i);
		}
		MainScreen.settle(main);
	}

	@Test
	public void chooserAtStartStoresTheProfileAndSelectsOnlyItsLayersAndCategories() throws Exception {
		DNatureActivity main = MainScreen.start();
		AlertDialog d = chooser();
		ListView roles = d.getListView();
		assertEquals(2, roles.getCount());
		assertEquals("Nature lover", roles.getAdapter().getItem(0).toString()); // SortIndex 1
		assertEquals("Family", roles.getAdapter().getItem(1).toString());
		// The neutral button is the don't-show-again choice, and it is offered when the chooser
		// appears at start.
		assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

		choose(main, roles, "Family");
		// Family is stored as "1" though it is the second row, so the stored value is the role's
		// id, not its row.
		assertEquals("1", ConfigHelper.getConfiguration(main, DNatureActivity.CONFIG_PROFILE_ID, ""));
		// ignore_default_selected_on_route_and_layer: the default-selected layer 3 and category 1 are left out.
		assertEquals("Nature experiences+ Culture and history+ Bird towers-", MainScreen.states(main, R.id.layersToggles));
		assertEquals("Hiking routes- Cycle routes+", MainScreen.states(main, R.id.routesToggles));
		assertEquals(MainScreen.ids(1, 2, 3, 4, 6, 7, 8), MainScreen.markers(main, 1).keySet());
		assertEquals(MainScreen.ids(3, 5), MainScreen.markers(main, 2).keySet());
	}

	@Test
	public void profileAndLayerChangesWaitForNoProximityServiceConnection() throws Exception {
		MainScreen.content();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric will refuse any bind to ProximityService, so the map screen runs with no
		// service connection.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, ProximityService.class));
		DNatureActivity main = MainScreen.launch();
		choose(main, chooser().getListView(), "Family");
		MainScreen.toggle(main, "Culture and history");
		// Culture and history, which the Family profile selected, now ends in "-": the toggle took
		// effect without a service connection.
		assertEquals("Nature experiences+ Culture and history- Bird towers-", MainScreen.states(main, R.id.layersToggles));
	}

	@Test
	public void dontShowAgainIsKeptAndDrawerItemFourStillOffersProfiles() throws Exception {
		DNatureActivity main = MainScreen.start();
		chooser().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRunner.idle(100);
		assertEquals("true", ConfigHelper.getConfiguration(main, DNatureActivity.CONFIG_DONTSHOW_PROFILE, ""));

		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 4, 4);
		AppRunner.idle(300);
		AlertDialog d = chooser();
		// Opened from the drawer, the chooser does not show the don't-show-again button.
		assertNotEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		choose(main, d.getListView(), "Family");

		// The next start asks no more and keeps the chosen profile's selection.
		DNatureActivity again = MainScreen.launch();
		// No dialog at the next launch, because the stored don't-show flag is honoured on start.
		assertNull(AppRunner.dialog());
		assertEquals("Nature experiences+ Culture and history+ Bird towers-", MainScreen.states(again, R.id.layersToggles));
		assertEquals("Hiking routes- Cycle routes+", MainScreen.states(again, R.id.routesToggles));
	}
}
