package com.mq.kiddo.common.api

/** A response whose code is not 200. */
class ApiException(val code: Int, override val message: String?) : Exception(message)
