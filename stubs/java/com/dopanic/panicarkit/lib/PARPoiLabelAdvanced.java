// Stand-in for PanicARKit's PARPoiLabelAdvanced: a label whose background (the label view's own)
// and icon (an ImageView android.R.id.icon in the app's layout) can be set.
package com.dopanic.panicarkit.lib;

import android.location.Location;
import android.view.View;
import android.widget.ImageView;

public class PARPoiLabelAdvanced extends PARPoiLabel {
	private int backgroundResId;
	private int iconResId;

	public PARPoiLabelAdvanced(Location location, String title, String description, int layoutResId, int radarDotResId) {
		super(location, title, description, layoutResId, radarDotResId);
	}

	public void setBackgroundImageResource(int resId) {
		backgroundResId = resId;
		if (getView() != null) onViewCreated(getView());
	}

	public void setIconImageViewResource(int resId) {
		iconResId = resId;
		if (getView() != null) onViewCreated(getView());
	}

	@Override
	void onViewCreated(View view) {
		if (backgroundResId != 0) view.setBackgroundResource(backgroundResId);
		View icon = view.findViewById(android.R.id.icon);
		if (iconResId != 0 && icon instanceof ImageView) ((ImageView) icon).setImageResource(iconResId);
	}
}
