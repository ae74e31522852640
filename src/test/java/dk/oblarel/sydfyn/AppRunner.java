package dk.oblarel.sydfyn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dk.zalvevan.service.SensorService;
import dk.zalvevan.service.proximity.ProximityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: runs the content server stand-in, the main looper with real time for background
 * threads, and follows screens the way Android would, printing and saving what they show.
 */
public final class AppRunner {
	/**
	 * Starts stubs/contentserver on the app's port (again only when the arguments change) and waits
	 * until it listens. The process is kept in the system properties, which every Robolectric
	 * sandbox shares.
	 */
	public static void startServer(String... args) throws Exception {
		String key = String.join(" ", args);
		Process running = (Process) System.getProperties().get("contentserver");
		if (running != null && running.isAlive() && key.equals(System.getProperties().get("contentserver.args"))) return;
		stopServer();
		List<String> cmd = new ArrayList<String>(List.of("python3", "stubs/contentserver/server.py"));
		cmd.addAll(List.of(args));
		Process server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		System.getProperties().put("contentserver", server);
		System.getProperties().put("contentserver.args", key);
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("listening")) { }
		if (line == null) throw new IllegalStateException("content server did not start");
		new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
		Runtime.getRuntime().addShutdownHook(new Thread(AppRunner::stopServer));
	}

	public static void stopServer() {
		Process server = (Process) System.getProperties().remove("contentserver");
		if (server == null) return;
		server.destroy();
		try { server.waitFor(); } catch (InterruptedException e) { }
	}

	/**
	 * Puts the content server's database and images where the app's first download puts them
	 * (filesDir/downloadeddb.sqlite, filesDir/<Image.Id>.png), fetched by the same requests.
	 */
	public static void download(android.content.Context c, String... serverArgs) throws Exception {
		startServer(serverArgs);
		String server = c.getString(R.string.dnature_server_url);
		File db = new File(c.getFilesDir(), "downloadeddb.sqlite");
		fetch(server + "/GetDbNoImages.ashx", db);
		android.database.sqlite.SQLiteDatabase d = android.database.sqlite.SQLiteDatabase.openDatabase(db.getPath(), null,
				android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		try (android.database.Cursor images = d.rawQuery("SELECT Id FROM Image", null)) {
			while (images.moveToNext())
				fetch(server + "/GetBinary.ashx?binaryid=" + images.getInt(0), new File(c.getFilesDir(), images.getInt(0) + ".png"));
		}
		d.close();
	}

	private static void fetch(String url, File to) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream(); FileOutputStream out = new FileOutputStream(to)) {
			in.transferTo(out);
		}
	}

	/** The services created, held as Android holds a running service: a service's handler keeps it only weakly. */
	private static final List<Service> RUNNING = new ArrayList<Service>();

	/**
	 * Lets bindService reach the app's services (only those named, if any), as Android would: each
	 * is created and hands out its binder. Returns the last one created.
	 */
	@SafeVarargs
	public static Service bindServices(Class<? extends Service>... only) {
		Application app = RuntimeEnvironment.getApplication();
		Service s = null;
		for (Class<? extends Service> c : only.length > 0 ? List.of(only) : List.of(SensorService.class, ProximityService.class)) {
			Intent i = new Intent(app, c);
			s = Robolectric.buildService(c, i).create().get();
			RUNNING.add(s);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, c), s.onBind(i));
		}
		return s;
	}

	/**
	 * A server on this machine for answers the content server does not give: for each response in
	 * turn it takes one request, waits for release, writes the raw response and hangs up. Returns
	 * its address.
	 */
	public static String serve(java.util.concurrent.CountDownLatch release, String... responses) throws Exception {
		java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (java.net.ServerSocket s = server) {
				for (String response : responses) {
					try (java.net.Socket c = s.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
						for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) { }
						release.await();
						c.getOutputStream().write(response.getBytes("ISO-8859-1"));
					}
				}
			} catch (Exception e) { }
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/file";
	}

	/** The resources r with the booleans and integers named in values (id to value) replaced, as another build of the app has them. */
	public static android.content.res.Resources overriding(android.content.res.Resources r, java.util.Map<Integer, Object> values) {
		return new android.content.res.Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				return values.containsKey(id) ? (Boolean) values.get(id) : super.getBoolean(id);
			}

			@Override
			public int getInteger(int id) {
				return values.containsKey(id) ? (Integer) values.get(id) : super.getInteger(id);
			}
		};
	}

	/** Runs the main looper for ms of its clock, giving background threads real time between steps. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try { Thread.sleep(10); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Idles until the condition holds, at most ms of real time (the looper's clock runs faster). */
	public static boolean idleUntil(java.util.function.BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (done.getAsBoolean()) return true;
			idle(100);
		}
		return done.getAsBoolean();
	}

	/** The next activity that was started from the given one, created and resumed, or null. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(c, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Visible texts of a view tree, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v == null || v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
		}
		return out;
	}

	/** The dialog showing now, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Waits for a dialog that offers OK (a progress dialog offers none) and presses it, as a user would. */
	public static void pressOk() {
		java.util.function.Supplier<Button> ok = () -> dialog() instanceof AlertDialog
				? ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE) : null;
		if (!idleUntil(() -> ok.get() != null && ok.get().getVisibility() == View.VISIBLE, 10000))
			throw new IllegalStateException("no dialog offers OK");
		ok.get().performClick();
	}

	/** Prints a screen's texts and saves it as target/screens/name.png. */
	public static void show(String name, View root) throws Exception {
		System.out.println("== " + name + ": " + texts(root));
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream f = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
	}
}
