package com.sellelix.aijian.ui.task.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sellelix.aijian.ui.task.bean.TemplateAssemble
import com.sellelix.aijian.util.AppUtils
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/** Banner pages of the task detail: each template's cover, rounded. */
class MyBannerImageAdapter(private val context: Context, data: List<TemplateAssemble>) :
    BannerImageAdapter<TemplateAssemble>(data) {

    override fun onBindView(holder: BannerImageHolder, data: TemplateAssemble?, position: Int, size: Int) {
        holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(context).load(data?.cover)
            .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(AppUtils.dip2px(12f), 0)))
            .into(holder.imageView)
    }
}
