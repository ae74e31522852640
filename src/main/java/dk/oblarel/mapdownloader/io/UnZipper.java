package dk.oblarel.mapdownloader.io;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dk.oblarel.mapdownloader.MapInformation;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs a downloaded zip map: unpacks {@code targetDirectory/<mapId>.zip} (entries {@code z/x/y.png})
 * in the background into {@code targetDirectory/<mapId>/newmap/}, where CombineTileProvider reads
 * the tiles. When done, observers get a MapDownloadResult (RESULT_OK or RESULT_FAILED) on the main
 * thread.
 */
public class UnZipper extends Observable {
	private static final String TAG = "UnZipper";
	private static final String TILE_FOLDER = "newmap";

	private final MapInformation mMapInfo;
	private final String mTargetDirectory;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mProgressDialog;

	public UnZipper(MapInformation mapInfo, String targetDirectory) {
		mMapInfo = mapInfo;
		mTargetDirectory = targetDirectory;
	}

	/** Optional; shows the unpacking progress as entries done of all entries. */
	public void setProgressDialog(ProgressDialog progressDialog) {
		mProgressDialog = progressDialog;
	}

	/** Starts unpacking and returns at once; the zip is deleted when unpacking ends. */
	public void unzip() {
		final File zip = new File(mTargetDirectory, mMapInfo.getMapId() + ".zip");

		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = unpack(zip);
				zip.delete();
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						setChanged();
						notifyObservers(new MapDownloadResult(ok ? MapDownloadResult.RESULT_OK
								: MapDownloadResult.RESULT_FAILED, mMapInfo));
					}
				});
			}
		}, TAG).start();
	}

	/** Unpacks every entry; false on any error. */
	private boolean unpack(File source) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(source);
			File targetDir = new File(new File(mTargetDirectory, mMapInfo.getMapId()), TILE_FOLDER);

			final int total = zipFile.size();
			int done = 0;
			postProgress(total, 0);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					OutputStream os = new FileOutputStream(out);
					try {
						IOUtils.copy(in, os);
					} finally {
						os.close();
						in.close();
					}
				}
				done++;
				// About a hundred updates at most, so the main thread is not flooded.
				if (total < 100 || done % (total / 100) == 0 || done == total) {
					postProgress(total, done);
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Unable to unpack map " + mMapInfo.getMapId(), e);
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private void postProgress(final int max, final int progress) {
		final ProgressDialog dialog = mProgressDialog;
		if (dialog == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				dialog.setMax(max);
				dialog.setProgress(progress);
			}
		});
	}
}
