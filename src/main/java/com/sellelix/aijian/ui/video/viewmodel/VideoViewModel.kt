/*
 * Fetches one page of videos and posts it to videoListResult, which VideoFragment observes.
 */
package com.sellelix.aijian.ui.video.viewmodel

import androidx.lifecycle.MutableLiveData

import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.video.bean.VideoListBean

class VideoViewModel : BaseViewModel() {
    val videoListResult = MutableLiveData<List<VideoListBean>>() // 使用可变LiveData
    fun videoPageList(params: MutableMap<String, Any>) {
        launch {
            val result = RetrofitHelper.userApi.videoPageList(params)
            // postValue sets the LiveData from the launch block; each page replaces the previous
            // value.
            videoListResult.postValue(result.apiData())
        }
    }
}
