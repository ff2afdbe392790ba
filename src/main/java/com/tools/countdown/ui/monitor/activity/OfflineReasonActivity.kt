/*
 * Shows an offline explanation page whose title and body come from the optional "title" and
 * "content" intent extras. Missing or empty extras leave the layout's own text in place, except
 * that the toolbar falls back to a fixed "offline reason" title.
 */
package com.tools.countdown.ui.monitor.activity

import android.view.View
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivityOfflineReasonBinding

class OfflineReasonActivity : BaseActivity<BaseViewModel<*>, ActivityOfflineReasonBinding>() {

    private var reasonTitle: String? = null
    private var reasonContent: String? = null

    override fun initView() {
        reasonTitle = intent.getStringExtra("title")
        reasonContent = intent.getStringExtra("content")

        // A non-empty title fills both the toolbar and the body heading. Otherwise only the
        // toolbar gets the fixed text, and the body heading keeps its layout default.
        if (!reasonTitle.isNullOrEmpty()) {
            mDataBinding.toolbar.tvTitle.text = reasonTitle
            mDataBinding.tvTitle.text = reasonTitle
        } else {
            mDataBinding.toolbar.tvTitle.text = "离线原因"
        }

        // Empty or absent content leaves tvContent as the layout defines it.
        if (!reasonContent.isNullOrEmpty()) {
            mDataBinding.tvContent.text = reasonContent
        }

        mDataBinding.toolbar.ivBack.setOnClickListener {
            finish()
        }
    }

    override fun initDataObserver() {

    }

    override fun getStatusBarView(): View {
        return mDataBinding.toolbar.vStatusBar
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_offline_reason
    }


}
