/*
 * Takes a named event along with its parameters in a Bundle.
 */
package com.minovex.adsdk.config;

import android.os.Bundle;

public interface ISendConfigEventListener {
    void sendEvent(String key, Bundle bundle);
}
