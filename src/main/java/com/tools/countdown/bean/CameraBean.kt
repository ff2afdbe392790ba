/*
 * Parcelable camera passed between screens. Fields are written and read in the same order (id,
 * name, room_id), and a null name reads back as empty.
 */
package com.tools.countdown.bean

import android.os.Parcel
import android.os.Parcelable

/** A camera (a capture phone) of the account; [room_id] is the video room it streams into. */
data class CameraBean(val id: Int = 0, var name: String = "", val room_id: Int = 0) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeInt(room_id)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so Android finds it as the static Parcelable creator field.
     */
    companion object CREATOR : Parcelable.Creator<CameraBean> {
        override fun createFromParcel(source: Parcel) =
            CameraBean(source.readInt(), source.readString().orEmpty(), source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<CameraBean>(size)
    }
}
