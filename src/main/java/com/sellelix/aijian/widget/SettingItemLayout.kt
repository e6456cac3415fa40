/*
 * A custom LinearLayout row for a settings screen. On construction it reads a title string and an
 * image resource from XML attributes, inflates item_setting into itself, and fills the title and
 * image views. All constructors chain into the three-argument one, so initView runs exactly once
 * per instance. The tip text is set and made visible only through setTipContent.
 */
package com.sellelix.aijian.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sellelix.aijian.R

class SettingItemLayout : LinearLayout {
    private var mContent: String = ""
    /**
     * Uses -1 as the "no image" marker, matching the default passed to getResourceId.
     */
    private var mPic: Int = -1

    private lateinit var iv: ImageView //图片
    private lateinit var tv: TextView //标题文字
    private lateinit var tvTip: TextView //提示文字信息

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        //加载attrs
        val ta: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.SettingItemSort)
        //获取自己定义的属性
        mContent = ta.getString(R.styleable.SettingItemSort_sortContent) ?: ""
        // If sortPic is absent, this yields -1, so the check below skips setImageResource and the
        // image view keeps what the layout declares.
        mPic = ta.getResourceId(R.styleable.SettingItemSort_sortPic, -1)
        //回收
        ta.recycle()

        //将item_setting布局填充到SettingItem中
        val layout = LayoutInflater.from(context).inflate(R.layout.item_setting, this)
        //获取控件
        iv = layout.findViewById(R.id.iv_setting_sort)
        tv = layout.findViewById(R.id.tv_setting_sort)
        tvTip = layout.findViewById(R.id.tv_setting_tip)

        //设置显示数据
        tv.text = mContent
        if (mPic != -1) {
            iv.setImageResource(mPic)
        }
    }

    /**
     * Both overwrites the tip and forces it visible; nothing in this class hides it again.
     */
    fun setTipContent(msg: String) {
        tvTip.text = msg
        tvTip.visibility = View.VISIBLE
    }

}
