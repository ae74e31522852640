/*
 * Lists the POIs whose quizzes the user has answered, each row showing the POI's localized name, a
 * correct-answers text and its layer icon. onCreate reads parallel lists of POI ids and answer
 * values from UserDataDAL and queries the content provider for those POIs. The adapter matches
 * each cursor row to its answer value by POI id. Tapping a row opens that POI's details, and the
 * cursor is closed in onDestroy.
 */
package dk.zalvevan.dnature.logbook;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.userdata.UserDataDAL;
import dk.oblarel.sydfyn.DNatureBaseListActivity;
import dk.oblarel.sydfyn.R;

import helpers.ContentHelper;

import java.util.List;

public class QuizLogListActivity extends DNatureBaseListActivity {
	private static final String TAG = "DNature/QuizLogListActivity";

	/**
	 * Index i holds the value for the POI id at index i of mPoiIds.
	 */
	private List<Integer> mCorrectAnswers;
	private List<Integer> mPoiIds;
	private Cursor        mCursor;
	private StringResolvingCursorAdapter mStringResolvingCursorAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.poi_list);
		
		UserDataDAL userDal = new UserDataDAL(this);
		QuizInfo info = userDal.getQuizInfo();
		mCorrectAnswers = info.currectAnswers;
		mPoiIds = info.poiIds;
		
		// Poi.Id is aliased to _id because CursorAdapter requires a column of that name.
		String[] projection = new String[] { "Poi.Id as _id","Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId" };
		NatureContentProviderHelper helper = new NatureContentProviderHelper(this);
		// The quizzed POI ids are encoded into the query URI, which selects the rows.
		Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(helper.POIFROMIDS, info.poiIds);
		mCursor =  getContentResolver().query(uri, projection, null, null, null);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
			
		actionBar.setTitle(R.string.TravelLogQuizes);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view,
		      int position, long id) {
		    	StringResolvingCursorAdapter a = (StringResolvingCursorAdapter) parent.getAdapter();
		    	Cursor c = a.getCursor();
		    	// Moving the adapter's cursor to the tapped position makes the next read return
		    	// that row's id.
		    	c.moveToPosition(position);
		    	
		    	int colindex = c.getColumnIndex("_id");
		    	int poiId = c.getInt(colindex);
		    	Log.d(TAG, "Opening POI with ID "+poiId);
		    	ContentHelper.openPoiDetails(QuizLogListActivity.this, poiId);
		    }
		  });
	
		mStringResolvingCursorAdapter = new StringResolvingCursorAdapter(this, mCursor);
		setListAdapter(mStringResolvingCursorAdapter);
	
	}
	
	private class StringResolvingCursorAdapter extends CursorAdapter {
		
		/**
		 * Cached once so that bindView does not fetch the resources for every row.
		 */
		final private Resources mRes;

		public StringResolvingCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mRes = context.getResources();
		}

		@Override
	    public void bindView(View view, Context context, Cursor cursor) {
	        TextView title = (TextView) view.findViewById(android.R.id.text1);
	        int nameTextid = cursor.getInt(cursor.getColumnIndex("NameTextId"));
	        NatureContentProviderHelper helper = new NatureContentProviderHelper(context);
	        String titleText = helper.getLocalizedStringById(nameTextid);
	        title.setText(titleText);

	        // Reads the unaliased Id column from Poi.*, which holds the same value as _id.
	        int quizPoiId = cursor.getInt(cursor.getColumnIndex("Id"));
	        // lastIndexOf picks the last entry for this POI, so with ids [4, 9, 4] and answers [1,
	        // 2, 3] the row for POI 4 shows 3.
	        int indexOfLastQuizAnswer = mPoiIds.lastIndexOf(quizPoiId);
	        
	        TextView correctCount = (TextView) view.findViewById(android.R.id.text2);
	        // QuizCorrectAnswersText is a format string that receives the matched answer value.
	        correctCount.setText(String.format(mRes.getString(R.string.QuizCorrectAnswersText), mCorrectAnswers.get(indexOfLastQuizAnswer)));

			int ikonImageId = cursor.getInt(cursor.getColumnIndex("IkonImageId"));
			Drawable images = Drawable.createFromPath(ContentHelper.getImagePathById(QuizLogListActivity.this, ikonImageId));
			
			ImageView leftImage = (ImageView) view.findViewById(android.R.id.icon);
			leftImage.setImageDrawable(images);
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    	LayoutInflater inflater = LayoutInflater.from(context);
	    	View view = inflater.inflate(R.layout.poi_list_item, parent, false);

	    // The freshly inflated row is filled at once from the cursor's current position.
	    bindView(view, context, cursor);

	    return view;
	        
	    }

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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closed here because the adapter uses this cursor for the activity's whole life.
		mCursor.close();
	}
}
