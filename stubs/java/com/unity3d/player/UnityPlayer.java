// Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity is the host and is not rebuilt):
// the current activity, and UnitySendMessage, which logs each message and keeps it so that the
// start example and the tests can read what Unity was sent.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /** Every message sent, as "gameObject.method(message)", oldest first. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        Log.i(TAG, line);
        sentMessages.add(line);
    }
}
