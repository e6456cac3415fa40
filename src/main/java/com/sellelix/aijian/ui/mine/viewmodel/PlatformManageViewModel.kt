/*
 * Fetches the platform list and sends bind and unbind requests through userApi inside launch,
 * posting each result to its own LiveData. For bind and unbind, only a 200 code posts anything: an
 * empty string that carries no data and marks success.
 */
package com.sellelix.aijian.ui.mine.viewmodel

import androidx.lifecycle.MutableLiveData
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.mine.bean.PlatformBean

class PlatformManageViewModel() : BaseViewModel() {

    val list = MutableLiveData<List<PlatformBean>>()

    fun getList() {
        launch {
            val list = RetrofitHelper.userApi.platforms().apiData()
            // The qualified this targets the LiveData property, since the local val list shadows
            // it.
            this@PlatformManageViewModel.list.postValue(list)
        }
    }

    val authBind = MutableLiveData<Any>()

    fun authBind(params: Map<String, Any>) {
        launch {
            val result = RetrofitHelper.userApi.authBind(params)
            result.apiData()
            if (result.code == 200) {
                authBind.postValue("")
            }
        }
    }

    val unBind = MutableLiveData<Any>()

    fun unBind(params: Map<String, Any>) {
        launch {
            val result = RetrofitHelper.userApi.authUnBind(params)
            result.apiData()
            if (result.code == 200) {
                unBind.postValue("")
            }
        }
    }

}
