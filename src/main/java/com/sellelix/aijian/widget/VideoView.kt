package com.sellelix.aijian.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.sellelix.aijian.R

/**
 * 成片播放器：在进度条上方显示视频描述。
 */
class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PreviewVideoView(context, attrs) {

    override fun getLayoutId(): Int = R.layout.video_view

    fun setDesc(desc: String) {
        findViewById<TextView>(R.id.video_desc).text = desc
    }
}
