/*
 * Shows a Google map of points of interest, route start points and treasures, with toggle-button
 * panels for choosing layers and route categories. The choices live in mSelectedLayers and
 * mSelectedRouteCategories. A toggle click or profile change updates them and calls updateMap,
 * whose UpdateMapTask removes unwanted markers on the UI thread, queries the content provider in
 * the background for what is missing, and adds the results as markers. The static
 * markerPoiRelation table links each marker to its MapMarkerInfo for info-window clicks and later
 * updates. createMenu builds the panels; when proximity alerts are enabled, selected layer ids go
 * to a bound ProximityService.
 */
package dk.oblarel.sydfyn;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.ar.ArActivity;
import dk.zalvevan.dnature.ar.panicar.CameraActivity;
import dk.zalvevan.dnature.maps.MapMarkerInfo;
import dk.zalvevan.dnature.userdata.UserDataDAL;
import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;
import dk.zalvevan.service.proximity.ProximityService;
import dk.oblarel.mapdownloader.MapInformation;
import dk.oblarel.toolbox.helpers.DialogHelper;

import helpers.ConfigHelper;
import helpers.ContentHelper;
import helpers.SensorHelper;
import helpers.SensorServiceConnection;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import models.Layer;
import models.LengthSettings;
import models.Poi;
import models.Route;
import models.RouteCategory;
import models.RouteElement;
import models.RouteStartPoint;

/**
 * Acts as its own info-window and map-click listener; onCreateView registers it for both on the
 * map.
 */
public class GoogleMapLandscapeFragment extends Fragment implements ILandscape, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener {

    private static final String TAG = "Nature/GoogleMapLandscapeFragment";
    public static final String DOWNLOADED_MAP_EXTRA = "DOWNLOADED_MAP_EXTRA";
    /**
     * Static, so every instance and the static addMarkerFromMapMarkerInfo share one table;
     * onCreate replaces it with an empty one, so it is null until the first onCreate.
     * UpdateMapTask, onInfoWindowClick and Init all read it.
     */
    public static Hashtable<Marker, MapMarkerInfo> markerPoiRelation;
    /**
     * Icon cache keyed by image file path. It is private and nothing in this class removes
     * entries, so an icon stays cached for as long as the class is loaded, even if the file at
     * that path later changes.
     */
    private static Hashtable<String, BitmapDescriptor> markerBitmaps = new Hashtable<String, BitmapDescriptor>();

    private MapView mMapView = null;
    private GoogleMap mGoogleMap = null;
    /**
     * Read from a boolean resource in onCreate; it gates the service binding, the receiver
     * registration, every message to ProximityService and the cleanup in onDestroy.
     */
    private boolean poisProximityAlert = false;
    /**
     * Only created when proximity alerts are enabled; onDestroy unregisters it only if it is
     * non-null.
     */
    private ProximityAlertReciever mAlertReciever = null;


    /**
     * Layers whose POIs should be on the map. It is filled by loadDefaultSelectedLayers and the
     * layer toggles, and handed by reference to each UpdateMapTask.
     */
    private ArrayList<Layer> mSelectedLayers = new ArrayList<Layer>();
    /**
     * Chosen route categories. updateVisibleRoutes turns them into mCurrentVisibleRoutes, which is
     * the list the update task actually reads.
     */
    private ArrayList<RouteCategory> mSelectedRouteCategories = new ArrayList<RouteCategory>();
    /**
     * Copied into each update as showTreasures; when false, onPreExecute removes treasure markers
     * (parent id -1) and no treasures are queried.
     */
    private boolean mShowTreasures = false;
    /**
     * Last location from the sensor service; null until the first update arrives, and passed as-is
     * to the POI list screen.
     */
    private Location mCurrentLocation = null;
    private SensorServiceConnection mSensorServiceConnection;
    /**
     * Routes of the selected categories; it must be refreshed with updateVisibleRoutes before
     * updateMap whenever the category selection changes.
     */
    private ArrayList<Route> mCurrentVisibleRoutes  = new ArrayList<Route>();
    private int mCurrentDrawedRouteCategory = 0;

    /**
     * Supplies the content-provider URIs, projections and localized-string lookups used by every
     * query here.
     */
    NatureContentProviderHelper mHelper;
    private ArrayList<PendingIntent> proximityPendingIntents;

    /**
     * Set as soon as the bind is requested, before any connection exists; it only guards
     * doUnbindService.
     */
    boolean mIsBound;
    /**
     * Messenger to ProximityService; null until onServiceConnected runs and again after a
     * disconnect, so senders outside the update task check it first.
     */
    Messenger mService = null;

    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // Wraps the binder so the fragment can send Message objects to the service.
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE starts ProximityService if it is not running; the connection arrives later
     * through mConnection.
     */
    void doBindService() {

        getActivity().bindService(new Intent(getActivity(), ProximityService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        // Guard so unbindService is not called for a connection that was never bound or was
        // already unbound, which the platform rejects with an exception.
        if (mIsBound) {
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Handles incoming location update messages
     */
    private void locationUpdate(Bundle b) {
        // The sensor service puts the location in the message bundle under its LOCATION key; only
        // the latest value is kept.
        Location l = b.getParcelable(SensorService.ClientData.LOCATION);
        mCurrentLocation = l;
    }

    /**
     * Starts one UpdateMapTask. The task receives the same list object as mSelectedLayers, not a
     * copy, while visible routes are read straight from mCurrentVisibleRoutes.
     */
    public void updateMap(){
        Log.d("updateMap() is called", "DEBUG");
        UpdateSelectedPoisTaskInformation updateInfo = new UpdateSelectedPoisTaskInformation();
        updateInfo.layers = mSelectedLayers;
        updateInfo.showTreasures = mShowTreasures;
        new UpdateMapTask(updateInfo).execute();
    }

    // Creates a map marker
    public static MapMarkerInfo createMapMarkerInfo(int id, int type, double lat, double lon, String image, String name, String description, int parent) {
        // Plain markers get extraId 0; only route start points use a real extra id.
        return createMapMarkerInfo(id, 0, type, lat, lon, image, name, description, parent);
    }

    // Creates an extra information map marker
    public static MapMarkerInfo createMapMarkerInfo(int id, int extraId, int type, double lat, double lon, String image, String name, String description, int parent) {

        // restricts map marker descriptions to a length less than 40 characters.
        if (description != null) {
            // Longer descriptions are cut to exactly SHORTDESCRIPTIONLENGTH characters and "..."
            // is appended, so the result is three characters longer than the limit; a null
            // description passes through unchanged.
            if (description.length() > LengthSettings.SHORTDESCRIPTIONLENGTH) {
                description = description.substring(0, LengthSettings.SHORTDESCRIPTIONLENGTH) + "...";
            }
        }

        // Types used in this class are 1 for a POI, 2 for a route start point and 3 for a
        // treasure; parent is the layer id, the route category id or -1 respectively.
        MapMarkerInfo markerInfo = new MapMarkerInfo(id, type, parent);
        markerInfo.setExtraId(extraId);
        markerInfo.setName(name);
        markerInfo.setDescription(description);
        markerInfo.setImagePath(image);
        markerInfo.setLatitude(lat);
        markerInfo.setLongitude(lon);

        return markerInfo;
    }

    /**
     * Scales to the exact size with filtering, ignoring the aspect ratio; note createScaledBitmap
     * takes width first. If scaling throws, for example on a null image, the input is returned
     * unchanged, so null stays null.
     */
    protected static Bitmap adjustImage(Bitmap image, int height, int width) {
        Bitmap newImage = image;
        try {
            newImage = Bitmap.createScaledBitmap(image, width, height, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newImage;
    }

    /**
     * Must run on the UI thread, as it does from onPostExecute. Any exception is printed and
     * swallowed: a failure before addMarker means no marker, a failure at the table put leaves an
     * unregistered marker.
     */
    public static void addMarkerFromMapMarkerInfo(MapMarkerInfo markerInfo, GoogleMap googleMap, Resources res) {
        try {

            // Calculates width and height of icons
            float scale = res.getDisplayMetrics().density;
            // Converts 34 by 30 dp to pixels with rounding; at density 2.0 that gives 34*2+0.5 =
            // 68.5, so 68 px high, and 30*2+0.5 = 60.5, so 60 px wide.
            int markerHeight = (int) (34 * scale + 0.5f);
            int markerWidth = (int) (30 * scale + 0.5f);

            BitmapDescriptor descriptor = null;

            // Checks if the icon has already been loaded from file
            String imagePath = markerInfo.getImagePath();
            // A null image path makes this Hashtable lookup throw, so the catch below swallows it
            // and no marker is added.
            if (markerBitmaps.containsKey(imagePath)) {

                // use previous icon
                descriptor = markerBitmaps.get(imagePath);
            } else if (new File(imagePath).isFile()) {
                // An icon image that is not there ("" from ContentHelper) leaves the default icon.

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decode fills outHeight and outWidth without allocating pixels, which
                // is cheap enough to size the real decode.
                options.inJustDecodeBounds = true;
                // The stream is consumed by the bounds decode, so a second stream is opened below
                // for the real decode.
                FileInputStream stream = new FileInputStream(markerInfo.getImagePath());
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();

                // Scales the image
                int height = options.outHeight;
                int width = options.outWidth;
                int inSampleSize = 1;

                // Worked example with a 68 by 60 px marker and a 600 by 600 image: halves are 300,
                // and the sample size goes 1, 2, 4, 8 because 300/8 = 37 is no longer above 68, so
                // the image decodes at 75 by 75.
                if (height > markerHeight || width > markerWidth) {

                    int halfHeight = height / 2;
                    int halfWidth = width / 2;

                    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                    // height and width larger than the requested height and width.
                    while ((halfHeight / inSampleSize) > markerHeight && (halfWidth / inSampleSize) > markerWidth) {
                        inSampleSize *= 2;
                    }
                }

                // Uses the calculated size of the sample
                options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                stream = new FileInputStream(markerInfo.getImagePath());
                Bitmap loadedBitmap = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                // Forces the decoded image to the exact marker size, so the 75 by 75 example
                // becomes 60 wide by 68 high.
                loadedBitmap = adjustImage(loadedBitmap, markerHeight, markerWidth);

                // decodeStream returns null for a file it cannot decode; then nothing is cached
                // and the marker keeps the default icon.
                if (loadedBitmap != null) {

                    // Creates the icon descriptor and caches it by image path
                    descriptor = BitmapDescriptorFactory.fromBitmap(loadedBitmap);
                    markerBitmaps.put(imagePath, descriptor);
                }
            }

            // Adds the marker with previous/new icon
            Marker newMarker = googleMap.addMarker(new MarkerOptions()
                    .title(markerInfo.getName())
                    .snippet(markerInfo.getDescription())
                    .position(new LatLng(markerInfo.getLatitude(), markerInfo.getLongitude()))
                    .anchor(0.5f, 0.85f));
            if (descriptor != null) {
                newMarker.setIcon(descriptor);
            }

            // This registration is what lets onInfoWindowClick open details and lets UpdateMapTask
            // decide which markers to keep.
            markerPoiRelation.put(newMarker, markerInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zooms to LatLngBounds
     */
    public void zoomToBounds(List<LatLng> lst, int padding) {
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // the list must not be empty.
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (LatLng l : lst) {
            b.include(l);
        }
        zoomToBounds(b.build(), padding);
    }

    /**
     * Zooms to LatLngBounds
     */
    public void zoomToBounds(LatLngBounds l, int padding) {
        // Passing an explicit size lets the camera move before the map is laid out; the height
        // leaves out a fifth of the screen, so 1920 px becomes 1920 - 384 = 1536 px.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(l, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels - (getResources().getDisplayMetrics().heightPixels / 5), padding));
        Log.d("Nature/GoogleMapLandscapeFragment", "DisplayMetric " + getResources().getDisplayMetrics().heightPixels);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        poisProximityAlert = getResources().getBoolean(R.bool.pois_proximity_alert);
        if(poisProximityAlert) {
            doBindService();
            // Alerts are broadcast with the action from this string resource; onDestroy undoes the
            // bind and the registration.
            IntentFilter intentFilter = new IntentFilter(getString(R.string.proximity_intent_action));
            mAlertReciever = new ProximityAlertReciever();
            getActivity().registerReceiver(mAlertReciever, intentFilter);
            Log.d(TAG, "Created and registered ProximityAlertReciever.");

        }
        // Replaces the shared table, so entries from a previous instance are dropped from it but
        // their markers are not removed from any map.
        markerPoiRelation = new Hashtable<Marker, MapMarkerInfo>();
        mHelper = new NatureContentProviderHelper(getActivity());

        // Location updates come from the sensor service for as long as the map exists.
        mSensorServiceConnection = SensorHelper.createGpsServiceConnection(new Messenger(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Only location updates are handled; every other message goes to the default
                // Handler.
                switch (msg.what) {
                    case SensorService.MSG_CLIENT_LOC_UPDATE:
                        locationUpdate(msg.getData());
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }

        }), new SensorSelector());
        // Paired with disconnect and unBind in onDestroy.
        SensorHelper.bind(getActivity(), mSensorServiceConnection);
    }

    /**
     * Rebuilds both selections from the database. A layer or route category is chosen if it is
     * listed for the current profile role, or if it is default-selected and the ignore flag is
     * off. Both lists are cleared first, so an exception part-way leaves them partly filled.
     */
    public void loadDefaultSelectedLayers() {
        try {

            boolean ignore_default_selected_on_route_and_layer = getResources().getBoolean(R.bool.ignore_default_selected_on_route_and_layer);

            mSelectedLayers.clear();
            mSelectedRouteCategories.clear();

            ArrayList<Integer> layerIdsInProfile = new ArrayList<Integer>();
            ArrayList<Integer> roleIds = new ArrayList<Integer>();
            // Integer.decode also accepts hex such as 0x10; a non-numeric value throws and the
            // outer catch ends the method with empty selections.
            int roleId = Integer.decode(ConfigHelper.getConfiguration(getActivity(), "CONFIG_PROFILE_ID", "0"));
            if (roleId > 0) {
                roleIds.add(roleId);
            } else {
                // Without a profile the role list stays empty, so defaults must apply; forcing the
                // flag off guarantees that. For example, role 5 with the flag on selects only role
                // 5's layers, while role 0 selects the default ones.
                ignore_default_selected_on_route_and_layer = false;
            }

            // The role id list is encoded into the URI itself; the provider returns the LayerId
            // rows for those roles.
            Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.LAYERROLELAYER, roleIds);
            Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);

            while (c.moveToNext()) {
                layerIdsInProfile.add(c.getInt(c.getColumnIndex("LayerId")));
            }
            c.close();

            // Find default selected layers
            Uri queryUri = mHelper.LAYERS;
            c = getActivity().getContentResolver().query(queryUri, mHelper.LAYERS_PROJECTION, null, null, null);
            Layer layer;
            while (c.moveToNext()) {
                layer = Layer.fromDb(c);
                // Null layers from Layer.fromDb are skipped before the flag and profile checks.
                if (layer != null && 
                		((!ignore_default_selected_on_route_and_layer && layer.isDefaultSelected()) 
                		|| layerIdsInProfile.contains(layer.getId()))) {
                    mSelectedLayers.add(layer);
                }
            }
            c.close();

            List<Integer> routeCategoryIds = new ArrayList<>();
            // Same role lookup as for layers, this time returning the RouteCategoryId column.
            queryUri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.LAYERROLEROUTECATEGORY, roleIds);
            c = getActivity().getContentResolver().query(queryUri, null, null, null, null);

            while (c.moveToNext()) {
                routeCategoryIds.add(c.getInt(c.getColumnIndex("RouteCategoryId")));
            }

            c.close();

            queryUri = mHelper.GETROUTECATEGORIES;
            c = getActivity().getContentResolver().query(queryUri, mHelper.GETROUTECATEGORIES_PROJECTION, null, null, null);
            RouteCategory routeCategory;
            while (c.moveToNext()) {
                routeCategory = RouteCategory.fromDb(c);
                if (routeCategory != null &&
                		((!ignore_default_selected_on_route_and_layer && routeCategory.isDefaultSelected()) 
                		|| routeCategoryIds.contains(routeCategory.getId()))) {
                    mSelectedRouteCategories.add(routeCategory);
                }
            }

            c.close();

            // Routes must be refreshed before updateMap because the task reads
            // mCurrentVisibleRoutes. With nothing selected no update runs, so markers already on
            // the map stay.
            if (!mSelectedLayers.isEmpty() || !mSelectedRouteCategories.isEmpty()) {
                updateVisibleRoutes();
                updateMap();
                Log.d("loadDefaultSelectedLayers()", "Updating map because of default selected layers...");
            }

        } catch (Exception ex) {
            Log.e("loadDefaultSelectedLayers() EXCEPTION", "" + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Finds each toggle by the Layer or RouteCategory object that createMenu set as its tag; if
     * findViewWithTag returns null, the resulting exception ends the loop and later toggles are
     * not checked.
     */
    private void setDefaultSelectedLayersInMenu() {
        // Sets up "isChecked"/active status for all layers and routes
        Log.d("INSIDE setDefaultSelectedLayersInMenu()", "DEBUG");
        try {

            for (Layer selectedLayer : mSelectedLayers) {
                ((ToggleButton) mLayersToggles.findViewWithTag(selectedLayer)).setChecked(true);
            }

            for (RouteCategory selectedCategory : mSelectedRouteCategories) {
                ((ToggleButton) mRoutesToggles.findViewWithTag(selectedCategory)).setChecked(true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces mCurrentVisibleRoutes with the routes of the selected categories; the category ids
     * are encoded into the query URI.
     */
    private void updateVisibleRoutes() {
        ArrayList<Integer> routeCategoryIds = getRouteCategoryIds();
        Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.GETROUTESFROMCATEGORYIDS, routeCategoryIds);
        ContentResolver cr = getActivity().getContentResolver();
        Cursor c = cr.query(uri, mHelper.GETROUTESFROMCATEGORYIDS_PROJECTION, null, null, null);
        mCurrentVisibleRoutes.clear();
        while (c.moveToNext()) {
            mCurrentVisibleRoutes.add(Route.fromDb(c));
        }
        c.close();
    }

    private ArrayList<Integer> getRouteCategoryIds() {

        ArrayList<Integer> routeCategoryIds = new ArrayList<Integer>();
        for (RouteCategory routeCategory : mSelectedRouteCategories) {
            routeCategoryIds.add(routeCategory.getId());
        }
        return routeCategoryIds;
    }

    /**
     * MapView requires its host to forward these lifecycle calls; the same holds for onLowMemory,
     * onResume, onPause and onDestroy below.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Tears down the map and sensor connection first, then, only if alerts were enabled in
     * onCreate, the proximity alerts, service binding and receiver.
     */
    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        SensorHelper.disconnect(mSensorServiceConnection);
        SensorHelper.unBind(getActivity(), mSensorServiceConnection);
        if(poisProximityAlert) {
            removeProximityIntents();
            doUnbindService();
            if(mAlertReciever != null) {
                getActivity().unregisterReceiver(mAlertReciever);
            }
            Log.e(TAG, "Cleared all proximity intents and unregistered ProximityAlertReciever.");
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.landscape, menu);
    }

    /**
     * Requires at least one selected layer; only layer ids go to the AR screen, and the UsePanicAr
     * flag picks which AR activity opens.
     */
    private void openAR()
    {
        Log.d(TAG, "Opening AR view.");

        if(mSelectedLayers.size() == 0){
            Toast.makeText(getActivity(), R.string.NoPoisSelected, Toast.LENGTH_LONG).show();
            Log.d(TAG, "No POIs so not starting AR activity.");
        }else{

            Intent intent;
            if(getResources().getBoolean(R.bool.UsePanicAr)) {
                intent = new Intent(getActivity(), CameraActivity.class);
            } else {
                intent = new Intent(getActivity(), ArActivity.class);
            }
            ArrayList<Integer> layerIds = new ArrayList<Integer>();
            for (Layer layer : mSelectedLayers) {
                layerIds.add(layer.getId());
                Log.e("LAYER-ID", String.valueOf(layer.getId()));
            }
            intent.putIntegerArrayListExtra(IntentArgs.LAYERLIST, layerIds);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  R.id.menu_openLayers) {
            // Shows the toggle panel by making it visible and fading it to 0.9 alpha over 250 ms;
            // the else branch fades it back to 0 and hides it.
            if (mToggleArea.getVisibility() == View.INVISIBLE) {
                mToggleArea.setVisibility(View.VISIBLE);
                mToggleArea.animate().setDuration(250).alpha(0.9f).start();
            } else {
                mToggleArea.animate().setDuration(250).alpha(0f).start();
                mToggleArea.setVisibility(View.INVISIBLE);
            }
        } else if (item.getItemId() ==  R.id.menu_openlist) {
            // Needs at least one layer or route category; both id lists and the last location,
            // possibly null, go to the list screen.
            if (mSelectedLayers.size() > 0 || mSelectedRouteCategories.size() > 0) {
                ArrayList<Integer> layerIds = new ArrayList<Integer>();
                for (Layer layer : mSelectedLayers) {
                    layerIds.add(layer.getId());
                }
                ArrayList<Integer> routeCategoryIds = getRouteCategoryIds();
                ContentHelper.openPoiList(getActivity(), layerIds, routeCategoryIds, mCurrentLocation);
            } else {
                Toast.makeText(getActivity(), R.string.NoPoisSelected, Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.menu_openAR) {
            openAR();
        } else {
            Log.d(TAG, "Unhandled menu item: " + item.getItemId());
        }
        // Every item is passed on to the base implementation after being handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Only redraws; it does not refresh mCurrentVisibleRoutes, so it relies on that list already
     * matching the categories.
     */
    public void updateSelectedRoutes() {
        updateMap();
    }

    /**
     * Snapshot handed to one UpdateMapTask: the layer list reference and the treasure flag at the
     * time updateMap was called.
     */
    private class UpdateSelectedPoisTaskInformation {
        public ArrayList<Layer> layers;
        public boolean showTreasures;
    }

    /**
     * onPreExecute on the UI thread prunes markers and fills layerIds, selectedLayerIds,
     * showTreasures and routesToNotLoad; doInBackground reads these to query only what is missing;
     * onPostExecute adds the results on the UI thread.
     */
    private class UpdateMapTask extends AsyncTask<Void, Void, ArrayList<MapMarkerInfo>> {

        UpdateSelectedPoisTaskInformation mUpdateInfo;
        private ProgressDialog mProgress;
        ArrayList<Integer> layerIds = new ArrayList<Integer>();
        ArrayList<Integer> selectedLayerIds = new ArrayList<Integer>();
        boolean showTreasures;
        ArrayList<Route> routesToNotLoad;

        public UpdateMapTask(UpdateSelectedPoisTaskInformation updateInfo) {
            this.mUpdateInfo = updateInfo;
            routesToNotLoad = new ArrayList<Route>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is dismissed in onPostExecute, including when the background step returns
            // null.
            mProgress = ContentHelper.showStandardProgressDialog(getActivity());

            // Hashtable key enumerations are not fail-fast, so removing entries while this
            // enumeration runs does not throw.
            Enumeration<Marker> markers = markerPoiRelation.keys();

            showTreasures = mUpdateInfo.showTreasures;

            ArrayList<Integer> seenLayerIds = new ArrayList<Integer>();
            for (Layer layer : mUpdateInfo.layers) selectedLayerIds.add(layer.getId());
            // Details screens add the markers of their own maps to markerPoiRelation too. Those
            // are dropped here and do not count as drawn on this map.
            List<Marker> markersOnMap = mGoogleMap.getMarkers();

            while (markers.hasMoreElements()) {

                Marker marker = markers.nextElement();
                if (!markersOnMap.contains(marker)) {
                    markerPoiRelation.remove(marker);
                    continue;
                }
                MapMarkerInfo markerInfo = markerPoiRelation.get(marker);

                // Removes treasure markers (parent id -1) when treasures are not shown.
                if (markerInfo.getParentId() == -1 && !showTreasures) {
                    marker.remove();
                    markerPoiRelation.remove(marker);
                }
                // If POI then remove the ones that dont exist in current layerIds.
                if (markerInfo.getMarkerType() == 1 && !selectedLayerIds.contains(markerInfo.getParentId())) {
                    marker.remove();
                    markerPoiRelation.remove(marker);
                    continue;
                }
                // Remembers the layers that already have POI markers on the map
                Integer parent = markerInfo.getParentId();
                if (markerInfo.getMarkerType() == 1 && !seenLayerIds.contains(parent)) {
                    seenLayerIds.add(parent);
                }
            }

            // Keeps the markers of visible routes that are already shown
            ArrayList<Marker> markersToSave = new ArrayList<>();
            // Matching is by category id, so once any start-point marker of a category is on the
            // map, every visible route of that category goes into routesToNotLoad and its markers
            // are kept.
            for (Route route : mCurrentVisibleRoutes) {
                markers = markerPoiRelation.keys();
                while(markers.hasMoreElements()) {
                    Marker marker = markers.nextElement();
                    MapMarkerInfo markerInfo = markerPoiRelation.get(marker);
                    if (markerInfo.getMarkerType() == 2) {
                        if (route.getCategoryId() == markerInfo.getParentId()) {
                            if (mCurrentVisibleRoutes.contains(route) && !routesToNotLoad.contains(route)) {
                                routesToNotLoad.add(route);
                            }
                            markersToSave.add(marker);
                        }
                    }
                }
            }

            // Route markers (type 2) not kept above belong to routes no longer visible and are
            // removed.
            markers = markerPoiRelation.keys();
            while(markers.hasMoreElements()) {
                Marker marker = markers.nextElement();
                MapMarkerInfo markerInfo = markerPoiRelation.get(marker);
                if (markerInfo.getMarkerType() == 2) {
                    if (!markersToSave.contains(marker)) {
                        marker.remove();
                        markerPoiRelation.remove(marker);
                    }
                }
            }

            // Only selected layers with no POI marker yet are queried; with layers 2 and 5
            // selected and layer 2 already drawn, only layer 5 is loaded. A layer with no shown
            // POIs is never seen and is queried on every update.
            for (Layer layer : mUpdateInfo.layers) {
                if (!seenLayerIds.contains(layer.getId())) {
                    layerIds.add(layer.getId());
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<MapMarkerInfo> result) {
            DialogHelper.DismissDialog(mProgress);
            if (result != null) {
                for (MapMarkerInfo info : result) {
                    // Uses getResources on the UI thread, so the fragment must still be attached
                    // when the task finishes.
                    addMarkerFromMapMarkerInfo(info, mGoogleMap, getResources());
                }
            }
        }

        @Override
        protected ArrayList<MapMarkerInfo> doInBackground(Void... params) {

            ArrayList<MapMarkerInfo> markerInfos = new ArrayList<MapMarkerInfo>();

            // Quit the operation immediately if there are no layers, routes or treasures to process.
            if (showTreasures == false && this.layerIds.isEmpty() && mCurrentVisibleRoutes.isEmpty()) {
                Log.d("LandscapeFragment", "Nothing to do. Quitting...");
                markerInfos = null;
            } else {
                // Create map markers for POI's using Id lists
                Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIFROMLAYERIDS, layerIds);
                ContentResolver cr = getActivity().getContentResolver();
                Cursor c = cr.query(uri, mHelper.POIFROMLAYERIDS_PROJECTION, null, null, null);
                Activity act = getActivity();

                // The same Poi object is passed to Poi.fromDb for every row; createMapMarkerInfo
                // copies the values into a new MapMarkerInfo before the next row.
                Poi poi = new Poi();

                while (c.moveToNext()) {
                    Poi.fromDb(poi, c);

                    // Checks if POI is hidden or visible.
                    if (!poi.isHiddenOnMapAndList()) {
                        // Fetches icon image
                        String image = ContentHelper.getImagePathById(act, poi.getIkonImageId());
                        String name = poi.getNameText();
                        String description = poi.getDescText();
                        int poiId = poi.getId();

                        // An exception while building one POI's marker, such as a missing
                        // location, skips only that POI.
                        try {
                            // Creates a MapMarkerInfo object and adds it to the result list
                            MapMarkerInfo info = createMapMarkerInfo(poiId, 1, poi.getLocation().getLatitude(), poi.getLocation().getLongitude(), image, name, description, poi.getLayerId());
                            markerInfos.add(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {
                        Log.e(TAG, "Poi skipped due to hidden flag with id: " + poi.getId());
                    }
                }
                c.close();

                // Create map markers for Treasure
                if (showTreasures) {

                    // Every column is requested; the same projection is reused for each treasure
                    // story query.
                    String projection[] = {"*"};
                    c = cr.query(mHelper.GETTREASURES, projection, null, null, null);

                    List<Integer> foundTreasures = new UserDataDAL(getActivity()).getTreasuresFoundIds();
                    while (c.moveToNext()) {

                        int id = c.getInt(c.getColumnIndex("Id"));
                        int storyId = c.getInt(c.getColumnIndex("TreasureStoryId"));

                        Uri treasureStoryUri = mHelper.GETTREASURESTORYBYID.buildUpon().appendPath(Integer.toString(storyId)).build();
                        Cursor treasureStoryCursor = getActivity().getContentResolver().query(treasureStoryUri, projection, null, null, null);
                        // Each treasure needs its story row for the icon and name; the result of
                        // moveToFirst is not checked.
                        treasureStoryCursor.moveToFirst();

                        boolean isFound = (foundTreasures.indexOf(id) != -1);
                        // Found treasures use the story's FoundIkonImageId icon instead of
                        // IkonImageId.
                        int imageId = treasureStoryCursor.getInt(treasureStoryCursor.getColumnIndex(isFound ? "FoundIkonImageId" : "IkonImageId"));
                        String imagePath = ContentHelper.getImagePathById(getActivity(), imageId);

                        String name = mHelper.getLocalizedStringById(treasureStoryCursor.getInt(treasureStoryCursor.getColumnIndex("NameTextId")));
                        double lat = Double.parseDouble(c.getString(c.getColumnIndex("Latitude")));
                        double lon = Double.parseDouble(c.getString(c.getColumnIndex("Longitude")));

                        treasureStoryCursor.close();

                        // Creates marker for treasure
                        MapMarkerInfo info = createMapMarkerInfo(id, 3, lat, lon, imagePath, name, "", -1);
                        markerInfos.add(info);
                    }
                    c.close();
                }

                // Create map markers for routes
                for (Route route : mCurrentVisibleRoutes) {
                    // Routes whose start-point markers survived onPreExecute are not loaded again,
                    // which avoids duplicate markers.
                    if (!routesToNotLoad.contains(route)) {
                        Uri routeUri = mHelper.GETROUTESTARTPOINTSFROMROUTEID.buildUpon().appendPath(Integer.toString(route.getId())).build();
                        c = getActivity().getContentResolver().query(routeUri, mHelper.GETROUTESTARTPOINTSFROMROUTEID_PROJECTION, null, null, null);
                        // One RouteStartPoint object is filled for every row; each marker info
                        // copies its values.
                        RouteStartPoint r = new RouteStartPoint();

                        while (c.moveToNext()) {
                            RouteStartPoint.fromDb(c, r);

                            String name = mHelper.getLocalizedStringById(route.getNameTextId());
                            String description = mHelper.getLocalizedStringById(route.getDescriptionTextId());
                            String image = ContentHelper.getImagePathById(getActivity(), route.getIkonImageId());
                            // Id is the route, extraId the start point and parent the route
                            // category; onInfoWindowClick passes both ids to route details, and
                            // onPreExecute matches the parent against visible routes.
                            MapMarkerInfo info = createMapMarkerInfo(route.getId(), r.getId(), 2, r.getLocation().getLatitude(), r.getLocation().getLongitude(), image, name, description, route.getCategoryId());
                            markerInfos.add(info);
                        }

                        c.close();
                    }
                }

                // Send proximity intent request to ProximityService
                if(poisProximityAlert) {
                    // All selected layer ids are sent with what = 3, which replaces the service's
                    // list (also after what = 5 cleared it on a profile change).
                    if(selectedLayerIds.size() > 0) {
                        // The message carries all selected layer ids, not only newly loaded ones,
                        // so the service gets the full current list.
                        Message msg = Message.obtain(null, ProximityService.MSG_SET_VALUE, hashCode(), 0);
                        if(msg != null) {
                            Bundle b = new Bundle();
                            b.putIntegerArrayList("LAYER_ID_LIST", selectedLayerIds);
                            msg.setData(b);

                            try {
                                // If the service is not connected yet, mService is null and the
                                // resulting exception is printed by the second catch.
                                mService.send(msg);
                            } catch(RemoteException e) {
                                e.printStackTrace();

                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

            }
            // Returns list of new markers
            return markerInfos;
        }
    }

    /**
     * Does nothing when proximityPendingIntents is null; otherwise each pending intent's alert is
     * removed from the LocationManager.
     */
    private void removeProximityIntents() {
        if(proximityPendingIntents != null) {
            LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            for(PendingIntent p : proximityPendingIntents) {
                locManager.removeProximityAlert(p);
            }
        }
    }

    /**
     * Only one route line is tracked; drawing a new route removes the previous one first.
     */
    private Polyline mRoutePolyline;

    public void removeAllRoutes() {
        if(mRoutePolyline != null){
            mRoutePolyline.remove();
        }
    }

    /**
     * Loads the route, its category for the line colour, and its ordered elements, then replaces
     * the drawn line and animates the camera to fit it.
     */
    public void drawRoute(int routeId) {

        Context context = getActivity();
        ContentResolver cr = context.getContentResolver();

        Uri uri = mHelper.GETROUTEBYROUTEID.buildUpon().appendPath(Integer.toString(routeId)).build();
        Cursor c = cr.query(uri, mHelper.GETROUTEBYROUTEID_PROJECTION, null, null, null);
        c.moveToFirst();
        Route route = Route.fromDb(c);

        mCurrentDrawedRouteCategory = route.getCategoryId();

        c.close();

        uri = mHelper.GETROUTECATEGORYBYROUTECATEGORYID.buildUpon().appendPath(Integer.toString(route.getCategoryId())).build();
        c = cr.query(uri, mHelper.GETROUTECATEGORYBYROUTECATEGORYID_PROJECTION, null, null, null);
        c.moveToFirst();
        RouteCategory category = RouteCategory.fromDb(c);
        c.close();

        ArrayList<RouteElement> elements = new ArrayList<>();

        uri = mHelper.GETROUTEELEMENTSBYROUTEID.buildUpon().appendPath(Integer.toString(routeId)).build();
        c = cr.query(uri, mHelper.GETROUTEELEMENTSBYROUTEID_PROJECTION, null, null, null);
        while (c.moveToNext()) {
            elements.add(RouteElement.fromDb(c));
        }
        c.close();

        String n = mHelper.getLocalizedStringById(route.getNameTextId());
        // Names longer than SHORTNAMELENGTH are cut to two characters fewer, with no ellipsis;
        // with a limit of 20, a 25-character name becomes 18 characters. The description below is
        // cut the same way.
        String name = n.length() > LengthSettings.SHORTNAMELENGTH ? n.substring(0, LengthSettings.SHORTNAMELENGTH - 2) : n;

        // do not allow for very long descriptions
        String d = mHelper.getLocalizedStringById(route.getDescriptionTextId());
        String description = d.length() > LengthSettings.SHORTDESCRIPTIONLENGTH ? d.substring(0, LengthSettings.SHORTDESCRIPTIONLENGTH - 2) : d;

        try {
            // The old line is removed before the colour is parsed, so an invalid stroke style
            // leaves no route drawn.
            removeAllRoutes();
            PolylineOptions polyLine = new PolylineOptions();
            LatLng latlng;
            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
            for (RouteElement e : elements) {
                latlng = new LatLng(e.getLocation().getLatitude(), e.getLocation().getLongitude());
                polyLine.add(latlng);
                latLngBoundsBuilder.include(latlng);
            }

            // Color.parseColor throws IllegalArgumentException for an unknown colour string, which
            // the catch below logs.
            polyLine.color(Color.parseColor(category.getStrokeStyle()));
            float dp = getResources().getDisplayMetrics().density;
            // Six dp rounded to pixels; at density 3.0 that is 6*3+0.5 = 18.5, so 18 px wide.
            int pix = (int) (6 * dp + 0.5f);
            polyLine.width(pix);
            // zIndex 1 draws the route above overlays at the default zIndex 0.
            polyLine.zIndex(1f);
            mRoutePolyline = mGoogleMap.addPolyline(polyLine);
            int padding = (int) (20 * dp + 0.5f);
            // With no route elements the line is still added empty, then building the bounds
            // throws and the camera does not move.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), padding));

        } catch (Exception e) {
            Log.d(TAG, "Exception", e);
        }
    }

    private View mToggleArea;
    private LinearLayout mLayersToggles;
    private LinearLayout mRoutesToggles;
    private ImageButton mCustomLayerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.googlemap_main, container, false);

        ViewGroup parent = (ViewGroup)v;
        parent.requestTransparentRegion(parent);

        // Initializes the map view fragment
        mMapView = (MapView) v.findViewById(R.id.googleMapView);
        mToggleArea = v.findViewById(R.id.toggleArea);
        mLayersToggles = (LinearLayout)v.findViewById(R.id.layersToggles);
        mRoutesToggles = (LinearLayout)v.findViewById(R.id.routesToggles);

        mCustomLayerToggle = (ImageButton) v.findViewById(R.id.map_layer_toggle);
        // Flips the map downloader's overlay state and swaps this button's icon to match.
        mCustomLayerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DNatureActivity.mapDownloader.isMapOverlaysEnabled()) {
                    mCustomLayerToggle.setImageResource(R.drawable.ic_map_offline_layer_off);
                    DNatureActivity.mapDownloader.setMapOverlaysEnabled(false);
                    DNatureActivity.mapDownloader.removeMapOverlays();
                } else {
                    DNatureActivity.mapDownloader.setMapOverlaysEnabled(true);
                    DNatureActivity.mapDownloader.setMapOverlays(mGoogleMap);
                    mCustomLayerToggle.setImageResource(R.drawable.ic_map_offline_layer_on);
                }
            }
        });

        // MapView.onCreate must run before the map is fetched; getExtendedMap can return null,
        // which the else branch handles.
        mMapView.onCreate(savedInstanceState);
        mGoogleMap = mMapView.getExtendedMap();

        if (mGoogleMap != null) {

            UiSettings mapUI = mGoogleMap.getUiSettings();
            mapUI.setMyLocationButtonEnabled(true);
            mapUI.setZoomControlsEnabled(false);

            // Shows the my-location dot and button, which needs location permission granted to the
            // app.
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.setOnInfoWindowClickListener(this);
            mGoogleMap.setInfoWindowAdapter(new DNatureInfoWindowAdapter(getActivity()));

            // Integer resource 0 to 4 picks the map type; any other value falls back to satellite.
            switch(getResources().getInteger(R.integer.google_map_type))
            {
                case 0:
                  mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                  break;

                case 1:
                  mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                  break;
                case 2:
                  mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                  break;

                case 3:
                  mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                  break;

                case 4:
                  mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                  break;
                
                default:
                  mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                  break;
            }

            mGoogleMap.setOnMapClickListener(this);

            // Initialises the maps library so CameraUpdateFactory and BitmapDescriptorFactory can
            // be used before the map is shown.
            MapsInitializer.initialize(getActivity());

            try {
                // Start position and zoom come from string resources; a parse failure is printed
                // and the camera stays where it was.
                double lat = Double.parseDouble(getResources().getString(R.string.start_latitude));
                double lon = Double.parseDouble(getResources().getString(R.string.start_longitude));
                LatLng ll = new LatLng(lat, lon);
                float zoom = Float.parseFloat(getResources().getString(R.string.start_zoom));
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, zoom));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set by Init when the database exists but the start was deferred; the menu is then
            // built here once the views exist.
            if (mIsReadyToInit) {

                createMenu();
                Boolean dontShowRoleChooser = Boolean.valueOf(ConfigHelper.getConfiguration(getActivity(), "CONFIG_DONTSHOW_PROFILE", "false"));

                if (!dontShowRoleChooser) {
                    DNatureActivity activity = (DNatureActivity) getActivity();
                    activity.presentRoleChooser(true);
                }
            }
        } else {

            // Only when Play services report a problem is an error dialog shown; request code 10
            // tags its result.
            int requestCode = 10;
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (status != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
                dialog.show();

            }
        }

        return v;

    }

    /**
     * Builds the menu now and runs the first-time check when startImmediately is true; otherwise
     * it only marks readiness if the database exists, and onCreateView builds the menu.
     */
    public void Init(boolean startImmediately, boolean hasDb) {
        Log.d("INIT IS CALLED", "INIT IS CALLED");
        if (startImmediately) {
            // Markers and selections made from the database before the version check go, so
            // createMenu loads the current content's defaults and markers.
            for (Marker marker : markerPoiRelation.keySet()) marker.remove();
            markerPoiRelation.clear();
            mSelectedLayers.clear();
            mSelectedRouteCategories.clear();
            createMenu();
            runFirstTimeCheck();
        } else {
            if (hasDb) {
                mIsReadyToInit = true;
            }
        }
    }

    /**
     * Read only in onCreateView; only Init sets it.
     */
    private boolean mIsReadyToInit = false;

    private void runFirstTimeCheck() {
        // Defaults to true, so the intro opens the first time; the flag is written false
        // afterwards with a synchronous commit.
        boolean firstTime = getActivity().getSharedPreferences(DNATURE_SETTINGS, Context.MODE_PRIVATE).getBoolean(SETTINGS_FIRST_TIME, true);
        if (firstTime) {
            Intent introIntent = new Intent(getActivity(), IntroActivity.class);
            startActivity(introIntent);
            getActivity().getSharedPreferences(DNATURE_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(SETTINGS_FIRST_TIME, false).commit();
        }
    }
    private static final String DNATURE_SETTINGS = "DNatureSettings";
    private static final String SETTINGS_FIRST_TIME = "FIRST_TIME";

    /**
     * Rebuilds both toggle panels from the database. Defaults are loaded only when nothing is
     * selected, so current selections survive a rebuild and each toggle is checked from them.
     */
    private void createMenu() {

        if(mLayersToggles != null){
            mLayersToggles.removeAllViews();
        }
        if(mRoutesToggles != null) {
            mRoutesToggles.removeAllViews();
        }

        if (mSelectedLayers.size() == 0 && mSelectedRouteCategories.size() == 0) {
            loadDefaultSelectedLayers();
        }
        loadMaps();
        Log.d("createMenu() is called", "DEBUG");
        NatureContentProviderHelper helper = new NatureContentProviderHelper(getActivity());
        Uri uri = helper.LAYERS;

        ContentResolver resolver = getActivity().getContentResolver();
        int toggleButtonSize = getResources().getDimensionPixelSize(R.dimen.togglebuttonSize);

        // When on, each visible layer costs one extra POI count query and layers with no POIs get
        // no toggle.
        boolean filterOutEmptyLayers = getResources().getBoolean(R.bool.filter_out_empty_layers);

        Cursor c = resolver.query(uri, helper.LAYERS_PROJECTION, null, null, null);

        ArrayList<Layer> layers = new ArrayList<Layer>();

        Layer layer;
        while (c.moveToNext()) {
            layer = Layer.fromDb(c);
            if (layer != null && layer.isVisibleInMenu()) {
                if (filterOutEmptyLayers) {
                    if (mHelper.getPoiCountByLayerId(layer.getId()) > 0) {
                        layers.add(layer);
                    }
                } else {
                    layers.add(layer);
                }

            }
        }
        c.close();

        // Buttons go four to a row: after the fourth, a new row starts, so 9 layers give rows of
        // 4, 4 and 1, and exactly 8 leave an empty trailing row.
        int i = 0;
        LinearLayout layout = new LinearLayout(getActivity());
        mLayersToggles.addView(layout);
        for (final Layer menuLayer : layers) {
            int enabledImageId = menuLayer.getToggleButtonEnabledImageId();
            int disabledImageId = menuLayer.getToggleButtonDisabledImageId();

            Drawable enabledImage;
            Drawable disabledImage;

            String imagePath = ContentHelper.getImagePathById(getActivity(), enabledImageId);
            enabledImage = Drawable.createFromPath(imagePath);

            imagePath = ContentHelper.getImagePathById(getActivity(), disabledImageId);
            disabledImage = Drawable.createFromPath(imagePath);

            StateListDrawable states = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so pressed or checked shows
            // the enabled image and the empty set catches everything else.
            states.addState(new int[]{android.R.attr.state_pressed}, enabledImage);
            states.addState(new int[]{android.R.attr.state_checked}, enabledImage);
            states.addState(new int[]{}, disabledImage);
            String name = helper.getLocalizedStringById(menuLayer.getNameTextId());
            final ToggleButton toggleButton = getToggleButton(toggleButtonSize, states, name);
            // The Layer tag is what the click handler reads back, so the listener does not depend
            // on the loop variable.
            toggleButton.setTag(menuLayer);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Layer layer = (Layer) v.getTag();
                    boolean isChecked = ((ToggleButton) v).isChecked();

                    // Keeps mSelectedLayers free of duplicates; a repeated state leaves the list
                    // unchanged, but the map is still updated.
                    if (isChecked && !mSelectedLayers.contains(layer)) {
                        mSelectedLayers.add(layer);
                    } else if (!isChecked && mSelectedLayers.contains(layer)) {
                        mSelectedLayers.remove(layer);

                        // Cancels the proximity alerts of the deselected layer, once the service
                        // is connected; until then the next update's full list replaces its own.
                        if (poisProximityAlert && mService != null)
                        {
                            // Clear requests carry only the deselected layer's id, unlike the full
                            // list sent after each update.
                            Message msg = Message.obtain(null, ProximityService.MSG_CLEAR_VALUE, hashCode(), 0);
                            Bundle b = new Bundle();
                            ArrayList<Integer> layerIds = new ArrayList<Integer>();
                            layerIds.add(layer.getId());
                            b.putIntegerArrayList("LAYER_ID_LIST", layerIds);
                            msg.setData(b);
                            try {
                                mService.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    updateMap();
                }
            });

            layout.addView(toggleButton);
            // Restores the checked state for layers already selected, including defaults loaded
            // above.
            if (mSelectedLayers.contains(menuLayer)) {
                toggleButton.setChecked(true);
            }

            i++;
            if (i > 3) {
                layout = new LinearLayout(getActivity());
                mLayersToggles.addView(layout);
                i = 0;
            }
        }

        resolver = getActivity().getContentResolver();

        // Every non-null category gets a toggle; there is no menu-visibility or empty filter like
        // the one for layers.
        c = resolver.query(helper.GETROUTECATEGORIES, helper.GETROUTECATEGORIES_PROJECTION, null, null, null);

        ArrayList<RouteCategory> routecategories = new ArrayList<>();

        RouteCategory routeCategory;
        while (c.moveToNext()) {
            routeCategory = RouteCategory.fromDb(c);
            if (routeCategory != null) {
                routecategories.add(routeCategory);
            }
        }
        c.close();

        i = 0;

        LinearLayout layoutCat = new LinearLayout(getActivity());
        mRoutesToggles.addView(layoutCat);

        for (final RouteCategory category : routecategories) {
            int enabledImageId = category.getToggleButtonEnabledImageId();
            int disabledImageId = category.getToggleButtonDisabledImageId();

            Drawable enabledImage;
            Drawable disabledImage;

            String imagePath = ContentHelper.getImagePathById(getActivity(), enabledImageId);
            enabledImage = Drawable.createFromPath(imagePath);

            imagePath = ContentHelper.getImagePathById(getActivity(), disabledImageId);
            disabledImage = Drawable.createFromPath(imagePath);

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, enabledImage);
            states.addState(new int[]{android.R.attr.state_checked}, enabledImage);
            states.addState(new int[]{}, disabledImage);
            String name = helper.getLocalizedStringById(category.getNameTextId());
            final ToggleButton toggleButton = getToggleButton(toggleButtonSize, states, name);

            toggleButton.setTag(category);

            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    RouteCategory category = (RouteCategory) v.getTag();
                    boolean isChecked = ((ToggleButton) v).isChecked();

                    if (isChecked && !mSelectedRouteCategories.contains(category)) {
                        mSelectedRouteCategories.add(category);
                    } else if (!isChecked && mSelectedRouteCategories.contains(category)) {
                        mSelectedRouteCategories.remove(category);
                    }

                    // Routes are recomputed before updateMap because the task reads
                    // mCurrentVisibleRoutes, not the selected categories.
                    updateVisibleRoutes();
                    updateMap();
                }
            });

            layoutCat.addView(toggleButton);

            if (mSelectedRouteCategories.contains(category)) {
                toggleButton.setChecked(true);
            }

            i++;
            if (i > 3) {
                layoutCat = new LinearLayout(getActivity());
                mRoutesToggles.addView(layoutCat);
                i = 0;
            }
        }
    }

    /**
     * Needs both the activity's map downloader and a map. It adds the downloaded-map overlays and,
     * if bounds exist and the zoom flag is set, fits the camera to them.
     */
    private void loadMaps() {

        if (DNatureActivity.mapDownloader != null && mGoogleMap != null) {
            DNatureActivity.mapDownloader.setMapOverlays(mGoogleMap);
            LatLngBounds l = DNatureActivity.mapDownloader.getMapBounds();
            if (l != null) {
                if (getResources().getBoolean(R.bool.zoom_to_mapbounds)) {
                    zoomToBounds(l, getResources().getInteger(R.integer.map_bounds_padding));

                    mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location myloc) {
                            // On the first location fix, the info window of the overlay marker
                            // nearest to it is shown, if there is one.
                            Marker marker = DNatureActivity.mapDownloader.getNearestMarkerOverlay(myloc.getLatitude(), myloc.getLongitude());
                            if (marker != null) {
                                marker.showInfoWindow();
                            }

                            // The listener removes itself, so it runs only for the first location
                            // change.
                            mGoogleMap.setOnMyLocationChangeListener(null);
                        }
                    });
                }
            }
        }
    }

    /**
     * On and off text are both the name, so toggling changes only the icon; weight 1 splits a
     * row's width equally, and the icon sits above the text at toggleButtonSize square.
     */
    private ToggleButton getToggleButton(int toggleButtonSize, StateListDrawable states, String name) {
        final ToggleButton toggleButton = new ToggleButton(getActivity());
        toggleButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        toggleButton.setText(name);
        toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        toggleButton.setTextOff(name);
        toggleButton.setTextOn(name);
        toggleButton.setSingleLine(true);
        toggleButton.setEllipsize(TextUtils.TruncateAt.END);
        toggleButton.setTextColor(getResources().getColor(R.color.filterMenuTextColor));
        states.setBounds(0, 0, toggleButtonSize, toggleButtonSize);
        toggleButton.setCompoundDrawables(null, states, null, null);
        toggleButton.setBackgroundColor(Color.TRANSPARENT);

        return toggleButton;
    }

    private void gotoMyLocation(Location l) {
        // Animates to the given location at zoom level 15.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), 15));
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Check current map overlays
        Object data = marker.getData();
        // Downloaded-map overlay markers carry MapInformation as data and open the download
        // manager; everything else is looked up in markerPoiRelation.
        if (data instanceof MapInformation) {
            DNatureActivity.mapDownloader.OpenDownloadManagerWithMapInformation((MapInformation) data);
        }
        // Check for custom markers
        else if (markerPoiRelation.containsKey(marker)) {

            MapMarkerInfo markerInfo = markerPoiRelation.get(marker);

            switch (markerInfo.getMarkerType()) {
                case 1:
                    ContentHelper.openPoiDetails(getActivity(), markerInfo.getId());
                    break;

                case 3:
                    ContentHelper.openTreasureDetails((DNatureActivity) getActivity(), markerInfo.getId());
                    break;

                case 2:
                    // Route markers pass the route id and the start point id stored as extraId.
                    ContentHelper.openRouteDetails(getActivity(), markerInfo.getId(), markerInfo.getExtraId());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Asks the service to drop every alert, then reloads the new profile's selections and rebuilds
     * the menu; loadDefaultSelectedLayers already runs an update when the new selection is not
     * empty.
     */
    public void profileChanged() {
        if (poisProximityAlert && mService != null) {
            // Cancel all previous setup proximity alerts.
            Message msg = Message.obtain(null, ProximityService.MSG_CLEAR_ALL, hashCode(), 0);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        loadDefaultSelectedLayers();
        createMenu();
    }

    /**
     * Replies from ProximityService with MSG_SET_VALUE are accepted and ignored; anything else
     * goes to the default Handler.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ProximityService.MSG_SET_VALUE:
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Refreshes overlays only while they are enabled, by removing them and adding them to this map
     * again.
     */
    public void redrawOverlays() {
        if (DNatureActivity.mapDownloader.isMapOverlaysEnabled()) {
            DNatureActivity.mapDownloader.removeMapOverlays();
            DNatureActivity.mapDownloader.setMapOverlays(mGoogleMap);
        }
    }
}
