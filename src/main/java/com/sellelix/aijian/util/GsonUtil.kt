/*
 * Routes JSON serialization and parsing through one shared Gson instance.
 */
package com.sellelix.aijian.util

import com.google.gson.Gson
import java.lang.reflect.Type

object GsonUtil {
    private var gson: Gson? = null

    private fun getInstance(): Gson {
        // Builds the Gson on first use; later calls reuse the same instance.
        if (gson == null) gson = Gson()
        return gson!!
    }

    fun toJson(src: Any?): String {
        return getInstance().toJson(src)
    }

    fun <T> fromJson(json: String?, classOfT: Class<T>?): T {
        return getInstance().fromJson(json, classOfT)
    }

    fun <T> fromJson(json: String?, typeOfT: Type?): T {
        return getInstance().fromJson(json, typeOfT)
    }
}
