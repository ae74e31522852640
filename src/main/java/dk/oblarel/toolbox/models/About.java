package dk.oblarel.toolbox.models;

/**
 * What the about screen shows. AboutFragment.newInstance copies the version text into the
 * fragment's arguments as a String, so the object itself never travels in a Bundle.
 */
public class About {
	private String mVersionText;

	/**
	 * The version text replaces the fragment's default "version" line; null shows an empty line.
	 */
	public About(String versionText) {
		mVersionText = versionText;
	}

	public String getVersionText() {
		return mVersionText;
	}
}
