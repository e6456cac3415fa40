package com.sellelix.aijian.util

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

object GlideImageLoader {
    /** Loads a URL or local path into imageView. */
    fun displayImage(context: Context, path: String?, imageView: ImageView) {
        Glide.with(context).load(path).into(imageView)
    }
}
