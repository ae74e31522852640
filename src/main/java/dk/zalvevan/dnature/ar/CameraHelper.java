/*
 * Runs the back camera's live preview on a SurfaceView through the android.hardware.Camera API.
 * Calls go in order: the constructor finds the view and reads the display rotation once, init
 * opens the camera and sets the preview orientation, start picks a preview size and starts the
 * preview, stop halts it, and destroy releases the camera. mOpened and mStarted track these
 * stages, so destroy does nothing before init and stop only logs when the preview is not running.
 */
package dk.zalvevan.dnature.ar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public final class CameraHelper {
	private Camera mCamera;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;

	private int mDisplayRotation;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private int mCameraId;

	private boolean mOpened;
	private boolean mStarted;

	private static final String TAG = "Nature/Camera";
	private static final int INVALIDSIZE = -1;

	public CameraHelper(Activity act, int viewId) {
		mSurfaceView = (SurfaceView) act.findViewById(viewId);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Read once here, so a later rotation of the display is not picked up by rotatePreview.
		mDisplayRotation = act.getWindowManager().getDefaultDisplay().getRotation();
		mPreviewWidth = INVALIDSIZE;
		mPreviewHeight = INVALIDSIZE;
		mCameraId = INVALIDSIZE;
		mOpened = false;
		mStarted = false;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void rotatePreview() {
		int degrees = 0;
		switch (mDisplayRotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, info);

			// Angle the preview must turn to match the display. E.g. sensor orientation 90 with
			// display rotation 90 gives (90 - 90 + 360) % 360 = 0, and with rotation 0 it gives
			// 90; adding 360 keeps the value non-negative before the modulo.
			result = (info.orientation - degrees + 360) % 360;
		}
		else {
			// Older platforms cannot report sensor orientation, so a fixed 90 degrees is used.
			result = 90;
		}

		mCamera.setDisplayOrientation(result);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int findBackFacingCameraId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			int ret = INVALIDSIZE;
			int max = Camera.getNumberOfCameras();
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();

			// Returns the first back-facing camera, or -1 when the device has none.
			for (int i = 0; i < max; ++i) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					ret = i;
					break;
				}
			}

			Log.d(TAG, "Found front facing camera with ID " + ret);
			return ret;
		} else {
			// Before Gingerbread there is no camera enumeration; 0 pairs with the default camera
			// that init opens.
			return 0;
		}
	}

	@SuppressLint("NewApi")
	public void init(SurfaceHolder.Callback callback) {
		mSurfaceHolder.addCallback(callback);
		mCameraId = findBackFacingCameraId();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// Open standard camera
			mCamera = Camera.open();
		} else {
			// Find camera
			mCamera = Camera.open(mCameraId);
		}
		// Needs mCameraId and mCamera set above, so it must follow the open.
		rotatePreview();
		mOpened = true;
	}

	public void destroy(SurfaceHolder.Callback callback) {
		if (mOpened) {
			mSurfaceHolder.removeCallback(callback);
			// Runs only after init has opened the camera; a second destroy does nothing.
			mCamera.release();
			mOpened = false;
		}
	}

	/*
	 * Start the camera.
	 */
	public void start(int width, int height) {
		// mStarted is set here and cleared by stop, so only a second start without a stop throws.
		if (mStarted) {
			throw new RuntimeException("Camera already started");
		}

		Log.d(TAG, "Starting camera");
		Camera.Parameters p = mCamera.getParameters();

		findOptimalSize(p, width, height);
		// Stays -1 only when the camera reports no supported preview sizes.
		if (mPreviewWidth == INVALIDSIZE || mPreviewHeight == INVALIDSIZE) {
			throw new RuntimeException("findOptimalSize(w,h) not called prior to start(w,h)");
		}
		p.setPreviewSize(mPreviewWidth, mPreviewHeight);

		try {
			mCamera.setParameters(p);
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to init camera (setParameters failed).", e);
			// Rethrown so the caller learns that start failed; mStarted stays false.
			throw e;
		}

		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			Log.e(TAG, "Unable to open camera.", e);
			throw new RuntimeException("Unable to start camera");
		}

		mCamera.startPreview();
		mStarted = true;
		Log.d(TAG, "Started camera");
	}

	public void reStart(int width, int height) {
		// Always throws; to change the size, call stop and then start.
		throw new RuntimeException("Not supported");
	}

	public void stop() {
		if (!mStarted) {
			Log.e(TAG, "Camera not started.");
		} else {
			mCamera.stopPreview();
			mStarted = false;
		}
	}

	public boolean isStarted() {
		return mStarted;
	}

	private void findOptimalSize(Camera.Parameters cameraParams, int width, int height) {
		mPreviewWidth = INVALIDSIZE;
		mPreviewHeight = INVALIDSIZE;

		Log.d(TAG, "Input size: " + width + " x " + height);
		List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
		for (Camera.Size s : sizes) {
			Log.d(TAG, "Camera size supported: " + s.width + " x " + s.height);
		}

		for (Camera.Size s : sizes) {
			// Assumes sizes are listed largest first: each size strictly larger than the view in
			// both dimensions replaces the previous one, and the first that is not ends the
			// search. E.g. sizes 1920x1080, 1280x720, 640x480 for a 1000 x 600 view give 1280x720.
			if (width >= s.width || height >= s.height)	{
				// All subsequent sizes are smaller.
				Log.d(TAG, "No more matching sizes.");
				break;
			}

			// This is the best size so far.
			mPreviewWidth = s.width;
			mPreviewHeight = s.height;
		}

		// When nothing is larger than the view, e.g. a 2000 x 1200 view, the first listed size
		// (1920x1080 above) is used.
		if (mPreviewWidth == INVALIDSIZE && sizes.size() > 0) {
			Camera.Size s = sizes.get(0);
			mPreviewWidth = s.width;
			mPreviewHeight = s.height;
		}

		Log.d(TAG, "Optimal size: " + mPreviewWidth + " x " + mPreviewHeight);
	}
}
