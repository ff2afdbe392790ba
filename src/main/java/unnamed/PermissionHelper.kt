/*
 * Asks for a list of permissions through a launcher that is registered for one request and
 * unregistered when its result arrives.
 */
package unnamed

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/** Requests permissions from the platform; the callback gets (all granted, granted, denied). */
object PermissionHelper {
    fun requestPermissions(
        activity: ComponentActivity,
        permissions: MutableList<String>,
        onResult: (Boolean, List<String>, List<String>) -> Unit
    ) {
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register("permissions", ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            // Partitions the requested list, not the result map. A permission missing from the
            // result counts as denied, and an empty request reports all granted.
            val (granted, denied) = permissions.partition { result[it] == true }
            onResult(denied.isEmpty(), granted, denied)
        }
        launcher.launch(permissions.toTypedArray())
    }
}
