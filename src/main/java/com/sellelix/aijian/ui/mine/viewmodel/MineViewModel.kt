/*
 * Loads the current user's info and a page of videos for a query map on the launch scope, posting
 * each result to its own LiveData field.
 */
package com.sellelix.aijian.ui.mine.viewmodel

import androidx.lifecycle.MutableLiveData

import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.mine.bean.UserInfoBean
import com.sellelix.aijian.ui.video.bean.VideoListBean

class MineViewModel : BaseViewModel() {
    val userInfoResult: MutableLiveData<UserInfoBean> = MutableLiveData()
    val videoPageList: MutableLiveData<List<VideoListBean>> = MutableLiveData();
    fun userInfo() {
        launch {
            userInfoResult.postValue(RetrofitHelper.userApi.userInfo().apiData<UserInfoBean>());
        }
    }

    /**
     * postValue delivers only the latest value, so rapid page requests may skip intermediate
     * lists.
     */
    fun videoPageList(hashMap: HashMap<String, Any>) {
        launch {
            videoPageList.postValue(
                RetrofitHelper.userApi.videoPageList(hashMap).apiData<List<VideoListBean>>()
            )
        }
    }
}
