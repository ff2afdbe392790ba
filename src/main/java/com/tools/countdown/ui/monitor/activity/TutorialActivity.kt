/*
 * Shows a static usage tutorial page. Its only code sets the toolbar title and makes the back
 * arrow finish the activity.
 */
package com.tools.countdown.ui.monitor.activity

import android.view.View
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivityTutorialBinding

class TutorialActivity : BaseActivity<BaseViewModel<*>, ActivityTutorialBinding>() {


    override fun initView() {

        // The title is set in code, which overrides any title text in the layout.
        mDataBinding.toolbar.tvTitle.text = "使用教程"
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
        return R.layout.activity_tutorial
    }



}
