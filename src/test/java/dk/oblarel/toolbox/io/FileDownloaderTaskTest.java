/*
 * Serves two answers: a first that breaks off in the middle of its body and a second that is
 * complete. FileDownloaderTask must report the first as a failure through its callback, handing
 * over a retry task. Running that retry must write the whole second body to the target file.
 */
package dk.oblarel.toolbox.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.oblarel.sydfyn.AppRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileDownloaderTask as the content download joins it: a failed download hands on a retry task. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTaskTest {
	/**
	 * Set by the callback, on success and on failure respectively; the test polls both with
	 * idleUntil.
	 */
	private File downloaded;
	private FileDownloaderTask retry;

	private final FileDownloaderTask.FileDownloaderCallback callback = new FileDownloaderTask.FileDownloaderCallback() {
		@Override
		public void fileDownloaded(File file) {
			downloaded = file;
		}

		@Override
		public void fileNotDownloaded(String error, File file, FileDownloaderTask retryTask) {
			retry = retryTask;
		}
	};

	@Test
	public void downloadBrokenOffHalfwayIsFetchedWholeByItsRetry() throws Exception {
		File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "5.png");
		// The first answer is chunked, with one 5-byte chunk and no closing zero-length chunk, so
		// its body ends early; the second is a plain HTTP/1.0 body with Content-Length 11, "hello
		// world".
		String url = AppRunner.serve(new CountDownLatch(0),
				"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n",
				"HTTP/1.0 200 OK\r\nContent-Length: 11\r\n\r\nhello world");
		new FileDownloaderTask(callback, url, image, 1714550400000L).execute();
		assertTrue(AppRunner.idleUntil(() -> retry != null, 5000));

		retry.execute();
		assertTrue(AppRunner.idleUntil(() -> downloaded != null, 5000));
		// The file holds only the retry's body, with none of the five bytes from the broken first
		// attempt in front of it.
		assertEquals("hello world", Files.readString(image.toPath()));
	}
}
