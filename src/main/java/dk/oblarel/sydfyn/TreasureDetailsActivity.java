/*
 * Shows a treasure story with its image, the story parts unlocked so far and a found/total count.
 * When started with a treasure id, it also guides the user to that treasure with a distance label
 * and a rotating arrow. onCreate loads the treasure through the content provider and builds the UI
 * from its story. It then creates a sensor connection whose handler passes location messages to
 * locationUpdate and compass messages to handleCompassUpdate. The connection is bound in onResume
 * and released in onPause only when a treasure was loaded. Once a location update falls within the
 * configured minimum distance, treasureFound logs the treasure and unlocks the next story part.
 */
package dk.oblarel.sydfyn;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.config.AppConfig;
import dk.zalvevan.dnature.sensors.ArrowPointer;
import dk.zalvevan.dnature.userdata.UserDataDAL;
import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;

import helpers.ContentHelper;
import helpers.SensorHelper;
import helpers.SensorServiceConnection;

import java.util.ArrayList;

import models.Treasure;

public class TreasureDetailsActivity extends DNatureBaseActivity {

	private static final String TAG = "Nature/TreasureDetailsActivity";

	public static final int TREASURE_DETAILS_REQUESTCODE = 102;
	/**
	 * Set as the activity result by treasureFound, with no data intent, so the caller can tell
	 * that a treasure was reached.
	 */
	public static final int TREASURE_DETAILS_RESULTCODE = 203;

	private TextView mTitleLabel = null;
	private TextView mDescriptionLabel = null;
	private TextView mDistanceLabel = null;
	private ScrollView mScrollView = null;
	private ImageView mGalleryButton = null;
	private ImageView mWaypoint = null;
	private Treasure mTreasure = null;
	private String mStoryName = null;
	private UserDataDAL mUserData = null;
	/**
	 * Set the first time the treasure comes within mMinDistance, so later location updates in this
	 * activity instance do not call treasureFound again.
	 */
	private boolean mIsFound = false;
	/**
	 * Filled by buildUI from the story's FoundIkonImageId column and read by treasureFound to show
	 * the found icon.
	 */
	private int mFoundImageId = 0;
	private NatureContentProviderHelper mHelper;
	private AppConfig mAppConfig;
	/**
	 * Compared with Location.distanceTo, so it is in metres; it is copied from the POI_MIN_DIST
	 * setting by the AppConfig subclass in onCreate.
	 */
	private float mMinDistance;
	private Location mCurrentLocation = null;

	private SensorServiceConnection mSensorServiceConnection;
	private ArrowPointer mArrowPointer;

	/**
	 * Updates the UI elements
	 * 
	 * @param data
	 */

	private void locationUpdate(Bundle data) {
		// The message bundle must carry a location, because it is used without a null check on the
		// next line.
		mCurrentLocation = data.getParcelable(SensorService.ClientData.LOCATION);

		float distance = mCurrentLocation.distanceTo(mTreasure.getLocation());
		// Todo Move formating to Content provider?
		mDistanceLabel.setText(ContentHelper.formatDist(distance));

		// For example, with a minimum of 20 m, a reading of 15.3 m marks the treasure found; a
		// later reading of 10 m does nothing more because mIsFound stays true.
		if (!mIsFound) {
			if (distance < mMinDistance) {
				mIsFound = true;
				treasureFound();
			}
		}
		// Gives the arrow the new position so the bearing to the treasure is recalculated for the
		// next compass update.
		mArrowPointer.update(mCurrentLocation);
		Log.d(TAG, "Location updated:" + mCurrentLocation.toString());
	}

	protected void handleCompassUpdate(Bundle data) {
		final int azimuth = data.getInt(SensorService.ClientData.DIRECTION_AZIMUTH);

		// 2D Compass values handling
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mArrowPointer.update(azimuth);
				// The waypoint is only made visible and rotated once calcRotation reports a usable
				// rotation; until then it keeps its earlier visibility.
				if (mArrowPointer.calcRotation()) {
					mWaypoint.setVisibility(View.VISIBLE);
					mWaypoint.setImageMatrix(mArrowPointer.getRotationMatrix());
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHelper = new NatureContentProviderHelper(this);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The anonymous subclass only copies the configured minimum POI distance into
		// mMinDistance; reconfigure does nothing.
		mAppConfig = new AppConfig(this, settings,
				AppConfig.ReadSpec.POI_MIN_DIST) {

			@Override
			protected void setConfig() {
				mMinDistance = mConfigMinPoiDistance;
			}

			@Override
			protected void reconfigure() {
				// not used
			}
		};

		// View model
		setContentView(R.layout.poi_details);

		// Views
		mScrollView = (ScrollView) findViewById(R.id.poi_scrollView);
		mTitleLabel = (TextView) findViewById(R.id.poi_titleLabel);
		mDescriptionLabel = (TextView) findViewById(R.id.poi_descriptionLabel);
		mDistanceLabel = (TextView) findViewById(R.id.poi_distanceLabel);
		mGalleryButton = (ImageView) findViewById(R.id.poi_galleryButton);
		mWaypoint = (ImageView) findViewById(R.id.poi_waypoint);
		// MATRIX scaling lets handleCompassUpdate rotate the arrow through setImageMatrix.
		mWaypoint.setScaleType(ImageView.ScaleType.MATRIX); // required for rotating
													// ImageView

		// Get intent giving parameters
		Intent intent = getIntent();

		// Show the story and allow user to log the Treasure
		int treasureId = intent.getIntExtra("TreasureId", 0);

		// An id of 0, which is also the default for a missing extra, selects story-only mode,
		// where no treasure is tracked or logged.
		if (treasureId != 0) {
			Uri queryTreasureUri = mHelper.GETTREASUREBYID.buildUpon()
					.appendPath(Integer.toString(treasureId)).build();
			String[] projection = { "*" };
			Cursor treasure = getContentResolver().query(queryTreasureUri,
					projection, null, null, null);

			// Assumes the query returns at least one row for this id.
			treasure.moveToFirst();

			mTreasure = Treasure.fromDb(treasure);
			treasure.close();

		} else {
			// Show the story and dont allow user to log the treasure
			int intentStoryId = intent.getIntExtra("STORYID", 0);
			// The story parts shown depend on the treasure log
			mUserData = new UserDataDAL(this);
			// Passing true shows the found icon. Because mTreasure stays null, the else branch
			// below hides the gallery button and waypoint.
			buildUI(intentStoryId, true);
			mWaypoint.setVisibility(View.GONE);
		}

		if (mTreasure != null) {

			mUserData = new UserDataDAL(this);
			int id = mTreasure.getTreasureStoryId();

			buildUI(id, false);

			// The objects used to calculate compass' rotation
			mArrowPointer = new ArrowPointer(mWaypoint.getWidth(),
					mWaypoint.getHeight(), mTreasure.getLocation());

			// Update arrowPointer dimensions
			ViewTreeObserver vto = mWaypoint.getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					mArrowPointer.update(mWaypoint.getMeasuredWidth(),
							mWaypoint.getMeasuredHeight());
					// Returning true lets drawing continue; the listener stays registered and
					// refreshes the size on every draw.
					return true;
				}
			});

			// The selector asks for location and 2D compass data; nothing is received until
			// onResume binds the connection.
			mSensorServiceConnection = SensorHelper.createGpsServiceConnection(
					new Messenger(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							// GPS location update
							case SensorService.MSG_CLIENT_LOC_UPDATE:
								locationUpdate(msg.getData());
								break;

							// 2D compass update
							case SensorService.MSG_CLIENT_COM_UPDATE:
								handleCompassUpdate(msg.getData());
								break;

							default:
								// Any other message type goes to the default Handler behaviour.
								super.handleMessage(msg);
							}

						}
					}), new SensorSelector(true, true,
							SensorSelector.CompassType.COMPASS_2D));

		} else {
			mGalleryButton.setVisibility(View.INVISIBLE);
			mWaypoint.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void viewClicked(View view) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:

			onBackPressed();

			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;

		}

		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mTreasure != null) {
			// The connection only exists when a treasure was loaded, so binding is skipped in
			// story-only mode.
			SensorHelper.bind(this, mSensorServiceConnection);
		}
	}

	/**
	 * When activity is paused, disconnect and unbind the sensor service
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mTreasure != null) {
			// Disconnects the messenger before unbinding the service.
			SensorHelper.disconnect(mSensorServiceConnection);
			SensorHelper.unBind(this, mSensorServiceConnection);
		}
	}

	private void treasureFound() {
		setResult(TREASURE_DETAILS_RESULTCODE);

		String path = ContentHelper.getImagePathById(this, mFoundImageId);
		Drawable db = Drawable.createFromPath(path);

		// Add image to the ui
		mGalleryButton.setImageDrawable(db);

		// Register treasure log, once per treasure
		if (!mUserData.getTreasuresFoundIds().contains(mTreasure.getId()))
			mUserData.treasureLog(mTreasure.getId(), mTreasure.getTreasureStoryId());

		// Recounts the logs so the story part unlocked by this find appears at once.
		updateTreasureStoryParts(mTreasure.getTreasureStoryId());

		// Notifies user that a treasure has been found
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.treasureFoundTitle);
		alertDialog.setMessage(R.string.treasureFoundMessage);

		alertDialog.setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Scroll to bottom after clicking 'OK' in the dialog
						mScrollView.post(new Runnable() {
							@Override
							public void run() {
								mScrollView.fullScroll(View.FOCUS_DOWN);
							}
						});

					}
				});
		// The dialog can only be closed with OK, so the scroll to the newest part at the bottom
		// always follows.
		alertDialog.setCancelable(false);

		// Skips showing the dialog while the activity is finishing.
		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Loads every part of the story, then shows only as many as the user has logs for that story,
	 * and appends the count to the title.
	 */
	private void updateTreasureStoryParts(int treasureStoryId) {
		// Get the text for the treasure story. Only the parts that should be
		// visible

		ArrayList<String> partTextIds = new ArrayList<String>();

		ContentResolver contentResolver = getContentResolver();

		// Get all storyParts associated with tresureStory
		Uri treasureStoryPartUri = mHelper.GETTREASUREPARTSBYSTORYID
				.buildUpon().appendPath(Integer.toString(treasureStoryId))
				.build();
		String[] projection = { "*" };

		Cursor TreasureStoryPartCursor = contentResolver.query(
				treasureStoryPartUri, projection, null, null, null);

		// Parts are kept in cursor order and each TextId is turned into localized text.
		while (TreasureStoryPartCursor.moveToNext()) {
			partTextIds.add(mHelper.getLocalizedStringById(TreasureStoryPartCursor
					.getInt(TreasureStoryPartCursor
							.getColumnIndex("TextId"))));
		}
		// Clean up
		TreasureStoryPartCursor.close();

		int logCount = mUserData
				.getTreasureLogCountByTresureStoryId(treasureStoryId);

		// Concat parts
		StringBuilder descTxtSb = new StringBuilder();

		// For example, with 5 parts and 2 logs, the first two parts are shown, each followed by a
		// line separator, and the title becomes "Name 2/5". logCount must not exceed the number of
		// parts, or get(i) throws.
		for (int i = 0; i < logCount; i++) {
			descTxtSb.append(partTextIds.get(i));
			descTxtSb.append(System.getProperty("line.separator"));
		}

		mDescriptionLabel.setText(descTxtSb.toString());

		// Update title with number of pieces found
		String title = mStoryName;

		// Relies on mStoryName, which buildUI sets before calling this method.
		title += " " + logCount + "/" + partTextIds.size();
		mTitleLabel.setText(title);

		// Add links
		Linkify.addLinks(mDescriptionLabel, Linkify.ALL);

	}

	/**
	 * Reads the story row for its icon, found icon and name. It then sets the image, action bar
	 * icon and title, and fills in the unlocked parts. useLogImage chooses the found icon instead
	 * of the normal one.
	 */
	private void buildUI(int treasureStoryId, boolean useLogImage) {

		// Set up the action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);

		ContentResolver contentResolver = getContentResolver();

		// Get treasure story
		Uri treasureStoryUri = mHelper.GETTREASURESTORYBYID.buildUpon()
				.appendPath(Integer.toString(treasureStoryId)).build();
		String[] projection = { "*" };
		Cursor treasureStoryCursor = contentResolver.query(treasureStoryUri,
				projection, null, null, null);
		// Get first row
		treasureStoryCursor.moveToFirst();
		// Assumes the story query returned a row; moveToFirst is not checked.
		int TreasureImageId = treasureStoryCursor
				.getInt(treasureStoryCursor
						.getColumnIndex("IkonImageId"));

		mFoundImageId = treasureStoryCursor
				.getInt(treasureStoryCursor
						.getColumnIndex("FoundIkonImageId"));

		String path = null;
		if (!useLogImage) {
			path = ContentHelper.getImagePathById(this, TreasureImageId);
		} else {
			path = ContentHelper.getImagePathById(this, mFoundImageId);
		}

		// NameTextId
		int nameId = treasureStoryCursor
				.getInt(treasureStoryCursor
						.getColumnIndex("NameTextId"));
		treasureStoryCursor.close();

		// Localize name
		String name = mHelper.getLocalizedStringById(nameId);

		// Add image to the ui
		Drawable db = Drawable.createFromPath(path);
		mGalleryButton.setImageDrawable(db);
		// The same drawable is shown on the gallery button and as the action bar icon.
		actionBar.setIcon(db);

		// Set title
		String title = name;

		setTitle(title);
		// Stored before updateTreasureStoryParts, which builds the "name found/total" title from
		// it.
		mStoryName = title;
		mTitleLabel.setText(title);

		updateTreasureStoryParts(treasureStoryId);

	}
}
