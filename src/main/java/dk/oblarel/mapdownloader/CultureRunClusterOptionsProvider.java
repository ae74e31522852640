package dk.oblarel.mapdownloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

/**
 * Cluster icons: the number of markers in the cluster drawn in the middle of R.drawable.ic_cluster,
 * or of the image file at clusterIconPath when one is given. Icons are made once per count.
 */
public class CultureRunClusterOptionsProvider implements ClusterOptionsProvider {
	private static final int FALLBACK_SIZE_DP = 40;
	private static final int FALLBACK_TEXT_SP = 14;

	private final Resources mResources;
	private final String mClusterIconPath;
	private final SparseArray<BitmapDescriptor> mIcons = new SparseArray<BitmapDescriptor>();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mBackground;

	public CultureRunClusterOptionsProvider(Resources resources, String clusterIconPath) {
		mResources = resources;
		mClusterIconPath = clusterIconPath;

		int textColor = Color.WHITE;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, FALLBACK_TEXT_SP,
				resources.getDisplayMetrics());
		try {
			textColor = resources.getColor(R.color.ame_default_cluster_text_color);
			textSize = resources.getDimension(R.dimen.ame_default_cluster_text_size);
		} catch (Resources.NotFoundException ignored) {
			// The defaults above are used.
		}
		mTextPaint.setColor(textColor);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	public ClusterOptions getClusterOptions(List<Marker> markers) {
		int count = markers.size();
		BitmapDescriptor icon = mIcons.get(count);
		if (icon == null) {
			icon = BitmapDescriptorFactory.fromBitmap(createIcon(count));
			mIcons.put(count, icon);
		}
		return new ClusterOptions().icon(icon).anchor(0.5f, 0.5f);
	}

	/** A copy of the background with the count centred on it. */
	private Bitmap createIcon(int count) {
		Bitmap background = getBackground();
		Bitmap bitmap = background.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		String text = String.valueOf(count);

		// Large counts are drawn smaller so they stay inside the icon.
		Paint paint = mTextPaint;
		float maxWidth = bitmap.getWidth() * 0.8f;
		float width = paint.measureText(text);
		if (width > maxWidth) {
			paint = new Paint(mTextPaint);
			paint.setTextSize(mTextPaint.getTextSize() * maxWidth / width);
		}
		float x = bitmap.getWidth() / 2f;
		float y = bitmap.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text, x, y, paint);
		return bitmap;
	}

	/** The image file when set and readable, otherwise R.drawable.ic_cluster; loaded once. */
	private Bitmap getBackground() {
		if (mBackground == null) {
			if (mClusterIconPath != null && mClusterIconPath.length() > 0) {
				mBackground = BitmapFactory.decodeFile(mClusterIconPath);
			}
			if (mBackground == null) {
				mBackground = drawableToBitmap(mResources.getDrawable(R.drawable.ic_cluster));
			}
		}
		return mBackground;
	}

	/** Draws any drawable (bitmap or shape) into a bitmap of its own size. */
	private Bitmap drawableToBitmap(Drawable drawable) {
		int fallback = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FALLBACK_SIZE_DP,
				mResources.getDisplayMetrics());
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
