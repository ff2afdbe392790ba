/*
 * Exercises CameraActivity, the capture side, against the TRTCCloud shared instance and the local
 * server. Before each opening the shared TRTCCloud is destroyed, so every test reads room
 * parameters, preview, audio, torch and sent messages from a fresh instance. The viewer is
 * simulated by calling that instance's listener directly with custom command ids, and battery
 * levels are fed in through EventBus. Permission answers come back through the shadow activity as
 * results to the started request intent.
 */
package com.tools.countdown

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.monitorfy.assistant.R
import com.tencent.trtc.TRTCCloud
import com.tools.countdown.event.BatteryEvent
import com.tools.countdown.ui.monitor.activity.CameraActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import unnamed.AccountState

/** The capture side streams into the account's room, shows its ids as a QR code and obeys the viewer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    @get:Rule
    val server = ServerRule()

    private fun open(): CameraActivity {
        // Discards any instance left by an earlier test, so the sharedInstance calls below return
        // the one this activity uses.
        TRTCCloud.destroySharedInstance()
        return Robolectric.buildActivity(CameraActivity::class.java).setup().get().also { waitUntil { true } }
    }

    /**
     * Reads the bitmap's ARGB pixels and decodes them with ZXing; if no code is found, the decode
     * throws and the test fails.
     */
    private fun Bitmap.decode(): String {
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))).text
    }

    @Test
    fun j9StreamsWithPermissionsAndObeysTheViewer() {
        val info = server.login()
        // Granting camera and audio before the activity opens lets it join the room at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO)
        lateinit var player: MediaPlayer
        // Keeps the last MediaPlayer the activity creates, so the alarm checks further down can
        // inspect it.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val a = open()
        val b = a.mDataBinding
        val qr = (b.barcodeScanner.drawable as BitmapDrawable).bitmap.decode()
        // The QR payload carries the device id as a quoted string and the user id as a bare
        // number.
        assertEquals("""{"SCAN_DEVICE_ID":"${info.user_id}","SCAN_USER_ID":${info.id}}""", qr)

        val trtc = TRTCCloud.sharedInstance(a)
        val room = trtc.roomParams
        // The room must use the logged-in account's room id, device id, app id converted to Int,
        // and signature.
        assertEquals(listOf<Any>(AccountState.roomId(), info.user_id, AccountState.sdkAppId().toInt(), AccountState.userSig()),
            listOf<Any>(room.roomId, room.userId, room.sdkAppId, room.userSig))
        assertTrue(trtc.isInRoom && trtc.isPreviewing && trtc.isAudioOn && b.ivPreview.isShown)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)

        val device = trtc.deviceManager
        // Two clicks: the first turns the torch on and shows the white icon, the second turns it
        // off and shows the gray one.
        for (on in listOf(true, false)) {
            b.ivFlashLight.performClick()
            assertEquals(on, device.isCameraTorchOn)
            val icon = if (on) R.drawable.ic_camera_flash_light_open_white else R.drawable.ic_camera_flash_light_open_gray
            assertEquals(icon, shadowOf(b.ivFlashLight.drawable).createdFromResId)
        }

        EventBus.getDefault().post(BatteryEvent(87))
        // Posting a BatteryEvent makes the activity send command 5 to the viewer, with the level
        // as the text.
        assertEquals(5 to "87", trtc.sentMessages.last().let { it.cmdId to it.text() })

        val front = device.isFrontCamera
        // Command 1 from the viewer switches between the front and back cameras.
        trtc.listener.onRecvCustomCmdMsg("viewer", 1, 0, "1".toByteArray())
        assertEquals(!front, device.isFrontCamera)
        // The viewer's alarm 3 plays the server's alarm 3, repeating, until "112".
        val alarm = DataSource.toDataSource("http://localhost:18765/alarm/3.wav")
        ShadowMediaPlayer.addMediaInfo(alarm, ShadowMediaPlayer.MediaInfo(1000, 0))
        trtc.listener.onRecvCustomCmdMsg("viewer", 103, 0, "103".toByteArray())
        waitUntil { player.isPlaying }
        assertTrue(shadowOf(player).dataSource == alarm && player.isLooping)
        trtc.listener.onRecvCustomCmdMsg("viewer", 112, 0, "112".toByteArray())
        assertFalse(player.isPlaying)

        // Command 4 makes the capture side leave the room, stop preview and audio, and hide the
        // preview image.
        trtc.listener.onRecvCustomCmdMsg("viewer", 4, 0, "4".toByteArray())
        assertFalse(trtc.isInRoom || trtc.isPreviewing || trtc.isAudioOn)
        assertFalse(b.ivPreview.isShown)
    }

    @Test
    fun rotationKeepsTheSessionAndItsCameraAndPreviewsInTheNewLayout() {
        server.login()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO)
        TRTCCloud.destroySharedInstance()
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val a = controller.get()
        // Choosing the front camera before the rotation shows whether that choice survives the
        // change.
        a.mDataBinding.ivFront.performClick()
        val trtc = TRTCCloud.sharedInstance(a)
        assertTrue(trtc.deviceManager.isFrontCamera)
        controller.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        // The same TRTCCloud object must now render into the new layout's videoView, with the
        // front camera still selected.
        assertTrue(trtc.localView === a.mDataBinding.videoView && trtc.deviceManager.isFrontCamera)
    }

    @Test
    fun j9WithoutPermissionsNothingStreamsARefusalToastsAGrantStarts() {
        server.login()
        val a = open()
        val trtc = TRTCCloud.sharedInstance(a)
        // The request is denied first and granted second. The denial must toast and leave the room
        // unjoined, and tapping llCameraOpen issues the request that the second pass answers.
        for (result in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            assertFalse(trtc.isInRoom)
            val request = shadowOf(a).nextStartedActivityForResult.intent
            // The answer copies the request intent and adds one result per permission, two in all
            // for camera and audio.
            val answer = Intent(request).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(2) { result })
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, answer)
            if (result == PackageManager.PERMISSION_DENIED) {
                assertEquals("未允许需要的权限，无法打开监控", ShadowToast.getTextOfLatestToast())
                a.mDataBinding.llCameraOpen.performClick()
            }
        }
        assertTrue(TRTCCloud.sharedInstance(a).isInRoom)
    }

    @Test
    fun screenOffDialogShowsTheBlackMaskATapHidesIt() {
        server.login()
        val b = open().mDataBinding
        b.ivOffScreen.performClick()
        // Confirming the screen-off dialog shows the black mask; tapping the mask hides it again.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llPositive).performClick()
        assertTrue(b.flMask.isShown)
        b.flMask.performClick()
        assertFalse(b.flMask.isShown)
    }
}
