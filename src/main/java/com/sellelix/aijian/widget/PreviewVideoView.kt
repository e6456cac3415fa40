package com.sellelix.aijian.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.TextView
import com.sellelix.aijian.R
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * 播放器：底部一条进度（当前时间、进度条、总时长），由页面的进度回调填写。
 */
open class PreviewVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    StandardGSYVideoPlayer(context, attrs) {

    override fun getLayoutId(): Int = R.layout.video_preview

    /** progress: 0..100 */
    fun setProgress(progress: Int) {
        findViewById<ProgressBar>(R.id.video_progress).progress = progress
    }

    fun setTotalTime(time: String) {
        findViewById<TextView>(R.id.video_total).text = time
    }

    fun setCurrentTime(time: String) {
        findViewById<TextView>(R.id.video_current).text = time
    }

    /** 播放结束时当前时间显示为总时长 */
    fun setCurrentTimeSame() {
        findViewById<TextView>(R.id.video_current).text = findViewById<TextView>(R.id.video_total).text
    }
}
