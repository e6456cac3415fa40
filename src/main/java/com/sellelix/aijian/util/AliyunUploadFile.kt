package com.sellelix.aijian.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

/**
 * Uploads local files to OSS with an STS token as objects of the bucket; the reported URL is
 * ossUrl joined with the object key. Results arrive on the main thread.
 */
class AliyunUploadFile {

    interface AliyunUploadView {
        fun UploadSuccess(url: String?, position: Int)
        fun Uploaddefeated(error: String?)
    }

    interface UploadListener {
        fun uploadSuccess(url: String?)
        fun upLoadError(error: String?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var view: AliyunUploadView? = null
    private var oss: OSS? = null
    private var bucket = ""
    private var ossUrl = ""

    /** For UploadFile, which reports to view. */
    constructor(view: AliyunUploadView) {
        this.view = view
    }

    /** For uploadFile, with the token given once. */
    constructor(
        context: Context, accessKeyId: String, accessKeySecret: String, securityToken: String,
        bucket: String, endpoint: String, ossUrl: String
    ) {
        setToken(context, accessKeyId, accessKeySecret, securityToken, bucket, endpoint, ossUrl)
    }

    private fun setToken(
        context: Context, accessKeyId: String, accessKeySecret: String, securityToken: String,
        bucket: String, endpoint: String, ossUrl: String
    ) {
        val config = ClientConfiguration().apply {
            connectionTimeout = 15_000
            socketTimeout = 60_000
        }
        val credentials = OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
        oss = OSSClient(context.applicationContext, endpoint, credentials, config)
        this.bucket = bucket
        this.ossUrl = ossUrl
    }

    /** Uploads path as objectName; the listener gets the object's URL or the error. */
    fun uploadFile(path: String?, objectName: String, listener: UploadListener) {
        put(path, objectName, { listener.uploadSuccess(it) }, { listener.upLoadError(it) })
    }

    /** Takes the token, uploads path under a new key, and reports to the view with position. */
    fun UploadFile(
        context: Context, accessKeyId: String, accessKeySecret: String, securityToken: String,
        bucket: String, endpoint: String, ossUrl: String, path: String?, position: Int
    ) {
        setToken(context, accessKeyId, accessKeySecret, securityToken, bucket, endpoint, ossUrl)
        val suffix = FileUtils.getFileSuffixName(path).ifEmpty { "jpg" }
        put(path, "a_aijian_head_${System.currentTimeMillis()}.$suffix",
            { view?.UploadSuccess(it, position) }, { view?.Uploaddefeated(it) })
    }

    private fun put(path: String?, objectName: String, success: (String) -> Unit, fail: (String) -> Unit) {
        val client = oss
        if (client == null || path.isNullOrEmpty()) {
            mainHandler.post { fail(if (client == null) "没有上传凭证" else "文件不存在") }
            return
        }
        val request = PutObjectRequest(bucket, objectName, path)
        client.asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                val url = if (ossUrl.endsWith("/")) ossUrl + objectName else "$ossUrl/$objectName"
                mainHandler.post { success(url) }
            }

            override fun onFailure(request: PutObjectRequest?, client: ClientException?, service: ServiceException?) {
                val error = service?.rawMessage ?: service?.toString() ?: client?.message ?: "上传失败"
                mainHandler.post { fail(error) }
            }
        })
    }
}
