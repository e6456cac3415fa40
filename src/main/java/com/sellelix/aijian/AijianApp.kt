/*
 * Does one-time, process-wide setup when the app starts. It stores itself in a static holder, then
 * sets up key-value storage, toasts, the network client, the default load-more footer, FFmpeg
 * debug output, the IJK video player backend and the Douyin open SDK, in that order.
 */
package com.sellelix.aijian

import android.app.Application

import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.chad.library.adapter.base.module.LoadMoreModuleConfig
import com.coder.ffmpeg.jni.FFmpegConfig
import com.hjq.toast.Toaster
import com.hjq.toast.style.WhiteToastStyle
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.sellelix.aijian.base.BaseApplication
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.util.MMKVUtil
import com.sellelix.aijian.widget.CustomLoadMoreView

class AijianApp : BaseApplication() {
    companion object {
        /**
         * Assigned first thing in onCreate; reading it before the Application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: AijianApp
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKVUtil.initialize(this)
        Toaster.init(this, WhiteToastStyle())
        initRetrofit()

        LoadMoreModuleConfig.defLoadMoreView = CustomLoadMoreView()

        FFmpegConfig.setDebug(false)

        PlayerFactory.setPlayManager(IjkPlayerManager::class.java)
        GSYVideoType.setShowType(4)

        DouYinOpenApiFactory.init(
            DouYinOpenConfig(
                "YOUR_DOUYIN_CLIENT_KEY"
            )
        )
    }

    fun initRetrofit() {
        RetrofitHelper.init()
    }
}
