/*
 * Lets a dialog fragment show and hide one reusable progress dialog, hosted in its child fragment
 * manager so it is tied to this dialog.
 */
package com.sellelix.aijian.base

import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.mq.kiddo.common.dialog.ProgressDialogFragment

/**
 * DialogFragment基类
 */
open class BaseDialogFragment : DialogFragment() {
    private var progressDialogFragment: ProgressDialogFragment? = null

    fun showProgressDialog(@StringRes message: Int?) {
        if (progressDialogFragment == null) {
            progressDialogFragment = ProgressDialogFragment.newInstance()
        }
        val fragment = progressDialogFragment!!
        if (!fragment.isAdded) {
            fragment.show(childFragmentManager, message, false)
        }
    }

    fun dismissProgressDialog() {
        // A non-null fragmentManager means show has attached the dialog; before that, dismiss is
        // skipped.
        @Suppress("DEPRECATION")
        if (progressDialogFragment?.fragmentManager != null) {
            progressDialogFragment!!.dismiss()
        }
    }
}
