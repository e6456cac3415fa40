/*
 * Holds one clip's data (type, URLs, durations, text, local path, index and orientation) and can
 * be passed between Android components as a Parcelable or copied with clone. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order, because the creator reads
 * values back in exactly the order they were written.
 */
package com.sellelix.aijian.ui.task.bean

import android.os.Parcel
import android.os.Parcelable

data class Fragment(var type: Int = 1,
                         var url: String? = "",
                         var duration: Long = 0,
                         var copywriting: String? = "",
                         var des: String? = "",
                         var path: String? = "",//本地路径
                         var index: Int = 0,// 序号
                         var sourceType: Int = 1,
                         var originDuration: Long = 0,//原始时长
                         var orientation: String = "", //素材横竖向
) : Parcelable, Cloneable {
    /**
     * Object.clone copies every field shallowly, but all the fields are primitives or immutable
     * strings, so changing a var on the copy leaves the original unchanged.
     */
    public override fun clone(): Fragment {
        return super.clone() as Fragment
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Fragment> = object : Parcelable.Creator<Fragment> {

            override fun createFromParcel(parcel: Parcel): Fragment {
                // Reads in the same order writeToParcel writes. writeToParcel always writes
                // orientation as a non-null string, so the !! holds for any parcel that method
                // produced.
                return Fragment(
                    type = parcel.readInt(),
                    url = parcel.readString(),
                    duration = parcel.readLong(),
                    copywriting = parcel.readString(),
                    des = parcel.readString(),
                    path = parcel.readString(),
                    index = parcel.readInt(),
                    sourceType = parcel.readInt(),
                    originDuration = parcel.readLong(),
                    orientation = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Fragment?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    /**
     * This field order is the parcel format. Adding, removing or moving a field here needs the
     * same change in createFromParcel, or every later field is read from the wrong position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(url)
        dest.writeLong(duration)
        dest.writeString(copywriting)
        dest.writeString(des)
        dest.writeString(path)
        dest.writeInt(index)
        dest.writeInt(sourceType)
        dest.writeLong(originDuration)
        dest.writeString(orientation)
    }
}
