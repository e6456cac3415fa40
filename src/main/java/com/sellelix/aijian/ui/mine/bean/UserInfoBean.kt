/*
 * Every user profile field is nullable, and Parcelable lets an instance travel through Android
 * Intents or Bundles.
 */
package com.sellelix.aijian.ui.mine.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UserInfoBean(
    val birthday: Long?,
    val channelName: String?,
    val username: String?,
    val comments: Long?,
    val fans: Long?,
    val gender: Int?,
    val headPicUrl: String?,
    val likes: Long?,
    val videos: String?,
    val mobile: String?,
    val userId: String?
) : Parcelable
