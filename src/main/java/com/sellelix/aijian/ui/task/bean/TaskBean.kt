/*
 * Describes a task tied to a template, with its times, status, title and cover. Two mutable
 * fields, cutDownTime and needCutdown, carry countdown state. Every field has a default, so the
 * class can be built with no arguments.
 */
package com.sellelix.aijian.ui.task.bean

data class TaskBean(
    val complete:Boolean = false,
    /**
     * 创建时间
     */
    val createTime: Long = 0,
    /**
     * 说明
     */
    val des: String = "",
    /**
     * 设置任务完成时间
     */
    var endTime: Long = 0,
    /**
     * 任务ID
     */
    val id: String = "",
    /**
     * 备注
     */
    val remark: String = "",
    val startTime: Long = 0,
    /**
     * 任务状态
     */
    val status: Int = 0,
    /**
     * 模板封面
     */
    val templateCover: String = "",
    /**
     * 模板ID
     */
    val templateId: String = "",
    /**
     * 标题
     */
    val title: String = "",
    /**
     * 倒计时
     */
    var cutDownTime: Long = -1000L,
    /**
     * 需要倒计时
     */
    var needCutdown: Boolean = false,

)
