/*
 * Loads one task's detail and posts the result, which may be null, for observers.
 */
package com.sellelix.aijian.ui.task.viewmodel

import androidx.lifecycle.MutableLiveData

import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.task.bean.TaskDetailBean

class TaskDetailViewModel: BaseViewModel() {
    val taskDetailResult = MutableLiveData<TaskDetailBean?>()
    fun getDetail(params: MutableMap<String,Any>) {
        launch {
            // postValue lets the request result be published from the coroutine.
            taskDetailResult.postValue(RetrofitHelper.userApi.taskDetail(params).apiData())
        }
    }

}
