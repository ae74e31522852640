/*
 * Medal definition for one layer, created only through fromDb because the constructor is private.
 * It holds image ids for the empty, bronze, silver and gold stages, a percent threshold for each
 * of the three tiers, and name, description and requirements text ids. Thresholds are stored
 * exactly as read, and no comparison of progress against them happens in this class.
 */
package models;

import android.database.Cursor;

public class Medal {
	private int mId;
	private int mLayerId;
	private int mEmptyMedalImageId;
	private int mBronzeMedalImageId;
	private int mSilverMedalImageId;
	private int mGoldMedalImageId;
	private int mBronzePercent;
	private int mSilverPercent;
	private int mGoldPercent;
	private int mDescriptionTextId;
	private int mRequirementsTextId;
	private int mNameTextId;

	/**
	 * Reads twelve integer columns from the current cursor row into locals named after the
	 * columns, then passes them in the constructor's positional order. Every argument is an int,
	 * so swapping two in that call still compiles and silently mixes up fields.
	 */
	public static Medal fromDb(Cursor c) {
		int Id = c.getInt( c.getColumnIndex( "Id" ) );
		int LayerId = c.getInt( c.getColumnIndex( "LayerId" ) );
		int EmptyMedalImageId = c.getInt( c.getColumnIndex( "EmptyMedalImageId" ) );
		int BronzeMedalImageId = c.getInt( c.getColumnIndex( "BronzeMedalImageId" ) );
		int SilverMedalImageId = c.getInt( c.getColumnIndex( "SilverMedalImageId" ) );
		int GoldMedalImageId = c.getInt( c.getColumnIndex( "GoldMedalImageId" ) );
		int BronzePercent = c.getInt( c.getColumnIndex( "BronzePercent" ) );
		int SilverPercent = c.getInt( c.getColumnIndex( "SilverPercent" ) );
		int GoldPercent = c.getInt( c.getColumnIndex( "GoldPercent" ) );
		int DescriptionTextId = c.getInt( c.getColumnIndex( "DescriptionTextId" ) );
		int RequirementsTextId = c.getInt( c.getColumnIndex( "RequirementsTextId" ) );
		int NameTextId = c.getInt( c.getColumnIndex( "NameTextId" ) );
		
		Medal medal = new Medal( Id, LayerId, EmptyMedalImageId, BronzeMedalImageId, SilverMedalImageId, GoldMedalImageId, BronzePercent, SilverPercent, GoldPercent, DescriptionTextId, RequirementsTextId, NameTextId );
		return medal;
	}

	/**
	 * Private, so fromDb is the only way to create a Medal. The parameters share the field names,
	 * which is why each assignment needs "this".
	 */
	private Medal( int mId,
			int mLayerId,
			int mEmptyMedalImageId,
			int mBronzeMedalImageId,
			int mSilverMedalImageId,
			int mGoldMedalImageId,
			int mBronzePercent,
			int mSilverPercent,
			int mGoldPercent,
			int mDescriptionTextId, 
			int mRequirementsTextId, 
			int mNameTextId ) {
		this.mId = mId;
		this.mLayerId = mLayerId;
		this.mEmptyMedalImageId = mEmptyMedalImageId;
		this.mBronzeMedalImageId = mBronzeMedalImageId;
		this.mSilverMedalImageId = mSilverMedalImageId;
		this.mGoldMedalImageId = mGoldMedalImageId;
		this.mBronzePercent = mBronzePercent;
		this.mSilverPercent = mSilverPercent;
		this.mGoldPercent = mGoldPercent;
		this.mDescriptionTextId = mDescriptionTextId;
		this.mRequirementsTextId = mRequirementsTextId;
		this.mNameTextId = mNameTextId;
	}

	public int getId() {
		return mId;
	}

	public int getLayerId() {
		return mLayerId;
	}

	public int getEmptyMedalImageId() {
		return mEmptyMedalImageId;
	}

	public int getBronzeMedalImageId() {
		return mBronzeMedalImageId;
	}

	public int getSilverMedalImageId() {
		return mSilverMedalImageId;
	}

	public int getGoldMedalImageId() {
		return mGoldMedalImageId;
	}

	public int getBronzePercent() {
		return mBronzePercent;
	}

	public int getSilverPercent() {
		return mSilverPercent;
	}

	public int getGoldPercent() {
		return mGoldPercent;
	}

	public int getDescriptionTextId() {
		return mDescriptionTextId;
	}

	public int getRequirementsTextId() {
		return mRequirementsTextId;
	}

	public int getNameTextId() {
		return mNameTextId;
	}


}
