/*
 * Runs three independent requests: the token query, the profile edit and the user info. Each posts
 * its result to its own LiveData field, which observers watch after calling the matching method.
 */
package com.sellelix.aijian.ui.mine.viewmodel

import androidx.lifecycle.MutableLiveData

import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.mine.bean.UserInfoBean
import com.sellelix.aijian.ui.source.bean.QuerySksTokenBean

class InfoViewModel : BaseViewModel() {

    val sksToken: MutableLiveData<QuerySksTokenBean> = MutableLiveData()
    val modifyInfo: MutableLiveData<Any?> = MutableLiveData()
    val userInfoResult: MutableLiveData<UserInfoBean> = MutableLiveData()


    fun queryStsToken() {
        launch {
            sksToken.postValue(RetrofitHelper.userApi.queryStsToken().apiData<QuerySksTokenBean>());
        }
    }

    fun modifyInfo(hashMap: HashMap<String, Any>) {
        launch {
            val apiModel = RetrofitHelper.userApi.userEdit(hashMap)
            apiModel.apiData()
            // The empty string carries no data and is posted only as a signal when the edit
            // response code is 200, so observers see nothing for any other code.
            if (apiModel.code == 200) {
                modifyInfo.postValue("")
            }
        }
    }

    fun userInfo() {
        launch {
            userInfoResult.postValue(RetrofitHelper.userApi.userInfo().apiData<UserInfoBean>());
        }
    }
}
