package dk.zalvevan.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.time.MonthDay;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import dk.oblarel.sydfyn.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * NatureContentProvider on the database downloaded from the content server stand-in, queried
 * through NatureContentProviderHelper's URIs as the app queries it.
 */
@RunWith(RobolectricTestRunner.class)
public class NatureContentProviderTest {
	/**
	 * Both come from the Robolectric application; the helper supplies the URIs and projections,
	 * and the resolver runs the queries on them.
	 */
	private final NatureContentProviderHelper mHelper = new NatureContentProviderHelper(RuntimeEnvironment.getApplication());
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void answersTheAppsQueriesFromTheDownloadedFile() throws Exception {
		download(null);
		// Ids come back as text because column() reads every value with getString.
		assertEquals(List.of("1", "2", "3"), column(mHelper.LAYERS, mHelper.LAYERS_PROJECTION, "Id"));
		assertEquals("Christiansminde Beach", mHelper.getLocalizedStringById(101));
		// POI 5 (Svanninge Hills) is left out: its window closed in 2019.
		assertEquals(List.of("Christiansminde Beach", "Svendborg Sound", "Skaarupoere Forest", "Faaborg Fjord"),
				column(NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIFROMLAYERIDS, List.of(1)),
						mHelper.POIFROMLAYERIDS_PROJECTION, "PoiName"));
		assertEquals(4, mHelper.getPoiCountByLayerId(1));
		// A null projection asks for all columns of the overlays.
		assertEquals(List.of("Svendborg", "Faaborg"), column(mHelper.MAPOVERLAYS, null, "Name"));
	}

	@Test
	public void aTextMissingInTheDeviceLanguageComesInTheDefaultLanguage() throws Exception {
		download(null);
		assertEquals("South Funen faces the South Funen Archipelago.", mHelper.getLocalizedStringById(321));
		// Text 322 has no text in the device language, so the Danish text is returned.
		assertEquals("Bakkerne blev formet af isen.", mHelper.getLocalizedStringById(322));
	}

	@Test
	@Config(qualifiers = "de")
	public void aLanguageWithoutContentGetsTheDanishTexts() throws Exception {
		download(null);
		assertEquals("Sydfyn ligger ud til Det Sydfynske Øhav.", mHelper.getLocalizedStringById(321));
		assertEquals(List.of("Svendborg Havn", "Vesterport i Faaborg", "Valdemars Slot"),
				column(NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIFROMLAYERIDS, List.of(2)),
						mHelper.POIFROMLAYERIDS_PROJECTION, "PoiName"));
	}

	@Test
	public void poisOutsideTheirDateWindowAreLeftOut() throws Exception {
		// Adds six POIs that share text ids and puts them all on a new layer 4. Their dates are
		// set relative to today with SQLite's date('now', ...), so each case holds on whatever day
		// the test runs.
		download("INSERT INTO Layer VALUES (4,3,7,8,9,0,1,0);\n"
				+ "INSERT INTO Poi (Id, NameTextId, DescriptionTextId, Latitude, Longitude, FromDate, ToDate, Recurring) VALUES\n"
				+ " (21,101,111,55.06,10.61,date('now','-10 days'),date('now','+10 days'),0),\n" // open
				+ " (22,101,111,55.06,10.61,date('now','-20 days'),date('now','-10 days'),0),\n" // ended
				+ " (23,101,111,55.06,10.61,date('now','+10 days'),NULL,0),\n" // not begun
				+ " (24,101,111,55.06,10.61,date('now','start of year','+1 year'),NULL,1),\n" // yearly from 1 January
				+ " (25,101,111,55.06,10.61,NULL,date('now','start of year','-1 day'),1),\n" // yearly until 31 December
				+ " (26,101,111,55.06,10.61,date('now','start of year','+1 year'),date('now','start of year','-1 day'),0);\n"
				+ "INSERT INTO PoiLayer SELECT Id, 4 FROM Poi WHERE Id > 20;\n");
		// Traced case by case: 21 spans today; 22 ended ten days ago; 23 begins in ten days; 24
		// recurs yearly from 1 January with no end, so it is open all year. 25 recurs until 31
		// December. 26 does not recur and starts after it ends, so it is never open.
		Set<String> open = new TreeSet<String>(List.of("21", "24", "25"));
		// The recurring window ends at the start of 31 December, so on that day (UTC) it is closed.
		if (MonthDay.now(ZoneOffset.UTC).equals(MonthDay.of(12, 31))) open.remove("25");
		Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIFROMIDS, List.of(21, 22, 23, 24, 25, 26));
		assertEquals(open, new TreeSet<String>(column(uri, mHelper.POIFROMIDS_PROJECTION, "_id")));
		// The count by layer must agree with the rows the list queries return.
		assertEquals(open.size(), mHelper.getPoiCountByLayerId(4));
		uri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIFROMLAYERIDS, List.of(4));
		// The layer query names its id column "Id", where the id query uses "_id".
		assertEquals(open, new TreeSet<String>(column(uri, mHelper.POIFROMLAYERIDS_PROJECTION, "Id")));
	}

	/** The stand-in's database (with extra SQL, if any) saved where DNatureActivity saves it. */
	private static void download(String extraSql) throws Exception {
		if (extraSql == null) {
			AppRunner.download(RuntimeEnvironment.getApplication());
		} else {
			File dir = Files.createTempDirectory("content").toFile();
			Files.writeString(new File(dir, "extra.sql").toPath(), extraSql);
			AppRunner.download(RuntimeEnvironment.getApplication(), "--content", dir.getPath());
		}
	}

	private List<String> column(Uri uri, String[] projection, String name) {
		List<String> out = new ArrayList<String>();
		// try-with-resources closes the cursor even when reading fails, and getColumnIndexOrThrow
		// makes a missing column throw instead of being read at index -1.
		try (Cursor c = mResolver.query(uri, projection, null, null, null)) {
			while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		return out;
	}
}
