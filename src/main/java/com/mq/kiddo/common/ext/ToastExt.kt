package com.mq.kiddo.common.ext

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/** Shows a short toast; safe from any thread. Empty texts are skipped. */
fun Context.showToast(text: String?) {
    if (text.isNullOrEmpty()) return
    val context = applicationContext ?: this
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    } else {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }
}

fun Context.showToast(@StringRes resId: Int) = showToast(getString(resId))

@JvmName("showToastIn")
fun showToast(context: Context, text: String?) = context.showToast(text)
