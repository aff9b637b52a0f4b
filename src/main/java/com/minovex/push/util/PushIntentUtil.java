/*
 * Reads the "hmsId" string extra; null for a null intent or a missing extra.
 */
package com.minovex.push.util;

import android.content.Intent;

public class PushIntentUtil {

    public static final String EXTRA_HMS_ID = "hmsId";

    public static String getHmsId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_HMS_ID);
    }
}
