/*
 * A CountDownTimer whose tick interval equals its total length, so it ticks once per period and
 * passes ticks and finishes to a RepeatableTimer.
 */
package com.vungle.ads.internal.util

import android.os.CountDownTimer

class RepeatableTimerTask(
    millis: Long,
    private val timer: RepeatableTimer
) : CountDownTimer(millis, millis) {
    override fun onFinish() {
        timer.onFinish.invoke()
        // update duration
        if (timer.repeats && timer.isCanceled.not()) {
            timer.nextDurationSecs = timer.durationSecs
            timer.start()
        } else {
            timer.cancel()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        timer.onTick.invoke()
    }
}
