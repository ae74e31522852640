package dk.oblarel.mapdownloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;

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
	private final Resources mResources;
	private final String mClusterIconPath;
	private final SparseArray<BitmapDescriptor> mIcons = new SparseArray<BitmapDescriptor>();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mBackground;

	public CultureRunClusterOptionsProvider(Resources resources, String clusterIconPath) {
		mResources = resources;
		mClusterIconPath = clusterIconPath;

		mTextPaint.setColor(resources.getColor(R.color.ame_default_cluster_text_color));
		mTextPaint.setTextSize(resources.getDimension(R.dimen.ame_default_cluster_text_size));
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
		Bitmap bitmap = getBackground().copy(Bitmap.Config.ARGB_8888, true);
		float x = bitmap.getWidth() / 2f;
		float y = bitmap.getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
		new Canvas(bitmap).drawText(String.valueOf(count), x, y, mTextPaint);
		return bitmap;
	}

	/** The image file when set and readable, otherwise R.drawable.ic_cluster; loaded once. */
	private Bitmap getBackground() {
		if (mBackground == null) {
			if (mClusterIconPath != null) {
				mBackground = BitmapFactory.decodeFile(mClusterIconPath);
			}
			if (mBackground == null) {
				mBackground = BitmapFactory.decodeResource(mResources, R.drawable.ic_cluster);
			}
		}
		return mBackground;
	}
}
