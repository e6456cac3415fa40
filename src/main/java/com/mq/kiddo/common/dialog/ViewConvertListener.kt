package com.mq.kiddo.common.dialog

/** Binds a CustomDialog's inflated layout. */
interface ViewConvertListener {
    fun convertView(holder: ViewHolder?, dialog: BaseDialog?)
}
