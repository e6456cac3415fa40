package com.sellelix.aijian

/**
 * Posted by DouYinEntryActivity when Douyin authorization succeeds; PlatformManageActivity binds with the code.
 */
data class DouyinEvent(val authCode: String)
