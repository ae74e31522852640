/*
 * Immutable pair of a category id and the id of its name text, with no cursor reading of its own.
 */
package models;

public final class InformationCategory {
	private int mId;
	private int mNameTextId;
	
	public InformationCategory ( int id, int nameTextId ) {
		this.mId = id;
		this.mNameTextId = nameTextId;
	}

	public int getId() {
		return mId;
	}

	public int getNameTextId() {
		return mNameTextId;
	}
}
