package dk.oblarel.sydfyn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app as Android would, from SplashActivity, against the content
 * server stand-in. Each screen and dialog is printed and saved under target/screens/; a dialog's
 * positive button is pressed, as a user who accepts it would. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		AppRunner.startServer();
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		int n = 0;
		AppRunner.show(n++ + "-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
		for (int step = 0; step < 20; step++) {
			AppRunner.idle(2000);
			Dialog d = AppRunner.dialog();
			if (d != null) {
				AppRunner.show(n++ + "-dialog", d.getWindow().getDecorView());
				Button ok = d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) : null;
				if (ok != null && ok.getVisibility() == android.view.View.VISIBLE) ok.performClick();
				continue;
			}
			Activity next = AppRunner.follow(screen);
			if (next != null) screen = next;
			AppRunner.show(n++ + "-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
			if (next == null && step > 3) break;
		}
	}
}
