/*
 * An empty lazy fragment that inflates the user layout with the base view model; its view,
 * observer and lazy-load hooks all do nothing.
 */
package com.tools.countdown.ui.mine.fragment

import com.jallenia.base.base.BaseLazyFragment
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.FragmentUserBinding

class NullFragment: BaseLazyFragment<BaseViewModel<*>, FragmentUserBinding>(){
    override fun getLayoutId()= R.layout.fragment_user

    override fun lazyLoadData() {

    }

    override fun initView() {
    }

    override fun initDataObserver() {
    }
}
