/*
 * A ScrollView that stops intercepting touches which start inside an assigned map view, so the map
 * gets its own drag gestures while the rest of the content scrolls. With no map assigned, it
 * behaves like a normal ScrollView.
 */
package dk.oblarel.sydfyn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MapScrollView extends ScrollView {

    public View mapView;

    public MapScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mapView == null) {
            return super.onInterceptTouchEvent(ev);
        } else if (inRegion(ev.getRawX(), ev.getRawY(), mapView)) {
            // Not intercepting lets the touch reach the map child.
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    private boolean inRegion(float x, float y, View v) {
        // These are the view's top-left screen coordinates, compared with the event's raw screen
        // coordinates. The bounds are strict, so a point on an edge counts as outside.
        int mCoordBuffer[] = { 0, 0 };
        v.getLocationOnScreen(mCoordBuffer);
        return (mCoordBuffer[0] + v.getWidth()) > x
                && (mCoordBuffer[1] + v.getHeight()) > y
                && mCoordBuffer[0] < x && mCoordBuffer[1] < y;
    }

}
