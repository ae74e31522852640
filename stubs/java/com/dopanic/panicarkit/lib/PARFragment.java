// Stand-in for PanicARKit's PARFragment: the AR view without a camera. onCreateView inflates the
// subclass's viewLayoutId and lays over it the controller's labels (a scrolling list, nearest
// first once the device location is known) and a radar (the layout's own PARRadarView, or one in
// the top corner). While resumed it follows the device location (LocationManager, GPS and network).
package com.dopanic.panicarkit.lib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.location.FusedLocationProviderApi;

import java.util.List;

public class PARFragment extends Fragment {

	protected int viewLayoutId;

	private PARRadarView radarView;
	private LinearLayout labelList;
	private LocationManager locationManager;
	private final android.location.LocationListener locationListener = this::onLocation;
	private final Runnable controllerListener = this::showLabels;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		PARController.setContext(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		FrameLayout root = new FrameLayout(context);
		if (viewLayoutId != 0) inflater.inflate(viewLayoutId, root, true);
		radarView = findRadar(root);

		// Labels are stacked in a plain scrolling list in this stub, unlike PanicARKit, which
		// places them over the camera image by their direction from the device.
		ScrollView scroll = new ScrollView(context);
		labelList = new LinearLayout(context);
		labelList.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(labelList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (radarView == null) {
			radarView = new PARRadarView(context);
			int size = Math.round(120 * context.getResources().getDisplayMetrics().density);
			root.addView(radarView, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
		}
		PARController.getInstance().setListener(controllerListener);
		showLabels();
		return root;
	}

	public PARRadarView getRadarView() {
		return radarView;
	}

	@Override
	public void onResume() {
		super.onResume();
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) return;
		Location last = FusedLocationProviderApi.requestFromDevice(locationManager, 1000L, 0f, locationListener);
		if (last != null) onLocation(last);
	}

	@Override
	public void onPause() {
		if (locationManager != null) locationManager.removeUpdates(locationListener);
		locationManager = null;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (PARController.getInstance().listener() == controllerListener) PARController.getInstance().setListener(null);
		labelList = null;
		radarView = null;
		super.onDestroyView();
	}

	private void onLocation(Location location) {
		PARController.getInstance().setDeviceLocation(location);
	}

	private void showLabels() {
		if (labelList == null) return;
		labelList.removeAllViews();
		List<PARPoi> pois = PARController.getInstance().pois();
		Location device = PARController.getInstance().deviceLocation();
		if (device != null) {
			pois.sort((a, b) -> Float.compare(device.distanceTo(a.location), device.distanceTo(b.location)));
		}
		for (PARPoi poi : pois) {
			if (!(poi instanceof PARPoiLabel)) continue;
			PARPoiLabel label = (PARPoiLabel) poi;
			if (label.getView() == null) label.createView();
			View view = label.getView();
			if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
			labelList.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (radarView != null) radarView.invalidate();
	}

	private static PARRadarView findRadar(View view) {
		if (view instanceof PARRadarView) return (PARRadarView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				PARRadarView found = findRadar(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
