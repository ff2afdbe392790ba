/*
 * Checks DialogHelper's dialogs and three simple screens, with TutorialActivity serving as the
 * host for every dialog. Each dialog test taps the positive button or an option, then reads the
 * callback's value and whether the dialog is still showing. The insufficient-time test sets the
 * VIP flag in SpUtils and the ad flag in UserState before every opening. It resets the ad flag at
 * the end, because that state is shared.
 */
package com.tools.countdown

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.monitorfy.assistant.R
import com.tools.countdown.ui.mine.fragment.NullFragment
import com.tools.countdown.ui.monitor.activity.OfflineReasonActivity
import com.tools.countdown.ui.monitor.activity.TutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.DialogHelper
import unnamed.SpUtils
import unnamed.UserState

/** DialogHelper's dialogs, and the offline-reason, tutorial and NullFragment pages. */
@RunWith(RobolectricTestRunner::class)
class DialogsAndPagesTest {
    private fun host() = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()

    @Test
    fun renameToastsOnEmptyInputAndReturnsTheTrimmedText() {
        var result: String? = null
        // Content made only of spaces counts as empty, so the first tap must toast and leave the
        // dialog open.
        val dialog = DialogHelper.showRenameDialog(host(), content = "  ") { result = it }
        val positive = dialog.findViewById<View>(R.id.llPositive)
        positive.performClick()
        assertEquals("输入为空", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.etName).setText(" 客厅 ")
        positive.performClick()
        // Spaces around the new name are trimmed before the callback, and the dialog closes on
        // success.
        assertEquals("客厅" to false, result to dialog.isShowing)
    }

    @Test
    fun insufficientTimeShowsTheAdImageAndCallsBackByTheVipAndAdFlags() {
        val activity = host()
        val calls = mutableListOf<String>()
        // Opens one dialog with the given flags, taps its positive button, and returns the ad
        // image's visibility.
        fun open(vip: Boolean, adRemoved: Boolean): Int {
            SpUtils.put("is_vip", vip)
            UserState.adRemoved = adRemoved
            val dialog = DialogHelper.showInsufficientTimeDialog(activity, { calls += "vip" }, { calls += "feed" })
            dialog.findViewById<View>(R.id.llPositive).performClick()
            return dialog.findViewById<View>(R.id.ivAd).visibility
        }
        // Only a non-VIP user who still has ads sees the ad. A VIP tap calls the VIP callback;
        // every other tap calls the feed callback.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(open(false, false), open(true, false), open(false, true)))
        assertEquals(listOf("feed", "vip", "feed"), calls)
        // Resets the shared flag so that later tests start with ads on.
        UserState.adRemoved = false
    }

    @Test
    fun suggestHighlightsTheSelectedOptionAndReportsTheTappedIndex() {
        var reported = -1
        // Option 1 starts out selected.
        val dialog = DialogHelper.showSuggestDialog(host(), 1) { reported = it }
        val options = listOf(R.id.firstText, R.id.secondText, R.id.thirdText).map { dialog.findViewById<TextView>(it) }
        // An option counts as highlighted when its background fill is the blue 0xFF397AF9 and its
        // text is white.
        fun highlighted() = options.map {
            (it.background as GradientDrawable).color!!.defaultColor == 0xFF397AF9.toInt() && it.currentTextColor == Color.WHITE
        }
        assertEquals(listOf(false, true, false), highlighted())
        options[2].performClick()
        assertEquals(listOf(false, false, true), highlighted())
        // Tapping option 2 moves the highlight, reports index 2, and dismisses the dialog.
        assertEquals(2 to false, reported to dialog.isShowing)
    }

    @Test
    fun tipsHidesTheContentOnlyWhenContentAndMessageAreEmpty() {
        val activity = host()
        fun content(message: String?) =
            DialogHelper.showTipsDialog(activity, message = message) {}.findViewById<TextView>(R.id.tvContent).visibility
        // With a message the content view stays visible; with no message and no content it is
        // hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(content("请先登录"), content(null)))
    }

    @Test
    fun tutorialShowsItsTitleAndClosesOnBack() {
        val activity = host()
        assertEquals("使用教程", activity.mDataBinding.toolbar.tvTitle.text)
        activity.mDataBinding.toolbar.ivBack.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineReasonShowsItsExtrasOrTheLayoutText() {
        // Builds the activity from an intent carrying the given string extras, then returns the
        // toolbar title, the page title and the content text.
        fun open(vararg extras: Pair<String, String>): List<String> {
            val intent = Intent(RuntimeEnvironment.getApplication(), OfflineReasonActivity::class.java)
            extras.forEach { intent.putExtra(it.first, it.second) }
            val binding = Robolectric.buildActivity(OfflineReasonActivity::class.java, intent).setup().get().mDataBinding
            return listOf(binding.toolbar.tvTitle, binding.tvTitle, binding.tvContent).map { it.text.toString() }
        }
        // When extras are given, the title appears in both title views and the content in the
        // content view.
        assertEquals(listOf("断网", "断网", "信号差"), open("title" to "断网", "content" to "信号差"))
        val plain = open()
        // Without extras the layout's own texts remain in place.
        assertEquals(listOf("离线原因", "摄像头离线原因"), plain.take(2))
        assertTrue(plain[2].startsWith("常见原因"))
    }

    @Test
    fun nullFragmentShowsTheUserLayoutWithNoData() {
        val fragment = NullFragment()
        host().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // With no data the fragment shows the login prompt, and the account manager row has no
        // click handler.
        assertEquals("点击登录", fragment.mDataBinding.tvNickname.text)
        assertFalse(fragment.mDataBinding.tvAccountManager.hasOnClickListeners())
    }
}
