/*
 * Draws one bitmap at the canvas origin, ignoring the drawable's bounds, and reports the bitmap's
 * size as both its intrinsic and minimum size. Alpha and color filter changes go to one shared
 * Paint that draw uses.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapDrawableWrapper extends Drawable {
    protected int width;
    protected Bitmap bitmap;
    protected Paint paint;
    protected int height;


    /**
     * Size is read once here; a null bitmap yields a 0 by 0 drawable that draws nothing.
     */
    public BitmapDrawableWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = this.bitmap.getHeight();
        } else {
            width = 0;
            height = 0;
        }
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }


    @Override
    public void draw(Canvas c) {

        // A recycled bitmap is skipped because drawing one makes Canvas throw.
        if (bitmap != null && !bitmap.isRecycled()) {
            c.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getMinimumHeight() {
        return height;
    }

    @Override
    public int getMinimumWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the bitmap's pixels hold.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
