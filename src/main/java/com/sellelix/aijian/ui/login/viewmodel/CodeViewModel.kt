/*
 * Sends verification-code and login requests through RetrofitHelper.userApi inside the base
 * class's launch. It reports each outcome by posting to a LiveData for observers, and postValue
 * lets the result be set from a background thread.
 */
package com.sellelix.aijian.ui.login.viewmodel

import androidx.lifecycle.MutableLiveData
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.login.bean.LoginBean

class CodeViewModel : BaseViewModel() {
    //发送验证码
    val codeResult = MutableLiveData<Boolean>()
    val loginResult = MutableLiveData<LoginBean>()
    val loginError = MutableLiveData<Any>()

    fun sendCode(params : Map<String, Any>) {
        launch {
            val result = RetrofitHelper.userApi.sendCode(params)
            // Only code 200 posts true; any other code posts nothing, so codeResult keeps its last
            // value.
            if (result.code == 200) {
                codeResult.postValue(true)
            }
        }
    }

    fun login(params : Map<String, Any>){
        launch ({
            val result = RetrofitHelper.userApi.login(params).apiData<LoginBean>()
            loginResult.postValue(result)
        },{
            // Success posts the parsed LoginBean to loginResult, while this second block posts
            // false to a separate LiveData.
            loginError.postValue(false)
        })
    }
}
