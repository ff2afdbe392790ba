/*
 * Tests FloatRemarkActivity, which keeps four notes, shows them in an overlay window, and turns
 * that window on and off. The overlay text is read back from the shadow window manager. Each
 * toggle taps the confirm button and then the positive button of the dialog that opens. A note
 * edited in one activity must appear in a second one started later, so notes outlast the activity.
 */
package com.tools.countdown

import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.monitorfy.assistant.R
import com.tools.countdown.ui.float_.FloatRemarkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import unnamed.numbers
import unnamed.splitDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** The floating notes. */
@RunWith(RobolectricTestRunner::class)
class FloatRemarkTest {
    private fun start() = Robolectric.buildActivity(FloatRemarkActivity::class.java).setup().get()

    /** The overlay's text, or null when the window manager holds no overlay. */
    private fun overlay() = Shadow.extract<ShadowWindowManagerImpl>(
        RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
    ).views.filterIsInstance<TextView>().singleOrNull()?.text?.toString()

    /**
     * Toggling takes two taps: the confirm button opens a dialog, and that dialog's positive
     * button carries out the change.
     */
    private fun toggle(activity: FloatRemarkActivity) {
        activity.mDataBinding.tvConfirm.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llPositive).performClick()
    }

    @Test
    fun noteEditedIsKeptAndShownInTheWindowWhichTogglesOnAndOff() {
        // With overlay permission granted up front, the first toggle shows the window at once.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = start()
        toggle(activity)
        // All four notes appear in one TextView, separated by newlines.
        assertEquals("便签1\n便签2\n便签3\n便签4", overlay())
        assertEquals("关闭悬浮便签", activity.mDataBinding.tvConfirm.text)

        // llLayout1 edits the second note, which is shown in both tvModify1 and tv1.
        activity.mDataBinding.llLayout1.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etName).apply { assertEquals("便签2", text.toString()) }.setText("买牛奶")
        dialog.findViewById<View>(R.id.llPositive).performClick()
        assertEquals(listOf("买牛奶", "买牛奶"), activity.mDataBinding.run { listOf(tvModify1.text, tv1.text) }.map { it.toString() })
        assertEquals("便签1\n买牛奶\n便签3\n便签4", overlay())

        val again = start()
        assertEquals("买牛奶", again.mDataBinding.tvModify1.text.toString())
        toggle(again)
        // Toggling from the new activity removes the window the first activity added.
        assertNull(overlay())
        assertEquals("开启悬浮便签", again.mDataBinding.tvConfirm.text)
    }

    @Test
    fun windowShowsOnReturnOnceTheOverlayPermissionIsGranted() {
        val screen = Robolectric.buildActivity(FloatRemarkActivity::class.java).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        toggle(screen.get())
        // Without permission, the first toggle opens the overlay settings screen instead of a
        // window.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.nextStartedActivity.action)
        screen.pause().resume()
        // Returning while permission is still denied starts nothing and shows no overlay.
        assertNull(app.nextStartedActivity ?: overlay())
        ShadowSettings.setCanDrawOverlays(true)
        screen.pause().resume()
        assertEquals("便签1\n便签2\n便签3\n便签4", overlay())
        toggle(screen.get())
    }

    /** The activity reads java.util.Calendar, which Robolectric's clock does not drive: today via the activity, both digit counts via splitDay. */
    @Test
    fun dayShownAsTwoDigitImages() {
        val binding = start().mDataBinding
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val shown = listOf(binding.ivDayTens, binding.ivDayOnes).map { shadowOf(it.drawable).createdFromResId }
        // Each digit indexes numbers: day 7 would show numbers[0] then numbers[7], and day 25
        // would show numbers[2] then numbers[5].
        assertEquals(listOf(numbers[day / 10], numbers[day % 10]), shown)
        assertEquals(SimpleDateFormat("yyyy.MM").format(Date()), binding.tvDate.text.toString())
        // splitDay returns tens and ones; both a one-digit and a two-digit day are checked,
        // because today covers only one of the two cases.
        assertEquals(listOf(0 to 7, 2 to 5), listOf(7.splitDay(), 25.splitDay()))
    }
}
