/*
 * Lists information categories from the content provider, sorted by SortIndex, and looks up each
 * row's name as a localized string from its NameTextId. Tapping a row opens
 * InformationElementsActivity with the category id and its localized name. The cursor is opened in
 * onCreate, shared with the list adapter and closed in onDestroy.
 */
package dk.oblarel.sydfyn;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;

/**
 * Displays a set of categories, and if you click on one, you get the set of
 * informationelements in the category.
 */
public class InformationCategoryFragment extends ListFragment {


    /**
     * Owned by this fragment for its whole life; the adapter reads from it and does not close it.
     */
    private Cursor mCursor;
    private StringResolvingCursorAdapter mStringResolvingCursorAdapter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed only here, so the list must not be used after destroy.
        mCursor.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NatureContentProviderHelper helper = new NatureContentProviderHelper(this.getActivity());

        // The last argument is the sort order, so rows appear by their SortIndex column.
        mCursor = getActivity().getContentResolver().query(
                helper.INFOCATEGORY,
                helper.INFOCATEGORY_PROJECTION,
                null,
                null,
                "SortIndex"
        );

        // Names are resolved by the custom string resolving cursor adapter
        mStringResolvingCursorAdapter = new StringResolvingCursorAdapter(getActivity(), mCursor);
        setListAdapter(mStringResolvingCursorAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_list, container, false);

        return view;
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {

        // The adapter's cursor is moved to the tapped row; list position and cursor row match one
        // to one.
        Cursor cursor = ((StringResolvingCursorAdapter) parent.getAdapter()).getCursor();
        cursor.moveToPosition(position);

        int catId = cursor.getInt(cursor.getColumnIndex("_id"));
        int textId = cursor.getInt(cursor.getColumnIndex("NameTextId"));

        Intent showContent = new Intent(this.getActivity(), InformationElementsActivity.class);

        showContent.putExtra("InformationCategoryId", catId);

        NatureContentProviderHelper helper = new NatureContentProviderHelper(getActivity());
        // The name is resolved here, so the next screen receives text rather than a text id.
        String InformationCategoryName = helper.getLocalizedStringById(textId);
        showContent.putExtra("InformationCategoryName", InformationCategoryName);

        startActivity(showContent);
    }

    /**
     * Shows each category's localized name in place of the raw text id stored in the row.
     */
    private class StringResolvingCursorAdapter extends CursorAdapter{
        public StringResolvingCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            // The font is loaded from assets again for each bound row.
            tv.setTypeface(Typeface.createFromAsset(
                    context.getAssets(), "font/Dosis-SemiBold.ttf"));

            // The row holds only a text id; the visible name is looked up through the helper.
            int textid = cursor.getInt(cursor.getColumnIndex("NameTextId"));

            // Using a local instance of the helper.
            NatureContentProviderHelper helper = new NatureContentProviderHelper(getActivity());
            String text = helper.getLocalizedStringById(textid);

            tv.setText(text);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);

            final View v = inflater.inflate(R.layout.info_list_item, parent, false);

            // The new row is filled at once with the cursor's current row.
            bindView(v, context, cursor);

            return v;
        }
    }
}
