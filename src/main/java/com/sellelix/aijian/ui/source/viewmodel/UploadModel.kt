/*
 * Each public method starts a request on RetrofitHelper.userApi inside the base class's launch and
 * posts the result of apiData() to its matching MutableLiveData, which UI code observes. postValue
 * is used so the result can be delivered from a background thread. The upload-general and
 * upload-callback requests report failure through the shared uploadError, while the description
 * and cover requests report failure through their own error fields. The remaining three requests
 * pass no failure block. The class does not enforce any call order.
 */
package com.sellelix.aijian.ui.source.viewmodel

import androidx.lifecycle.MutableLiveData
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.source.bean.GenerateCover
import com.sellelix.aijian.ui.source.bean.GenerateDescription
import com.sellelix.aijian.ui.source.bean.QuerySksTokenBean
import com.sellelix.aijian.ui.source.bean.SwitchBean
import com.sellelix.aijian.ui.source.bean.VideoInfoBean

/**
 * Name:UploadModel
 * Package:com.sellelix.aijian.ui.source.viewmodel
 */
class UploadModel : BaseViewModel() {
    val videoResult = MutableLiveData<VideoInfoBean>()

    fun getVideoUploadInfo(params: Map<String, Any?>) {
        launch({
            val createUploadVideoInfo = RetrofitHelper.userApi.createUploadVideo(params).apiData()
            videoResult.postValue(createUploadVideoInfo)
        })
    }

    val sksToken = MutableLiveData<QuerySksTokenBean>()

    fun queryStsToken() {
        launch({
            // The explicit nullable type lets a null result be posted, so observers of sksToken
            // must handle null.
            val stsToken: QuerySksTokenBean? = RetrofitHelper.userApi.queryStsToken().apiData()
            sksToken.postValue(stsToken)
        })
    }

    val uploadVideoGeneral = MutableLiveData<String>()

    fun uploadVideoGeneral(params: Map<String, Any>) {
        launch({
            val generalResult = RetrofitHelper.userApi.uploadVideoGeneral(params).apiData()
            uploadVideoGeneral.postValue(generalResult)
        }, {
            // Both upload calls post the same "error" text here, so observers cannot tell which
            // request failed. LiveData may also merge rapid posts into one delivery.
            uploadError.postValue("error")
        })
    }

    val uploadVideoCallBack = MutableLiveData<Any>()

    fun uploadVideoCallBack(params: Map<String, Any>) {
        launch({
            val url = RetrofitHelper.userApi.uploadVideoCallBack(params).apiData()
            uploadVideoCallBack.postValue(url)
        }, {
            uploadError.postValue("error")
        })
    }

    val uploadError = MutableLiveData<String>()

    fun getConfig() {
        launch({
            // The config is looked up by the fixed name "ai_switch", and the result goes to the
            // switch field.
            val bean = RetrofitHelper.userApi.findByName("ai_switch").apiData()
            switch.postValue(bean)
        })
    }

    val switch = MutableLiveData<SwitchBean>()

    fun generateDescription(params: Map<String, Any?>) {
        launch({
            val descriptionResult = RetrofitHelper.userApi.generateDescription(params).apiData()
            generateDescription.postValue(descriptionResult)
        }, {
            // Only the arrival of a value signals failure, since the posted text is always empty;
            // the same holds for generateCoverError.
            generateDescriptionError.postValue("")
        })
    }

    val generateDescription = MutableLiveData<GenerateDescription>()

    fun generateCover(params: Map<String, Any?>) {
        launch({
            val coverResult = RetrofitHelper.userApi.generateCover(params).apiData()
            generateCover.postValue(coverResult)
        }, {
            generateCoverError.postValue("")
        })
    }

    val generateCover = MutableLiveData<GenerateCover>()
    val generateCoverError = MutableLiveData<Any>()
    val generateDescriptionError = MutableLiveData<Any>()
}
