/*
 * Translates Fyber request error codes into the mediation layer's AdError values.
 */
package com.minovex.adsdk.mediation.fyber;

import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.minovex.adsdk.common.util.AdError;

public class Utils {

    public static AdError convertAdError(InneractiveErrorCode code) {
        AdError error;
        // A null code throws NullPointerException at the switch.
        switch (code) {
            case NO_FILL:
                error = AdError.NoFill;
                break;

            case CONNECTION_ERROR:
                error = AdError.NetwrokError;
                break;

            case CONNECTION_TIMEOUT:
                error = AdError.AdLoadFail.extra("fyber:connection timeout");
                break;
            case SDK_INTERNAL_ERROR:
                error = AdError.AdLoadFail.extra("fyber:internal error");
                break;
            default:
                // Other codes become AdLoadFail with the enum name as extra text.
                error = AdError.AdLoadFail.extra(String.valueOf(code));
        }
        return error;
    }
}
