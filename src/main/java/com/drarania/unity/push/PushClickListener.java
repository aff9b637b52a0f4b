/*
 * Marks the app start source through a reflective analytics call, then lets the inherited handler
 * process the notification click.
 */
package com.drarania.unity.push;

import android.content.Context;

import com.minovex.push.handler.PangleSdkHelper;
import com.minovex.push.data.NotificationBean;

public class PushClickListener extends PangleSdkHelper {

    @Override
    public void onClick(Context context, NotificationBean notificationBean) {
        try {
            // Any reflection failure is only printed, so the click still reaches super.onClick.
            Class.forName("com.drarania.unity.analytics.GameAnalytics").getMethod("setAppStartSource",int.class).invoke(null, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onClick(context, notificationBean);
    }
}
