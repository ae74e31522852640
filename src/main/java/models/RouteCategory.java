/*
 * RouteCategory is an immutable record of a route category, built from one cursor row by fromDb.
 * It holds the category's name text id, icon, toggle-button and background image ids, stroke style
 * and default-selected flag, and equality and hashing use only the id.
 */
package models;

import android.database.Cursor;

public final class RouteCategory {
	private final int mId;
	private final int mNameTextId;
	private final String mStrokeStyle;
	private final int mIkonImageId;
	private final int mToggleButtonEnabledImageId;
	private final int mToggleButtonDisabledImageId;
	private final int mBackgroundImageId;
	private final boolean mDefaultSelected;

	/**
	 * Parameter order differs from field order: the second argument is the icon image id and the
	 * fourth is the name text id, and fromDb passes them in that order.
	 */
	public RouteCategory(int id, int categoryImageId, int toggleButtonEnabledImageId, int nameId,
			int toggleButtonDisabledImageId, String strokeStyle, boolean defaultSelected,
			int backgroundImageId) {
		this.mId = id;
		this.mNameTextId = nameId;
		this.mStrokeStyle = strokeStyle;
		this.mIkonImageId = categoryImageId;
		this.mToggleButtonEnabledImageId = toggleButtonEnabledImageId;
		this.mToggleButtonDisabledImageId = toggleButtonDisabledImageId;
		this.mDefaultSelected = defaultSelected;
		this.mBackgroundImageId = backgroundImageId;
	}

	public int getId() {
		return this.mId;
	}

	public int getNameTextId() {
		return this.mNameTextId;
	}

	public String getStrokeStyle() {
		return this.mStrokeStyle;
	}

	public int getmIkonImageId() {
		return this.mIkonImageId;
	}

	public int getToggleButtonEnabledImageId() {
		return this.mToggleButtonEnabledImageId;
	}

	public boolean isDefaultSelected() {
		return this.mDefaultSelected;
	}

	public int getBackgroundImageId() {
		return this.mBackgroundImageId;
	}

	public static RouteCategory fromDb(Cursor c) {
		int id = c.getInt(c.getColumnIndex("Id"));
		// StrokeStyle is optional; when the column is absent the style stays an empty string.
		String strokeStyle = "";
		int col = c.getColumnIndex("StrokeStyle");
		if (col > -1)
			strokeStyle = c.getString(col);
		int nameId = c.getInt(c.getColumnIndex("NameTextId"));
		int iconImageId = c.getInt(c.getColumnIndex("IkonImageId"));
		int toggleButtonEnabledImageId = c.getInt(c
				.getColumnIndex("ToggleButtonEnabledImageId"));
		int toggleButtonDisabledImageId = c.getInt(c
				.getColumnIndex("ToggleButtonDisabledImageId"));
		// DefaultSelected is read as text and is true only when it is exactly "1". An absent
		// column falls back to "0", and any other text, such as "true", also reads as false.
		String temp = "0";
		col = c.getColumnIndex("DefaultSelected");
		if (col > -1)
			temp = c.getString(col);
		boolean defaultSelected = false;
		if (temp.equals("1"))
			defaultSelected = true;
		int backgroundImageId = c.getInt(c
				.getColumnIndex("BackgroundImageId"));

		return new RouteCategory(id, iconImageId, toggleButtonEnabledImageId, nameId,
				toggleButtonDisabledImageId, strokeStyle, defaultSelected, backgroundImageId);
	}

	public int getToggleButtonDisabledImageId() {
		return this.mToggleButtonDisabledImageId;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		// Compares ids only, so categories loaded by different queries with the same id are equal.
		if (o != null && (o.getClass() == RouteCategory.class)) {
			RouteCategory category = (RouteCategory) o;
			if (this.getId() == category.getId())
				isEqual = true;
		}
		return isEqual;
	}

	/**
	 * By id, as equals is.
	 */
	@Override
	public int hashCode() {
		return this.getId();
	}
}
