// Stand-in for PanicARKit's PARRadarView: a north-up radar (no compass) that marks each POI within
// the radar range with its radar dot, placed by distance and bearing from the device location.
package com.dopanic.panicarkit.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

public class PARRadarView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radarRange = 1000f;

	public PARRadarView(Context context) {
		super(context);
	}

	public PARRadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** In meters. */
	public void setRadarRange(float meters) {
		radarRange = meters;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		if (radius <= 0) return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x80000000);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xc0ffffff);
		canvas.drawCircle(cx, cy, radius - 1, paint);
		canvas.drawLine(cx, cy - radius, cx, cy - radius / 4, paint);
		Location device = PARController.getInstance().deviceLocation();
		if (device == null || radarRange <= 0) return;
		int dot = Math.max(4, Math.round(radius / 12));
		for (PARPoi poi : PARController.getInstance().pois()) {
			float distance = device.distanceTo(poi.location);
			if (distance > radarRange) continue;
			double bearing = Math.toRadians(device.bearingTo(poi.location));
			float r = distance / radarRange * (radius - dot);
			float x = cx + (float) (r * Math.sin(bearing));
			float y = cy - (float) (r * Math.cos(bearing));
			Drawable drawable = null;
			if (poi.radarDotResId != 0) {
				try {
					drawable = getContext().getDrawable(poi.radarDotResId);
				} catch (RuntimeException e) {
					drawable = null;
				}
			}
			if (drawable != null) {
				drawable.setBounds(Math.round(x) - dot, Math.round(y) - dot, Math.round(x) + dot, Math.round(y) + dot);
				drawable.draw(canvas);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xffffffff);
				canvas.drawCircle(x, y, dot, paint);
			}
		}
	}
}
