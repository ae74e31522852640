/*
 * Serializable bundle of already-resolved texts and image paths for one medal, so it can be passed
 * whole through Java serialization. Every field is a final String set once in the constructor, and
 * none is checked for null.
 */
package models;

import java.io.Serializable;

public class MedalInfo implements Serializable {

	/**
	 * Fixed serial version, so serialized instances stay readable as long as the field set is
	 * unchanged.
	 */
	private static final long serialVersionUID = -2714993087811653966L;
	private final String mTitleText;
	private final String mDescriptionText;
	private final String mRequirementsText;
	private final String mCurrentMedalmagePath;
	private final String mMedal1magePath;
	private final String mMedal2magePath;
	private final String mMedal3magePath;

	/**
	 * Arguments are stored in order: title, description and requirements texts, then the current
	 * medal image path, then the three medal image paths.
	 */
	public MedalInfo ( String titleText,
			String description,
			String requirements,
			String CurrentMedalmagePath,
			String medalImage1Path,
			String medalImage2Path,
			String medalImage3Path
			 ) {
		this.mTitleText = titleText;
		this.mDescriptionText = description;
		this.mRequirementsText = requirements;
		this.mCurrentMedalmagePath = CurrentMedalmagePath;
		this.mMedal1magePath = medalImage1Path;
		this.mMedal2magePath = medalImage2Path;
		this.mMedal3magePath = medalImage3Path;
	}

	public String getTitleText() {
		return mTitleText;
	}

	public String getDescriptionText() {
		return mDescriptionText;
	}

	public String getRequirementsText() {
		return mRequirementsText;
	}

	public String getCurrentMedalImagePath() {
		return mCurrentMedalmagePath;
	}

	public String getMedal1magePath() {
		return mMedal1magePath;
	}

	public String getMedal2magePath() {
		return mMedal2magePath;
	}

	public String getMedal3magePath() {
		return mMedal3magePath;
	}

}
