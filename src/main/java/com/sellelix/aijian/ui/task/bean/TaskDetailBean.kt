package com.sellelix.aijian.ui.task.bean

/**
 * Answer of taskDetail. status uses TaskBean's codes (4 = ended); times are epoch millis.
 */
data class TaskDetailBean(
    val title: String? = "",
    val startTime: Long = 0,
    val endTime: Long = 0,
    val des: String? = "",
    val status: Int = 0,
    val templateAssembles: List<TemplateAssemble>? = null
)
