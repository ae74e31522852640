/*
 * Holds one intro entry as text ids, image ids and a sort index, filled from a cursor row by
 * fromDb. The class does no sorting itself, so getSortIndex is the value callers can order entries
 * by.
 */
package models;

import android.database.Cursor;

public class IntroElement {
	private int mHeadingTextId;
	private int mDescriptionTextId;
	private int mSortIndex;
	private int mBackgroundImageId;
	private int mIconImageId;

	public IntroElement ( int headingTextId, int descriptionTextId, int sortIndex, int backgroundImageId, int iconImageId ) {
		mHeadingTextId = headingTextId;
		mDescriptionTextId = descriptionTextId;
		mSortIndex = sortIndex;
		mBackgroundImageId = backgroundImageId;
		mIconImageId = iconImageId;
	}

	public int getHeadingTextId() {
		return mHeadingTextId;
	}

	public int getDescriptionTextId() {
		return mDescriptionTextId;
	}

	public int getSortIndex() {
		return mSortIndex;
	}

	public int getBackgroundImageId() {
		return mBackgroundImageId;
	}

	public int getIconImageId() {
		return mIconImageId;
	}

	/**
	 * Reads all five columns from the current row, and getColumnIndex gives -1 for a column the
	 * query did not select, so every column named here must be in the query's projection.
	 */
	public static IntroElement fromDb ( Cursor c ) {
		int headingTextId = c.getInt( c.getColumnIndex( "HeadingTextId" ) );
		int descriptionTextId = c.getInt( c.getColumnIndex( "DescriptionTextId" ) );
		int sortIndex = c.getInt( c.getColumnIndex( "SortIndex" ) );
		int backgroundImageId = c.getInt( c.getColumnIndex( "BackgroundImageId" ) );
		int iconImageId = c.getInt( c.getColumnIndex( "IconImageId" ) );

		return new IntroElement( headingTextId, descriptionTextId, sortIndex, backgroundImageId, iconImageId );
	}
}
