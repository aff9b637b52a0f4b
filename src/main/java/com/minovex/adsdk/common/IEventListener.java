/*
 * Receives one SDK event as a key and a Bundle of values.
 */
package com.minovex.adsdk.common;

import android.os.Bundle;

public interface IEventListener {
    void sendEvent(String key, Bundle bundle);
}
