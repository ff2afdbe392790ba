/*
 * Reads and writes single entries of the private app_prefs SharedPreferences. The typed getter or
 * setter is chosen from the runtime type of the default or value, and any other type is kept as
 * its toString text.
 */
package unnamed

import android.content.Context
import com.jallenia.base.manager.AppInfo

/** Key-value storage in the app's SharedPreferences; a value's type follows its default. */
object SpUtils {
    private val prefs get() = AppInfo.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * The default must match the stored type, because SharedPreferences throws ClassCastException
     * when, for example, getInt meets a stored string.
     */
    fun get(key: String, default: Any): Any = when (default) {
        is Boolean -> prefs.getBoolean(key, default)
        is Int -> prefs.getInt(key, default)
        is Long -> prefs.getLong(key, default)
        is Float -> prefs.getFloat(key, default)
        else -> prefs.getString(key, default.toString()) ?: default
    }

    fun put(key: String, value: Any) {
        prefs.edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    fun remove(vararg keys: String) {
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
    }
}
