package dk.oblarel.sydfyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashLeadsToMainScreenWhichAsksTheServer() {
		// The server is stopped before the splash starts, so the main screen's request fails and
		// no database can be downloaded.
		AppRunner.stopServer();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppRunner.idle(2000);
		Activity main = AppRunner.follow(splash);
		assertTrue(main instanceof DNatureActivity);
		assertTrue(splash.isFinishing());
		// No server and no database: the no-database dialog, whose OK closes the app.
		assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message is matched as the second text found in the dialog's view tree.
		assertEquals(main.getString(R.string.no_db_dialog_message), AppRunner.texts(d.getWindow().getDecorView()).get(1));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(100);
		assertTrue(main.isFinishing());
	}
}
