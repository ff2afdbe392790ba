/*
 * Kotlin extensions for visibility, dp conversion, day digits and duration text, plus a reflection
 * helper that reads a view-model class from a screen's generic superclass. dp rounds to the
 * nearest pixel with the system display density, so 10 at density 2.75 gives 27.5 + 0.5 = 28.
 */
package unnamed

import android.content.res.Resources
import android.view.View
import androidx.lifecycle.ViewModel
import com.monitorfy.assistant.R
import java.lang.reflect.ParameterizedType

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE frees the view's layout space, while invisible keeps it.
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/** This many dp in pixels. */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** The digit images 0 to 9. */
val numbers = listOf(
    R.drawable.ic_number_0, R.drawable.ic_number_1, R.drawable.ic_number_2, R.drawable.ic_number_3,
    R.drawable.ic_number_4, R.drawable.ic_number_5, R.drawable.ic_number_6, R.drawable.ic_number_7,
    R.drawable.ic_number_8, R.drawable.ic_number_9
)

/** The tens and the ones of a day of the month. */
fun Int.splitDay(): Pair<Int, Int> = Pair(this / 10, this % 10)

/** A duration in seconds as text. */
fun Int.format(): String = TimeFormatUtils.formatDuration(this)

/** The view-model class that a BaseActivity or BaseLazyFragment subclass (or its nearest generic superclass) names first. */
@Suppress("UNCHECKED_CAST")
fun <VM : ViewModel> getViewModelClass(owner: Any): Class<VM> {
    var owning: Class<*> = owner.javaClass
    // Climbs the superclasses until one extends a parameterized type, then takes its first type
    // argument. A parameterized argument gives its raw class, so a first argument Foo<Bar> gives
    // Foo.
    while (owning.genericSuperclass !is ParameterizedType) owning = owning.superclass
    val type = (owning.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    return (if (type is ParameterizedType) type.rawType else type) as Class<VM>
}
