package com.mq.kiddo.common.dialog

import androidx.annotation.LayoutRes

/** A BaseDialog over any layout, bound by a ViewConvertListener. */
class CustomDialog : BaseDialog() {
    @LayoutRes
    private var layoutId = 0
    private var convertListener: ViewConvertListener? = null

    override fun intLayoutId() = layoutId

    override fun convertView(holder: ViewHolder, dialog: BaseDialog) {
        convertListener?.convertView(holder, dialog)
    }

    fun setLayoutId(@LayoutRes layoutId: Int): CustomDialog {
        this.layoutId = layoutId
        return this
    }

    fun setConvertListener(listener: ViewConvertListener?): CustomDialog {
        convertListener = listener
        return this
    }

    companion object {
        @JvmStatic
        fun init() = CustomDialog()
    }
}
