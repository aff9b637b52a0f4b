package com.minovex.learnings;

/**
 * A load or render failure: the code and the message that the SDK reports to its listener.
 */
public class AdError {
    private final int mErrorCode;
    private final String mErrorMsg;

    public AdError(int code, String msg) {
        mErrorCode = code;
        mErrorMsg = msg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
