/*
 * Lists the points of interest the user has checked in at, each row showing the POI's localized
 * name, its check-in date and its layer icon. onCreate reads two parallel lists, POI ids and
 * check-in dates, from UserDataDAL and queries the content provider for those POIs. The resulting
 * cursor feeds the inner adapter, which matches each row to its date by looking up the row's id in
 * the id list. Tapping a row opens that POI's details, and the cursor stays open until onDestroy.
 */
package dk.zalvevan.dnature.logbook;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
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

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CheckinsListActivity extends DNatureBaseListActivity {
	private static final String TAG = "DNature/CheckinsListActivity";

	/**
	 * Parallel to mPoiIds: the date at index i belongs to the POI id at index i.
	 */
	private List<String> mCheckInDates;
	private List<Integer> mPoiIds;
	/**
	 * Shared by the adapter and the click listener, and closed only in onDestroy.
	 */
	private Cursor       mCursor;
	private StringResolvingCursorAdapter mStringResolvingCursorAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.poi_list);
		
		UserDataDAL userDal = new UserDataDAL(this);
		PoiCheckInInfo info = userDal.getCheckInInfo();
		mCheckInDates = info.checkInDates;
		mPoiIds = info.poiIds;
		
		// Poi.Id is aliased to _id because CursorAdapter requires a column of that name; bindView
		// and the click handler read the id from it too.
		String[] projection = new String[] { "Poi.Id as _id","Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId" };
		NatureContentProviderHelper helper = new NatureContentProviderHelper(this);
		// The checked-in POI ids are encoded into the query URI, so the provider selects rows by
		// these ids instead of a selection string.
		Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(helper.POIFROMIDS,info.poiIds);
		mCursor =  getContentResolver().query(uri, projection, null, null, null);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
			
		actionBar.setTitle(R.string.TravelLogPOIs);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view,
		      int position, long id) {
		    	StringResolvingCursorAdapter a = (StringResolvingCursorAdapter) parent.getAdapter();
		    	Cursor c = a.getCursor();
		    	// Moving the adapter's own cursor to the tapped position makes the next reads
		    	// return that row's values.
		    	c.moveToPosition(position);
		    	
		    	int colindex = c.getColumnIndex("_id");
		    	int poiId = c.getInt(colindex);
		    	Log.d(TAG, "Opening POI with ID "+poiId);
		    	ContentHelper.openPoiDetails(CheckinsListActivity.this, poiId);
		    }
		  });
	
		mStringResolvingCursorAdapter = new StringResolvingCursorAdapter(this, mCursor);
		setListAdapter(mStringResolvingCursorAdapter);
	
	}
	
	/**
	 * Binds each POI row by resolving the name text id through the provider helper, looking up the
	 * check-in date and loading the layer icon from an image file path.
	 */
	private class StringResolvingCursorAdapter extends CursorAdapter {

		public StringResolvingCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
	    public void bindView(View view, Context context, Cursor cursor) {
	        TextView title = (TextView) view.findViewById(android.R.id.text1);
	        int nameTextid = cursor.getInt(cursor.getColumnIndex("NameTextId"));
	        NatureContentProviderHelper helper = new NatureContentProviderHelper(context);
	        String titleText = helper.getLocalizedStringById(nameTextid);
	        title.setText(titleText);

	        TextView dateText = (TextView) view.findViewById(android.R.id.text2);
	        // The row's POI id finds its check-in date, whatever order the query answers in.
	        int position = mPoiIds.indexOf(cursor.getInt(cursor.getColumnIndex("_id")));
	        // indexOf returns the first match, so with ids [5, 8, 5] both rows for POI 5 would
	        // show the date at index 0; the stored string is formatted with a Calendar in the
	        // default locale.
	        CharSequence date = DateFormat.format(mCheckInDates.get(position), Calendar.getInstance(Locale.getDefault()));
	        dateText.setText(date);

			int ikonImageId = cursor.getInt(cursor.getColumnIndex("IkonImageId"));
			// ContentHelper turns the icon image id into a file path, which is decoded into a
			// Drawable for the row's icon view.
			Drawable images = Drawable.createFromPath(ContentHelper.getImagePathById(CheckinsListActivity.this, ikonImageId));
			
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
	            // The action bar's Up button behaves like Back.
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closed after super.onDestroy because the adapter uses this cursor for the activity's
		// whole life.
		mCursor.close();
	}
}
