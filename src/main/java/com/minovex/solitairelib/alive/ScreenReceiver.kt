package com.minovex.solitairelib.alive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
