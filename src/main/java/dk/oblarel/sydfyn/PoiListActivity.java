/*
 * Shows points of interest and route start points, chosen by the layer and route category ids in
 * the launching intent, ordered by distance from the device. LoadPoisTask queries the content
 * provider off the UI thread, fills mPois and sorts it once, then installs a PoiListAdapter over
 * that same list. A bound sensor service posts location messages to a Handler. When the device has
 * moved past a configured threshold, SortPois refills mPois in nearest-first order and notifies
 * the adapter. Rows look up their layer, route and category through queries while being drawn, and
 * taps open POI or route details.
 */
package dk.oblarel.sydfyn;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;
import dk.oblarel.toolbox.helpers.DialogHelper;

import helpers.ContentHelper;
import helpers.SensorHelper;
import helpers.SensorServiceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import models.DNatureListItem;
import models.Layer;
import models.Poi;
import models.Route;
import models.RouteCategory;
import models.RouteStartPoint;

public class PoiListActivity extends DNatureBaseListActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "Nature/PoiListActivity";

	/**
	 * Assigned once by LoadPoisTask and then handed to the adapter as the same object, so later
	 * sorts must refill this list with clear and addAll rather than replace it, keeping adapter
	 * rows and click positions in step.
	 */
	private ArrayList<DNatureListItem> mPois;
	private PoiListAdapter mAdapter = null;
	private NatureContentProviderHelper mNatureContentProviderHelper = null;
	/**
	 * Latest fix from the sensor service; stays null until the first message arrives, and until
	 * then SortPois leaves the list in query order.
	 */
	private Location mCurrentLocation = null;
	/**
	 * Fix at which the list was last re-sorted; each new fix is measured against it to decide
	 * whether to sort again.
	 */
	private Location mLastLocation = null;
	private SensorServiceConnection mSensorServiceConnection;

	/**
	 * Cached child views of a POI row, stored as the row view's tag; getView tells a reusable POI
	 * row from a route row by the tag's class.
	 */
	static class PoiViewHolder {
		public TextView tvPoiName;
		public TextView tvDistance;
		public ImageView ivPoiIcon;
		public ImageView ivCellBg;
	}

	static class RouteViewHolder {
		public TextView tvRouteName;
		public TextView tvRouteTypeWithLength;
		public TextView tvDistance;
		public ImageView ivRouteIcon;
		public ImageView ivCellBg;

	}

	/** Handles a location update sent by the sensor service. */
	private void LocationUpdate(Bundle b) {
		// The bundle is the data of a message handled on the main thread, so this method and the
		// task it starts both begin there.
		Location location = b.getParcelable(SensorService.ClientData.LOCATION);
		Log.d("Nature/PoiListActivity",
				"List Location updated:" + location.toString());
		mCurrentLocation = location;
		// The first fix always sorts because no reference exists yet. If the threshold resource
		// were 50, a fix 30 m from mLastLocation would leave the list alone, while one 60 m away
		// would re-sort it.
		if (mLastLocation == null
				|| mLastLocation.distanceTo(mCurrentLocation) > getResources()
						.getInteger(
								R.integer.poi_list_distance_treshold_in_meters)) {

			// The reference moves only when a sort happens, so several small steps add up: three
			// 20 m steps in a straight line pass a 50 m threshold on the third.
			mLastLocation = location;
			// Update list if moved more than the threshold
			UpdateMyLocation();

		}
	}

	private void UpdateMyLocation() {
		Log.d("Nature/PoiListActivity", "List location updated.");
		// Each call starts a new task without waiting for one already running.
		new SortPois().execute();
	}

	/**
	 * On child activity result
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When route details ends with this result code, the result is passed on to this
		// activity's own caller and the list closes, so the result travels one level further up.
		if (requestCode == DNatureActivity.ROUTE_DETAILS_REQUESTCODE
				&& resultCode == DNatureActivity.ROUTE_DETAILS_RESULTCODE) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Covers only the synchronous setup in onCreate and is dismissed at its end; LoadPoisTask
		// shows its own dialog while the data loads.
		ProgressDialog pd = ContentHelper.showStandardProgressDialog(this);
		setContentView(R.layout.poi_list);
		mNatureContentProviderHelper = new NatureContentProviderHelper(this);

		Intent intent = getIntent();
		// The intent goes to the task, which reads the layer id list and route category id list
		// from its extras.
		new LoadPoisTask().execute(intent);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);

		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						// The position indexes mPois, the same list the adapter draws, so a tap
						// resolves to the row the user sees; items of any other type are ignored.
						DNatureListItem item = mPois.get(position);
				        switch (item.getType()) {
				            case DNatureListItem.TYPE_POI:
								ContentHelper.openPoiDetails(PoiListActivity.this,
										item.getId());
				                    break;
				            case DNatureListItem.TYPE_ROUTESTART:
								// The cast holds because LoadPoisTask adds only RouteStartPoint
								// objects as start-point items.
								RouteStartPoint routeStartPoint = (RouteStartPoint) item;
								ContentHelper.openRouteDetails(PoiListActivity.this,
										routeStartPoint.getRouteId(),
										routeStartPoint.getId());
				                    break;
				        }
					}
				});

		// Receives location updates from the gps service
		Messenger messenger = new Messenger(new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SensorService.MSG_CLIENT_LOC_UPDATE:
					LocationUpdate(msg.getData());
					break;
				default:
					super.handleMessage(msg);
				}
			}
		});
		// Created once here; onResume binds it and onPause unbinds it, so location messages arrive
		// only while the activity is in the foreground.
		mSensorServiceConnection = SensorHelper
				.createGpsServiceConnection(messenger, new SensorSelector());
		DialogHelper.DismissDialog(pd);
	}

	@Override
	public void onResume() {
		super.onResume();
		SensorHelper.bind(this, mSensorServiceConnection);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unbind from the service
		SensorHelper.disconnect(mSensorServiceConnection);
		SensorHelper.unBind(this, mSensorServiceConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnBool;

		switch (item.getItemId()) {
		// The action bar's up button behaves like the back key.
		case android.R.id.home:
			this.onBackPressed();
			returnBool = true;
			break;
		default:
			returnBool = super.onOptionsItemSelected(item);
			break;
		}
		return returnBool;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Appends the route id as a path segment, reads the first row of the result and closes the
	 * cursor. It runs on the calling thread, which for getView is the main thread, once per drawn
	 * route row.
	 */
	private Route getRouteFromId(int routeId) {
		Uri uri = mNatureContentProviderHelper.GETROUTEBYROUTEID
				.buildUpon().appendPath(Integer.toString(routeId)).build();
		Cursor c = getContentResolver().query(uri,
				mNatureContentProviderHelper.GETROUTEBYROUTEID_PROJECTION,
				null, null, null);
		c.moveToFirst();
		Route mRoute = Route.fromDb(c);
		c.close();
		return mRoute;
	}

	/**
	 * Same lookup pattern as getRouteFromId, keyed by route category id.
	 */
	private RouteCategory getRouteCategoryFromId(int routeCategoryId) {
		Uri uri = mNatureContentProviderHelper.GETROUTECATEGORYBYROUTECATEGORYID
				.buildUpon().appendPath(Integer.toString(routeCategoryId))
				.build();
		Cursor c = getContentResolver()
				.query(uri,
						mNatureContentProviderHelper.GETROUTECATEGORYBYROUTECATEGORYID_PROJECTION,
						null, null, null);
		c.moveToFirst();
		RouteCategory mRouteCategory = RouteCategory.fromDb(c);
		c.close();
		return mRouteCategory;
	}

	/**
	 * Get the layer fields from the layerId
	 * 
	 * @param id
	 * @return layer
	 */
	private Layer getLayerFromLayerId(final int id) {
		// Same lookup pattern, keyed by layer id; getView calls it for every POI row it draws.
		Uri uri = mNatureContentProviderHelper.LAYERBYID.buildUpon()
				.appendPath(Integer.toString(id)).build();
		Cursor c = getContentResolver().query(uri,
				mNatureContentProviderHelper.LAYERBYID_PROJECTION, null, null,
				null);
		c.moveToFirst();
		Layer l = Layer.fromDb(c);
		c.close();
		return l;
	}

	/**
	 * Sets each item's distance from mCurrentLocation and sorts a copy of mPois, which
	 * onPostExecute puts in its place, so that the rows and the click handler never read a list
	 * being sorted. If there is no location or no list yet, it only notifies the adapter.
	 * LoadPoisTask, before anything shows the list, calls doInBackground and onPostExecute
	 * directly.
	 */
	private class SortPois extends AsyncTask<Void, Void, Void> {
		private ArrayList<DNatureListItem> mSorted;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... arg0) {

			// With no fix or no list, mSorted stays null and onPostExecute only notifies the
			// adapter.
			if (mCurrentLocation != null && mPois != null) {
				mSorted = new ArrayList<DNatureListItem>(mPois);
				for (DNatureListItem item : mSorted) {
					// Distances are written into the item objects, which the copy shares with
					// mPois, so rows read the new values even before the copy replaces the list.
					item.setDistance(mCurrentLocation.distanceTo(item.getLocation()));
				}
				// Ascending distance puts the nearest item first; Collections.sort is stable, so
				// items at equal distance keep their previous order.
				Collections.sort(mSorted, new Comparator<DNatureListItem>() {
					@Override
					public int compare(DNatureListItem lhs, DNatureListItem rhs) {
						return Double.compare(lhs.getDistance(), rhs.getDistance());
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mSorted != null) {
				mPois.clear();
				mPois.addAll(mSorted);
			}
			// The adapter is still null until LoadPoisTask has finished, so an early fix only
			// reorders the data.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The PoiListAdapter
	 */
	class PoiListAdapter extends BaseAdapter {

		/**
		 * Holds the activity's mPois list by reference, so a refill followed by
		 * notifyDataSetChanged redraws the rows in the new order.
		 */
		private List<DNatureListItem> mPois = null;

		public PoiListAdapter(Context context, int textViewResourceId,
				List<DNatureListItem> objects) {
			mPois = objects;
		}

		@Override
		public int getCount() {
			return mPois.size();
		}

		@Override
		public DNatureListItem getItem(int index) {
			return mPois.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			return getItem(arg0).getId();
		}

		@Override
		public int getItemViewType(int pos) {
			// Android expects view types from 0 to getViewTypeCount() minus one, so TYPE_POI and
			// TYPE_ROUTESTART must fall in that range.
			DNatureListItem item = getItem(pos);
			return item.getType();

		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// First get the item from this position
			DNatureListItem item = getItem(position);

			// A recycled view is reused only when its tag holds the matching holder class;
			// otherwise a new row of the needed layout is inflated.
			if (getItemViewType(position) == DNatureListItem.TYPE_POI) {
				// Initialize a variable for the cell layout

				PoiViewHolder viewHolder;
				// Check if the cell exists and if it does use this

				if (v != null && v.getTag().getClass() == PoiViewHolder.class) {
					viewHolder = (PoiViewHolder) v.getTag();
				} else {
					LayoutInflater li = (LayoutInflater) PoiListActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = li.inflate(R.layout.poi_list_item, null);

					// Create a ViewHolder and store references to the children
					// views
					viewHolder = new PoiViewHolder();
					viewHolder.tvPoiName = (TextView) v
							.findViewById(R.id.listPoiItemNameTextView);
					viewHolder.tvDistance = (TextView) v
							.findViewById(R.id.listPoiItemDistanceTextView);
					viewHolder.ivPoiIcon = (ImageView) v
							.findViewById(R.id.listPoiItemIconImage);
					viewHolder.ivCellBg = (ImageView) v
							.findViewById(R.id.listPoiItemBgImage);

					// The font and white text colour are applied only when a row is created;
					// recycled rows keep them.
					ArrayList<TextView> textViews = new ArrayList<>();
					textViews.add(viewHolder.tvPoiName);
					textViews.add(viewHolder.tvDistance);
					for (TextView tv : textViews) {
						tv.setTypeface(Typeface.createFromAsset(
								getApplicationContext().getAssets(),
								"font/Dosis-SemiBold.ttf"));
						tv.setTextColor(Color.WHITE);
					}
					v.setTag(viewHolder);
				}
				viewHolder.tvPoiName.setText(mNatureContentProviderHelper
						.getLocalizedStringById(item
								.getTitleTextId(PoiListActivity.this)));
				// A distance of zero or less shows as empty text rather than a formatted length.
				if (item.getDistance() > 0) {
					viewHolder.tvDistance.setText(ContentHelper
							.formatDist((item.getDistance())));
				} else {
					viewHolder.tvDistance.setText("");
				}

				// Maintain icon images

				Layer l = getLayerFromLayerId(item.getLayerId());
				// The icon is the layer's enabled toggle image. Only positive ids are loaded, as
				// file URIs built from ContentHelper's path, through ImageLoader.
				final int iconImageId = l.getToggleButtonEnabledImageId();
				if (iconImageId > 0) {
					ImageLoader.getInstance().displayImage(
							"file://"
									+ ContentHelper.getImagePathById(
											PoiListActivity.this, iconImageId),
							viewHolder.ivPoiIcon);

				} else {
					Log.d("Nature/PoiListActivity", "iconImageId: "
							+ iconImageId + " for layer: " + l.getId());
				}

				// Update bg-images
				final int bgImageId = item.getBackgroundImageIdForListView();
				// The background comes from the item itself, loaded the same way as the icon.
				if (bgImageId > 0) {
					ImageLoader.getInstance().displayImage(
							"file://"
									+ ContentHelper.getImagePathById(
											PoiListActivity.this, bgImageId),
							viewHolder.ivCellBg);

				} else {
					Log.d("Nature/PoiListActivity", "bgImageId: " + bgImageId
							+ " for item: " + item.getId());
				}

			} else if (getItemViewType(position) == DNatureListItem.TYPE_ROUTESTART) {
				RouteViewHolder viewHolder;
				if (v != null && v.getTag().getClass() == RouteViewHolder.class) {
					viewHolder = (RouteViewHolder) v.getTag();
				} else {
					LayoutInflater li = (LayoutInflater) PoiListActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = li.inflate(R.layout.route_list_item, null);

					// Create a ViewHolder and store references to the children
					// views
					viewHolder = new RouteViewHolder();
					viewHolder.tvRouteName = (TextView) v
							.findViewById(R.id.listRouteItemNameTextView);
					viewHolder.tvRouteTypeWithLength = (TextView) v
							.findViewById(R.id.listRouteTypeAndDistanceTextView);
					viewHolder.tvDistance = (TextView) v
							.findViewById(R.id.listRouteItemDistanceTextView);
					viewHolder.ivRouteIcon = (ImageView) v
							.findViewById(R.id.listRouteItemIconImage);
					viewHolder.ivCellBg = (ImageView) v
							.findViewById(R.id.listRouteItemBgImage);

					ArrayList<TextView> textViews = new ArrayList<>();
					textViews.add(viewHolder.tvRouteName);
					textViews.add(viewHolder.tvDistance);
					textViews.add(viewHolder.tvRouteTypeWithLength);
					for (TextView tv : textViews) {
						tv.setTypeface(Typeface.createFromAsset(
								getApplicationContext().getAssets(),
								"font/Dosis-SemiBold.ttf"));
						tv.setTextColor(Color.WHITE);
					}
					v.setTag(viewHolder);
				}

				// The parent id is used as the route id, and the route's category is fetched next,
				// so each route row costs two queries.
				Route mRoute = getRouteFromId(item.getParentId());
				RouteCategory mRouteCategory = getRouteCategoryFromId(mRoute
						.getCategoryId());
				String routeLength = ContentHelper.formatDist((mRoute.getDistance()));
				String routeType = mNatureContentProviderHelper.getLocalizedStringById(mRouteCategory.getNameTextId());

				viewHolder.tvRouteName.setText(mNatureContentProviderHelper
						.getLocalizedStringById(item
								.getTitleTextId(PoiListActivity.this)));
				// Produces text such as "category name: 3.2 km", joining the localized category
				// name and the formatted route length.
				viewHolder.tvRouteTypeWithLength.setText(routeType + ": "
						+ routeLength);

				if (item.getDistance() > 0) {
					viewHolder.tvDistance.setText(ContentHelper
							.formatDist((item.getDistance())));
				} else {
					viewHolder.tvDistance.setText("");
				}

				// Maintain icon images

				int iconImageId = mRouteCategory
						.getToggleButtonEnabledImageId();
				if (iconImageId > 0) {
					ImageLoader.getInstance().displayImage(
							"file://"
									+ ContentHelper.getImagePathById(
											PoiListActivity.this, iconImageId),
							viewHolder.ivRouteIcon);

				} else {
					Log.d("Nature/PoiListActivity", "iconImageId: "
							+ iconImageId + " for routecategory: "
							+ mRouteCategory.getId());
				}
				
				int bgImageId;
				// The route's own image wins; a route image id of 0 falls back to the category
				// background.
				if (mRoute.getImageId() > 0) {
					bgImageId = mRoute.getImageId();
				} else {
					bgImageId = mRouteCategory.getBackgroundImageId();
				}
				
				if (bgImageId > 0) {
					ImageLoader.getInstance().displayImage(
							"file://"
									+ ContentHelper.getImagePathById(
											PoiListActivity.this, bgImageId),
							viewHolder.ivCellBg);

				} else {
					Log.d("Nature/PoiListActivity", "bgImageId: "
							+ bgImageId + " for routecategory: "
							+ mRouteCategory.getId());
				}

			}

			return v;
		}
	}

	/**
	 * Builds the list in doInBackground and creates the adapter in onPostExecute, so the ListView
	 * sees data only once the list is loaded and sorted.
	 */
	private class LoadPoisTask extends
			AsyncTask<Intent, Void, ArrayList<DNatureListItem>> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog pd;

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			// Progressdialog
			pd = ContentHelper.showStandardProgressDialog(PoiListActivity.this);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<DNatureListItem> doInBackground(Intent... arg0) {
			Intent intent = arg0[0];
			// Layer ids come from the IntentArgs key, while route category ids use a literal extra
			// name.
			ArrayList<Integer> selectedLayerIds = intent
					.getIntegerArrayListExtra(IntentArgs.LAYERLIST);
			ArrayList<Integer> selectedRouteCategoryIds = intent
					.getIntegerArrayListExtra("RouteCategoryIds");
			ArrayList<DNatureListItem> pois = new ArrayList<>();
			// All selected ids are encoded into a single URI, so one query returns the POIs of
			// every chosen layer.
			Uri uri = NatureContentProviderHelper.encodeListAsUriParameters(
					mNatureContentProviderHelper.POIFROMLAYERIDS,
					selectedLayerIds);
			Cursor c = getContentResolver().query(uri,
					mNatureContentProviderHelper.POIFROMLAYERIDS_PROJECTION,
					null, null, null);
			// A row that throws while being parsed is logged and skipped, and a POI marked hidden
			// is left out; the rest of the rows still load.
			while (c.moveToNext()) {
				try {
					Poi poi = new Poi();
					Poi.fromDb(poi, c);
					// hide poi if not visible
					if (!poi.isHiddenOnMapAndList()) {
						pois.add(poi);
					}
				} catch (Exception e) {
					Log.e("Nature/PoiListActivity", e.toString());
				}
			}
			c.close();

			// Get routes of the selected RouteCategories
			uri = NatureContentProviderHelper.encodeListAsUriParameters(
					mNatureContentProviderHelper.GETROUTESFROMCATEGORYIDS,
					selectedRouteCategoryIds);
			c = getContentResolver()
					.query(uri,
							mNatureContentProviderHelper.GETROUTESFROMCATEGORYIDS_PROJECTION,
							null, null, null);

			// Each route needs one more query for its start points, and each start point becomes a
			// list item: a route with three start points yields three rows.
			while (c.moveToNext()) {
				int routeId = c.getInt(c
						.getColumnIndex("Id"));
				// get routestartpoints:
				Uri routeStartpointUri = mNatureContentProviderHelper.GETROUTESTARTPOINTSFROMROUTEID
						.buildUpon().appendPath(Integer.toString(routeId))
						.build();
				Cursor routeStartPointC = getContentResolver()
						.query(routeStartpointUri,
								mNatureContentProviderHelper.GETROUTESTARTPOINTSFROMROUTEID_PROJECTION,
								null, null, null);
				while (routeStartPointC.moveToNext()) {
					RouteStartPoint routeStartPoint = new RouteStartPoint();
					RouteStartPoint.fromDb(routeStartPointC, routeStartPoint);
					pois.add(routeStartPoint);
				}
				routeStartPointC.close();
			}

			c.close(); 

			// mPois is set before sorting because SortPois reads the field. Calling doInBackground
			// and onPostExecute directly sorts on this worker thread before returning. If no
			// location has arrived yet, items keep query order: POIs, then start points. Any
			// exception is dropped, and the list is shown unsorted.
			mPois = pois;
			// Sort pois
			try {
				SortPois sort = new SortPois();
				sort.doInBackground(new Void[0]);
				sort.onPostExecute(null);
			} catch (Exception e) {

			}
			// The returned list is the same object as mPois; onPostExecute builds the adapter from
			// the field.
			return pois;
		}

		@Override
		protected void onPostExecute(ArrayList<DNatureListItem> result) {
			super.onPostExecute(result);
			// Built on the main thread after mPois has been filled and sorted, so the first draw
			// already shows the list in order.
			mAdapter = new PoiListAdapter(PoiListActivity.this, R.layout.poi_list_item, mPois);
			setListAdapter(mAdapter);
			DialogHelper.DismissDialog(pd);
		}
	}

}
