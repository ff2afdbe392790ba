/*
 * Opens the alarm tab of MainActivity after a login and checks three things: the grid of alarms,
 * the locked and unlocked header slots, and play and stop on the header alarms. Playback runs
 * through ShadowMediaPlayer. Each alarm URL that should play is registered with media info first,
 * and one that should fail is registered with an exception. The last test builds the three grid
 * adapters directly, passing do-nothing proxies as their second constructor argument, and compares
 * their span sizes.
 */
package com.tools.countdown

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.monitorfy.assistant.R
import com.tools.countdown.ui.device.fragment.DeviceFragment
import com.tools.countdown.ui.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import com.tools.countdown.ui.device.adapter.DeviceAdapter
import com.tools.countdown.ui.device.adapter.DeviceDialogAdapter
import com.tools.countdown.ui.device.viewmodel.DeviceViewModel
import com.tools.countdown.ui.monitor.adapter.MonitorAdapter
import com.tools.countdown.ui.monitor.adapter.MonitorAdapterSpanSizeLookup
import com.tools.countdown.ui.monitor.viewmodel.MonitorViewModel
import java.io.IOException
import java.lang.reflect.Proxy
import unnamed.CameraItem
import unnamed.DeviceItem

/** The alarm tab against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlarmTabTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Returns the resource id the ImageView's drawable was created from, which tells the play icon
     * from the stop icon.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /** Logs in, opens the alarm tab and waits for its list. */
    private fun openAlarmTab(): DeviceFragment {
        server.login()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Child 2 of the tab host is the alarm tab; clicking it creates the DeviceFragment that is
        // looked up next.
        activity.mDataBinding.tabHostLayout.getChildAt(2).performClick()
        val fragment = activity.supportFragmentManager.fragments.first { it is DeviceFragment } as DeviceFragment
        waitUntil { (fragment.mDataBinding.recycleView.adapter?.itemCount ?: 0) > 0 }
        return fragment
    }

    @Test
    fun listsPlaysStopsAndUnlocksTheSecondSlot() {
        (1..2).forEach {
            // Registers alarms 1 and 2 with a duration of 1000 ms and no preparation delay, so the
            // shadow player can prepare and play them.
            val source = DataSource.toDataSource("http://localhost:18765/alarm/$it.wav")
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        val b = openAlarmTab().mDataBinding
        val grid = b.recycleView
        // With this server's data the grid holds nine items, and the header's unlock layer is
        // visible because the second slot starts locked.
        assertEquals(9, grid.adapter!!.itemCount)
        assertEquals(View.VISIBLE, b.llUnlock.visibility)

        // The grid must be measured and laid out, here at 1080 by 2000, before
        // findViewHolderForAdapterPosition returns a holder.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 2000)
        val cell = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("狗叫", cell.findViewById<TextView>(R.id.tv_device_name).text)
        cell.performClick()
        assertEquals("请先进行解锁", ShadowToast.getTextOfLatestToast())
        // A locked alarm offers its unlock layer to the logged-in user, as the header slot does.
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.ll_unlock).visibility)
        assertEquals(View.GONE, cell.findViewById<View>(R.id.iv_play_alarm).visibility)

        // Unlocking goes through the server, so the test waits for the layer to hide before it
        // checks the toast.
        b.llUnlock.performClick()
        waitUntil { b.llUnlock.visibility == View.GONE }
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast())

        // The first click on slot 1 starts alarm 2 and shows the stop icon; a second click on the
        // same slot stops it and restores the play icon.
        b.lock1Layout.performClick()
        assertEquals(R.drawable.ic_alarm_stop, icon(b.ivPlayAlarm2))
        waitUntil { true }
        b.lock1Layout.performClick()
        assertEquals(R.drawable.ic_alarm_play, icon(b.ivPlayAlarm2))
    }

    /** An alarm that cannot be opened, or a list too short for the header slots, leaves them on play. */
    @Test
    fun unopenableAlarmAndShortListLeaveTheHeadersOnPlay() {
        // Alarm 1 throws IOException when it is set as a data source, so tapping the first slot
        // cannot start it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18765/alarm/1.wav"), IOException())
        val fragment = openAlarmTab()
        val b = fragment.mDataBinding
        b.lock0Layout.performClick()
        assertEquals(R.drawable.ic_alarm_play, icon(b.playAlarmImage))

        // An empty device list gives the header slots nothing to play, so neither click may change
        // the icon.
        fragment.mViewModel.getDeviceItems().value = emptyList()
        b.lock0Layout.performClick()
        b.lock1Layout.performClick()
        assertEquals(R.drawable.ic_alarm_play, icon(b.ivPlayAlarm2))
    }

    /**
     * Returns an implementation of interface T whose every method returns null, which lets an
     * adapter be built without a real second argument.
     */
    private inline fun <reified T> none() =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    /** Ad (0), add (1) and empty (2) rows fill the grid row; alarms and cameras (3) take one cell. */
    @Test
    fun spanLookupsGiveFullRowsAndCells() {
        // Item types in order are one ad row, one add row, one empty row and two single cells;
        // with 3 spans the expected sizes are 3, 3, 3, 1, 1.
        val types = listOf(0, 1, 2, 3, 3)
        val device = DeviceAdapter(DeviceViewModel(), none()).apply { setList(types.map { DeviceItem(it, null) }) }
        val dialog = DeviceDialogAdapter(MonitorViewModel(), none()).apply { setList(types.map { DeviceItem(it, null) }) }
        val monitor = MonitorAdapter(MonitorViewModel(), none()).apply { setList(types.map { CameraItem(it, null) }) }
        val lookups = listOf(
            device.createSpanSizeLookup(3), dialog.createSpanSizeLookup(3),
            MonitorAdapterSpanSizeLookup().apply { spanCount = 3; adapter = monitor },
        )
        // Each of the three lookups is asked for every position, and all of them must give the
        // same list.
        lookups.forEach { lookup -> assertEquals(listOf(3, 3, 3, 1, 1), types.indices.map(lookup::getSpanSize)) }
    }
}
