/*
 * Starts the app by asking a server for the current database version string and comparing it with
 * the last one stored in configuration. On a mismatch a dialog offers to download a fresh SQLite
 * database and the changed image files. With neither a local database nor a server reply, the app
 * shows a dialog whose button quits. After the check the activity does one of two things: it
 * builds a navigation drawer over a map fragment plus gallery and information fragments, or, when
 * the AR-only resource is set, it opens an AR screen with the default layers and finishes. The map
 * fragment loads its markers through readyToGo or Init only once the version check has settled the
 * database. State shared across these steps includes the mustUpdateDB flag, the static map
 * downloader rebuilt by readyToGo, and configuration keys for the last version string, a
 * failed-download flag and the chosen profile.
 */
package dk.oblarel.sydfyn;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProvider;
import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.ar.ArActivity;
import dk.zalvevan.dnature.ar.panicar.CameraActivity;
import dk.oblarel.mapdownloader.MapDownloader;
import dk.oblarel.mapdownloader.MapInformation;
import dk.oblarel.toolbox.helpers.DialogHelper;
import dk.oblarel.toolbox.io.FileDownloaderTask;

import helpers.ConfigHelper;
import helpers.ContentHelper;
import helpers.NetHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import models.Layer;
import models.LayerRole;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DNatureActivity extends DNatureBaseFragmentActivity {
	
	/**
	 * This variable is only intended to be public for easy access from all Fragments and Activities.
	 */
	public static MapDownloader mapDownloader;

	/**
	 * Configuration key for a boolean stored as text; it is written as "true" by the neutral
	 * button of presentRoleChooser.
	 */
	public final static String CONFIG_DONTSHOW_PROFILE = "CONFIG_DONTSHOW_PROFILE";
	/**
	 * Configuration key holding the chosen LayerRole id as a decimal string, written when a
	 * profile is picked.
	 */
	public static final String CONFIG_PROFILE_ID = "CONFIG_PROFILE_ID";
	/**
	 * The route details screen is started with the request code and must answer with the result
	 * code; only that pair makes onActivityResult draw a route.
	 */
	public static final int ROUTE_DETAILS_REQUESTCODE = 101;
    public static final int ROUTE_DETAILS_RESULTCODE = 201;

	private final static String TAG = "Nature/Main";
	/**
	 * Provides the content URIs, such as map overlays and layer roles, that readyToGo and
	 * presentRoleChooser query.
	 */
	private NatureContentProviderHelper mHelper;
	/**
	 * Indeterminate spinner shown from onCreate while the version check runs; it is dismissed by
	 * startIfDbIsAvailable or by the OK button of the update dialog.
	 */
	private ProgressDialog mCheckForNewDatabaseProgressDialog;
	/**
	 * Package name used both to ask the package manager for a launch intent and to build the store
	 * page link.
	 */
	private static final String APP_112_PACKAGENAME = "dk.gst.emergencycall";
	private ListView mDrawerList;
	private RelativeLayout mDrawerRelativeLayout;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private InformationCategoryFragment mInfoFragment;
	private POIUserGalleryListFragment mUserGalleryFragment;
	private GoogleMapLandscapeFragment mGoogleMapFragment;
	/**
	 * Read from a boolean resource in onCreate; when true the drawer, the drawer toggle and the
	 * map fragment are never created.
	 */
	private boolean isArOnly = false;
	/**
	 * Set to true once the server reports a version string other than the stored one; in AR-only
	 * mode it keeps startApp from opening the AR view before the user has answered the update
	 * dialog.
	 */
	private boolean mustUpdateDB;

	/**
	 * Stored as "true" or "false": set to true when a file download gives up for good, and reset
	 * to false in DownloadFile.onPostExecute. When true, the update dialog offers "No" even
	 * without a database file.
	 */
	public static final String CONFIG_LAST_UPDATE_FAILED = "LastUpdateFailed"; 
	
	/**
	 * Dispatches on the request code; results with any other request or result code are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case MapDownloader.MAP_DOWNLOADER_REQUESTCODE:
			if (resultCode == MapDownloader.RESULT_MAP_REFRESH) {
				mGoogleMapFragment.redrawOverlays();
				
				//Zoom to the area that was just downloaded
				if (null != data) {
					// The map id comes back in the DOWNLOADED_MAP_EXTRA extra; the map zooms to
					// that area's points only when the shared downloader knows the id.
					String mapId = data.getStringExtra("DOWNLOADED_MAP_EXTRA");
					MapInformation mi = mapDownloader.getMapInformation(mapId);
					if (mi != null) {
						mGoogleMapFragment.zoomToBounds(mi.getAreaPoints(), 3);
					}
				}
				
				// Then redraw.. try to fix problem with slow redraw when changing
				// screen orientation.
				mGoogleMapFragment.redrawOverlays();
			}
			break;
		case ROUTE_DETAILS_REQUESTCODE:
            if (resultCode == ROUTE_DETAILS_RESULTCODE) {
            	// A missing RouteId extra gives 0. The map fragment is found by the "landscape"
            	// tag that startApp gives it.
            	int routeId = data.getIntExtra("RouteId", 0); 
            	//Draw route
            	ILandscape landscape = (ILandscape)this.getFragmentManager().findFragmentByTag("landscape");
                landscape.drawRoute(routeId);
            }
			break;
		case TreasureDetailsActivity.TREASURE_DETAILS_REQUESTCODE:
			if (resultCode == TreasureDetailsActivity.TREASURE_DETAILS_RESULTCODE) {
				// After the treasure screen reports its result code, the same "landscape" fragment
				// is told to update the map.
				ILandscape landscape = (ILandscape)this
						.getFragmentManager().findFragmentByTag("landscape");
				landscape.updateMap();
			}
			break;
		}
	}
	
	/**
	 * Returns true if the downloaded database file exists on the file system
	 * and is not empty.
	 * @return
	 */
	private boolean dbFilePresentOnFs() {
		// A file of length zero counts as absent, so a database file that was created but received
		// no bytes does not pass as usable.
		boolean result = true;
		String databaseName = "downloadeddb.sqlite";
		File downloadedDatabase = new File(getApplicationContext().getFilesDir(), databaseName);
		result = downloadedDatabase.exists();
		Log.d(TAG, "Is DB file '" + databaseName + "' present: " + result);
		if (result) {
			if (downloadedDatabase.length() > 0) result = true;
			else result = false; // File is empty
		}
		return result;
	}
	
	/**
	 * This method checks if enough data is available so starting the app makes sense
	 */
	private void startIfDbIsAvailable(boolean fileOnFs, boolean isConnected, boolean dbNeedsUpdate) {
		Log.d(TAG, "Continue to start app..");
		// The app stops only when there is neither a usable file nor a server reply; every other
		// combination goes on to startApp.
		if (!fileOnFs && !isConnected) {
			Log.d(TAG, "No db. Not starting app");
			// File not available and can't be downloaded. Sorry.
			if (mCheckForNewDatabaseProgressDialog != null) { // Only dismiss if already present and showing
				DialogHelper.DismissDialog(mCheckForNewDatabaseProgressDialog);
			}
			// The dialog cannot be cancelled, so its OK button, which finishes the activity, is
			// the only way out.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.no_db_dialog_title);
			builder.setMessage(R.string.no_db_dialog_message)
				.setCancelable(false)
				.setPositiveButton(R.string.no_db_dialog_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						finish();
					}
				});
			final AlertDialog alert = builder.create();
			// The show is posted to the UI thread and skipped when the activity is already
			// finishing, because showing a dialog for a finishing window can fail.
			runOnUiThread(new Runnable()  
			{  
			    @Override  
			    public void run()  
			    {
			    	if (!isFinishing()) {
			    		alert.show();
			    	}
			    }  
			}); 
		} else {
			try {
				// Dismiss this dialog before committing the transaction to the fragment
				if (mCheckForNewDatabaseProgressDialog != null) { // Only dismiss if already present and showing
					DialogHelper.DismissDialog(mCheckForNewDatabaseProgressDialog);
				}
				// Any exception from startApp is printed and not rethrown.
				startApp();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Compares the server's version string with the one closeAndLoad last stored and returns true
	 * only when they are equal. When they differ it shows the update dialog and returns false at
	 * once; the rest happens in the dialog's buttons. Example: stored "A" against server "B" shows
	 * the dialog, while "B" against "B" returns true.
	 */
	private boolean updateDbFromNetwork(final String currentUpdateString) {
		final String PrefName = "LastDBUpdateString"; 
		boolean dbUpToDate = false;
		
		String lastUpdateString = ConfigHelper.getConfiguration(this, PrefName, "");
		
		//Check if we need to download new database or not
		if(!lastUpdateString.contentEquals(currentUpdateString))
		{
			// New database version is located on server
			Resources resources = this.getResources();
			boolean lastUpdateFailed = Boolean.parseBoolean(ConfigHelper.getConfiguration(this,CONFIG_LAST_UPDATE_FAILED, Boolean.toString(false)));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dnature_app_name);

			// The "No" button is offered only when there is something to fall back on: a database
			// file on disk, or the flag saying the last download gave up.
			if(dbFilePresentOnFs() || lastUpdateFailed) {
				// Database file exists. Should we download update?
				mustUpdateDB = true;
				Log.e("INFO","AR-i-Moellen: You must download the DB, updates has been made!");
				builder.setMessage(resources.getString(R.string.DownloadMessageQuestion)).setCancelable(true);
				builder.setNegativeButton(R.string.NoString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Declining keeps the old database: the map loads from it, or in AR-only
						// mode the AR view opens.
						if (!isArOnly)
							readyToGo(true);
						else 
							startArView();  					
					}
				});
			} else {
				// Don't think we can proceed without downloading a database
				mustUpdateDB = true;
				Log.e("INFO","AR-i-Moellen: You must download the DB on first run!");
				builder.setMessage(resources.getString(R.string.DownloadMessageFirstTime)).setCancelable(false);
			}
			// OK drops the checking spinner and downloads the database and images for this server
			// version string, which closeAndLoad later stores.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DialogHelper.DismissDialog(mCheckForNewDatabaseProgressDialog);
					DownloadFile downloadFile = new DownloadFile(DNatureActivity.this);
					downloadFile.execute(currentUpdateString);
				}
			});
			if(!isFinishing()) {
				// This overrides the cancelable value set in either branch above, so the dialog is
				// always closed through one of its buttons.
				builder.setCancelable(false);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}	
		else
		{
			// Database is up to date			
			dbUpToDate = true;
		}
		return dbUpToDate;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The AR-only resource decides the whole layout: a blank screen without an action bar, or
		// the drawer layout built below.
		isArOnly = getResources().getBoolean(R.bool.AROnly);

		this.mHelper = new NatureContentProviderHelper(this);
		
		if (isArOnly){
			setContentView(R.layout.white_layout);
			getActionBar().hide();
		} else {
			setContentView(R.layout.main);

			final CharSequence mDrawerTitle = getTitle();
			final CharSequence mTitle = mDrawerTitle;
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			mDrawerList = (ListView) findViewById(R.id.left_drawer_list);

			mDrawerRelativeLayout = (RelativeLayout) findViewById(R.id.left_drawer_relativelayout);

			// set up the drawer's list view with items and click listener
			ArrayAdapter<String> mDrawerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, getResources()
							.getStringArray(R.array.menu_items)) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View currentView = super.getView(position, convertView,
							parent);
					// Set background
					currentView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.menu_item_background));
					// Set text attributes
					TextView tv = (TextView) currentView
							.findViewById(android.R.id.text1);
					tv.setShadowLayer(3, 1, 1, getResources().getColor(
							R.color.leftMenuTextShadowColor));
					tv.setTypeface(Typeface.createFromAsset(getAssets(),
							"font/Dosis-SemiBold.ttf"));
					tv.setTextColor(getResources().getColor(
							R.color.leftMenuTextColor));
					return currentView;
				}
			};

			mDrawerList.setAdapter(mDrawerAdapter);
			mDrawerList.setSelection(0);

			mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();
					mDrawerList.setSelection(position);

					// Positions follow the order of the menu_items string array. Positions 0 to 2
					// switch fragments in the content frame; the others open other screens and
					// leave the fragments as they are.
					switch (position) {
					case 0:
						// Map
						fragmentTransaction.show(mGoogleMapFragment);
						if (mInfoFragment != null) {
							fragmentTransaction.hide(mInfoFragment);
						}
						if (mUserGalleryFragment != null) {
							fragmentTransaction.hide(mUserGalleryFragment);
						}
						break;
					case 1:
						// User Gallery
						if (mUserGalleryFragment == null) {

							// The gallery is rebuilt on every selection: an existing one is
							// removed and a new one added in the same transaction, so its list is
							// loaded afresh.
							mUserGalleryFragment = new POIUserGalleryListFragment();
							fragmentTransaction.add(R.id.content_frame,
									mUserGalleryFragment, "gallery");
						} else if (mUserGalleryFragment != null) {
							
							fragmentTransaction.remove(mUserGalleryFragment);
							mUserGalleryFragment = null;
							
							mUserGalleryFragment = new POIUserGalleryListFragment();
							fragmentTransaction.add(R.id.content_frame,
									mUserGalleryFragment, "gallery");
						}
						fragmentTransaction.hide(mGoogleMapFragment);
						if (mInfoFragment != null) {
							fragmentTransaction.hide(mInfoFragment);
						}

						fragmentTransaction.show(mUserGalleryFragment);

						break;
					case 2:
						// Information
						if (mInfoFragment == null) {
							// Unlike the gallery, the information fragment is created once and
							// afterwards only shown or hidden.
							mInfoFragment = new InformationCategoryFragment();
							fragmentTransaction.add(R.id.content_frame,
									mInfoFragment, "info");
						}
						fragmentTransaction.hide(mGoogleMapFragment);
						if (mUserGalleryFragment != null) {
							fragmentTransaction.hide(mUserGalleryFragment);
						}

						fragmentTransaction.show(mInfoFragment);

						break;
					case 3:
						// Download maps
						// Open Download Manager
						if (mapDownloader != null)
							mapDownloader.OpenDownloadManager();
						break;
					case 4:
						// Choose Profile
						presentRoleChooser(false);
						break;
					case 5:
						// Open 112 App or Google Play.
						launch112app();
						break;
					case 6:
						// Ocean currents
						launchOceanCurrents();
						break;

					default:
						break;
					}

					// Commit changes
					fragmentTransaction.commit();

					// Update selected item and title, then close the drawer
					mDrawerList.setItemChecked(position, true);
					mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
				}
			});
			// Both drawer states set the same title, because both captured values are the activity
			// title at creation.
			mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
					mDrawerLayout, /* DrawerLayout object */
					R.drawable.ic_navigation_drawer, /*
													 * nav drawer image to
													 * replace 'Up' caret
													 */
					R.string.dnature_app_name, /*
												 * "open drawer" description for
												 * accessibility
												 */
					R.string.dnature_app_name /*
										 * "close drawer" description for
										 * accessibility
										 */
			) {
				public void onDrawerClosed(View view) {
					getActionBar().setTitle(mTitle);
				}

				public void onDrawerOpened(View drawerView) {
					getActionBar().setTitle(mDrawerTitle);
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			actionBar.setDisplayUseLogoEnabled(true);
		}

		// The spinner stays up until the task below reaches startIfDbIsAvailable or the update
		// dialog's OK button.
		mCheckForNewDatabaseProgressDialog = new ProgressDialog(this);
		mCheckForNewDatabaseProgressDialog
				.setMessage(getString(R.string.CheckingForUpdates));
		mCheckForNewDatabaseProgressDialog.setIndeterminate(true);
		mCheckForNewDatabaseProgressDialog.show();
		// The check runs against the server URL resource, and its result drives the rest of
		// start-up in onPostExecute.
		new GetCurrentDBUpdateStringTask().execute(getResources().getString(R.string.dnature_server_url));

		// Add incoming messenger
		new Messenger(new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case 1:

					break;
				default:
					super.handleMessage(message);
				}
			}
		});
	}

	/**
	 * Opens a fixed web page in whatever app handles ACTION_VIEW for it.
	 */
	protected void launchOceanCurrents() {
		 String url ="http://harbour-info.example/?q=stroemtabel";
		 Intent webIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		 this.startActivity(webIntent);
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In AR-only mode the toggle is never created, so it is skipped here and in
        // onConfigurationChanged.
        if(!isArOnly){
        	// Sync the toggle state after onRestoreInstanceState has occurred.
        	mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(!isArOnly){
	        // Pass any configuration change to the drawer toggls
	        mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * In normal mode the map fragment is added under the "landscape" tag that onActivityResult
	 * looks up; its markers are loaded later through Init. In AR-only mode the AR view opens here
	 * only when no update is pending; otherwise the update dialog's buttons open it.
	 */
	private void startApp() {
		if (!isArOnly) {
			mGoogleMapFragment = new GoogleMapLandscapeFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.content_frame, mGoogleMapFragment, "landscape").commit();
		} else if (!mustUpdateDB) {
			startArView();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes directly: it asks first, and "no" only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.dnature_app_name)
				.setMessage(R.string.ExitConfirm)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}
	
	/**
	 * Fetches the server's database version string off the UI thread. A null result means either
	 * no connection or a failed request, and onPostExecute treats both alike.
	 */
	private class GetCurrentDBUpdateStringTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			if (!NetHelper.isConnectedToInternet(getApplicationContext())) return null;
			
			// If the package lookup fails, the literal "unknown" is sent as the version.
			String versionName = "unknown";
			try {
				versionName = getApplicationContext().getPackageManager().getPackageInfo(
							getApplicationContext().getPackageName(), 0 ).versionName;					
			} catch (PackageManager.NameNotFoundException ex) {
			}

			// The request URL is the base passed to execute plus "/GetDbDate.ashx?os=android&v="
			// and the app's version name.
			String currentDbUrl = params[0] +"/GetDbDate.ashx?os=android&v=" + versionName;
			Log.i(TAG, "Checking for new database at: " + currentDbUrl);
			HttpClient client = new DefaultHttpClient();				
			HttpGet request = new HttpGet(currentDbUrl);
		    InputStream inStream = null; 
		    BufferedReader bufReader;
		    StringBuilder strBuilder;
		    HttpEntity entity;
		    String line = null;
		    
			//-- try to connect to server and read the date/time string
			try {
				//-- send request
				HttpResponse response = client.execute(request);
				//-- open stream to read from
			    entity = response.getEntity();
			}
			catch (Exception ex) {
				Log.e(TAG, ex.toString());
				return null;
			}
		    
			try {
				inStream = entity.getContent();
			    bufReader = new BufferedReader(new InputStreamReader(inStream));
			    strBuilder = new StringBuilder();
			    //-- read date/time string from input stream
				while ((line = bufReader.readLine()) != null) {
				    strBuilder.append(line);
				}
				inStream.close();
				return strBuilder.toString();
		    }
			catch (Exception ex) {
				// On a read failure the stream is closed quietly and null is returned, the same as
				// having no connection.
				IOUtils.closeQuietly(inStream);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(final String currentUpdateString) {
			// The file check runs before the update decision, so it reflects the database already
			// on disk, not one about to be downloaded.
			final boolean fileOnFs = dbFilePresentOnFs();
			final boolean isConnected = currentUpdateString != null;
			boolean dbNeedsUpdate = false;
			if (isConnected) {
				// This is true only when the stored and server strings match; when they differ,
				// the update dialog is now showing.
				dbNeedsUpdate = updateDbFromNetwork(currentUpdateString);
			}
			// Stops with the no-database dialog only when there is neither a file nor a reply;
			// otherwise the map fragment or the AR view is started.
			startIfDbIsAvailable(fileOnFs, isConnected, dbNeedsUpdate);
			// With a file on disk the map downloader is rebuilt from it and the fragment created
			// by startApp gets Init(false, true). Without a file the fragment gets Init(false,
			// false), and a later readyToGo(true) calls Init(true, true).
			if (fileOnFs && !isArOnly) {
				Log.e("mGoogleMapFragment instance", "Value: " + mGoogleMapFragment);
				readyToGo(false);
				
				if (mGoogleMapFragment != null) {
					mGoogleMapFragment.Init(false, true);
				}
			} else if(!isArOnly && mGoogleMapFragment != null) {
				mGoogleMapFragment.Init(false, false);
			}
		}
	}
	
	
    /**
     * Downloads the database file and then the changed image files, four at first, showing
     * progress in a non-cancellable dialog. It ends in closeAndLoad, or in the no-database dialog
     * when the database itself could not be fetched.
     */
    private class DownloadFile extends AsyncTask<String, Integer, Boolean> 
    						implements FileDownloaderTask.FileDownloaderCallback {

        /**
         * Partial wake lock held from onPreExecute until closeAndLoad or the failure branch of
         * onPostExecute releases it.
         */
        protected PowerManager.WakeLock wl;
    	/**
    	 * Used with onProgressUpdate to signal no more download tasks
    	 */
    	private static final int PROGRESS_TYPE_NO_IMAGES = -1;
    	/**
    	 * Used with onProgressUpdate to signal completion of one file download task.
    	 */
    	private static final int PROGRESS_TYPE_IMAGE_DOWNLOADED = 0;
    	private ProgressBar mProgressBar;
		private TextView mProgressTextView;
		private AlertDialog mAlertDialog;
		
        /**
         * Queue of image downloads not yet started. It is synchronized because the background
         * thread fills it while progress callbacks and the restart runnable drain it; failed tasks
         * are appended again.
         */
        List<FileDownloaderTask> mFileDownloaderTasks = Collections.synchronizedList(new ArrayList<FileDownloaderTask>());
        /**
         * Server version string passed to execute; closeAndLoad stores it as the last known
         * version.
         */
        private String currentVersionString;
        /**
         * Completed image count, raised only in onProgressUpdate, against binaryCount for the
         * percentage.
         */
        int downloadedImages;
        /**
         * Total images queued, fixed once in doInBackground; it stays 0 if the database step fails
         * before it is set.
         */
        int binaryCount;
        /**
         * Set when no image needs fetching. closeAndLoad then waits for onPostExecute, so the map
         * is not loaded through the provider's connection to the old file.
         */
        boolean noImages;
        private Context context;
        private Activity mActivity;
        
		/**
		 * Bound to the thread that builds this task, which is the UI thread in the OK click
		 * handler. It runs the restart runnable 5 seconds after the latest failure, unless a
		 * success or a later failure cancels it first.
		 */
		private Handler mReStartHandler = new Handler();
		/**
		 * After a stall it restarts up to four queued downloads, or, when none are left, reports
		 * PROGRESS_TYPE_NO_IMAGES so that closeAndLoad runs.
		 */
		private Runnable mReStartRunnable = new Runnable() {			
			@Override
			public void run() {
				if (mFileDownloaderTasks.size() > 0) {
					startInitialDownloads();
				} else {
					//Signal to onProgressUpdate that all is done.
					publishProgress(PROGRESS_TYPE_NO_IMAGES);
				}
			}
		};

        public DownloadFile(Activity activity){
        	mActivity = activity;
        	context = mActivity;
        }

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it stays up until closeAndLoad or the failure
            // branch of onPostExecute dismisses it.
            mAlertDialog = new AlertDialog.Builder(context)
            								.setCancelable(false)
            								.create();
			LayoutInflater inflater =  (LayoutInflater)context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.dialog_download, null);
			mProgressTextView = (TextView)v.findViewById(R.id.download_progress_textview);
			mProgressBar = (ProgressBar)v.findViewById(R.id.downloadProgressBar); 
			mAlertDialog.setView(v);
			mAlertDialog.show();

			// take CPU lock to prevent CPU from going off if the user 
			// presses the power button during download
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The lock is released in closeAndLoad, or in onPostExecute when the database is not had.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wl.acquire();
        }
        
        @Override
        protected Boolean doInBackground(String... parms) {
        	// Kept for closeAndLoad; it is written to configuration only after the images are
        	// handled.
        	currentVersionString = parms[0]; 
        	
            try {
                URL url = new URL(NetHelper.getServerUrl(DNatureActivity.this) +"/GetDbNoImages.ashx");
                
                URLConnection connection = url.openConnection();
                connection.connect();
                
                connection.getContentLength();
                
                File downloadedDatabase = new File(getApplicationContext().getFilesDir(), "downloadeddb.sqlite");
                
                // The whole response overwrites downloadeddb.sqlite; try-with-resources closes
                // both streams even when the copy fails.
                try (InputStream input = new BufferedInputStream(url.openStream());
                		OutputStream output = new FileOutputStream(downloadedDatabase)) {
                	IOUtils.copy(input, output);
                	output.flush();
                }
                
                //Fetch image binaries from server
                SQLiteDatabase binaryDb = SQLiteDatabase.openDatabase(downloadedDatabase.getAbsolutePath(), null,
                		SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // Each row of the Image table names one image, stored as the row's Id plus ".png"
                // in the files directory.
                Cursor imageCursor = binaryDb.query("Image", null, null, null, null, null, null);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                
                
                while (imageCursor.moveToNext())
                {
                	try{
	                    // Get path to where to store downloaded image
	                    File downloadedImage = new File(getFilesDir(), imageCursor.getString(imageCursor.getColumnIndex("Id")) + ".png");
	                    
	                    // Modified is parsed in the device's default time zone. A null Modified
	                    // gives -1, which never exceeds a lastModified of 0 or more, so that image
	                    // is never fetched even when its file is absent. Example: any date after
	                    // 1970 against a missing file (lastModified 0) queues a download. A row
	                    // whose date cannot be parsed is logged and skipped by the catch below.
	                    long imageModified = -1;
	                    if(!imageCursor.isNull(imageCursor.getColumnIndex("Modified")))
	                    		imageModified = df.parse(imageCursor.getString(imageCursor.getColumnIndex("Modified"))).getTime();

	                    
	                    //Check if image needs to be updated
	                    if(imageModified > downloadedImage.lastModified())
	                    {
	                        // Build path to download from
	                        URL imageUrl = new URL(NetHelper.getServerUrl(DNatureActivity.this) + "/GetBinary.ashx?binaryid=" + imageCursor.getString(imageCursor.getColumnIndex("Id")));
	
	                        // The task is given the parsed time and this object as its callback,
	                        // so results come back through fileDownloaded and fileNotDownloaded.
	                        FileDownloaderTask dlt = new FileDownloaderTask(this, imageUrl.toString(), downloadedImage, imageModified);
	                        mFileDownloaderTasks.add(dlt);                    	
	                    }
                    } catch (Exception ex)
                    {
                    	Log.e(TAG, ex.toString());
                    }
                }
                imageCursor.close();
                binaryDb.close();
                
                // Get number of binary files to Download
                binaryCount = mFileDownloaderTasks.size();
                
                // binaryCount, set just above, is the total for the percentage; re-queued retries
                // do not raise it.
                if(mFileDownloaderTasks.size() > 0)
                {
                	// Downloads start before this method returns, so image callbacks can arrive
                	// before onPostExecute runs.
                	startInitialDownloads(); 
                }
                else
                {
                	//Signal to onPostExecute that all is done.
                	noImages = true;
                }
            } catch (Exception e) {
            	// A failure after images were queued still returns true, since those downloads are
            	// already running.
            	Log.e(TAG, e.toString());
            	// False when the database itself could not be had: nothing was queued then.
            	return binaryCount > 0;
            }	
            return true;
        }

		/**
		 * This method starts n parallel download tasks
		 */
		private void startInitialDownloads() {
			// Starts min(4, queue size) tasks from the head of the queue. Example: with 10 queued,
			// 4 start and 6 remain, and each completion then starts one more.
			int numberOfInitialDownloadTasks = 4;
			if (mFileDownloaderTasks.size() < numberOfInitialDownloadTasks) 
				numberOfInitialDownloadTasks = mFileDownloaderTasks.size();
			for (int i = 0; i < numberOfInitialDownloadTasks; i++) {
				FileDownloaderTask dlt = mFileDownloaderTasks.remove(0);
				// executeAsyncTask puts each task on the thread pool, so the started tasks run in
				// parallel.
				DNatureActivity.executeAsyncTask(dlt);
			}
		}
        
        /**
         * Runs after the database copy, possibly while images are still downloading. It clears the
         * failed flag and calls resetDatabase on the in-process content provider; any exception
         * there is ignored.
         */
        @Override
        protected void onPostExecute(Boolean result) {
        	//Reset the db by getting the ContentProvider and call reset() on it
        	ConfigHelper.setConfiguration(DNatureActivity.this, CONFIG_LAST_UPDATE_FAILED, Boolean.toString(false));
        	try {
        		ContentResolver cr = DNatureActivity.this.getContentResolver();
        		ContentProviderClient provClient = cr.acquireContentProviderClient(
        				DNatureActivity.this.getString(R.string.dnature_content_provider_auth));
        		NatureContentProvider cp = (NatureContentProvider)provClient.getLocalContentProvider();
        		cp.resetDatabase();
        		provClient.release();
        	} catch (Exception ex) {}
        	// There are three outcomes. With no images to fetch, the download finishes now. A
        	// failed database step shows the no-database dialog. Otherwise the image callbacks
        	// finish the job through onProgressUpdate.
        	if (noImages) {
        		closeAndLoad();
        	} else if (!result) {
        		// The download dialog and the lock go, and the user is told that the content could
        		// not be had, as when there is no connection.
        		DialogHelper.DismissDialog(mAlertDialog);
        		wl.release();
        		// Passing false for both the file and the connection forces the no-database
        		// dialog, whose OK button finishes the activity.
        		startIfDbIsAvailable(false, false, false);
        	}
        }
        
        private void closeAndLoad() {
    		// Storing the version string marks this server version as installed, so the next start
    		// finds the strings equal and skips the update dialog.
    		ConfigHelper.setConfiguration(DNatureActivity.this, "LastDBUpdateString", currentVersionString);
            DialogHelper.DismissDialog(mAlertDialog);
            // Guarded because closeAndLoad can be reached more than once, through the restart
            // runnable and the last completion, and releasing a lock that is not held throws.
            if(wl.isHeld()){
            	wl.release();
            }
            // As after "No": the map loads, or in AR-only mode the AR view opens.
            if (!isArOnly)
            	readyToGo(true);
            else
            	startArView();
        }

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			// The single value is PROGRESS_TYPE_NO_IMAGES or PROGRESS_TYPE_IMAGE_DOWNLOADED; any
			// other value is ignored.
			int downloadType = values[0];
			
			switch (downloadType) {
			case PROGRESS_TYPE_NO_IMAGES:
				closeAndLoad();
				break;
			case PROGRESS_TYPE_IMAGE_DOWNLOADED:
				downloadedImages++;				
				mProgressBar.setIndeterminate(false);
				// Integer percentage; example: 3 of 8 done gives 300 / 8 = 37, shown as "37% -
				// (3/8)". binaryCount is above 0 here because at least one download was queued.
				int progress = (downloadedImages * 100) / binaryCount;
				mProgressBar.setProgress(progress);
				mProgressTextView.setText(progress + "% - (" + downloadedImages + "/" + binaryCount + ")");

				//Get a new downloadtask if there any left in the queue
				if(mFileDownloaderTasks.size() > 0) {
					// Each completion starts one queued task in its place.
					FileDownloaderTask dlt = mFileDownloaderTasks.remove(0);
					DNatureActivity.executeAsyncTask(dlt);
				} 
				else {
					// Finishes once the queue is empty and the count has reached the total.
					if (downloadedImages >= binaryCount) {
						closeAndLoad();
					}
				}
				break;
			}
		}

		@Override
		public void fileDownloaded(File downloadedFile) {
			//Send feedback to the progress dialog
			publishProgress(PROGRESS_TYPE_IMAGE_DOWNLOADED);
			//This callback indicates there was progress - remove the possible scheduled callback for restarting downloads.
			mReStartHandler.removeCallbacks(mReStartRunnable);
		}

		@Override
		public void fileNotDownloaded(String error, File downloadedFile, 
				FileDownloaderTask fileDownloadTask) {
			
			//Remove the possible scheduled callback for restarting downloads.
			mReStartHandler.removeCallbacks(mReStartRunnable);
			//Reschedule the callback
			mReStartHandler.postDelayed(mReStartRunnable, 5000);
			
			if (fileDownloadTask != null) {
				int retryCount = fileDownloadTask.getRetryCount();
				Log.e("FileDownload", "Download failed. Trying again. Retry count: " + retryCount);
				mFileDownloaderTasks.add(fileDownloadTask);
			} else {
				ConfigHelper.setConfiguration(context, CONFIG_LAST_UPDATE_FAILED, Boolean.toString(true));
				Log.e("FileDownload", "Max retry count reached. Download failed with error: " + error);
			}
		}
    } 
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The drawer toggle consumes the home button press that opens and closes the drawer; other
	 * items go to the base class.
	 */
	@Override
    public boolean  onOptionsItemSelected(MenuItem item) {
       if(mDrawerToggle.onOptionsItemSelected(item)){
            return true;
       }
       
       return super.onOptionsItemSelected(item);      
	}
	
	/**
	 * Start the ar-activity
	 */
	private void startArView(){
		// Collects the ids of the layers marked default-selected and hands them to the AR screen.
		// A failed query is logged, and the AR screen opens with the layers read so far.
		ArrayList<Layer> layers = new ArrayList<Layer>();
		try{
		
		NatureContentProviderHelper mHelper = new NatureContentProviderHelper(getApplicationContext());

		// Sync ALL LAYERS
		Uri layerUri = mHelper.LAYERS;
		String[] projection = mHelper.LAYERS_PROJECTION;

		Cursor c = getApplicationContext().getContentResolver().query(
				layerUri, projection, null, null, null);

		while (c.moveToNext()) {

			Layer layer = Layer.fromDb(c);

			if (layer != null && layer.isDefaultSelected())
				layers.add(layer);
		}
		c.close();
		}catch(Exception ex){
			Log.e("EXCEPTION AR I MOELLEN GETTING LAYERS", "Message: "+ex.getMessage());
		}
		
		Intent arView;
		// A boolean resource chooses between the two AR screens.
		if (getResources().getBoolean(R.bool.UsePanicAr)) {
			// Use PanicAr
			arView = new Intent(getApplicationContext(), CameraActivity.class);
		} else {
			// Draw views in OpenGl
			arView= new Intent(getApplicationContext(), ArActivity.class);
		}

		
		ArrayList<Integer> LayerList = new ArrayList<Integer>();
		
		//Give layers to activity
		for (Layer layer : layers) {
			LayerList.add(layer.getId());
			Log.e("LAYER-ID",""+layer.getId());
		}
				
		// The ids travel as an integer list extra under IntentArgs.LAYERLIST.
		arView.putIntegerArrayListExtra(IntentArgs.LAYERLIST, LayerList);
		startActivity(arView);
		
		// This activity finishes, so leaving the AR screen does not return to the blank start
		// screen.
		finish();
		}
	

	/**
	 * The package counts as installed when the package manager returns a launch intent for it;
	 * null or an exception both mean not installed.
	 */
	private boolean is112Installed() {
		boolean is112 = false;
		
		PackageManager pm = getPackageManager();
		//if null, package is not installed
		try {
			Intent intent = pm.getLaunchIntentForPackage(APP_112_PACKAGENAME);
			
			if (intent != null){
				is112 = true;
			}else {
				is112 = false;
			}
			
		} catch (Exception e) {
			is112 = false;
		}
		
		return is112;
	}
	
	
	/**
	 * Starts the app named by APP_112_PACKAGENAME, falling back to its store listing when it is
	 * not installed or cannot be started.
	 */
	public void launch112app() {
		Intent launchApp = null;
		
		if (is112Installed()){
			try {
				launchApp = getPackageManager().getLaunchIntentForPackage(APP_112_PACKAGENAME);
			} catch (Exception ex) {		
				launchApp = get112GooglePlayIntent();	
			}
		}
		else {
			launchApp = get112GooglePlayIntent();
		}
		
		try {
			startActivity(launchApp);	

		} catch (Exception ex) {
			startActivity(get112GooglePlayIntent());
		}		
	}
	
	public Intent get112GooglePlayIntent() {
		Intent marketString = new Intent(Intent.ACTION_VIEW);
		// The market: scheme asks an installed store app to show the package's page.
		marketString.setData(Uri.parse("market://details?id="+APP_112_PACKAGENAME));
		
		return marketString;
	}
	
	/**
	 * Rebuilds the shared map downloader from the map overlay rows. Only with true does it also
	 * make the map fragment load. The update dialog's "No" button and closeAndLoad pass true,
	 * while the version check passes false and calls Init itself.
	 */
	public void readyToGo(Boolean callMapFragment) {
		ArrayList<MapInformation> mapInformationList = new ArrayList<MapInformation>();
		
		Uri mapOverlayUri = mHelper.MAPOVERLAYS;
		ContentResolver cr = getContentResolver();
		
		Cursor c = cr.query(mapOverlayUri, null, null, null, null);
		
		try {
			while (c.moveToNext()) {
				MapInformation mi = MapInformation.fromDb(c, true);
				mapInformationList.add(mi);
			}	
			
			c.close();
		} catch (Exception ex) {}
		
		// This replaces the shared static downloader on every call. A failed cursor read gives it
		// a partial or empty list. The overlays the previous one drew go with it.
		if (mapDownloader != null) mapDownloader.removeMapOverlays();
		mapDownloader =  new MapDownloader(this, mapInformationList);
		
		if (callMapFragment && mGoogleMapFragment != null) {
			/*
			 * This checks is made so the fragment does not load the markers into the map before a 
			 * database version check has finished - and perhaps updated the database, so
			 * the most recent POIs and their attributes are shown.
			 */
			mGoogleMapFragment.Init(true, true);
		}
	}
	
	/**
	 * Shows a dialog that lets the user choose a layer role profile.
	 * @param includeNeutralButton whether to show the "don't show again" button
	 */
	public void presentRoleChooser(boolean includeNeutralButton) {
		//First get the role ids to choose from
		final ArrayList<LayerRole> roles = new ArrayList<LayerRole>();
		// Roles come from the layer role URI; when there are none, no dialog is shown.
		Uri layerUri = mHelper.LAYERROLE;
		Cursor c = getContentResolver().query(
				layerUri, null, null, null, null);

		while (c.moveToNext()) {
			roles.add(LayerRole.fromDb(c, mHelper));
		}
		c.close();
		
		if (!roles.isEmpty()){
			final DialogInterface.OnClickListener profileChooserListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The chosen role's id is saved under CONFIG_PROFILE_ID and the map is told to
					// apply the new profile.
					ConfigHelper.setConfiguration(DNatureActivity.this, DNatureActivity.CONFIG_PROFILE_ID, ""+roles.get(which).getId());
					mGoogleMapFragment.profileChanged();
				}
			};
			
			// On every getView the role's icon is decoded from its image file, scaled to a square
			// of togglebuttonSize pixels and placed left of the text. A row without a decodable
			// icon keeps the default typeface as well.
			ArrayAdapter<LayerRole> adapter = new ArrayAdapter<LayerRole>(this, android.R.layout.simple_list_item_1,android.R.id.text1, roles){
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView newView = (TextView)super.getView(position, convertView, parent);
					
					// Set icon to layer
					
					Bitmap bm = BitmapFactory.decodeFile(ContentHelper.getImagePathById(DNatureActivity.this, roles.get(position).getIconImageId()));
					if (bm != null) {
						//TODO: Place this block somewhere so that it does not run every time a view is (re)drawn
						
						int size = getResources().getDimensionPixelSize(R.dimen.togglebuttonSize);
						
						bm = Bitmap.createScaledBitmap(bm, size, size, true);
						
						Drawable layerDrawable = new BitmapDrawable(getResources(), bm);
						
						//Set the font face
						newView.setTypeface(Typeface.createFromAsset(getAssets(), "font/Dosis-SemiBold.ttf"));
						
						newView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.drawablePadding));
						newView.setCompoundDrawablesWithIntrinsicBounds(layerDrawable, null, null, null);
					}				
					return newView;
				}
			};
			
			// Row 0 is preselected; "later" closes the dialog without saving anything.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.AlertDialogCustom))
						.setTitle(R.string.select_profile_header)
						.setSingleChoiceItems(adapter, 0, profileChooserListener)
						.setNegativeButton(R.string.later_string, null);
			// The don't-show button is added only when the caller asks for it; it saves the flag
			// and picks no profile.
			if (includeNeutralButton) {
				builder.setNeutralButton(R.string.don_t_show_again,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ConfigHelper.setConfiguration(DNatureActivity.this, CONFIG_DONTSHOW_PROFILE, Boolean.toString(true));
							}
						});
			}
			
			if(!isFinishing()) {
				Dialog dialog = builder.show();
				//Get the divider in the dialog
				int divierId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				View divider = dialog.findViewById(divierId);
				if (divider != null) {
					divider.setBackgroundColor(getResources().getColor(R.color.lightblue_fill));
				}
			}
		}
	}

	/**
	 * From Honeycomb on, execute() runs tasks one at a time on a single background thread, so the
	 * thread pool executor is used to let several tasks run in parallel. Older releases already
	 * ran execute() tasks in parallel.
	 */
	@SuppressLint("NewApi")
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
		            params);
			} else {
				asyncTask.execute(params);
			}
	}

}
