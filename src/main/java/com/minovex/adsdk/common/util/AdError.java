package com.minovex.adsdk.common.util;

/**
 * A mediation error: a fixed code and message, and the extra text one failure adds.
 */
public class AdError {

    public static final AdError NoFill = new AdError(1, "no fill");
    public static final AdError NetwrokError = new AdError(2, "network error");
    public static final AdError AdLoadFail = new AdError(3, "ad load fail");
    public static final AdError AdShowFail = new AdError(4, "ad show fail");
    public static final AdError AdTypeNotSupport = new AdError(5, "ad type not support");

    private final int mCode;
    private final String mMessage;
    private final String mExtra;

    private AdError(int code, String message) {
        this(code, message, "");
    }

    private AdError(int code, String message, String extra) {
        mCode = code;
        mMessage = message;
        mExtra = extra;
    }

    /**
     * Returns a new error with the same code, so the shared constants never change.
     */
    public AdError extra(String extra) {
        return new AdError(mCode, mMessage, extra);
    }

    @Override
    public String toString() {
        return "AdError{code=" + mCode + ", message=" + mMessage + (mExtra.isEmpty() ? "" : ", extra=" + mExtra) + "}";
    }
}
