/*
 * Builds the about screen, whose only filled-in view is the version line. Its text is the
 * installed package's version name put into the about_version_text string resource, unless the
 * arguments carry ARG_VERSION_TEXT, which then replaces it whole.
 */
package dk.oblarel.toolbox.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.oblarel.toolbox.R;
import dk.oblarel.toolbox.models.About;

public class AboutFragment extends Fragment {
	public static final String ARG_HEADER_TEXT = "ARG_HEADER_TEXT";
	public static final String ARG_VERSION_TEXT = "ARG_VERSION_TEXT";
	public static final String ARG_DESCRIPTION_TEXT = "ARG_DESCRIPTION_TEXT";
	public static final String ARG_IMAGE = "ARG_IMAGE_PATH";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		TextView version = (TextView) v.findViewById(R.id.aboutVersionTextView);
		
		// get current apk version
		String versionName = "Error getting version name.";
		try {
			// If the package lookup fails, the placeholder message set above is what gets
			// formatted into the text.
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		String versionText = getString(R.string.about_version_text, versionName);
		
		// load arguments and replace version info
		Bundle b = getArguments();
		if (b != null && b.size() > 0) {
			// Replace version info
			if (b.containsKey(ARG_VERSION_TEXT)) {
				// The argument text is shown as given, not formatted with the version name.
				versionText = b.getString(ARG_VERSION_TEXT);
			}

		}
		version.setText(versionText);
		return v;
	}

	/**
	 * Only the About model's version text is copied into the arguments, so a fragment made here
	 * shows that text instead of the installed version name.
	 */
	public static Fragment newInstance(About about) {
		AboutFragment fragment = new AboutFragment();

		Bundle args = new Bundle();
		args.putString(ARG_VERSION_TEXT, about.getVersionText());
		
		fragment.setArguments(args);

		return fragment;
	}

}
