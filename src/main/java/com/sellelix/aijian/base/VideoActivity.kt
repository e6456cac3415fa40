/*
 * Plays one video in detail_player and lets the user add the shown item through an event bus round
 * trip. One of two start overloads supplies either a MultiModel under "data" or a bare path under
 * "path". initView works out the video and cover URL from them, sets the add label from isSelect,
 * and builds the player with a cover image and a progress display. Tapping add posts
 * AddFragmentEvent, but the label changes only when a FragmentChangeEvent comes back to onEvent.
 * The lifecycle overrides pause, resume and release the player in step with the activity.
 */
package com.sellelix.aijian.base

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.sellelix.aijian.R
import com.sellelix.aijian.ui.source.event.AddFragmentEvent
import com.sellelix.aijian.ui.source.event.FragmentChangeEvent
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.GlideImageLoader
import com.sellelix.aijian.util.QueryProcessor
import kotlinx.android.synthetic.main.activity_detail_player.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VideoActivity : BaseVMActivity<BaseViewModel>() {
    override fun layoutRes(): Int = R.layout.activity_detail_player

    /**
     * Needed so that onEvent receives FragmentChangeEvent.
     */
    override fun useEventBus(): Boolean = true

    override fun viewModelClass(): Class<BaseViewModel> =
        BaseViewModel::class.java
    private var isPause = false
    private var mData: QueryProcessor.MultiModel? = null
    private var mPath: String = ""

    override fun initBar() {
        ImmersionBar.with(this).fitsSystemWindows(true)
            .statusBarColor(R.color.black).statusBarDarkFont(false)
            .keyboardEnable(false)
            .init()
    }

    override fun initView() {
        super.initView()
        iv_back.setOnClickListener {
            finish()
        }
        mData = intent.getParcelableExtra("data")
        // A non-empty path overrides the model's own path. With the path-only starter mData is
        // null, so from here on only mPath is used.
        mPath = intent.getStringExtra("path") ?: ""
        if (mPath.isNotEmpty()) {
            mData?.path = mPath
        }
        // Uses the same label logic as onEvent, so when the texts or the icon change, both places
        // must change together.
        val checkContain = mData?.isSelect == true
        if (checkContain) {
            tv_add.text = "已添加"
            tv_add.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_fangda_add
                ), null, null, null
            )
        } else {
            tv_add.text = "添加"
            tv_add.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        container_add.setOnClickListener {
            // Only the event is posted here. The label changes when a FragmentChangeEvent arrives.
            // The path-only starter has no item to add.
            mData?.let { EventBusUtil.post(AddFragmentEvent(it)) }
        }

        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The cover image is loaded from the same URL that the player streams.
        GlideImageLoader.displayImage(this, mData?.path ?: mPath, imageView)
        //增加封面
        val gsyVideoOptionBuilder = GSYVideoOptionBuilder()
        gsyVideoOptionBuilder.setThumbImageView(imageView)
            .setIsTouchWiget(true)
            .setRotateViewAuto(false)
            .setLockLand(false)
            .setAutoFullWithSize(true)
            .setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
                detail_player.setProgress(progress.toInt())
                // Integer division drops the milliseconds, so the total shows whole seconds: for
                // example, a duration of 65432 becomes 65000.
                detail_player.setTotalTime(
                    CommonUtil.stringForTime(
                        duration / 1000 * 1000
                    )
                )
                // The current time label changes only once the position is past 0, and it is
                // rounded down to whole seconds the same way.
                if (currentPosition > 0) {
                    detail_player.setCurrentTime(
                        CommonUtil.stringForTime(
                            currentPosition / 1000 * 1000
                        )
                    )
                }
            }
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    detail_player.setCurrentTimeSame()
                }

                override fun onComplete(url: String?, vararg objects: Any?) {
                    detail_player.setCurrentTimeSame()
                }
            })
            .setShowFullAnimation(false)//是否使用全屏动画效果

            .setNeedLockFull(true)//需要锁屏

        //设置播放URL
        gsyVideoOptionBuilder
            .setUrl(mData?.path ?: mPath)
            .setCacheWithPlay(false)
            .setVideoTitle("")
            .build(detail_player)
    }

    /**
     * Runs on the main thread so it can touch tv_add directly, and checkContain picks between the
     * added and not-added look.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FragmentChangeEvent) {
        if (event.checkContain) {
            tv_add.text = "已添加"
            tv_add.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_fangda_add
                ), null, null, null
            )
        } else {
            tv_add.text = "添加"
            tv_add.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    override fun onBackPressed() {
        //先返回正常状态
        if (GSYVideoManager.backFromWindowFull(this)) {
            // A true result means the player left full screen, so this back press is used up and
            // the activity stays open.
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        detail_player.currentPlayer.onVideoPause()
        super.onPause()
        isPause = true
    }

    override fun onResume() {
        // Resumes the player that onPause paused.
        detail_player.currentPlayer.onVideoResume(false)
        super.onResume()
        isPause = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player so that it does not outlive the activity.
        detail_player.currentPlayer.release()
    }

    companion object {
        @JvmStatic
        fun start(
            context: Context,
            data: QueryProcessor.MultiModel
        ) {
            // data is the Parcelable MultiModel that initView reads back with getParcelableExtra,
            // and its isSelect sets the first label.
            val starter = Intent(context, VideoActivity::class.java).putExtra("data", data)
            context.startActivity(starter)
        }

        fun start(
            context: Context,
            path: String,
        ) {
            // No model is passed, so the add button posts nothing and the label starts as not
            // added.
            val starter = Intent(context, VideoActivity::class.java).putExtra("path", path)
            context.startActivity(starter)
        }
    }
}
