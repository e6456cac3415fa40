package com.mq.kiddo.common.api

/**
 * The server's envelope {code, data, message}, filled by Gson.
 */
class ApiResult<T>(val code: Int, val data: T?, val message: String?) {

    /** data when code is 200 (null for endpoints without data), else throws ApiException. */
    fun apiData(): T = checked()

    /** Same as apiData(), with the result type written out: `apiData<UserInfoBean>()`. */
    @JvmName("apiDataAs")
    fun <R : T> apiData(): R {
        @Suppress("UNCHECKED_CAST")
        return checked() as R
    }

    @Suppress("UNCHECKED_CAST")
    private fun checked(): T {
        if (code != 200) throw ApiException(code, message)
        return data as T
    }
}
