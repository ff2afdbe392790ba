/*
 * Reply carrying the video room id a camera streams into.
 */
package com.tools.countdown.bean

data class CameraRoomBean(val room_id: Int = 0)
