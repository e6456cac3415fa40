/*
 * Shows a template's name, description and preview video, and once camera and microphone access
 * are granted opens source selection with the template, task id and template id. initView reads
 * the intent extras, fills the texts, builds the player with a rounded cover as its thumbnail and
 * starts playback right away. The lifecycle overrides pause, resume and release that player.
 * isPlay and isPause are set by the player callback and by the lifecycle, and together they decide
 * whether configuration changes reach the player. orientationUtils is created in initView, and the
 * back, destroy and callback paths all read it.
 */
package com.sellelix.aijian.ui.task.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.ui.source.activity.SourceActivity
import com.sellelix.aijian.ui.task.bean.TemplateAssemble
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.PermissionInterceptor
import com.sellelix.aijian.util.click
import com.sellelix.aijian.widget.TemplateVideoView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class TemplateActivity : BaseVMActivity<BaseViewModel>() {
    /**
     * Set true in onPrepared and never reset, so after the first preparation only isPause gates
     * forwarding in onConfigurationChanged.
     */
    private var isPlay = false
    /**
     * True from onPause until the next onResume.
     */
    private var isPause = false
    /**
     * Assigned only in initView, so onBackPressed, onDestroy and the player callbacks depend on
     * initView having run first.
     */
    private lateinit var orientationUtils: OrientationUtils
    internal var mTaskId = ""
    internal var mTemplateId = ""
    /**
     * Stays null when the "bundle" extra or its "data" entry is missing; the title, description,
     * cover load and video URL then all receive null.
     */
    internal var mTemplate: TemplateAssemble? = null
    override fun layoutRes() = R.layout.activity_template
    override fun viewModelClass() = BaseViewModel::class.java
    override fun initBar() {
        ImmersionBar.with(this).fitsSystemWindows(true)
            .statusBarColor(R.color.black)
            .statusBarDarkFont(false)
            .init()
    }

    override fun initView() {
        super.initView()
        // Missing extras become empty strings and are passed on unchanged to SourceActivity.
        mTaskId = intent.getStringExtra("taskId") ?: ""
        mTemplateId = intent.getStringExtra("templateId") ?: ""
        mTemplate = intent.getBundleExtra("bundle")?.getParcelable("data")
        findViewById<TextView>(R.id.tv_title).text = mTemplate?.name
        findViewById<TextView>(R.id.tv_desc).text = mTemplate?.des
        //申请相机和录音权限后进入素材选择
        findViewById<TextView>(R.id.btn_cut).click {
            // Both permissions are requested together, and the interceptor carries the message
            // explaining why the camera and microphone are needed.
            XXPermissions.with(this)
                .permission(
                    "android.permission.CAMERA",
                    "android.permission.RECORD_AUDIO"
                )
                .interceptor(PermissionInterceptor("爱剪需要访问您的相机才能拍摄照片或视频，需要访问您的麦克风才能录音"))
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        // onGranted can report a partial grant, for example camera granted but
                        // audio denied; in that case allGranted is false and nothing opens.
                        if (allGranted) {
                            // The template is wrapped again under the same "bundle" and "data"
                            // keys that initView reads from its own intent.
                            val bundle = Bundle()
                            bundle.putParcelable("data", mTemplate)
                            startActivity(
                                Intent(this@TemplateActivity, SourceActivity::class.java)
                                    .putExtra("bundle", bundle)
                                    .putExtra("taskId", mTaskId)
                                    .putExtra("templateId", mTemplateId)
                            )
                        }
                    }
                })
        }
        //返回
        findViewById<ImageView>(R.id.iv_back).click {
            finish()
        }
        //外部辅助的旋转，帮助全屏
        orientationUtils = OrientationUtils(this, findViewById(R.id.detail_player))
        //初始化不打开外部的旋转
        orientationUtils.isEnable = false
        // The thumbnail is built in code and shows the cover with 12dp rounded corners, converted
        // to pixels by AppUtils.dip2px, until the video draws.
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(this).load(mTemplate?.cover)
            .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(AppUtils.dip2px(12f), 0)))
            .into(imageView)
        // Touch gestures, auto rotation, landscape lock and the full-screen animation are all
        // turned off, and the video is not cached while it plays.
        val gsyVideoOption = GSYVideoOptionBuilder()
        gsyVideoOption.setThumbImageView(imageView)
            .setIsTouchWiget(false)
            .setRotateViewAuto(false)
            .setLockLand(false)
            .setAutoFullWithSize(false)
            .setShowFullAnimation(false)
            .setNeedLockFull(false)
            .setUrl(mTemplate?.video)
            .setCacheWithPlay(false)
            .setVideoTitle("")
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String, vararg objects: Any) {
                    super.onPrepared(url, *objects)
                    // Rotation stays disabled even after preparation, and isPlay lets later
                    // configuration changes through to the player.
                    orientationUtils.isEnable = false
                    isPlay = true
                }

                override fun onQuitFullscreen(url: String, vararg objects: Any) {
                    super.onQuitFullscreen(url, *objects)
                    Debuger.printfError("***** onQuitFullscreen **** " + objects[0])
                    Debuger.printfError("***** onQuitFullscreen **** " + objects[1])
                    //返回竖屏视图
                    orientationUtils.backToProtVideo()
                }
            }).setLockClickListener { _, lock ->
                orientationUtils.isEnable = false
            }
            .build(findViewById<TemplateVideoView>(R.id.detail_player))

        // Playback starts as soon as the view is built, with no tap from the user.
        findViewById<TemplateVideoView>(R.id.detail_player).startPlayLogic()
    }

    override fun onBackPressed() {
        //返回竖屏视图
        orientationUtils.backToProtVideo()
        // If backFromWindowFull returns true, the press only left window full screen and the
        // activity stays open; otherwise the normal back handling finishes it.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        // The player is paused before super.onPause and resumed before super.onResume, with
        // isPause updated after each call.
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
        // Released even before it was prepared, which stops a load still running.
        findViewById<TemplateVideoView>(R.id.detail_player).currentPlayer.release()
        //关闭手机视频旋转控制器
        orientationUtils.releaseListener()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A rotation before preparation, or while the activity is paused, is not passed to the
        // player; for example, with isPlay true and isPause true the call is skipped.
        if (isPlay && !isPause) {
            findViewById<TemplateVideoView>(R.id.detail_player).onConfigurationChanged(
                this,
                newConfig,
                orientationUtils,
                true,
                true
            )
        }
    }
}
