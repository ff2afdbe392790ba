/*
 * Connects the view model's LiveData to a camera grid and a horizontal scene strip, and loads on
 * first show and on refresh or login-change events. Camera rows call back here to view, rename or
 * delete. Viewing and scanning both need the selected scene, so logged-out users get the default
 * list and no scene. A scan result is parsed as JSON and forwarded to AddCameraActivity.
 */
package com.tools.countdown.ui.monitor.fragment

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.gyf.immersionbar.ImmersionBar
import com.jallenia.base.base.BaseLazyFragment
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.monitorfy.assistant.R
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.databinding.FragmentMonitorBinding
import com.tools.countdown.event.LoginInfoChangeEvent
import com.tools.countdown.event.RefreshMonitorEvent
import com.tools.countdown.ui.monitor.activity.AddCameraActivity
import com.tools.countdown.ui.monitor.activity.MonitorActivity
import com.tools.countdown.ui.monitor.activity.VideoCaptureActivity
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_ITEM
import com.tools.countdown.ui.monitor.adapter.MonitorAdapter
import com.tools.countdown.ui.monitor.adapter.MonitorAdapterSpanSizeLookup
import com.tools.countdown.ui.monitor.adapter.SceneAdapter
import com.tools.countdown.ui.monitor.viewmodel.MonitorViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AccountState
import unnamed.MonitorListener
import unnamed.SceneItem
import unnamed.ToastUtils

/**
 * The viewer side: the account's scenes and the cameras of the selected one. Scanning a capture
 * phone's QR code adds it as a camera of the selected scene.
 */
class MonitorFragment : BaseLazyFragment<MonitorViewModel, FragmentMonitorBinding>(), MonitorListener {
    private lateinit var cameraAdapter: MonitorAdapter
    private lateinit var sceneAdapter: SceneAdapter
    /**
     * Registered at construction, since the Activity Result API requires registration before the
     * fragment is created; a cancelled scan has null contents and is ignored.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { onScanned(it) }
    }

    override fun getLayoutId() = R.layout.fragment_monitor

    /**
     * Subscribes to the refresh and login-change events below.
     */
    override fun regEvent() = true

    override fun initView() {
        ImmersionBar.with(this).statusBarView(mDataBinding.vStatusBar).statusBarDarkFont(true).init()
        cameraAdapter = MonitorAdapter(mViewModel, this)
        // The lookup needs the adapter to size each item's span, and its spanCount is set to match
        // the grid's two columns.
        val lookup = MonitorAdapterSpanSizeLookup().apply {
            spanCount = 2
            adapter = cameraAdapter
        }
        mDataBinding.cameraRecycler.layoutManager = GridLayoutManager(requireContext(), 2).apply { spanSizeLookup = lookup }
        mDataBinding.cameraRecycler.adapter = cameraAdapter
        sceneAdapter = SceneAdapter(mViewModel)
        mDataBinding.sceneRecycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        mDataBinding.sceneRecycler.adapter = sceneAdapter
        mDataBinding.tvScan.setOnClickListener {
            // Scans with VideoCaptureActivity as the camera screen, with the beep turned off.
            scanLauncher.launch(ScanOptions().setCaptureActivity(VideoCaptureActivity::class.java).setBeepEnabled(false))
        }
    }

    override fun initDataObserver() {
        mViewModel.cameraListLiveData.observe(viewLifecycleOwner) { cameraAdapter.setList(it) }
        // Shows the count in brackets after the label; for example, 3 cameras gives the label
        // followed by (3).
        mViewModel.cameraCountLiveData.observe(viewLifecycleOwner) { mDataBinding.tvCameraCount.text = "摄像头($it)" }
        mViewModel.sceneListLiveData.observe(viewLifecycleOwner) { scenes ->
            sceneAdapter.setList(scenes?.list?.map { SceneItem(ITEM_TYPE_ITEM, it) })
        }
        // Any change of the selected scene redraws every scene row.
        mViewModel.sceneBeanLiveData.observe(viewLifecycleOwner) { sceneAdapter.notifyDataSetChanged() }
    }

    override fun lazyLoadData() = load()

    /** Logged out, the last account's scenes go and the default list shows. */
    private fun load() {
        // When logged in, only getSceneBean runs; the clearing below is for logged-out users.
        if (AccountState.isLoggedIn) return mViewModel.getSceneBean()
        // Clearing the selected scene also makes onLook and onScanned refuse, the latter with a
        // log-in prompt.
        mViewModel.sceneListLiveData.value = null
        mViewModel.sceneBeanLiveData.value = null
        mViewModel.loadDefaultCameras()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshMonitorEvent(event: RefreshMonitorEvent) = load()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginInfoChangeEvent(event: LoginInfoChangeEvent) = load()

    override fun onLook(bean: CameraBean) {
        // Without a selected scene the tap does nothing.
        mViewModel.sceneBeanLiveData.value?.let { MonitorActivity.start(requireContext(), bean, it) }
    }

    override fun onRename(bean: CameraBean) = mViewModel.rename(requireActivity(), bean)

    override fun onDelete(bean: CameraBean) = mViewModel.delete(requireActivity(), bean)

    /** The capture side's QR code: {"SCAN_DEVICE_ID":…,"SCAN_USER_ID":…}. */
    private fun onScanned(contents: String) {
        val scene = mViewModel.sceneBeanLiveData.value ?: return ToastUtils.show("请先登录")
        // Text that is not JSON, or JSON that is not an object, becomes null instead of throwing.
        val json = runCatching { JsonParser.parseString(contents) as JsonObject }.getOrNull()
        val deviceId = json?.get("SCAN_DEVICE_ID")?.asString
        val userId = json?.get("SCAN_USER_ID")?.asString
        // Both ids must be present; otherwise an invalid-code toast shows and nothing opens.
        if (deviceId == null || userId == null) return ToastUtils.show("无效的二维码")
        AddCameraActivity.start(requireContext(), deviceId, userId, scene)
    }
}
