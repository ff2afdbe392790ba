/*
 * Base dialog for custom layouts; the title feature is dropped in the constructor, before any
 * content is set, as Android requires.
 */
package com.jallenia.base.view

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

/** A dialog without title or window frame: only its content view shows. */
class CustomDialog(activity: Activity) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
