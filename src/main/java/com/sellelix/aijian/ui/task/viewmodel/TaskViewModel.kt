/*
 * Requests one page of tasks and publishes the result through LiveData for the task list screen.
 */
package com.sellelix.aijian.ui.task.viewmodel

import androidx.lifecycle.MutableLiveData

import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.task.bean.TaskBean

import java.util.ArrayList

class TaskViewModel: BaseViewModel() {
    val taskListResult = MutableLiveData<ArrayList<TaskBean>?>()

    val loginError = MutableLiveData<Any>()

    fun taskList(params: MutableMap<String,Any>) {
        launch {
            val tasks = RetrofitHelper.userApi.taskList(params).apiData()
            // postValue hands the list, possibly null, to observers such as TaskFragment, which
            // annotates it with countdowns.
            taskListResult.postValue(tasks)
        }
    }


}
