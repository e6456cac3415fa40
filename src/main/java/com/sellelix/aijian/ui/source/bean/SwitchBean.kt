/*
 * Holds an id, name and string value, plus Long create and update times.
 */
package com.sellelix.aijian.ui.source.bean

data class SwitchBean(
    val createTime: Long,
    val id: String,
    val name: String,
    val updateTime: Long,
    val value: String
)
