/*
 * Draws an augmented-reality overlay of points of interest on a custom View. setModel supplies the
 * POI list and setBearing supplies the heading. Each onDraw runs drawModel, which passes every POI
 * whose bearing lies within 8 degrees either side of the heading to drawPoi for drawing. setModel,
 * setBearing and the draw pass all lock on the view, so the list and the heading cannot change
 * mid-frame. Drawing records each drawn POI's screen rectangles, which onTouchEvent hit-tests to
 * open details, while POIs within minDistanceToPoi also fill the TextView and ImageView passed to
 * setViews, which must be called before the first draw.
 */
package dk.zalvevan.dnature.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import helpers.ContentHelper;

import java.util.ArrayList;

public final class ArView extends View {

    public ArView(Context context) {
        super(context);
        init();
    }

    public ArView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Touch-down point; with mRadius, the finger's current distance from it, onDraw draws a
     * feedback circle while a finger is down.
     */
    private float mInitX;
    private float mInitY;
    private float mRadius; // Temporary variable used in draw-callback

    private Paint mPaint;
    private Paint mDebugPaint;
    private Paint mTextPaint;
    private boolean mDrawing;
    /**
     * All POIs from the last setModel; mHerePois is the subset that was within minDistanceToPoi at
     * that moment.
     */
    private ArrayList<ResolvedPoi> mPois;
    private ArrayList<ResolvedPoi> mHerePois;

    private static final String TAG = "Nature/ARV";

    private static final int INVALIDPOIID = -1;
    private final int mMaxDegree = 360;
    /**
     * Half-width of the visible bearing window in degrees; drawPoi spreads the full 16-degree
     * window across the view width.
     */
    private final int mDeltaBearing = 8;

    private int mWidth;
    private int mHeight;
    private boolean mReadyToDraw;
    private int mBearing;
    private int mMinBearing;
    private int mMaxBearing;
    /**
     * Id of the near POI shown in the side views after the last draw, or INVALIDPOIID when none is
     * near.
     */
    private int mSelectedPoiId;

    private TextView mCurrentPoiText;
    private ImageView mCurrentPoiImageView;

    private int minDistanceToPoi;
    /**
     * Single-entry icon cache: path, size and decoded bitmap of the last icon drawPoi loaded,
     * reused while consecutive POIs share the same path.
     */
    private String mImagePath = "";
    private int mImageWidth;
    private int mImageHeight;
    private Bitmap mBitmap = null;

    private int mMaxDistance = 0;

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.WHITE);
        mPois = new ArrayList<ResolvedPoi>();
        mHerePois = new ArrayList<ResolvedPoi>();

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(30);
        mTextPaint.setColor(Color.WHITE);

        mDebugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDebugPaint.setStyle(Paint.Style.STROKE);
        mDebugPaint.setStrokeWidth(1);
        mDebugPaint.setColor(Color.RED);

        mDrawing = false;
        mBearing = 0;
        mWidth = -1;
        mHeight = -1;
        mReadyToDraw = false;
        // By default a POI counts as near only within 1 meter.
        minDistanceToPoi = 1;
        mBottomOffset = 0;
        mSelectedPoiId = INVALIDPOIID;
    }

    /**
     * POIs within this distance are shown as the current POI.
     *
     * @param distanceInMeters distance in meters
     */
    public void setMinDistanceToPoi(int distanceInMeters) {
        // The near set is only computed in setModel, so a new threshold takes effect from the next
        // setModel call.
        minDistanceToPoi = distanceInMeters;
        Log.d(TAG, "Min distance to POI set: " + minDistanceToPoi);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered by the parent in each direction, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        Log.d(TAG, "Measure:" + widthMeasureSpec + " x " + heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        mWidth = right - left;
        mHeight = bottom - top;

        Log.d(TAG, "onLayout (changed: " + changed + "):" + (right - left)
                + " x " + (bottom - top));

        // Until the first layout onDraw draws nothing, since mWidth and mHeight are still -1.
        mReadyToDraw = true;
        Log.d(TAG, "Ready to draw.");
    }

    public synchronized void setModel(ArrayList<ResolvedPoi> pois, int maxDistance) {
        mPois = pois;
        mMaxDistance = maxDistance;

        // Rebuilds the near list and clears every POI's hit rectangles so touches cannot match
        // positions from the previous model.
        mHerePois.clear();
        for (ResolvedPoi p : mPois) {
            if (p.getDistance() <= minDistanceToPoi) {
                mHerePois.add(p);
            }
            p.disable();
        }

        Log.d(TAG, "Using " + mPois.size() + " POIs, max distance = " + mMaxDistance);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mReadyToDraw) {
            if (mDrawing) {
                canvas.drawCircle(mInitX, mInitY, mRadius, mPaint);
            }

            // Locking on the view makes setModel and setBearing wait until the whole frame is
            // drawn.
            synchronized (this) {
                drawModel(canvas);
            }
        }
    }

    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        // Scales a copy of the cached icon; the caller recycles the result after drawing, leaving
        // the cached mBitmap intact.
        Bitmap b = bm.copy(bm.getConfig(), bm.isMutable());
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
        return resizedBitmap;
    }

    private int mBottomOffset;

    /**
     * Pixels by which icons are raised above the vertical centre of the view.
     */
    public void setBottomOffset(int offset) {
        mBottomOffset = offset;
    }

    private void drawPoi(Canvas canvas, ResolvedPoi poi) {
        // Calculate all x positions
        int relative = 0;
        int b = poi.getBearing();
        // 16 is twice mDeltaBearing, the full width of the visible window. E.g. heading 100 gives
        // mMinBearing 92; a POI at 100 gets relative 8 and xpos = mWidth * 8 / 16, the horizontal
        // centre.
        int relative_max = 16;

        // E.g. heading 2 gives mMinBearing 354; a POI at bearing 3 gets relative 360 - 354 + 3 =
        // 9.
        if (b <= mMinBearing) {
            // Bearing has wrapped past 0
            relative = mMaxDegree - mMinBearing + b;
        } else {
            relative = b - mMinBearing;
        }

        int xpos = mWidth * relative / relative_max;

        // and all y positions to ensure a correct location
        int ypos = mHeight / 2 - mBottomOffset;

        // Resolve IkonImage (wrap around for speed). Only new images will be loaded.
        String imagePath = poi.getImage();

        // Only one bitmap is cached, so POIs with alternating icon paths decode their file on each
        // draw.
        if (!mImagePath.equals(imagePath)) {
            if (mBitmap != null) {
                mImagePath = "";
                // Recycling the old bitmap before decoding keeps at most one full-size icon in
                // memory.
                mBitmap.recycle();
                mBitmap = null;
            }

            mImagePath = imagePath;
            mBitmap = BitmapFactory.decodeFile(imagePath);
            // An image that is missing or cannot be read takes no room; the text still shows.
            mImageWidth = mBitmap == null ? 0 : mBitmap.getWidth();
            mImageHeight = mBitmap == null ? 0 : mBitmap.getHeight();
        }

        float scale = 3.0f; //grow all images
        // E.g. a 32 x 32 icon is drawn 96 x 96.
        int scaledWidth = (int) (mImageWidth * scale);
        int scaledHeight = (int) (mImageHeight * scale);

        Bitmap scaledBitmap = mBitmap == null ? null : getResizedBitmap(mBitmap, scaledWidth, scaledHeight);

        Rect src = new Rect(0, 0, mImageWidth, mImageHeight);
        Rect dest = new Rect(xpos, ypos, xpos + scaledWidth, ypos + scaledHeight);
        if (scaledBitmap != null) {
            canvas.drawBitmap(scaledBitmap, null, dest, null);
            // The scaled copy is made afresh on every draw, so it is recycled right after drawing.
            scaledBitmap.recycle();
        }

        // Show text below image
        String s = poi.getDistance() + " m " + poi.getText();
        Rect textBounds = new Rect();
        mTextPaint.getTextBounds(s, 0, s.length(), textBounds);
        int textWidth = textBounds.right - textBounds.left;
        // Text bounds run from a negative top above the baseline down to the bottom, so textHeight
        // is negative and adding half of it moves the baseline up by half the text height.
        int textHeight = textBounds.top - textBounds.bottom;
        // Centres the text horizontally on the icon's centre.
        int textXPos = (scaledWidth / 2) + xpos - (textWidth / 2);
        int textYPos = ypos + scaledHeight + textHeight / 2;

        canvas.drawText(s, textXPos, textYPos, mTextPaint);
        textBounds.set(textXPos, textYPos, textXPos + textWidth, textYPos + textHeight); //textHeight is negative!

        // xpos, ypos, xpos+scaledWidth, ypos+scaledHeight should be used for click detection!!
        poi.enable(dest, textBounds);
    }

    private void drawModel(Canvas canvas) {
        // The window bounds are recomputed from mBearing every frame and are read by drawPoi for x
        // positions.
        mMinBearing = mBearing;
        mMaxBearing = mBearing;

        if (mMinBearing - mDeltaBearing >= 0) {
            mMinBearing -= mDeltaBearing;
        } else {
            // E.g. heading 3 gives 360 + (3 - 8) = 355.
            mMinBearing = mMaxDegree + (mMinBearing - mDeltaBearing);
        }

        if (mMaxBearing + mDeltaBearing <= mMaxDegree) {
            mMaxBearing += mDeltaBearing;
        } else {
            // E.g. heading 355 gives 355 + 8 - 360 = 3, so mMinBearing 347 exceeds mMaxBearing and
            // the wrapped branch below applies.
            mMaxBearing = mMaxBearing + mDeltaBearing - mMaxDegree;
        }

        for (ResolvedPoi poi : mPois) {
            // Clearing first means only POIs drawn in this frame keep hit rectangles for touches.
            poi.disable();
            int b = poi.getBearing();
            if (poi.getDistance() <= minDistanceToPoi) {
            }
            // The bounds are exclusive: a POI exactly 8 degrees off the heading is not drawn.
            if (mMinBearing < mMaxBearing) {
                // Normal situation
                if (b > mMinBearing && b < mMaxBearing) {
                    // Between the bearing range
                    drawPoi(canvas, poi);
                }
            } else {
                // Under 0, over 360 state
                if ((b > mMinBearing && b < mMaxDegree) || (b < mMaxBearing)) {
                    // Inside POI range
                    drawPoi(canvas, poi);
                }
            }

        }

        // The side views come from setViews, which must have been called before this draw.
        if (mHerePois.size() == 0) {
            mCurrentPoiImageView.setVisibility(View.INVISIBLE);
            mCurrentPoiText.setVisibility(View.INVISIBLE);
        } else {
            mCurrentPoiImageView.setVisibility(View.VISIBLE);
            mCurrentPoiText.setVisibility(View.VISIBLE);
        }

        // When several POIs are near, each overwrites the side views in turn, so the last one in
        // the list is shown and selected; its icon is decoded from file on every frame.
        mSelectedPoiId = INVALIDPOIID;
        Bitmap b;
        for (ResolvedPoi poi : mHerePois) {
            mSelectedPoiId = poi.getId();
            mCurrentPoiText.setText(poi.getText());
            b = BitmapFactory.decodeFile(poi.getImage());
            mCurrentPoiImageView.setImageBitmap(b);
        }
    }

    public void showPoiDetailsForNearPoi() {
        // Uses the selection from the last draw and does nothing when no POI was near.
        if (mSelectedPoiId != INVALIDPOIID) {
            ContentHelper.openPoiDetails(getContext(), mSelectedPoiId);
        }
    }

    private void showPoiDetails(int x, int y) {
        // Every drawn POI under the point opens its details, so overlapping POIs each open theirs.
        for (ResolvedPoi poi : mPois) {
            if (poi.selected(x, y)) {
                Log.d(TAG, "Poi selected: " + poi.getId());
                ContentHelper.openPoiDetails(getContext(), poi.getId());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Move only updates the circle radius; down starts the circle and hit-tests the touch; up
        // hides the circle.
        if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();
            mRadius = (float) Math.sqrt(Math.pow(x - mInitX, 2)
                    + Math.pow(y - mInitY, 2));
        } else if (action == MotionEvent.ACTION_DOWN) {
            mInitX = event.getX();
            mInitY = event.getY();
            mRadius = 1;
            mDrawing = true;

            showPoiDetails((int) mInitX, (int) mInitY);
        } else if (action == MotionEvent.ACTION_UP) {
            mDrawing = false;
        }
        // Redrawing on every event lets the circle follow the finger; returning true keeps the
        // later events of the gesture coming.
        invalidate();
        return true;
    }

    public synchronized void setBearing(int b) {
        // Heading in degrees for the next draw; the lock keeps it from changing during a frame.
        mBearing = b;
    }

    public void setViews(TextView tv, ImageView iv) {
        mCurrentPoiText = tv;
        mCurrentPoiImageView = iv;
    }
}
