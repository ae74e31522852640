/*
 * Opens the main screen through MainScreen and taps drawer rows by position with item(), then
 * checks which fragment shows, which intent is started or which dialog appears. rows() reads each
 * laid-out row of a list as its visible texts joined by " / ". After each tap item() runs the
 * looper for 500 ms so that fragment changes and started activities settle before the checks.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.*;

import dk.zalvevan.dnature.userdata.UserDataDAL;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer: 1 user gallery, 2 information, 5 the 112 app or its store page, 6 ocean currents; and Back. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	private static void item(Activity main, int position) {
		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, position, position);
		// Without this idle, the fragment change or started activity may not have happened yet
		// when the test checks.
		AppRunner.idle(500);
	}

	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		// Only rows currently laid out as child views are read.
		for (int i = 0; i < lv.getChildCount(); i++) out.add(String.join(" / ", AppRunner.texts(lv.getChildAt(i))));
		return out;
	}

	@Test
	public void userGalleryHasARowPerPoiNewestFirstAndATapShowsItsPhotos() throws Exception {
		// The content is prepared before launch, and the photos are then written into the user
		// database that the gallery reads.
		MainScreen.content(MainScreen.NO_CHOOSER);
		String files = RuntimeEnvironment.getApplication().getFilesDir() + "/";
		SQLiteDatabase db = new UserDataDAL(RuntimeEnvironment.getApplication()).getDb();
		// The three photos are two for POI 1 and one for POI 6. The gallery expects one row per
		// POI, dated by its newest photo: POI 1 with 2024-07-01 comes before POI 6 with
		// 2024-06-20, and the 2024-05-02 photo gets no row of its own.
		db.execSQL("INSERT INTO UserFoto (PoiId, LocalPath, PhotoDate) VALUES (1, ?, '2024-05-02 10:00:00'),"
				+ " (6, ?, '2024-06-20 09:30:00'), (1, ?, '2024-07-01 16:45:00')", new Object[] { files + "41.png", files + "44.png", files + "42.png" });
		// The database is closed before the activity opens it.
		db.close();
		DNatureActivity main = MainScreen.launch();
		item(main, 1);
		ListFragment gallery = (ListFragment) main.getFragmentManager().findFragmentByTag("gallery");
		assertTrue(gallery.isVisible());
		ListView lv = gallery.getListView();
		// The dates are shown as day, Danish month name and year.
		assertEquals(List.of("Christiansminde Beach / 01 juli 2024", "Svendborg Harbour / 20 juni 2024"), rows(lv));

		// The second row belongs to POI 6, so the gallery must start with PoiId 6 and flag the
		// photos as the user's.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent photos = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(6, photos.getIntExtra("PoiId", 0));
		assertTrue(photos.getBooleanExtra("isUserPhoto", false));
	}

	@Test
	public void informationCategoriesThenElementsThenDetails() throws Exception {
		DNatureActivity main = MainScreen.start(MainScreen.NO_CHOOSER);
		item(main, 2);
		ListFragment info = (ListFragment) main.getFragmentManager().findFragmentByTag("info");
		assertTrue(info.isVisible() && MainScreen.fragment(main).isHidden());
		ListView categories = info.getListView();
		assertEquals(List.of("Safety", "About South Funen", "Right of access"), rows(categories)); // SortIndex

		categories.performItemClick(categories.getChildAt(1), 1, 1);
		// follow creates and resumes the activity that the category tap started.
		ListActivity elements = (ListActivity) AppRunner.follow(main);
		AppRunner.idle(300);
		assertEquals("About South Funen", elements.getActionBar().getTitle().toString());
		assertEquals(List.of("The archipelago", "The ice age"), rows(elements.getListView()));

		// Position 1 is the second element, "The ice age".
		elements.getListView().performItemClick(null, 1, 1);
		Activity details = AppRunner.follow(elements);
		assertTrue(details instanceof InformationDetailsActivity);
		assertEquals("The ice age", ((TextView) details.findViewById(R.id.information_titleLabel)).getText().toString());
		// No English text: the Danish one.
		assertEquals("Bakkerne blev formet af isen.", ((TextView) details.findViewById(R.id.information_descriptionLabel)).getText().toString());
		// The details screen must show an image, not just leave room for one.
		ImageView image = (ImageView) details.findViewById(R.id.information_image);
		assertTrue(image.getVisibility() == View.VISIBLE && image.getDrawable() != null);

		// Both lists let go of their rows when they are done with.
		android.database.Cursor categoryRows = ((android.support.v4.widget.CursorAdapter) categories.getAdapter()).getCursor();
		// The cursors are taken before the screens are destroyed, because afterwards the adapters
		// are no longer reachable through them.
		android.database.Cursor elementRows = ((android.support.v4.widget.CursorAdapter) elements.getListAdapter()).getCursor();
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(elements);
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		// Destroying each screen must close the cursor of its list.
		assertTrue(elementRows.isClosed() && categoryRows.isClosed());
	}

	@Test
	public void emergencyAppOrStorePageOceanCurrentsAndBackAsks() throws Exception {
		DNatureActivity main = MainScreen.start(MainScreen.NO_CHOOSER);
		// With no app installed for the package, the first tap opens the store page.
		item(main, 5);
		assertEquals("market://details?id=dk.gst.emergencycall", shadowOf(main).getNextStartedActivity().getDataString());
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "dk.gst.emergencycall";
		app.activityInfo.name = "dk.gst.emergencycall.MainActivity";
		// This registers a launcher activity for the package, so the next tap finds the app
		// installed and starts it directly.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("dk.gst.emergencycall"), app);
		item(main, 5);
		assertEquals(app.activityInfo.name, shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Position 6 opens the ocean currents page as a plain VIEW intent.
		item(main, 6);
		Intent currents = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, currents.getAction());
		assertEquals("http://harbour-info.example/?q=stroemtabel", currents.getDataString());

		main.onBackPressed();
		AlertDialog ask = (AlertDialog) AppRunner.dialog();
		// The second visible text of the dialog must be the exit question.
		assertEquals(main.getString(R.string.ExitConfirm), AppRunner.texts(ask.getWindow().getDecorView()).get(1));
		// The negative answer keeps the activity running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(100);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		((AlertDialog) AppRunner.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idle(100);
		// The positive answer finishes the activity.
		assertTrue(main.isFinishing());
	}
}
