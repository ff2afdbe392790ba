/*
 * Hosts four tab fragments in a ViewPager2 driven by a hand-built bottom tab row, and queues
 * startup steps on TaskChain: interstitials, privacy consent, a daily guide, a battery receiver
 * and a one-time tutorial. TaskChain calls task() for each queued type, and the handlers here move
 * the chain on with TaskChain.nextTask. Selecting a page posts TabChangedEvent and asks for that
 * page's ad at most once, tracked in pageAdFlags, which onResume clears after a return from
 * background. The selected tab index survives recreation through the saved-instance key
 * bottom_position.
 */
package com.tools.countdown.ui.main.activity

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.allen.library.shape.ShapeFrameLayout
import com.jallenia.ad.SQAdManager
import com.jallenia.ad.taskchain.TaskChain
import com.jallenia.ad.taskchain.TaskType
import com.jallenia.ad.taskchain.listener.TaskChainListener
import com.jallenia.base.base.BaseActivity
import com.monitorfy.assistant.R
import com.tools.countdown.bean.MainTabBean
import com.tools.countdown.databinding.ActivityMainBinding
import com.tools.countdown.event.RefreshAdInfoEvent
import com.tools.countdown.event.TabChangedEvent
import com.tools.countdown.service.BatteryReceiver
import com.tools.countdown.ui.device.fragment.DeviceFragment
import com.tools.countdown.ui.home.HomeFragment
import com.tools.countdown.ui.login.activity.SmsLoginActivity
import com.tools.countdown.ui.main.viewmodel.MainViewModel
import com.tools.countdown.ui.mine.fragment.MineFragment
import com.tools.countdown.ui.monitor.activity.TutorialActivity
import com.tools.countdown.ui.monitor.fragment.MonitorFragment
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AccountState
import unnamed.DateUtils
import unnamed.DialogHelper
import unnamed.LoginGuard
import unnamed.PrivacyHelper
import unnamed.SpUtils
import unnamed.ToastUtils
import unnamed.UserState

class MainActivity : BaseActivity<MainViewModel, ActivityMainBinding>(), TaskChainListener {
    private var bottomPosition = 0
    private val tabBeans = arrayListOf(
        MainTabBean("采集端", R.drawable.ic_tab_1_select, R.drawable.ic_tab_1_default),
        MainTabBean("查看端", R.drawable.ic_tab_2_select, R.drawable.ic_tab_2_default),
        MainTabBean("防盗警报", R.drawable.ic_tab_3_select, R.drawable.ic_tab_3_default),
        MainTabBean("个人中心", R.drawable.ic_tab_4_select, R.drawable.ic_tab_4_default)
    )
    private var fragments = arrayListOf<Fragment>()
    // Per page: 1 once its page ad was shown; reset when the app comes back from background
    private val pageAdFlags = arrayListOf(1, 0, 0, 0, 0)
    private var lastBackPressTime = 0L
    private var currentPage = 0

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initView() {
        runStartupTasks()
        fragments.add(HomeFragment())
        fragments.add(MonitorFragment())
        fragments.add(DeviceFragment())
        fragments.add(MineFragment())

        // Swiping is off, so pages change only through switchTab or code calling setCurrentItem.
        mDataBinding.mainPager.isUserInputEnabled = false
        // A limit equal to the page count keeps every page attached once created, so switching
        // tabs does not rebuild them.
        mDataBinding.mainPager.offscreenPageLimit = fragments.size
        // createFragment hands back the prebuilt instances in order, so page i is always
        // fragments[i].
        mDataBinding.mainPager.adapter = object : FragmentStateAdapter(this@MainActivity) {
            override fun getItemCount(): Int = fragments.size

            override fun createFragment(position: Int): Fragment = fragments[position]
        }

        mDataBinding.mainPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // currentPage follows the pager, while bottomPosition changes only in switchTab.
            override fun onPageSelected(position: Int) {
                currentPage = position
                EventBus.getDefault().post(TabChangedEvent(currentPage))
                loadPageAd(position)
            }
        })

        // Child order in tabHostLayout matches fragment order, and updateTabIcons relies on that
        // index mapping.
        repeat(fragments.size) { index ->
            mDataBinding.tabHostLayout.addView(createTabItemView(index))
        }

        mDataBinding.mainPager.setCurrentItem(currentPage)
    }

    override fun initDataObserver() {}

    override fun onBackPressed() {
        val now = SystemClock.elapsedRealtime()
        // Example: a first press at 10000 ms shows the toast; a second at 11500 ms (1500 ms later)
        // finishes, while one at 12500 ms (2500 ms later) shows the toast again and restarts the
        // window.
        if (now - lastBackPressTime > 2000L) {
            ToastUtils.show("再按一次退出应用")
            lastBackPressTime = now
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // force makes switchTab repaint the tab icons even when the pager already sits on the
        // restored index, such as 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("bottom_position")) {
            bottomPosition = savedInstanceState.getInt("bottom_position")
            switchTab(bottomPosition, force = true)
        }
    }

    override fun onResume() {
        super.onResume()
        AccountState.refresh()
        // After a return from background every page's ad becomes eligible again, and the visible
        // page asks for its ad right away.
        if (SQAdManager.isFromBack()) {
            pageAdFlags[0] = 0
            pageAdFlags[1] = 0
            pageAdFlags[2] = 0
            pageAdFlags[3] = 0
            loadPageAd(currentPage)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only bottomPosition is saved, and it changes only in switchTab, so a page reached some
        // other way is not restored.
        outState.putInt("bottom_position", bottomPosition)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshAdInfoEvent(event: RefreshAdInfoEvent) {
    }

    override fun regEvent(): Boolean = true

    private fun switchTab(position: Int, force: Boolean = false) {
        // A click on the already selected tab does nothing unless forced, leaving bottomPosition
        // and the icons as they are.
        if (position == mDataBinding.mainPager.currentItem && !force) return
        bottomPosition = position
        updateTabIcons(position)
        // false jumps straight to the page without a smooth scroll.
        mDataBinding.mainPager.setCurrentItem(position, false)
    }

    private fun loadPageAd(position: Int) {
        currentPage = position
        // No page ad is shown before the agreement is accepted, and a page skipped then keeps its
        // 0 flag for later.
        if (SpUtils.get("is_accept_agreement", false) as Boolean) {
            if (pageAdFlags[position] == 0) {
                // The flag is set before showAd, so reselecting the page does not ask again, even
                // if that ad never appears.
                pageAdFlags[position] = 1
                showAd()
            }
        }
    }

    private fun updateTabIcons(selectedIndex: Int) {
        // The selected tab gets its selected icon and dark text; every other tab gets its default
        // icon and grey text.
        repeat(fragments.size) { index ->
            val imageView = mDataBinding.tabHostLayout.getChildAt(index).findViewById<ImageView>(R.id.iv_tab)
            val textView = mDataBinding.tabHostLayout.getChildAt(index).findViewById<TextView>(com.jallenia.tools.R.id.tv_des)

            if (index == selectedIndex) {
                imageView.setImageResource(tabBeans[index].selectedIcon)
                textView.setTextColor(Color.parseColor("#FF131415"))
            } else {
                imageView.setImageResource(tabBeans[index].defaultIcon)
                textView.setTextColor(Color.parseColor("#FF999990"))
            }
        }
    }

    private fun createTabItemView(index: Int): View {
        // Inflated without a parent, so layout params are set explicitly below.
        val container = layoutInflater.inflate(R.layout.view_tabhost, null)
        val imageView = container.findViewById<ImageView>(R.id.iv_tab)
        val textView = container.findViewById<TextView>(com.jallenia.tools.R.id.tv_des)
        textView.text = tabBeans[index].tabName

        // Tab 0 is drawn selected at build time to match the starting page.
        if (index == 0) {
            imageView.setImageResource(tabBeans[index].selectedIcon)
            textView.setTextColor(Color.parseColor("#FF131415"))
        } else {
            imageView.setImageResource(tabBeans[index].defaultIcon)
            textView.setTextColor(Color.parseColor("#FF999990"))
        }

        // Zero width with weight 1 splits the row evenly among the tabs.
        container.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            weight = 1f
        }
        container.setOnClickListener { switchTab(index) }
        return container
    }

    private fun runStartupTasks() {
        val isAgreed = SpUtils.get("is_accept_agreement", false) as Boolean
        // List order is run order. Example: a logged-out non-VIP who is not a new user, with
        // isOnlySplashAd false, the agreement accepted, no guide today and no tutorial yet, gets
        // INTERSTITIAL_1, CUSTOM_1, INTERSTITIAL_2, CUSTOM_2, CUSTOM_3.
        val tasks = arrayListOf<TaskType>()
        val guideDate = SpUtils.get("IS_TOUCH_GUIDE_DIALOG", "")
        val isTutorial = SpUtils.get("IS_OPEN_TUTORIAL_PAGE", false) as Boolean

        val todayStr = DateUtils.formatDate(Date())
        if (!UserState.userInfo.isVip && !SQAdManager.isOnlySplashAd() && !UserState.userInfo.isLogin()) {
            tasks.add(TaskType.INTERSTITIAL_1)
        }
        // The stored guide date is compared as a formatted string with today's, so once the date
        // is stored the guide and its interstitial come at most once per day.
        if (guideDate != todayStr && !AccountState.isNewUser()) {
            tasks.add(TaskType.CUSTOM_1)
            tasks.add(TaskType.INTERSTITIAL_2)
        }
        // Without consent the privacy step is queued, and INTERSTITIAL_3 joins it only when the
        // guide date already equals today.
        if (!isAgreed) {
            tasks.add(TaskType.PRIVACY)
            if (guideDate == todayStr) {
                tasks.add(TaskType.INTERSTITIAL_3)
            }
        }
        // CUSTOM_2 is queued on every run, so the battery receiver is registered each time this
        // activity is created.
        tasks.add(TaskType.CUSTOM_2)
        if (!isTutorial) {
            tasks.add(TaskType.CUSTOM_3)
        }

        TaskChain.setTask(this, tasks, this)
        TaskChain.startTask(this)
    }

    /**
     * Types not matched below, including all interstitials, do nothing in this method.
     */
    override fun task(type: TaskType) {
        when (type) {
            TaskType.PRIVACY -> {
                // The chain waits here until the user agrees; the flag is stored first so
                // loadPageAd starts allowing ads.
                PrivacyHelper.show(
                    activity = this,
                    showAd = false,
                    onShowPrivacyAd = { ad: ShapeFrameLayout -> showBannerAd(ad, "main") },
                    onAgree = {
                        SpUtils.put("is_accept_agreement", true)
                        TaskChain.nextTask(this@MainActivity, type)
                    }
                )
            }

            TaskType.CUSTOM_1 -> {
                DialogHelper.showGuideDialog(
                    activity = this@MainActivity,
                    onStart = {
                        if (AccountState.isLoggedIn) {
                            // Today's date is stored only after this interstitial closes; an ad
                            // that fails still advances the chain.
                            showInterstitial(
                                onAdClosed = {
                                    SpUtils.put("IS_TOUCH_GUIDE_DIALOG", DateUtils.formatDate(Date()))
                                    viewModel.markGuideShown()
                                    TaskChain.nextTask(this@MainActivity, type)
                                },
                                onAdError = { TaskChain.nextTask(this@MainActivity, type) },
                            )
                        } else {
                            // In this branch the chain moves on right after the login prompt
                            // appears and today's date is not stored, so the guide is queued again
                            // on the next launch.
                            LoginGuard.showLogin(
                                activity = this@MainActivity,
                                onJump = {
                                    startActivity(Intent(this@MainActivity, SmsLoginActivity::class.java))
                                },
                            )
                            TaskChain.nextTask(this@MainActivity, type)
                        }
                    },
                    onClose = {
                        TaskChain.nextTask(this@MainActivity, type)
                    }
                )
            }

            TaskType.CUSTOM_2 -> {
                // Kept in a field so onDestroy can unregister it.
                batteryReceiver = BatteryReceiver()
                val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                registerReceiver(batteryReceiver, filter)
                TaskChain.nextTask(this@MainActivity, type)
            }

            TaskType.CUSTOM_3 -> {
                // The flag is written before the tutorial starts, so later runs stop queuing
                // CUSTOM_3.
                SpUtils.put("IS_OPEN_TUTORIAL_PAGE", true)
                startActivity(Intent(this@MainActivity, TutorialActivity::class.java))
            }

            else -> Unit
        }
    }

    override fun taskComplete() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered; the catch prints the trace
        // instead of failing teardown.
        try {
            batteryReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stays null until the CUSTOM_2 step runs.
     */
    private var batteryReceiver: BatteryReceiver? = null
}
