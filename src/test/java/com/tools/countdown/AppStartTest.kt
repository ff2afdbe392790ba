/*
 * Launches MainActivity on a fixed 360 by 720 dp xhdpi screen. It checks the four tab labels and
 * that the first page's HomeFragment is resumed. It then draws the window with native graphics and
 * writes it as a PNG under target. The fixed qualifiers keep the image the same size on every run.
 */
package com.tools.countdown

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.tools.countdown.ui.home.HomeFragment
import com.tools.countdown.ui.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: the launcher opens with its four tabs; a PNG of it is written. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStartTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun launcherShowsFourTabsAndTheCaptureSide() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { true }
        val tabs = activity.mDataBinding.tabHostLayout
        val names = (0 until tabs.childCount).map {
            // The label views use the tv_des id from com.jallenia.tools.R, not the app's own R.
            tabs.getChildAt(it).findViewById<TextView>(com.jallenia.tools.R.id.tv_des).text.toString()
        }
        assertEquals(listOf("采集端", "查看端", "防盗警报", "个人中心"), names)
        assertEquals(0, activity.mDataBinding.mainPager.currentItem)
        assertTrue(activity.supportFragmentManager.fragments.any { it is HomeFragment && it.isResumed })

        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes the
        // drawing produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
