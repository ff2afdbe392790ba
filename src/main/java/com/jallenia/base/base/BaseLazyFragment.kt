/*
 * Sets up fragment screens in two steps. onCreateView builds the binding and view model;
 * onViewCreated runs initView, then the observers, then optional EventBus registration. The loaded
 * flag makes lazyLoadData a one-time call per fragment instance, and EventBus registration lasts
 * only as long as the view.
 */
package com.jallenia.base.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import org.greenrobot.eventbus.EventBus
import unnamed.getViewModelClass

/**
 * Binds [getLayoutId] and makes the view model of the first type argument; [lazyLoadData] runs on
 * the first resume, so only when the page is first shown.
 */
abstract class BaseLazyFragment<VM : BaseViewModel<*>, DB : ViewDataBinding> : Fragment() {
    lateinit var mDataBinding: DB
    lateinit var mViewModel: VM
    /**
     * Lives on the fragment rather than the view, so a view rebuilt after a back-stack return does
     * not load again.
     */
    private var loaded = false

    abstract fun getLayoutId(): Int

    abstract fun lazyLoadData()

    abstract fun initView()

    abstract fun initDataObserver()

    open fun regEvent(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mDataBinding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        // Uses the view's lifecycle, so bound LiveData stops updating once onDestroyView runs.
        mDataBinding.lifecycleOwner = viewLifecycleOwner
        mViewModel = ViewModelProvider(this).get(getViewModelClass(this))
        return mDataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initDataObserver()
        // Registers each time a view is created, matching the unregister in onDestroyView.
        if (regEvent() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            loaded = true
            lazyLoadData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }
}
