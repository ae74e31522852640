/*
 * Opens ArActivity from the map's AR menu item, with a back camera and the accelerometer and
 * magnetic sensors registered, and lays out its camera surface at 480 by 800. The tests then send
 * GPS fixes and upright compass readings. ArView's internals (mPois, mDrawn, mBitMapRect) are read
 * by reflection to check several things: which POIs are kept by distance, which are drawn inside
 * the heading window, the heading and nearest-POI labels, and that taps open details. Further
 * checks cover the release of the old cursor on pause and resume, drawing a POI without its icon,
 * and the too-far dialog.
 */
package dk.zalvevan.dnature.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import dk.oblarel.sydfyn.AppRunner;
import dk.oblarel.sydfyn.DNatureActivity;
import dk.oblarel.sydfyn.MainScreen;
import dk.oblarel.sydfyn.PoiDetailsActivity;
import dk.oblarel.sydfyn.R;
import dk.oblarel.sydfyn.Sensors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp")
public class ArViewTest {
	/**
	 * Kept so a test can pause and resume the same activity, as the screen-off case does.
	 */
	private ActivityController<ArActivity> screen;
	private ArActivity ar;

	/** The AR screen as the map's AR button opens it, with the camera surface laid out. */
	private void openFromMap() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Registers a back-facing camera with id 0 and orientation 90, so the screen has a camera
		// to open; the first test checks that its preview runs.
		ShadowCamera.addCameraInfo(0, back);
		// These are the two sensors that Sensors.upright feeds; with them the screen can work out
		// a heading.
		Sensors.device(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		DNatureActivity main = MainScreen.firstStart();
		shadowOf(main).clickMenuItem(R.id.menu_openAR);
		screen = Robolectric.buildActivity(ArActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		ar = screen.get();
		SurfaceView surface = (SurfaceView) ar.findViewById(R.id.surface_camera);
		// The callback list is copied before the loop so that a callback changing the holder's
		// callbacks does not disturb it; surfaceChanged at 480 by 800 gives the surface a size as
		// a device would.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
			c.surfaceChanged(surface.getHolder(), PixelFormat.OPAQUE, 480, 800);
	}

	private ArView arView() {
		// Fields are read by name through reflection, so renaming arView, mPois, mDrawn,
		// mBitMapRect, mCamera, mCameraHelper, mCameraCallback or mCurrentPois breaks these tests.
		return ReflectionHelpers.getField(ar, "arView");
	}

	private ResolvedPoi poi(int id) {
		List<ResolvedPoi> pois = ReflectionHelpers.getField(arView(), "mPois");
		for (ResolvedPoi p : pois) if (p.getId() == id) return p;
		throw new AssertionError("no POI " + id);
	}

	/** Points the phone at azimuth, draws the screen and tells whether POI id was drawn. */
	private boolean drawnAt(int azimuth, int id) throws Exception {
		for (int n = 0; n < 10; n++) Sensors.upright(azimuth);
		View screen = ar.getWindow().getDecorView();
		// Drawing the whole window into an offscreen bitmap runs ArView's drawing, which sets
		// mDrawn on each POI.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		return ReflectionHelpers.<Boolean>getField(poi(id), "mDrawn");
	}

	private static Location at(double lat, double lon) {
		// The location is only used for bearingTo, so no provider name is needed.
		Location l = new Location("");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void showsPoisAheadWithDistanceHeadingAndNearestPoiAndTapsOpenDetails() throws Exception {
		openFromMap();
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(ar, "mCameraCallback"), "mCameraHelper"), "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		Sensors.fix(55.0562, 10.6395); // 33 m south of Christiansminde Strand (POI 1)
		// Within maxDistanceToPoi (5 km) only: not Faaborg Fjord (POI 4) or POI 9, 24 km away.
		List<ResolvedPoi> shown = ReflectionHelpers.getField(arView(), "mPois");
		// POIs 1, 2, 3 and 10 are the ones in range of this fix.
		assertEquals(List.of(1, 2, 3, 10), shown.stream().map(ResolvedPoi::getId).sorted().toList());
		// West: Svendborg Sound (POI 2)
		int heading = Math.round(at(55.0562, 10.6395).bearingTo(at(55.0528, 10.6040))) + 360;
		assertTrue(drawnAt(heading, 2));
		assertFalse(drawnAt(heading, 1));
		assertFalse(drawnAt(heading, 3));
		AppRunner.show("ar-ArActivity", ar.getWindow().getDecorView());
		assertEquals(heading + " W", ((TextView) ar.findViewById(R.id.compassHeadingText)).getText().toString());
		// POI 1, 33 m away, is the nearest.
		assertEquals("Christiansminde Beach", ((TextView) ar.findViewById(R.id.currentPoiText)).getText().toString());

		Rect r = ReflectionHelpers.getField(poi(2), "mBitMapRect");
		// A touch at the centre of POI 2's drawn icon opens that POI's details.
		arView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		Intent tapped = shadowOf(ar).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(2, tapped.getIntExtra("PoiId", 0));
		// The bottom bar opens the nearest POI, 1.
		ar.findViewById(R.id.BottomLayout).performClick();
		assertEquals(1, shadowOf(ar).getNextStartedActivity().getIntExtra("PoiId", 0));
	}

	@Test
	public void drawsPoiOnlyWithinEightDegreesEitherSideOfHeadingAcrossNorth() throws Exception {
		openFromMap();
		Sensors.fix(55.0695, 10.6600); // due south of Skårupøre Skov (POI 3): bearing 0
		// A fix on POI 3's longitude gives a bearing of exactly 0.
		assertEquals(0, poi(3).getBearing());
		// Drawing needs to be strictly within 8 degrees: 355 (5 off) and 7 are drawn, while 352
		// and 8 (both exactly 8 off) are not; 355 also shows that the difference wraps across
		// north.
		assertTrue(drawnAt(355, 3));
		assertFalse(drawnAt(352, 3));
		assertTrue(drawnAt(7, 3));
		assertFalse(drawnAt(8, 3));

		// Screen off and on: the POIs are read again, and the rows read before are let go.
		Cursor before = ReflectionHelpers.getField(ar, "mCurrentPois");
		File icon = new File(poi(3).getImage());
		// Pausing and resuming runs the lifecycle that turning the screen off and on runs.
		screen.pause().resume();
		assertTrue(before.isClosed());
		// An icon image that is gone leaves the POI drawn by its text.
		icon.delete();
		// A slightly different fix on the same longitude makes the view draw POI 3 again, now
		// without its icon file, with the bearing still 0.
		Sensors.fix(55.0690, 10.6600);
		assertTrue(drawnAt(0, 3));
	}

	@Test
	public void farFromEveryPoiTheTooFarDialogClosesTheScreen() throws Exception {
		openFromMap();
		Sensors.fix(55.6761, 12.5683); // Copenhagen, 140-170 km from the POIs
		AlertDialog d = (AlertDialog) AppRunner.dialog();
		// The message is matched as the second text in the dialog's view tree.
		assertEquals(ar.getString(R.string.tooFarAwayInAR), AppRunner.texts(d.getWindow().getDecorView()).get(1));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idle(100);
		assertTrue(ar.isFinishing());
	}
}
