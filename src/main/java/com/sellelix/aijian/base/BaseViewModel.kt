/*
 * Wraps viewModelScope coroutines with shared error handling for the screens built on it. launch
 * runs a block and routes its failures. Coroutine cancellation goes only to the optional cancel
 * callback. Any other exception is reported by onError, then passed to the error callback, and
 * then sets showError to true for observers. async returns a Deferred with no such handling, and
 * cancelJob stops a job only while it runs. onError maps exception types and ApiException codes to
 * a toast, to silence, or to a forced return to the login screen.
 */
package com.sellelix.aijian.base

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParseException
import com.mq.kiddo.common.api.ApiException
import com.mq.kiddo.common.ext.showToast
import com.mq.kiddo.common.manage.ActivityManager
import com.sellelix.aijian.R
import com.sellelix.aijian.ui.login.activity.LoginActivity
import com.sellelix.aijian.util.Setting
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

open class BaseViewModel : ViewModel() {
    var showLoading : MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * launch sets this to true after any failure that is not a cancellation, and launch never sets
     * it back to false, so observers must clear it themselves to notice later failures.
     */
    var showError : MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * 开启协程
     * @param block:执行网络请求函数
     * @param error:错误回调函数
     * @param cancel:取消回调函数
     */
    protected fun launch(
        block: suspend CoroutineScope.() -> Unit,
        error: (suspend (Exception) -> Unit)? = null,
        cancel: (suspend (Exception) -> Unit)? = null,
        showErrorToast: Boolean = true
    ): Job {
        // Exceptions from block are caught inside the coroutine, so they do not reach
        // viewModelScope, and the returned Job ends normally after a handled failure.
        return viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // 如果协程在进行时被取消，则捕获
                if (e is CancellationException) {
                    cancel?.invoke(e)
                } else {
                    onError(e, showErrorToast)
                    error?.invoke(e)
                    showError.value = true
                }
            }
        }
    }

    /**
     * Passes error = null, so cancel stays null and showErrorToast keeps its default of true.
     */
    protected fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null)

    /**
     * 开启协程，返回 Deferred
     * @param block: 执行网络请求函数
     */
    protected fun <T> async(
        block: suspend CoroutineScope.() -> T,
    ): Deferred<T> {
        // Unlike launch, this has no try/catch: a failure in block is held by the Deferred and is
        // thrown again to whoever awaits it.
        return viewModelScope.async { block() }
    }

    /**
     * 取消协程
     */
    protected fun cancelJob(job: Job?) {
        // A null or already finished job is ignored, so calling this twice, or before the job
        // exists, has no effect.
        if (job != null && job.isActive && !job.isCompleted && !job.isCancelled) {
            job.cancel()
        }
    }

    fun onError(e: Exception, showErrorToast: Boolean) {
        when (e) {
            is ApiException -> {
                when (e.code) {
                    -1 -> {
                        if (showErrorToast) {
                            BaseApplication.application.showToast(e.message)
                        }
                    }
                    1009 -> {
                        if (showErrorToast) {
                            BaseApplication.application.showToast(e.message)
                        }
                    }
                    // This branch ignores showErrorToast. The top activity is used as the launch
                    // context, and if there is none, only the stored fields are cleared;
                    // finishAffinity then closes the activities under it in its task, so back
                    // cannot return to them.
                    987654322 -> {// 清除登录信息,跳转至登录页
                        Setting.token = ""
                        Setting.userId = ""
                        Setting.mobile = ""
                        Setting.userName = ""
                        Setting.headUrl = ""
                        val activity = ActivityManager.getInstance().topActivity
                        activity?.startActivity(Intent(activity, LoginActivity::class.java))
                        activity?.finishAffinity()
                    }
                    -1001 -> {
                    }
                    else -> {
                        if (showErrorToast) {
                            BaseApplication.application.showToast(e.message)
                        }
                    }
                }
            }
            is ConnectException,
            is SocketTimeoutException,
            is UnknownHostException,
            is HttpException,
            is SSLHandshakeException -> {
                // Connection, timeout, unknown host, HTTP status and TLS handshake failures all
                // show one generic string resource instead of the exception text.
                if (showErrorToast) {
                    BaseApplication.application.showToast(R.string.network_request_failed)
                }
            }

            is JsonParseException -> {
                if (showErrorToast) {
                    BaseApplication.application.showToast(R.string.api_data_parse_error)
                }
            }
            else -> {
                if (showErrorToast) {
                    // An exception with no message shows no toast at all.
                    val message = e.message ?: return
                    BaseApplication.application.showToast(message)
                }
            }
        }
    }
}
