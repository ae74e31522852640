/*
 * Shows one information element whose id comes from the intent: its heading, description and image
 * are read through the content provider helper and shown with custom fonts. The heading also
 * becomes the action bar title, the description gets clickable links, and the image view is hidden
 * when no image loads. The up arrow acts like back.
 */
package dk.oblarel.sydfyn;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;

import helpers.ContentHelper;

public class InformationDetailsActivity extends DNatureBaseActivity {
	private static final String TAG = "InformationDetailsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_details);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		ContentResolver cr = getContentResolver();
		Intent intent = getIntent();
		// A missing extra gives 0, and then nothing is queried and the layout stays unfilled.
		int informationElementId = intent.getIntExtra("InformationElementId", 0);

		NatureContentProviderHelper helper = new NatureContentProviderHelper(this);

		Cursor c;

		if (informationElementId != 0)
		{
			// The element id becomes the last path segment of the query URI.
			Uri uri = helper.INFOELEMENTBYID.buildUpon().appendPath(Integer.toString(informationElementId)).build();

			c = cr.query(
					uri,
					helper.INFOELEMENTBYID_PROJECTION,
					null,
					null,
					null
			);

			// Only the first row is used for the element.
			c.moveToFirst();

			TextView nameTextView = (TextView) findViewById(R.id.information_titleLabel);
			TextView descriptionTextView = (TextView) findViewById(R.id.information_descriptionLabel);

			ImageView imageView = (ImageView) findViewById(R.id.information_image);

			nameTextView.setTypeface(Typeface.createFromAsset(
					getAssets(), "font/Dosis-SemiBold.ttf"));

			int headingTextId = c.getInt(c.getColumnIndex("HeadingTextId"));
			String text = helper.getLocalizedStringById(headingTextId);
			nameTextView.setText(text);

            // Copied from the label after its text is set, so the title matches the heading.
            actionBar.setTitle(nameTextView.getText());

			int descriptionTextId = c.getInt(c.getColumnIndex("DescriptionTextId"));
			text = helper.getLocalizedStringById(descriptionTextId);
			descriptionTextView.setText(text);
			descriptionTextView.setTypeface(Typeface.createFromAsset(
					getAssets(), "font/Lato-Regular.ttf"));

			// Turns web addresses, email addresses, phone numbers and map addresses in the
			// description into links.
			Linkify.addLinks(descriptionTextView, Linkify.ALL);

			// The image id comes from a separate lookup by element id, not from this cursor.
			int imageId = helper.getInformationElementImageById(informationElementId);

			Log.d(TAG, "Mapped " + informationElementId + " to image id " + imageId);

			Drawable image = Drawable.createFromPath(ContentHelper.getImagePathById(this, imageId));
			// createFromPath gives null when the file cannot be decoded, so the image view is
			// removed from the layout instead of leaving an empty space.
			if (image != null) {
				imageView.setImageDrawable(image);
			} else {
				imageView.setVisibility(View.GONE);
			}

			// Closed inside the branch, the only place the cursor is opened.
			c.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:

				onBackPressed();

				return true;

			default:
		}

		// Every item but home, including the empty default case, falls through to super.
		return super.onOptionsItemSelected(item);
	}
}
