/*
 * Row models for multi-type lists, where itemType chooses the row's layout and the bean may be
 * null. The callbacks let rows report a device that was chosen or long-pressed, and a camera to
 * view, rename or delete.
 */
package unnamed

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.bean.DeviceBean
import com.tools.countdown.bean.SceneBean

class DeviceItem(override val itemType: Int, val deviceBean: DeviceBean?) : MultiItemEntity

class CameraItem(override val itemType: Int, val camera: CameraBean?) : MultiItemEntity

class SceneItem(override val itemType: Int, val scene: SceneBean?) : MultiItemEntity

interface DeviceSelectCallback {
    fun onDeviceSelected(bean: DeviceBean)

    /** The unlock button of a locked alarm. */
    fun onDeviceLongPressed(bean: DeviceBean)
}

interface MonitorListener {
    fun onLook(bean: CameraBean)

    fun onRename(bean: CameraBean)

    fun onDelete(bean: CameraBean)
}
