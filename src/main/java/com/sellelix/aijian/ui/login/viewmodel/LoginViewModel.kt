/*
 * Sends a verification-code request through the base class's launch and posts true to codeResult
 * when the response code is 200.
 */
package com.sellelix.aijian.ui.login.viewmodel

import androidx.lifecycle.MutableLiveData
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper

class LoginViewModel : BaseViewModel() {
    //发送验证码
    val codeResult = MutableLiveData<Boolean>()

    fun sendCode(params : Map<String, Any>) {
        launch {
            val result = RetrofitHelper.userApi.sendCode(params)
            // The value apiData returns is discarded; only the code check below decides whether
            // anything is posted.
            result.apiData<Any>()
            if (result.code == 200) {
                codeResult.postValue(true)
            }
        }
    }
}
