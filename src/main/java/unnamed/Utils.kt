/*
 * Small app-wide helpers that work on the application context from AppInfo: toasts, clipboard,
 * default lists, date and duration text, touch feedback and file messages, plus DayStats writing
 * into SpUtils.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.jallenia.base.manager.AppInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ToastUtils {
    fun show(message: String?) {
        // Null or empty messages are skipped, so a failed response without a message shows no
        // toast.
        if (!message.isNullOrEmpty()) Toast.makeText(AppInfo.context, message, Toast.LENGTH_SHORT).show()
    }
}

object ClipboardUtils {
    fun copy(text: String) {
        val manager = AppInfo.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("text", text))
    }
}

object CollectionUtils {
    /** The four starting notes. */
    fun defaultList(): List<String> = listOf("便签1", "便签2", "便签3", "便签4")
}

object DateUtils {
    /**
     * A new formatter is made on each call, so no SimpleDateFormat state is shared between
     * threads. The date uses the default time zone, and AccountState compares these strings to
     * tell days apart.
     */
    fun formatDate(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
}

object DayStats {
    fun recordDay(day: Int) = SpUtils.put("record_day", day)
}

object DefaultNameProvider {
    fun names(): List<String> = listOf("警报一", "警报二")
}

object LogUtils {
    fun d(message: String) {
        Log.d("LogUtils", message)
    }
}

object ScreenMetrics {
    fun getScreenWidth(): Int = AppInfo.context.resources.displayMetrics.widthPixels
}

object TimeFormatUtils {
    /** Seconds as hours and minutes, e.g. 5400 gives 1小时30分钟. */
    fun formatDuration(seconds: Int): String {
        val hours = seconds / 3600
        // Minutes drop the leftover seconds: 3599 gives 59分钟 and 3600 gives 1小时0分钟.
        val minutes = seconds % 3600 / 60
        return if (hours > 0) "${hours}小时${minutes}分钟" else "${minutes}分钟"
    }
}

object TouchFeedback {
    /** Dims the view while it is pressed. */
    @SuppressLint("ClickableViewAccessibility")
    fun attach(view: View, context: Context) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            // Returning false leaves the event to the view's own handling, so clicks still fire.
            false
        }
    }

    fun applyRipple(view: View, context: Context) {
        val value = TypedValue()
        // Resolves the theme's selectableItemBackground attribute to a drawable resource and sets
        // it as the foreground, drawn over the view's own background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        view.foreground = ContextCompat.getDrawable(context, value.resourceId)
    }
}

object FileMessages {
    /**
     * For example, file a, dest b and reason r give "a -> b: r"; null parts are left out.
     */
    fun buildMessage(file: File, dest: File?, reason: String?): String = buildString {
        append(file)
        if (dest != null) append(" -> ").append(dest)
        if (reason != null) append(": ").append(reason)
    }
}
