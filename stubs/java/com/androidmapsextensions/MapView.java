// Stand-in for android-maps-extensions' MapView: a plain View for the stand-in GoogleMap, usable
// under Robolectric (no GL, no tiles). It paints a background by map type, the polygons,
// polylines and my-location dot, and shows each marker (or cluster) on screen as a small tappable
// view (icon and title) placed by a Web Mercator projection of the camera. A marker tap shows its
// info window, a tap on the window calls OnInfoWindowClickListener, a tap on a cluster zooms to
// its markers. Drag pans, pinch zooms. The lifecycle calls save the camera and run my-location.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
	private static final String STATE_KEY = "com.androidmapsextensions.MapView.camera";

	private final GoogleMap map;
	private final Map<Marker, View> markerViews = new HashMap<Marker, View>();
	private final List<View> itemViews = new ArrayList<View>();
	private final List<GoogleMap.Item> shownItems = new ArrayList<GoogleMap.Item>();
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaler;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private ImageButton myLocationButton;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, new GoogleMap(context));
	}

	MapView(Context context, GoogleMap map) {
		this(context, null, map);
	}

	private MapView(Context context, AttributeSet attrs, GoogleMap map) {
		super(context, attrs);
		this.map = map;
		map.view = this;
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (!scaler.isInProgress()) map.panBy(dx, dy, getWidth(), getHeight());
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				map.mapTapped(e.getX(), e.getY(), getWidth(), getHeight());
				return true;
			}
		});
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				map.zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
				return true;
			}
		});
		map.changed();
	}

	public GoogleMap getExtendedMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		map.view = this;
		double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_KEY);
		if (camera != null) {
			map.restoreCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2]));
		}
	}

	public void onResume() {
		map.setResumed(true);
	}

	public void onPause() {
		map.setResumed(false);
	}

	public void onDestroy() {
		map.setResumed(false);
		markerViews.clear();
		if (map.view == this) map.view = null;
	}

	/** Marker views are only a cache; they are made again when needed. */
	public void onLowMemory() {
		markerViews.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = map.cameraPosition();
		outState.putDoubleArray(STATE_KEY, new double[] { camera.target.latitude, camera.target.longitude, camera.zoom });
	}

	// ---- what is on the map ----

	void forget(Marker marker) {
		markerViews.remove(marker);
	}

	/** Puts a view for each item near the screen (all of them before the first layout). */
	void show(List<GoogleMap.Item> items) {
		// Each shown marker or cluster becomes a clickable child view of this layout, so tests can
		// find and tap it; the Google Maps Android API draws markers on its own map surface and
		// adds no such child views.
		removeAllViews();
		itemViews.clear();
		shownItems.clear();
		int w = getWidth();
		int h = getHeight();
		int margin = map.dp(64);
		for (GoogleMap.Item item : items) {
			if (w > 0 && h > 0) {
				float[] p = map.toScreen(item.position, w, h);
				if (p[0] < -margin || p[0] > w + margin || p[1] < -margin || p[1] > h + margin) continue;
			}
			View v = item.marker != null ? markerView(item.marker) : clusterView(item);
			GoogleMap.detach(v);
			addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			itemViews.add(v);
			shownItems.add(item);
		}
		if (map.infoWindow != null) {
			GoogleMap.detach(map.infoWindow);
			addView(map.infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		if (map.showsMyLocationButton()) {
			addView(myLocationButton(), buttonParams());
		}
		invalidate();
	}

	void infoWindowChanged() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) instanceof GoogleMap.InfoWindowFrame) removeViewAt(i);
		}
		if (map.infoWindow != null) {
			GoogleMap.detach(map.infoWindow);
			addView(map.infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private View markerView(Marker marker) {
		View v = markerViews.get(marker);
		if (v == null) {
			Drawable icon = null;
			if (marker.getIcon() != null) {
				try {
					icon = marker.getIcon().toDrawable(getResources());
				} catch (RuntimeException e) {
					icon = null;
				}
			}
			v = itemView(icon, marker.getTitle());
			v.setOnClickListener(x -> map.markerTapped(marker));
			markerViews.put(marker, v);
		}
		return v;
	}

	private View clusterView(GoogleMap.Item item) {
		Drawable icon = null;
		if (item.options != null && item.options.icon != null) {
			try {
				icon = item.options.icon.toDrawable(getResources());
			} catch (RuntimeException e) {
				icon = null;
			}
		}
		// An icon from the app's ClusterOptionsProvider shows the count itself.
		String count = String.valueOf(item.cluster.size());
		View v = itemView(icon, icon == null ? count : null);
		v.setContentDescription(count);
		v.setOnClickListener(x -> map.clusterTapped(item.cluster));
		return v;
	}

	/** A row of the icon (a red dot when there is none) and the title. */
	private View itemView(Drawable icon, String title) {
		Context context = getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setClickable(true);
		row.setContentDescription(title);
		ImageView image = new ImageView(context);
		image.setId(android.R.id.icon);
		if (icon == null) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(0xffe53935);
			dot.setStroke(map.dp(2), Color.WHITE);
			dot.setSize(map.dp(16), map.dp(16));
			icon = dot;
		}
		image.setImageDrawable(icon);
		row.addView(image, new LinearLayout.LayoutParams(
				Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight())));
		if (title != null && title.length() > 0) {
			TextView text = new TextView(context);
			text.setId(android.R.id.title);
			text.setText(title);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			text.setTextColor(Color.BLACK);
			text.setBackgroundColor(0xccffffff);
			text.setSingleLine(true);
			text.setPadding(map.dp(2), 0, map.dp(2), 0);
			row.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		return row;
	}

	private View myLocationButton() {
		if (myLocationButton == null) {
			myLocationButton = new ImageButton(getContext());
			myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
			myLocationButton.setContentDescription("My location");
			myLocationButton.setOnClickListener(v -> map.myLocationButtonTapped());
		}
		GoogleMap.detach(myLocationButton);
		return myLocationButton;
	}

	private LayoutParams buttonParams() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
		params.setMargins(map.dp(8), map.dp(8), map.dp(8), map.dp(8));
		return params;
	}

	// ---- layout, drawing and touch ----

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.changed();
	}

	/** Puts each item so that its icon's anchor sits on its position, the info window above it. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = getWidth();
		int h = getHeight();
		for (int i = 0; i < itemViews.size(); i++) {
			View v = itemViews.get(i);
			GoogleMap.Item item = shownItems.get(i);
			float u = item.marker != null ? item.marker.anchorU : item.options != null ? item.options.anchorU : 0.5f;
			float a = item.marker != null ? item.marker.anchorV : item.options != null ? item.options.anchorV : 0.5f;
			View icon = ((ViewGroup) v).getChildAt(0);
			float[] p = map.toScreen(item.position, w, h);
			int x = Math.round(p[0] - icon.getLeft() - u * icon.getWidth());
			int y = Math.round(p[1] - icon.getTop() - a * icon.getHeight());
			v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
		}
		View window = map.infoWindow;
		Marker marker = map.infoMarker;
		if (window != null && marker != null && window.getParent() == this) {
			float[] p = map.toScreen(marker.getPosition(), w, h);
			View markerView = markerViews.get(marker);
			int above = 0;
			if (markerView != null && markerView.getParent() == this) {
				above = Math.round(marker.anchorV * ((ViewGroup) markerView).getChildAt(0).getHeight());
			}
			int x = Math.round(p[0] - window.getMeasuredWidth() / 2f);
			int y = Math.round(p[1]) - above - window.getMeasuredHeight();
			window.layout(x, y, x + window.getMeasuredWidth(), y + window.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// Only one flat colour per map type is painted, with no tiles, roads or labels, unlike the
		// Google Maps Android API, which loads and draws map tiles for the chosen type.
		switch (map.mapType) {
			case GoogleMap.MAP_TYPE_SATELLITE:
			case GoogleMap.MAP_TYPE_HYBRID:
				canvas.drawColor(0xff2f4a32);
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				canvas.drawColor(0xffe4ead6);
				break;
			case GoogleMap.MAP_TYPE_NONE:
				canvas.drawColor(0xffeeeeee);
				break;
			default:
				canvas.drawColor(0xfff2efe9);
				break;
		}
		List<Polygon> polygons = new ArrayList<Polygon>(map.polygons);
		polygons.sort((p, q) -> Float.compare(p.options.zIndex, q.options.zIndex));
		for (Polygon polygon : polygons) {
			if (!polygon.visible || !trace(polygon.options.points, w, h)) continue;
			path.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(polygon.fillColor);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(polygon.options.strokeColor);
			paint.setStrokeWidth(polygon.options.strokeWidth);
			canvas.drawPath(path, paint);
		}
		List<Polyline> polylines = new ArrayList<Polyline>(map.polylines);
		polylines.sort((p, q) -> Float.compare(p.options.zIndex, q.options.zIndex));
		for (Polyline polyline : polylines) {
			if (!trace(polyline.options.points, w, h)) continue;
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(polyline.options.color);
			paint.setStrokeWidth(polyline.options.width);
			canvas.drawPath(path, paint);
		}
		Location me = map.myLocation;
		// Only a plain dot is drawn, with no accuracy circle around it as the Google Maps Android
		// API shows.
		if (me != null) {
			float[] p = map.toScreen(new LatLng(me.getLatitude(), me.getLongitude()), w, h);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(p[0], p[1], map.dp(8), paint);
			paint.setColor(0xff4285f4);
			canvas.drawCircle(p[0], p[1], map.dp(6), paint);
		}
	}

	private boolean trace(List<LatLng> points, int w, int h) {
		path.reset();
		if (points.size() < 2) return false;
		for (int i = 0; i < points.size(); i++) {
			float[] p = map.toScreen(points.get(i), w, h);
			if (i == 0) path.moveTo(p[0], p[1]);
			else path.lineTo(p[0], p[1]);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only drag, pinch and single tap are handled in this stub; there is no rotate, tilt or
		// double-tap zoom, which the Google Maps Android API offers by default.
		scaler.onTouchEvent(event);
		gestures.onTouchEvent(event);
		return true;
	}
}
