/*
 * Immutable holder of an element id plus heading and description text ids. Unlike the
 * cursor-backed models beside it, it has no fromDb and is built only through its constructor.
 */
package models;

public final class InformationElement {
	private int mId;
	private int mHeadingTextId;
	private int mDescriptionTextId;
	
	public InformationElement ( int id, int headingTextId, int descriptionTextId ) {
		this.mId = id;
		this.mHeadingTextId = headingTextId;
		this.mDescriptionTextId = descriptionTextId;
	}

	public int getId() {
		return mId;
	}

	public int getHeadingTextId() {
		return mHeadingTextId;
	}

	public int getDescriptionTextId() {
		return mDescriptionTextId;
	}
}
