/*
 * Uses the same query flow as the album model, but with only one LiveData field. queryAll runs
 * inside launch, and a successful list is sorted newest first by date and posted to allDataResult.
 * A failed query posts nothing, so observers get no update.
 */
package com.sellelix.aijian.ui.source.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.util.QueryProcessor

class PicViewModel : BaseViewModel() {

    val allDataResult = MutableLiveData<ArrayList<QueryProcessor.MultiModel>>()

    /**
     * 获取所有文件
     */
    fun getAllData(context: Context) {
        launch {
            val processor = QueryProcessor(context)
            processor.queryAll(object : QueryProcessor.QueryCallback {

                override fun querySuccess(multiModels: ArrayList<QueryProcessor.MultiModel>) {
                    // Sorting happens in place on the callback's own list, and that same list
                    // instance is what postValue hands to observers.
                    if (multiModels.size > 1) {
                        multiModels.sortByDescending {
                            it.date
                        }
                    }
                    allDataResult.postValue(multiModels)
                }

                override fun queryFailed() {

                }
            })
        }
    }
}
