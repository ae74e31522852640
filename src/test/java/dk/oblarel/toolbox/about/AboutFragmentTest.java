/*
 * Hosts an AboutFragment, made from an About holding a version text, in a plain FragmentActivity
 * and checks that the fragment's version view shows exactly that text.
 */
package dk.oblarel.toolbox.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dk.oblarel.sydfyn.AppRunner;
import dk.oblarel.toolbox.R;
import dk.oblarel.toolbox.models.About;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutFragmentTest {
	/** The example: an activity shows the fragment for an About, with that About's version text. */
	@Test
	public void showsTheVersionTextOfItsAbout() throws Exception {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, AboutFragment.newInstance(new About("Sydfyn 1.7, content of May 2024")))
				.commit();
		// Runs the committed transaction at once, so the fragment's view is in the activity before
		// it is looked up.
		a.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		AppRunner.show("AboutFragment", a.getWindow().getDecorView());
		// The id is taken from dk.oblarel.toolbox.R, as imported, not from the app's R.
		TextView version = (TextView) a.findViewById(R.id.aboutVersionTextView);
		assertEquals("Sydfyn 1.7, content of May 2024", version.getText().toString());
	}
}
