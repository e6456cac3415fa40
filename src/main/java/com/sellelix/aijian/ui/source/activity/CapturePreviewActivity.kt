/*
 * Previews a just-captured video and hands it back to the editing flow. The caller puts the clip
 * in the companion's static `videoResult` before calling `start`, because no intent extras are
 * passed. `initView` wires the buttons, loads a rounded cover frame with Glide and starts the GSY
 * player on that path. On confirm, the clip may be saved to the album; it is then wrapped in a
 * `QueryProcessor.MultiModel` and posted as an `AddFragmentEvent` on the event bus. Lifecycle
 * callbacks pause, resume and release the player, and `isPlay`/`isPause` decide when release and
 * rotation handling apply.
 */
package com.sellelix.aijian.ui.source.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.mq.kiddo.common.ext.showToast
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.LockClickListener
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.ui.source.event.AddFragmentEvent
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.QueryProcessor
import com.sellelix.aijian.util.SaveUtils
import com.sellelix.aijian.util.click
import com.sellelix.aijian.widget.TemplateVideoView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class CapturePreviewActivity : BaseVMActivity<BaseViewModel>() {

    /**
     * Duration and file path of the captured clip; only `path` and `duration` are read, both
     * through `videoResult`.
     */
    data class PreviewData(
        val duration: Long,
        val path: String,
    )

    private lateinit var orientationUtils: OrientationUtils
    /**
     * Set in `onPause` and cleared in `onResume`; rotation is forwarded to the player only while
     * this is false.
     */
    private var isPause = false
    /**
     * Becomes true only in `onPrepared`, so a player that never prepared is not released in
     * `onDestroy`.
     */
    private var isPlay = false
    /**
     * Toggled by the save checkbox row; read only when confirm is tapped.
     */
    private var saveVideo: Boolean = false

    companion object {
        var path:String?=null
        /**
         * Static state shared by every instance and kept after finish; if it is null, the player
         * gets a null URL and the posted model gets duration 0.
         */
        var videoResult:PreviewData?=null
        @JvmStatic
        fun start(context: Context) {
            val starter = Intent(context, CapturePreviewActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun initBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.black)
            .statusBarDarkFont(false)
            .init()
    }

    override fun layoutRes(): Int = R.layout.activity_preview_capture

    override fun viewModelClass() = BaseViewModel::class.java

    override fun initView() {
        super.initView()
        findViewById<LinearLayout>(R.id.container_save_video).click {
            // Flips the flag and swaps the check icon so the row always shows the current choice.
            saveVideo= !saveVideo
            if (saveVideo){
                findViewById<ImageView>(R.id.iv_save_video).setImageResource(R.drawable.rb_check)
            }else{
                findViewById<ImageView>(R.id.iv_save_video).setImageResource(R.drawable.rb_uncheck)
            }
        }
        findViewById<ImageView>(R.id.btn_close).click {
            finish()
        }
        findViewById<Button>(R.id.btn_confirm).click {
            if (saveVideo){
                SaveUtils.saveVideoToAlbum(this,videoResult?.path)
                showToast("保存成功")
            }
            // Type 1 tags the model as a video clip; duration falls back to 0 when `videoResult`
            // or its duration is null.
            val multiModel=QueryProcessor.MultiModel().let {
                it.path=videoResult?.path
                it.duration=videoResult?.duration?:0
                it.type=1
                it
            }
            // The event is posted before `finish()`, so subscribers receive the clip while this
            // screen is closing.
            EventBusUtil.post(AddFragmentEvent(multiModel))
            finish()
        }
        orientationUtils = OrientationUtils(this,  findViewById<TemplateVideoView>(R.id.detail_player))
        // Disabled so device rotation does not switch the player to landscape by itself.
        orientationUtils.setEnable(false)

        //增加封面
        val imageView = ImageView(this)
        // The cover frame is loaded from the video file with 12dp corners, and both caches are
        // skipped so a new capture written to the same path is not shown stale.
        Glide.with(this).load(videoResult?.path).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(
            AppUtils.dip2px(12f),0)))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(imageView)
        val gsyVideoOption = GSYVideoOptionBuilder()
        gsyVideoOption.setThumbImageView(imageView)
            .setIsTouchWiget(false)
            .setRotateViewAuto(false)
            .setLockLand(false)
            .setAutoFullWithSize(true)
            .setShowFullAnimation(false)
            .setNeedLockFull(true)
            .setUrl(videoResult?.path)
            .setCacheWithPlay(false)
            .setVideoTitle("")
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    // Keeps auto-rotation off after preparing and marks playback as started for
                    // `onDestroy` and `onConfigurationChanged`.
                    orientationUtils.isEnable = false
                    isPlay = true
                }

                override fun onQuitFullscreen(url: String, vararg objects: Any) {
                    super.onQuitFullscreen(url, *objects)
                    Debuger.printfError("***** onQuitFullscreen **** " + objects[0])
                    Debuger.printfError("***** onQuitFullscreen **** " + objects[1])
                    // Returns the screen to portrait after leaving full screen.
                    orientationUtils.backToProtVideo()
                }
            }).setLockClickListener(object : LockClickListener {
                override fun onClick(view: View?, lock: Boolean) {
                    orientationUtils.isEnable = false
                }
            }).build(findViewById<TemplateVideoView>(R.id.detail_player))
        findViewById<TemplateVideoView>(R.id.detail_player).startPlayLogic()
    }

    override fun onBackPressed() {
        // Restores portrait first; if the player was in window full screen, that exit consumes the
        // back press and the activity stays open.
        orientationUtils.backToProtVideo()
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        // Pauses the player before the base `onPause` so playback stops as the activity leaves the
        // foreground.
        findViewById<TemplateVideoView>(R.id.detail_player).currentPlayer.onVideoPause()
        super.onPause()
        isPause = true
    }

    override fun onResume() {
        findViewById<TemplateVideoView>(R.id.detail_player).currentPlayer.onVideoResume(false)
        super.onResume()
        isPause = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases only a player that reached `onPrepared`; the orientation listener is detached
        // either way.
        if (isPlay) {
            findViewById<TemplateVideoView>(R.id.detail_player).currentPlayer.release()
        }
        orientationUtils.releaseListener()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //如果旋转了就全屏
        if (isPlay && !isPause) {
            findViewById<TemplateVideoView>(R.id.detail_player).onConfigurationChanged(this, newConfig, orientationUtils, true, true)
        }
    }

}
