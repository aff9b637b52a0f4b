// Stand-in for Glide's com.bumptech.glide.Glide (Glide is an AAR): with(context) gives the
// RequestManager that loads images through the disk cache under the app's cache dir.
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    public static RequestManager with(Context context) {
        return new RequestManager(context.getApplicationContext());
    }
}
