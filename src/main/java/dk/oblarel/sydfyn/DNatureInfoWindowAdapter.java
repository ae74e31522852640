/*
 * Fills the marker info window for markers that have an entry in the fragment's shared
 * marker-to-POI map. The view is inflated once in the constructor, and the same instance is
 * rewritten on each call with the marker's title, snippet, fonts and the POI image. Markers
 * without an entry get null, so the map shows its default content.
 */
package dk.oblarel.sydfyn;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

/**
 * Class:  DNatureInfoWindowAdapter
 * Description/Purpose: This class adapts MarkerInfo for google maps
 *
 */


public class DNatureInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
    Context mContext;
    private final View contents;

    public DNatureInfoWindowAdapter(Context context){
        this.mContext = context;

        // One view is shared by all markers, so each call must overwrite every field it shows.
        contents = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_info_window, null);
    }

    @Override
    public View getInfoContents(Marker marker) {
         /*
         * If there exist an relation for the given marker, design the view
         * according to related poi.
		 */
        if (GoogleMapLandscapeFragment.markerPoiRelation != null && GoogleMapLandscapeFragment.markerPoiRelation.containsKey(marker))
        {
            TextView title = ((TextView) contents.findViewById(android.R.id.text1));
            TextView desc = ((TextView) contents.findViewById(android.R.id.text2));
            ImageView image = (ImageView) contents.findViewById(android.R.id.icon);

            // Both fonts are loaded from assets again on every call.
            title.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/Dosis-Bold.ttf"));
            desc.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/Lato-Regular.ttf"));
            title.setText(marker.getTitle());
            desc.setText(marker.getSnippet());

            // The lookup is safe here because the key check above already passed; the image path
            // is parsed as a URI and set directly.
            String imagePath = GoogleMapLandscapeFragment.markerPoiRelation.get(marker).getImagePath();
            image.setImageURI(Uri.parse(imagePath));
            return contents;
        }
        else{
            // Null makes the map use its default info window contents for markers without a POI.
            return null;
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the map's default window frame, so only getInfoContents decides the inside.
        return null;
    }


}
