/*
 * Builds, wires up and shows the app's modal dialogs: each method inflates its own layout, fills
 * in texts, attaches click listeners and returns a Dialog that is already showing, so the caller
 * can dismiss it later. Most methods follow the same order: create the Dialog with
 * NewADDialogStyle, inflate a view binding, set texts, add listeners, set the content view,
 * stretch the window to MATCH_PARENT in an on-show listener, set the cancel rules, then show. A
 * few branches read UserState and AccountState to choose which views appear and which callback
 * runs. No state is kept between calls, and each dialog's selection or input lives only in its own
 * closures.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.jallenia.ad.util.clickDelay
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.view.CustomDialog
import com.monitorfy.assistant.R
import com.tools.countdown.bean.DeviceBean
import com.tools.countdown.databinding.DialogChooseAlarmBinding
import com.tools.countdown.databinding.DialogGuideBinding
import com.tools.countdown.databinding.DialogInsufficientTimeBinding
import com.tools.countdown.databinding.DialogMonitorRenameBinding
import com.tools.countdown.databinding.DialogQrcodeBinding
import com.tools.countdown.databinding.DialogRequestDeniedBinding
import com.tools.countdown.databinding.DialogScreenOffBinding
import com.tools.countdown.databinding.DialogSuggestBinding
import com.tools.countdown.databinding.DialogTipsBinding
import com.tools.countdown.decoration.VariedTypeGridSpacingItemDecoration
import com.tools.countdown.ui.device.adapter.DeviceDialogAdapter
import com.tools.countdown.ui.monitor.viewmodel.MonitorViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 各种业务弹窗工具类，主要用于创建、展示 Dialog。
 */
object DialogHelper {

    /**
     * 请求被拒绝提示弹窗
     *
     * @param activity 宿主页面
     * @param onAgree 用户点击同意按钮后的回调
     * @return 弹窗对象
     */
    fun showRequestDeniedDialog(
        activity: Activity,
        title: String? = null,
        content: String? = null,
        cancelText: String? = null,
        agreeText: String? = null,
        onCancel: (() -> Unit)? = null,
        onAgree: () -> Unit
    ): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogRequestDeniedBinding.inflate(activity.layoutInflater)

        // Each text argument left null keeps the text already in the layout, because these setters
        // run only for non-null values.
        cancelText?.let { binding.tvCancel.setText(it) }
        agreeText?.let { binding.tvAgree.setText(it) }
        title?.let { binding.tvTitle.setText(it) }
        content?.let { binding.tvContent.setText(it) }

        // Cancel dismisses and then calls onCancel only if one was given. A back press or an
        // outside tap closes the dialog without calling either callback, because no cancel
        // listener is set.
        binding.tvCancel.setOnClickListener {
            dialog.dismiss()
            onCancel?.invoke()
        }
        binding.tvAgree.setOnClickListener {
            dialog.dismiss()
            onAgree.invoke()
        }

        dialog.setContentView(binding.root)
        // The window is stretched to full width and height once it is shown, so the inflated root
        // fills the screen instead of wrapping its content.
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        return dialog
    }


    /**
     * Show tips dialog
     * @param activity Activity instance
     * @param title Title
     * @param content Message content
     * @param negativeText Negative button text
     * @param positiveText Positive button text
     * @param onPositiveClick Positive button click callback
     */
    fun showTipsDialog(
        activity: FragmentActivity,
        title: String? = "温馨提示",
        content: String? = null,
        message: CharSequence? = null,
        negativeText: String = "取消",
        positiveText: String = "确定",
        onNegativeClick: (() -> Unit)? = null,
        onPositiveClick: () -> Unit,
    ): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogTipsBinding.inflate(activity.layoutInflater)
        // A null title or content reaches TextView.setText as null, which shows as empty text.
        binding.tvTitle.setText(title)
        binding.tvContent.setText(content)
        // When a message is given it overwrites content, which lets a caller pass styled
        // CharSequence text.
        message?.let {
            binding.tvContent.setText(it)
        }
        // The content view is hidden only when both content and message left it empty, for example
        // when both are null.
        if (binding.tvContent.text.isEmpty()) {
            binding.tvContent.hide()
        }
        binding.tvNegative.setText(negativeText)
        binding.tvPositive.setText(positiveText)
        binding.tvNegative.setOnClickListener {
            dialog.dismiss()
            onNegativeClick?.invoke()
        }
        // Confirm is bound to the whole llPositive, not to tvPositive alone.
        binding.llPositive.setOnClickListener {
            dialog.dismiss()
            onPositiveClick.invoke()
        }
        dialog.setContentView(binding.root)
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        return dialog
    }

    /**
     * Shows a two-column grid of devices. Tapping a device reports its id and name at once and
     * closes the dialog, while the positive button reports the values held in id and name.
     */
    fun showChooseAlarmDialog(
        activity: FragmentActivity,
        model: MonitorViewModel,
        list: List<DeviceItem>,
        title: String? = "",
        negativeText: String? = "取消",
        positiveText: String? = "确定",
        onPositiveClick: (Int, String) -> Unit
    ): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogChooseAlarmBinding.inflate(activity.layoutInflater)
        // These start as an empty string and 0, so pressing the positive button without tapping a
        // device calls onPositiveClick(0, "").
        var name = ""
        var id = 0
        // Long presses are accepted but do nothing here.
        val adapter = DeviceDialogAdapter(model, object : DeviceSelectCallback {
            override fun onDeviceSelected(bean: DeviceBean) {
                id = bean.id
                name = bean.name
                // Here the callback runs before dismiss, unlike most other listeners in this
                // object.
                onPositiveClick.invoke(id, name)
                dialog.dismiss()
            }

            override fun onDeviceLongPressed(bean: DeviceBean) {
            }
        })
        binding.recycleView.adapter = adapter
        binding.recycleView.apply {
            // The span lookup comes from the adapter, so items can take different spans in the
            // 2-column grid. The same lookup is passed to the spacing decoration so that the gaps
            // follow those spans.
            val lookup = adapter.createSpanSizeLookup(2)
            layoutManager = GridLayoutManager(activity, 2).apply {
                this.spanSizeLookup = lookup
            }
            addItemDecoration(
                VariedTypeGridSpacingItemDecoration(
                    lookup,
                    2,
                    8,
                    false
                )
            )
            this.adapter = adapter
        }
        adapter.setList(list)
        // A null negativeText or positiveText leaves its label empty.
        binding.tvNegative.setText(negativeText)
        binding.tvPositive.setText(positiveText)
        binding.tvNegative.setOnClickListener {
            dialog.dismiss()
        }
        // The close icon and the negative button only dismiss, and no callback runs.
        binding.ivClose.setOnClickListener {
            dialog.dismiss()
        }

        binding.llPositive.setOnClickListener {
            onPositiveClick.invoke(id, name)
            dialog.dismiss()
        }
        dialog.setContentView(binding.root)
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        return dialog
    }

    /**
     * 通用权限说明弹窗，允许外部传入自定义标题与描述文本。
     *
     * @param context 上下文
     * @param permissionName 权限名称
     * @param permissionDescription 权限内容
     * @return 弹窗对象
     */
    fun showPermissionTipsDialog(
        context: Context,
        permissionName: String?,
        permissionDescription: String?
    ): Dialog {
        // Uses the default Dialog theme instead of NewADDialogStyle, and positions its window
        // itself after showing instead of stretching it.
        val dialog = Dialog(context)
        val inflater = LayoutInflater.from(context)
        var layoutParams: WindowManager.LayoutParams? = null
        val permissionTips =
            inflater.inflate(R.layout.dialog_permission_tips, null)
        // A null or empty name keeps the layout's built-in text; the description below follows the
        // same rule.
        if (!permissionName.isNullOrEmpty()) {
            permissionTips.findViewById<TextView>(R.id.tv_permission_name).text =
                permissionName
        }
        if (!permissionDescription.isNullOrEmpty()) {
            // This id comes from the com.jallenia.ad R class, so the inflated layout must contain a
            // view with it, or the lookup yields null and the assignment throws.
            permissionTips.findViewById<TextView>(com.jallenia.ad.R.id.tv_permission_description).text =
                permissionDescription
        }
        // The transparent background and zero dim draw only the inflated card, and the screen
        // behind stays undimmed.
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    context, R.color.transparent
                )
            )
        )
        dialog.window?.setDimAmount(0f)
        dialog.setContentView(permissionTips)
        dialog.show()
        // The attributes are changed after show() and then written back. The window sits at the
        // top, and its width is getScreenWidth() minus 60, so a value of 1080 gives 1020.
        layoutParams = dialog.window?.attributes
        layoutParams?.gravity = Gravity.TOP
        layoutParams?.width = (ScreenMetrics.getScreenWidth() - 60)
        layoutParams?.windowAnimations = R.style.MyDialogAnimationCenter
        dialog.window?.attributes = layoutParams

        return dialog
    }

    /**
     * 显示引导弹窗
     *
     * @param activity 当前 Activity
     * @param onStart 点击前往后的回调
     * @param onClose 点击关闭后的回调
     */
    fun showGuideDialog(
        activity: BaseActivity<*, *>,
        onStart: () -> Unit,
        onClose: () -> Unit
    ): Dialog {
        // Neither back nor an outside tap closes this dialog, so it can end only through ivClose
        // or llGet.
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogGuideBinding.inflate(activity.layoutInflater)
        // When ads are on, activity.adStartFeed receives the adContent container, and ivClose
        // stays hidden while the countdown below runs.
        if (UserState.userInfo.isAdEnabled) {//广告开启
            activity.adStartFeed(
                binding.adContent,
                "adContent"
            )
            binding.ivAd.show()
            binding.ivClose.hide()
            binding.tvCountdown.show()

            // Countdown trace: after 1 s the loop shows 2 (i=1), after 2 s it shows 1 (i=2), after
            // 3 s it shows 0 and i reaches 4 and breaks. The close icon then appears and the
            // countdown hides at once. The coroutine belongs to the activity's lifecycleScope, so
            // dismissing the dialog does not stop it; only the activity's destruction cancels it.
            activity.lifecycleScope.launch {
                delay(1000)
                var i = 1
                while (i < 4) {
                    binding.tvCountdown.setText((3 - i).toString())
                    i++
                    if (i == 4) {
                        break
                    }
                    delay(1000)
                }
                binding.ivClose.show()
                binding.tvCountdown.hide()
            }
        } else {
            binding.ivAd.hide()
        }
        // isReceived is read once here, so the llGet listener uses the value from creation time
        // even if AccountState changes while the dialog is open.
        val isReceived = AccountState.hasReceivedReward
        // Both branches can override the ad icon visibility set above. A logged-in user who has
        // already claimed sees the received background and the received label, and a logged-out
        // user sees the login label.
        if (AccountState.isLoggedIn) {     //已登录
            if (isReceived) {   //已领取
                binding.llGet.setBackgroundResource(R.drawable.ic_guide_dialog_received_btn)
                binding.ivAd.hide()
                binding.tvGo.setText("您已领取过该权益")
            }
        } else {//未登录
            binding.ivAd.hide()
            binding.tvGo.setText("去登录")
        }
        binding.ivClose.setOnClickListener {
            dialog.dismiss()
            onClose.invoke()
        }
        // llGet runs onClose instead of onStart only when the reward was already received. A
        // logged-out user is routed the same way, by isReceived.
        binding.llGet.setOnClickListener {
            dialog.dismiss()
            if (isReceived)
                onClose.invoke()
            else
                onStart.invoke()
        }
        dialog.setContentView(binding.root)
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }

    /**
     * 显示二维码弹窗
     *
     * @param activity 当前 Activity
     */
    fun showQrcodeDialog(
        activity: FragmentActivity,
    ): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogQrcodeBinding.inflate(activity.layoutInflater)
        // The QR bitmap is drawn into barcodeScanner before the dialog is shown. If encoding
        // fails, the view keeps what the layout gave it.
        QrCodeImageLoader.generateQrCode(binding.barcodeScanner)
        binding.ivClose.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(binding.root)
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        return dialog
    }

    /**
     * 显示意见反馈弹窗
     * @param activity Activity 实例
     */
    fun showSuggestDialog(
        activity: FragmentActivity,
        index: Int,
        onSelectIndex: (Int) -> Unit,
    ): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogSuggestBinding.inflate(activity.layoutInflater)

        // One colour pair is used for the selected option and one for the others; applySelection
        // is the only place that uses them.
        val selectedTextColor = Color.parseColor("#FFFFFFFF")
        val normalTextColor = Color.parseColor("#FF666666")

        val selectedColor = Color.parseColor("#FF397AF9")
        val normalColor = Color.parseColor("#FFDFDFDF")

        val textViews = listOf(
            binding.firstText,
            binding.secondText,
            binding.thirdText
        )

        // 封装选中状态样式刷新
        val applySelection: (Int) -> Unit = { selected ->
            textViews.forEachIndexed { i, view ->
                // 设置背景颜色
                view.shapeBuilder
                    ?.setSolidColor(if (i == selected) selectedColor else normalColor)
                    ?.into(view)

                // 设置文字颜色
                view.setTextColor(if (i == selected) selectedTextColor else normalTextColor)
            }
        }

        // 初始选中
        applySelection(index)

        // 设置点击事件
        textViews.forEachIndexed { i, view ->
            view.clickDelay {
                applySelection(i)
                onSelectIndex.invoke(i)
                dialog.dismiss()
            }
        }

        // A tap on cl only closes, without calling onSelectIndex.
        binding.cl.clickDelay {
            dialog.dismiss()
        }
        dialog.setContentView(binding.root)
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        return dialog
    }

    /**
     * 显示息屏弹窗
     * @param activity Activity 实例
     * @param onPositiveClick 确定按钮回调
     */
    fun showScreenOffDialog(
        activity: FragmentActivity,
        onPositiveClick: () -> Unit,
    ): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogScreenOffBinding.inflate(activity.layoutInflater)
        // ivClose and tvNegative only close; onPositiveClick runs solely from llPositive.
        binding.ivClose.setOnClickListener {
            dialog.dismiss()
        }
        binding.tvNegative.setOnClickListener {
            dialog.dismiss()
        }
        binding.llPositive.setOnClickListener {
            dialog.dismiss()
            onPositiveClick.invoke()
        }
        dialog.setContentView(binding.root)
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Back and an outside tap also just close, without onPositiveClick.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        return dialog
    }

    /**
     * 显示联系客服Dialog
     *
     * @param activity 当前 Activity
     */
    fun showContactServiceDialog(
        activity: Activity,
    ): Dialog {
        // The layout is inflated without a parent, so the layout params on its root are not
        // applied.
        val dialog = CustomDialog(activity)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_contact_service, null)
        val bt_commit = dialogView.findViewById<View>(R.id.bt_commit)
        val iv_close = dialogView.findViewById<View>(R.id.iv_close)
        // A click on the root view closes the dialog, while setCancelable(false) below blocks the
        // back button.
        dialogView.setOnClickListener {
            dialog.dismiss()
        }
        iv_close.setOnClickListener {
            dialog.dismiss()
        }
        // Dismisses first, then copies the string to the clipboard and shows a toast. Any
        // exception from those two calls is only printed, and the dialog is already closed either
        // way.
        bt_commit.setOnClickListener {
            dialog.dismiss()
            try {
                ClipboardUtils.copy("1234567890")
                ToastUtils.show("复制成功")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }

    /**
     * 显示重命名弹窗
     *
     * @param activity 当前 Activity
     * @param title 弹窗标题
     * @param content 初始文本内容
     * @param hint 输入框提示
     * @param maxLength 最大输入长度
     * @param inputType 输入类型
     * @param negativeText 取消按钮文本
     * @param positiveText 确定按钮文本
     * @param checkEmpty 是否检查空字符串
     * @param emptyToastText 空字符串提示文本
     * @param onPositiveClick 点击确定后的回调，参数为当前输入文本
     * @return 弹窗对象
     */
    fun showRenameDialog(
        activity: FragmentActivity,
        title: String? = "温馨提示",
        content: String? = "",
        hint: String? = "请输入场景名称",
        maxLength: Int = 10,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        negativeText: String? = "取消",
        positiveText: String? = "确定",
        checkEmpty: Boolean = true,
        emptyToastText: String? = "输入为空",
        onPositiveClick: (String) -> Unit,
    ): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogMonitorRenameBinding.inflate(activity.layoutInflater)
        binding.tvTitle.setText(title)
        binding.etName.setText(content)
        // The length filter is set after setText(content), so initial content longer than
        // maxLength is kept until the user edits it. For example, 12 characters with maxLength 10
        // show as 12/10.
        val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        binding.etName.setFilters(filters)
        binding.etName.setInputType(inputType)
        binding.etName.hint = hint
        binding.tvNegative.setText(negativeText)
        binding.tvPositive.setText(positiveText)
        binding.tvNegative.setOnClickListener {
            dialog.dismiss()
        }
        // The counter starts from the initial content, so "abc" with maxLength 10 shows 3/10. It
        // counts the raw length, including spaces that trim removes on confirm.
        binding.tvLimit.setText("${binding.etName.text.length}/${maxLength}")
        binding.llPositive.setOnClickListener {
            // The input is trimmed before the empty check, so "   " counts as empty when
            // checkEmpty is true. The toast shows and the dialog stays open.
            val input = binding.etName.text.toString().trim()
            if (checkEmpty && input.isEmpty()) {
                ToastUtils.show(emptyToastText)
                return@setOnClickListener
            }
            dialog.dismiss()
            // The callback gets the trimmed text, which can be empty when checkEmpty is false.
            onPositiveClick.invoke(binding.etName.text.toString().trim())
        }

        // Only afterTextChanged does work; it refreshes the counter after every edit.
        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(et: Editable?) {
                binding.tvLimit.setText("${binding.etName.text.length}/${maxLength}")
            }

        })

        dialog.setContentView(binding.root)
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        return dialog
    }

    /**
     * 显示时长不足弹窗
     *
     * @param activity 当前 Activity
     * @param onVipPositiveClick VIP 用户点击确定后的回调
     * @param onFeedPositiveClick 非 VIP 用户点击确定后的回调
     */
    fun showInsufficientTimeDialog(
        activity: FragmentActivity,
        onVipPositiveClick: () -> Unit,
        onFeedPositiveClick: () -> Unit
    ): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogInsufficientTimeBinding.inflate(activity.layoutInflater)
        // The ad icon shows only when ads are on and the user is not VIP.
        if (UserState.userInfo.isAdEnabled) {//广告开启
            if (!UserState.userInfo.isVip) {
                binding.ivAd.show()
            } else {
                binding.ivAd.hide()
            }
        } else {
            binding.ivAd.hide()
        }
        binding.ivClose.setOnClickListener {
            dialog.dismiss()
        }
        // VIP status is read again at click time, so a change while the dialog is open selects the
        // other callback.
        binding.llPositive.setOnClickListener {
            dialog.dismiss()
            if (UserState.userInfo.isVip)
                onVipPositiveClick.invoke()
            else
                onFeedPositiveClick.invoke()
        }
        dialog.setContentView(binding.root)
        dialog.setOnShowListener {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        return dialog
    }
}
