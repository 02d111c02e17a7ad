/*
 * Keeps two matrices and composes them for drawing. resetMatrix rebuilds the base placement from
 * the padded content size and the display type, and clears the user matrix. zoomBy, zoomTo and
 * panBy change only the user matrix, then keepInBounds nudges it so the image stays over the view.
 * Every change ends in applyMatrix, which hands a copy of base-then-user to the ImageView. A new
 * image, a changed layout or a new display type therefore drops the user's zoom.
 */
package com.mm.views.ui.widget.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image through a matrix: a base matrix that places the image in the
 * view as the {@link DisplayType} says, and a user matrix of zoom and pan on top of it.
 */
public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** The image at its own size, centred. */
        NONE,
        /** The image scaled, up or down, to fit the view. */
        FIT_TO_SCREEN,
        /** The image scaled down to fit the view when it is bigger; otherwise its own size. */
        FIT_IF_BIGGER
    }

    protected static final float MAX_ZOOM = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    /**
     * Reused by getImageViewMatrix, so the matrix that method returns is overwritten on its next
     * call.
     */
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView uses the matrix given to setImageMatrix only under the MATRIX scale type;
        // otherwise it places the drawable by its own rule.
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        // Setting the same type does nothing, so the user's zoom survives.
        if (type != displayType) {
            displayType = type;
            resetMatrix();
        }
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor sets an android:src image before this class's fields exist.
        if (baseMatrix != null) {
            resetMatrix();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed size or position re-places the image; a plain relayout keeps the current
        // zoom.
        if (changed) {
            resetMatrix();
        }
    }

    /** Places the image anew by the display type and drops the user's zoom and pan. */
    protected void resetMatrix() {
        userMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        // The content size excludes padding, because ImageView offsets the drawing by the padding
        // before applying the matrix.
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or without a sized drawable, the base stays identity; the next changed
        // layout or new drawable computes it.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float fit = Math.min(vw / dw, vh / dh);
            // Example: a 2000x500 image in a 1000x500 area gives fit = min(0.5, 1) = 0.5 for both
            // fitting types and 1 for NONE; a 100x100 image there gives fit 5, so FIT_TO_SCREEN
            // scales by 5 while FIT_IF_BIGGER keeps 1.
            float scale = displayType == DisplayType.FIT_TO_SCREEN ? fit
                    : displayType == DisplayType.FIT_IF_BIGGER ? Math.min(1f, fit) : 1f;
            baseMatrix.postScale(scale, scale);
            // Centres the scaled image. For 100x100 at scale 1 in a 1000x500 area the offset is
            // (450, 200); under NONE, an image larger than the view gets a negative offset, so
            // both of its sides are cut evenly.
            baseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        }
        applyMatrix();
    }

    /** The user's zoom: 1 is the image as the display type placed it. */
    public float getScale() {
        userMatrix.getValues(values);
        // Scaling is always uniform and translations leave this entry alone, so the X scale alone
        // is the whole zoom.
        return values[Matrix.MSCALE_X];
    }

    /** Zooms by {@code factor} about the view point (px, py), kept within 1..MAX_ZOOM. */
    public void zoomBy(float factor, float px, float py) {
        // Example: at 3.5, a factor of 2 targets 7, which is clamped to 4, so the applied factor
        // becomes 4/3.5 ≈ 1.14; pinching in at 1 yields factor 1, so the image does not shrink.
        float target = Math.max(1f, Math.min(MAX_ZOOM, getScale() * factor));
        factor = target / getScale();
        userMatrix.postScale(factor, factor, px, py);
        // Scaling about an off-centre point can uncover an edge, so the position is corrected
        // after every zoom.
        keepInBounds();
    }

    public void zoomTo(float scale, float px, float py) {
        // Turns an absolute zoom into a relative factor; zoomBy still clamps the result.
        zoomBy(scale / getScale(), px, py);
    }

    public void panBy(float dx, float dy) {
        userMatrix.postTranslate(dx, dy);
        keepInBounds();
    }

    /** Keeps the image over the view: centred on an axis where it is smaller, edge to edge where bigger. */
    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            applyMatrix();
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's own bounds through the base and user matrices to find where the
        // image lies in content coordinates.
        getImageViewMatrix().mapRect(rect);
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Corrections go into the user matrix only, so the base placement is never altered by
        // zooming or panning.
        userMatrix.postTranslate(shift(rect.left, rect.right, vw), shift(rect.top, rect.bottom, vh));
        applyMatrix();
    }

    private static float shift(float start, float end, float size) {
        // Example with size 300: a span of 10..210 shifts by 40 to 50..250; a span of 20..620
        // shifts by -20 to start at 0; a span of -350..250 shifts by 50 to end at 300; a span of
        // -100..500 stays put.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    /** The matrix the image is drawn with: base, then the user's zoom and pan. */
    public Matrix getImageViewMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        return drawMatrix;
    }

    private void applyMatrix() {
        // Passes a fresh copy, so the ImageView never holds drawMatrix itself.
        setImageMatrix(new Matrix(getImageViewMatrix()));
    }
}
