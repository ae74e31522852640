/*
 * Shows one medal's details from a MedalInfo passed as the serializable intent extra "MedalInfo".
 * When the extra is present, it fills the medal_details layout with the title, description and
 * requirement texts and three medal images, and enables Up in the action bar. When it is absent,
 * no content view is set and the screen stays blank.
 */
package dk.zalvevan.dnature.logbook;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import dk.oblarel.sydfyn.DNatureBaseActivity;
import dk.oblarel.sydfyn.R;

import models.MedalInfo;

public class MedalDetailsActivity extends DNatureBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		MedalInfo medalInfo = (MedalInfo) i.getSerializableExtra("MedalInfo");
        if (medalInfo != null) {
        	setContentView(R.layout.medal_details);
        	
        	// One TextView variable is reused for all three labels, each found by its own id.
        	TextView detailsLabel = (TextView) findViewById(R.id.medal_nameLabel);
        	detailsLabel.setText(medalInfo.getTitleText());
        	
        	detailsLabel = (TextView) findViewById(R.id.medal_descriptionLabel);
        	detailsLabel.setText(medalInfo.getDescriptionText());
        	
        	detailsLabel = (TextView) findViewById(R.id.medal_requirementsLabel);
        	detailsLabel.setText(medalInfo.getRequirementsText());
        	
        	ImageView medalImage = (ImageView) findViewById(R.id.medal_details_medal1);
        	// Each image path is parsed into a Uri and passed to setImageURI, which loads the
        	// image itself.
        	medalImage.setImageURI(Uri.parse(medalInfo.getMedal1magePath()));
        	
        	medalImage = (ImageView) findViewById(R.id.medal_details_medal2);
        	medalImage.setImageURI(Uri.parse(medalInfo.getMedal2magePath()));
        	
        	medalImage = (ImageView) findViewById(R.id.medal_details_medal3);
        	medalImage.setImageURI(Uri.parse(medalInfo.getMedal3magePath()));
        	
        	ActionBar actionbar = getActionBar();
        	actionbar.setDisplayHomeAsUpEnabled(true);
        	actionbar.setDisplayUseLogoEnabled(true);
        	
        	// The medal title also becomes the activity title.
        	setTitle(medalInfo.getTitleText());
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
	        // Up behaves like Back.
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
