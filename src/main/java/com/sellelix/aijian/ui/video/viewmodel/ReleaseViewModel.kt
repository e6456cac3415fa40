/*
 * Fetches the list of publish platforms into a LiveData and requests a share id, handing it to a
 * callback.
 */
package com.sellelix.aijian.ui.video.viewmodel

import androidx.lifecycle.MutableLiveData

import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.mine.bean.PlatformBean

class ReleaseViewModel : BaseViewModel() {
    val list = MutableLiveData<List<PlatformBean>>()

    fun getList() {
        launch {
            val platforms = RetrofitHelper.userApi.platforms()
            list.postValue(platforms.apiData())
        }

    }

    fun getShareId(params: MutableMap<String, Any>,success: (shareId: String) -> Unit) {
        launch {
            val requestPostShareId = RetrofitHelper.userApi.getShareId(params)
            requestPostShareId.apiData()
            // success runs inside the launch block, and only when the response code is 200.
            if (requestPostShareId.code == 200) {
                success.invoke(requestPostShareId.apiData())
            }
        }
    }

}
