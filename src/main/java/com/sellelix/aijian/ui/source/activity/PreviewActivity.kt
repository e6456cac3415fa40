/*
 * Previews one video whose path arrives as an extra, playing it in a GSY player with a rounded
 * thumbnail and a custom progress display, and offers a next button that passes every received
 * extra on to UploadActivity. initView reads the extras, builds the player through
 * GSYVideoOptionBuilder and starts playback at once. The lifecycle hooks pause, resume and release
 * the same detail_player view. isPlay and isPause are set from the player callback and the
 * lifecycle, and they decide whether a rotation is handed to the player. The orientation helper is
 * disabled at creation and again in the prepared and lock callbacks.
 */
package com.sellelix.aijian.ui.source.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.mq.kiddo.common.shape.ShapeTextView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.click
import com.sellelix.aijian.widget.PreviewVideoView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class PreviewActivity : BaseVMActivity<BaseViewModel>() {


    companion object {
        @JvmStatic
        fun start(context: Context, path: String, taskId: String, templateId: String, pathList: ArrayList<String?>?, copyWriting: String) {
            context.startActivity(
                Intent(context, PreviewActivity::class.java)
                .putExtra("path", path)
                .putExtra("taskId", taskId)
                .putExtra("templateId", templateId)
                .putExtra("pathList", pathList)
                .putExtra("copyWriting", copyWriting)
            )
        }
    }

    /**
     * Set after super.onPause and cleared after super.onResume; while it is true,
     * onConfigurationChanged ignores rotation.
     */
    private var isPause = false
    private var isPlay = false
    /**
     * Filled once in initView from the "pathList" extra and passed unchanged to UploadActivity.
     */
    private var pathList: ArrayList<String> = ArrayList()
    private lateinit var orientationUtils: OrientationUtils

    override fun layoutRes(): Int {
        return R.layout.activity_preview
    }

    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java

    }

    /**
     * These four hold the extras read in initView, where a missing extra becomes an empty string
     * rather than null.
     */
    private var mPath = ""
    private var copyWriting = ""
    private var templateId = ""
    private var taskId = ""

    override fun initBar() {
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.black)
            .statusBarDarkFont(false)
            .init()
    }

    override fun initView() {
        super.initView()
        mPath = intent.getStringExtra("path") ?: ""
        copyWriting = intent.getStringExtra("copyWriting") ?: ""
        taskId = intent.getStringExtra("taskId") ?: ""
        templateId = intent.getStringExtra("templateId") ?: ""
        pathList.addAll(intent.getStringArrayListExtra("pathList") ?: arrayListOf())

        findViewById<ImageView>(R.id.btn_close).click {
            finish()
        }
        // Forwards the same task, template, path, list and text that this screen received; this
        // activity does not finish here, so it stays underneath.
        findViewById<ShapeTextView>(R.id.btn_next).click {
            UploadActivity.start(
                this,
                taskId = taskId,
                templateId = templateId,
                path = mPath,
                pathList,
                copyWriting
            )
        }

        // The helper is bound to the player view but disabled straight away, and nothing in this
        // class enables it again.
        orientationUtils = OrientationUtils(this, findViewById<PreviewVideoView>(R.id.detail_player))
        orientationUtils.setEnable(false)
        // The thumbnail is the same path loaded by Glide with 12dp rounded corners, bypassing both
        // disk and memory cache.
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(this)
            .load(
                mPath
            )
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCornersTransformation(
                        AppUtils.dip2px(
                            12f
                        ),
                        0
                    )
                )
            )
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(imageView)
        // Touch gestures are off, full screen follows the video size and is lock-enabled, and the
        // stream is not cached while playing; build then applies all of this to detail_player.
        GSYVideoOptionBuilder()
            .setThumbImageView(imageView)
            .setIsTouchWiget(false)
            .setRotateViewAuto(false)
            .setLockLand(false)
            .setAutoFullWithSize(true)
            .setShowFullAnimation(false)
            .setNeedLockFull(true)
            .setUrl(mPath)
            .setCacheWithPlay(false)
            .setVideoTitle("")
            .setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
                findViewById<PreviewVideoView>(R.id.detail_player).apply {
                    setProgress(progress.toInt())
                    setTotalTime(CommonUtil.stringForTime(duration))
                    // The current-time label is written only once the position is positive, while
                    // progress and total time are written on every update.
                    if (currentPosition > 0L) {
                        setCurrentTime(CommonUtil.stringForTime(currentPosition))
                    }
                }

            }
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                // Both completion paths make the same call on the custom view.
                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    findViewById<PreviewVideoView>(R.id.detail_player).setCurrentTimeSame()
                }

                override fun onComplete(url: String?, vararg objects: Any?) {
                    findViewById<PreviewVideoView>(R.id.detail_player).setCurrentTimeSame()
                }

                override fun onPrepared(url: String, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    orientationUtils.setEnable(false)
                    // isPlay marks that the player was prepared. onConfigurationChanged forwards
                    // rotation only after this is set.
                    isPlay = true
                }

                override fun onQuitFullscreen(url: String, vararg objects: Any?) {
                    super.onQuitFullscreen(url, *objects)
                    Debuger.printfError("***** onQuitFullscreen **** " + objects[0]) //title
                    Debuger.printfError("***** onQuitFullscreen **** " + objects[1]) //当前非全屏player
                    orientationUtils.backToProtVideo()
                }
            }).setLockClickListener { view, lock ->
                orientationUtils.setEnable(false)
            }
            .build(findViewById<StandardGSYVideoPlayer>(R.id.detail_player))
        // Playback starts right after the build, so loading begins as soon as the screen is
        // created.
        findViewById<PreviewVideoView>(R.id.detail_player).startPlayLogic()

    }


    /**
     * The orientation helper goes back to portrait first; if the player was in window full screen,
     * backFromWindowFull consumes the press and the activity stays open.
     */
    override fun onBackPressed() {
        orientationUtils.backToProtVideo()
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        // The current player is paused before the system pause, and isPause is set only after
        // super.onPause returns.
        findViewById<PreviewVideoView>(R.id.detail_player).currentPlayer.onVideoPause()
        super.onPause()
        isPause = true
    }

    override fun onResume() {
        // Resumes the same player that onPause paused and clears isPause once super.onResume has
        // run.
        findViewById<PreviewVideoView>(R.id.detail_player).currentPlayer.onVideoResume(false)
        super.onResume()
        isPause = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released even before onPrepared, which stops a load still running.
        findViewById<PreviewVideoView>(R.id.detail_player).currentPlayer.release()
        // The orientation listener is released after the player, once super.onDestroy has run.
        orientationUtils.releaseListener()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //如果旋转了就全屏
        if (isPlay && !isPause) {
            // Both conditions must hold: isPlay is set only in onPrepared, and isPause is false
            // between onResume and onPause.
            val videoPlayer = findViewById<PreviewVideoView>(R.id.detail_player)
            videoPlayer.onConfigurationChanged(this, newConfig, orientationUtils, true, true)
        }
    }
}
