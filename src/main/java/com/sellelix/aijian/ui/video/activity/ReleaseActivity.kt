/*
 * Lets the user publish a generated video to Douyin. On start it reads the passed VideoListBean,
 * prefills the description and loads the platform list; if no platform is bound, the screen closes
 * and opens platform management. Tapping upload stops unless the Douyin app is installed and every
 * requested permission is granted. release then reuses a cached copy of the video or downloads it
 * into the external cache. shareDouyin asks the view model for a share id and, only when one comes
 * back, sends a Share.Request whose video path is a FileProvider URI.
 */
package com.sellelix.aijian.ui.video.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.Button
import android.widget.EditText
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.aweme.base.IMediaObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.ShareParam
import com.bytedance.sdk.open.aweme.base.TitleObject
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.mq.kiddo.common.ext.showToast
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.mine.activity.PlatformManageActivity
import com.sellelix.aijian.ui.mine.bean.PlatformBean
import com.sellelix.aijian.ui.video.bean.VideoListBean
import com.sellelix.aijian.ui.video.viewmodel.ReleaseViewModel
import com.sellelix.aijian.util.DownloadListener
import com.sellelix.aijian.util.FileUtils
import com.sellelix.aijian.util.PermissionInterceptor
import com.sellelix.aijian.util.click
import java.io.File

class ReleaseActivity : BaseVMActivity<ReleaseViewModel>() {
    companion object {
        @JvmStatic
        fun start(context: Context, videoListBean: VideoListBean?) {
            context.startActivity(
                Intent(context, ReleaseActivity::class.java)
                    .putExtra("videoListBean", videoListBean)
            )
        }
    }

    /**
     * Set in initView from the launching intent; release, shareDouyin and the share title all read
     * from it.
     */
    private var videoListBean: VideoListBean? = null

    /**
     * Scans the installed packages for an exact name match; a null or empty name, or an empty
     * package list, gives false.
     */
    private fun checkAppInstalled(
        context: Context,
        pkgName: String?
    ): Boolean {
        if (pkgName == null || pkgName.isEmpty()) {
            return false
        }
        val info: List<PackageInfo> = context.packageManager
            .getInstalledPackages(0)
        if (info.isEmpty()) return false
        for (i in info.indices) {
            if (pkgName == info[i].packageName) {
                return true
            }
        }
        return false
    }

    override fun initView() {
        super.initView()
        videoListBean = intent.getParcelableExtra<VideoListBean>("videoListBean")
        findViewById<EditText>(R.id.et_des).setText(videoListBean?.des ?: "")
        findViewById<Button>(R.id.btn_upload).click {
            // Without the Douyin app installed, no share can be handed off, so the flow stops here
            // with a toast.
            if (!checkAppInstalled(this, "com.ss.android.ugc.aweme")) {
                showToast("您还未安装抖音app，请前往应用市场进行安装")
                return@click
            }
            XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .interceptor(
                    PermissionInterceptor("权限管理权限用于下载视频并保存本地")
                )
                .request(object : OnPermissionCallback {
                    override fun onGranted(
                        permissions: MutableList<String>,
                        all: Boolean
                    ) {
                        // A partial grant ends the flow silently; release runs only when all
                        // requested permissions are granted.
                        if (!all) {
                            return
                        }
                        release()
                    }
                })

        }
        // An empty list is handled directly, and a null list or one with no bound entry fails
        // checkBind. In each case the screen closes and platform management opens instead.
        mViewModel.list.observe(this) {
            if (it != null && it.isEmpty()) {
                finish()
                PlatformManageActivity.start(this)
            } else if (!checkBind(it)) {
                finish()
                PlatformManageActivity.start(this)
            }
        }
    }

    /**
     * 跳转视频发布
     */
    fun release() {
        // The cache file is named from the video URL, so the same video maps to the same file and
        // a later upload skips the download.
        val fileNameByUrl = FileUtils.getFileNameByUrl(videoListBean?.generateVideo)
        val localFile = File(externalCacheDir, fileNameByUrl)
        if (localFile.exists()) { //如果已经存在直接回调，不存在直接下载
            shareDouyin(localFile.absolutePath)
        } else {
            // A null video URL becomes an empty string here.
            RetrofitHelper.download(videoListBean?.generateVideo ?: "", localFile.absolutePath,
                object : DownloadListener {
                    override fun onFinish(path: String) {
                        // Shares the path computed above rather than the path passed to onFinish.
                        shareDouyin(localFile.absolutePath)
                    }

                    override fun onProgress(progress: Int) {
                    }

                    override fun onStart() {
                    }

                    override fun onFail(errorInfo: String) {
                    }
                })
        }
    }

    /**
     * Turns a local path into a content URI under this app's FileProvider authority. It grants
     * read access on that URI to both the full and lite Douyin packages so either can open the
     * video.
     */
    private fun getFileUri(fileName: String): String {
        val file = File(fileName)
        //May need to grant permission to these apps to see the file
        val fileUri =
            FileProvider.getUriForFile(this, "com.sellelix.aijian.fileprovider", file)
        grantUriPermission(
            "com.ss.android.ugc.aweme",
            fileUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        grantUriPermission(
            "com.ss.android.ugc.aweme.lite",
            fileUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        return fileUri.toString()
    }

    /**
     * 发布抖音
     */
    private fun shareDouyin(path: String) {
        val requestMap = mutableMapOf<String, Any>()
        // A missing video id is sent as an empty string.
        requestMap["id"] = videoListBean?.id ?: ""
        mViewModel.getShareId(requestMap) {
            // The server's share id becomes the request state; a null or empty id means nothing is
            // shared.
            if (!it.isNullOrEmpty()) {
                //创建Share.Request并设置各个参数
                val api = DouYinOpenApiFactory.create(this)
                val request = Share.Request()
                // 设置分享的视频本地地址
                val videoObject = VideoObject()
                videoObject.mVideoPaths = arrayListOf<String>().apply {
                    add(getFileUri(path))
                }

                val param = ShareParam()
                val titleObject = TitleObject()
                titleObject.title = videoListBean?.des
                param.titleObject = titleObject

                // 分享资源及分享状态
                val mediaContent = MediaContent()
                mediaContent.mMediaObject = videoObject
                request.mMediaContent = mediaContent
                // The SDK hands the share result back to this entry activity.
                request.callerLocalEntry = "com.sellelix.aijian.DouYinEntryActivity"
                request.mState = it //分享的state，用来校验唯一性，非空
                request.shareParam = param
                // 当isAppSupportShareToPublish为true的宿主，需要把ShareToPublish置为true
                if (api.isAppSupportShareToPublish) {
                    request.shareToPublish = true
                }
                api.share(request)
            }
        }


    }

    /**
     * 判断是否绑定
     */
    private fun checkBind(list: List<PlatformBean>?): Boolean {
        var isBind = false
        list?.forEach {
            if (it.isBind) {
                isBind = true
                return@forEach
            }
        }
        return isBind
    }

    override fun initData() {
        super.initData()
        // Loads the platform list that the observer registered in initView reacts to.
        mViewModel.getList()
    }

    override fun layoutRes(): Int = R.layout.activity_release

    override fun setStatusBarColor(): Int = R.color.bg_color

    override fun viewModelClass(): Class<ReleaseViewModel> {
        return ReleaseViewModel::class.java
    }


}
