package dk.oblarel.sydfyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SplashActivity's version check against the version file of the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
	@Test
	public void newerVersionAsksForTheUpdateAndItsButtonOpensTheStorePage() throws Exception {
		// 1.10.0 is above 1.7.810 only when the parts compare as numbers.
		AppRunner.startServer("--content", versionDir("{\"version\":\"1.10.0\"}").getPath());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(AppRunner.idleUntil(() -> AppRunner.dialog() != null, 10000));
		AlertDialog d = (AlertDialog) AppRunner.dialog();
		assertTrue(AppRunner.texts(d.getWindow().getDecorView()).contains(splash.getString(R.string.label_app_update)));
		// The dialog is not cancelable, so the update cannot be dismissed by pressing back or
		// touching outside it.
		assertFalse(shadowOf(d).isCancelable());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(100);
		Intent store = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page URI carries the app's package name.
		assertEquals("market://details?id=dk.oblarel.sydfyn", store.getDataString());
		AppRunner.idle(500);
		// After another half second there is still no started activity, so once the store page
		// opens the splash does not go on to the main screen.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void sameVersionOrAnAnswerWithoutVersionStartsTheApp() throws Exception {
		File dir = versionDir("{\"version\":\"" + BuildConfig.VERSION_NAME + "\"}");
		AppRunner.startServer("--content", dir.getPath());
		assertSplashStartsTheApp();
		// The stand-in reads its version file again on each request.
		Files.writeString(new File(dir, "version.json").toPath(), "{\"minimum\":\"9.0.0\"}");
		// An answer that has only "minimum", even one far above the app's version, counts as an
		// answer without a version and still starts the app.
		assertSplashStartsTheApp();
	}

	private static void assertSplashStartsTheApp() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
		// below reads the same one.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		assertEquals(DNatureActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertNull(AppRunner.dialog());
	}

	private static File versionDir(String json) throws Exception {
		File dir = Files.createTempDirectory("version").toFile();
		Files.writeString(new File(dir, "version.json").toPath(), json);
		return dir;
	}
}
