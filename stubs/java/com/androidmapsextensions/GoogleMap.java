// Stand-in for android-maps-extensions' GoogleMap: a plain map that draws no tiles. It keeps the
// markers, polylines, polygons and tile overlays the app adds, clusters markers as the
// ClusteringSettings say, builds info windows from the app's InfoWindowAdapter, follows the
// device's location (LocationManager, GPS and network) while my-location is on and the map is
// resumed, and calls the app's listeners. A MapView shows it.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap extends com.google.android.gms.maps.GoogleMap {
	private static final String TAG = "MapStandIn";

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	/** One thing shown on the map: a single marker, or a cluster of markers. */
	static final class Item {
		final LatLng position;
		final Marker marker;
		final List<Marker> cluster;
		final ClusterOptions options;

		Item(Marker marker) {
			this.position = marker.getPosition();
			this.marker = marker;
			this.cluster = null;
			this.options = null;
		}

		Item(LatLng position, List<Marker> cluster, ClusterOptions options) {
			this.position = position;
			this.marker = null;
			this.cluster = cluster;
			this.options = options;
		}
	}

	final Context context;
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	final List<Polygon> polygons = new ArrayList<Polygon>();
	final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	int mapType = MAP_TYPE_NORMAL;
	private ClusteringSettings clustering;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMyLocationChangeListener myLocationChangeListener;

	private boolean myLocationEnabled;
	Location myLocation;
	private boolean resumed;
	private LocationManager locationManager;
	private final android.location.LocationListener locationListener = this::onLocation;

	Marker infoMarker;
	View infoWindow;
	MapView view;
	private boolean refreshPosted;
	private boolean cameraMoved = true;

	GoogleMap(Context context) {
		this.context = context;
	}

	public void setMapType(int type) {
		mapType = type;
		shapesChanged();
	}

	/**
	 * No location permission is checked here, unlike Google Maps, whose setMyLocationEnabled
	 * throws a SecurityException when the app holds neither location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationUpdates();
		changed();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		changed();
		return marker;
	}

	/** The markers on this map, each as addMarker returned it. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		shapesChanged();
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(this, options);
		polygons.add(polygon);
		shapesChanged();
		return polygon;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(this, options);
		tileOverlays.add(overlay);
		return overlay;
	}

	public void setClustering(ClusteringSettings settings) {
		clustering = settings;
		changed();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	// ---- camera (the base class keeps it) ----

	@Override
	protected int mapWidth() {
		return view == null ? 0 : view.getWidth();
	}

	@Override
	protected int mapHeight() {
		return view == null ? 0 : view.getHeight();
	}

	@Override
	protected float mapDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onCameraMoved() {
		cameraMoved = true;
		changed();
	}

	CameraPosition cameraPosition() {
		return camera();
	}

	void restoreCamera(CameraPosition position) {
		setCamera(position);
	}

	/** Pixels of the whole Mercator world at the current zoom. */
	private double worldSize() {
		return 256.0 * mapDensity() * Math.pow(2, camera().zoom);
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	/** Screen pixel of a point, for a map view of the given size. */
	float[] toScreen(LatLng point, int width, int height) {
		double size = worldSize();
		LatLng target = camera().target;
		double dx = mercatorX(point.longitude) - mercatorX(target.longitude);
		if (dx > 0.5) dx -= 1;
		if (dx < -0.5) dx += 1;
		double dy = mercatorY(point.latitude) - mercatorY(target.latitude);
		return new float[] { (float) (width / 2.0 + dx * size), (float) (height / 2.0 + dy * size) };
	}

	LatLng fromScreen(float x, float y, int width, int height) {
		double size = worldSize();
		LatLng target = camera().target;
		double mx = mercatorX(target.longitude) + (x - width / 2.0) / size;
		double my = mercatorY(target.latitude) + (y - height / 2.0) / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new LatLng(lat, mx * 360.0 - 180.0);
	}

	/** Drag: the map follows the finger. */
	void panBy(float dx, float dy, int width, int height) {
		LatLng target = fromScreen(width / 2f + dx, height / 2f + dy, width, height);
		setCamera(new CameraPosition(target, camera().zoom));
	}

	void zoomBy(float amount) {
		setCamera(new CameraPosition(camera().target, camera().zoom + amount));
	}

	// ---- changes and redraws ----

	void changed() {
		if (!refreshPosted) {
			refreshPosted = true;
			handler.post(this::refresh);
		}
	}

	void shapesChanged() {
		if (view != null) view.invalidate();
	}

	void markerChanged(Marker marker) {
		if (view != null) view.forget(marker);
		changed();
	}

	void removeMarker(Marker marker) {
		markers.remove(marker);
		hideInfoWindowOf(marker);
		markerChanged(marker);
	}

	void removeShape(Object shape) {
		polylines.remove(shape);
		polygons.remove(shape);
		tileOverlays.remove(shape);
		shapesChanged();
	}

	/** Runs on the main thread after changes: tells the camera listener, then shows the items. */
	private void refresh() {
		refreshPosted = false;
		if (cameraMoved) {
			cameraMoved = false;
			if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera());
		}
		if (view != null) {
			view.show(items());
		}
	}

	/**
	 * Visible markers, clustered: the markers of one cluster group (not -1) that lie within
	 * clusterSize pixels of a first one at the current zoom form a cluster when there are at least
	 * minMarkersCount of them.
	 */
	List<Item> items() {
		List<Item> items = new ArrayList<Item>();
		List<Marker> shown = new ArrayList<Marker>();
		for (Marker marker : markers) {
			if (marker.isVisible() && marker.getPosition() != null) shown.add(marker);
		}
		if (clustering == null || !clustering.enabled) {
			for (Marker marker : shown) items.add(new Item(marker));
			return items;
		}
		double size = worldSize();
		int count = shown.size();
		double[] x = new double[count];
		double[] y = new double[count];
		for (int i = 0; i < count; i++) {
			x[i] = mercatorX(shown.get(i).getPosition().longitude) * size;
			y[i] = mercatorY(shown.get(i).getPosition().latitude) * size;
		}
		boolean[] done = new boolean[count];
		double limit = clustering.clusterSize;
		for (int i = 0; i < count; i++) {
			if (done[i]) continue;
			Marker first = shown.get(i);
			if (first.clusterGroup < 0) {
				done[i] = true;
				items.add(new Item(first));
				continue;
			}
			List<Integer> near = new ArrayList<Integer>();
			near.add(i);
			for (int j = i + 1; j < count; j++) {
				if (!done[j] && shown.get(j).clusterGroup == first.clusterGroup
						&& Math.hypot(x[j] - x[i], y[j] - y[i]) <= limit) {
					near.add(j);
				}
			}
			if (near.size() >= Math.max(2, clustering.minMarkersCount)) {
				List<Marker> members = new ArrayList<Marker>();
				double lat = 0;
				double lng = 0;
				for (int k : near) {
					done[k] = true;
					members.add(shown.get(k));
					lat += shown.get(k).getPosition().latitude;
					lng += shown.get(k).getPosition().longitude;
				}
				members = Collections.unmodifiableList(members);
				ClusterOptions options = clustering.clusterOptionsProvider == null ? null
						: clustering.clusterOptionsProvider.getClusterOptions(members);
				items.add(new Item(new LatLng(lat / near.size(), lng / near.size()), members, options));
			} else {
				done[i] = true;
				items.add(new Item(first));
			}
		}
		return items;
	}

	// ---- taps and info windows ----

	/** As on a Google map: the camera centres on the marker and its info window opens. */
	void markerTapped(Marker marker) {
		animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera().zoom));
		showInfoWindow(marker);
	}

	/** A cluster opens up: the camera fits its markers. */
	void clusterTapped(List<Marker> cluster) {
		LatLngBounds.Builder bounds = LatLngBounds.builder();
		for (Marker marker : cluster) bounds.include(marker.getPosition());
		int padding = (int) (48 * mapDensity());
		try {
			animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
		} catch (IllegalStateException e) {
			zoomBy(2);
		}
	}

	void mapTapped(float x, float y, int width, int height) {
		hideInfoWindow();
		if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y, width, height));
	}

	boolean isInfoWindowShown(Marker marker) {
		return infoMarker == marker;
	}

	void hideInfoWindowOf(Marker marker) {
		if (infoMarker == marker) hideInfoWindow();
	}

	private void hideInfoWindow() {
		if (infoMarker == null) return;
		infoMarker = null;
		infoWindow = null;
		if (view != null) view.infoWindowChanged();
	}

	/**
	 * Builds the window from the adapter: its whole window, else its contents in a white frame,
	 * else the title and snippet in that frame. A marker without a title and without adapter views
	 * gets no window.
	 */
	void showInfoWindow(Marker marker) {
		if (!marker.isVisible() || !markers.contains(marker)) return;
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		boolean framed = false;
		if (window == null) {
			window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
			if (window == null) {
				if (marker.getTitle() == null) return;
				window = defaultContents(marker);
			}
			framed = true;
		}
		detach(window);
		InfoWindowFrame frame = new InfoWindowFrame(context);
		if (framed) {
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.WHITE);
			background.setStroke(dp(1), 0xffbbbbbb);
			background.setCornerRadius(dp(4));
			frame.setBackground(background);
			frame.setPadding(dp(8), dp(8), dp(8), dp(8));
		}
		// Measured as wrap-content, whatever layout params the app's view came with.
		frame.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.setOnClickListener(v -> {
			if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
		});
		infoMarker = marker;
		infoWindow = frame;
		if (view != null) view.infoWindowChanged();
	}

	private View defaultContents(Marker marker) {
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		title.setText(marker.getTitle());
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
		box.addView(title);
		if (marker.getSnippet() != null) {
			TextView snippet = new TextView(context);
			snippet.setId(android.R.id.summary);
			snippet.setText(marker.getSnippet());
			snippet.setTextColor(Color.DKGRAY);
			snippet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			box.addView(snippet);
		}
		return box;
	}

	static void detach(View v) {
		if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
	}

	int dp(float value) {
		return (int) (value * mapDensity() + 0.5f);
	}

	/** The info window is one picture: a tap anywhere on it is a tap on the window. */
	static final class InfoWindowFrame extends FrameLayout {
		InfoWindowFrame(Context context) {
			super(context);
			setClickable(true);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return true;
		}
	}

	// ---- my location ----

	void setResumed(boolean resumed) {
		this.resumed = resumed;
		updateLocationUpdates();
	}

	private void updateLocationUpdates() {
		boolean wanted = myLocationEnabled && resumed;
		if (wanted && locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) return;
			Location last = FusedLocationProviderApi.requestFromDevice(locationManager, 1000L, 0f, locationListener);
			if (last != null && myLocation == null) onLocation(last);
		} else if (!wanted && locationManager != null) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (SecurityException e) {
				Log.w(TAG, "removeUpdates: " + e);
			}
			locationManager = null;
		}
	}

	private void onLocation(Location location) {
		myLocation = location;
		shapesChanged();
		if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
	}

	boolean showsMyLocationButton() {
		return myLocationEnabled && getUiSettings().isMyLocationButtonEnabled();
	}

	void myLocationButtonTapped() {
		if (myLocation != null) {
			animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), Math.max(camera().zoom, 15f)));
		}
	}
}
