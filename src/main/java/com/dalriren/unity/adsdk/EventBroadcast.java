package com.dalriren.unity.adsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Hands the SDK's events on: as a broadcast within the app to the receivers registered for ACTION,
 * or, the traditional way, to Unity's init listener object through UnitySendMessage.
 */
public class EventBroadcast {

    public static final String ACTION = "com.dalriren.unity.adsdk.EVENT";
    public static final String EXTRA_KEY = "event_key";

    /**
     * True when the app declares a receiver for ACTION.
     */
    public static boolean hasListener(Context context) {
        return !context.getPackageManager().queryBroadcastReceivers(
                new Intent(ACTION).setPackage(context.getPackageName()), 0).isEmpty();
    }

    public static void sendEvent(Context context, String key, Bundle bundle) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtras(bundle);
        intent.putExtra(EXTRA_KEY, key);
        context.sendBroadcast(intent);
    }

    /**
     * The message is one JSON object: "key" and the bundle's values.
     */
    public static void sendEventTraditional(String key, Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            for (String name : bundle.keySet()) {
                json.put(name, JSONObject.wrap(bundle.get(name)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(AdsdkBridgeSettings.getInitListenerCallback(), "OnEvent", json.toString());
    }
}
