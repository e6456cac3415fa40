package com.sellelix.aijian.util

import com.hjq.toast.Toaster

object ToastUtil {
    /** Shows a toast from any thread. */
    fun show(text: String?) {
        Toaster.show(text)
    }
}
