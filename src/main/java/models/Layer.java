/*
 * Immutable map layer with three flags and several image ids, parsed from a cursor row by fromDb.
 * Identity for equals and hashCode is the id alone, so two Layer objects with the same id but
 * different flags count as equal in sets and as keys in maps.
 */
package models;

import android.database.Cursor;

public final class Layer {
	private final int mId;
	private final int mNameTextId;
	private final boolean mUserActionEnabled;
	private final int mIkonImageId;
	private final int mToggleButtonEnabledImageId;
	private final int mToggleButtonDisabledImageId;
	private final boolean mDefaultSelected;
	private final boolean mVisibleInMenu;

	public Layer ( int id, int nameTextId, boolean userActionEnabled, int ikonImageId, int toggleButtonEnabledImageId, int toggleButtonDisabledImageId, boolean defaultSelected,
			boolean visibleInMenu ) {
		this.mId = id;
		this.mNameTextId = nameTextId;
		this.mUserActionEnabled = userActionEnabled;
		this.mIkonImageId = ikonImageId;
		this.mToggleButtonDisabledImageId = toggleButtonDisabledImageId;
		this.mToggleButtonEnabledImageId = toggleButtonEnabledImageId;
		this.mDefaultSelected = defaultSelected;
		this.mVisibleInMenu = visibleInMenu;
	}

	public static Layer fromDb ( Cursor c ) {
		int id = c.getInt( c.getColumnIndex( "Id" ) );
		int nameTextId = c.getInt( c.getColumnIndex( "NameTextId" ) );
		// This flag is read as a string and compared with "1", so a stored value such as "true" or
		// "01" gives false. This column has no presence check, unlike the two optional ones below.
		String temp = c.getString( c.getColumnIndex( "UserActionsEnabled" ) );
		boolean userActionEnabled;
		boolean defaultSelected;
		boolean visibleInMenu;
		if ( temp.equals( "1" ) ) {
			userActionEnabled = true;
		} else {
			userActionEnabled = false;
		}

		// DefaultSelected is optional: a query that omits it yields index -1, and the flag falls
		// back to "0", meaning false.
		int columnIndex = c.getColumnIndex( "DefaultSelected" );
		if ( columnIndex > -1 ) {
			temp = c.getString( columnIndex );
		} else {
			temp = "0";
		}
		if ( temp.equals( "1" ) ) {
			defaultSelected = true;
		} else {
			defaultSelected = false;
		}

		// Handled the same way as DefaultSelected, so a missing column means the layer is not
		// visible in the menu.
		columnIndex = c.getColumnIndex( "VisibleInMenu" );
		if ( columnIndex > -1 ) {
			temp = c.getString( columnIndex );
		} else {
			temp = "0";
		}
		if ( temp.equals( "1" ) ) {
			visibleInMenu = true;
		} else {
			visibleInMenu = false;
		}

		int ikonImageId = c.getInt( c.getColumnIndex( "IkonImageId" ) );
		int toggleButtonEnabledImageId = c.getInt( c.getColumnIndex( "ToggleButtonEnabledImageId" ) );
		int toggleButtonDisabledImageId = c.getInt( c.getColumnIndex( "ToggleButtonDisabledImageId" ) );

		return new Layer( id, nameTextId, userActionEnabled, ikonImageId, toggleButtonEnabledImageId, toggleButtonDisabledImageId, defaultSelected, visibleInMenu );
	}

	public int getId() {
		return mId;
	}

	public int getNameTextId() {
		return mNameTextId;
	}

	public boolean isUserActionEnabled() {
		return mUserActionEnabled;
	}

	public boolean isDefaultSelected() {
		return mDefaultSelected;
	}

	public boolean isVisibleInMenu() {
		return mVisibleInMenu;
	}

	public int getIkonImageId() {
		return mIkonImageId;
	}

	public int getToggleButtonEnabledImageId() {
		return mToggleButtonEnabledImageId;
	}

	public int getToggleButtonDisabledImageId() {
		return mToggleButtonDisabledImageId;
	}

	/**
	 * Layers are equal when their ids match. A non-Layer, including null, compares unequal because
	 * instanceof is false for null.
	 */
	@Override
	public boolean equals ( Object o ) {
		boolean result = false;
		if ( o instanceof Layer ) {
			Layer otherLayer = (Layer) o;
			result = ( getId() == otherLayer.getId() );
		}

		return result;
	}

	/**
	 * By id, as equals is.
	 */
	@Override
	public int hashCode() {
		return getId();
	}
}
