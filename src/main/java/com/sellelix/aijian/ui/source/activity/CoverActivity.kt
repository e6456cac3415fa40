/*
 * Asks `UploadModel` for a generated cover, using the prompt and ciphertext that the caller passes
 * as intent extras, and shows the resulting image URL. `getCover` shows a progress dialog and
 * sends the request; the `generateCover` or `generateCoverError` observer then closes the dialog.
 * The user can request another cover, download the current one into the album, or confirm.
 * Confirming returns the URL with `RESULT_OK` under the extra key "data".
 */
package com.sellelix.aijian.ui.source.activity

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.gyf.immersionbar.ImmersionBar
import com.mq.kiddo.common.ext.showToast
import com.mq.kiddo.common.shape.ShapeTextView
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.source.viewmodel.UploadModel
import com.sellelix.aijian.util.SaveUtils
import com.sellelix.aijian.util.click
import com.sellelix.aijian.util.clickWithTrigger
import java.io.File

class CoverActivity: BaseVMActivity<UploadModel>(){
    /**
     * URL of the latest generated cover; empty until a result arrives, and sent back on confirm
     * even if still empty.
     */
    private var mUrl =""
    /**
     * Both extras fall back to an empty string when the caller omits them.
     */
    private var copyWriting=""
    private var strToBase64=""
    override fun initBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.black)
            .statusBarDarkFont(false)
            .init()
    }

    override fun layoutRes(): Int  = R.layout.activity_cover

    override fun viewModelClass()= UploadModel::class.java

    override fun initView() {
        super.initView()
        copyWriting= intent.getStringExtra("copyWriting")?:""
        strToBase64=intent.getStringExtra("strToBase64")?:""
        findViewById<ImageView>(R.id.btn_close).click {
            finish()
        }
        findViewById<TextView>(R.id.tv_retry).clickWithTrigger {
            getCover()
        }
        findViewById<TextView>(R.id.tv_save).clickWithTrigger {
            // `downloadOnly` plus `preload` fetches `mUrl` into a Glide cache file without a
            // target view; that file's path is then copied into the album.
            Glide.with(this)
                .downloadOnly()
                .load(mUrl)
                .listener(object : RequestListener<File> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<File>?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        showToast("下载失败")
                        // Returning false leaves failure handling to Glide after the toast.
                        return false
                    }

                    override fun onResourceReady(
                        resource: File?,
                        model: Any?,
                        target: Target<File>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        SaveUtils.saveImgFileToAlbum(this@CoverActivity,resource?.absolutePath)
                        showToast("保存成功")
                        return false
                    }

                }).preload()
        }
        findViewById<ShapeTextView>(R.id.btn_sure).clickWithTrigger {
            val intent=Intent()
            intent.putExtra("data",mUrl)
            setResult(RESULT_OK,intent)
            finish()
        }
        //封面生成
        mViewModel.generateCover.observe(this){
            // A null result leaves `mUrl` empty and loads nothing into the cover view.
            mUrl=it?.result?:""
            Glide.with(this)
                .load(it?.result)
                .into(findViewById<ImageView>(R.id.iv_cover))
            dismissProgressDialog()
        }
        mViewModel.generateCoverError.observe(this){
            // On error only the dialog closes; `mUrl` keeps any earlier cover.
            dismissProgressDialog()
        }

    }

    override fun initData() {
        super.initData()
        // Generation starts once when the screen opens; later requests come from the retry button.
        getCover()
    }

    private fun getCover(){
        // The dialog opened here stays up until one of the two observers registered in `initView`
        // fires.
        showProgressDialog(null)
        val map = mutableMapOf<String, Any>()
        map["prompt"] = copyWriting
        map["ciphertext"] = strToBase64
        mViewModel.generateCover(map)
    }
}
