/*
 * Immutable quiz record holding its id, its name text id and the poi id it refers to, read from a
 * cursor row by fromDb.
 */
package models;

import android.database.Cursor;

public class Quiz {
	private final int mId;
	private final int mNameTextId;
	private final int mPoiId;
	
	public Quiz (int id, int nameTextId, int poiId) {
		this.mId=id;
		this.mNameTextId=nameTextId;
		this.mPoiId=poiId;
	}

	public int getId() {
		return mId;
	}

	public int getNameTextId() {
		return mNameTextId;
	}

	public int getPoiId() {
		return mPoiId;
	}
	/**
	 * The cursor must already be positioned on a row, with Id, NameTextId and PoiId in its
	 * projection.
	 */
	public static Quiz fromDb ( Cursor c ) {
		int id = c.getInt( c.getColumnIndex( "Id" ) );
		int nameTextId = c.getInt( c.getColumnIndex( "NameTextId" ) );
		int poiId = c.getInt( c.getColumnIndex( "PoiId" ) );
		
		return new Quiz( id, nameTextId, poiId );
	}
}
