/*
 * Recolours a bitmap by drawing it onto a new ARGB_8888 bitmap through a LightingColorFilter with
 * multiplier 0 and the colour as the added term. Every pixel's RGB becomes that colour while the
 * source alpha keeps the shape.
 */
package com.smart.light.core.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

public class BitmapUtil {
    /**
     * Bitmap改变颜色
     */
    public static Bitmap changeImageColor(Bitmap bm, int color) {
        Bitmap bmp = null;
        if (bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            try {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                Paint paint = new Paint();

                ColorFilter filter = new LightingColorFilter(0, color);

                paint.setColorFilter(filter);
                canvas.drawBitmap(bm, 0, 0, paint);
                // The source is recycled only after a successful draw, so callers must not use it
                // again. A null input yields null.
                bm.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }
}
