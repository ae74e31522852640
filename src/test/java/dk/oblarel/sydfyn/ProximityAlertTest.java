/*
 * Checks proximity alerts as location fixes arrive. The tests read the notifications and the
 * proximity broadcasts recorded on the Robolectric application. alerts() filters the broadcasts by
 * their action string into the list of PoiIds alerted so far. The first test follows a
 * notification's tap into the details screen it opens. The second checks one alert per entry into
 * a radius, and none for a POI type with alerts disabled, after selecting layer 2 with its toggle.
 */
package dk.oblarel.sydfyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import models.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProximityAlertTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** PoiId of each proximity broadcast so far. */
	private List<Integer> alerts() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (app.getString(R.string.proximity_intent_action).equals(i.getAction())) ids.add(i.getIntExtra("PoiId", 0));
		return ids;
	}

	@Test
	public void enteringPoiRadiusPostsNotificationWhoseTapOpensDetails() throws Exception {
		Sensors.device();
		MainScreen.firstStart();
		Sensors.fix(55.0560, 10.6395); // 56 m from POI 1, radius 100
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertTrue(AppRunner.idleUntil(() -> shadowOf(nm).getAllNotifications().size() > 0, 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Christiansminde Beach", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the content intent records the started activity on the application, and the
		// details screen is then built from that very intent.
		n.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		Activity details = Robolectric.buildActivity(PoiDetailsActivity.class, tapped).setup().get();
		AppRunner.idle(500);
		assertTrue(AppRunner.texts(details.getWindow().getDecorView()).toString(),
				AppRunner.texts(details.getWindow().getDecorView()).contains("Christiansminde Beach"));
	}

	@Test
	public void alertsOncePerEntryIntoRadiusAndNeverForTypesThatDisableIt() throws Exception {
		Sensors.device();
		DNatureActivity main = MainScreen.firstStart();
		Sensors.fix(55.0560, 10.6395); // inside POI 1's radius
		// This fix is 0.0005° north and east of the POI, about 64 m, still inside its 100 m
		// radius, so this second fix inside must not alert again.
		Sensors.fix(55.0570, 10.6400); // still inside
		AppRunner.idle(500);
		assertEquals(List.of(1), alerts());
		Sensors.fix(55.0600, 10.6395); // 390 m away: left
		// This fix is 0.0005° of longitude west of the POI, about 32 m. It is a new entry after
		// leaving, so it gives a second alert.
		Sensors.fix(55.0565, 10.6390); // back in
		AppRunner.idle(500);
		assertEquals(List.of(1, 1), alerts());

		// The user selects layer 2: Svendborg Havn (POI 6) alerts, Valdemars Slot (POI 8, type 2) never.
		toggle(main.getWindow().getDecorView(), 2).performClick();
		AppRunner.idle(2000);
		// POI 8 is visited before POI 6, so an alert for it would appear before the 6 in the list.
		Sensors.fix(55.0416, 10.6540); // at POI 8
		Sensors.fix(55.0595, 10.6160); // at POI 6
		AppRunner.idle(500);
		assertEquals(List.of(1, 1, 6), alerts());
	}

	private static ToggleButton toggle(View v, int layerId) {
		// A depth-first search for the toggle whose tag is the Layer with this id. It returns null
		// if there is none, and the caller's click then fails the test with a
		// NullPointerException.
		if (v instanceof ToggleButton && v.getTag() instanceof Layer && ((Layer) v.getTag()).getId() == layerId) return (ToggleButton) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ToggleButton t = toggle(((ViewGroup) v).getChildAt(i), layerId);
				if (t != null) return t;
			}
		return null;
	}
}
