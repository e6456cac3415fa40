/*
 * Stores strings and string lists in the default MMKV instance, saving each list as a JSON string
 * through GsonUtil and parsing it back on read. initialize has to run before any encode or decode
 * call.
 */
package com.sellelix.aijian.util

import android.content.Context
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.util.ArrayList

object MMKVUtil {

    fun initialize(context: Context?) {
        MMKV.initialize(context)
    }

    fun encodeString(key: String?, value: String?) {
        MMKV.defaultMMKV().encode(key, value)
    }

    fun decodeString(key: String?, defaultValue: String?): String? {
        return MMKV.defaultMMKV().decodeString(key, defaultValue)
    }

    fun encodeStringList(key: String?, value: List<String>?) {
        encodeString(key, GsonUtil.toJson(value))
    }

    fun decodeStringList(key: String?): List<String> {
        val encodeStringList = decodeString(key, "")
        // A missing or empty stored value gives a new empty list; otherwise the TypeToken keeps
        // the List<String> element type when parsing.
        return if (TextUtils.isEmpty(encodeStringList)) ArrayList()
        else GsonUtil.fromJson(
            encodeStringList,
            object : TypeToken<List<String>>() {}.type
        )
    }
}
