/*
 * Shows the details of one point of interest whose id arrives as the "PoiId" intent extra.
 * onCreate queries the content provider for the POI, its layer, quiz, related POIs, facilities and
 * images, then fills the labels, a map with markers, a related-POI list and the facility grid.
 * Location and compass messages from the sensor service reach a Handler that calls locationUpdate
 * and handleCompassUpdate. These update the distance label, the rotating arrow and whether the
 * visitor is close enough for check-in and photos. The sensor connection is created once in
 * onCreate, bound in onResume and dropped in onPause, so updates arrive only while the screen is
 * in front.
 */
package dk.oblarel.sydfyn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.zalvevan.camera.PhotoActivity;
import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.config.AppConfig;
import dk.zalvevan.dnature.maps.MapMarkerInfo;
import dk.zalvevan.dnature.sensors.ArrowPointer;
import dk.zalvevan.dnature.userdata.UserDataDAL;
import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;

import helpers.ContentHelper;
import helpers.SensorHelper;
import helpers.SensorServiceConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import models.Layer;
import models.Poi;
import models.Quiz;

public class PoiDetailsActivity extends DNatureBaseActivity implements GoogleMap.OnInfoWindowClickListener {
	/**
	 * Request code for the photo screen started in viewClicked; onActivityResult matches on it to
	 * store the returned picture.
	 */
	private static final int TAKE_PICTURE_REQUEST_CODE = 1000;
    private static final String TAG = "Nature/PoiDetailsActivity";
	NatureContentProviderHelper mHelper;
	private TextView mTitleLabel = null;
	private TextView mLocationLabel = null;
	private TextView mDescriptionLabel = null;
	private TextView mDistanceLabel = null;

	private ImageView mGalleryButton = null;
	private View mRightMenu;
	private ImageView mWaypoint = null;
    private ImageView mStreetAddressButton;
    private ImageView mMailButton;
    private ImageView mPhoneButton;
    private ImageView mUrlButton;
	private Poi mPoi = null;
	/**
	 * True while the latest location fix is closer to the POI than mMinDistance. locationUpdate
	 * sets it, and the check-in menu item and the picture button read it.
	 */
	private boolean mActionsEnabled = false;
	/**
	 * Copied from the POI layer's user-action flag in onCreate. When false, mUserData stays null
	 * and the picture button is hidden.
	 */
	private boolean mActionsPermitted = false;
	/**
	 * True only when a quiz row exists for this POI and Quiz.fromDb returns an object; it shows or
	 * hides the quiz menu item.
	 */
	private boolean mHasQuiz = false;
    private GridLayout mPoi_facilities_layout;
	private ArrowPointer mArrowPointer;
    /**
     * Range limit compared with Location.distanceTo, so it is in metres; the AppConfig setConfig
     * callback fills it.
     */
    private float mMinDistance;
    private AppConfig mAppConfig;
    private ListView mRelatedListView;
    private TextView mRelatedListHeader;

    /**
     * Ids from the ChildPoiId column of the POI-POI relation query; they drive the second
     * POIFROMIDS query for the related list and markers.
     */
    private ArrayList<Integer> mRelatedPoiIds;

    private Location mCurrentLocation = null;
    private UserDataDAL mUserData = null;

    private SensorServiceConnection mSensorServiceConnection;
	
    private MapFragment mMapFragment;
    private GoogleMap mGoogleMap;
    /**
     * Created only when a PoiId is given. It gathers the POI and every marker position for the
     * one-time camera fit in the global-layout listener, whose catch covers a missing or empty
     * builder.
     */
    private LatLngBounds.Builder mLatLngBoundsBuilder;
    /**
     * Chooses between expand and collapse when the zoom button is pressed; expand and collapse
     * flip it and change the button icon.
     */
    private Boolean mIsMapExpanded = false;
    private ImageButton mZoomMapButton = null;
    private View mMapContainer;


    /**
     * Handles a location message: it always stores the fix, then updates the distance text, the
     * range flag, the menu and the arrow's own position.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void locationUpdate(Bundle data) {
		mCurrentLocation = data.getParcelable(SensorService.ClientData.LOCATION);
		// Without a PoiId there is no POI to measure to, nor an arrow.
		if (mPoi == null) return;
		// Straight-line distance in metres from the fix to the POI's stored location.
		float distance = mCurrentLocation.distanceTo(mPoi.getLocation());
		mDistanceLabel.setText(ContentHelper.formatDist(distance));
		// Example: with mMinDistance 50, a distance of 30 enables actions and 50 does not, because
		// the comparison is strict.
		mActionsEnabled = distance < this.mMinDistance;
        // Makes the platform call onCreateOptionsMenu again, so the check-in item follows the new
        // range flag.
        invalidateOptionsMenu();
		// The arrow needs the current position to aim at the POI; the rotation itself is applied
		// on the next compass update.
		mArrowPointer.update(mCurrentLocation);

        Log.d(TAG, "Location updated:" + mCurrentLocation.toString());

	}
	
	/**
	 * Takes the azimuth out of the message first, then applies it on the UI thread, because the
	 * ImageView may only be changed there.
	 */
	protected void handleCompassUpdate(Bundle data) {
		final int azimuth = data.getInt(SensorService.ClientData.DIRECTION_AZIMUTH);
		
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
        		// Null when no PoiId was given, since the arrow is only built inside onCreate's
        		// POI block.
        		if (mArrowPointer!=null) {
        			mArrowPointer.update(azimuth);
                	// The matrix is pushed to the image only when calcRotation reports a result,
                	// so the arrow keeps its last rotation otherwise.
                	if (mArrowPointer.calcRotation())
                		mWaypoint.setImageMatrix(mArrowPointer.getRotationMatrix());
        		}

            }
        });
		
	}

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Provides the content URIs, projections and localized-string lookup used by every query
        // and label in this activity.
        mHelper = new NatureContentProviderHelper(this);

        setContentView(R.layout.poi_details);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // AppConfig is asked for POI_MIN_DIST. Its setConfig callback copies that value into
        // mMinDistance, and the listener it registers is removed in onDestroy.
        mAppConfig = new AppConfig(this, prefs, AppConfig.ReadSpec.POI_MIN_DIST) {

            @Override
            protected void setConfig() {
                mMinDistance = mConfigMinPoiDistance;

            }

            @Override
            protected void reconfigure() {

            }
        };

        // Show nearby POI button
        Boolean show_nearby_poi_button = getResources().getBoolean(
                R.bool.show_nearby_poi_button);
        // The nearby-offers button is made visible only when the bool resource enables it.
        if (show_nearby_poi_button) {
            View v = findViewById(R.id.poi_nearbyButton);
            v.setVisibility(View.VISIBLE);
        }

        mZoomMapButton = (ImageButton)findViewById(R.id.poi_detail_bigmap);
        mMapContainer = findViewById(R.id.mapContainer);

		mTitleLabel = (TextView) findViewById(R.id.poi_titleLabel);
		mLocationLabel = (TextView) findViewById(R.id.poi_locationLabel);
		mDescriptionLabel = (TextView) findViewById(R.id.poi_descriptionLabel);
		mDistanceLabel = (TextView) findViewById(R.id.poi_distanceLabel);
		mGalleryButton = (ImageView) findViewById(R.id.poi_galleryButton);
		mRightMenu = findViewById(R.id.rightMenu);
        mStreetAddressButton = (ImageView) findViewById(R.id.poi_detail_address);
        mMailButton = (ImageView) findViewById(R.id.poi_detail_mail);
        mPhoneButton = (ImageView) findViewById(R.id.poi_detail_phone);
        mUrlButton = (ImageView) findViewById(R.id.poi_detail_url);
		mWaypoint = (ImageView) findViewById(R.id.poi_waypoint);
        mPoi_facilities_layout = (GridLayout) findViewById(R.id.poi_facilities_layout);
        mRelatedListView = (ListView) findViewById(R.id.poi_relatedPoiList);
        mRelatedListHeader = (TextView) findViewById(R.id.poi_relatedPoiListHeader);

		Typeface type = Typeface.createFromAsset(getAssets(),"font/Dosis-Bold.ttf");
		mRelatedListHeader.setTypeface(type);

		// MATRIX scale type is required so the rotation matrix set in handleCompassUpdate is used
		// when drawing the arrow.
		mWaypoint.setScaleType(ImageView.ScaleType.MATRIX);
		
		
        mMapFragment = ((MapFragment)getFragmentManager().findFragmentById(R.id.detailsMap));
        mGoogleMap = mMapFragment.getExtendedMap();
		UiSettings mapUI = mGoogleMap.getUiSettings();
		mapUI.setMyLocationButtonEnabled(true);
        mapUI.setZoomControlsEnabled(false);
		mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.setOnInfoWindowClickListener(this);

        mGoogleMap.setInfoWindowAdapter(new DNatureInfoWindowAdapter(this));

        // Map the configured map type onto the Google map type
        switch (getResources().getInteger(R.integer.google_map_type)) {
        case 0:
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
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

        // The camera is fitted in a global-layout callback because newLatLngBounds with padding
        // needs the map view to have a size. Before layout it would throw.
        mMapFragment.getView().getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    try {
                        // Magic number - used for the map padding
                        float scale = getResources().getDisplayMetrics().density;
                        // Converts 20 dp to pixels, with +0.5 rounding to nearest. Example:
                        // density 1.5 gives 30.5, which becomes 30 px; density 2 gives 40 px.
                        int padding = (int) (20 * scale + 0.5f);
                        mMapFragment.getMap().animateCamera(
                                CameraUpdateFactory
                                .newLatLngBounds(mLatLngBoundsBuilder.build(), padding));

                        // Only fit the bounds once
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mMapFragment.getView().getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                        } else {
                            mMapFragment.getView().getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                        }
                    } catch (Exception ex) {

                    }
                }
            });

		Intent intent = getIntent();

		// 0 means no POI was passed. The whole block is then skipped, mPoi and mArrowPointer stay
		// null, and only the map and sensor setup run.
		int poiId = intent.getIntExtra("PoiId", 0);
		if (poiId!=0) 
		{
		    // A one-element list with this POI's id, reused for the POI, relation and facility
		    // queries.
		    ArrayList<Integer> listItems = new ArrayList<Integer>();
		    listItems.add(poiId);
		    Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIFROMIDS, listItems);
		    
		    Cursor poiRow = getContentResolver().query(uri,
		    		mHelper.POIFROMIDS_PROJECTION,
		    		null, null, null);
		    
		    // Assumes the provider returned the row; Poi.fromDb fills mPoi from the first row
		    // before the cursor is closed.
		    poiRow.moveToFirst();
		    
		    mPoi = new Poi();
		    
			Poi.fromDb(mPoi, poiRow);
			poiRow.close();
			
			int layerId = mPoi.getLayerId();
			
			Log.d(TAG, "Using layer id=" + layerId);
			
			// Get the layer of the poi
	        Uri layerByIdUri = mHelper.LAYERBYID.buildUpon()
                    .appendPath(Integer.toString(layerId))
                    .build();
			
			// Loads the layer so its user-action flag and icon can decide permissions and the
			// action bar icon.
			Cursor layerRow = getContentResolver().query(layerByIdUri, 
					mHelper.LAYERBYID_PROJECTION, 
					null, null, null);
			layerRow.moveToFirst();
			
			Layer poiLayer = Layer.fromDb(layerRow);
			layerRow.close();
			
        	Uri quizByPoiIdUri = mHelper.QUIZBYPOIID.buildUpon()
                    .appendPath(Integer.toString(poiId))
                    .build();

            Cursor quizRow = getContentResolver().query(quizByPoiIdUri, 
            		mHelper.QUIZBYPOIID_PROJECTION, 
                    null, null, null);

            // An empty quiz cursor leaves mHasQuiz false.
            if (quizRow.moveToFirst()) 
            {
                Quiz q = Quiz.fromDb(quizRow);
                mHasQuiz = q != null;
            }
			quizRow.close();
			
			
			mActionsPermitted = poiLayer.isUserActionEnabled();
			
			// mUserData exists only for layers that permit user actions; check-in and picture
			// storage rely on it.
			if (mActionsPermitted) {
				mUserData = new UserDataDAL(this);
			} else {
				// No user data without permitted actions, so no photo is offered.
				findViewById(R.id.poi_takePictureButton).setVisibility(View.GONE);
			}
		    
		    
		    // Fetch the poi-poi relations
		    mRelatedPoiIds = new ArrayList<Integer>();
            // Reads the child POI ids linked to this POI; zero rows leave mRelatedPoiIds empty.
            Uri poiPoiIdsQueryUri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIPOI, listItems);
            Cursor relatedPoiIdsCursor = getContentResolver().query(poiPoiIdsQueryUri,
                    mHelper.POIPOI_PROJECTION,
                    null, null, null);
            
            while (relatedPoiIdsCursor.moveToNext()) {
                int relatedPoiId = relatedPoiIdsCursor.getInt(relatedPoiIdsCursor.getColumnIndex("ChildPoiId"));
                mRelatedPoiIds.add(relatedPoiId);
            }
            
            relatedPoiIdsCursor.close();
		    
            // Fetch the related pois as well
            Uri relatedPoiQueryUri = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.POIFROMIDS, mRelatedPoiIds);
            // Fetches the full rows of the related POIs with the same projection as the main POI,
            // so Poi.fromDb can read them.
            Cursor relatedPoiCursor = getContentResolver().query(relatedPoiQueryUri, 
                    mHelper.POIFROMIDS_PROJECTION, 
                    null, null, null);
            
            final ArrayList<Poi> pois = new ArrayList<Poi>();
            while (relatedPoiCursor.moveToNext()) {
                Poi p = new Poi();                
                Poi.fromDb(p, relatedPoiCursor);
                pois.add(p);
            }
            
            relatedPoiCursor.close();

            // The builder must exist before createMarkerFromPoi runs, since each call adds its
            // marker position to it.
            mLatLngBoundsBuilder = new LatLngBounds.Builder();
            mLatLngBoundsBuilder.include(new LatLng(mPoi.getLocation().getLatitude(), mPoi.getLocation().getLongitude()));

            // The main POI gets a map marker like the related ones. A marker's info window for its
            // own POI opens a new details screen through onInfoWindowClick.
            createMarkerFromPoi(mPoi);

            for (Poi p : pois) {
                createMarkerFromPoi(p);
            }
            
            // The related list is shown only when at least one related POI was found; otherwise
            // the header and the list are both hidden.
            if (!pois.isEmpty()) {
                mRelatedListView.setAdapter(new ArrayAdapter<Poi>(this, R.layout.related_poi_list_item, android.R.id.text1, pois) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) 
                    {
                        // Reuses the row TextView from the item layout. It replaces the default
                        // toString text with the POI's localized name and puts the POI's icon
                        // image on its left.
                        TextView v = (TextView) super.getView(position, convertView, parent);        
                        Typeface type = Typeface.createFromAsset(getAssets(),"font/Lato-Regular.ttf");

                        v.setTypeface(type);

                        Poi poi = pois.get(position);
                        
                       v.setText(mHelper.getLocalizedStringById(poi.getNameTextId()));
                       
                       Bitmap bm = BitmapFactory.decodeFile(ContentHelper.getImagePathById(
                                PoiDetailsActivity.this, poi.getIkonImageId()));
                       Drawable marker = new BitmapDrawable(getResources(), bm);
                       v.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.drawablePadding));
                       v.setCompoundDrawablesWithIntrinsicBounds(marker, null, null, null);

                       return v;
                    }
                    
                });
                
                mRelatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        
                        // Open details for the entry
                        Poi poi = pois.get(position);
                        // Starts a new details screen for the tapped related POI, using the same
                        // list the adapter shows, so positions match.
                        ContentHelper.openPoiDetails(PoiDetailsActivity.this, poi.getId());
                        
                    }
                    
                });

            } else {
                mRelatedListHeader.setVisibility(View.GONE);
                mRelatedListView.setVisibility(View.GONE);
            }
            
            // Get the facilities
            Uri facilitiesUrl = NatureContentProviderHelper.encodeListAsUriParameters(mHelper.FACILITIES, listItems);
            Cursor facilitiesCursor = getContentResolver().query(facilitiesUrl, 
                    mHelper.FACILITIES_PROJECTION, 
                    null, null, null);
            
            // Each facility icon is added as a square ImageView of this pixel size to the grid, in
            // cursor order.
            int size = getResources().getDimensionPixelSize(R.dimen.facilitiesSize);
            int count = 0;
            while (facilitiesCursor.moveToNext()) {

                int facilitiImageId = facilitiesCursor.getInt(facilitiesCursor.getColumnIndex("ImageId"));
                String imagePath = ContentHelper.getImagePathById(this, facilitiImageId);

                ImageView facilitiImage = new ImageView(this);
                mPoi_facilities_layout.addView(facilitiImage, size, size);
                
                facilitiImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                
                count++;
            }
            facilitiesCursor.close();

            // Zero or one facility gives one column; two or more give two columns, so icons wrap
            // into rows of two.
            if (count <= 1) {
                mPoi_facilities_layout.setColumnCount(1);
            } else {
                mPoi_facilities_layout.setColumnCount(2);
            }
            
            
			ContentResolver cr = getContentResolver();

            Uri poiImagesQueryUri = mHelper.POIIMAGES.buildUpon()
                    .appendPath(Integer.toString(poiId))
                    .build();
            

			Cursor c = cr.query(poiImagesQueryUri, mHelper.POIIMAGES_PROJECTION,
			        null, null, null);
			boolean showGalleryButton = false;
			
			UserDataDAL prov = new UserDataDAL(this);
			// The gallery button stays visible if the user has stored pictures for this POI or the
			// provider has images for it.
			if (!prov.getUserPicturesByPoiId(poiId).isEmpty() || c.getCount() > 0)
				showGalleryButton = true;
			
			c.close();

            if (!showGalleryButton)
                mGalleryButton.setVisibility(View.GONE);
			
			// Runs after mPoi is loaded, because buildUI reads its name, description, location and
			// contact fields.
			buildUI(poiLayer);
			
			// The waypoint view may not be measured yet, so these sizes can be 0. The pre-draw
			// listener below passes the measured size before every draw.
			mArrowPointer = new ArrowPointer(mWaypoint.getWidth(), 
											 mWaypoint.getHeight(), 
											 mPoi.getLocation());

			ViewTreeObserver vto = mWaypoint.getViewTreeObserver();
			
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
			     @Override
			     public boolean onPreDraw()
			     {
			              mArrowPointer.update(mWaypoint.getMeasuredWidth(), mWaypoint.getMeasuredHeight());
			              // Returning true lets each draw pass go ahead after the size update.
			              return true;	                  	               
			     }
			});
		}
		
		// The static map downloader, when set, adds its overlays to this screen's map.
		if (DNatureActivity.mapDownloader != null) {
            DNatureActivity.mapDownloader.setMapOverlaysEnabled(true);
		    DNatureActivity.mapDownloader.setMapOverlays(mGoogleMap);
		}

        // The Handler is created in onCreate on the main thread, so location and compass messages
        // are handled there. Unknown message codes fall through to the default Handler handling.
        mSensorServiceConnection = SensorHelper.createGpsServiceConnection(new Messenger(
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case SensorService.MSG_CLIENT_LOC_UPDATE: // location update
                            locationUpdate(msg.getData());
                            break;
                        case SensorService.MSG_CLIENT_COM_UPDATE: // direction update
                            handleCompassUpdate(msg.getData());
                            break;
                        default:
                            super.handleMessage(msg);
                        }
                    }
                }), new SensorSelector(true, true, SensorSelector.CompassType.COMPASS_2D));
	}
	
    	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
   	 
   	    // Handle presses on the action bar items
   	    switch (item.getItemId()) {
   	        case android.R.id.home:
                // Up navigation always returns to DNatureActivity, whatever screen opened this
                // one.
                NavUtils.navigateUpTo(this, new Intent(this, DNatureActivity.class));
   	            return true;
 	        case R.id.poi_quiz:
                Intent quiz = new Intent(this, QuizActivity.class);
                // The quiz screen gets the POI id under the same "PoiId" key this activity reads.
                quiz.putExtra("PoiId", mPoi.getId());
                startActivity(quiz);
                return true;
 	        case R.id.poi_checkIn:
                // The check-in item is visible only when mActionsPermitted is true, so mUserData
                // has been created before it can be pressed.
                mUserData.poiCheckIn(mPoi.getId());
                return true;
   	    }
   	    
        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.poi_details, menu);
		// Visibility is worked out on each menu rebuild from flags set in onCreate and
		// locationUpdate.
		menu.findItem(R.id.poi_quiz).setVisible(mHasQuiz);
		menu.findItem(R.id.poi_checkIn).setVisible(mActionsEnabled && mActionsPermitted);
		return true;
	}
        
    
    /**
     * Adds a POI as a map marker. Its position goes into the bounds builder first; then the icon
     * path, localized name and description are resolved. Marker type 1 is what onInfoWindowClick
     * treats as a POI marker. If building or adding the marker throws, the trace is printed and
     * the position stays in the bounds.
     */
    private void createMarkerFromPoi(Poi p) {
        mLatLngBoundsBuilder.include(new LatLng(p.getLocation().getLatitude(), 
                p.getLocation().getLongitude()));
        String image = ContentHelper.getImagePathById(this, p.getIconImageId(this));
        String name = mHelper.getLocalizedStringById(p.getNameTextId());
        String description = mHelper.getLocalizedStringById(p.getDescriptionTextId());

        int relatedPoiId = p.getId();

        try {
            MapMarkerInfo info = GoogleMapLandscapeFragment.createMapMarkerInfo(relatedPoiId, 1, 
                    p.getLocation().getLatitude(), p.getLocation().getLongitude(),
                    image, name, description, p.getLayerId());

            GoogleMapLandscapeFragment.addMarkerFromMapMarkerInfo(info, mMapFragment.getExtendedMap(),
                    getResources());
            

        } catch (Exception e) {
            e.printStackTrace();
        }        
        
    }
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the preference listener that AppConfig registered in onCreate.
		mAppConfig.unregisterListener();
	}

	
	public void onSensorChanged(int azimuth) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the picture request is handled. On RESULT_OK the file path returned under
		// "FilePath" is stored for this POI through mUserData, which exists because the picture
		// button is hidden when actions are not permitted.
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case TAKE_PICTURE_REQUEST_CODE:
			
			if (resultCode == RESULT_OK) {
		    	String filename = data.getStringExtra("FilePath");
		    	
	        	if (mUserData.userPictureTaken(mPoi.getId(), filename)) {
	        		
	        		Toast toast = Toast.makeText(this, R.string.PoiPictureTaken, Toast.LENGTH_LONG);
					toast.show();
					
					// A stored picture means the gallery now has content, so its button is shown
					// even if onCreate hid it.
					mGalleryButton.setVisibility(View.VISIBLE);
	        	}
			}
		    break;
		}		
	}
    

    /**
     * Dispatches clicks by view id. Each branch reads mPoi, so these buttons assume a POI was
     * loaded.
     */
    public void viewClicked(View view) {
        int id = view.getId();

        if (id == R.id.poi_takePictureButton) {

            // Taking a picture needs the visitor within mMinDistance of the POI; otherwise only a
            // short toast is shown.
            if (!mActionsEnabled) {
                Toast.makeText(this, R.string.UserActionNotWithinRangeOfPOI, Toast.LENGTH_SHORT).show();
            } else {
                File pictureFileDir = getFilesDir();
                
                // Create a unique filename
                String photoFile = UUID.randomUUID().toString() + ".jpg";
                
                String filename = pictureFileDir.getPath() + File.separator + photoFile;
                
                Intent intent = new Intent(this, PhotoActivity.class);
                intent.putExtra("FrontCamera", false);
                intent.putExtra("FilePath", filename);
                // The full path goes to PhotoActivity as "FilePath" and is read back from its
                // result in onActivityResult.
                startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
            }

        } else if (id == R.id.poi_galleryButton) {
            ContentHelper.openGallery(this, mPoi.getId(), false);
        } else if (id == R.id.poi_detail_address) {
            try {
                // Use the Google Navigation intent to navigate to place
                Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, 
                        Uri.parse("google.navigation:q=" 
                                + mPoi.getLocation().getLatitude() 
                                + "," 
                                + mPoi.getLocation().getLongitude()));
                startActivity(navigation);
            } catch (Exception e) {
                Toast.makeText(this, "No application installed to handle this request",
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else if (id == R.id.poi_detail_mail) {
            try {
                // A mailto SENDTO intent to the POI's mail address with the app name as subject,
                // shown through a chooser.
                Intent i = new Intent(Intent.ACTION_SENDTO, 
                        Uri.fromParts("mailto", 
                                mPoi.getMailAddress(), 
                                null));

                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dnature_app_name));
                startActivity(Intent.createChooser(i, "Send Email"));
            } catch (Exception e) {
                Toast.makeText(this, "No application installed to handle this request",
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else if (id == R.id.poi_detail_phone) {
            try {
                // ACTION_CALL places the call directly with the POI's number rather than opening
                // the dialer; any failure shows the toast.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + mPoi.getPhoneNumber()));
                startActivity(callIntent);
            } catch (Exception e) {
                Toast.makeText(this, "No application installed to handle this request",
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else if (id == R.id.poi_detail_url) {
            
            // The URL is not validated; http:// is added in front of it
            // if it does not start with http:// or https://
            String internetAddress = mPoi.getInternetAddress();
            // With no internet address nothing happens; the button is also hidden in buildUI in
            // that case.
            if (internetAddress != null) {
                if (!internetAddress.startsWith("http://") && !internetAddress.startsWith("https://"))
                    internetAddress = "http://" + internetAddress;

                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(internetAddress));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this,
                            "No application can handle this request, Please install a webbrowser",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.poi_detail_bigmap) {
            // Toggles between the full content height and the 190 dp default.
            if (mIsMapExpanded) {
                collapse(mMapContainer);
            } else {
                expand(mMapContainer);
            }
        } else if (id == R.id.poi_nearbyButton) {
            try {
                Location location = mPoi.getLocation();

                // Latitude and longitude, comma separated, form the location parameter of the
                // nearby-offers page.
                String urlToOpen = "http://travel.example/product-list?location=" 
                    + location.getLatitude()
                    + "," 
                    + location.getLongitude();

                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(urlToOpen));
                startActivity(myIntent);

            } catch (Exception e) {
            }
          }
    }

    /**
     * Animates the map container's layout height from its current value to the full height of the
     * activity's content view over 500 ms. Example: from 380 px to 1200 px, perValue is 820 and at
     * half time the height is 380 + 410 = 790.
     */
    public void expand(final View v) {

        mZoomMapButton.setImageResource(R.drawable.ic_av_return_from_full_screen);
        mIsMapExpanded = true;

        int targtetHeight =  getWindow().findViewById(android.R.id.content).getHeight();
        final int originalHeight = v.getLayoutParams().height;
        final float perValue = targtetHeight -originalHeight;

        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) 
            {
                // Setting the layout height and requesting layout on each frame is what actually
                // resizes the view; the Transformation is unused.
                v.getLayoutParams().height = (int) (originalHeight+perValue*interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                // Tells the framework the animation changes layout bounds.
                return true;
            }
        };
        a.setDuration(500);
        v.startAnimation(a);
    }

    /**
     * Animates the container back to 190 dp from its current height over 500 ms. Example: at
     * density 2 the target is 380 px; from 1200 px, perValue is 820 and the last frame sets 1200 -
     * 820 = 380.
     */
    public void collapse(final View v) {


        mZoomMapButton.setImageResource(R.drawable.ic_av_full_screen);
        mIsMapExpanded = false;

        float targtetHeight =  TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics());
        final int originalHeight = v.getLayoutParams().height;
        final float perValue = originalHeight-targtetHeight;

        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) 
            {
                v.getLayoutParams().height = (int) (originalHeight-perValue*interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        a.setDuration(500);
        v.startAnimation(a); 
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Binds the connection built in onCreate, so sensor updates flow only while the screen is
        // resumed.
        SensorHelper.bind(this, mSensorServiceConnection);
	}

    @Override
    protected void onPause() {
        super.onPause();

        // Disconnects the client before unbinding, which stops location and compass messages while
        // paused.
        SensorHelper.disconnect(mSensorServiceConnection);
        SensorHelper.unBind(this, mSensorServiceConnection);
    }

	
	/**
	 * Fills the static parts of the screen from mPoi and its layer: the action bar with up
	 * navigation and the layer icon, the title, coordinates and description, and the contact
	 * buttons.
	 */
	private void buildUI(Layer layer) {
        // Setup ActionBar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(Drawable.createFromPath(
                ContentHelper.getImagePathById(this, 
                        layer.getIkonImageId())));
        

        String title = mHelper.getLocalizedStringById(mPoi.getNameTextId());
        
        setTitle(title);

		Typeface type = Typeface.createFromAsset(getAssets(),"font/Dosis-Bold.ttf");

		mTitleLabel.setTypeface(type);
		mTitleLabel.setText(title);
		
		// Shows raw decimal degrees, for example "Latitude: 55.1 Longitude: 10.6".
		String location = "Latitude: " + mPoi.getLocation().getLatitude() + " Longitude: " + mPoi.getLocation().getLongitude(); 
        
		mLocationLabel.setText(location);

        type = Typeface.createFromAsset(getAssets(),"font/Lato-Regular.ttf");

        mLocationLabel.setTypeface(type);
		
		
		String description = mHelper.getLocalizedStringById(mPoi.getDescriptionTextId());
		
		mDescriptionLabel.setText(description);
        mDescriptionLabel.setTypeface(type);

        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // description into tappable links.
        Linkify.addLinks(mDescriptionLabel, Linkify.ALL);
        
        // Each contact button stays only when its POI field is non-null; an empty string still
        // keeps the button.
        if (mPoi.getAddress() == null) {
            mStreetAddressButton.setVisibility(View.GONE);
        }

        if (mPoi.getInternetAddress() == null) {
            mUrlButton.setVisibility(View.GONE);
        }

        if (mPoi.getMailAddress() == null) {
            mMailButton.setVisibility(View.GONE);
        }

        if (mPoi.getPhoneNumber() == null) {
            mPhoneButton.setVisibility(View.GONE);
        }
	}

    @Override
    public void onInfoWindowClick(Marker marker) {
        // markerPoiRelation is a static map on GoogleMapLandscapeFragment, keyed by marker; the
        // null check keeps clicks harmless when it was never created.
        if (GoogleMapLandscapeFragment.markerPoiRelation != null
                && GoogleMapLandscapeFragment.markerPoiRelation.containsKey(marker)) {
            MapMarkerInfo m = GoogleMapLandscapeFragment.markerPoiRelation.get(marker);
            // Only type 1 markers, the ones created by createMarkerFromPoi, open POI details;
            // other types, and markers not in markerPoiRelation such as map areas, are ignored.
            switch (m.getMarkerType()) {
            case 1: // poi marker
                ContentHelper.openPoiDetails(this, m.getId());
                break;

            default:
                break;
            }
        }
    }
}
