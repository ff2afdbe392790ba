/*
 * Builds, shows and returns a non-cancelable dialog whose only ways out are its two buttons. Agree
 * dismisses the dialog and then runs onAgree; disagree dismisses it and finishes the activity.
 * When showAd is set, the ad container is handed to onShowPrivacyAd; otherwise it is hidden with
 * GONE.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import com.allen.library.shape.ShapeFrameLayout
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.DialogPrivacyBinding

/** The agreement dialog of the first run: agreeing closes it and goes on; refusing leaves the app. */
object PrivacyHelper {
    fun show(activity: Activity, showAd: Boolean, onShowPrivacyAd: (ShapeFrameLayout) -> Unit, onAgree: () -> Unit): Dialog {
        val dialog = Dialog(activity, R.style.NewADDialogStyle)
        val binding = DialogPrivacyBinding.inflate(activity.layoutInflater)
        if (showAd) onShowPrivacyAd(binding.adContainer) else binding.adContainer.hide()
        binding.tvAgree.setOnClickListener {
            dialog.dismiss()
            onAgree()
        }
        binding.tvDisagree.setOnClickListener {
            dialog.dismiss()
            activity.finish()
        }
        dialog.setContentView(binding.root)
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }
}
