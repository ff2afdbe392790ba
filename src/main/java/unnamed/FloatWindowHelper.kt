/*
 * Keeps at most one overlay TextView of the saved notes, owned by the singleton from getInstance.
 * refresh brings the view in line with storage. When notes are off it removes the view, and
 * without the overlay permission it shows nothing. Otherwise it updates the text of the existing
 * view, or creates a new one and adds it.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.jallenia.base.manager.AppInfo

/** The floating window of the notes: shown over other apps while the notes are switched on. */
class FloatWindowHelper private constructor() {
    private var view: TextView? = null

    /** Without the overlay permission, opens its screen when [askPermission]; shows nothing. */
    fun refresh(askPermission: Boolean = true) {
        val context = AppInfo.context
        if (!AccountState.isEnabled()) return remove()
        if (!Settings.canDrawOverlays(context)) {
            if (askPermission) context.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        val text = AccountState.getRemarks().joinToString("\n")
        // An existing view only gets the new text, so the view is added to the window once.
        view?.let { it.text = text; return }
        view = TextView(context).apply {
            this.text = text
            setBackgroundColor(0xCCFFF59D.toInt())
            setPadding(24, 16, 24, 16)
        }
        // Not focusable, so the window does not take key input from the app beneath it. It sits in
        // the top end corner, sized to its text.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END }
        windowManager().addView(view, params)
    }

    private fun remove() {
        view?.let { windowManager().removeView(it) }
        // Cleared so that the next enabled refresh adds a fresh view.
        view = null
    }

    private fun windowManager() = AppInfo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    companion object {
        private val helper by lazy { FloatWindowHelper() }

        fun getInstance(): FloatWindowHelper = helper
    }
}
