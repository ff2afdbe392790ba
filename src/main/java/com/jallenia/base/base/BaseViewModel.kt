/*
 * Builds a per-view-model service object by reflection on the subclass's type argument.
 */
package com.jallenia.base.base

import androidx.lifecycle.ViewModel
import java.lang.reflect.ParameterizedType

/**
 * [service] is made from the type argument, with its no-arg constructor, when first read.
 */
open class BaseViewModel<R> : ViewModel() {

    @Suppress("UNCHECKED_CAST")
    val service: R by lazy {
        // Works only for a direct subclass with a concrete class argument, such as
        // BaseViewModel<MonitorService>.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        (type as Class<*>).getDeclaredConstructor().newInstance() as R
    }
}
