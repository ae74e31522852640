package dk.zalvevan.db;

import java.io.File;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the content database that DNatureActivity downloads to filesDir/downloadeddb.sqlite.
 * The file is only ever read: it is opened read-only and never created or upgraded here.
 */
public class DownloadedSQLiteOpenHelper {
	public static final String DATABASE_NAME = "downloadeddb.sqlite";

	private final Context mContext;
	private SQLiteDatabase mDatabase;

	public DownloadedSQLiteOpenHelper(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Opens the file on first use and returns the same database until close(). Throws
	 * SQLiteCantOpenDatabaseException when the file has not been downloaded yet.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			File file = new File(mContext.getFilesDir(), DATABASE_NAME);
			mDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		return mDatabase;
	}

	/** Closes the open database, if any; the next getReadableDatabase() opens the file again. */
	public synchronized void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
		mDatabase = null;
	}
}
