package dk.oblarel.mapdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polygon;
import com.androidmapsextensions.PolygonOptions;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.oblarel.mapdownloader.tileprovider.CombineTileProvider;
import dk.oblarel.mapdownloader.tileprovider.MbTilesProvider;
import dk.oblarel.mapdownloader.tileprovider.OnlineTileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Puts map overlays on a GoogleMap and opens MapsListActivity for downloads. As the camera
 * listener it shows, hides, resizes and clamps those overlays by zoom on every camera change.
 */
public class MapDownloader implements GoogleMap.OnCameraChangeListener {

	private final Activity mContext;
	/**
	 * The caller's list is stored as is, not copied. Later changes to it show up in every intent
	 * built from mMaps.
	 */
	private final ArrayList<MapInformation> mMaps;
	private final ArrayList<TileOverlay> mTileOverlays = new ArrayList<>();
	private final ArrayList<Polygon> mPolygonOverlays = new ArrayList<>();
	private final ArrayList<Marker> mMarkerOverlays = new ArrayList<>();
	private GoogleMap mMap;
	private Set<String> mDownloadedMapIds;
	private LatLngBounds mAllMapsLatLngBounds;
	private Polygon mMapPolygon;
	private Boolean mOnlineContentEnabled;
	private Boolean mAllowOverrideOfDownload;
	private Boolean mDownloadAllOffline;
	private Boolean mMapOverlaysEnabled = true;

	public static final String BROADCAST_MAP_REFRESH = "BROADCAST_MAP_REFRESH";

	public static final int MAP_DOWNLOADER_REQUESTCODE = 1467;
	
	public static final int RESULT_MAP_REFRESH = 100;
	public static final int RESULT_DO_NOTHING = 200;
	private final HashMap<Float, BitmapDescriptor> mMarkerIcons = new HashMap<>();
	private ClusteringSettings clusteringSettings;

	/**
	 * MapDownloader class. Based on MapInformation instances a download manager activity will be opened.
	 *
	 * @param context Context in which the activity will exist.
	 * @param maps ArrayList&lt;MapInformation&gt;
	 */
	public MapDownloader(Activity context, ArrayList<MapInformation> maps) {
		mMaps = maps;
		mContext = context;
		mAllowOverrideOfDownload = false;
		mOnlineContentEnabled = false;
		mDownloadAllOffline = false;
		initalize();
	}

	/**
	 * MapDownloader class. Based on MapInformation instances a download manager activity will be opened.
	 *
	 * @param context Context in which the activity will exist.
	 * @param maps ArrayList&lt;MapInformation&gt;
	 * @param onlineContentEnabled Enable download of online maps.
	 */
	public MapDownloader(Activity context, ArrayList<MapInformation> maps, boolean onlineContentEnabled) {
		mMaps = maps;
		mContext = context;
		mAllowOverrideOfDownload = false;
		mOnlineContentEnabled = onlineContentEnabled;
		mDownloadAllOffline = false;
		initalize();
	}

	/**
	 * MapDownloader class. Based on MapInformation instances a download manager activity will be
	 * opened. This constructor overrides the forced download of single maps.
	 *
	 * @param context Context in which the activity will exist.
	 * @param maps ArrayList&lt;MapInformation&gt;
	 * @param onlineContentEnabled Enable download of online maps.
	 * @param downloadAllOffline If true, the download manager is opened at once to download all maps.
	 */
	public MapDownloader(Activity context, ArrayList<MapInformation> maps, boolean onlineContentEnabled, boolean downloadAllOffline) {
		mMaps = maps;
		mContext = context;
		// Only this constructor sets the override. That turns off the per-map forced download in
		// initalize(); maps are then opened only if downloadAllOffline is true.
		mAllowOverrideOfDownload = true;
		mOnlineContentEnabled = onlineContentEnabled;
		mDownloadAllOffline = downloadAllOffline;
		initalize();
	}

	/**
	 * Private method to initialize MapDownloader. Based on ArrayList&lt;MapInformation&gt; maps.
	 * If the settings are true then it's possible to open MapsListActivity through this method.
	 *
	 */
	private void initalize() {
		// Below API 14 nothing is read, so mDownloadedMapIds stays null until setMapOverlays() or
		// refreshDownloadedMaps() runs.
		if (IsMinSDKValid()) {
			mDownloadedMapIds = MapsListActivity.readSharedPreferences(mContext);

			Log.d("MapDownloader", "mAllowOverrideOfDownload: " + mAllowOverrideOfDownload + " mOnlineContentEnabled: " + mOnlineContentEnabled + " mDownloadAllOffline: " + mDownloadAllOffline);
			if (mAllowOverrideOfDownload) {
				if (mDownloadAllOffline) {
					OpenDownloadManagerWithMapInformation(mMaps, true);
				}
			} else {
				//FORCEDOWNLOAD
				for (final MapInformation mapInformation : mMaps) {
					if (mapInformation.getForceDownload() && !mDownloadedMapIds.contains(mapInformation.getMapId())) {
						// No dialog or activity is started from an activity that is already
						// finishing.
						if (!mContext.isFinishing()) {
							if (mOnlineContentEnabled) {
								OpenDownloadManagerWithMapInformation(mapInformation, true);
							} else {
								// The dialog cannot be cancelled, so OK is the only way out and it
								// always opens the download.
								new AlertDialog.Builder(mContext)
									.setTitle(mapInformation.getName())
									.setCancelable(false)
									.setMessage(R.string.forcedownload_description)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											OpenDownloadManagerWithMapInformation(mapInformation, true);
										}
									}).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true if the device runs API level 14 or higher.
	 *
	 * @return boolean
	 */
	public static boolean IsMinSDKValid() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	/**
	 * Returns a LatLngBounds instance of all created maps bounds.
	 *
	 * @return LatLngBounds
	 */
	public LatLngBounds getMapBounds() {
		return mAllMapsLatLngBounds;
	}

	/**
	 * Get a specific map information based on the id of a map.
	 *
	 * @param mapId MapId of map you want to find.
	 * @return MapInformation
	 */
	public MapInformation getMapInformation(String mapId) {
		MapInformation mapInformation = null;
		// Ids are compared as integers, so "007" matches "7". A non-numeric id here or in any map
		// before the match throws NumberFormatException.
		final int nMapId = Integer.parseInt(mapId);

		for (int i = 0; mapInformation == null && i < mMaps.size(); i++) {
			final MapInformation information = mMaps.get(i);
			final int nMapInfoMapId = Integer.parseInt(information.getMapId());

			if (nMapInfoMapId == nMapId) {
				mapInformation = information;
			}
		}

		return mapInformation;
	}

	public Marker getNearestMarkerOverlay(double latitude, double longitude) {
		Marker foundMarker = null;
		// Start value in meters. A marker 1,000,000 km away or more is never picked. With no
		// markers the result is null.
		float lastMarkerDistance = 1000000000;

		for (Marker m : mMarkerOverlays) {
			float markerDistance = distFrom(m.getPosition().latitude, m.getPosition().longitude, latitude, longitude);

			if (markerDistance < lastMarkerDistance) {
				foundMarker = m;
				lastMarkerDistance = markerDistance;
			}
		}

		return foundMarker;
	}

	/**
	 * Haversine distance. The radius is in miles and is converted with 1609 m per mile, so the
	 * result is in meters. For example, a central angle c of 0.001 rad gives 3.96 miles, about
	 * 6370 m.
	 */
	public static float distFrom(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
		double earthRadius = 3958.75;
		double dLat = Math.toRadians(toLatitude-fromLatitude);
		double dLng = Math.toRadians(toLongitude-fromLongitude);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
			Math.cos(Math.toRadians(fromLatitude)) * Math.cos(Math.toRadians(toLatitude)) *
				Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double dist = earthRadius * c;

		int meterConversion = 1609;

		return Double.valueOf(dist * meterConversion).floatValue();
	}

	/**
	 * Opens the download manager with a specfic map selected.
	 * @param mapInfo MapInformation for a desired map. Used with intent.putExtra "SELECTEDMAP_INFORMATION_EXTRA" and MapsListActivity.
	 */
	public void OpenDownloadManagerWithMapInformation(MapInformation mapInfo, Boolean forceDownload) {
		// With no maps a toast is shown and no activity starts, whatever mapInfo is.
		if (mMaps.isEmpty()) {
			Toast.makeText(mContext, R.string.no_maps_available, Toast.LENGTH_SHORT).show();
		} else {
			final Intent intent = new Intent(mContext, MapsListActivity.class);
			intent.putParcelableArrayListExtra(MapsListActivity.MAPS_INFORMATION_EXTRA, mMaps);

			// A null mapInfo, as from OpenDownloadManager(), opens the plain list with no selected
			// map and no force flag.
			if (mapInfo != null) {
				intent.putExtra(MapsListActivity.SELECTEDMAP_INFORMATION_EXTRA, mapInfo);
				intent.putExtra(MapsListActivity.FORCEDOWNLOAD_EXTRA, forceDownload);
			}

			// The result comes back to the activity's onActivityResult under
			// MAP_DOWNLOADER_REQUESTCODE.
			mContext.startActivityForResult(intent, MAP_DOWNLOADER_REQUESTCODE);
		}
	}


	public void OpenDownloadManagerWithMapInformation(List<MapInformation> maps, Boolean forceDownload) {
		if (mMaps.isEmpty()) {
			Toast.makeText(mContext, R.string.no_maps_available, Toast.LENGTH_SHORT).show();
		} else {
			final Intent intent = new Intent(mContext, MapsListActivity.class);
			intent.putParcelableArrayListExtra(MapsListActivity.MAPS_INFORMATION_EXTRA, mMaps);
			// The flag marks this as the request for all maps, not for a single one.
			intent.putExtra(MapsListActivity.DOWNLOADED_ALL_MAPS, true);
			intent.putExtra(MapsListActivity.FORCEDOWNLOAD_EXTRA, forceDownload);

			mContext.startActivityForResult(intent, MAP_DOWNLOADER_REQUESTCODE);
		}
	}

	public void refreshDownloadedMaps() {
		mDownloadedMapIds = MapsListActivity.readSharedPreferences(mContext);
	}

	/**
	 * Opens the download manager with a specfic map selected.
	 * @param mapInfo MapInformation for a desired map. Used with intent.putExtra "SELECTEDMAP_INFORMATION_EXTRA" and MapsListActivity.
	 */
	public void OpenDownloadManagerWithMapInformation(MapInformation mapInfo) {
		OpenDownloadManagerWithMapInformation(mapInfo, false);
	}

	/**
	 * Opens the default download manager.
	 */
	public void OpenDownloadManager() {
		OpenDownloadManagerWithMapInformation(null);
	}

	/**
	 * Make the overlays for the supplied GoogleMap instance. Online maps and downloaded maps is reflected on map
	 * and not downloaded maps will be marked as a polygon on map. A marker with
	 * download info will be positioned in center of map polygon.
	 *
	 */
	public void setMapOverlays(GoogleMap map) {
		setMapOverlays(map, true, true);
	}

	/**
	 * Make the overlays for the supplied GoogleMap instance. Online maps and downloaded maps is reflected on map
	 * and not downloaded maps will be marked as a polygon on map. A marker with
	 * download info will be positioned in center of map polygon.
	 *
	 */
	public void setMapOverlays(GoogleMap map, boolean clusteringEnabled) {
		setMapOverlays(map, true, clusteringEnabled);
	}

	/**
	 * Make the overlays for the supplied GoogleMap instance. Online maps and downloaded maps is reflected on map
	 * and not downloaded maps will be marked as a polygon on map. A marker with
	 * download info will be positioned in center of map polygon.
	 *
	 */
	public void setMapOverlays(GoogleMap map, boolean enableMapDownload, boolean clusteringEnabled)	{
		setMapOverlays(map, enableMapDownload, clusteringEnabled, null);
	}

	/**
	 * Make the overlays for the supplied GoogleMap instance. Online maps and downloaded maps is reflected on map
	 * and not downloaded maps will be marked as a polygon on map. A marker with
	 * download info will be positioned in center of map polygon.
	 *
	 * @param enableMapDownload Set to false if marker and polygon info of available map downloads should NOT be
	 *                          added as an overlay. Default is true.
	 */
	@SuppressWarnings("deprecation")
	public void setMapOverlays(GoogleMap map, boolean enableMapDownload, boolean clusteringEnabled, String clusterIconPath) {
		if (map != null) {
			// Preferences are read again so downloads finished since construction are drawn as
			// downloaded.
			mDownloadedMapIds = MapsListActivity.readSharedPreferences(mContext);
			mMap = map;
			
			if (clusteringEnabled) {
				int clustering_minMarkersCount = mContext.getResources().getInteger(R.integer.clustering_minMarkersCount);
				
				clusteringSettings = new ClusteringSettings()
						.enabled(clusteringEnabled)
						.minMarkersCount(clustering_minMarkersCount)
						.clusterSize(mContext.getResources().getDimension(R.dimen.ame_default_radius_size))
						.addMarkersDynamically(true)
						.clusterOptionsProvider(
								new CultureRunClusterOptionsProvider(mContext.getResources(), clusterIconPath));
				
				mMap.setClustering(clusteringSettings);
			}
			
			// The listener is set even when no overlays get built below, so the zoom limits still
			// apply.
			map.setOnCameraChangeListener(this);

			if (IsMinSDKValid() && mMaps.size() > 0) {
				final LatLngBounds.Builder allMapsLatLngBoundsBuilder = new LatLngBounds.Builder();

				// Overlays are appended to the tracking lists. Call removeMapOverlays() before
				// rebuilding, or the earlier ones stay on the map and in the lists.
				for (final MapInformation mapInfo : mMaps) {
					if (mapInfo.isOnline() && ! mDownloadedMapIds.contains(mapInfo.getMapId())) {
						TileOverlayOptions onlineTileOptions = new TileOverlayOptions();
						onlineTileOptions.fadeIn(true);
						// zIndex 1 puts online tiles under the downloaded tiles at 100. Online
						// tiles are only added for maps that are not downloaded.
						onlineTileOptions.tileProvider(new OnlineTileProvider(mapInfo.getOnlineUrl())).zIndex(1);

						TileOverlay onlineTileoverlay = map.addTileOverlay(onlineTileOptions);
						mTileOverlays.add(onlineTileoverlay);
					}

					if (mapInfo.isDownloadable() && ! mDownloadedMapIds.contains(mapInfo.getMapId()) && enableMapDownload &&
							mapInfo.getAreaPoints() != null && ! mapInfo.getAreaPoints().isEmpty()) {
						final Polygon polygon =
							map.addPolygon(new PolygonOptions()
								.addAll(mapInfo.getAreaPoints())
								.zIndex(100f)
								.strokeColor(mContext.getResources().getColor(R.color.map_polygon_stroke_color))
								.strokeWidth(mContext.getResources().getInteger(R.integer.map_polygon_border_stroke_width))
								.fillColor(mContext.getResources()
									.getColor(R.color.map_not_downloaded_polygon_fill_color)));

						mPolygonOverlays.add(polygon);

						// Get the center of map polygon.
						final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

						for (final LatLng latLng : mapInfo.getAreaPoints()) {
							boundsBuilder.include(latLng);
							allMapsLatLngBoundsBuilder.include(latLng);
						}

						final LatLng center = boundsBuilder.build().getCenter();

						final Marker marker =
							map.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_download))
								.position(center)
								// -1: the download marker is not clustered
								.clusterGroup(-1)
								.flat(true)
								.data(mapInfo)
								.anchor(0.5f, 0.5f)
								.title(String.format(mContext.getResources().getString(R.string.map_download_text), mapInfo.getName()))
								.snippet(mapInfo.getSize() + " MB"));

						mMarkerOverlays.add(marker);
					}

					if (mDownloadedMapIds.contains(mapInfo.getMapId())) {
						// Only the last downloaded map's polygon is kept here. onCameraChange
						// recolors just that one.
						mMapPolygon = map.addPolygon(new PolygonOptions()
							.addAll(mapInfo.getAreaPoints())
							.strokeColor(mContext.getResources().getColor(R.color.map_polygon_stroke_color))
							.strokeWidth(mContext.getResources().getInteger(R.integer.map_polygon_border_stroke_width))
							.fillColor(mContext.getResources()
								.getColor(R.color.map_downloaded_polygon_fill_color)));

						mPolygonOverlays.add(mMapPolygon);

						final TileOverlayOptions tileOptions = new TileOverlayOptions();

						if (mapInfo.isMbTiles()) {
							//MBTILES --------------------

							MbTilesProvider provider = new MbTilesProvider(new File(mContext.getFilesDir(), mapInfo.getMapId() + ".mbtiles"));
							provider.getMaximumZoom();

							tileOptions
									.tileProvider(provider)
									.zIndex(100f);
							//MBTILES --------------------
						} else {
							tileOptions.fadeIn(true);
							tileOptions.tileProvider(new CombineTileProvider(mapInfo, mContext)).zIndex(100f);
						}

						// Include the downloaded map in the overall map bounds.
						for (final LatLng latLng : mapInfo.getAreaPoints()) {
							allMapsLatLngBoundsBuilder.include(latLng);
						}

						final TileOverlay tileOverlay = map.addTileOverlay(tileOptions);
						mTileOverlays.add(tileOverlay);
					}
				} // foreach

				// Fix the overall map bounds.
				try {
					mAllMapsLatLngBounds = allMapsLatLngBoundsBuilder.build();
				} catch (Exception e) {
					// Building fails when no points were included; fall back to empty bounds.
					final LatLng doh = new LatLng(0, 0);
					mAllMapsLatLngBounds = new LatLngBounds(doh, doh);
				}
			}
		} // GoogleMap
	}

	/**
	 * Remove the overlays from the GoogleMap instance it initially was added to. This method
	 * will remove all overlays (Polygons, TileOverlays and Markers)
	 *
	 */
	@SuppressWarnings("deprecation")
	public void removeMapOverlays() {
		for (final Polygon polygonOverlay : mPolygonOverlays) {
			polygonOverlay.remove();
		}

		mPolygonOverlays.clear();

		for (final TileOverlay tileOverlay : mTileOverlays) {
			tileOverlay.remove();
		}

		mTileOverlays.clear();

		for (final Marker marker : mMarkerOverlays) {
			marker.remove();
		}

		mMarkerOverlays.clear();
	}

	/**
	 * Returns a MapInformation instance of the not downloaded map that includes the provided
	 * LatLng instance.
	 *
	 * @param includeThis Position that must lie within the map bounds.
	 * @return MapInformation, or null if no not downloaded map includes the position
	 */
	public MapInformation getNotDownloadedMapInformationThatIncludesLatLng(LatLng includeThis) {
		for (final MapInformation map : mMaps) {
			if (! mDownloadedMapIds.contains(map.getMapId())) {
				final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

				// The test uses the bounding rectangle of the area points, not the polygon, so a
				// point in a corner outside the polygon still matches. A map with no area points
				// makes build() throw. The first match in list order wins.
				for (final LatLng latLng : map.getAreaPoints()) {
					boundsBuilder.include(latLng);
				}

				final LatLngBounds mapBounds = boundsBuilder.build();

				if (mapBounds.contains(includeThis)) {
					return map;
				}
			}
		}

		return null;
	}


	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public Boolean isMapOverlaysEnabled() {
		return mMapOverlaysEnabled;
	}

	public void setMapOverlaysEnabled(Boolean isMapOverlaysEnabled) {
		this.mMapOverlaysEnabled = isMapOverlaysEnabled;
	}
	
	public static double getScaleFactor(float zoom) {
		// Thresholds are strict. Zoom 12.0 gives 1.5 but 12.5 gives 1.6, and anything at or below
		// 6 gives 0.2.
		if (zoom > 14) {
			return 1.8;
		}  else if (zoom > 12) {
			return 1.6;
		} else if (zoom > 11) {
			return 1.5;
		} else if (zoom > 10) {
			return 1.4;
		} else if (zoom > 9) {
			return 1;
		} else if (zoom > 8) {
			return 0.9;
		} else if (zoom > 7) {
			return 0.5;
		} else if (zoom > 6) {
			return 0.3;
		}
		return 0.2;
	}
	
	public Bitmap scaleImageByScaleFactor(int resourceId, float zoom) {
		double scaleFactor = getScaleFactor(zoom);
		
		// 1. Initialize large Bitmap
		Bitmap myBitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);

		// 2. Resize bitmap by the zoom dependent scale factor
		try {
			// A factor that rounds a side to 0 px makes createScaledBitmap throw. For example, 3
			// px × 0.2 = 0.6 becomes 0. The unscaled bitmap is then returned.
			myBitmap = Bitmap.createScaledBitmap(myBitmap, (int)(myBitmap.getWidth()*scaleFactor), (int)(myBitmap.getHeight()*scaleFactor), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return myBitmap;
	}

	@Override
	public void onCameraChange(CameraPosition camPos) {
		int minZoomMarkerDisplay = mContext.getResources().getInteger(R.integer.min_zoom_marker_level);
		boolean resizeMarkerIconsByZoom = mContext.getResources().getBoolean(R.bool.resize_MarkerIcons_by_zoom);
		
		// A value of 0 or less for any of the zoom resources below turns that rule off.
		if (minZoomMarkerDisplay > 0) {
			float keyZoomLevel = (float)Math.floor(camPos.zoom);
			
			// Icons are cached per whole zoom level but scaled with the zoom of the first visit.
			// First reaching 12.3 caches factor 1.5 under 12.0, and 12.7 later reuses it even
			// though getScaleFactor(12.7) is 1.6.
			if (resizeMarkerIconsByZoom && !mMarkerIcons.containsKey(keyZoomLevel)) {				
				Bitmap myBitmap = scaleImageByScaleFactor(R.drawable.ic_download, camPos.zoom);
				BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(myBitmap);
				mMarkerIcons.put(keyZoomLevel, descriptor);
			}
			
			for (Marker m : mMarkerOverlays) {
				float maxZoomMarkerDisplay = 12;
				MapInformation mapInformation = (MapInformation)m.getData();

				if (mapInformation.isOnline()) {
					// Both bounds are exclusive. Online map markers only show strictly between the
					// minimum and zoom 12.
					m.setVisible(camPos.zoom > minZoomMarkerDisplay && camPos.zoom < maxZoomMarkerDisplay);
				} else {
					m.setVisible(camPos.zoom > minZoomMarkerDisplay);
				}
				
				if (resizeMarkerIconsByZoom) {
					// The info window state is read before the icon swap and restored after it, so
					// an open window stays open.
					boolean isShown = m.isInfoWindowShown();
					
					m.setIcon(mMarkerIcons.get(keyZoomLevel));
					
					if (isShown) {
						m.showInfoWindow();
					}
				}				
			}
		}


		int minZoomTileOverlayDisplay = mContext.getResources().getInteger(R.integer.min_zoom_tileoverlay_level);

		if (minZoomTileOverlayDisplay > 0) {
			for (TileOverlay t : mTileOverlays) {
				t.setVisible(camPos.zoom > minZoomTileOverlayDisplay);
			}
		}

		int minZoomPolygonDisplay = mContext.getResources().getInteger(R.integer.min_zoom_polygon_level);

		if (minZoomPolygonDisplay > 0) {
			for (Polygon t : mPolygonOverlays) {
				t.setVisible(camPos.zoom > minZoomPolygonDisplay);
			}
		}

		int maxZoom = mContext.getResources().getInteger(R.integer.max_zoom_level);

		if (maxZoom > 0) {
			if (Math.floor(camPos.zoom) > maxZoom) {
				// The target is maxZoom + 0.6, so its floor equals maxZoom and the camera change
				// this triggers does not clamp again. With max 16, zoom 17.2 goes to 16.6.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(camPos.target, maxZoom + 0.6f));
			}
		}

		int minZoom = mContext.getResources().getInteger(R.integer.min_zoom_level);

		if (minZoom > 0) {
			if (Math.floor(camPos.zoom) < minZoom) {
				// Same for the lower limit. With min 5, zoom 4.9 goes to 5.6, whose floor is no
				// longer below the limit.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(camPos.target, minZoom + 0.6f));
			}
		}

		//fill color on polygon
		if (mMapPolygon != null) {
			int map_polygon_fill_color_treshold = mContext.getResources().getInteger(R.integer.map_polygon_fill_color_treshold);
			if (Math.floor(camPos.zoom) < map_polygon_fill_color_treshold) {
				// The two colors are ANDed bit by bit per ARGB channel. For example, 0x80FFFFFF &
				// 0xFF336699 = 0x80336699, the alpha of one with the RGB of the other.
				mMapPolygon.setFillColor(mContext.getResources().getColor(R.color.map_polygon_color_below_max) & mContext.getResources().getColor(R.color.map_polygon_color));
			} else {
				mMapPolygon.setFillColor(mContext.getResources().getColor(R.color.map_polygon_color));
			}
		}
	}

}
