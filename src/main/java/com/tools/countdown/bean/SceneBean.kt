/*
 * Parcelable scene passed to other screens. writeToParcel and createFromParcel must keep the order
 * id, name, num, is_default, or fields land in the wrong slots.
 */
package com.tools.countdown.bean

import android.os.Parcel
import android.os.Parcelable

/** A group of cameras; [num] is its camera count, [is_default] 1 for the account's default scene. */
data class SceneBean(val id: Int = 0, val name: String = "", val num: Int = 0, val is_default: Int = 0) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeInt(num)
        dest.writeInt(is_default)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so Android finds it as the static Parcelable creator field.
     */
    companion object CREATOR : Parcelable.Creator<SceneBean> {
        override fun createFromParcel(source: Parcel) =
            SceneBean(source.readInt(), source.readString().orEmpty(), source.readInt(), source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<SceneBean>(size)
    }
}
