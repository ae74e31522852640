package dk.zalvevan.dnature.logbook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

/** Test helper: tells which downloaded image a view shows. */
final class DownloadedContent {
	/** Whether the view shows the downloaded image imageId (each sample image is one colour). */
	static boolean shows(ImageView view, int imageId) throws Exception {
		if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
		byte[] png = Files.readAllBytes(new File(view.getContext().getFilesDir(), imageId + ".png").toPath());
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return shown.getPixel(0, 0) == BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
	}
}
