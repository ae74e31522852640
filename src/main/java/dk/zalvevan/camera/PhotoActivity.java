/*
 * Reads the target path and camera choice in onCreate, then builds a full-screen SurfaceView
 * preview with a shutter button on top. The camera is opened in onResume and released in onPause.
 * The preview starts only once both the camera is open and the surface exists, and whichever comes
 * second starts it. A click calls takePicture, the JPEG arrives in onPictureTaken, and the
 * activity finishes with the file path. The flags mSurfaceReady, mPreviewing and mTakingPicture
 * carry this state between the callbacks.
 */
package dk.zalvevan.camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * Takes one picture. Started for a result with "FilePath" (where the JPEG goes) and "FrontCamera"
 * (which camera to use). Shows the camera preview; a tap on it or on the camera button takes the
 * picture, writes it to FilePath and returns RESULT_OK with "FilePath". Any failure returns
 * RESULT_CANCELED.
 */
public class PhotoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener,
		Camera.PictureCallback {
	public static final String EXTRA_FRONT_CAMERA = "FrontCamera";
	public static final String EXTRA_FILE_PATH = "FilePath";

	private static final String TAG = "Nature/Photo";

	private String mFilePath;
	private boolean mFrontCamera;
	private int mCameraId;
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume knows whether it may
	 * start the preview itself.
	 */
	private boolean mSurfaceReady = false;
	private boolean mPreviewing = false;
	/**
	 * Blocks a second takePicture while one is running; cleared when the call throws or the camera
	 * is released.
	 */
	private boolean mTakingPicture = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mFilePath = intent.getStringExtra(EXTRA_FILE_PATH);
		mFrontCamera = intent.getBooleanExtra(EXTRA_FRONT_CAMERA, false);
		// Without a path there is nowhere to write the picture, so the activity finishes before
		// any view or camera is set up.
		if (mFilePath == null) {
			Log.e(TAG, "No FilePath given.");
			cancel();
			return;
		}
		mCameraId = findCameraId(mFrontCamera);

		FrameLayout root = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		preview.setOnClickListener(this);
		root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ImageButton shutter = new ImageButton(this);
		shutter.setImageResource(android.R.drawable.ic_menu_camera);
		shutter.setOnClickListener(this);
		root.addView(shutter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);

		mHolder = preview.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When onCreate has already called cancel(), the activity is finishing and the camera must
		// not be opened.
		if (isFinishing()) {
			return;
		}
		try {
			mCamera = Camera.open(mCameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to open camera " + mCameraId, e);
		}
		// Covers both an exception from Camera.open and a null result; either ends the activity
		// with RESULT_CANCELED.
		if (mCamera == null) {
			cancel();
			return;
		}
		// If the surface already exists, surfaceCreated will not run again, so the preview has to
		// start here.
		if (mSurfaceReady) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops here; the camera stays open until onPause.
		mSurfaceReady = false;
		if (mCamera != null && mPreviewing) {
			mCamera.stopPreview();
			mPreviewing = false;
		}
	}

	/** A tap on the preview or the button takes the picture, once. */
	@Override
	public void onClick(View v) {
		// A null camera means onResume failed or onPause already ran.
		if (mCamera == null || mTakingPicture) {
			return;
		}
		// A picture needs a running preview; start it now if the surface callback has not yet.
		if (!mPreviewing) {
			startPreview();
		}
		mTakingPicture = true;
		try {
			mCamera.takePicture(null, null, this);
		} catch (RuntimeException e) {
			Log.e(TAG, "takePicture failed", e);
			mTakingPicture = false;
		}
	}

	/** Receives the JPEG, writes it to FilePath and returns it to the caller. */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// The camera stops its preview after a picture is taken, so the flag follows that.
		mPreviewing = false;
		if (data == null) {
			Log.e(TAG, "No picture data.");
			cancel();
			return;
		}
		FileOutputStream out = null;
		try {
			File file = new File(mFilePath);
			File dir = file.getParentFile();
			// Creates any missing parent folders; when this fails, the FileOutputStream throws and
			// the activity cancels.
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "Unable to write " + mFilePath, e);
			cancel();
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		Intent result = new Intent();
		result.putExtra(EXTRA_FILE_PATH, mFilePath);
		setResult(RESULT_OK, result);
		finish();
	}

	private void startPreview() {
		if (mCamera == null || mPreviewing) {
			return;
		}
		// mPreviewing stays false on either failure, so a later surfaceCreated or click retries.
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			mPreviewing = true;
		} catch (IOException e) {
			Log.e(TAG, "Unable to start preview", e);
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to start preview", e);
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Stops the preview before release, then resets every flag so the next onResume starts
			// from a clean state.
			if (mPreviewing) {
				mCamera.stopPreview();
			}
			mCamera.release();
			mCamera = null;
		}
		mPreviewing = false;
		mTakingPicture = false;
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/** The first camera facing the wanted way, or camera 0 when none does. */
	private static int findCameraId(boolean front) {
		int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// For example, when front is true on a device that has only a back camera at index 0, the
		// loop finds no match and 0 is returned.
		for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return 0;
	}
}
