/*
 * Robolectric tests that start MainActivity and check what follows: the next activity started, the
 * views of the latest dialog, the values in SpUtils and AccountState, and the EventBus events
 * received. Each test gets a fresh AppServer through the server rule. A test that needs an account
 * signs in against that server with server.login() before it starts the activity. Tests that read
 * events register this object before starting the activity, and it is unregistered after every
 * test.
 */
package com.tools.countdown

import android.content.Intent
import android.os.BatteryManager
import android.widget.ImageView
import android.widget.TextView
import com.monitorfy.assistant.R
import com.tools.countdown.event.BatteryEvent
import com.tools.countdown.event.TabChangedEvent
import com.tools.countdown.ui.login.activity.SmsLoginActivity
import com.tools.countdown.ui.main.activity.FrontActivity
import com.tools.countdown.ui.main.activity.MainActivity
import com.tools.countdown.ui.monitor.activity.TutorialActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AccountState
import unnamed.DateUtils
import unnamed.SpUtils
import java.time.Duration
import java.util.Date

/** The start-up chain, the tabs and back, the hot splash. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule
    val server = ServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Any>()

    /**
     * Subscribing to Any receives every posted event, because by default EventBus also delivers an
     * event to subscribers of its supertypes.
     */
    @Subscribe
    fun onEvent(event: Any) {
        events += event
    }

    /**
     * The default bus outlives the test, so a registered instance would keep collecting events in
     * later tests. For tests that never registered, EventBus only logs a warning.
     */
    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    /**
     * setup() runs the activity through resume and visible. The waitUntil with a true condition is
     * a single idle pass, so work posted during start-up, such as the first dialog, has run before
     * the test looks.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { waitUntil { true } }

    private fun click(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(id).performClick()
        waitUntil { true }
    }

    /**
     * Each call takes one launch off the queue of started activities and gives null once none is
     * left.
     */
    private fun next() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun firstRunWaitsForAgreementThenBatteryAndTutorialOnce() {
        EventBus.getDefault().register(this)
        start()
        assertNull(next())
        click(R.id.tvAgree)
        assertTrue(SpUtils.get("is_accept_agreement", false) as Boolean)
        assertEquals(TutorialActivity::class.java.name, next())

        // Second run, logged out: the guide's button opens the login prompt, whose jump opens SMS
        // login; the chain goes on and each run's battery receiver posts the level.
        start()
        click(R.id.llGet)
        click(R.id.llPositive)
        assertEquals(SmsLoginActivity::class.java.name, next())
        // The second run starts only SMS login, so the tutorial is not opened again.
        assertNull(next())
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40))
        // Two starts leave two receivers, so one broadcast at level 40 must give exactly two
        // matching events; otherwise waitUntil fails after 15 seconds.
        waitUntil { events.count { it is BatteryEvent && it.battery == 40 } == 2 }
    }

    @Test
    fun guideLoggedInClaimsTheBenefitForTheDay() {
        // Presetting both flags skips the agreement and the tutorial, so the guide dialog is the
        // latest dialog after start.
        SpUtils.put("is_accept_agreement", true)
        SpUtils.put("IS_OPEN_TUTORIAL_PAGE", true)
        server.login()
        start()
        click(R.id.llGet)
        // Touching the guide stores today's formatted date, which marks the guide as handled for
        // that day.
        assertEquals(DateUtils.formatDate(Date()), SpUtils.get("IS_TOUCH_GUIDE_DIALOG", ""))
        assertTrue(AccountState.hasReceivedReward)
        waitUntil { AccountState.getRemainingDuration() == 3600 }

        // A later day: the guide is offered again, to be claimed again.
        listOf("IS_TOUCH_GUIDE_DIALOG", "reward_received_day").forEach { SpUtils.put(it, "2000-01-01") }
        start()
        assertEquals("立即领取", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvGo).text)
    }

    @Test
    fun tabTapSwitchesPageAndBackTwiceFinishes() {
        EventBus.getDefault().register(this)
        val activity = start().get()
        val tab = activity.mDataBinding.tabHostLayout.getChildAt(2)
        tab.performClick()
        waitUntil { true }
        assertEquals(2, activity.mDataBinding.mainPager.currentItem)
        assertEquals(R.drawable.ic_tab_3_select, shadowOf(tab.findViewById<ImageView>(R.id.iv_tab).drawable).createdFromResId)
        val first = activity.mDataBinding.tabHostLayout.getChildAt(0)
        assertEquals(R.drawable.ic_tab_1_default, shadowOf(first.findViewById<ImageView>(R.id.iv_tab).drawable).createdFromResId)
        assertEquals(0xFF999990.toInt(), first.findViewById<TextView>(com.jallenia.tools.R.id.tv_des).currentTextColor)
        assertTrue(events.any { it is TabChangedEvent && it.position == 2 })

        // The clock counts from boot; Robolectric's starts near zero.
        val later = { shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(2500)) }
        later()
        activity.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        // The presses fall at about 2.5 s, 5 s and 5 s. The second comes 2.5 s after the first and
        // counts as a first press again, so only the third, with no time between, finishes the
        // activity.
        later()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hotSplashOpensOnReturnIgnoresBackAndClosesWithAd() {
        SpUtils.put("is_accept_agreement", true)
        SpUtils.put("IS_OPEN_TUTORIAL_PAGE", true)
        val main = start().pause().stop()
        assertNull(next())
        main.restart()
        assertEquals(FrontActivity::class.java.name, next())

        // create() and resume() leave the stand-in's close queued until the looper runs.
        val splash = Robolectric.buildActivity(FrontActivity::class.java).create().start().resume().get()
        splash.onBackPressed()
        assertFalse(splash.isFinishing)
        shadowOf(splash.mainLooper).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.isFinishing && splash.mDataBinding.progressBar.progress > 0)
    }
}
