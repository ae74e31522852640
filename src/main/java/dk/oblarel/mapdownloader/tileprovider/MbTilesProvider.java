package dk.oblarel.mapdownloader.tileprovider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/**
 * Tile provider for a downloaded MBTiles file: an SQLite database with the table
 * {@code tiles(zoom_level, tile_column, tile_row, tile_data)}. Rows are counted from the south
 * (TMS), so the map's y is flipped: {@code tile_row = 2^zoom - 1 - y}.
 * The file is opened read-only on first use and kept open.
 */
public class MbTilesProvider implements TileProvider {
	private static final String TAG = "MbTilesProvider";

	/** MBTiles tiles are 256x256 pixels. */
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;

	private final File mFile;
	private SQLiteDatabase mDatabase;

	public MbTilesProvider(File mbTilesFile) {
		mFile = mbTilesFile;
	}

	/**
	 * Returns {@link TileProvider#NO_TILE} when the file or the tile is missing.
	 */
	@Override
	public Tile getTile(int x, int y, int zoom) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return NO_TILE;
		}
		int row = (1 << zoom) - 1 - y;
		byte[] data = null;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
					new String[] { String.valueOf(zoom), String.valueOf(x), String.valueOf(row) });
			if (c.moveToFirst()) {
				data = c.getBlob(0);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to read tile " + zoom + "/" + x + "/" + y + " from " + mFile, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data == null ? NO_TILE : new Tile(TILE_WIDTH, TILE_HEIGHT, data);
	}

	/**
	 * The highest zoom level with tiles, or the metadata "maxzoom" when the tiles cannot tell;
	 * -1 when neither is known.
	 */
	public int getMaximumZoom() {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return -1;
		}
		String max = queryString(db, "SELECT MAX(zoom_level) FROM tiles", null);
		if (max == null) {
			max = queryString(db, "SELECT value FROM metadata WHERE name = ?", new String[] { "maxzoom" });
		}
		try {
			return max == null ? -1 : Integer.parseInt(max.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** First column of the first row, or null when there is none or the query fails. */
	private static String queryString(SQLiteDatabase db, String sql, String[] args) {
		Cursor c = null;
		try {
			c = db.rawQuery(sql, args);
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Opens the file read-only once; null while it does not exist or cannot be opened. */
	private synchronized SQLiteDatabase getDatabase() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = null;
			if (mFile == null || !mFile.isFile()) {
				return null;
			}
			try {
				mDatabase = SQLiteDatabase.openDatabase(mFile.getAbsolutePath(), null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (RuntimeException e) {
				Log.w(TAG, "Unable to open " + mFile, e);
			}
		}
		return mDatabase;
	}
}
