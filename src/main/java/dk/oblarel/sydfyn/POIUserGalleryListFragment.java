/*
 * Lists one row for each point of interest that has user photos. onCreateView loads user pictures
 * paired with POI ids from the user data store and keeps one path per POI. It then fetches those
 * POIs in a single provider query. This leaves three structures that must stay in step: poiIds and
 * paths share positions, and pois maps each id to its Poi. The adapter reads them by row position
 * to show the POI's localized name, the kept photo as background and a formatted date, and tapping
 * a row opens that POI's gallery.
 */
package dk.oblarel.sydfyn;

import android.app.ListFragment;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.userdata.UserDataDAL;

import helpers.ContentHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import models.Poi;
import models.UserPhoto;

public class POIUserGalleryListFragment extends ListFragment {

    private LayoutInflater lInflater;
    private ListView lv;
    private CustomListAdapter cListAdapter;

    /**
     * These lists run in parallel: paths[n] is the photo shown for the POI at poiIds[n].
     */
    private ArrayList<Integer> poiIds;
    private ArrayList<String> paths;

    private UserDataDAL userDAL;

    private List<Pair<Integer, String>> allUserPhotos;
    /**
     * Keyed by POI id, so each row can find its Poi through poiIds.
     */
    private Hashtable<Integer, Poi> pois;

    NatureContentProviderHelper mHelper;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHelper = new NatureContentProviderHelper(getActivity());
        poiIds = new ArrayList<Integer>();
        paths = new ArrayList<String>();
        pois = new Hashtable<Integer, Poi>();

        userDAL = new UserDataDAL(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The order matters: getPoisFromIds queries the ids that getUserPhotos has just collected.
        getUserPhotos();
        getPoisFromIds();

        lInflater = inflater;
        cListAdapter = new CustomListAdapter();
        lv = (ListView) lInflater.inflate(R.layout.usergallery_list, container, false);
        lv.setAdapter(cListAdapter);

        // With no photos the empty list is still returned, and a toast tells the user.
        if (allUserPhotos.size() <= 0) {
            String noPhotos = getResources().getString(R.string.empty_list);
            Toast.makeText(getActivity(), noPhotos, Toast.LENGTH_LONG).show();
        }

        return lv;
    }

    public void onListItemClick(ListView l, View v, int pos, long id) {
    	// Maps the row position to a POI id, then to its Poi, and opens the gallery for that POI.
    	int i = poiIds.get(pos);
    	ContentHelper.openGallery(getActivity(), pois.get(i).getId(), true);
    }

    private void getUserPhotos() {
        // Only the first pair for each POI keeps its path, and later pairs with the same id are
        // skipped. For example, pairs (5,a),(5,b),(8,c) give poiIds [5,8] and paths [a,c].
        allUserPhotos = userDAL.getNewestUserPicturesWithPoiIds();
        
        Log.e("USERPHOTOS COUNT!", "" + allUserPhotos.size());

        for (Pair<Integer, String> pair : allUserPhotos) {
            Integer poiId = pair.first;
            if (!poiIds.contains(poiId)) {
                poiIds.add(poiId);
                Log.e("POI ID", "" + poiId);
                paths.add(pair.second);
                Log.e("PHOTO PATH", "" + pair.second);
            }
        }
    }

    private void getPoisFromIds() {
        if (poiIds.size() != 0) {
            // All ids go into one URI, so a single query returns every POI needed.
            Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIFROMIDS, poiIds);

            Cursor c = getActivity().getContentResolver().query(uri, mHelper.POIFROMIDS_PROJECTION, null, null, null);
            while (c.moveToNext()) {
                Poi mPoi = new Poi();
                Poi.fromDb(mPoi, c);

                // When the cursor returns the same id more than once, the first Poi stays.
                if (!pois.containsKey(mPoi.getId())) {
                    pois.put(mPoi.getId(), mPoi);
                    Log.e("POI ID IN POILIST", "" + mPoi.getId());
                }
            }
            c.close();
            Log.e("END WHILE - POIS COUNT!", "" + pois.size());
        }
    }

    private List<UserPhoto> getUserPhotosForSinglePoiId(int poiId) {
        List<UserPhoto> returnList = new ArrayList<UserPhoto>();

        // Any failure is logged and the empty list is returned, so the caller never sees an
        // exception from here.
        try {
            returnList = userDAL.getSortedListOfUserPhotosForSinglePoiId(poiId);
        } catch (Exception e) {
            Log.e("EXCEPTION in getUserPhotosForSinglePoiId()", "Message: " + e.getMessage());
        }

        return returnList;
    }

    private String makeTimeStamp(String inputString) {
        String returnDate = "Ingen dato!";
        // Both null and the literal text "null" count as no date and keep the fallback text.
        if (inputString != null && !"null".equals(inputString)) {
            Locale danish = new Locale("da", "DK");

            // Parses the stored year-month-day hour:minute:second form using the US locale, then
            // formats it as day, full Danish month name and year.
            SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            SimpleDateFormat sdfConvert = new SimpleDateFormat("dd MMMM yyyy", danish);

            try {
                Date date = sdfParse.parse(inputString);
                returnDate = sdfConvert.format(date);
            } catch (ParseException e) {
                Log.e("MAKE-TIMESTAMP-ERROR",
                        "\n\n******\n* Exception throwed trying to convert timestamp: " + e.getMessage() + "\n******\n");
            }
        }

        return returnDate;
    }

    private class CustomListAdapter extends BaseAdapter {
        public int getCount() {
            // One row for each distinct POI, matching the parallel lists.
            return poiIds.size();
        }

        public Object getItem(int position) {
            // Items are just positions; getView reads the real data from the parallel lists.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = convertView;
            // Reuses a recycled row view when one is given and inflates a new one only otherwise.
            if (listItem == null) {
                listItem = lInflater.inflate(R.layout.usergallery_list_item, null);
            }

            ImageView ivCellBg = (ImageView) listItem.findViewById(R.id.ivUserGalleryCellBg);
            TextView tvPoiName = (TextView) listItem.findViewById(R.id.tvUserGalleryPoiName);
            TextView tvDate = (TextView) listItem.findViewById(R.id.tvUserGalleryDate);

            // Setting custom font and color
            ArrayList<TextView> textViews = new ArrayList<TextView>();
            textViews.add(tvPoiName);
            textViews.add(tvDate);

            for (TextView tv : textViews) {
                tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "font/Dosis-SemiBold.ttf"));
                tv.setTextColor(Color.WHITE);
            }

            int i = poiIds.get(position);
            Log.e("POI ID IN ADAPTER", "" + i);

            tvPoiName.setText(mHelper.getLocalizedStringById(pois.get(i).getNameTextId()));
            ImageLoader.getInstance().displayImage("file://" + paths.get(position), ivCellBg);

            // The date shown comes from the first photo in the sorted list for that POI.
            String date = getUserPhotosForSinglePoiId(i).get(0).getDate();
            String newDate = makeTimeStamp(date);
            tvDate.setText(newDate);

            return listItem;
        }
    }
}
