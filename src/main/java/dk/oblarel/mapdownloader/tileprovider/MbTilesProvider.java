package dk.oblarel.mapdownloader.tileprovider;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/**
 * Tile provider for a downloaded MBTiles file: an SQLite database with the table
 * {@code tiles(zoom_level, tile_column, tile_row, tile_data)}. Rows are counted from the south
 * (TMS), so the map's y is flipped: {@code tile_row = 2^zoom - 1 - y}.
 * The file is opened read-only for each query and closed again.
 */
public class MbTilesProvider implements TileProvider {
	private static final String TAG = "MbTilesProvider";

	/** MBTiles tiles are 256x256 pixels. */
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;

	private final File mFile;

	public MbTilesProvider(File mbTilesFile) {
		mFile = mbTilesFile;
	}

	/**
	 * Returns {@link TileProvider#NO_TILE} when the file or the tile is missing.
	 */
	@Override
	public Tile getTile(int x, int y, int zoom) {
		int row = (1 << zoom) - 1 - y;
		byte[] data = null;
		SQLiteDatabase db = null;
		try {
			db = open();
			Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
					new String[] { String.valueOf(zoom), String.valueOf(x), String.valueOf(row) });
			if (c.moveToFirst()) {
				data = c.getBlob(0);
			}
			c.close();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to read tile " + zoom + "/" + x + "/" + y + " from " + mFile, e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return data == null ? NO_TILE : new Tile(TILE_WIDTH, TILE_HEIGHT, data);
	}

	/** The highest zoom level with tiles, or -1 when the file cannot be read. */
	public int getMaximumZoom() {
		SQLiteDatabase db = null;
		try {
			db = open();
			return (int) DatabaseUtils.longForQuery(db, "SELECT MAX(zoom_level) FROM tiles", null);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to read " + mFile, e);
			return -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/** Opens the file read-only; throws when it is missing or cannot be opened. */
	private SQLiteDatabase open() {
		return SQLiteDatabase.openDatabase(mFile.getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
}
