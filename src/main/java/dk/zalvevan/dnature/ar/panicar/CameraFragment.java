/*
 * Shows an augmented-reality camera view of points of interest from chosen layers that lie within
 * a configured maximum distance. onCreate reads the layer ids and the distance limit, then calls
 * updateModel. updateModel calls getResolvedPois, which fills mDrawPois from the content provider.
 * It then adds one clickable label per kept POI to the shared PARController instance, or shows a
 * dialog that closes the activity when none are in range. Each label view carries its ResolvedPoi
 * as a tag, which onClick uses to open that POI's details.
 */
package dk.zalvevan.dnature.ar.panicar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dopanic.panicarkit.lib.PARController;
import com.dopanic.panicarkit.lib.PARFragment;
import com.dopanic.panicarkit.lib.PARPoiLabelAdvanced;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.ar.ResolvedPoi;
import dk.oblarel.sydfyn.IntentArgs;
import dk.oblarel.sydfyn.R;

import helpers.ContentHelper;

import java.util.ArrayList;

import models.Poi;

public class CameraFragment extends PARFragment implements View.OnClickListener {
	private static final String TAG = "Nature/AR/PanicAr";
	/**
	 * POIs within range of the current query; getResolvedPois clears and refills this list on each
	 * run.
	 */
	private ArrayList<ResolvedPoi> mDrawPois;
	private ArrayList<Integer> mSelectedLayerIds;
	/**
	 * Used both as the inclusion cutoff for POIs and as the radar range, so the radar and the
	 * labels cover the same area.
	 */
	private int maxDistanceToPoi;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Without arguments, an empty list is used, so the query has no layer ids.
			mSelectedLayerIds = bundle.getIntegerArrayList(IntentArgs.LAYERLIST);
		} else {
			mSelectedLayerIds = new ArrayList<Integer>();
		}

		// The list and the distance limit must both be set before updateModel, because
		// getResolvedPois clears the list and filters against the limit.
		mDrawPois = new ArrayList<ResolvedPoi>();
		maxDistanceToPoi = getResources().getInteger(R.integer.maxDistanceToPoi);
		updateModel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout id is assigned before the superclass call so that it is already set when
		// super.onCreateView runs.
		viewLayoutId = R.layout.panicar_view;
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getRadarView().setRadarRange(maxDistanceToPoi);
		return view;
	}

	private void updateModel() {
		PARController parController = PARController.getInstance();
		// The singleton controller is emptied first, so only labels from this query are
		// registered.
		parController.clearObjects();

		if (!getResolvedPois()) {
            // No POIs within range, tell the user and exit
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.dnature_app_name);
            alert.setMessage(R.string.tooFarAwayInAR);
            // Pressing OK closes the host activity, since the camera view has nothing to show.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            // This avoids showing a dialog on an activity that is already closing.
            if (!getActivity().isFinishing()) alert.show();
        } else {
            // Go through our resolved pois and create labels for each one
			for (ResolvedPoi resolvedPoi : mDrawPois) {
				PARPoiLabelAdvanced label = createPoi(resolvedPoi);
				label.setBackgroundImageResource(R.drawable.poi);
                label.setIconImageViewResource(R.drawable.ic_launcher);
				PARController.getInstance().addPoi(label);
            }
		}
    }

    /**
     * Queries every POI of the selected layers, resolves each name text, and keeps those within
     * maxDistanceToPoi. It returns true when at least one was kept. With a limit of 5000, POIs at
     * 1200 and 8000 leave one entry, and the result is true.
     */
    private boolean getResolvedPois() {
    	Context context = getActivity();
        String[] projection = new String[] {"Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId" };

        NatureContentProviderHelper helper = new NatureContentProviderHelper(context);
        Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(helper.POIFROMLAYERIDS, mSelectedLayerIds);
        Cursor cursor = context.getContentResolver().query(uri, projection , null, null, null);

        mDrawPois.clear();

        Log.d(TAG, "Number of POIs found: " + cursor.getCount());

        // One Poi object is reused, and Poi.fromDb refills it from each cursor row.
        Poi poi = new Poi();
    	while(cursor.moveToNext()) {
    		Poi.fromDb(poi, cursor);

            String text = helper.getLocalizedStringById(poi.getNameTextId());

            ResolvedPoi rp = new ResolvedPoi(context, poi, text);
    		// The comparison is inclusive, so a POI exactly at the limit is kept.
    		if(rp.getDistance() <= maxDistanceToPoi) mDrawPois.add(rp);
        }

        cursor.close();
        Log.d(TAG, "Adding "+ mDrawPois.size() + " elements.");

        return mDrawPois.size() > 0;
    }

    /**
     * Copies the coordinates into a new Location after narrowing them to float, without altitude.
     * The label's view is created and tagged with the ResolvedPoi, and this fragment handles its
     * clicks.
     */
    public PARPoiLabelAdvanced createPoi(final ResolvedPoi resolvedPoi) {
        String title = resolvedPoi.getText();
        String description = resolvedPoi.getDescriptionText();

        float lat = (float)resolvedPoi.getLocation().getLatitude();
        float lon = (float)resolvedPoi.getLocation().getLongitude();

        final Location location = new Location(title);
        location.setLatitude(lat);
        location.setLongitude(lon);

        final PARPoiLabelAdvanced parPoiLabel = new PARPoiLabelAdvanced(location,
                title, description, R.layout.panicar_poilabel, R.drawable.radar_dot);
        // createView comes first so that getView returns a view that can take the tag.
        parPoiLabel.createView();
        parPoiLabel.getView().setTag(resolvedPoi);
        parPoiLabel.setOnClickListener(this);

        return parPoiLabel;
    }

    /**
     * Unlike the ResolvedPoi overload, this one sets altitude and turns on altitude use. A click
     * shows a toast of title and description instead of opening details.
     */
    public PARPoiLabelAdvanced createPoi(String title, String description, double lat, double lon, double alt) {
        final Location location = new Location(title);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);

        final PARPoiLabelAdvanced parPoiLabel = new PARPoiLabelAdvanced(location,
                title, description, R.layout.panicar_poilabel, R.drawable.radar_dot);
        parPoiLabel.setIsAltitudeEnabled(true);

        parPoiLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), parPoiLabel.getTitle() + " - " + parPoiLabel.getDescription(), Toast.LENGTH_LONG).show();
            }
        });

        return parPoiLabel;
    }

    @Override
    public void onClick(View v) {
		// Only views tagged with a ResolvedPoi react; any other click is ignored.
		if (v.getTag() instanceof ResolvedPoi) {
            ResolvedPoi poi = (ResolvedPoi) v.getTag();
            ContentHelper.openPoiDetails(getActivity(), poi.getId());
		}
	}
}
