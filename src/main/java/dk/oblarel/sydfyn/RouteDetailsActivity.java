package dk.oblarel.sydfyn;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.config.AppConfig;
import dk.zalvevan.dnature.maps.MapMarkerInfo;
import dk.zalvevan.dnature.sensors.ArrowPointer;
import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;

import helpers.ContentHelper;
import helpers.SensorHelper;
import helpers.SensorServiceConnection;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import models.LengthSettings;
import models.Poi;
import models.Route;
import models.RouteCategory;
import models.RouteElement;
import models.RouteStartPoint;

/**
 * Shows one route: its title, description, time and length, its polyline and POI markers on the
 * map, and the distance and arrow to the route start point. Location and compass updates arrive
 * through a Messenger from the sensor service.
 */
public class RouteDetailsActivity extends DNatureBaseActivity implements
		GoogleMap.OnInfoWindowClickListener {
	private final static String TAG = "Nature/RouteDetailsActivity";
	private NatureContentProviderHelper mHelper;

	private AppConfig mAppConfig;
	
	// Zoom map button, for expanding the map
	private ImageButton mZoomMapButton = null;
	// Title label at the top of the view
	private TextView mTitleLabel = null;
	// Description label for the route itself right below the mTitleLabel 
	private TextView mDescriptionLabel = null;
	// Distance label, used for showing the distance from the user to the route start point
	private TextView mDistanceLabel = null;
	
	private ImageView mStreetAddressButton;

	private ImageView mPhoneButton;
	
	// List that will show any related POIs that are supposed to be shown on the bottom of the view
	private ListView mRelatedListView;
	// Label at the top of the related POI list
	private TextView mRelatedListHeader;

	// The minimum distance between the user and the route start point
	// before the 'take photo' and 'check in' buttons are enabled
	private float mMinDistance;
	
	private MapFragment mMapFragment;
	
	private GoogleMap mGoogleMap;

	// We keep track of the users' current location when it is updated
	private Location mCurrentLocation = null;

	// Arrow image pointing towards the route start point
	private ImageView mWaypoint = null;
	
	private ArrowPointer mArrowPointer;
	
	private SensorServiceConnection mSensorServiceConnection;

	// Used to store the current Loc/objects.
	// Valid when something useful was passed to the Activity:
	private Route mRoute = null;
	private RouteStartPoint mRouteStartPoint = null;
	
	// Bounds of the route polyline, used to position the camera.
	private LatLngBounds.Builder mLatLngBoundsBuilder;
	private View mMapContainer;
	private Boolean mIsMapExpanded = false;
	private View mRightMenu;
	private ImageView mMailButton;
	private ImageView mUrlButton;
	

	private TextView mTimeLabel;
	private TextView mTotalDistanceLabel;

	/**
	 * Expects a Location under "LOCATION"; the distance and arrow need the mRouteStartPoint loaded
	 * in onCreate.
	 */
	private void locationUpdate(Bundle data) {
		// Get the last position from the data Bundle:
		mCurrentLocation = data.getParcelable(SensorService.ClientData.LOCATION);
		// Without a start point there is nothing to measure to, nor an arrow.
		if (mRouteStartPoint == null) return;

		// Calculate the distance between the current location and the route start point:
		float currentDistance = mCurrentLocation
				.distanceTo(mRouteStartPoint.getLocation());

		// Update distance TextView:
		mDistanceLabel.setText(ContentHelper.formatDist(currentDistance));

		// Strictly closer than mMinDistance counts as near; mMinDistance comes from the
		// POI_MIN_DIST config read in onCreate.
		changeCheckInAndTakePhotoStatus(currentDistance < mMinDistance);
		invalidateOptionsMenu();

		// Update arrow pointer pointing towards the start point:
		mArrowPointer.update(mCurrentLocation);
		Log.d(TAG, "Location updated:" + mCurrentLocation.toString());
	}

	/**
	 * The azimuth is read from the Bundle first so the Runnable does not hold the Bundle.
	 * runOnUiThread runs the Runnable at once when already on the UI thread, and posts it
	 * otherwise.
	 */
	protected void handleCompassUpdate(Bundle data) {
		final int azimuth = data.getInt(SensorService.ClientData.DIRECTION_AZIMUTH);

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Update the rotation of the arrow to put it pointing towards
				// the start point, if there is one:
				if (mArrowPointer == null) return;
				mArrowPointer.update(azimuth);
				// The arrow image matrix is replaced only when calcRotation returns true.
				if (mArrowPointer.calcRotation()) {
					mWaypoint.setImageMatrix(mArrowPointer.getRotationMatrix());
				}
			}
		});
	}
	
	/**
	 * Adds one POI marker of type 1, which onInfoWindowClick maps back to the POI id. Exceptions
	 * are printed and swallowed, so the caller's loop still adds the remaining POIs.
	 */
	private void createMarkerFromPoi(Poi poi) {
		
		String iconImagePath = ContentHelper.getImagePathById(this,
				poi.getIconImageId(this));
		String nameText = mHelper.getLocalizedStringById(poi
				.getNameTextId());
		String descriptionText = mHelper.getLocalizedStringById(poi
				.getDescriptionTextId());
		int markerPoiId = poi.getId();
		try {

			// Marker type 1 is a POI marker
			MapMarkerInfo mapMarkerInfo = GoogleMapLandscapeFragment
					.createMapMarkerInfo(markerPoiId,
							1, poi.getLocation()
									.getLatitude(), poi.getLocation()
									.getLongitude(), iconImagePath, nameText,
							descriptionText, poi.getLayerId());

			GoogleMapLandscapeFragment.addMarkerFromMapMarkerInfo(
					mapMarkerInfo, mMapFragment.getExtendedMap(), getResources());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHelper = new NatureContentProviderHelper(this);

		/* Get the application's preferences. */
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// setConfig copies the configured POI distance into mMinDistance. reconfigure does
		// nothing, so nothing else is recomputed here.
		mAppConfig = new AppConfig(this, prefs, AppConfig.ReadSpec.POI_MIN_DIST) {

			@Override
			protected void setConfig() {
				// update minimum distance
				mMinDistance = mConfigMinPoiDistance;
			}

			@Override
			protected void reconfigure() {
			}
		};
	
		this.setContentView(R.layout.route_details);
		
		mTitleLabel = (TextView) this.findViewById(R.id.poi_titleLabel);
		mDescriptionLabel = (TextView) this.findViewById(R.id.poi_descriptionLabel);
		mDistanceLabel = (TextView) this.findViewById(R.id.poi_distanceLabel);
		mWaypoint = (ImageView) this.findViewById(R.id.poi_waypoint);
		// The MATRIX scale type is needed for setImageMatrix to rotate the arrow image.
		mWaypoint.setScaleType(ImageView.ScaleType.MATRIX);

		mTitleLabel = (TextView) this.findViewById(R.id.poi_titleLabel);
		mDescriptionLabel = (TextView) this.findViewById(R.id.poi_descriptionLabel);
		mDistanceLabel = (TextView) this.findViewById(R.id.poi_distanceLabel);
		mZoomMapButton = (ImageButton) this.findViewById(R.id.poi_detail_bigmap);
		
		// Side menu with links for mail/phone/url
		mRightMenu = this.findViewById(R.id.rightMenu);
		// Routes have no address, mail, phone or URL, so the side menu and its link buttons start
		// hidden.
		mRightMenu.setVisibility(View.GONE);
		 
		// Links for mail/phone/url
		mStreetAddressButton = (ImageView) this.findViewById(R.id.poi_detail_address);
		mMailButton = (ImageView) this.findViewById(R.id.poi_detail_mail);
		mPhoneButton = (ImageView) this.findViewById(R.id.poi_detail_phone);
		mUrlButton = (ImageView) this.findViewById(R.id.poi_detail_url);
		mWaypoint = (ImageView) this.findViewById(R.id.poi_waypoint);
		
		// Related POI list:
		mRelatedListView = (ListView) this.findViewById(R.id.poi_relatedPoiList);
		mRelatedListHeader = (TextView) this.findViewById(R.id.poi_relatedPoiListHeader);

		mRelatedListView.setVisibility(View.GONE);
		mRelatedListHeader.setVisibility(View.GONE);
		
		// Disable addresslist etc
		mStreetAddressButton.setVisibility(View.GONE);
		mUrlButton.setVisibility(View.GONE);
		mMailButton.setVisibility(View.GONE);
		mPhoneButton.setVisibility(View.GONE);
		
		// Show time required label
		mTimeLabel = (TextView)findViewById(R.id.poi_timeLabel);
		// Show total distance
		mTotalDistanceLabel = (TextView)findViewById(R.id.poi_totalDistanceLabel);
		
		mTimeLabel.setVisibility(View.VISIBLE);
		mTotalDistanceLabel.setVisibility(View.VISIBLE);

		mTimeLabel.setTypeface(Typeface.createFromAsset(getAssets(),"font/Dosis-SemiBold.ttf"));
		mTotalDistanceLabel.setTypeface(Typeface.createFromAsset(getAssets(),"font/Dosis-SemiBold.ttf"));	
		
		mWaypoint.setScaleType(ImageView.ScaleType.MATRIX);
		
		 mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.detailsMap);
		 mMapContainer = findViewById(R.id.mapContainer);
		 
		
		 mGoogleMap = mMapFragment.getExtendedMap();

			final UiSettings mapUI = mGoogleMap.getUiSettings();
			mapUI.setMyLocationButtonEnabled(true);
			mapUI.setZoomControlsEnabled(false);

			mGoogleMap.setMyLocationEnabled(true);

			mGoogleMap.setOnInfoWindowClickListener(this);

			mGoogleMap.setInfoWindowAdapter(new DNatureInfoWindowAdapter(this));

			// Map type from the integer resource: 0 normal, 2 terrain, 3 hybrid, 4 none. Any other
			// value, 1 included, gives satellite.
			switch (getResources().getInteger(
					R.integer.google_map_type)) {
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

			// newLatLngBounds with padding needs a map view that has a size, so the camera is
			// moved after layout. The listener is removed only after a successful move. If build()
			// throws, for example because no points were included, the exception is swallowed and
			// the listener stays to try again on the next layout.
			mMapFragment.getView().getViewTreeObserver()
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
						@Override
						public void onGlobalLayout() {
							try {
								float scale = getResources().getDisplayMetrics().density;
								// 20dp converted to pixels and rounded, e.g. density 2.0 gives
								// 40.5, which becomes 40 px.
								int padding = (int) (20 * scale + 0.5f);
								mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
									mLatLngBoundsBuilder.build(), padding));

								// removeOnGlobalLayoutListener exists from API 16; older devices
								// need the earlier method name.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									mMapFragment.getView().getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								} else {
									mMapFragment.getView().getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								}

							} catch (Exception e) {
							}
						}

					});
		
		// Get the route and start point ids from the Intent and load them from the database:
		Intent intent = getIntent();
		
		// An id of 0 means the extra is absent. When it is present, the query is expected to
		// return at least one row.
		int mRouteId = intent.getIntExtra("RouteId", 0);
		// We require the ID at least to accomplish something:
		if (mRouteId != 0) {
			// Get the route from the database:
			Uri routeUri = mHelper.GETROUTEBYROUTEID.buildUpon().appendPath(Integer.toString(mRouteId)).build();			
			
			Cursor rCursor = getContentResolver().query(routeUri, mHelper.GETROUTEBYROUTEID_PROJECTION, null, null, null);
			rCursor.moveToFirst();
			mRoute = Route.fromDb(rCursor);
			rCursor.close();
		}

		int mRouteStartPointId = intent.getIntExtra("RouteStartPointId", 0);
		// We require the ID at least to accomplish something:
		if (mRouteStartPointId != 0) {
			Uri routeUri = mHelper.ROUTESTARTFROMROUTEID.buildUpon().appendPath(Integer.toString(mRouteStartPointId)).build();			
			
			Cursor rCursor = getContentResolver().query(routeUri, mHelper.ROUTESTARTFROMROUTEID_PROJECTION, null, null, null);
			rCursor.moveToFirst();
			mRouteStartPoint = new RouteStartPoint();
			RouteStartPoint.fromDb(rCursor, mRouteStartPoint);			
			rCursor.close();
		}
		
		// The map content and buildUI both need the route and the start point. If either is
		// missing, the map stays empty and the labels keep their layout text.
		if (mRoute != null && mRouteStartPoint != null) {
			// We have both Route and StartPoint,
			// now lookup the route details
			// (1) Category, (2) RouteElements -> polyline
			
			ContentResolver dnaturecontent = getContentResolver();
			
			// Lookup route and route category
			Uri routeUri = mHelper.GETROUTEBYROUTEID.buildUpon().appendPath(Integer.toString(mRouteId)).build();
			Cursor rCursor = dnaturecontent.query(routeUri, mHelper.GETROUTEBYROUTEID_PROJECTION, null, null, null);
			rCursor.moveToFirst();
			Route route = Route.fromDb(rCursor);
			rCursor.close();
			
			// The category's stroke style is used below as the polyline colour string for
			// Color.parseColor.
			routeUri = mHelper.GETROUTECATEGORYBYROUTECATEGORYID.buildUpon().appendPath(Integer.toString(route.getCategoryId())).build();
			rCursor = dnaturecontent.query(routeUri, mHelper.GETROUTECATEGORYBYROUTECATEGORYID_PROJECTION, null, null, null);
			rCursor.moveToFirst();
			
			RouteCategory routeCategory = RouteCategory.fromDb(rCursor);
			rCursor.close();
			
			ArrayList<RouteElement> routeElements = new ArrayList<RouteElement>();
			
			routeUri = mHelper.GETROUTEELEMENTSBYROUTEID.buildUpon().appendPath(Integer.toString(mRouteId)).build();
			rCursor = dnaturecontent.query(routeUri, mHelper.GETROUTEELEMENTSBYROUTEID_PROJECTION, null, null, null);
			
			// Rows are added in cursor order, and that order is the drawing order of the polyline.
			while (rCursor.moveToNext()) {
				RouteElement rElement = RouteElement.fromDb(rCursor);
				routeElements.add(rElement);
			}
			
			rCursor.close();
			
			
			String title = mHelper.getLocalizedStringById(route.getNameTextId());
			// TODO: Check if we overflow and then add "..."
			if (title.length() > LengthSettings.SHORTNAMELENGTH)
			{
				title.substring(0, LengthSettings.SHORTNAMELENGTH - 2);
			}
			
			String description = mHelper.getLocalizedStringById(route.getDescriptionTextId());
			// TODO: Check if we overflow and then add "..."
			if (description.length() > LengthSettings.SHORTDESCRIPTIONLENGTH)
			{
				description.substring(0, LengthSettings.SHORTDESCRIPTIONLENGTH - 2);
			}

			// Any failure from here on is logged, and the remaining polyline or markers are
			// skipped. buildUI still runs.
			try {
			// Build polyline and bounding box
						
				PolylineOptions routeLine = new PolylineOptions();
				
				mLatLngBoundsBuilder = new LatLngBounds.Builder();
										
				// Loop through route Locations
				for (RouteElement rElement : routeElements) {
						
					LatLng elementLatLng = new LatLng(rElement
							.getLocation().getLatitude(), rElement
							.getLocation().getLongitude());
						routeLine.add(elementLatLng);
						mLatLngBoundsBuilder.include(elementLatLng);
					}
						
				// Color.parseColor throws on an unparseable string, which ends this block before
				// the polyline or any marker is added.
				routeLine.color(Color.parseColor(routeCategory.getStrokeStyle()));
				float density = getResources().getDisplayMetrics().density;
				// 6dp converted to pixels and rounded, e.g. density 1.5 gives 9.5, which becomes 9
				// px.
				int routeWidthPixels = (int) (6 * density + 0.5f);
				routeLine.width(routeWidthPixels);
				// A z-index of 200 draws the route above overlays with a lower z-index.
				routeLine.zIndex(200f);
				mGoogleMap.addPolyline(routeLine);
				// Marker for all POIS
				
				ArrayList<Integer> routeIds = new ArrayList<Integer>();
				ArrayList<Integer> poiIds = new ArrayList<Integer>();
				
				routeIds.add(mRouteId);

				// Two steps: first the PoiIds linked to this route, then the POI rows for those
				// ids.
				Uri poiFromRoutesUri = NatureContentProviderHelper
						.encodeListAsUriParameters(mHelper.POISFROMROUTE,
								routeIds);
				Cursor poisFromRouteCursor = getContentResolver().query(
						poiFromRoutesUri, mHelper.ALL_COLUMNS, null, null,
						null);

				while (poisFromRouteCursor.moveToNext()) {
					int poiId = poisFromRouteCursor
							.getInt(poisFromRouteCursor
									.getColumnIndex("PoiId"));
					poiIds.add(poiId);
				}

				poisFromRouteCursor.close();

				// Query the POIs belonging to the route
				Uri poisUri = NatureContentProviderHelper
						.encodeListAsUriParameters(mHelper.POIFROMIDS,
								poiIds);
				Cursor poisCursor = getContentResolver().query(poisUri,
						mHelper.POIFROMIDS_PROJECTION, null, null,
					null);

				while (poisCursor.moveToNext()) {
					Poi poi = new Poi();
					Poi.fromDb(poi, poisCursor);

					createMarkerFromPoi(poi);

				}

				poisCursor.close();

			} catch (Exception ex) {
				Log.d(TAG, "Exception", ex);
			}
			
			buildUI();
		}

		
		// Create an arrow pointer pointing towards the route start point, if there is one
		if (mRouteStartPoint != null)
			mArrowPointer = new ArrowPointer(mWaypoint.getWidth(),
					mWaypoint.getHeight(), mRouteStartPoint.getLocation());
		// Register ViewTreeObserver to get the new dimensions whenever they
		// change.
		// This event will fire whenever the ImageView changes shape, meaning we
		// don't
		// need to implement a BroadcastReceiver for IntentConfigMessages
		ViewTreeObserver vto = mWaypoint.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (mArrowPointer != null)
					mArrowPointer.update(mWaypoint.getMeasuredWidth(),
							mWaypoint.getMeasuredHeight());
				// Returning true lets the frame draw.
				return true;
			}
		});

		// Setup a Messenger Handler to receive new location (1) and orientation (2) updates:
		mSensorServiceConnection = SensorHelper.createGpsServiceConnection(
				new Messenger(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Message 1 carries a location and message 2 a compass azimuth. Anything
						// else goes to the default handler.
						switch (msg.what) {
						case SensorService.MSG_CLIENT_LOC_UPDATE:
							locationUpdate(msg.getData());
							break;
						case SensorService.MSG_CLIENT_COM_UPDATE:
							handleCompassUpdate(msg.getData());
							break;
						default:
							super.handleMessage(msg);
						}
					}
				}), new SensorSelector(true, true,
						SensorSelector.CompassType.COMPASS_2D));

		// The overlays are attached to this activity's map before the sensors are bound.
		DNatureActivity.mapDownloader.setMapOverlaysEnabled(true);
		DNatureActivity.mapDownloader.setMapOverlays(mGoogleMap);

		// Bind the service connection so we get updates
		SensorHelper.bind(this, mSensorServiceConnection);

	}

	@Override
	public void onBackPressed() {
		// Back collapses an expanded map first, and only leaves the activity when the map is
		// already collapsed.
		if (mIsMapExpanded)
			{
				collapse(mMapContainer);
			}
		else
			{
				super.onBackPressed();
			}
	}
	
	/**
	 * Animates v's height over 500 ms from its layout height to the height of the window content
	 * area. E.g. from 380 px to 1200 px, perValue is 820, and halfway through the height is 790.
	 */
	public void expand(View v) { 

	    mZoomMapButton.setImageResource(R.drawable.ic_av_return_from_full_screen);
		
		mIsMapExpanded = true;
		
	   int targtetHeight = getWindow().findViewById(android.R.id.content).getHeight() ;
	    
	  int originalHeight =  v.getLayoutParams().height;
	  
	  // 2. Calculate how much to grow:
	    float perValue =  (targtetHeight - originalHeight );
	    // 3. Trigger the animation:
	    v.setVisibility(View.VISIBLE); 
	    Animation a = new Animation() 
	    { 
	        @Override 
	        protected void applyTransformation(float interpolatedTime, Transformation t) { 
	            // The layout params height is rewritten and relaid out every frame;
	            // willChangeBounds returning true matches this.
	            v.getLayoutParams().height =(int)(originalHeight + perValue * interpolatedTime); 
	            v.requestLayout(); 
	        } 

	        @Override 
	        public boolean willChangeBounds() { 
	            return true; 
	        } 
	    }; 

	    // 4. Set how long the animation takes 
	    a.setDuration(500); 
	    // 5. Start animation 
	    v.startAnimation(a); 
		}

		/**
		 * Animates v back to 190dp over 500 ms, e.g. 380 px at density 2.0.
		 */
		public void collapse(View v) { 
		    // 1. Store current size: 
			 mZoomMapButton.setImageResource(R.drawable.ic_av_full_screen);
			mIsMapExpanded = false;
			
		    float targtetHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics());

		    int originalHeight =  v.getLayoutParams().height;
		    
		    // 2. Calculate how much to shrink: 
		    float perValue = (originalHeight -  targtetHeight);
		            
		    // 3. Trigger the animation:
		    v.setVisibility(View.VISIBLE); 
		    Animation a = new Animation() 
		    { 
		        @Override 
		        protected void applyTransformation(float interpolatedTime, Transformation t) { 
		            v.getLayoutParams().height = (int)(originalHeight - perValue * interpolatedTime); 
		            v.requestLayout(); 
		        } 

		        @Override 
		        public boolean willChangeBounds() { 
		            return true; 
		        } 
		    }; 

		    // 4. Set how long the animation takes 
		    a.setDuration(500); 
		    // 5. Start animation 
		     v.startAnimation(a); 
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * onClick handler for the layout. The gallery button returns result 201 with the same route
	 * ids, and the big-map button toggles the map.
	 */
	public void viewClicked(View v) {
		if (v.getId() == R.id.poi_galleryButton) {
			// Create a new Intent with the route IDs and return result code 201
			Intent oldIntent = getIntent();
			Intent newIntent = new Intent();
			newIntent.putExtra("RouteId",
					oldIntent.getIntExtra("RouteId", 0));
			newIntent.putExtra("RouteStartPointId",
					oldIntent.getIntExtra("RouteStartPointId", 0));
			
			// The result and the values were successfully setup in the Intent.
			// Finish the activity:
			setResult(DNatureActivity.ROUTE_DETAILS_RESULTCODE, newIntent);
			finish();
		} else if (v.getId() == R.id.poi_detail_bigmap) {
		
			if (mIsMapExpanded)
				collapse(mMapContainer);
			else
				expand(mMapContainer);

		}
		else {
			// Any other view wired to this handler throws, so only these two ids may use it.
			throw new RuntimeException("Unknown view with ID: " + v.getId());
		}
	}

	// Refreshes the options menu; the enabled flag is not used
	private void changeCheckInAndTakePhotoStatus(boolean enabled) {
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		// Up behaves like back, so it also collapses an expanded map first.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}


	@Override
	protected void onResume() {
		// onPause releases the connection, and this rebinds the same connection object.
		super.onResume();

		// Rebind with the same service connection:
		SensorHelper.bind(this, mSensorServiceConnection);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Disconnect from sensors
		SensorHelper.disconnect(mSensorServiceConnection);
		// Disconnect comes before unbinding the service.
		SensorHelper.unBind(this, mSensorServiceConnection);
	}

	/**
	 * Needs mRoute to be loaded.
	 */
	private void buildUI() {
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		Drawable actionImage = Drawable.createFromPath(ContentHelper.getImagePathById(this, mRoute.getIkonImageId()));
		actionBar.setIcon(actionImage);
		
		// Set the title of the view:
		String title = mHelper.getLocalizedStringById(mRoute.getNameTextId());
		this.setTitle(title);
		mTitleLabel.setText(title);

		// Set the route description for the body of the view
		String description = mHelper.getLocalizedStringById(mRoute.getDescriptionTextId());
		mDescriptionLabel.setText(description);
		
		// Make links clickable
		Linkify.addLinks(mDescriptionLabel, Linkify.ALL);
		
		
		// Over 60 minutes the time is split into hours and minutes, e.g. 135 becomes "Ca. 2 timer
		// og 15 min.", while exactly 60 stays "Ca. 60 min".
		int minutes = mRoute.getEstimatedTime();
		// Show time converting to hours and minutes
		if (minutes > 60)
			mTimeLabel.setText(String.format("Ca. %d timer og %d min.", 
				    TimeUnit.MINUTES.toHours(minutes),
				    minutes - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(minutes))
				));
		else
			mTimeLabel.setText(String.format("Ca. %d min", minutes));
			
		mTotalDistanceLabel.setText(ContentHelper.formatDist(mRoute.getDistance()));
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only markers registered in markerPoiRelation react. Type 1 opens the POI details, and
		// other types are ignored.
		if (GoogleMapLandscapeFragment.markerPoiRelation.containsKey(marker)) {
			MapMarkerInfo mapMarkerInfo = GoogleMapLandscapeFragment.markerPoiRelation
					.get(marker);

			switch (mapMarkerInfo.getMarkerType()) {

			// POI marker
			case 1:
				ContentHelper.openPoiDetails(this, mapMarkerInfo.getId());
				
				break;

			default:
				break;
			}
		}
	}
}
