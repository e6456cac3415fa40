/*
 * Shows a single image full screen. start puts a path into the Intent extra "path", and initView
 * reads it back and hands it to GlideImageLoader for photo_view, using the plain BaseViewModel.
 */
package com.sellelix.aijian.base

import android.content.Context
import android.content.Intent
import com.gyf.immersionbar.ImmersionBar
import com.sellelix.aijian.R
import com.sellelix.aijian.util.GlideImageLoader
import kotlinx.android.synthetic.main.activity_photo.*

class PhotoActivity : BaseVMActivity<BaseViewModel>() {
    override fun layoutRes(): Int = R.layout.activity_photo

    override fun viewModelClass(): Class<BaseViewModel> =
        BaseViewModel::class.java

    override fun initBar() {
        ImmersionBar.with(this).init()
    }

    override fun initView() {
        super.initView()
        // This is null if the activity was opened without start, and it is passed on unchanged.
        val path = intent.getStringExtra("path")
        GlideImageLoader.displayImage(this, path, photo_view)
    }

    companion object {
        @JvmStatic
        fun start(
            context: Context,
            path: String
        ) {
            val starter = Intent(context, PhotoActivity::class.java)
                .putExtra("path", path)
            context.startActivity(starter)
        }
    }
}
