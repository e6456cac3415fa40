/*
 * Bundles a template's name, description, cover and video with an optional list of Fragment clips,
 * and makes the whole bundle Parcelable. The list is written as a presence flag, then a count,
 * then each Fragment through its own writeToParcel. createFromParcel reads that same sequence back
 * through Fragment.CREATOR.
 */
package com.sellelix.aijian.ui.task.bean

import android.os.Parcel
import android.os.Parcelable

data class TemplateAssemble(
    var name: String? = "",
    var des: String? = "",
    var cover: String? = "",
    var video: String? = "",
    var fragmentList: ArrayList<Fragment>?,
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TemplateAssemble> = object : Parcelable.Creator<TemplateAssemble> {

            override fun createFromParcel(parcel: Parcel): TemplateAssemble {
                return TemplateAssemble(
                    name = parcel.readString(),
                    des = parcel.readString(),
                    cover = parcel.readString(),
                    video = parcel.readString(),
                    fragmentList = if (parcel.readInt() == 0) null else ArrayList<Fragment>().apply {
                        // Reached only when the flag just read is nonzero. For example, flag 1
                        // followed by count 2 rebuilds two Fragments in their original order.
                        val size = parcel.readInt()
                        repeat(size) {
                            add(Fragment.CREATOR.createFromParcel(parcel))
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<TemplateAssemble?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(des)
        dest.writeString(cover)
        dest.writeString(video)
        // A null list writes only 0, while an empty list writes 1 and then 0, so null and empty
        // lists stay distinct after a round trip.
        fragmentList?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            it.forEach { t -> t.writeToParcel(dest, flags) }
        } ?: dest.writeInt(0)
    }
}
