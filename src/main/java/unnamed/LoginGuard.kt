/*
 * Two login helpers. LoginGuard shows a tips dialog whose positive button runs onJump.
 * LoginChecker runs toLogin at once, and only when no token is saved, so it does nothing for a
 * logged-in user.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.FragmentActivity

/** Asks a logged-out user to log in; the jump opens the login screen. */
object LoginGuard {
    fun showLogin(activity: FragmentActivity, onJump: () -> Unit) {
        DialogHelper.showTipsDialog(
            activity = activity,
            content = "登录后即可领取权益",
            positiveText = "去登录",
            onPositiveClick = onJump,
        )
    }
}

object LoginChecker {
    /** Runs [toLogin] when the user is logged out. */
    fun requireLogin(context: Context, toLogin: () -> Unit) {
        if (!AccountState.isLoggedIn) toLogin()
    }
}
