/*
 * Turns dp into pixels with the screen density, rounding half up: 3 dp at density 1.5 is 4.5, and
 * adding 0.5 gives 5.
 */
package com.smart.light.core.utils;

import android.content.Context;

public class SystemUtil {

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
