package com.mq.kiddo.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mq.kiddo.common.R

/**
 * A small loading box with a spinner and a message (加载中... when none is given). Its host keeps
 * the instance in a field, so one restored after recreation closes itself.
 */
class ProgressDialogFragment : DialogFragment() {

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
        val view = inflater.inflate(R.layout.common_dialog_progress, container, false)
        val message = arguments?.getInt(KEY_MESSAGE) ?: 0
        if (message != 0) view.findViewById<TextView>(R.id.common_tv_progress)?.setText(message)
        return view
    }

    fun show(manager: FragmentManager, @StringRes message: Int?, cancelable: Boolean) {
        arguments = Bundle().apply { putInt(KEY_MESSAGE, message ?: 0) }
        isCancelable = cancelable
        show(manager, javaClass.name)
    }

    companion object {
        private const val KEY_MESSAGE = "common_message"

        @JvmStatic
        fun newInstance() = ProgressDialogFragment()
    }
}
