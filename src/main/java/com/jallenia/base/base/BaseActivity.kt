/*
 * Gives every screen the same start-up order in onCreate: binding with this activity as lifecycle
 * owner, then the view model, then the bars. After that come the title bar, toolbar, views,
 * optional EventBus registration and finally the observers. It also wraps the ad calls and the VIP
 * gate for subclasses.
 */
package com.jallenia.base.base

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.monitorfy.assistant.R
import org.greenrobot.eventbus.EventBus
import standin.AdStandIn
import unnamed.UserState
import unnamed.getViewModelClass

/**
 * Binds [getLayoutId], makes the view model of the first type argument, sets up the status bar,
 * then runs [init] and [initDataObserver]. Ads go through the ad stand-in.
 */
abstract class BaseActivity<VM : BaseViewModel<*>, DB : ViewDataBinding> : AppCompatActivity() {
    /**
     * Both are set in onCreate before init, so subclasses may use them from initView on.
     */
    lateinit var mDataBinding: DB
    lateinit var viewModel: VM

    /** Colour resource of the navigation bar. */
    protected open val navigationBarColor: Int = android.R.color.white

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initDataObserver()

    open fun getStatusBarView(): View? = null

    open fun initTitleBar() {}

    open fun initToolbar() {}

    /** Subscribers return true to be registered on the EventBus. */
    open fun regEvent(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before the bars are set up, because subclass getStatusBarView
        // implementations read views from it.
        mDataBinding = DataBindingUtil.setContentView(this, getLayoutId())
        // Lets LiveData bound in the layout update with this activity's lifecycle.
        mDataBinding.lifecycleOwner = this
        viewModel = ViewModelProvider(this).get(getViewModelClass(this))
        ImmersionBar.with(this).transparentStatusBar().statusBarColor(R.color.transparent).run {
            getStatusBarView()?.let { statusBarView(it) }
            navigationBarColor(navigationBarColor).init()
        }
        // Observers are attached only after initView, so they can use the views it prepared.
        init()
        initDataObserver()
    }

    fun init() {
        initTitleBar()
        initToolbar()
        initView()
        // The isRegistered check keeps a repeated init from registering twice, which EventBus
        // refuses with an exception.
        if (regEvent() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs for every screen, whether or not regEvent registered it.
        EventBus.getDefault().unregister(this)
    }

    fun setTitleBar(view: View, title: String) {
        // Pads the title bar view by the status bar height, so it clears the transparent status
        // bar.
        ImmersionBar.setTitleBar(this, view)
        setTitle(title)
    }

    fun showSplashAd(container: ViewGroup, onAdClosed: () -> Unit) = AdStandIn.splash(container, onAdClosed)

    /** The page ad of the current tab. */
    fun showAd() = AdStandIn.interstitial(this) {}

    fun showInterstitial(onAdClosed: () -> Unit, onAdError: () -> Unit) = AdStandIn.interstitial(this, onAdClosed)

    fun showBannerAd(container: ViewGroup, tag: String) = AdStandIn.banner(container, tag)

    fun adStartFeed(container: ViewGroup, tag: String) = AdStandIn.feed(container, tag)

    fun showRewardAd(onReward: () -> Unit) = AdStandIn.reward(this, onReward)

    /** Non-VIP users pass an interstitial before the action runs. */
    fun checkVipStatus(onRead: () -> Unit) {
        // onRead is handed over as the interstitial's close callback, so the action waits until
        // the ad closes.
        if (UserState.userInfo.isVip) onRead() else showInterstitial(onAdClosed = onRead, onAdError = onRead)
    }
}
