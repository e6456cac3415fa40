/*
 * Fetches data-center figures for the given request parameters on the view model's launch scope
 * and posts the apiData result to dataCenterBean for observers.
 */
package com.sellelix.aijian.ui.mine.viewmodel

import androidx.lifecycle.MutableLiveData

import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.mine.bean.DataCenterBean

class DataCenterViewModel : BaseViewModel() {
    val dataCenterBean: MutableLiveData<DataCenterBean> = MutableLiveData()

    fun dyDataCenter(params: Map<String, Any>) {

        launch {
            dataCenterBean.postValue(RetrofitHelper.userApi.dyDataCenter(params)
                .apiData<DataCenterBean>());
        }
    }
}
