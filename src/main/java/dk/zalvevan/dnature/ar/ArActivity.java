package dk.zalvevan.dnature.ar;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.config.AppConfig;
import dk.zalvevan.dnature.sensors.ArrowPointer;
import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;
import dk.oblarel.sydfyn.DNatureBaseActivity;
import dk.oblarel.sydfyn.IntentArgs;
import dk.oblarel.sydfyn.IntroActivity;
import dk.oblarel.sydfyn.R;

import helpers.SensorHelper;
import helpers.SensorServiceConnection;

import java.util.ArrayList;

import models.Poi;

/**
 * Camera preview with POI overlays positioned from compass and GPS updates. The view, sensor
 * connection and POI cursor are rebuilt on every onResume.
 */
public final class ArActivity extends DNatureBaseActivity {

	private ArView arView;
	private CameraCallback mCameraCallback;
	private LinearLayout canvas, mBottomLayout;
	private final int maxDegrees = 360;

	private static final String TAG = "Nature/AR";
	private int mMaxDistance;

	private ArrayList<ResolvedPoi> mDrawPois;
	private TextView mCompassHeadingText, mCurrentPoiText;
	private Cursor mCurrentPois;
	private PowerManager.WakeLock mWakeLock;
	private SensorServiceConnection mSensorServiceConnection;
	private int minDistanceToPoi;
	private int maxDistanceToPoi;
	private AppConfig mAppConfig;
	private boolean isArOnly;
	private static final String DNATURE_SETTINGS = "DNatureSettings";
	private static final String SETTINGS_FIRST_TIME = "FIRST_TIME";
	private boolean firstRun;
	private ArrayList<Integer> selectedLayerIds;
	private ImageView mCurrentPoiImageView;
	private ViewTreeObserver.OnGlobalLayoutListener mBottomLayoutListener;
	private AlertDialog mTooFarDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.e("ARACTIVITY", "NOW RUNNING onCreate()");
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ar);
		
		// Must be read before checkIfArIMoellen, which depends on it.
		isArOnly = getResources().getBoolean(R.bool.AROnly);
				
		checkIfArIMoellen();
		// On first run this starts IntroActivity on top of this activity, which keeps going
		// underneath.
		runFirstTimeCheck();
		
		// Hide the actionbar
		ActionBar ab = this.getActionBar();
		// getActionBar returns null when the theme has no action bar, which would throw here.
		ab.hide();
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		mAppConfig = new AppConfig(getBaseContext(), prefs, AppConfig.ReadSpec.ALL) {

			@Override
			protected void setConfig() {

				// Copies the configured minimum distance so setArView can pass it to the ArView.
				minDistanceToPoi = mConfigMinPoiDistance;
			}

			@Override
			protected void reconfigure() {}
		};

		mMaxDistance = 0;
		maxDistanceToPoi = getResources().getInteger(R.integer.maxDistanceToPoi);

		mCompassHeadingText = (TextView) findViewById(R.id.compassHeadingText);
		
		mBottomLayout = (LinearLayout) findViewById(R.id.BottomLayout);
		mCurrentPoiText = (TextView) findViewById(R.id.currentPoiText);

		
		
		mCurrentPoiImageView = (ImageView)findViewById(R.id.currentPoiImageView);
		mCurrentPoiImageView.setVisibility(View.INVISIBLE);
		
		
		mCurrentPoiText.setVisibility(View.INVISIBLE);
		mCurrentPoiText.setText("");
		
		
		canvas = (LinearLayout) findViewById(R.id.canvasLayout);

		mDrawPois = new ArrayList<ResolvedPoi>();
		
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on. Wake locks are reference-counted by default, so each
		// acquire in onResume must be matched by the release in onPause.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "NoDimming");
	}

	/**
	 * Sets up the ARView with the camkera callback etc
	 */
	
	private void setArView() {

		Log.e("PRIVATE METHOD", "INSIDE PRIVATE METHOD");
	    // Runs on every onResume, so the previous ArView is removed before the new one is added at
	    // the end.
	    canvas.removeAllViews();
		
	    
	    mCameraCallback = new CameraCallback(new CameraHelper(this, R.id.surface_camera));
	    
	    //TODO: lad os denne erklære sig selv klar til at drawe
	    arView = new ArView(this);

	    
	    arView.setMinDistanceToPoi(minDistanceToPoi);
	    
	    arView.setViews(mCurrentPoiText, mCurrentPoiImageView);
	    
	    mBottomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				arView.showPoiDetailsForNearPoi();
			}
	    	
	});
	    
	    /**
	     * Get layout height
	     */	    
	    ViewTreeObserver vto = mBottomLayout.getViewTreeObserver(); 
	    // Fires on every layout pass, so the bottom offset follows any height change of the bottom
	    // bar. The one added at the previous onResume is removed first.
	    vto.removeGlobalOnLayoutListener(mBottomLayoutListener);
	    mBottomLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() { 
	        @Override 
	        public void onGlobalLayout() 
	        { 
	             int height = mBottomLayout.getMeasuredHeight();
	             arView.setBottomOffset(height);
	        } 
	 };
	    vto.addOnGlobalLayoutListener(mBottomLayoutListener);
	    
	    // Must run before sensor messages arrive, because updateModel reads mCurrentPois.
	    getPoisToSetFromIntent();

	    
		
		/**
		 * Now we (the caller) will handle gps information
		 * so here the handler is created. This is the connection
		 * between the service and this activity (handler).
		 */

		Handler updateGpsCompassHandler = new Handler() {
	        public void handleMessage(Message message) {
	            switch (message.what) {
	            case SensorService.MSG_CLIENT_LOC_UPDATE:
	            	// Location message
	            	locationUpdate(message.getData());
	                break;
	            case SensorService.MSG_CLIENT_COM_UPDATE:
	            	// Compass message
	            	compassUpdate(message.getData());
	            	
	                break;						
	            default:
	                super.handleMessage(message);
	            }
	        }
	    };
	    
	    
		mSensorServiceConnection = SensorHelper.createGpsServiceConnection(new Messenger(updateGpsCompassHandler), new SensorSelector(true, true, SensorSelector.CompassType.COMPASS_3D));
		    
		
	    canvas.addView(arView);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		mCurrentPois.close();
	}

	/**
	 * Camera only starts in onResume()
	 */
	@Override
	public void onResume() {

		super.onResume();
		
		// The view and connection must exist before binding, since messages can arrive right after
		// bind.
		setArView();
		
		/**
		 * Bind the sensor helper
		 */
		SensorHelper.bind(this, mSensorServiceConnection);
		
		mWakeLock.acquire();
	}

	@Override
	public void onPause() {

		super.onPause();
		
		/**
		 * Disconnect and unbind the sensor helper
		 */
		SensorHelper.disconnect(mSensorServiceConnection);
		// Disconnects first, then unbinds the same connection that onResume bound.
		SensorHelper.unBind(this, mSensorServiceConnection);
		
	    mWakeLock.release();
		

	}
	

	/**
	 * Updates the compass heading text and tells our arView instance
	 * its new bearing
	 * 
	 * @param bundle
	 */
	private void compassUpdate(Bundle bundle) {

		int az = bundle.getInt(SensorService.ClientData.DIRECTION_AZIMUTH);
		// Maps a negative azimuth into 0..359, so -45 becomes 315. Only one 360 is added.
		if (az < 0) {
			az += maxDegrees;
		}
		//update the compass heading text
		mCompassHeadingText.setText(az + " " + ArrowPointer.getDirectionDescription(az));
		
		//update the compass heading to the arview
		arView.setBearing(az);
		arView.invalidate();

	}

	/**
	 * Location update. This will trigger an update of our arView instance. The
	 * arView will have to recalculate all distance and so on afterwards
	 * 
	 * @param bundle
	 */
	private void locationUpdate(Bundle bundle) {

				//GET THE LATEST LOCATION BASED ON USER LOCATION
		    	Location location = bundle.getParcelable(SensorService.ClientData.LOCATION);
		    	updateModel(location);

		Log.d(TAG, "Location updated:" + location.toString());
	}

	/**
	 * ADD POI's
	 * @param currentLocation
	 */
	private void updateModel(Location currentLocation) {
		
		Context context = getApplicationContext();
		
		// The list and max distance are rebuilt from scratch on every location update, so the
		// cursor is rewound first.
		mDrawPois.clear();
		//Reset position to before the first row so every row is read
		mCurrentPois.moveToPosition(-1);

		Log.d(TAG, "Number of POIs found: " + mCurrentPois.getCount());
		mMaxDistance = 0;
		
		// A single Poi is refilled by Poi.fromDb for each row, and each ResolvedPoi receives that
		// same object.
		Poi poi = new Poi();
		NatureContentProviderHelper nch = new NatureContentProviderHelper(this);
		while (mCurrentPois.moveToNext()) {
			
			Poi.fromDb(poi, mCurrentPois);
			
			final Location poiLocation = poi.getLocation();

			//Get distance to POI
			float distanceMeters = poiLocation.distanceTo(currentLocation);

			//Set the distance for the POI
			poi.setDistance(distanceMeters);
			
			String poiName = nch.getLocalizedStringById(poi.getNameTextId());
			final ResolvedPoi rp = new ResolvedPoi(context, poi, poiName);
			rp.updateBearing(currentLocation);
			// As in CameraFragment, only POIs within maxDistanceToPoi (inclusive) are shown.
			if (rp.getDistance() > maxDistanceToPoi) continue;
			
			// Ends as the largest distance among the POIs kept, or 0 when there are none.
			if (rp.getDistance() > mMaxDistance) {
				mMaxDistance = rp.getDistance();
			}
			
			mDrawPois.add(rp);
		}
		
		// Runs on every location update; while no POIs match, the dialog is shown once. Pressing
		// OK closes the activity.
		if (mDrawPois.size() == 0 && (mTooFarDialog == null || !mTooFarDialog.isShowing())) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.dnature_app_name);
			alert.setMessage(R.string.tooFarAwayInAR);

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});

			// Showing a dialog on a finishing activity would fail, so it is skipped.
			if (!isFinishing()) {
				mTooFarDialog = alert.show();
			}
		}

		Log.d(TAG, "Adding " + mDrawPois.size() + " elements.");
		Log.d(TAG, "mMaxDistance = " + mMaxDistance);
		// Called even when empty, with mMaxDistance 0.
		arView.setModel(mDrawPois, mMaxDistance);
	}
	

	
	/**
	 * Shows the coverflow button when the app is configured as AR only
	 */
	private void checkIfArIMoellen() {
		
		if (isArOnly) {
			
			Button btnShowCoverflow = (Button) findViewById(R.id.btnShowCoverflow);
			btnShowCoverflow.setVisibility(View.VISIBLE);
			btnShowCoverflow.setEnabled(true);
			btnShowCoverflow.setTypeface(Typeface.createFromAsset(getAssets(), "font/Dosis-SemiBold.ttf"));
			
			btnShowCoverflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("BUTTON CLICKED", "BUTTON CLICKED");
	
					Intent i = new Intent(getApplicationContext(), IntroActivity.class);
					startActivity(i);
				}
			});
		
		
		}
		
		
	}
	
	
	/**
	 * SurfaceChangeListener class subscribing to change event Of the camera
	 * texture
	 * 
	 */
	private class CameraCallback implements SurfaceHolder.Callback {

		private CameraHelper mCameraHelper;

		public CameraCallback(CameraHelper cameraHelper) {

			mCameraHelper = cameraHelper;
			mCameraHelper.init(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			Log.e(TAG, "Surface created");
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.e(TAG, "Surface changed");
			// surfaceChanged can fire more than once. The camera is started the first time and
			// restarted with the new size afterwards.
			if (!mCameraHelper.isStarted()) {
				mCameraHelper.start(width, height);
				Log.e(TAG, "mCameraHelper started");
			}
			else { 
				mCameraHelper.reStart(width, height);
				Log.e(TAG, "mCameraHelper RE-started");
			}
		
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stop is only called on a started camera, but destroy always runs and unregisters
			// this callback.
			if (mCameraHelper.isStarted()) {
				mCameraHelper.stop();
				Log.e(TAG, "Surface stopped");
			}
			mCameraHelper.destroy(this);
			Log.e(TAG, "Surface destroyed");
		}
	}
	
	/**
	 * Starts the intro the first time the app runs and stores that it has run.
	 */
	private void runFirstTimeCheck() {
    	
    	
    	// Defaults to true, so a missing key counts as the first run.
    	boolean firstTime =	getSharedPreferences(DNATURE_SETTINGS, 0).getBoolean(SETTINGS_FIRST_TIME, true);
    	
    	firstRun = false;
    	
    	//If first time, set sharedPrefs
    	if (firstTime) {
    			    		    	
    	        Intent introIntent = new Intent(this, IntroActivity.class);
    	        startActivity(introIntent);	
        	
    	     	//Set shared prefs to false
    	     	getSharedPreferences(DNATURE_SETTINGS, 0).edit().putBoolean(SETTINGS_FIRST_TIME, false).commit();
    	    }
	
    	
	}  
	
	/**
	 * FETCH="Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId";
	 */
	private void getPoisToSetFromIntent(){
		
		//In ArActivity we never have POI id, so we go straight away to layer finding of poi
		//so we need to set current layerid, nomatter what
		
		selectedLayerIds = new ArrayList<Integer>();
		// Null when the launching Intent has no "LayerList" extra.
		selectedLayerIds = getIntent().getIntegerArrayListExtra(IntentArgs.LAYERLIST);

		// The columns are table-qualified because the query spans Poi, PoiLayer and Layer.
		String[] FETCH = {"Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId"};

		//GET THE POIS (THAT MATCHES THE PREVIOUSLY SELECTED LAYERS)
		NatureContentProviderHelper nch = new NatureContentProviderHelper(this);
		Uri poiUri = NatureContentProviderHelper.encodeListAsUriParameters(nch.POIFROMLAYERIDS, selectedLayerIds);

		// The cursor is read by updateModel and closed in onDestroy, or here when onResume
		// queries again.
		if (mCurrentPois != null) mCurrentPois.close();
		mCurrentPois = getContentResolver().query(poiUri, FETCH, null, null, null);
		
		
	}

}
