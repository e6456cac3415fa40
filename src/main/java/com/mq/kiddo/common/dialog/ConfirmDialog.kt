package com.mq.kiddo.common.dialog

import android.widget.TextView
import com.mq.kiddo.common.R

/** A message with 取消 (closes) and 确定 (runs the confirm listener, or closes when none is set). */
class ConfirmDialog : BaseDialog() {
    private var msg: String? = null
    private var onConfirm: (() -> Unit)? = null

    override fun intLayoutId() = R.layout.common_dialog_confirm

    override fun convertView(holder: ViewHolder, dialog: BaseDialog) {
        holder.getView<TextView>(R.id.common_tv_msg)?.text = msg
        holder.setOnClickListener(R.id.common_btn_cancel) { dismiss() }
        holder.setOnClickListener(R.id.common_btn_confirm) { onConfirm?.invoke() ?: dismiss() }
    }

    fun setMsg(msg: String?): ConfirmDialog {
        this.msg = msg
        return this
    }

    fun setOnConfirmClickListener(listener: () -> Unit): ConfirmDialog {
        onConfirm = listener
        return this
    }

    companion object {
        @JvmStatic
        fun newInstance() = ConfirmDialog()
    }
}
