package com.minovex.learnings.utils;

import android.content.Context;

public class DeviceUtil {

    /**
     * Converts dp to pixels with the context's display density, rounded to the nearest pixel.
     */
    public static int getPxFromDP(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
