/*
 * Keeps the chosen type as an index into the fixed label list; the dialog reports a new index and
 * the label follows it. Submit needs non-empty text, then posts the content with that index and
 * closes on success.
 */
package com.tools.countdown.ui.mine.activity

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivityFeedbackBinding
import kotlinx.coroutines.launch
import unnamed.ApiHelper
import unnamed.DialogHelper
import unnamed.ToastUtils

/** Sends the user's feedback, of the type picked in the suggest dialog. */
class FeedBackActivity : BaseActivity<BaseViewModel<*>, ActivityFeedbackBinding>() {
    private val types = listOf("功能建议", "问题反馈", "其他")
    /**
     * The index is sent as the type parameter; 0 selects the first label.
     */
    private var type = 0

    override fun getLayoutId() = R.layout.activity_feedback

    override fun getStatusBarView(): View = mDataBinding.toolbar.vStatusBar

    override fun initView() {
        mDataBinding.toolbar.tvTitle.text = "意见反馈"
        mDataBinding.toolbar.ivBack.setOnClickListener { finish() }
        // The label and the index must stay in step, because the server gets the index, not the
        // text.
        mDataBinding.tvType.text = types[type]
        mDataBinding.tvType.setOnClickListener {
            DialogHelper.showSuggestDialog(this, type) {
                type = it
                mDataBinding.tvType.text = types[it]
            }
        }
        mDataBinding.tvSubmit.setOnClickListener { submit() }
    }

    override fun initDataObserver() {}

    private fun submit() {
        val content = mDataBinding.etContent.text.toString().trim()
        // Trimmed, so whitespace-only text counts as empty and sends nothing.
        if (content.isEmpty()) return ToastUtils.show("请输入反馈内容")
        lifecycleScope.launch {
            val result = ApiHelper.safeCall {
                ApiHelper.getApiService().feedback(hashMapOf("content" to content, "type" to type))
            }
            if (result.isSuccess()) {
                ToastUtils.show("提交成功")
                finish()
            } else {
                // On failure the screen stays open with the text intact for another try.
                ApiHelper.handleResult(result)
            }
        }
    }
}
