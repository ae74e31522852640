package dk.oblarel.toolbox.io;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * FileDownloaderTask is an AsyncTask which downloads the url to mFile, unless
 * the local file is already at least as new as the given timestamp
 */
public class FileDownloaderTask extends AsyncTask<Void, Void, String> {

	private final File mFile;
	private String mUrl;
	private FileDownloaderCallback mCallback;
	private long mTimeStamp;
	private int mRetryCount;

	public static final int MAX_RETRY_COUNT = 3;

	public FileDownloaderTask(FileDownloaderCallback callback, String url,
			File downloadTo, long timeStamp) {
		this.mUrl = url;
		this.mFile = downloadTo;
		this.mCallback = callback;
		this.mTimeStamp = timeStamp;
		this.mRetryCount = 0;
	}

	/**
	 * Get retry count. Starts as 0, incremented for each retry.
	 */
	public int getRetryCount() {
		return mRetryCount;
	}

	/**
	 * Returns null both on success and when the local file is not older than mTimeStamp; any
	 * non-null string is an error and makes onPostExecute offer a retry.
	 */
	@Override
	protected String doInBackground(Void... params) {
		// Check if Content Needs updating.
		if (mTimeStamp <= mFile.lastModified())
			return null;

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {
			URL url = new URL(mUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't save an error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "Server NOT returning 200. Instead got: "
						+ connection.getResponseCode();
			}

			// download the file
			input = connection.getInputStream();
			// The file is opened for writing only after a 200 response, so an error response
			// leaves the existing content in place.
			output = new FileOutputStream(mFile);

			byte data[] = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1) {
				// stop when the task is cancelled
				if (isCancelled()) {
					// A cancelled download returns an error string, so setLastModified below is
					// skipped, and the part written is deleted so that a retry fetches it again.
					input.close();
					mFile.delete();
					return "Got cancelled!";
				}
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			// Once the file is opened its old content is gone: the part written is deleted, so
			// that the freshness check does not take it for a current file.
			if (output != null)
				mFile.delete();
			// toString, as an exception's message may be null, which would mean success.
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		// Stamping the file with mTimeStamp makes a later task with the same timestamp skip the
		// download.
		mFile.setLastModified(mTimeStamp);
		return null;
	}

	/**
	 * onPostExecute is called when the AsyncTask completes. The String error is
	 * the error returned from doInBackground or null if no error has occurred.
	 * 
	 * @param error
	 */
	@Override
	protected void onPostExecute(String error) {
		// With a null callback the result is dropped and no retry is offered.
		if (mCallback != null)
			if (error == null)
				mCallback.fileDownloaded(mFile);
			else {
				// schedule retry
				FileDownloaderTask retryTask = null;
				// The pre-increment also raises this task's own count. Each retry carries the
				// incremented count, so at most MAX_RETRY_COUNT retries are offered, after which
				// retryTask is null. The retry task is only handed to the callback, never executed
				// here.
				if (mRetryCount < MAX_RETRY_COUNT) {

					retryTask = new FileDownloaderTask(mCallback, mUrl, mFile,
							mTimeStamp);
					retryTask.mRetryCount = ++mRetryCount;
				}
				mCallback.fileNotDownloaded(error, mFile, retryTask);
			}

	}

	public static interface FileDownloaderCallback {
		public void fileDownloaded(File file);

		public void fileNotDownloaded(String error, File file,
				FileDownloaderTask retryTask);
	}
}
