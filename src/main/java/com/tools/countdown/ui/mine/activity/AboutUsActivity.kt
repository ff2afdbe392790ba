/*
 * Shows a fixed about screen with the toolbar title, the app version prefixed with V, the channel
 * and the ICP record number from the project config. The back arrow goes through onBackPressed.
 */
package com.tools.countdown.ui.mine.activity

import android.view.View
import com.jallenia.ad.util.ProjectJsonConfig
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseViewModel
import com.jallenia.base.manager.AppInfo
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivityAboutUsBinding

class AboutUsActivity:BaseActivity<BaseViewModel<*>, ActivityAboutUsBinding>() {
    override fun initView() {
        with(mDataBinding){
            toolbar.tvTitle.text = "关于我们"

            toolbar.ivBack.setOnClickListener(::onBackClick)

            versionText.text = "V${AppInfo.version}"

            channel.text = AppInfo.channel.toString()

            icp.text = "备案号：${ProjectJsonConfig.getAppIcpRecordNumber()}"
        }
    }

    /**
     * Takes a View only to match the click listener signature used by the method reference above;
     * the view is not read.
     */
    private fun onBackClick(v:View){
        onBackPressed()
    }

    /**
     * Nothing to observe, because every value is read once in initView.
     */
    override fun initDataObserver() {
    }

    override fun getStatusBarView(): View {
        return mDataBinding.toolbar.vStatusBar
    }

    override fun getLayoutId() = R.layout.activity_about_us
}
