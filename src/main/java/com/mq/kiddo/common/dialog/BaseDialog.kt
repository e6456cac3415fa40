package com.mq.kiddo.common.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mq.kiddo.common.R

/**
 * A centred dialog, screen width less a side margin, over a dimmed window. Listeners live in
 * fields, so a dialog restored by the system after its host was recreated closes itself.
 */
abstract class BaseDialog : DialogFragment() {
    @LayoutRes
    abstract fun intLayoutId(): Int

    abstract fun convertView(holder: ViewHolder, dialog: BaseDialog)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.common_Dialog)
        if (savedInstanceState != null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!showsDialog) return null
        val view = inflater.inflate(intLayoutId(), container, false)
        convertView(ViewHolder(view), this)
        return view
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        val margin = (MARGIN_DP * resources.displayMetrics.density).toInt()
        window.attributes = window.attributes.apply {
            width = resources.displayMetrics.widthPixels - 2 * margin
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
            dimAmount = 0.5f
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    /** false: neither Back nor a touch outside closes the dialog. */
    fun setOutCancel(outCancel: Boolean): BaseDialog {
        isCancelable = outCancel
        return this
    }

    fun show(manager: FragmentManager): BaseDialog {
        show(manager, javaClass.name)
        return this
    }

    private companion object {
        const val MARGIN_DP = 40
    }
}
