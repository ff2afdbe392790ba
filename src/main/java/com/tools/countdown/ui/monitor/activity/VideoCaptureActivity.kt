/*
 * Hosts a ZXing embedded QR scanner. A CaptureManager drives the barcode view inside this screen's
 * layout. The activity forwards each lifecycle, state-saving, permission and key callback to that
 * manager or view, and the scanner depends on those calls arriving in order. The manager is built
 * in onCreate, so all later callbacks use it.
 */
package com.tools.countdown.ui.monitor.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseViewModel
import com.journeyapps.barcodescanner.CaptureManager
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivityVideoCaptureBinding

class VideoCaptureActivity : BaseActivity<BaseViewModel<*>, ActivityVideoCaptureBinding>() {
    private var capture: CaptureManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built after super.onCreate so mDataBinding already refers to the inflated layout.
        capture = CaptureManager(this, mDataBinding.barcodeView)

        // Reads the scan options from the launch intent and restores saved state when the activity
        // is recreated. decode() then starts scanning for a result.
        capture?.initializeFromIntent(intent, savedInstanceState)
        capture?.decode()

        mDataBinding.toolbar.ivBack.setOnClickListener {
            finish()
        }
        mDataBinding.toolbar.tvTitle.text = "扫描二维码"
    }

    override fun onResume() {
        super.onResume()
        capture?.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture?.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The !! depends on onCreate having created the manager. Passing the camera permission
        // result through lets the scanner start or report the denial.
        capture!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The scanner view gets first chance at key presses, and a key it consumes never reaches
        // the default handling.
        return mDataBinding.barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun initView() {

    }

    override fun initDataObserver() {
    }

    override fun getStatusBarView(): View {
        return mDataBinding.toolbar.vStatusBar
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_capture
    }
}
