// Stand-in for Glide's com.bumptech.glide.RequestManager (Glide is an AAR): starts a request for
// an image into a view (load) or for the cached file alone (downloadOnly().load).
package com.bumptech.glide;

import android.content.Context;

public class RequestManager {
    private final Context mContext;

    RequestManager(Context context) {
        mContext = context;
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(mContext).load(url);
    }

    public RequestBuilder downloadOnly() {
        return new RequestBuilder(mContext);
    }
}
