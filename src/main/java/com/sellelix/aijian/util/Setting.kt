package com.sellelix.aijian.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The stored session and first-run flag, kept in MMKV under the property names.
 */
object Setting {
    var isFirst: Boolean
        get() = MMKVUtil.decodeString("isFirst", "true") != "false"
        set(value) = MMKVUtil.encodeString("isFirst", value.toString())

    var token by StringSetting()
    var userId by StringSetting()
    var mobile by StringSetting()
    var userName by StringSetting()
    var headUrl by StringSetting()

    private class StringSetting : ReadWriteProperty<Any, String> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String =
            MMKVUtil.decodeString(property.name, "") ?: ""

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) =
            MMKVUtil.encodeString(property.name, value)
    }
}
