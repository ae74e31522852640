/*
 * Drives the photo and gallery flow of POI 1's details screen under Robolectric. atPoi1 opens the
 * details and sets a fix close to the POI. takePhoto registers a back camera, presses the camera
 * button and the shutter, and feeds the photo screen's result back to the details screen. The
 * tests then check the saved file, the stored picture record and the gallery button. They also
 * check the gallery's paging and its share item, and the range and layer conditions that hide or
 * refuse the camera.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import dk.zalvevan.camera.PhotoActivity;
import dk.zalvevan.dnature.userdata.UserDataDAL;

import helpers.ContentHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The camera button on POI details (PhotoActivity) and the gallery of a POI. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAndGalleryTest {
	/** POI 1's details with the user standing a few metres from it. */
	private static PoiDetailsActivity atPoi1() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		ContentHelper.openPoiDetails(main, 1);
		PoiDetailsActivity poi = DetailsRunner.next(main, PoiDetailsActivity.class);
		// POI 1 sits at 55.0565, 10.6395 (its location label), so this fix is 0.0001° of latitude
		// away, about 11 m, which is inside the range that allows a photo.
		Sensors.fix(55.0566, 10.6395);
		return poi;
	}

	/** Taps the camera button, then the shutter of the photo screen, and hands its result back. */
	private static Intent takePhoto(PoiDetailsActivity poi) {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera 0 as back-facing in the shadow camera list before the photo screen
		// starts, so it has a camera to open.
		ShadowCamera.addCameraInfo(0, back);
		poi.findViewById(R.id.poi_takePictureButton).performClick();
		PhotoActivity photo = DetailsRunner.next(poi, PhotoActivity.class);
		ViewGroup root = (ViewGroup) photo.findViewById(android.R.id.content);
		((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick(); // the shutter button
		assertTrue(photo.isFinishing());
		// receiveResult hands the photo screen's result code and intent to the details screen,
		// matched to its request by the intent that started it. The idle then lets the details
		// screen save the photo, show its toast and show the gallery button.
		shadowOf(poi).receiveResult(photo.getIntent(), shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		AppRunner.idle(200);
		// Returns the intent that started the photo screen, so callers check what the details
		// screen asked for, not what came back.
		return photo.getIntent();
	}

	@Test
	public void photoInRangeIsSavedLoggedAndOffersTheGallery() throws Exception {
		PoiDetailsActivity poi = atPoi1();
		Intent asked = takePhoto(poi);
		// getBooleanExtra defaults to true here, so the check passes only if the extra is present
		// and false.
		assertFalse(asked.getBooleanExtra("FrontCamera", true));
		String path = asked.getStringExtra("FilePath");
		assertTrue(new File(path).exists());
		assertEquals(poi.getString(R.string.PoiPictureTaken), ShadowToast.getTextOfLatestToast());
		// The stored pictures of POI 1 must be exactly this one path, so a second record of the
		// same photo would fail.
		assertEquals(List.of(path), new UserDataDAL(poi).getUserPicturesByPoiId(1));
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poi_galleryButton).getVisibility());
	}

	@Test
	public void galleryPagesPoiImagesThenUserPhotosAndSharesOnlyUserPhotos() throws Exception {
		PoiDetailsActivity poi = atPoi1();
		takePhoto(poi);
		poi.findViewById(R.id.poi_galleryButton).performClick();
		GalleryActivity gallery = DetailsRunner.next(poi, GalleryActivity.class);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_viewPager);
		assertEquals(3, pager.getAdapter().getCount()); // images 41 and 42, then the photo
		// The first page is a POI image, so the share item starts hidden.
		assertFalse(shadowOf(gallery).getOptionsMenu().findItem(R.id.shareItem).isVisible());
		pager.setCurrentItem(2);
		AppRunner.idle(300);
		assertTrue(shadowOf(gallery).getOptionsMenu().findItem(R.id.shareItem).isVisible());
		// Going back to a POI image must hide it again, so the item follows the page both ways,
		// not just once.
		pager.setCurrentItem(1);
		AppRunner.idle(300);
		assertFalse(shadowOf(gallery).getOptionsMenu().findItem(R.id.shareItem).isVisible());
	}

	@Test
	public void photoNeedsRangeAndALayerWithUserActions() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		ContentHelper.openPoiDetails(main, 1);
		PoiDetailsActivity poi = DetailsRunner.next(main, PoiDetailsActivity.class);
		// 60 m away, beyond the 50 m of POI_MIN_DIST: a toast, no camera.
		Sensors.fix(55.05704, 10.6395);
		poi.findViewById(R.id.poi_takePictureButton).performClick();
		assertEquals(poi.getString(R.string.UserActionNotWithinRangeOfPOI), ShadowToast.getTextOfLatestToast());
		// No activity was started, so the click ends at the toast.
		assertNull(shadowOf(poi).getNextStartedActivity());
		// Layer 3 has user actions off: POI 9 offers no photo, even when the user stands on it.
		ContentHelper.openPoiDetails(main, 9);
		Activity off = DetailsRunner.next(main, PoiDetailsActivity.class);
		Sensors.fix(55.0820, 10.2650);
		assertEquals(View.GONE, off.findViewById(R.id.poi_takePictureButton).getVisibility());
	}
}
