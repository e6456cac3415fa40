/*
 * Groups five engagement figures, each held as a String, in an immutable data class.
 */
package com.sellelix.aijian.ui.mine.bean

data class DataCenterBean(
    val comment: String,
    val increaseFans: String,
    val like: String,
    val play: String,
    val share: String
)
