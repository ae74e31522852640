package dk.zalvevan.dnature.logbook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import dk.oblarel.sydfyn.AppRunner;
import helpers.NetHelper;

/**
 * Test helper: puts the content server's database and images where the app's first download puts
 * them (filesDir/downloadeddb.sqlite, filesDir/<Image.Id>.png), fetched by the same requests; the
 * screens read them through the app's own provider.
 */
final class DownloadedContent {
	static void load(Context c, String... serverArgs) throws Exception {
		AppRunner.startServer(serverArgs);
		String server = NetHelper.getServerUrl(c);
		File db = new File(c.getFilesDir(), "downloadeddb.sqlite");
		fetch(server + "/GetDbNoImages.ashx", db);
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor images = d.rawQuery("SELECT Id FROM Image", null)) {
			while (images.moveToNext()) {
				int id = images.getInt(0);
				fetch(server + "/GetBinary.ashx?binaryid=" + id, new File(c.getFilesDir(), id + ".png"));
			}
		}
		d.close();
	}

	/** Whether the view shows the downloaded image imageId (each sample image is one colour). */
	static boolean shows(ImageView view, int imageId) throws Exception {
		if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
		byte[] png = Files.readAllBytes(new File(view.getContext().getFilesDir(), imageId + ".png").toPath());
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return shown.getPixel(0, 0) == BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
	}

	private static void fetch(String url, File to) throws Exception {
		try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(to)) {
			in.transferTo(out);
		}
	}
}
