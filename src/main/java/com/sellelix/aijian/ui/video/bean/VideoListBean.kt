/*
 * Carries one generated-video record between screens by implementing Parcelable by hand:
 * writeToParcel and the Parcel constructor must handle the eight fields in the same order and
 * types, and CREATOR rebuilds instances from that stream.
 */
package com.sellelix.aijian.ui.video.bean

import android.os.Parcel
import android.os.Parcelable

data class VideoListBean(
    val cover: String,
    val createTime: Long,
    val des: String,
    val generateVideo: String,
    val id: String,
    val status: Int,
    val taskName: String,
    val title: String
):Parcelable {
    // 从 Parcel 读取数据重建对象
    constructor(parcel: Parcel) : this(
        parcel.readString()!!, // cover
        parcel.readLong(),     // createTime
        parcel.readString()!!, // des
        parcel.readString()!!, // generateVideo
        parcel.readString()!!, // id
        parcel.readInt(),      // status
        parcel.readString()!!,    // taskName
        parcel.readString()!!
    )

    override fun describeContents() = 0

    // 写入数据到 Parcel
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order must match the reads in the Parcel constructor; swapping two lines would
        // assign values to the wrong fields.
        parcel.writeString(cover)
        parcel.writeLong(createTime)
        parcel.writeString(des)
        parcel.writeString(generateVideo)
        parcel.writeString(id)
        parcel.writeInt(status)
        parcel.writeString(taskName)
        parcel.writeString(title)
    }

    // 伴生对象实现 Creator
    companion object CREATOR : Parcelable.Creator<VideoListBean> {
        override fun createFromParcel(parcel: Parcel) = VideoListBean(parcel)
        /**
         * Returns an empty nullable array of the requested size.
         */
        override fun newArray(size: Int) = arrayOfNulls<VideoListBean>(size)
    }
}
