/*
 * Holds a content string, a subject and a list of topic strings.
 */
package com.sellelix.aijian.ui.source.bean

data class GenerateDescription(
    val content: String,
    val subject: String,
    val topic: List<String>
)
