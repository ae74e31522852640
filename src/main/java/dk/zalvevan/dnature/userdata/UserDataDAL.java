/*
 * Stores the user's own progress in a private SQLite database: point-of-interest check-ins,
 * treasure finds, quiz scores and photo paths. Each method opens the database through getDb, which
 * creates any missing table, then performs its insert or query and closes the handle again. Write
 * methods catch and log any exception instead of passing it on, while read methods let exceptions
 * reach the caller. Reads turn cursor rows into lists, pairs, UserPhoto objects or the
 * PoiCheckInInfo and QuizInfo holders.
 */
package dk.zalvevan.dnature.userdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import dk.zalvevan.dnature.logbook.PoiCheckInInfo;
import dk.zalvevan.dnature.logbook.QuizInfo;

import java.util.ArrayList;
import java.util.List;

import models.UserPhoto;

public class UserDataDAL {

	// ===========================================================
	// Constants
	// ===========================================================
	private static final String LOGTAG = "DNature/UserDataDAL";
	private static final String DATABASE_NAME = "DNatureUserDatabase";

	/**
	 * Run on every open; IF NOT EXISTS makes repeats harmless. SQLite fills the date columns when
	 * rows are inserted without them, CURRENT_DATE as YYYY-MM-DD and CURRENT_TIMESTAMP as
	 * YYYY-MM-DD HH:MM:SS. UserPoiCheckIn.PoiId is UNIQUE, so a POI has at most one check-in row.
	 */
	private static final String[] DATABASE_CREATE_STATEMENTS = new String[] {
		"CREATE TABLE IF NOT EXISTS UserAnswers ([Id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, [AnswerOptionId] int);",
		"CREATE TABLE IF NOT EXISTS UserFoto ([Id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,[PoiId] int, [LocalPath] nvarchar(50), [PhotoDate] DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP);",
		"CREATE TABLE IF NOT EXISTS UserPoiCheckIn ([Id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , [PoiId] INTEGER NOT NULL  UNIQUE , [CheckInDate] DATETIME NOT NULL  DEFAULT CURRENT_DATE);",
		"CREATE TABLE IF NOT EXISTS UserTreasureCheckIn ([Id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ,[TreasureId] int,[FoundDate] DATETIME NOT NULL DEFAULT CURRENT_DATE, [StoryId] INTEGER);",
		"CREATE TABLE IF NOT EXISTS UserQuiz ([Id] INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , [PoiId] INTEGER NOT NULL, [CorrectAnswers] INTEGER NOT NULL, [Date] DATETIME NOT NULL  DEFAULT CURRENT_DATE);"
	};

	// ===========================================================
	// Fields
	// ===========================================================
	private final Context context;

	// ===========================================================
	// Constructors
	// ===========================================================
	public UserDataDAL(Context context) {
		this.context = context;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public SQLiteDatabase getDb() {
		// MODE_PRIVATE keeps the file private to this app; the caller owns the returned handle and
		// must close it.
		SQLiteDatabase db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

		// Because the tables are ensured here, every other method can query without a separate
		// setup step.
		for (int i = 0; i < DATABASE_CREATE_STATEMENTS.length; i++) {
			db.execSQL(DATABASE_CREATE_STATEMENTS[i]);
		}

		return db;
	}
	
	/**
	 * Checks if the user has checked in at a poi.
	 * 
	 * @param poiId
	 * @return true if the user has checked in
	 */
	public boolean isCheckedInAtPoi(int poiId)
	{
		SQLiteDatabase db = getDb();
		
		// COUNT always returns one row, even with no matches, so moveToFirst succeeds; with the
		// UNIQUE PoiId the value is 0 or 1.
		Cursor c = db.rawQuery("SELECT Count(*) FROM UserPoiCheckIn WHERE PoiId = " + poiId, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		
		db.close();
		
		return count > 0;
	}

	/**
	 * Adds a record for a user check-in for the specified POI.
	 * 
	 * @param poiId
	 */
	public void poiCheckIn(int poiId) {
		try {
			ContentValues cv = new ContentValues(1);

			cv.put("PoiId", poiId);

			SQLiteDatabase db = getDb();

			// A second check-in for the same POI breaks the UNIQUE constraint; insert reports that
			// by returning -1 rather than throwing, so no duplicate row is added, the first
			// CheckInDate stays, and the catch below is not reached.
			db.insert("UserPoiCheckIn", "", cv);
			db.close();
		} catch (Exception e) {
			Log.e(LOGTAG, e.toString());
		}
	}
	
	/**
	 * No constraint prevents repeats: logging the same treasure twice stores two rows, and the
	 * counts below include both.
	 */
	public void treasureLog(int treaureId, int storyId) {
		try {
			ContentValues cv = new ContentValues(2);

			cv.put("TreasureId", treaureId);
			cv.put("StoryId", storyId);

			SQLiteDatabase db = getDb();

			db.insert("UserTreasureCheckIn", "", cv);
			db.close();
		} catch (Exception e) {
			Log.e(LOGTAG, e.toString());
		}
	}
	
	/**
	 * Returns one TreasureId per row in no declared order, so repeated finds appear more than
	 * once.
	 */
	public List<Integer> getTreasuresFoundIds() {
		SQLiteDatabase db = getDb();
		List<Integer> ids = new ArrayList<Integer>();

		Cursor c = db.query("UserTreasureCheckIn", null, null, null, null, null, null);

		while (c.moveToNext()) {
			ids.add(c.getInt(c.getColumnIndex("TreasureId")));
		}

		c.close();
		db.close();

		return ids;
	}
	
	/**
	 * DISTINCT yields each story once, however many treasures were found in it.
	 */
	public List<Integer> getTreasuresStoriesFoundIds() {
		SQLiteDatabase db = getDb();
		List<Integer> ids = new ArrayList<Integer>();

		Cursor c = db.rawQuery("SELECT DISTINCT StoryId FROM UserTreasureCheckIn", null);

		while (c.moveToNext()) {
			ids.add(c.getInt(c.getColumnIndex("StoryId")));
		}

		c.close();
		db.close();

		return ids;
	}
	
	/**
	 * Counts by loading the matching rows and reading the cursor size; the id is passed as a bound
	 * parameter.
	 */
	public int getTreasureLogCountByTresureStoryId(int tresureStoryId) {
		SQLiteDatabase db = getDb();

		String[] selectionArgs = new String[] { "" + tresureStoryId };
		Cursor c = db.query("UserTreasureCheckIn", null, "StoryId = ?", selectionArgs, null, null, null);
		
		int count = c.getCount();

		c.close();
		db.close();

		return count;
	}
	
	/**
	 * Counts every treasure row, repeats included.
	 */
	public int getTreasureLogCount() {
		SQLiteDatabase db = getDb();

		Cursor c = db.query("UserTreasureCheckIn", null, null, null, null, null, null);
		
		int count = c.getCount();

		c.close();
		db.close();

		return count;
	}

	/**
	 * Adds a record for a user-quiz answering.
	 * 
	 * @param poiId
	 */
	public void quizLog(int poiId, int correctAnswers) {
		// Each call adds a new row, so repeated quizzes for one POI keep every score.
		try {
			ContentValues cv = new ContentValues(2);

			cv.put("PoiId", poiId);
			cv.put("CorrectAnswers", correctAnswers);

			SQLiteDatabase db = getDb();

			db.insert("UserQuiz", "", cv);
			db.close();
		} catch (Exception e) {
			Log.e(LOGTAG, e.toString());
		}
	}

	/**
	 * Adds a record for the user taking a picture.
	 * 
	 * @param poiId
	 * @param localPath
	 */
	public boolean userPictureTaken(int poiId, String localPath) {
		boolean result = false;
		try {
			ContentValues cv = new ContentValues(2);

			cv.put("PoiId", poiId);
			cv.put("LocalPath", localPath);

			SQLiteDatabase db = getDb();

			db.insert("UserFoto", "", cv);
			db.close();

			// true means the insert call returned without throwing; an exception caught below
			// leaves it false.
			result = true;
		} catch (Exception e) {
			Log.e(LOGTAG, e.toString());
		}

		return result;
	}

	public List<String> getAllUserPictures() {
		SQLiteDatabase db = getDb();
		List<String> userPictures = new ArrayList<String>();

		Cursor c = db.query("UserFoto", null, null, null, null, null, null);

		while (c.moveToNext()) {
			userPictures.add(c.getString(c.getColumnIndex("LocalPath")));
		}

		c.close();
		db.close();

		return userPictures;

	}

	public List<Pair<Integer, String>> getNewestUserPicturesWithPoiIds() {
		SQLiteDatabase db = getDb();
		List<Pair<Integer, String>> data = new ArrayList<Pair<Integer, String>>();

		// DISTINCT applies to the PoiId and path pair, so the same path stored twice for a POI
		// appears once; rows come newest first by PhotoDate.
		Cursor c = db.rawQuery("SELECT DISTINCT PoiId, LocalPath FROM UserFoto ORDER BY PhotoDate DESC", null);

		while (c.moveToNext()) {
			Integer id = c.getInt(c.getColumnIndex("PoiId"));
			String path = c.getString(c.getColumnIndex("LocalPath"));
			Pair<Integer, String> pair = new Pair<Integer, String>(id, path);
			data.add(pair);
		}

		c.close();
		db.close();

		return data;
	}

	public List<UserPhoto> getSortedListOfUserPhotosForSinglePoiId(Integer poiId) {
		SQLiteDatabase db = getDb();
		List<UserPhoto> userPhotos = new ArrayList<UserPhoto>();

		// PhotoDate text in SQLite's timestamp format sorts chronologically, so DESC puts the
		// newest photo first.
		Cursor c = db.rawQuery("SELECT * FROM UserFoto WHERE PoiId = " + poiId + " ORDER BY PhotoDate DESC", null);

		while (c.moveToNext()) {
			Integer id = c.getInt(c.getColumnIndex("PoiId"));
			String date = c.getString(c.getColumnIndex("PhotoDate"));
			String path = c.getString(c.getColumnIndex("LocalPath"));
			UserPhoto uPhoto = new UserPhoto(id, date, path);
			userPhotos.add(uPhoto);
		}

		c.close();
		db.close();

		return userPhotos;
	}

	public ArrayList<UserPhoto> getAllUserPhotosAsObjects() {
		SQLiteDatabase db = getDb();
		ArrayList<UserPhoto> userPhotos = new ArrayList<UserPhoto>();

		// No ORDER BY, so rows come in whatever order SQLite returns them.
		Cursor c = db.query("UserFoto", null, null, null, null, null, null);

		while (c.moveToNext()) {
			String path = c.getString(c.getColumnIndex("LocalPath"));
			int poiId = c.getInt(c.getColumnIndex("PoiId"));
			String date = c.getString(c.getColumnIndex("PhotoDate"));
			UserPhoto uPhoto = new UserPhoto(poiId, date, path);

			userPhotos.add(uPhoto);
		}

		c.close();
		db.close();

		return userPhotos;

	}

	public List<String> getUserPicturesByPoiId(int poiId) {
		SQLiteDatabase db = getDb();
		List<String> userPictures = new ArrayList<String>();

		String[] selectionArgs = new String[] { "" + poiId };
		// Filtered with a bound PoiId parameter; a POI with no photos yields an empty list.
		Cursor c = db.query("UserFoto", null, "PoiId = ?", selectionArgs, null, null, null);

		while (c.moveToNext()) {
			userPictures.add(c.getString(c.getColumnIndex("LocalPath")));
		}

		c.close();
		db.close();

		return userPictures;
	}

	public PoiCheckInInfo getCheckInInfo() {
		PoiCheckInInfo info = new PoiCheckInInfo();
		SQLiteDatabase db = getDb();
		ArrayList<String> checkInDates = new ArrayList<String>();
		ArrayList<Integer> ids = new ArrayList<Integer>();

		Cursor c = db.query("UserPoiCheckIn", null, null, null, null, null, null);
		// The two lists are filled together, so index i of poiIds and checkInDates describe the
		// same check-in.
		while (c.moveToNext()) {
			ids.add(c.getInt(c.getColumnIndex("PoiId")));
			checkInDates.add(c.getString(c.getColumnIndex("CheckInDate")));
		}

		c.close();
		db.close();

		info.checkInDates = checkInDates;
		info.poiIds = ids;

		return info;
	}

	public QuizInfo getQuizInfo() {
		QuizInfo info = new QuizInfo();
		SQLiteDatabase db = getDb();
		ArrayList<Integer> correctAnswers = new ArrayList<Integer>();
		ArrayList<Integer> ids = new ArrayList<Integer>();

		Cursor c = db.query("UserQuiz", null, null, null, null, null, null);
		// Same index pairing as getCheckInInfo: the POI at index i scored the answers at index i
		// in one quiz.
		while (c.moveToNext()) {
			ids.add(c.getInt(c.getColumnIndex("PoiId")));
			correctAnswers.add(c.getInt(c.getColumnIndex("CorrectAnswers")));
		}

		c.close();
		db.close();

		info.currectAnswers = correctAnswers;
		info.poiIds = ids;

		return info;
	}
}
