/*
 * Shows one page of the intro pager. newInstance copies an intro element's text ids, image ids and
 * last-page flag into the fragment arguments. onCreateView reads them back, turns the image ids
 * into local file paths for the image loader, turns the text ids into localized strings, and draws
 * the text white in a bundled font. Only the last page shows a button, and it closes the hosting
 * activity.
 */
package dk.oblarel.sydfyn;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.zalvevan.db.NatureContentProviderHelper;

import helpers.ContentHelper;

import java.util.ArrayList;

import models.IntroElement;

public class IntroFragment extends Fragment {

	/**
	 * Argument keys. Whatever their string values suggest, every one except the last-item flag
	 * holds an int id.
	 */
	private static final String ARG_DESCRIPTION_TEXTID = "ARG_TEXT";
	private static final String ARG_HEADING_TEXTID = "ARG_HEADING";
	private static final String ARG_IMAGE_ICONID = "ARG_IMAGE_ICON_PATH";
	private static final String ARG_BACKGROUND_IMAGEID = "ARG_BACKGROUND_IMAGE_PATH";
	private static final String ARG_ISLASTITEM = "ARG_ISLASTITEM";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_intro, container, false);

		TextView heading = (TextView) v.findViewById(R.id.introHeadingTextView);
		TextView description = (TextView) v
				.findViewById(R.id.introDescriptionTextView);
		ImageView bgImageView = (ImageView) v.findViewById(R.id.introBgImage);
		ImageView iconImageView = (ImageView) v
				.findViewById(R.id.introIconImage);
		Button btnStartApp = (Button) v.findViewById(R.id.introStartAppButton);

		// Setting the contents
		ArrayList<TextView> textViews = new ArrayList<TextView>();
		textViews.add(heading);
		textViews.add(description);
		for (TextView tv : textViews) {
			tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
					"font/Dosis-SemiBold.ttf"));
			tv.setTextColor(Color.WHITE);
		}

		// Arguments are absent only when the fragment was created without newInstance; the page
		// then keeps the inflated layout's defaults apart from the font and colour.
		Bundle b = getArguments();
		if (b != null) {
			int headingTextId = b.getInt(ARG_HEADING_TEXTID);
			int descriptionTextId = b.getInt(ARG_DESCRIPTION_TEXTID);
			int iconImageId = b.getInt(ARG_IMAGE_ICONID);
			int bgImageId = b.getInt(ARG_BACKGROUND_IMAGEID);
			boolean isLastItem = b.getBoolean(ARG_ISLASTITEM);

			// An id of 0 means there is no background, so the layout's own image is left as it is.
			if (bgImageId != 0) {
				// Clears any earlier bitmap before the image loader starts its load.
				bgImageView.setImageBitmap(null);
				String bgImagePath = "file://"
						+ ContentHelper.getImagePathById(getActivity(),
								bgImageId);
				ImageLoader.getInstance().displayImage(bgImagePath, bgImageView);
			}

			if (iconImageId != 0) {
				// The icon view is made visible only when an icon id is present.
				iconImageView.setVisibility(View.VISIBLE);
				iconImageView.setImageBitmap(null);
				String iconImagePath = "file://"
						+ ContentHelper.getImagePathById(getActivity(),
								iconImageId);
				ImageLoader.getInstance().displayImage(iconImagePath,
						iconImageView);
			}

			NatureContentProviderHelper contentHelper = new NatureContentProviderHelper(
					getActivity());
			String headingText = contentHelper
					.getLocalizedStringById(headingTextId);
			String descriptionText = contentHelper
					.getLocalizedStringById(descriptionTextId);
			heading.setText(headingText);
			description.setText(descriptionText);

			// Only the page flagged as last gets the start button, and tapping it finishes the
			// activity, which ends the intro.
			if (isLastItem) {
				btnStartApp.setVisibility(View.VISIBLE);
				btnStartApp.setTypeface(Typeface.createFromAsset(getActivity()
						.getAssets(), "font/Dosis-SemiBold.ttf"));
				btnStartApp.setTextColor(Color.WHITE);
				btnStartApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
			}
		}

		return v;
	}

	/**
	 * Stores plain ints and a boolean instead of the element itself, so the fragment can be
	 * rebuilt from its arguments alone.
	 */
	public static Fragment newInstance(IntroElement introElement,
			boolean isLastItem) {
		IntroFragment fragment = new IntroFragment();

		Bundle args = new Bundle();
		args.putInt(ARG_HEADING_TEXTID, introElement.getHeadingTextId());
		args.putInt(ARG_DESCRIPTION_TEXTID, introElement.getDescriptionTextId());
		args.putInt(ARG_IMAGE_ICONID, introElement.getIconImageId());
		args.putInt(ARG_BACKGROUND_IMAGEID, introElement.getBackgroundImageId());
		args.putBoolean(ARG_ISLASTITEM, isLastItem);

		fragment.setArguments(args);
		return fragment;
	}
}
