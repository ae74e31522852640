/*
 * Downloads a map archive over HTTP into the app's files directory on a background thread. It then
 * either hands a zip to UnZipper for installation or reports an mbtiles file straight to the
 * observer. A single-map task shows a progress dialog and locks the screen orientation while it
 * runs, and update ends that state. The list constructor instead starts one child task per map on
 * the serial executor, so the downloads run one after another. A watcher task waits on a
 * CountDownLatch shared with the children and sized to the list, and each child counts it down
 * through update.
 */
package dk.oblarel.mapdownloader.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import dk.oblarel.mapdownloader.MapInformation;
import dk.oblarel.mapdownloader.R;
import dk.oblarel.toolbox.helpers.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

public class DownloadTilesTask extends AsyncTask<String,Integer,Boolean> implements Observer {

	private Activity context;
    private Observer mObserver;
    private MapInformation mMapInfo;
    /**
     * Null for a single-map task and set only for children of a batch, where it also suppresses
     * the progress dialog and makes update count down.
     */
    private CountDownLatch mCountDownLatch;
    /**
     * Created only in onPreExecute when there is no latch, so it stays null inside a batch; the
     * dialog calls here check for null first.
     */
    private ProgressDialog mTilesDownloadProgressDialog;

    public DownloadTilesTask(Activity context, Observer observer, MapInformation map) {
        this.context = context;
        mObserver = observer;
        mMapInfo = map;
    }

    public DownloadTilesTask(Activity context, Observer observer, MapInformation mapInfo, CountDownLatch countDown)
    {
        this.context = context;
        mObserver = observer;
        mMapInfo = mapInfo;
        mCountDownLatch = countDown;
    }

    public DownloadTilesTask(Activity context, Observer observer, List<MapInformation> maps)
    {

        this.context = context;
        mObserver = observer;

        // Below Honeycomb nothing is started, since executeOnExecutor needs that level, and this
        // task is left with no map and no latch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // One count per map, so with three maps the watcher's await returns once update has
            // counted down three times.
            mCountDownLatch = new CountDownLatch(maps.size());

            DownloadsWatcherTask watcher = new DownloadsWatcherTask();
            // Runs on the thread pool rather than the serial executor, so awaiting the latch does
            // not block the children queued behind it.
            watcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            for(MapInformation mapInfo: maps)
            {
                @SuppressWarnings("deprecation")
				DownloadTilesTask task = new DownloadTilesTask(context, mObserver, mapInfo, mCountDownLatch);
                // The serial executor runs the children one at a time in list order.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mapInfo.getDownloadUrl());
                watcher.addTaskToWatch(task);
            }
        }
    }

    private class DownloadsWatcherTask extends AsyncTask<Void, Void, Void> {

        List<DownloadTilesTask> tasksToWatch = new ArrayList<DownloadTilesTask>();

        public void addTaskToWatch(DownloadTilesTask task)
        {
            tasksToWatch.add(task);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Blocks a pool thread until the latch reaches zero; an interrupt only ends the
                // wait early.
                mCountDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

        // Disable orientation changes: the screen stays in the orientation it has now
        this.context.setRequestedOrientation(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Only a single-map task gets a dialog; batch children run without one.
        if(mCountDownLatch == null) {
            mTilesDownloadProgressDialog = new ProgressDialog(context);
            mTilesDownloadProgressDialog.setMessage(this.context.getText(R.string.fetching_mapdata));
            mTilesDownloadProgressDialog.setTitle(mMapInfo.getName());
            // getSize must parse as a decimal int, or this throws NumberFormatException;
            // doInBackground later replaces the max with the reported content length in the same
            // units.
            mTilesDownloadProgressDialog.setMax(Integer.parseInt(mMapInfo.getSize()));
            mTilesDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mTilesDownloadProgressDialog.setCancelable(false);
            // The cancel button appears only if the resource flag allows it; cancel(true)
            // interrupts the download thread, and the read loop also checks isCancelled.
            if(context.getResources().getBoolean(R.bool.map_download_cancelable)) mTilesDownloadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            mTilesDownloadProgressDialog.show();
        }
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
        // progress[0] is the running byte total, and dividing by 1024000 matches the units of max,
        // e.g. 5,120,000 bytes shows as 5.
        if(mTilesDownloadProgressDialog != null) mTilesDownloadProgressDialog.setProgress(progress[0]/1024000);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
        if(result) {
            // A zip still has to be unpacked before the map can be used; an mbtiles file is used
            // as downloaded.
            if (!mMapInfo.isMbTiles()) {
                if (mTilesDownloadProgressDialog != null) {
                    mTilesDownloadProgressDialog.setMessage(this.context.getText(R.string.installing_mapdata));
                    mTilesDownloadProgressDialog.setProgress(0);
                }

                final String targetDirectory = context.getFilesDir().getAbsolutePath();
                UnZipper unZipper = new UnZipper(mMapInfo, targetDirectory);
                unZipper.setProgressDialog(mTilesDownloadProgressDialog);
                unZipper.addObserver(mObserver);
                // Registering this task routes the UnZipper's notification to update, which
                // dismisses the dialog, frees the orientation and counts down the latch.
                unZipper.addObserver(this);
                unZipper.unzip();
            } else {

                MapDownloadResult downloadResult = new MapDownloadResult(result ? MapDownloadResult.RESULT_OK : MapDownloadResult.RESULT_FAILED, mMapInfo);
                mObserver.update(null, downloadResult);

                // Ends the task's state here, since no UnZipper will notify it.
                update(null, null);
            }
        } else {
            // In a batch the observer counts the failed map too.
            if (mCountDownLatch != null) mObserver.update(null, new MapDownloadResult(MapDownloadResult.RESULT_FAILED, mMapInfo));
            // Runs for single and batch tasks alike, so the dialog is gone and the orientation
            // freed before the error alert appears.
            update(null, null);

            // The alert is skipped when the activity is going away, so it is never built over a
            // finishing activity.
            if(!context.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Download");
                builder.setMessage(this.context.getText(R.string.error_downloading))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        }
	}

	@SuppressLint("Wakelock")
    @Override
    protected Boolean doInBackground(String... sUrl) {

        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Released in the outer finally, so every return path, including the early false returns,
        // gives up the lock.
        wl.acquire();

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int max = connection.getContentLength();
                // With an unknown length of -1, or any length under 1024000 bytes, max / 1024000
                // is 0.
                if (mTilesDownloadProgressDialog != null) mTilesDownloadProgressDialog.setMax(max / 1024000);

                // download the file
                input = connection.getInputStream();
                // mbtiles maps are saved as "<mapId>.mbtiles", other maps as "<mapId>.zip", so a
                // batch's next download does not overwrite a zip that is still to be unpacked.
                output = new FileOutputStream(getMapFile());

                byte data[] = new byte[4096];
                // A long total does not overflow on large files, though the cast at
                // publishProgress still narrows it to int.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        // The partial file stays on disk here; onCancelled deletes it.
                        return false;
                    }
                    total += count;
                    // publishing the progress....
                    if (max > 0) // only if total length is known
                        publishProgress((int) (total));
                    output.write(data, 0, count);
                }

            } catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, counts as a failed
                // download.
                return false;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    // A return from this finally replaces any earlier return value, so a close
                    // failure turns even a finished download into false.
                    return false;
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Reached only when the loop hit end of stream and both streams closed without error.
            return true;
        } finally {
            wl.release();
        }
    }

    private File getMapFile() {
        // For example, mapId "alps" gives alps.mbtiles or alps.zip in the files directory.
        return new File(context.getFilesDir(), mMapInfo.getMapId() + (mMapInfo.isMbTiles() ? ".mbtiles" : ".zip"));
    }

    /**
     * The cancel button's end: the partial file goes, and the screen may turn again.
     */
    @Override
    protected void onCancelled(Boolean result) {
        // delete returns false when no file was created yet, and that result is ignored.
        getMapFile().delete();
        update(null, null);
    }

	/**
	 * This task's map is done, whether unpacked, downloaded, failed or cancelled.
	 */
	@Override
	public void update(Observable observable, Object data) {
        DialogHelper.DismissDialog(mTilesDownloadProgressDialog);
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// In a batch, this is the step that lets the watcher's await return.
		if (mCountDownLatch != null) mCountDownLatch.countDown();
	}
}
