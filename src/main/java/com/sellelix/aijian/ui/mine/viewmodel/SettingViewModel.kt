/*
 * Sends a logout request through userApi inside launch and posts the response's apiData value to
 * logoutResult only when the code is 200, so any other code leaves the LiveData unchanged.
 */
package com.sellelix.aijian.ui.mine.viewmodel

import androidx.lifecycle.MutableLiveData
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper

class SettingViewModel() : BaseViewModel() {

    val logoutResult = MutableLiveData<Any>()

    fun logout() {
        launch {
            val result = RetrofitHelper.userApi.logout()
            val data = result.apiData()
            if (result.code == 200) {
                logoutResult.postValue(data)
            }
        }
    }

}
