/*
 * Home tab with two entries: one starts CameraActivity through its start helper, the other opens
 * FloatRemarkActivity. The tab loads nothing lazily and observes nothing.
 */
package com.tools.countdown.ui.home

import android.content.Intent
import com.gyf.immersionbar.ImmersionBar
import com.jallenia.base.base.BaseLazyFragment
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.FragmentHomeBinding
import com.tools.countdown.ui.float_.FloatRemarkActivity
import com.tools.countdown.ui.monitor.activity.CameraActivity

/** The capture side: turns this phone into a camera, or opens the floating notes. */
class HomeFragment : BaseLazyFragment<BaseViewModel<*>, FragmentHomeBinding>() {
    override fun getLayoutId() = R.layout.fragment_home

    override fun initView() {
        // Sizes vStatusBar to the status bar height and switches the status bar to dark icons.
        ImmersionBar.with(this).statusBarView(mDataBinding.vStatusBar).statusBarDarkFont(true).init()
        mDataBinding.llCamera.setOnClickListener { CameraActivity.start(requireContext()) }
        mDataBinding.llFloatRemark.setOnClickListener {
            startActivity(Intent(requireContext(), FloatRemarkActivity::class.java))
        }
    }

    override fun initDataObserver() {}

    override fun lazyLoadData() {}
}
