package dk.oblarel.sydfyn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapProbe;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;

import dk.zalvevan.dnature.maps.MapMarkerInfo;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: brings up the main screen (map) on the sample content and works its map and toggles. */
public final class MainScreen {
	static final String[] NO_CHOOSER = { DNatureActivity.CONFIG_DONTSHOW_PROFILE, "true" };
	/** Arguments for the content server (e.g. --content DIR), for the next firstStart(), content() or start(). */
	static String[] serverArgs = new String[0];
	/** The screens that the last firstStart() opened over the main screen (the intro), in order. */
	static final List<Intent> opened = new ArrayList<Intent>();

	/**
	 * The first start as a user makes it: splash, main screen, OK on the download dialog. Returns
	 * the main screen once its map has settled on the downloaded content; the screens it opened
	 * are taken off the queue of started screens into {@link #opened}.
	 */
	public static DNatureActivity firstStart() throws Exception {
		AppRunner.startServer(serverArgs);
		AppRunner.bindServices();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(AppRunner.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		DNatureActivity main = (DNatureActivity) AppRunner.follow(splash);
		AppRunner.pressOk();
		settle(main);
		opened.clear();
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) opened.add(i);
		return main;
	}

	/** A later start: content(prefs), then launch(). */
	static DNatureActivity start(String... prefs) throws Exception {
		content(prefs);
		return launch();
	}

	/** The main screen as the launcher starts it, once its map has settled. */
	static DNatureActivity launch() {
		DNatureActivity main = Robolectric.buildActivity(DNatureActivity.class).setup().get();
		settle(main);
		return main;
	}

	/** Puts the server's database and images in filesDir, marked current as a first start leaves them; sets prefs (key, value pairs); binds the services. */
	static void content(String... prefs) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppRunner.download(app, serverArgs);
		AppRunner.bindServices();
		String server = app.getString(R.string.dnature_server_url);
		File version = new File(app.getCacheDir(), "version");
		get(server + "/GetDbDate.ashx?os=android&v=" + BuildConfig.VERSION_NAME, version);
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("LastDBUpdateString", new String(java.nio.file.Files.readAllBytes(version.toPath()), "UTF-8").trim());
		for (int i = 0; i < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
		e.commit();
	}

	private static void get(String url, File to) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c.getResponseCode() != 200) return;
		try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(to)) {
			in.transferTo(out);
		}
	}

	/** Idles until the map's view is there and no progress or download dialog is up. */
	static void settle(Activity main) {
		AppRunner.idle(200);
		assertTrue("map not ready", AppRunner.idleUntil(() -> fragment(main) != null && fragment(main).getView() != null
				&& GoogleMapLandscapeFragment.markerPoiRelation != null && !busy(), 30000));
		AppRunner.idle(200);
	}

	private static boolean busy() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && (d instanceof ProgressDialog || d.findViewById(R.id.downloadProgressBar) != null)) return true;
		}
		return false;
	}

	static GoogleMapLandscapeFragment fragment(Activity main) {
		return (GoogleMapLandscapeFragment) main.getFragmentManager().findFragmentByTag("landscape");
	}

	static MapView mapView(Activity main) {
		return (MapView) fragment(main).getView().findViewById(R.id.googleMapView);
	}

	static GoogleMap map(Activity main) {
		return mapView(main).getExtendedMap();
	}

	/** The main map's own markers of one type (1 POI, 2 route start, 3 treasure) by POI, start point or treasure id. */
	static TreeMap<Integer, Marker> markers(Activity main, int type) {
		TreeMap<Integer, Marker> out = new TreeMap<Integer, Marker>();
		for (Marker m : map(main).getMarkers()) {
			MapMarkerInfo info = GoogleMapLandscapeFragment.markerPoiRelation.get(m);
			if (info != null && info.getMarkerType() == type) out.put(type == 2 ? info.getExtraId() : info.getId(), m);
		}
		return out;
	}

	static Set<Integer> ids(Integer... ids) {
		return new TreeSet<Integer>(Arrays.asList(ids));
	}

	/** The rows of toggle buttons under R.id.layersToggles or R.id.routesToggles (empty rows left out). */
	static List<List<ToggleButton>> toggleRows(Activity main, int id) {
		List<List<ToggleButton>> rows = new ArrayList<List<ToggleButton>>();
		ViewGroup area = (ViewGroup) fragment(main).getView().findViewById(id);
		for (int r = 0; r < area.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) area.getChildAt(r);
			List<ToggleButton> buttons = new ArrayList<ToggleButton>();
			for (int i = 0; i < row.getChildCount(); i++) buttons.add((ToggleButton) row.getChildAt(i));
			if (!buttons.isEmpty()) rows.add(buttons);
		}
		return rows;
	}

	/** "name+" or "name-" for each toggle, checked or not. */
	static String states(Activity main, int id) {
		StringBuilder s = new StringBuilder();
		for (List<ToggleButton> row : toggleRows(main, id)) {
			for (ToggleButton b : row) s.append(b.getText()).append(b.isChecked() ? "+ " : "- ");
		}
		return s.toString().trim();
	}

	/** Taps the layer or route category toggle with this name, and waits for the map. */
	static void toggle(Activity main, String name) {
		ToggleButton found = null;
		for (int id : new int[] { R.id.layersToggles, R.id.routesToggles }) {
			for (List<ToggleButton> row : toggleRows(main, id)) {
				for (ToggleButton b : row) if (name.contentEquals(b.getText())) found = b;
			}
		}
		assertNotNull("no toggle " + name, found);
		found.performClick();
		settle(main);
	}

	/** As a user: zooms in on the marker, taps it, then taps the info window that opens. */
	static void tapMarker(Activity main, String title) {
		tapMarker(mapView(main), title);
	}

	/** The same on any screen's map view. */
	static void tapMarker(MapView v, String title) {
		Marker m = null;
		for (Marker k : v.getExtendedMap().getMarkers()) if (title.equals(k.getTitle())) m = k;
		assertNotNull("no marker " + title, m);
		v.getExtendedMap().moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 17));
		AppRunner.idle(300);
		View item = null;
		for (int i = 0; i < v.getChildCount(); i++) {
			if (title.contentEquals(String.valueOf(v.getChildAt(i).getContentDescription()))) item = v.getChildAt(i);
		}
		assertNotNull("marker not shown " + title, item);
		item.performClick();
		AppRunner.idle(300);
		MapProbe.infoWindow(v.getExtendedMap()).performClick();
		AppRunner.idle(300);
	}
}
