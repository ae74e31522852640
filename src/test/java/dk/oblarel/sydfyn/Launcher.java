package dk.oblarel.sydfyn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app as Android would, from SplashActivity, against the content
 * server stand-in. Each screen and dialog is printed and saved under target/screens/. Like a user
 * who accepts, it presses a dialog's positive button or picks the first item of its list, and
 * goes back from each screen the app opened until the main screen is left. Not run by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		java.io.File[] old = new java.io.File("target/screens").listFiles();
		if (old != null) for (java.io.File f : old) f.delete();
		AppRunner.startServer();
		AppRunner.bindServices();
		Deque<Activity> screens = new ArrayDeque<Activity>();
		screens.push(Robolectric.buildActivity(SplashActivity.class).setup().get());
		int n = 0;
		Dialog shown = null;
		AppRunner.show(n++ + "-SplashActivity", screens.peek().getWindow().getDecorView());
		for (int step = 0; step < 60; step++) {
			AppRunner.idle(500);
			Dialog d = AppRunner.dialog();
			if (d instanceof AlertDialog) {
				if (d != shown) AppRunner.show(n++ + "-dialog", d.getWindow().getDecorView());
				shown = d;
				Button ok = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
				ListView list = ((AlertDialog) d).getListView();
				if (ok != null && ok.getVisibility() == android.view.View.VISIBLE) {
					ok.performClick();
				} else if (list != null && list.getCount() > 0) {
					list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
				}
				continue;
			}
			Activity next = AppRunner.follow(screens.peek());
			if (next != null) {
				if (screens.peek().isFinishing()) screens.pop();
				screens.push(next);
				continue;
			}
			Activity top = screens.peek();
			if (top instanceof SplashActivity) continue;
			AppRunner.show(n++ + "-" + top.getClass().getSimpleName(), top.getWindow().getDecorView());
			if (screens.size() == 1) break;
			top.onBackPressed();
			AppRunner.idle(500);
			if (top.isFinishing()) screens.pop();
		}
	}
}
