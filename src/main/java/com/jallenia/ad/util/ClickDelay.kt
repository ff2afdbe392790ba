/*
 * Debounces a view's clicks with a timestamp kept inside its listener, measured on the monotonic
 * elapsed-time clock.
 */
package com.jallenia.ad.util

import android.os.SystemClock
import android.view.View

/** A click listener that ignores taps within [delay] ms of the last one it let through. */
fun View.clickDelay(delay: Long = 500L, block: () -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Zero means no tap has passed yet, so the first tap always runs.
        if (last == 0L || now - last >= delay) {
            last = now
            block()
        }
    }
}
