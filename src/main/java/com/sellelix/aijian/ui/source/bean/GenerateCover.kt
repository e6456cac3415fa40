package com.sellelix.aijian.ui.source.bean

/**
 * Answer of generate_cover: result is the URL of the generated cover picture.
 */
data class GenerateCover(
    val result: String? = ""
)
