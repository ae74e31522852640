package dk.oblarel.mapdownloader.io;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dk.oblarel.mapdownloader.MapInformation;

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
 * Installs a downloaded zip map: unpacks {@code targetDirectory/tiles.zip} in the background into
 * {@code targetDirectory/<mapId>/newmap/}, where CombineTileProvider reads the tiles. A zip whose
 * entries already start with {@code newmap/} is unpacked into {@code targetDirectory/<mapId>/}.
 * When done, observers get a MapDownloadResult (RESULT_OK or RESULT_FAILED) on the main thread.
 */
public class UnZipper extends Observable {
	private static final String TAG = "UnZipper";
	private static final String ZIP_NAME = "tiles.zip";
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

	/**
	 * Starts unpacking and returns at once. The zip is first moved aside, so the next download
	 * can write a new tiles.zip meanwhile; it is deleted when unpacking ends.
	 */
	public void unzip() {
		final File zip = new File(mTargetDirectory, ZIP_NAME);
		File work = new File(mTargetDirectory, mMapInfo.getMapId() + ".unzipping");
		final File source = zip.renameTo(work) ? work : zip;

		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = unpack(source);
				source.delete();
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

	/** Unpacks every entry; false on any error or when the zip holds no files. */
	private boolean unpack(File source) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(source);
			File mapDir = new File(mTargetDirectory, mMapInfo.getMapId());
			File targetDir = hasTileFolder(zipFile) ? mapDir : new File(mapDir, TILE_FOLDER);
			String targetPath = targetDir.getCanonicalPath() + File.separator;

			final int total = zipFile.size();
			int done = 0;
			int files = 0;
			postProgress(total, 0);
			byte[] buffer = new byte[8192];
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(targetDir, entry.getName());
				// Entries such as "../x" must not be written outside the map folder.
				if (!out.getCanonicalPath().startsWith(targetPath) && !out.getCanonicalPath().equals(targetDir.getCanonicalPath())) {
					throw new IOException("Entry outside target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					OutputStream os = new FileOutputStream(out);
					try {
						int count;
						while ((count = in.read(buffer)) != -1) {
							os.write(buffer, 0, count);
						}
					} finally {
						os.close();
						in.close();
					}
					files++;
				}
				done++;
				// About a hundred updates at most, so the main thread is not flooded.
				if (total < 100 || done % (total / 100) == 0 || done == total) {
					postProgress(total, done);
				}
			}
			return files > 0;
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

	/** True when every entry lies in a top-level "newmap" folder. */
	private static boolean hasTileFolder(ZipFile zipFile) {
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		boolean any = false;
		while (entries.hasMoreElements()) {
			String name = entries.nextElement().getName().replace('\\', '/');
			if (!name.equals(TILE_FOLDER + "/") && !name.startsWith(TILE_FOLDER + "/")) {
				return false;
			}
			any = true;
		}
		return any;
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
