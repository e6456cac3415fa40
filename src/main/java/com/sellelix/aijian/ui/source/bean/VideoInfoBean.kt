/*
 * Groups four strings: requestId, uploadAddress, videoId and uploadAuth, with value-based
 * equality.
 */
package com.sellelix.aijian.ui.source.bean

data class VideoInfoBean(
    val requestId: String,
    val uploadAddress: String,
    val videoId: String,
    val uploadAuth: String
)
