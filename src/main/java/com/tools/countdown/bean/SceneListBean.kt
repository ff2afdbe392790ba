/*
 * Reply wrapper holding the account's scenes.
 */
package com.tools.countdown.bean

data class SceneListBean(val list: List<SceneBean> = emptyList())
