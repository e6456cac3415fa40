package com.sellelix.aijian.util

import android.util.Base64

object Base64Util {
    /** Base64 (no line breaks) of the UTF-8 bytes of str. */
    fun strToBase64(str: String): String =
        Base64.encodeToString(str.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
