/*
 * Pairs an Int platform code and its name with a bind flag, all immutable.
 */
package com.sellelix.aijian.ui.mine.bean

data class PlatformBean(
    val isBind: Boolean,
    val platform: Int,
    val platformName: String
)
