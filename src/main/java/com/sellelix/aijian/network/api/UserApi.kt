/*
 * Declares the Retrofit service for the app's backend: each suspend method maps one endpoint to a
 * call typed as an ApiResult wrapping a bean, and most requests send a loose Map as the JSON body.
 * Relative paths resolve against the base URL of whichever Retrofit instance builds this
 * interface, while the two generation calls give absolute URLs that override that base. download
 * is the only method that is not suspend; it returns a raw Call, so the caller decides when to
 * execute it and how to read the streamed body.
 */
package com.sellelix.aijian.network.api

import com.mq.kiddo.common.api.ApiResult
import com.sellelix.aijian.ui.login.bean.LoginBean
import com.sellelix.aijian.ui.mine.bean.DataCenterBean
import com.sellelix.aijian.ui.mine.bean.PlatformBean
import com.sellelix.aijian.ui.mine.bean.UserInfoBean
import com.sellelix.aijian.ui.source.bean.GenerateCover
import com.sellelix.aijian.ui.source.bean.GenerateDescription
import com.sellelix.aijian.ui.source.bean.QuerySksTokenBean
import com.sellelix.aijian.ui.source.bean.SwitchBean
import com.sellelix.aijian.ui.source.bean.VideoInfoBean
import com.sellelix.aijian.ui.task.bean.TaskBean
import com.sellelix.aijian.ui.task.bean.TaskDetailBean
import com.sellelix.aijian.ui.video.bean.VideoListBean
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Keeps Kotlin from emitting wildcard generics such as Map<String, ? extends Object> in the Java
 * signatures that Retrofit inspects by reflection. This means the body and result types it picks
 * converters for match the declared ones.
 */
@JvmSuppressWildcards
interface UserApi {

    //获取平台信息
    @POST("/api/user/platforms")
    suspend fun platforms(): ApiResult<List<PlatformBean>>

    //发送验证码
    @POST("/api/user/sendCode")
    suspend fun sendCode(@Body params: Map<String, Any?>): ApiResult<Any>

    //登录
    @POST("/api/user/login")
    suspend fun login(@Body params: Map<String, Any?>): ApiResult<LoginBean>

    //退出登录
    @POST("/api/user/logout")
    suspend fun logout(): ApiResult<Any>

    //获取用户信息
    @POST("/api/user/info")
    suspend fun userInfo(): ApiResult<UserInfoBean>

    //更新用户信息
    @POST("/api/user/edit")
    suspend fun userEdit(@Body params: Map<String, Any?>): ApiResult<Any>

    //查询配置开关
    @GET("/api/config/findByName")
    suspend fun findByName(@Query("name") name: String): ApiResult<SwitchBean>

    //绑定
    @POST("/api/user/authBind")
    suspend fun authBind(@Body params: Map<String, Any?>): ApiResult<Any>

    //解绑
    @POST("/api/user/authUnBind")
    suspend fun authUnBind(@Body params: Map<String, Any?>): ApiResult<Any>

    //我的发布
    @POST("/api/video/videoPageList")
    suspend fun videoPageList(@Body params: Map<String, Any?>): ApiResult<List<VideoListBean>>

    //抖音数据中心
    @POST("/api/video/dyDataCenter")
    suspend fun dyDataCenter(@Body params: Map<String, Any?>): ApiResult<DataCenterBean>

    //通用视频上传
    @POST("/api/video/uploadVideoGeneral")
    suspend fun uploadVideoGeneral(@Body params: Map<String, Any?>): ApiResult<String>

    //通用视频上传回调
    @POST("/api/video/uploadVideoCallBack")
    suspend fun uploadVideoCallBack(@Body params: Map<String, Any?>): ApiResult<Any>

    //查询投稿任务列表
    @POST("/api/video/taskList")
    suspend fun taskList(@Body params: Map<String, Any?>): ApiResult<ArrayList<TaskBean>>

    //查询STS Token
    @POST("/api/oss/queryStsToken")
    suspend fun queryStsToken(): ApiResult<QuerySksTokenBean>

    //投稿任务明细
    @POST("/api/video/taskDetail")
    suspend fun taskDetail(@Body params: Map<String, Any?>): ApiResult<TaskDetailBean>

    //获取用户分销口令
    @POST("/api/user/getShareId")
    suspend fun getShareId(@Body params: Map<String, Any?>): ApiResult<String>

    //获取视频信息
    @POST("/api/vod/createUploadVideo")
    suspend fun createUploadVideo(@Body params: Map<String, Any?>): ApiResult<VideoInfoBean>




    @GET
    @Streaming
    fun download(@Url url: String): Call<ResponseBody>

    //--------------------外部调用---------------------------
    //生成描述
    @POST("http://gen-api.example/generate_description")
    suspend fun generateDescription(@Body params: Map<String, Any?>): ApiResult<GenerateDescription>
    //创建封面
    @POST("http://gen-api.example/generate_cover")
    suspend fun generateCover(@Body params: Map<String, Any?>): ApiResult<GenerateCover>



}
