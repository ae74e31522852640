/*
 * Immutable layer role that resolves its localized name once, at construction, through the helper.
 * Later changes to the string table therefore do not reach an existing object.
 */
package models;

import android.database.Cursor;

import dk.zalvevan.db.NatureContentProviderHelper;

public class LayerRole {
	private final int mId;
	private final int mNameTextId;
	private final String mResolvedName;
	private final int mIconImageId;

	/**
	 * The helper is used only for this lookup and is not kept. getResolvedName and toString both
	 * return the stored result, so anything that shows the object by its string form displays the
	 * localized name.
	 */
	public LayerRole ( int id, int nameTextId, int iconImageId, NatureContentProviderHelper contentProviderHelper ) {
		mId = id;
		mNameTextId = nameTextId;
		mResolvedName = contentProviderHelper.getLocalizedStringById( nameTextId );
		mIconImageId = iconImageId;
	}

	public int getId() {
		return mId;
	}

	public int getNameTextId() {
		return mNameTextId;
	}

	public int getIconImageId() {
		return mIconImageId;
	}

	public String getResolvedName() {
		return mResolvedName;
	}

	@Override
	public String toString() {
		return mResolvedName;
	}

	/**
	 * Passes the helper on, so building each role from a row costs one string lookup.
	 */
	public static LayerRole fromDb ( Cursor c, NatureContentProviderHelper contentProviderHelper ) {
		int id = c.getInt( c.getColumnIndex( "Id" ) );
		int nameTextId = c.getInt( c.getColumnIndex( "NameTextId" ) );
		int iconImageId = c.getInt( c.getColumnIndex( "IconImageId" ) );
		return new LayerRole( id, nameTextId, iconImageId, contentProviderHelper );
	}
}
