// Stand-in for android-maps-extensions' MapFragment: an android.app.Fragment (usable in a
// <fragment> tag) whose view is a stand-in MapView. getExtendedMap() and getMap() give the same map.
package com.androidmapsextensions;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap map;
	private MapView mapView;

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GoogleMap extendedMap = getExtendedMap();
		mapView = new MapView(extendedMap.context, extendedMap);
		mapView.onCreate(savedInstanceState);
		return mapView;
	}

	/** The map; null only before the fragment is attached to an activity. */
	public GoogleMap getExtendedMap() {
		if (map == null) {
			Activity activity = getActivity();
			if (activity == null) return null;
			map = new GoogleMap(activity);
		}
		return map;
	}

	public com.google.android.gms.maps.GoogleMap getMap() {
		return getExtendedMap();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) mapView.onResume();
	}

	@Override
	public void onPause() {
		if (mapView != null) mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (mapView != null) mapView.onDestroy();
		mapView = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) mapView.onLowMemory();
	}
}
