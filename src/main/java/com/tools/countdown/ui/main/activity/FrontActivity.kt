/*
 * Shows a splash ad in the layout's ad container while a progress bar loops from 0 to 100 every
 * ten seconds, and finishes the screen from the ad's close callback. Back presses are ignored.
 */
package com.tools.countdown.ui.main.activity

import android.animation.ObjectAnimator
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivitySplashBinding
import unnamed.LogUtils

class FrontActivity : BaseActivity<BaseViewModel<*>, ActivitySplashBinding>() {

    private var animator: ObjectAnimator? = null
    private var adShown = false

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initView() {
        LogUtils.d("热开屏---------")

        // adShown keeps a repeated initView on the same instance from requesting a second ad.
        if (!adShown) {
            adShown = true
            showSplashAd(
                container = mDataBinding.splashAdContainer,
                onAdClosed = { finish() },
            )
        }

        // Cancelling first keeps an earlier animator from also driving the bar.
        animator?.let {
            if (it.isRunning) it.cancel()
        }
        animator = ObjectAnimator.ofInt(mDataBinding.progressBar, "progress", 0, 100).apply {
            duration = 10_000
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    override fun onBackPressed() {
    }

    override fun initDataObserver() {}

    override fun onDestroy() {
        animator?.let {
            if (it.isRunning) it.cancel()
        }
        super.onDestroy()
    }
}
