/*
 * Builds a MedalInfo from the first medal row of the downloaded content, resolving three text ids
 * to strings and four image ids to paths. It passes this MedalInfo to MedalDetailsActivity under
 * IntentArgs.MEDALINFO. The test then checks the window title, the three text labels and the three
 * medal image views against that content.
 */
package dk.zalvevan.dnature.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import dk.oblarel.sydfyn.AppRunner;
import dk.oblarel.sydfyn.IntentArgs;
import dk.oblarel.sydfyn.R;
import dk.zalvevan.db.NatureContentProviderHelper;
import helpers.ContentHelper;
import models.Medal;
import models.MedalInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MedalDetailsActivityTest {
	@Test
	public void showsTheMedalsTextsAndItsThreeImages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppRunner.download(app);
		// A MedalInfo made from the first medal of the downloaded content.
		NatureContentProviderHelper h = new NatureContentProviderHelper(app);
		Cursor c = app.getContentResolver().query(h.MEDALS, new String[] { "*" }, null, null, null);
		// The result of moveToFirst is not checked, so the downloaded content must hold at least
		// one medal for fromDb to read a row.
		c.moveToFirst();
		Medal m = Medal.fromDb(c);
		c.close();
		// The argument order is name, description, requirements, then the empty, bronze, silver
		// and gold image paths, each looked up from the matching id of the medal row.
		MedalInfo info = new MedalInfo(h.getLocalizedStringById(m.getNameTextId()),
				h.getLocalizedStringById(m.getDescriptionTextId()), h.getLocalizedStringById(m.getRequirementsTextId()),
				ContentHelper.getImagePathById(app, m.getEmptyMedalImageId()),
				ContentHelper.getImagePathById(app, m.getBronzeMedalImageId()),
				ContentHelper.getImagePathById(app, m.getSilverMedalImageId()),
				ContentHelper.getImagePathById(app, m.getGoldMedalImageId()));

		Intent i = new Intent(app, MedalDetailsActivity.class).putExtra(IntentArgs.MEDALINFO, info);
		// setup() runs the activity's lifecycle through resume, so the labels and images are
		// filled before they are read.
		Activity a = Robolectric.buildActivity(MedalDetailsActivity.class, i).setup().get();
		AppRunner.show("MedalDetailsActivity", a.getWindow().getDecorView());
		assertEquals("Nature medal", a.getTitle().toString());
		assertEquals("Nature medal", ((TextView) a.findViewById(R.id.medal_nameLabel)).getText().toString());
		assertEquals("Visit the nature sites.", ((TextView) a.findViewById(R.id.medal_descriptionLabel)).getText().toString());
		assertEquals("Check in at places in the layer.", ((TextView) a.findViewById(R.id.medal_requirementsLabel)).getText().toString());
		// Only three of the four images are asserted, by their content image ids 96 to 98; the
		// empty medal's path is passed in but not checked.
		assertTrue(DownloadedContent.shows(a.findViewById(R.id.medal_details_medal1), 96));
		assertTrue(DownloadedContent.shows(a.findViewById(R.id.medal_details_medal2), 97));
		assertTrue(DownloadedContent.shows(a.findViewById(R.id.medal_details_medal3), 98));
	}
}
