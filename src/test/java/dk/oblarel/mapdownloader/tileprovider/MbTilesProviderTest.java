/*
 * Writes a two-tile MBTiles file at zoom 2 and reads it back through MbTilesProvider.getTile(x, y,
 * zoom). Zoom 2 has 4 rows, so map row y maps to stored row 3 - y.
 */
package dk.oblarel.mapdownloader.tileprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MbTilesProvider: MBTiles rows count from the south, so the map's y is flipped; a tile not in the file is NO_TILE. */
@RunWith(RobolectricTestRunner.class)
public class MbTilesProviderTest {
	@Test
	public void rowsAreFlippedAndMissingTileIsNoTile() {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.mbtiles");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		// Stored row 0 is the southernmost row, marked 'S'; row 3 is the northernmost, marked 'N'.
		db.execSQL("INSERT INTO tiles VALUES (2, 1, 0, ?)", new Object[] { new byte[] { 'S' } });
		db.execSQL("INSERT INTO tiles VALUES (2, 1, 3, ?)", new Object[] { new byte[] { 'N' } });
		db.close();

		MbTilesProvider provider = new MbTilesProvider(file);
		// Map y 3 gives stored row 3 - 3 = 0, so 'S'; map y 0 gives row 3, so 'N'.
		assertArrayEquals(new byte[] { 'S' }, provider.getTile(1, 3, 2).data);
		assertArrayEquals(new byte[] { 'N' }, provider.getTile(1, 0, 2).data);
		// Column 2 has no row at zoom 2.
		assertSame(TileProvider.NO_TILE, provider.getTile(2, 0, 2));
	}
}
