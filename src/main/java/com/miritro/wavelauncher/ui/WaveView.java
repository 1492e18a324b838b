/*
 * Draws an overlay strip with a blurred wave band and a row of item icons laid along a curve above
 * it, where icons nearer the finger are drawn larger. onPositionChanged stores the finger x and
 * moves the window to sit just above the finger. It then calls calculateSelectedIndex, which
 * recomputes each item's volume (its share of the width) and picks the item under the finger from
 * the running totals. onDraw rebuilds both curves from the finger x and walks the icon curve with
 * PathMeasure, giving each icon a stretch proportional to its volume. It adds an optional overlay
 * and label above the selected icon. setItems sizes the volume arrays that these steps index.
 */
package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.utils.GraphUtils;

public class WaveView extends AbstractOverlayView {
    
    /**
     * Initial fill colour of the wave paint, set in initialize and replaceable through setColor.
     */
    public static final int DEFAULT_COLOR = 0xBB555555;
    
    public static final int DEFAULT_LABEL_BACKGROUND_COLOR = 0x7F333333;
    
    public static final int DEFAULT_LABEL_COLOR = Color.WHITE;

    private static final String TAG = "WaveView";

    /**
     * Number of precomputed alpha filters; an icon's distance from the finger, as a fraction of
     * the width, selects one of them.
     */
    private static final int NUM_ALPHA_FILTERS = 20;
   
    // Alpha reduction (out of 255) reached by the last filter.
    private static final float MAX_ALPHA_DELTA = 150.0f;
    
    /**
     * With the alpha filters active, an icon is dimmed more the further its centre is from the
     * finger.
     */
    private static final float WAVE_THICKNESS = 0.45f; // How thick is the wave, relative to WaveView's height.
    
    // Paint's:
    private Paint mWavePaint;
    
    private Paint mBitmapPaint;
    
    private Paint mLabelPaint;
    
    private float mLabelBackgroundPadding;
    
    /**
     * Extra offset added to the label background so the rounded box sits slightly right of and
     * above the padded text.
     */
    private float mLabelBackgroundCorrection;
    
    private float mLabelBackgroundCornerRadius;
    
    private Paint mLabelBackgroundPaint;
    
    // The path used to draw up the wave.
    private Path mWavePath = new Path();
    
    // The path used by the Icons to calculate their positions.
    private Path mBitmapsPath = new Path();
    
    private PathMeasure mWavePathMeasure = new PathMeasure();
    
    private Matrix mWavePathMeasureMatrix = new Matrix();
    
    private float[] mWavePathMeasureMatrixValues = new float[9];
    
    private RectF mLabelBackgroundRect = new RectF();
    
    // Holds the bitmaps and labels.
    private WaveItem[] mWaveItems = null;
    
    // The current finger-selection's position.
    private int mTouchPointX;
    
    /**
     * Count of items up to the last non-null entry of mWaveItems; every volume array has exactly
     * this length.
     */
    private int mValidItems;
    
    /**
     * Height in pixels of the overlay window, read from resources, and the base height for both
     * curves in prepareForDrawing.
     */
    private int mWaveHeight;
    
    /**
     * Gap kept between the finger and the bottom of the window when it is repositioned.
     */
    private int mWaveDistanceFromFinger;
    
    // Stores each item's `volume`
    private float[] mItemRelativeVolume;
    
    // An array used to store accumulated volumes. Each item's volume plus the volumes of all previous items.
    private float[] mItemAccumulatedVolume, mItemFixedAccumulatedVolume;
    
    /**
     * Sum of all item volumes, used to turn volumes into fractions of the width or of the icon
     * path length.
     */
    private float mTotalVolume;
    
    /**
     * Index of the item under the finger, or -1 when there are no items or the width is still
     * unknown.
     */
    private int mSelectedIndex = -1;
    
    /**
     * Selection seen at the last check, so the accumulated volumes are only snapshotted into
     * mItemFixedAccumulatedVolume when the selection changes.
     */
    private int mLastSelectedIndex = -1;
    
    private int mFlags = 0;
    
    // Whether our volumes are already calculated. Need recalculation?
    private boolean mItemVolumesValid = false;
    
    // Whether we should display overlays on dragged icons.
    private boolean mOverlaysEnabled = false;
    
    // Whether we should display the label of dragged icons.
    private boolean mSelectedItemLabelEnabled = true;
    
    /**
     * When true, onDraw sets one of mAlphaFilters on mBitmapPaint for each icon before drawing it.
     */
    private boolean mAlphaEffectsEnabled = false;
    
    private ColorMatrixColorFilter[] mAlphaFilters;
    
    private Rect mTextBounds = new Rect();
    
    /**
     * Multiplier applied to every item volume, and so to every icon's drawn scale.
     */
    private float mMaxIconSize = 1;
    
    public WaveView(Context context) {
        super(context);
        initialize(context);
    }
    
    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
        // At this point mWaveItems is still null, so this only sets mSelectedIndex to -1.
        calculateSelectedIndex(0);
    }
    
    public void setOverlaysEnabled(boolean enabled) {
        mOverlaysEnabled = enabled;
    }
    
    public void setSelectedItemLabelEnabled(boolean displaySelectedItemLabel) {
        mSelectedItemLabelEnabled = displaySelectedItemLabel;
    }
    
    public void setAlphaEffectsEnabled(boolean enabled) {
        mAlphaEffectsEnabled = enabled;
        // Clearing the filter matters because the last filter set in onDraw would otherwise stay
        // on the paint and keep dimming every icon.
        if (!enabled) {
            mBitmapPaint.setColorFilter(null);
        }
    }
    
    public void setFlags(int flags) {
        // Flags accumulate by OR, so earlier bits stay set until clearFlags removes them.
        mFlags |= flags;
    }
    
    public void clearFlags(int flags) {
        mFlags &= ~flags;
    }
    
    private void initialize(Context context) {
        mWavePaint = new Paint();
        mWavePaint.setAntiAlias(true);
        mWavePaint.setStyle(Paint.Style.FILL);
        // The 10px normal blur softens the wave's edges instead of leaving a hard outline.
        mWavePaint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
        mWavePaint.setStrokeWidth(2);
        
        mWavePaint.setColor(DEFAULT_COLOR);
        
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setColor(DEFAULT_LABEL_COLOR);
        mLabelPaint.setTextSize(GraphUtils.dipToPixels(14));
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        
        mLabelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelBackgroundPaint.setColor(DEFAULT_LABEL_BACKGROUND_COLOR);
        
        mLabelBackgroundPadding = GraphUtils.dipToPixelsExact(5.0f);
        mLabelBackgroundCorrection = GraphUtils.dipToPixelsExact(2.2f);
        mLabelBackgroundCornerRadius = GraphUtils.dipToPixelsExact(6.0f);
        
        mAlphaFilters = new  ColorMatrixColorFilter[NUM_ALPHA_FILTERS];
        float[] colorMatrix = new float[] {
                            1, 0, 0, 0, 0,
                            0, 1, 0, 0, 0,
                            0, 0, 1, 0, 0,
                            0, 0, 0, 1, 0};
        
        for (int i = 0; i < NUM_ALPHA_FILTERS; i++) {
            // Index 18 is the alpha-to-alpha coefficient of the 4x5 matrix, so filter i scales
            // alpha by 1 - 7.5*i/255: filter 0 keeps full alpha, and filter 19 keeps about 0.44 of
            // it.
            colorMatrix[18] = 1 - (MAX_ALPHA_DELTA / NUM_ALPHA_FILTERS * i) / 255;
            mAlphaFilters[i] = new ColorMatrixColorFilter(colorMatrix);
        }
        
        mWaveHeight = (int) context.getResources().getDimension(R.dimen.wave_view_height);
        
        // Full-width window of wave height, created as a system overlay with a translucent pixel
        // format; Gravity.TOP makes the y set in onPositionChanged measure from the top of the
        // screen.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, mWaveHeight,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                 PixelFormat.TRANSLUCENT);
        
        mLayoutParams.gravity = Gravity.TOP;
        
        mWaveDistanceFromFinger = GraphUtils.dipToPixels(5);
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        try {
            float waveLength = mScreenWidth;
            // Both curves depend on the finger x, so they are rebuilt on every frame before
            // anything is drawn.
            prepareForDrawing();
            
            // Calculate volumes everytime since they may have been invalidated.
            calculateItemVolumes(waveLength, mTouchPointX);
            
            canvas.drawPath(mWavePath, mWavePaint);
            
            // Attach the path in there...
            mWavePathMeasure.setPath(mBitmapsPath, false);
            
            // The wave band is still drawn when there are no items; only the icon pass is skipped.
            if (mWaveItems == null || mValidItems == 0) {
                return;
            }
            
            final int numItems = mValidItems;
            
            final float iconSize = mWaveItems[0].getIconSize();
            
            // Start first item at the middle of it.
            final float pathLength = mWavePathMeasure.getLength();
            // factor converts volume units into path length, so all volumes together span the
            // whole icon curve.
            final float factor = pathLength / mTotalVolume;
            // The first icon's centre sits halfway into its own stretch.
            float nextDistance = mItemRelativeVolume[0] / 2 * factor;
           
            for (int i = 0; i < numItems; i++) {
                final WaveItem item = mWaveItems[i];
                Bitmap bitmap = item.getIcon();
                
                if (bitmap == null) {
                   // Inside the try block, this exception is caught below and only logged, so the
                   // remaining icons of this frame are not drawn.
                   throw new IllegalStateException("Did you forget to call WaveItem.loadInternalData?");
                }
                
                final float scale = mItemRelativeVolume[i];
                final float width = iconSize * scale;
                
                // POSITION_MATRIX_FLAG gives a matrix that only translates to the point at this
                // distance along the curve.
                mWavePathMeasure.getMatrix(nextDistance, mWavePathMeasureMatrix, PathMeasure.POSITION_MATRIX_FLAG);
                
                // Apply this so we are centered:
                mWavePathMeasureMatrix.preTranslate(-width / 2, -width / 2);
                // With pre-operations the bitmap is scaled first and then shifted by half the
                // scaled width, so an icon of iconSize pixels is centred on the curve point.
                mWavePathMeasureMatrix.preScale(scale, scale);
                if (mAlphaEffectsEnabled) {
                	// delta compares the finger's fraction of the width with the icon centre's
                	// fraction: for a finger at 0.5 and an icon centre at 0.2, delta is 0.3,
                	// alphaPos is 6 and alpha is scaled by about 0.82.
                	float delta = Math.abs(1.0f * mTouchPointX / waveLength - getMidAccumulativeVolume(i));
                	int alphaPos = (int)(NUM_ALPHA_FILTERS * delta);
                    mBitmapPaint.setColorFilter(mAlphaFilters[alphaPos]);
                }
                
                if (i == mSelectedIndex) {
                    // Yeah, this is the one the user is currently dragging!
                    // Do some fun stuff will yah?
                    mWavePathMeasureMatrix.getValues(mWavePathMeasureMatrixValues);
                    
                    canvas.drawBitmap(bitmap, mWavePathMeasureMatrix, mBitmapPaint);
                    
                    String label = item.getLabel();
                    
                    // The horizontal anchor comes from the icon's share of the volume, not from
                    // the curve point, so it follows the selection logic.
                    float midScreen = getMidScreenPosition(mSelectedIndex);
                    float labelOffset = 0;
                    float labelHalfHeight = 0;
                    float overlayHalfSize = 0;
                    Bitmap overlay = item.getOverlay();
                    
                    boolean drawLabel = mSelectedItemLabelEnabled && label != null;
                    boolean drawOverlays = mOverlaysEnabled && overlay != null;
                    
                    if (drawLabel) {
                        mLabelPaint.getTextBounds(label, 0, label.length(), mTextBounds);
                        labelOffset = mTextBounds.width();
                        midScreen -= labelOffset / 2;
                        // Bounds height and overlay width are ints, so halving them truncates: an
                        // odd width of 31 gives 15.
                        labelHalfHeight = mTextBounds.height() / 2;
                    }
                    
                    if (drawOverlays) {
                        overlayHalfSize = overlay.getWidth() / 2;
                        // Shifting left by half the label width and half the overlay width centres
                        // the overlay-plus-label group on the icon.
                        midScreen -= overlayHalfSize;
                    }
                    
                    // Left bound
                    if (midScreen < overlayHalfSize) {
                        // The clamps keep the group inside the screen width; the right clamp runs
                        // last, so it wins when the group is wider than the screen.
                        midScreen = overlayHalfSize;
                    }
                   
                    // Right bound
                    if (midScreen + overlayHalfSize + labelOffset > mScreenWidth) {
                        midScreen = mScreenWidth - labelOffset - overlayHalfSize;
                    }
                    
                    float iconsMaxHeight = Math.max(labelHalfHeight, overlayHalfSize);
                    
                    // The group is centred vertically at half its tallest part above the icon's
                    // top edge.
                    float midScreenHeight = mWavePathMeasureMatrixValues[5] - iconsMaxHeight;
                    
                    float minHeight = iconsMaxHeight + mLabelBackgroundPadding + mLabelBackgroundCorrection + 1;
                    
                    if (midScreenHeight < minHeight) {
                        // Keeps the padded label box below the top of the window when the icon
                        // sits high on the curve.
                        midScreenHeight = minHeight;
                    }
                    
                    if (drawOverlays) {
                        // The overlay's left edge is at midScreen and it is centred vertically on
                        // midScreenHeight; the label starts after its full width.
                        canvas.drawBitmap(overlay, midScreen, midScreenHeight - overlayHalfSize, null);
                    }
                    
                    if (drawLabel && labelOffset > 0) {
                        // The box runs from the text start minus padding plus correction, for text
                        // width plus padding, and from padding plus correction above the centre
                        // line down to the text height plus padding.
                        float rectLeft = midScreen + overlayHalfSize + overlayHalfSize - mLabelBackgroundPadding + mLabelBackgroundCorrection;
                        float rectRight = rectLeft + labelOffset + mLabelBackgroundPadding;
                        float rectTop = midScreenHeight - mLabelBackgroundPadding - mLabelBackgroundCorrection;
                        float rectBottom = rectTop + labelHalfHeight + labelHalfHeight + mLabelBackgroundPadding;
                        
                        mLabelBackgroundRect.set((int)rectLeft, (int)rectTop, (int)rectRight, (int)rectBottom);
                        canvas.drawRoundRect(mLabelBackgroundRect, mLabelBackgroundCornerRadius, mLabelBackgroundCornerRadius, mLabelBackgroundPaint);
                        
                        // The text baseline is half the text height below the centre line, so the
                        // text sits roughly centred on it.
                        canvas.drawText(label, midScreen + overlayHalfSize + overlayHalfSize, midScreenHeight + labelHalfHeight, mLabelPaint);
                    }
                } else {
                    canvas.drawBitmap(bitmap, mWavePathMeasureMatrix, mBitmapPaint);
                }
                
                // Go to next item:
                nextDistance += mItemRelativeVolume[i] / 2 * factor;
                if (i < numItems - 1) {
                    // Adding half of this item's stretch and half of the next one moves from
                    // centre to centre.
                    nextDistance += mItemRelativeVolume[i + 1] / 2 * factor;
                }
            }
            
        } catch (Exception e) {
            // Any failure during drawing is logged with its stack trace and ends this frame's
            // drawing without propagating.
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    /**
     * Prepare the paths...
     */
    private void prepareForDrawing() {
        final float twoPointsX = mScreenWidth;
        final float twoPointsHeight = mWaveHeight;
        
        // Range [0,1]
        final float touchFactor = mTouchPointX / twoPointsX;
        
        // With H the wave height and f the finger fraction, the wave's lower left end rises from H
        // to 7H/8 as the finger moves right, and the right end mirrors it.
        final int leftPointY = (int) (twoPointsHeight - (twoPointsHeight * touchFactor / 8));
        final int rightPointY = (int) (twoPointsHeight - (twoPointsHeight * (1 - touchFactor) / 8));
        
        final float bitmapsPathHeight = twoPointsHeight * WAVE_THICKNESS;
        
        // The upper ends sit 0.45H minus up to half of that above the lower ends. Example: for
        // H=100 and f=0.5, the lower ends are at 93 and the upper ends at 93-33=60.
        final int leftPoint2Y = (int) (bitmapsPathHeight - (bitmapsPathHeight * touchFactor) / 2);
        final int rightPoint2Y = (int) (bitmapsPathHeight - (bitmapsPathHeight * (1 - touchFactor)) / 2);
        
        // The path used by the Icons to calculate their positions.
        mBitmapsPath.rewind();
        mBitmapsPath.moveTo(         0, leftPointY - leftPoint2Y);
        // Both ends of the icon curve meet the upper edge of the wave, and its control point is
        // above the finger at y 0.
        mBitmapsPath.quadTo(mTouchPointX, 0, twoPointsX, rightPointY - rightPoint2Y);
        
        // The real wave
        mWavePath.rewind();
        mWavePath.moveTo(         0, leftPointY);
        // The band is closed from two quadratic edges sharing the finger x as control: the lower
        // edge has control y -H/4+0.45H, and the upper edge is drawn back right to left with
        // control y -H/4.
        mWavePath.quadTo(mTouchPointX, -twoPointsHeight / 4 + bitmapsPathHeight, twoPointsX, rightPointY);
        mWavePath.lineTo(     twoPointsX, rightPointY - rightPoint2Y);
        mWavePath.quadTo(mTouchPointX, -twoPointsHeight / 4, 0, leftPointY - leftPoint2Y);
        mWavePath.lineTo(0, leftPointY);
        mWavePath.close();
    }
    
    /**
     * Calculate the allocated volume for all items.
     */
    private void calculateItemVolumes(float totalWidth, float touchPoint) { 
        final boolean hasItems = mWaveItems != null;
        final int items = hasItems ? mValidItems : 0;
        
        // Volumes are cached until invalidateItemVolumes clears the flag, so repeated draws for
        // the same touch reuse them.
        if (items == 0 || totalWidth == 0 || mItemVolumesValid) {
            return;
        }
        
        mItemVolumesValid = true;
        
        // Each item's home centre is (i+0.5)*itemWidth, as if all items shared the width equally.
        final float itemWidth = totalWidth / items;
        
        mTotalVolume = 0;
        final float k = 4;
        
        for (int i = 0; i < items; i++) {
            float distance = touchPoint - (i + 0.5f) * itemWidth;
            
            // Relative distance of touchFactor: distance
            float factor = Math.abs(distance) / totalWidth;
            
            float finalFactor = k * factor;
            
            GraphUtils.interpolate(5.0f, 12.0f, items, 1.0f, 2.0f, true, true);
            
            // Volume = (0.5 + 3^-(4d)^2) * mMaxIconSize, where d is the distance to the finger as
            // a fraction of the width. For width 1000, four items and a finger at 125, the volumes
            // are 1.5, 0.833, 0.512 and 0.5 times the maximum.
            mItemRelativeVolume[i] = (float)(0.5 + Math.pow(3.0, -(finalFactor * finalFactor))) * mMaxIconSize;
            
            mTotalVolume += mItemRelativeVolume[i];
        }
        
        mItemAccumulatedVolume[0] = mItemRelativeVolume[0];
        
        // Prefix sums: entry i is the right edge of item i in volume units, and the last entry
        // equals mTotalVolume.
        for (int i = 1; i < items; i++) {
            mItemAccumulatedVolume[i] = mItemAccumulatedVolume[i - 1] + mItemRelativeVolume[i];
        }
    }
    
    @Override
    protected void onPositionChanged(int x, int y) {
        // The window bottom sits mWaveDistanceFromFinger above the finger.
        mLayoutParams.y = y - mWaveHeight - mWaveDistanceFromFinger;
        mTouchPointX = x;
        calculateSelectedIndex(x);
    }
    
    public void refreshSelectedIndex() {
        calculateSelectedIndex(mTouchPointX);
    }
    
    private void calculateSelectedIndex(float xPosition) {
        boolean hasItems = mWaveItems != null;
        int items = hasItems ? mValidItems : 0;
        
        if (items == 0 || mScreenWidth == 0) {
            mSelectedIndex = -1;
            return;
        }
        
        // Volumes are forced to recompute for this x even if they are cached.
        invalidateItemVolumes();
        calculateItemVolumes(mScreenWidth, xPosition);
        
        float[] volumes = mItemAccumulatedVolume;
        // Maps x to the same fraction of the total volume. With the volumes above (total 3.345),
        // x=125 gives 0.418, which is below 1.5, so item 0 is selected.
        float searchValue = xPosition / mScreenWidth * mTotalVolume;
        
        for (int i = 0; i < items; i++) {
            
            float currentEntry = volumes[i];
            
            if (searchValue < currentEntry) {
                // The first entry that ends past searchValue is chosen; if none matches, for
                // example at x equal to the width, mSelectedIndex keeps its previous value.
                if (i == 0 || searchValue > volumes[i - 1]) {
                    mSelectedIndex = i;
                    break;
                }
            }
        }
        
        if (mSelectedIndex != mLastSelectedIndex) {
            mLastSelectedIndex = mSelectedIndex;
            System.arraycopy(mItemAccumulatedVolume, 0, mItemFixedAccumulatedVolume, 0, mItemAccumulatedVolume.length);
        }
    }
    
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        invalidate();
    }
    
    public int getSelectedIndex() {
        return mSelectedIndex;
    }
    
    /**
     * Position in the range [0,1]
     */
    public float getMidAccumulativeVolume(int index) {
    	// Volumes are zero before the first calculation after setItems, and this returns 0 rather
    	// than dividing by a zero total.
    	if (mItemRelativeVolume[index] == 0) {
    		return 0;
    	}
        // Centre of the item as a fraction of the total. For the volumes above, item 1 gives
        // (2.333-0.4165)/3.345, about 0.573.
        return (mItemAccumulatedVolume[index] - mItemRelativeVolume[index] / 2) / mTotalVolume;
    }
    
    /**
     * Returns the middle position of icon on screen.
     */
    public float getMidScreenPosition(int index) {
        return getMidAccumulativeVolume(index) * mScreenWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Volumes depend on the total width, so they are marked stale when the size changes.
        invalidateItemVolumes();
    }

    /**
     * Synchronized with onDraw, so the items and volume arrays are not replaced in the middle of a
     * draw.
     */
    public synchronized void setItems(WaveItem[] items) {
        mWaveItems = items;
        
        int len = items.length;
        // Only trailing nulls are trimmed: [a, b, null, null] gives 2 valid items, while a null
        // before the last non-null entry is still counted.
        while (len > 0) {
            WaveItem item = items[len - 1];
            if (item == null) {
                len--;
            } else {
                break;
            }
        }
        
        mValidItems = len;
        
        mItemRelativeVolume = new float[len];
        mItemAccumulatedVolume = new float[len];
        mItemFixedAccumulatedVolume = new float[len];
        
        invalidate();
        invalidateItemVolumes();
    }
    
    private void invalidateItemVolumes() {
        mItemVolumesValid = false;
    }
    
    public void setColor(int color) {
        mWavePaint.setColor(color);
        invalidate();
    }
    
    public void setWaveAnimation(int animation) {
        mLayoutParams.windowAnimations = animation;
    }
    
    public int getColor() {
        return mWavePaint.getColor();
    }
    
    public void setLabelColor(int color) {
        mLabelPaint.setColor(color);
        invalidate();
    }
    
    public int getLabelColor() {
        return mLabelPaint.getColor();
    }
   
    public int getLabelBackgroundColor() {
        return mLabelBackgroundPaint.getColor();
    }
    
    public void setLabelBackgroundColor(int color) {
        mLabelBackgroundPaint.setColor(color);
        invalidate();
    }
    
    public void setMaxIconSize(float factor) {
        mMaxIconSize = factor;
        // Volumes are marked stale because every volume is multiplied by this factor.
        invalidateItemVolumes();
        invalidate();
    }
    
}
