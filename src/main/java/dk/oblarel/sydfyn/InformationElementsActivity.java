/*
 * Shows a list of information elements for one category passed in the launching intent, and titles
 * the action bar with the category name. onCreate queries the content provider for that category's
 * elements ordered by SortIndex and gives the cursor to an inner adapter, which turns each row's
 * heading text id into a localized string. A tap reads the row's _id from the same cursor and
 * opens the details screen with it, and the Up button acts like Back. The cursor is kept in a
 * field so that onDestroy can close it.
 */
package dk.oblarel.sydfyn;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;

public class InformationElementsActivity extends DNatureBaseListActivity {

    private static final String TAG = "InformationElementsActivity";
    private StringResolvingCursorAdapter mStringResolvingCursorAdapter;
    private Cursor mCursor;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // There is a cursor only when a category was given.
        if (mCursor != null)
            mCursor.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.info_list);

        Intent intent = getIntent();
        // A missing extra gives 0, which counts as no category: no query runs and no adapter is
        // set, so the list stays empty.
        int informationCategoryId = intent.getIntExtra("InformationCategoryId", 0);
        String categoryName = intent.getStringExtra("InformationCategoryName"); // Overskriften
        bar.setTitle(categoryName);
        NatureContentProviderHelper helper = new NatureContentProviderHelper(this);

        if (informationCategoryId != 0) {
            // The category id is added as the last path segment, so category 7 gives the
            // INFOELEMENTBYCATEGORYID uri followed by "/7".
            Uri uri = helper.INFOELEMENTBYCATEGORYID.buildUpon().appendPath(Integer.toString(informationCategoryId)).build();
            mCursor = getContentResolver().query(uri, helper.INFOELEMENTBYCATEGORYID_PROJECTION, null, null, "SortIndex");

            mStringResolvingCursorAdapter = new StringResolvingCursorAdapter(this, mCursor);
            setListAdapter(mStringResolvingCursorAdapter);
        }
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        StringResolvingCursorAdapter adapter = (StringResolvingCursorAdapter) parent.getAdapter();
        Cursor c = adapter.getCursor();
        // The adapter is backed by the cursor, so list position n is cursor row n, and moving
        // there lets the _id column be read for the tapped row.
        c.moveToPosition(position);
        int informationElementId = c.getInt(c.getColumnIndex("_id"));
        Intent intent = new Intent(this,InformationDetailsActivity.class);
        intent.putExtra("InformationElementId", informationElementId);
        startActivity(intent);
    }

    /**
     * A cursor-backed adapter whose rows show a localized heading instead of the numeric text id
     * stored in the cursor.
     */
    private class StringResolvingCursorAdapter extends CursorAdapter {
        public StringResolvingCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            // Using custom font for the headers
            tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Dosis-SemiBold.ttf"));
            // The row holds only a numeric text id, so the visible string is looked up separately
            // each time a row is bound.
            int textid = cursor.getInt(cursor.getColumnIndex("HeadingTextId"));
            Log.d(TAG, "Resolving " + textid);
            NatureContentProviderHelper helper = new NatureContentProviderHelper(InformationElementsActivity.this);
            try {
                String text = helper.getLocalizedStringById(textid);
                tv.setText(text);
            } catch (CursorIndexOutOfBoundsException e) {
                String text = "Text with id " +textid +" not found";
                tv.setText(text);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.info_list_item, parent, false);
            bindView(v, context, cursor);
            return v;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // This is the home icon that onCreate enabled as Up, and it returns to the previous
        // screen.
        case android.R.id.home:
            this.onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
