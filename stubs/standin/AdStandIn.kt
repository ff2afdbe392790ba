// Stand-in for the ad SDK (splash, interstitial, banner, feed and reward ads), which cannot be had
// here: nothing is shown, a splash or interstitial closes at once, a reward is granted at once and
// ad containers stay empty.
package standin

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

object AdStandIn {
    fun splash(container: ViewGroup, onClosed: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onClosed)
    }

    fun interstitial(activity: Activity, onClosed: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onClosed)
    }

    fun reward(activity: Activity, onReward: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onReward)
    }

    fun banner(container: ViewGroup, tag: String) {}

    fun feed(container: ViewGroup, tag: String) {}
}
