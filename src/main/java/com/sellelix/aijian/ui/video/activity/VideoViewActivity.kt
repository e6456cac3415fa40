/*
 * Shows one generated video, passed in the launching Intent, in the detail_player GSY player with
 * a rounded cover thumbnail, and offers close, share and save-to-album buttons. Saving reuses a
 * copy in the external cache directory when one exists; otherwise it downloads the file through
 * RetrofitHelper, then copies it to the album on an IO coroutine. isPlay is set only once the
 * player reports it is prepared. Together with isPause from the pause and resume callbacks, it
 * gates player release in onDestroy and rotation handling in onConfigurationChanged. Every shown
 * call to OrientationUtils.setEnable passes false.
 */
package com.sellelix.aijian.ui.video.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.mq.kiddo.common.ext.showToast
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.video.bean.VideoListBean
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.DownloadListener
import com.sellelix.aijian.util.FileUtils
import com.sellelix.aijian.util.SaveUtils
import com.sellelix.aijian.util.click
import com.sellelix.aijian.widget.VideoView
import java.io.File
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.activity_video_view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoViewActivity : BaseVMActivity<BaseViewModel>() {
    private lateinit var orientationUtils: OrientationUtils
    /**
     * Becomes true in onPrepared; until then onDestroy skips releasing the player and
     * onConfigurationChanged does nothing.
     */
    private var isPlay = false
    private var videoListBean: VideoListBean? = null
    override fun initBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.black)
            .statusBarDarkFont(false).init()

    }

    override fun initView() {
        super.initView()
        // Null if the extra is absent; every later use goes through ?., so the title falls back to
        // an empty string and the URL to null.
        videoListBean = intent.getParcelableExtra("videoListBean")

        findViewById<ImageView>(R.id.btn_close).click {
            finish()
        }
        findViewById<Button>(R.id.btn_share).click {
            ReleaseActivity.start(this, videoListBean)
        }
        findViewById<Button>(R.id.btn_save).click {
            //私有下载目录
            val fileName =
                FileUtils.getFileNameByUrl(videoListBean?.generateVideo)
            // The name is derived from the video URL, so the same video maps to the same cache
            // file and a second save skips the download.
            val file = File(externalCacheDir, fileName)
            // When the file is already cached, the success toast appears before the album copy has
            // run on the IO dispatcher, and the handler returns without showing a progress dialog.
            if (file.exists()) {
                showToast(this, "保存成功")
                lifecycleScope.launch(Dispatchers.IO) {
                    SaveUtils.saveVideoToAlbum(this@VideoViewActivity, file.absolutePath)
                }
                return@click
            }
            // Dismissed again in onFinish or onFail of the download listener.
            showProgressDialog(null)
            // A null generateVideo becomes an empty URL string; the target path is the same cache
            // file checked above.
            RetrofitHelper.download(videoListBean?.generateVideo?:"",file.absolutePath,
            object : DownloadListener{
                override fun onStart() {

                }

                override fun onProgress(progress: Int) {

                }

                override fun onFinish(path: String) {
                    // Runs on the main thread so the toast and the dialog dismissal touch the UI
                    // from the right thread.
                    runOnUiThread {
                        showToast(this@VideoViewActivity, "保存成功")
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Copies the file at the path passed to download into the album, off the
                        // main thread.
                        SaveUtils.saveVideoToAlbum(this@VideoViewActivity, file.absolutePath)
                    }
                    dismissProgressDialog()
                }
                }

                override fun onFail(errorInfo: String?) {
                    showToast(this@VideoViewActivity, "保存失败")
                    dismissProgressDialog()
                }

            });
        }
        //外部辅助的旋转，帮助全屏
        orientationUtils = OrientationUtils(this, detail_player)
        //初始化不打开外部的旋转
        orientationUtils.setEnable(false)

        val gsyVideoOption = GSYVideoOptionBuilder()
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // Glide loads the cover with 12dp rounded corners, bypassing both its disk and memory
        // caches, into the view that becomes the player thumbnail.
        Glide.with(this).load(videoListBean?.cover)
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCornersTransformation(
                        AppUtils.dip2px(12f),
                        0
                    )
                )
            )
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(imageView)

        detail_player.setDesc(videoListBean?.title ?: "")
        gsyVideoOption.setThumbImageView(imageView)
            .setIsTouchWiget(false)
            .setRotateViewAuto(false)
            .setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
                detail_player.setProgress(progress.toInt())
                // The total time is refreshed on every progress tick; the current time is
                // refreshed only while the position is above zero.
                detail_player.setTotalTime(CommonUtil.stringForTime(duration))
                if (currentPosition > 0) {
                    detail_player.setCurrentTime(CommonUtil.stringForTime(currentPosition))
                }
            }
            .setLockLand(false)
            .setAutoFullWithSize(true)
            .setShowFullAnimation(false)
            .setNeedLockFull(true)
            .setUrl(videoListBean?.generateVideo)
            .setCacheWithPlay(false)
            .setVideoTitle("")
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String, vararg objects: Any) {
                    super.onPrepared(url, *objects)
                    // Keeps rotation disabled after preparation, while isPlay now enables release
                    // and configuration handling.
                    orientationUtils.setEnable(false)
                    isPlay = true
                }

                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    // Automatic and manual completion both make the same call on detail_player.
                    detail_player.setCurrentTimeSame()
                }

                override fun onComplete(url: String?, vararg objects: Any?) {
                    detail_player.setCurrentTimeSame()
                }

                override fun onQuitFullscreen(url: String, vararg objects: Any) {
                    super.onQuitFullscreen(url, *objects)
                    // objects is indexed directly at 0 and 1, which per the notes hold the title
                    // and the non-fullscreen player.
                    Debuger.printfError("***** onQuitFullscreen **** " + objects[0]) //title
                    Debuger.printfError("***** onQuitFullscreen **** " + objects[1]) //当前非全屏player
                    orientationUtils.backToProtVideo()
                }
            }).setLockClickListener { view, lock ->
                //配合下方的onConfigurationChanged
                orientationUtils.setEnable(false)
            }.build(detail_player)

        detail_player.startPlayLogic();

    }

    override fun onBackPressed() {
        // The orientation is reset first; if GSYVideoManager uses the back press to leave window
        // fullscreen, the activity stays open.
        orientationUtils.backToProtVideo()
        if (GSYVideoManager.backFromWindowFull(this))
            return
        super.onBackPressed()
    }

    private var isPause = false
    override fun onPause() {
        // Pauses playback before super.onPause; isPause then stops onConfigurationChanged from
        // forwarding to the player.
        detail_player.currentPlayer.onVideoPause()
        super.onPause()
        isPause = true
    }

    override fun onResume() {
        // Resumes the current player and clears isPause so configuration changes are forwarded
        // again.
        detail_player.currentPlayer.onVideoResume(false)
        super.onResume()
        isPause = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a player that reached onPrepared is released.
        if (isPlay)
            detail_player.currentPlayer.release()
        orientationUtils.releaseListener()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isPlay && !isPause) {
            // Forwarded only while the video is prepared and not paused.
            detail_player.onConfigurationChanged(this, newConfig, orientationUtils, true, true)
        }
    }

    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun layoutRes(): Int {
        return R.layout.activity_video_view
    }

    companion object {
        @JvmStatic
        fun start(context: Context, videoListBean: VideoListBean) {
            // The bean goes in as a Parcelable extra under "videoListBean", the key initView reads
            // back.
            val intent = Intent(context, VideoViewActivity::class.java)
                .putExtra("videoListBean", videoListBean)
            context.startActivity(intent)
        }

    }

}
