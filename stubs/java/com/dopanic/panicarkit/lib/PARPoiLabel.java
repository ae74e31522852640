// Stand-in for PanicARKit's PARPoiLabel: a POI shown as a label view inflated from the app's
// layout. The stand-in puts the title in android.R.id.text1 and the description in
// android.R.id.text2 when the layout has such TextViews. Click listeners go on the label's view.
package com.dopanic.panicarkit.lib;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PARPoiLabel extends PARPoi {
	private final String title;
	private final String description;
	private final int layoutResId;
	private View view;
	private View.OnClickListener onClickListener;

	public PARPoiLabel(Location location, String title, String description, int layoutResId, int radarDotResId) {
		super(location, radarDotResId);
		this.title = title;
		this.description = description;
		this.layoutResId = layoutResId;
	}

	public void createView() {
		view = LayoutInflater.from(PARController.context()).inflate(layoutResId, null);
		View titleView = view.findViewById(android.R.id.text1);
		if (titleView instanceof TextView) ((TextView) titleView).setText(title);
		View descriptionView = view.findViewById(android.R.id.text2);
		if (descriptionView instanceof TextView) ((TextView) descriptionView).setText(description);
		if (onClickListener != null) view.setOnClickListener(onClickListener);
		onViewCreated(view);
	}

	/** For subclasses: fill in what was set before the view existed. */
	void onViewCreated(View view) {
	}

	/** null until createView (the AR view creates it when it shows the label). */
	public View getView() {
		return view;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		onClickListener = listener;
		if (view != null) view.setOnClickListener(listener);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
