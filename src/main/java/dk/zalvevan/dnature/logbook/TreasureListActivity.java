/*
 * Lists the treasure stories in which the user has found treasure, with each story's localized
 * name, found count and found icon. onCreate gets the story ids from UserDataDAL, runs one
 * provider query per story for its name text id and icon id, and asks UserDataDAL for the found
 * count. This fills three lists kept in the same order as the ids. The ArrayAdapter's getView
 * reads those lists by position, and a tap passes the story id at that position to
 * ContentHelper.openTreasureLog.
 */
package dk.zalvevan.dnature.logbook;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.userdata.UserDataDAL;
import dk.oblarel.sydfyn.DNatureBaseListActivity;
import dk.oblarel.sydfyn.R;

import helpers.ContentHelper;

import java.util.ArrayList;
import java.util.List;

public class TreasureListActivity extends DNatureBaseListActivity  {
	private static final String TAG = "DNature/TreasureListActivity";

	/**
	 * Index i of mStoryNames, mFoundCount and mStoryImagesIds describes the story at index i of
	 * mStoryIds; the adapter and the click handler rely on that order.
	 */
	ArrayList<String> mStoryNames = null;
	List<Integer> mStoryIds = null;
	ArrayList<Integer> mFoundCount = null;
	ArrayList<Integer> mStoryImagesIds = null;
	List<Integer> mTreasuresFoundIds = null;

	/**
	 * The lint warning is suppressed because getView inflates rows with a null root.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.poi_list);

		UserDataDAL userData = new UserDataDAL(this);

		mStoryIds = userData.getTreasuresStoriesFoundIds();
		mStoryNames = new ArrayList<String>();
		mFoundCount = new ArrayList<Integer>();
		mStoryImagesIds = new ArrayList<Integer>();
		mTreasuresFoundIds = userData.getTreasuresFoundIds();

		String[] projection = new String[] { "*" };

		for (Integer storyId : mStoryIds) {
			NatureContentProviderHelper providerHelper = new NatureContentProviderHelper(
					this);
			// The story id is appended as a path segment to the story URI.
			Uri uri = providerHelper.GETTREASURESTORYBYID.buildUpon()
					.appendPath(storyId.toString()).build();
			Cursor c = getContentResolver().query(uri, projection, null, null,
					null);
			// Only the first returned row is read for each story.
			c.moveToFirst();
			String name = providerHelper.getLocalizedStringById(c.getInt(c
					.getColumnIndex("NameTextId")));
			mStoryNames.add(name);
			// The found icon id is stored now, so getView only has to resolve it to a file path.
			mStoryImagesIds.add(c.getInt(c.getColumnIndex("FoundIkonImageId")));
			c.close();

			// The count comes from the user's treasure log, not from the content provider.
			mFoundCount.add(userData.getTreasureLogCountByTresureStoryId(storyId));
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setTitle(R.string.TravelLogTreasures);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.poi_list_item, mStoryNames) {

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;

				// A recycled row is rebound as is, and a new row is inflated only when there is
				// none to reuse.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.poi_list_item, null);

				}
				TextView title = (TextView) v.findViewById(android.R.id.text1);
				title.setText(mStoryNames.get(position));

				TextView foundCountText = (TextView) v
						.findViewById(android.R.id.text2);
				// TreasureLogFoundCount is a format string that receives this story's found count.
				foundCountText.setText(String.format(getResources().getString(
						R.string.TreasureLogFoundCount), mFoundCount
						.get(position)));

				int ikonImageId = mStoryImagesIds.get(position);
				Drawable images = Drawable
						.createFromPath(ContentHelper.getImagePathById(
								TreasureListActivity.this, ikonImageId));

				ImageView leftImage = (ImageView) v
						.findViewById(android.R.id.icon);
				leftImage.setImageDrawable(images);

				return v;
			}
		};

		setListAdapter(adapter);
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Because the lists share one order, the tapped position indexes straight
						// into mStoryIds.
						ContentHelper.openTreasureLog(TreasureListActivity.this, mStoryIds.get(position));
					}

				});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Up behaves like Back.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
