/*
 * Starts the app's own launcher activity for a tapped notification; nothing from the notification
 * is read.
 */
package com.minovex.push.handler;

import android.content.Context;
import android.content.Intent;

import com.minovex.push.data.NotificationBean;

/**
 * Handles a tapped push notification: opens the game.
 */
public class PangleSdkHelper {

    public void onClick(Context context, NotificationBean notificationBean) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // Needed when the context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
