/*
 * Converts the level and scale extras of battery broadcasts into a percentage event for EventBus
 * subscribers.
 */
package com.tools.countdown.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.tools.countdown.event.BatteryEvent
import org.greenrobot.eventbus.EventBus

/** Posts the battery level, in percent, on every battery change. */
class BatteryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Integer division truncates: level 57 of scale 60 gives 95. A missing level (-1) or a
        // zero scale posts nothing.
        if (level >= 0 && scale > 0) EventBus.getDefault().post(BatteryEvent(level * 100 / scale))
    }
}
