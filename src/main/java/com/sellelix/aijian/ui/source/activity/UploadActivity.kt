/*
 * Collects a title, description and cover for a generated video, then uploads the cover, the
 * generated video and its source clips to object storage and reports the results to the server in
 * two commits. The flow is chained through the view model's LiveData. The upload button validates
 * input and calls uploadCover, which ends in commitFirst. The id emitted by uploadVideoGeneral
 * starts uploadTargetVideos, which chains into uploadOriginVideos and then commitSecond. Uploads
 * need aliyunUploadFile, which only exists after initData's token query has delivered credentials
 * to the sksToken observer. The AI description and cover requests sign their text with an MD5,
 * HMAC-SHA256 and Base64 chain.
 */
package com.sellelix.aijian.ui.source.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.bumptech.glide.Glide
import com.bytedance.sdk.open.aweme.utils.Md5Utils
import com.mq.kiddo.common.ext.showToast
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.WebViewActivity
import com.sellelix.aijian.ui.source.event.UploadSuccessEvent
import com.sellelix.aijian.ui.source.viewmodel.UploadModel
import com.sellelix.aijian.util.AliyunUploadFile
import com.sellelix.aijian.util.Base64Util
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.FileUtils
import com.sellelix.aijian.util.HMACSHA256
import com.sellelix.aijian.util.PicUtils
import com.sellelix.aijian.util.click
import kotlinx.android.synthetic.main.activity_upload.*

import java.io.File
import java.util.Locale

class UploadActivity : BaseVMActivity<UploadModel>() {

    /**
     * Local path of the generated video that uploadTargetVideos sends; empty when the "path" extra
     * is missing.
     */
    private var mPath: String = ""
    /**
     * Prompt text passed in by the caller; when empty, the AI actions fall back to whatever the
     * user has typed.
     */
    private var copyWriting: String = ""
    private var templateId: String = ""
    private var taskId: String = ""
    /**
     * Paths of the source clips; uploadOriginVideos uploads each one and waits for this many
     * successes before committing.
     */
    var pathList = arrayListOf<String>()

    override fun initView() {
        super.initView()
        mPath = intent.getStringExtra("path") ?: ""
        copyWriting = intent.getStringExtra("copyWriting") ?: ""
        taskId = intent.getStringExtra("taskId") ?: ""
        templateId = intent.getStringExtra("templateId") ?: ""
        // A missing extra yields an empty list, so the activity still opens without source clips.
        pathList.addAll(intent.getStringArrayListExtra("pathList") ?: arrayListOf())

        // Request code 200 is matched in onActivityResult to take the picked image as a local
        // cover path.
        container_pic.click {
            startActivityForResult(Intent(this, PicActivity::class.java), 200)
        }

        // The selected state of this view doubles as the agreement flag checked before uploading.
        iv_agree_rules.click {
            iv_agree_rules.isSelected = !iv_agree_rules.isSelected
        }

        tv_xieyi.click {
            WebViewActivity.start(
                this,
                "https://docs.example/privacy-policy.html",
                "上传协议"
            )
        }

        // Checks run in order: agreement, title, description, cover. Only the first failure is
        // reported.
        btn_upload.click {
            if (!iv_agree_rules.isSelected) {
                showToast("请勾选协议")
                return@click
            }

            if (et_title.text.toString().isEmpty()) {
                showToast("请输入视频标题")
                return@click
            }

            if (et_content.text.toString().isEmpty()) {
                showToast("请输入视频描述")
                return@click
            }

            // Either cover source is enough: a local path from the picker, or a URL from the AI
            // cover screen or an earlier upload.
            if (mCoverPath.isEmpty() && mCoverUrl.isEmpty()) {
                showToast("请选择视频封面")
                return@click
            }

            // The progress dialog opened in uploadCover stays up until the final callback or an
            // error closes it.
            uploadCover(mCoverPath)
        }

        btn_ai_desc.click {
            getAiDesc()
        }

        tv_ai_cover.click {
            if (copyWriting.isEmpty()) {
                // The description is placed before the title, so content "ab" and title "cd" give
                // the prompt "abcd".
                val text = et_content.text.toString() + et_title.text.toString()
                if (text.isEmpty()) {
                    showToast("输入灵感文案，让AI帮你完善吧~")
                    return@click
                } else {
                    // The prompt is signed as MD5 hex, lowercased, run through HMAC-SHA256 and
                    // Base64-encoded. The result is sent alongside the text as its signature.
                    val hexDigest = Md5Utils.hexDigest(text)
                    val s = hexDigest.lowercase(Locale.ROOT)
                    val hS = HMACSHA256.hmacSha256("YOUR_HMAC_KEY", s)
                    val strToBase64 = Base64Util.strToBase64(hS)
                    // Request code 110 is matched in onActivityResult, where a returned URL
                    // becomes the cover directly.
                    startActivityForResult(
                        Intent(this, CoverActivity::class.java)
                            .putExtra("copyWriting", text)
                            .putExtra("strToBase64", strToBase64),
                        110
                    )
                }
            } else {
                val hexDigest = Md5Utils.hexDigest(copyWriting)
                val s = hexDigest.lowercase(Locale.ROOT)
                val hS = HMACSHA256.hmacSha256("YOUR_HMAC_KEY", s)
                val strToBase64 = Base64Util.strToBase64(hS)
                startActivityForResult(
                    Intent(this, CoverActivity::class.java)
                        .putExtra("copyWriting", copyWriting)
                        .putExtra("strToBase64", strToBase64),
                    110
                )
            }
        }

        mViewModel.run {
            // A null token leaves the credentials and aliyunUploadFile unchanged, so any later
            // upload is skipped through the null-safe calls.
            sksToken.observe(this@UploadActivity) {
                if (it != null) {
                    accessKeyId = it.accessKeyId
                    accessKeySecret = it.accessKeySecret
                    securityToken = it.securityToken
                    bucket = it.bucket
                    endpoint = it.endpoint
                    ossUrl = it.ossUrl
                    aliyunUploadFile = AliyunUploadFile(
                        this@UploadActivity,
                        accessKeyId,
                        accessKeySecret,
                        securityToken,
                        bucket,
                        endpoint,
                        ossUrl
                    )
                }
            }
            // Emits the id returned by the first commit, which the second commit needs to attach
            // the video URLs.
            uploadVideoGeneral.observe(this@UploadActivity) {
                uploadTargetVideos(it)
            }
            // Last step of the chain: closes the dialog, opens the main screen with argument 1 and
            // broadcasts UploadSuccessEvent.
            uploadVideoCallBack.observe(this@UploadActivity) {
                showToast("上传成功")
                dismissProgressDialog()
                MainActivity.start(this@UploadActivity, 1)
                EventBusUtil.post(UploadSuccessEvent())
            }
            uploadError.observe(this@UploadActivity) {
                dismissProgressDialog()
            }

            switch.observe(this@UploadActivity) {
                // The flag is compared as the string "true"; any other value or a null config
                // hides the AI controls.
                if (it?.value == "true") {
                    container_ai_desc.visibility = View.VISIBLE
                    ll_ai_desc.visibility = View.GONE
                    btn_ai_desc.visibility = View.VISIBLE
                    tv_ai_cover.visibility = View.VISIBLE

                    // With a prompt already supplied, the description is requested immediately and
                    // the loading row stays visible until a result or error arrives.
                    if (copyWriting.isNotEmpty()) {
                        ll_ai_desc.visibility = View.VISIBLE
                        btn_ai_desc.visibility = View.GONE
                        generateDescription()
                    }
                } else {
                    container_ai_desc.visibility = View.GONE
                    tv_ai_cover.visibility = View.GONE
                }
            }

            // Fills both fields from the response and turns the button into a regenerate button.
            generateDescription.observe(this@UploadActivity) {
                et_content.setText(it?.content)
                et_title.setText(it?.subject)
                ll_ai_desc.visibility = View.GONE
                btn_ai_desc.visibility = View.VISIBLE
                btn_ai_desc.setText("重新生成")
                dismissProgressDialog()
            }

            generateDescriptionError.observe(this@UploadActivity) {
                ll_ai_desc.visibility = View.GONE
                btn_ai_desc.visibility = View.VISIBLE
                btn_ai_desc.setText("重新生成")
                dismissProgressDialog()
            }

            // A null result clears mCoverUrl, which leaves the upload validation needing a local
            // cover path.
            generateCover.observe(this@UploadActivity) {
                mCoverUrl = it?.result ?: ""
                Glide.with(this@UploadActivity).load(mCoverUrl).into(riv_cover)
                dismissProgressDialog()
            }

            generateDescriptionError.observe(this@UploadActivity) {
                dismissProgressDialog()
            }
        }

    }

    /**
     * Uses the typed text when no prompt was passed in, otherwise delegates to generateDescription
     * with copyWriting. Both paths show the loading row, which the description observers hide
     * again.
     */
    private fun getAiDesc() {
        if (copyWriting.isEmpty()) {
            val text = et_content.text.toString() + et_title.text.toString()
            if (text.isEmpty()) {
                showToast("输入灵感文案，让AI帮你完善吧~")
                return
            }
            showProgressDialog(null)
            ll_ai_desc.visibility = View.VISIBLE
            btn_ai_desc.visibility = View.GONE

            val hexDigest = Md5Utils.hexDigest(text)
            val s = hexDigest.lowercase(Locale.ROOT)
            val hS = HMACSHA256.hmacSha256("YOUR_HMAC_KEY", s)
            val strToBase64 = Base64Util.strToBase64(hS)
            // The request carries the raw text under "writing" and its signature under
            // "ciphertext".
            mViewModel.generateDescription(mutableMapOf<String, Any>().apply {
                put("writing", text)
                put("ciphertext", strToBase64)
            })
        } else {
            showProgressDialog(null)
            ll_ai_desc.visibility = View.VISIBLE
            btn_ai_desc.visibility = View.GONE
            generateDescription()
        }
    }

    /**
     * Sends copyWriting under "prompt" with the same signature scheme; the result arrives through
     * the generateCover observer.
     */
    private fun generateCover() {
        showProgressDialog(null)

        val hexDigest = Md5Utils.hexDigest(copyWriting)
        val s = hexDigest.lowercase(Locale.ROOT)
        val hS = HMACSHA256.hmacSha256("YOUR_HMAC_KEY", s)
        val strToBase64 = Base64Util.strToBase64(hS)
        mViewModel.generateCover(mutableMapOf<String, Any>().apply {
            put("prompt", copyWriting)
            put("ciphertext", strToBase64)
        })
    }

    /**
     * Opens no dialog of its own; callers that want the loading state set it up before calling.
     */
    private fun generateDescription() {
        val hexDigest = Md5Utils.hexDigest(copyWriting)
        val s = hexDigest.lowercase(Locale.ROOT)
        val hS = HMACSHA256.hmacSha256("YOUR_HMAC_KEY", s)
        val strToBase64 = Base64Util.strToBase64(hS)

        val params = mutableMapOf<String, Any>(
            "writing" to copyWriting,
            "ciphertext" to strToBase64
        )
        mViewModel.generateDescription(params)
    }

    /**
     * Set only from the image picker; uploadCover compresses and uploads it when no cover URL is
     * present.
     */
    private var mCoverPath = ""
    /**
     * Once non-empty, this URL takes precedence over mCoverPath and is sent as "cover" in
     * commitFirst.
     */
    var mCoverUrl = ""
    private var aliyunUploadFile: AliyunUploadFile? = null

    /**
     * Copied from the token response and used only to build aliyunUploadFile.
     */
    private var accessKeyId = ""
    private var accessKeySecret = ""
    private var securityToken = ""
    private var bucket = ""
    private var endpoint = ""
    private var ossUrl = ""


    private fun uploadTargetVideos(id: String?) {
        // Without a token (aliyunUploadFile is null until sksToken delivers one) the upload stops
        // and the dialog closes. The object name joins taskId, templateId, the current millis and
        // the file name; for example, taskId 12, templateId 5 and file a.mp4 give
        // "12_5_<millis>_a.mp4".
        aliyunUploadFile?.uploadFile(
            mPath,
            "${taskId}_${templateId}_${System.currentTimeMillis()}_${FileUtils.getFileName(mPath)}",
            object : AliyunUploadFile.UploadListener {
                override fun uploadSuccess(url: String?) {
                    uploadOriginVideos(id, url)
                }

                override fun upLoadError(error: String?) {
                    dismissProgressDialog()
                }
            }
        ) ?: dismissProgressDialog()
    }

    // Commits once every source video has been uploaded
    private fun uploadOriginVideos(id: String?, originUrl: String?) {
        val originVideos = mutableListOf<String>()
        pathList.forEach {
            aliyunUploadFile?.uploadFile(
                it,
                // Named like the target video, so clips that share a file name do not overwrite
                // each other.
                "${taskId}_${templateId}_${System.currentTimeMillis()}_${FileUtils.getFileName(it)}",
                object : AliyunUploadFile.UploadListener {
                    override fun uploadSuccess(url: String?) {
                        // A null URL is stored as an empty string and still counts toward
                        // completion.
                        originVideos.add(url ?: "")
                        // Entries are appended in the order the success callbacks arrive. The
                        // commit fires on the callback that brings the count to pathList.size, and
                        // a failed clip never reaches that count.
                        if (originVideos.size == pathList.size) {
                            commitSecond(id, originVideos, originUrl)
                        }
                    }

                    override fun upLoadError(error: String?) {
                        dismissProgressDialog()
                    }
                }
            )
        }
    }

    /**
     * The second commit links the server id from the first commit to the uploaded source URLs and
     * the generated video URL.
     */
    private fun commitSecond(id: String?, originVideos: List<String>, target: String?) {
        val map = mutableMapOf<String, Any>().apply {
            put("id", id ?: "")
            put("originVideos", originVideos)
            put("generateVideo", target ?: "")
        }
        mViewModel.uploadVideoCallBack(map)
    }

    /**
     * Starts the token query that the sksToken observer turns into aliyunUploadFile, and loads the
     * config that drives the switch observer.
     */
    override fun initData() {
        super.initData()
        mViewModel.run {
            queryStsToken()
            getConfig()
        }
    }

    /**
     * Keeps the dialog open across compression, upload and commit; each failure branch closes it.
     */
    private fun uploadCover(path: String) {
        showProgressDialog(null)
        // An AI cover or an already uploaded cover skips compression, so a retry after a later
        // failure does not upload the image again.
        if (mCoverUrl.isNotEmpty()) {
            commitFirst()
        } else {
            // The image is compressed into a file named uploadCover.jpg before upload.
            PicUtils.compressImageToSD(
                this,
                path,
                "uploadCover.jpg",
                object : PicUtils.CompressListener {
                    override fun onSuccess(file: File?) {
                        aliyunUploadFile?.uploadFile(
                            file?.absolutePath,
                            "a_aijian_${System.currentTimeMillis()}.jpg",
                            object : AliyunUploadFile.UploadListener {
                                override fun uploadSuccess(url: String?) {
                                    mCoverUrl = url ?: ""
                                    commitFirst()
                                }

                                override fun upLoadError(error: String?) {
                                    dismissProgressDialog()
                                }
                            }
                        ) ?: dismissProgressDialog()
                    }

                    override fun onError() {
                        dismissProgressDialog()
                    }
                }
            )
        }
    }

    /**
     * Sends the metadata and cover URL; the server's reply feeds uploadVideoGeneral, which starts
     * the video uploads.
     */
    private fun commitFirst() {
        mViewModel.uploadVideoGeneral(
            mutableMapOf<String, Any>().apply {
                put("taskId", taskId)
                put("templateId", templateId)
                put("cover", mCoverUrl)
                put("title", et_title.text.toString())
                put("des", et_content.text.toString())
            }
        )
    }

    /**
     * Both request codes read the "data" extra, and an empty or missing value leaves the current
     * cover unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val path = data?.getStringExtra("data") ?: ""
            if (path.isNotEmpty()) {
                mCoverPath = path
                // Clearing the URL makes uploadCover upload the newly picked file instead of
                // reusing an older cover URL.
                mCoverUrl = ""
                Glide.with(this).load(mCoverPath).into(riv_cover)
            }
        }

        // A URL from the AI cover screen is used as is and needs no upload.
        if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
            val url = data?.getStringExtra("data") ?: ""
            if (url.isNotEmpty()) {
                mCoverUrl = url
                Glide.with(this).load(mCoverUrl).into(riv_cover)
            }
        }
    }

    /**
     * The extra keys set here must match those read in initView. pathList goes in as a
     * serializable list and is read back as a string array list.
     */
    companion object {
        @JvmStatic
        fun start(
            context: Context,
            taskId: String,
            templateId: String,
            path: String,
            pathList: ArrayList<String>,
            copyWriting: String
        ) {
            context.startActivity(
                Intent(context, UploadActivity::class.java)
                    .putExtra("taskId", taskId)
                    .putExtra("templateId", templateId)
                    .putExtra("path", path)
                    .putExtra("pathList", pathList)
                    .putExtra("copyWriting", copyWriting)
            )
        }
    }

    override fun layoutRes(): Int = R.layout.activity_upload
    override fun useEventBus(): Boolean = true
    override fun setStatusBarColor(): Int = R.color.bg_color
    override fun viewModelClass(): Class<UploadModel> = UploadModel::class.java
}
