/*
 * Handles a notification-deletion broadcast by logging the hmsId read from the intent, and does
 * nothing else.
 */
package com.minovex.push.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minovex.push.util.PushIntentUtil;
import com.minovex.push.util.PushLog;

/**
 * 通知删除广播
 */
public class MinovexPushDeleteReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // PushIntentUtil reads the id from the intent, and it is only logged, so this receiver
        // keeps no state.
        PushLog.log("notification delete hmsId:" + PushIntentUtil.getHmsId(intent));
    }
}
