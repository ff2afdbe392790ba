/*
 * Covers the viewer side: MonitorFragment's scene and camera lists, the actions on a camera,
 * adding a camera from a scanned code, and MonitorActivity watching one. Cameras are added
 * directly through the API, using the capture account of another phone. A RefreshMonitorEvent then
 * makes the fragment reload. List contents are compared as item types from cameraListLiveData, in
 * which 3 marks a camera. Started activities are taken from the shadow activity and built by hand.
 * The watcher's TRTCCloud is checked through its listener and its list of sent messages.
 */
package com.tools.countdown

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.client.android.Intents
import com.monitorfy.assistant.R
import com.tencent.trtc.TRTCCloud
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.bean.SceneBean
import com.tools.countdown.event.RefreshMonitorEvent
import com.tools.countdown.ui.login.activity.DurationPackageActivity
import com.tools.countdown.ui.main.activity.MainActivity
import com.tools.countdown.ui.monitor.activity.AddCameraActivity
import com.tools.countdown.ui.monitor.activity.MonitorActivity
import com.tools.countdown.ui.monitor.activity.VideoCaptureActivity
import com.tools.countdown.ui.monitor.fragment.MonitorFragment
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.SpUtils

/** The viewer side: scenes and cameras, camera actions, adding a camera, watching it. */
@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    @get:Rule
    val server = ServerRule()
    private val api get() = ApiHelper.getApiService()

    /**
     * Registers the capture account of the given phone as a camera of the logged-in user and
     * returns the server's camera; the !! fails the test if the reply has no data.
     */
    private fun addCamera(phone: String): CameraBean {
        val capture = server.otherPhone(phone)
        return runBlocking { api.addCamera(hashMapOf("cameraDeviceId" to capture.user_id, "cameraUserId" to capture.id)) }.data!!
    }

    private fun openMonitor(): MonitorFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Page 1 is the viewer tab. Started activities are cleared so that later checks see only
        // the ones the test's own taps open.
        main.mDataBinding.mainPager.currentItem = 1
        waitUntil { true }
        shadowOf(main).clearNextStartedActivities()
        return main.supportFragmentManager.fragments.filterIsInstance<MonitorFragment>().single()
    }

    /**
     * The item types of the current list, or null while no list has been loaded.
     */
    private val MonitorFragment.types get() = mViewModel.cameraListLiveData.value?.map { it.itemType }
    private val MonitorFragment.grid get() = mDataBinding.cameraRecycler
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun host() = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Builds the activity that the given activity last started, using its intent, so that
     * activity's screen can be driven directly.
     */
    private fun <T : Activity> started(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get().also { waitUntil { true } }

    @Test
    fun j5LoggedOutDefaultListThenTheDefaultScenesCameras() {
        val f = openMonitor()
        // When logged out, the list holds the default pair of types 1 and 0.
        assertEquals(listOf(1, 0), f.types)
        // Clearing the list means the wait below can only be met by the reload that follows the
        // login, not by the old value.
        f.mViewModel.cameraListLiveData.value = null
        server.login()
        waitUntil { f.types == listOf(1, 0) }
        addCamera("cap1")
        EventBus.getDefault().post(RefreshMonitorEvent())
        // Waiting for the camera's name ensures the grid has bound the new item before its types
        // and counts are checked.
        waitUntil { f.grid.findViewById<TextView>(R.id.tv_monitor_name)?.text == "摄像头1" }
        assertEquals(listOf(3, 0), f.types)
        assertEquals("摄像头(1)", f.mDataBinding.tvCameraCount.text)
        val scene = f.mDataBinding.sceneRecycler.getChildAt(0)
        assertEquals("默认场景(1)", scene.findViewById<TextView>(R.id.tvSceneName).text)
        // The default scene's chip has the light gray fill and shows no rename button.
        assertEquals(0xFFECECEC.toInt(), (scene.background as GradientDrawable).color!!.defaultColor)
        assertFalse(scene.findViewById<View>(R.id.iv_rename).isShown)
        // Logging out empties the scene list and brings back the default pair.
        AccountState.logout()
        waitUntil { f.mDataBinding.sceneRecycler.childCount == 0 }
        assertEquals(listOf(1, 0), f.types)
    }

    @Test
    fun gridPlacesAddItemsAfterEvenCamerasAcrossTheRow() {
        server.login()
        val f = openMonitor()
        waitUntil { f.types == listOf(1, 0) }
        repeat(3) { addCamera("cap$it") }
        EventBus.getDefault().post(RefreshMonitorEvent())
        // Three cameras give the types 3, 0, 3, 3, 0.
        waitUntil { f.types == listOf(3, 0, 3, 3, 0) }
        val lookup = (f.grid.layoutManager as GridLayoutManager).spanSizeLookup
        // Cameras take one span and the type-0 items take two, so the lookup must give 1, 2, 1, 1,
        // 2.
        assertEquals(listOf(1, 2, 1, 1, 2), (0..4).map { lookup.getSpanSize(it) })
    }

    @Test
    fun pickSceneKeepsAPresentSelectionElseTheDefault() {
        server.login()
        val f = openMonitor()
        val vm = f.mViewModel
        waitUntil { f.types != null }
        // A copy of the current scene under a local name. The reload must keep it because its id
        // is still present, while a scene with id -1 falls back to the default.
        val kept = vm.sceneBeanLiveData.value!!.copy(name = "旧")
        for ((selected, picked) in listOf(kept to "旧", SceneBean(-1, "已删除") to "默认场景")) {
            vm.sceneBeanLiveData.value = selected
            // Clearing the list lets the wait see that the reload has finished.
            vm.cameraListLiveData.value = null
            EventBus.getDefault().post(RefreshMonitorEvent())
            waitUntil { f.types != null }
            assertEquals(picked, vm.sceneBeanLiveData.value!!.name)
        }
    }

    @Test
    fun j6LookRenameAndDeleteACamera() {
        server.login()
        addCamera("cap1")
        val f = openMonitor()
        // sp_look exists only once the camera item has been bound.
        waitUntil { f.grid.findViewById<View>(R.id.sp_look) != null }
        f.grid.findViewById<View>(R.id.sp_look).performClick()
        val look = shadowOf(f.requireActivity()).nextStartedActivity
        assertEquals(MonitorActivity::class.java.name, look.component!!.className)
        // The look button opens MonitorActivity with the camera passed under the DATA key.
        assertEquals("摄像头1", look.getParcelableExtra("DATA", CameraBean::class.java)!!.name)

        f.grid.findViewById<View>(R.id.iv_rename).performClick()
        dialog().findViewById<EditText>(R.id.etName).setText("门口")
        dialog().findViewById<View>(R.id.llPositive).performClick()
        // The rename goes through the server, so the test waits for the reloaded name.
        waitUntil { f.grid.findViewById<TextView>(R.id.tv_monitor_name).text == "门口" }

        f.grid.findViewById<View>(R.id.iv_delete).performClick()
        dialog().findViewById<View>(R.id.llPositive).performClick()
        waitUntil { f.types == listOf(1, 0) }
        // Deletion must also reach the server, so the server's own list has to be empty as well.
        assertTrue(runBlocking { api.getCameraList(hashMapOf()) }.data!!.data.isEmpty())
    }

    @Test
    fun j7ScanAddsNamesAndViewsTheCamera() {
        server.login()
        val capture = server.otherPhone("cap1")
        val f = openMonitor()
        waitUntil { f.mViewModel.sceneBeanLiveData.value != null }
        f.mDataBinding.tvScan.performClick()
        // The scan button starts VideoCaptureActivity for a result. Returning the capture
        // account's QR JSON as that result must open AddCameraActivity for the current scene.
        val scan = shadowOf(f.requireActivity()).nextStartedActivityForResult
        assertEquals(VideoCaptureActivity::class.java.name, scan.intent.component!!.className)
        val json = """{"SCAN_DEVICE_ID":"${capture.user_id}","SCAN_USER_ID":${capture.id}}"""
        shadowOf(f.requireActivity()).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, json))
        val add = started(f.requireActivity(), AddCameraActivity::class.java)
        assertEquals(f.mViewModel.sceneBeanLiveData.value, add.intent.getParcelableExtra("CAMERA_SCENE_DATA", SceneBean::class.java))
        val b = add.mDataBinding

        b.tvPositive.performClick()
        // Once the add succeeds, the positive button turns into the naming action and the negative
        // button opens the viewer.
        waitUntil { b.tvPositive.text == "给摄像头命名" }
        assertEquals("查看监控", b.tvNegative.text)
        b.tvPositive.performClick()
        dialog().findViewById<EditText>(R.id.etName).setText("门口")
        dialog().findViewById<View>(R.id.llPositive).performClick()
        waitUntil { b.tvDeviceId.text == "门口" }
        // The new name is stored on the server, not only shown on screen.
        assertEquals("门口", runBlocking { api.getCameraList(hashMapOf()) }.data!!.data.single().name)
        b.tvNegative.performClick()
        val view = shadowOf(add).nextStartedActivity
        assertEquals("门口", view.getParcelableExtra("DATA", CameraBean::class.java)!!.name)
    }

    @Test
    fun j7ZeroDurationSendsVipToPackagesOthersToTheTimeDialog() {
        server.login()
        // With zero duration, a non-VIP tap opens the time dialog; after it is confirmed, the
        // remaining duration must become positive.
        SpUtils.put("duration", 0)
        val host = host()
        AddCameraActivity.start(host, "u9", "9", SceneBean(1, "默认场景"))
        val add = started(host, AddCameraActivity::class.java)
        add.mDataBinding.tvPositive.performClick()
        dialog().findViewById<View>(R.id.llPositive).performClick()
        waitUntil { AccountState.getRemainingDuration() > 0 }
        // Zero again, now as a VIP, so the tap must go straight to DurationPackageActivity.
        SpUtils.put("duration", 0)
        SpUtils.put("is_vip", true)
        add.mDataBinding.tvPositive.performClick()
        assertEquals(DurationPackageActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
    }

    @Test
    fun j8WatchesTheCameraAndSendsItCommands() {
        val info = server.login()
        val camera = addCamera("cap1")
        // Only alarm 1 is free: unlock alarm 3, which a non-VIP user's picker then lists second.
        runBlocking { ApiHelper.getApiService().unlockCameraAlarm(hashMapOf("deviceId" to AccountState.deviceId, "id" to "3")) }
        // A fresh shared instance ensures that the room parameters read below belong to this
        // viewer.
        TRTCCloud.destroySharedInstance()
        val host = host()
        MonitorActivity.start(host, camera, SceneBean(1, "默认场景"))
        val a = started(host, MonitorActivity::class.java)
        val b = a.mDataBinding
        val trtc = TRTCCloud.sharedInstance(a)
        val room = trtc.roomParams
        assertEquals(listOf<Any>(info.user_id, AccountState.sdkAppId().toInt(), AccountState.userSig(), camera.room_id),
            listOf<Any>(room.userId, room.sdkAppId, room.userSig, room.roomId))
        // A non-empty signature and a nonzero room id keep the equality above from passing on two
        // empty values.
        assertTrue(room.userSig.isNotEmpty() && camera.room_id != 0)

        // A remote user's video goes into videoView and the state label reads as on; command 5
        // from that user sets the battery text.
        trtc.listener.onUserVideoAvailable("u2", true)
        assertSame(b.videoView, trtc.getRemoteView("u2"))
        assertEquals("已开启", b.tvCameraState.text)
        trtc.listener.onRecvCustomCmdMsg("u2", 5, 0, "87".toByteArray())
        assertEquals("摄像头电量：87%", b.tvBattery.text)

        // Switch camera, close screen and camera state send commands 1, 2 and 4, which are the
        // first three entries in the sent list.
        for (v in listOf(b.llSwitchCamera, b.llCloseScreen, b.tvCameraState)) v.performClick()
        // The alarm list loads asynchronously; until an alarm is chosen, the alarm button only
        // toasts and sends nothing.
        waitUntil { a.deviceList.isNotEmpty() }
        b.ivAlarm.performClick()
        assertEquals("请选择警报声", ShadowToast.getTextOfLatestToast())
        b.llChooseAlarm.performClick()
        val alarms = dialog().findViewById<RecyclerView>(R.id.recycleView)
        waitUntil { alarms.findViewHolderForAdapterPosition(1) != null }
        // Choosing this entry makes the next two alarm taps send 103 to start and 112 to stop.
        alarms.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        b.ivAlarm.performClick()
        b.ivAlarm.performClick()
        assertEquals(listOf(1, 2, 4, 103, 112), trtc.sentMessages.map { it.cmdId })
        assertEquals(listOf("1", "2", "4", "103", "112"), trtc.sentMessages.map { it.text() })

        // An onError callback from the SDK must take the viewer out of the room.
        trtc.listener.onError(-3301, "房间已解散", android.os.Bundle())
        assertFalse(trtc.isInRoom)
    }
}
